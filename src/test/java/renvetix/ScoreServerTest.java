package renvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Emulator;
import unnamed.GameController;

/** The score upload after a won level and the online high scores, against the stand-in score server. */
public class ScoreServerTest {
    @Test
    public void anUploadedScoreIsInTheDownloadedTable() throws Exception {
        Emulator.startServer();
        Emulator.start("renvetix.Renvetix");
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof unnamed.MenuScreen);

        ScoreUploader upload = new ScoreUploader(Emulator.screen(), 1234);
        GameController.canvas.setScreen(upload);
        GameTest.key(GameTest.LEFT_SOFT); // Ok
        Emulator.waitFor("the upload", () -> Emulator.serverLog.toString().contains("score=1234"));
        Thread.sleep(300);
        assertEquals("no error", null, Emulator.get(upload, "message"));

        HighScoreScreen scores = new HighScoreScreen();
        GameController.canvas.setScreen(scores);
        GameTest.key(GameTest.LEFT_SOFT); // Download
        Emulator.waitFor("ten lines", () -> (Integer) Emulator.get(scores, "lineCount") == 10);
        assertTrue(((String[]) Emulator.get(scores, "scoreLines"))[0], ((String[]) Emulator.get(scores, "scoreLines"))[0].endsWith("1234"));

        Emulator.pointProxyAt(1); // no server: the message
        HighScoreScreen failed = new HighScoreScreen();
        GameController.canvas.setScreen(failed);
        GameTest.key(GameTest.LEFT_SOFT);
        Emulator.waitFor("the error", () -> (Integer) Emulator.get(failed, "state") == 0);
        assertTrue(((String[]) Emulator.get(failed, "scoreLines"))[0].startsWith("Downloading high scores failed"));
    }
}

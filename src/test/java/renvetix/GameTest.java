package renvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Animation;
import unnamed.Emulator;
import unnamed.MenuScreen;
import unnamed.RecordStoreHelper;
import unnamed.TextScreen;

/** The plain game MIDlet, played with the phone's keys as renvetix.GameController joins its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one run of the MIDlet
public class GameTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static unnamed.GameController controller;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start("renvetix.Renvetix");
        controller = unnamed.GameController.instance;
        assertTrue("the title first", Emulator.screen() instanceof Animation);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    static void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(120); // a few frames of the game loop
        Emulator.release(code);
        Thread.sleep(60);
    }

    static String record(int id) throws Exception {
        return new String(((RecordStoreHelper) Emulator.get(controller, "saveStore")).readRecord(id));
    }

    /** Chooses an entry of the menu by its place, moving down from the first. */
    static void choose(int index) throws Exception {
        MenuScreen menu = (MenuScreen) Emulator.screen();
        while ((Integer) Emulator.get(menu, "selectedIndex") != index) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void a_menuWrapsAroundAndShowsTheMainMenuToANewPlayer() throws Exception {
        MenuScreen menu = (MenuScreen) Emulator.screen();
        assertEquals(7, ((Object[]) Emulator.get(menu, "currentItems")).length);
        key(UP);
        assertEquals(6, Emulator.get(menu, "selectedIndex"));
        key(DOWN);
        assertEquals(0, Emulator.get(menu, "selectedIndex"));
    }

    @Test
    public void b_optionsAreSavedInRecordOne() throws Exception {
        choose(1);
        Emulator.waitFor("the options", () -> Emulator.screen() instanceof OptionScreen);
        key(FIRE); // sound off
        key(DOWN);
        key(FIRE); // vibrate off
        key(FIRE); // vibrate on again
        key(RIGHT_SOFT); // back: saved
        assertEquals("[1][0]", record(1));
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    @Test
    public void c_helpAndAboutScreens() throws Exception {
        choose(3);
        Emulator.waitFor("help", () -> Emulator.screen() instanceof TextScreen);
        assertEquals("Help", Emulator.get(Emulator.screen(), "title"));
        key(FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
        choose(4);
        Emulator.waitFor("about", () -> Emulator.screen() instanceof TextScreen);
        assertEquals("About", Emulator.get(Emulator.screen(), "title"));
        key(FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    @Test
    public void d_theLocalTopScoreScreen() throws Exception {
        controller.setState(unnamed.GameController.RESULT);
        TextScreen scores = (TextScreen) Emulator.screen();
        assertEquals("Top Scores", Emulator.get(scores, "title"));
        assertEquals("000000     2006/01/02", ((String[]) Emulator.get(scores, "lines"))[2]);
        key(FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    static GameScreen game() throws Exception {
        Emulator.waitFor("the level", () -> Emulator.screen() instanceof GameScreen
                && (Boolean) Emulator.get(Emulator.screen(), "ready") && !(Boolean) Emulator.get(Emulator.screen(), "loading"));
        return (GameScreen) Emulator.screen();
    }

    static int value(GameScreen game, String name) throws Exception {
        return (Integer) Emulator.get(game, name);
    }

    /** Plays with the keys: runs right, shoots what stands ahead, jumps over blocks. */
    static void playToTheEnd(GameScreen game) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        int tileW = value(game, "tileW");
        while (!(Emulator.screen() instanceof ScoreUploader)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level was not finished");
            }
            int x = value(game, "scrollX") + value(game, "playerX") + value(game, "playerOffX");
            byte[][] tiles = (byte[][]) Emulator.get(game, "tiles");
            int ahead = tiles[x / tileW + 1][7] != 0 ? tiles[x / tileW + 1][7] : tiles[Math.min(x / tileW + 2, tiles.length - 1)][7];
            boolean target = ahead == 11 || ahead == 28;
            int[][] enemies = (int[][]) Emulator.get(game, "enemies");
            for (int[] enemy : enemies) {
                int distance = enemy[1] * tileW + enemy[4] - x;
                target |= enemy[0] == 0 && distance > -4 && distance < 24; // the player runs at the screen's right edge
            }
            if ((Boolean) Emulator.get(game, "throwing")) {
                Thread.sleep(30); // the shot is on its way
            } else if (target && value(game, "ammo") > 0) {
                key(FIRE);
            } else if (ahead == 6 || ahead == 7 || target && ahead != 0) {
                key(UP);
                Emulator.press(RIGHT);
                Thread.sleep(600);
            } else {
                Emulator.press(RIGHT);
                Thread.sleep(60);
            }
        }
        Emulator.release(RIGHT);
    }

    @Test
    public void e_aNewGameIsPlayedThroughLevelOneToLevelTwo() throws Exception {
        choose(0);
        GameScreen game = game();
        assertEquals(1, value(game, "level"));
        assertEquals("the options of record 1", false, game.soundOn);
        playToTheEnd(game);
        int total = value(game, "totalScore");
        int lives = value(game, "lives");
        assertTrue("coins", value(game, "stompCount") > 0);
        assertTrue("enemies down", value(game, "score") >= 5 * 35);

        key(RIGHT_SOFT); // no upload
        Emulator.waitFor("the stats", () -> Emulator.screen() == game);
        Thread.sleep(1100);
        key(FIRE);
        Emulator.waitFor("level 2", () -> value(game, "level") == 2 && (Boolean) Emulator.get(game, "ready")
                && !(Boolean) Emulator.get(game, "loading"));
        assertTrue("the level's best", record(10).startsWith("[" + total + "]"));
        assertEquals("lives are kept", lives, value(game, "lives"));
    }
}

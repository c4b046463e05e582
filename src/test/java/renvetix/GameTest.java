/*
 * Runs a single session of the renvetix game MIDlet in the emulator and drives it through its
 * keys. The test methods run in name order, so each one starts on the screen the one before it
 * left. Static fields carry the MIDlet, its controller, the uploaded score and a restored game
 * from one test to the next. Private fields are read and set through the Emulator's reflection
 * helpers. HTTP traffic goes either to the emulator's server or to local ServerSockets that the
 * proxy is pointed at, which lets a test choose each answer and when it arrives.
 */
package renvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import unnamed.Animation;
import unnamed.Emulator;
import unnamed.MenuScreen;
import unnamed.PropertyFile;
import unnamed.RecordStoreHelper;
import unnamed.TextScreen;
import unnamed.TextUtil;

/** The plain game MIDlet, played with the phone's keys as renvetix.GameController joins its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one run of the MIDlet
public class GameTest {
    /**
     * Key codes handed to Emulator.press and release; each name gives the key the value is used as
     * throughout these tests.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static unnamed.GameController controller;
    /**
     * The score sent in e_, which j_ and k_ then expect at the top of the downloaded table.
     */
    static int uploaded;
    /**
     * The game rebuilt from record 35 in o_; p_ sets its score to fill the top-score table.
     */
    static GameScreen restored;
    /**
     * Every text the emulator reports through Message, collected by the listener added in start;
     * m_ searches it for the platform request.
     */
    static final StringBuffer messages = new StringBuffer();
    /**
     * The emulator server's proxy port, kept so that k_ can point the proxy back at it after
     * sending it to a closed port.
     */
    static int serverPort;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServer();
        serverPort = Integer.parseInt(System.getProperty("http.proxyPort"));
        Message.addListener((level, title, text, error) -> messages.append(text).append('\n'));
        midlet = Emulator.start("renvetix.Renvetix");
        controller = unnamed.GameController.instance;
        // Checked right after the start, while the title animation is still showing and before the
        // menu replaces it.
        assertTrue("the title first", Emulator.screen() instanceof Animation);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    /**
     * A full press and release. The first pause keeps the key down for several frames of the game
     * loop, and the second lets the release be seen before the next key.
     */
    static void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(120); // a few frames of the game loop
        Emulator.release(code);
        Thread.sleep(60);
    }

    /**
     * The controller's private save store, reached by reflection; its records are read as raw
     * bytes.
     */
    static RecordStoreHelper store() throws Exception {
        return (RecordStoreHelper) Emulator.get(controller, "saveStore");
    }

    /**
     * Decodes a record with the platform charset; the records checked here hold bracketed ASCII
     * such as [1][0].
     */
    static String record(int id) throws Exception {
        return new String(store().readRecord(id));
    }

    /** Chooses an entry of the menu by its place, moving down from the first. */
    static void choose(int index) throws Exception {
        MenuScreen menu = (MenuScreen) Emulator.screen();
        // Steers by the menu's own selectedIndex rather than by counting presses, so it reaches
        // the entry from wherever the cursor starts.
        while ((Integer) Emulator.get(menu, "selectedIndex") != index) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void a_menuWrapsAroundAndShowsTheMainMenuToANewPlayer() throws Exception {
        MenuScreen menu = (MenuScreen) Emulator.screen();
        // A new player sees seven entries; once a game is saved, i_ and o_ expect eight.
        assertEquals(7, ((Object[]) Emulator.get(menu, "currentItems")).length);
        // UP from the first entry wraps to the last one, index 6 of 7, and DOWN from there wraps
        // back to 0.
        key(UP);
        assertEquals(6, Emulator.get(menu, "selectedIndex"));
        key(DOWN);
        assertEquals(0, Emulator.get(menu, "selectedIndex"));
    }

    @Test
    public void ab_theHostPausesAndResumesTheSuiteBeforeAnyGame() throws Exception {
        // Pausing and then starting through the MIDlet's access object, as the host would, must
        // replay the title animation before the menu comes back.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("the title again", Emulator.screen() instanceof Animation);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    /** TextUtil loaded anew, its resource streams handing out at most 64 bytes a read, as a phone's may. */
    static Class textUtilReadingInPieces() throws Exception {
        // Only TextUtil is defined by this loader, from its compiled class file. Its static state
        // therefore starts afresh and its resources come through the throttled stream, while every
        // other class comes from the parent, so Image and the rest stay shared with the test.
        ClassLoader parent = GameTest.class.getClassLoader();
        return new ClassLoader(parent) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.TextUtil")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The path is relative to the working directory, so the test has to run from
                    // the project root after the classes are compiled.
                    byte[] code = Files.readAllBytes(Paths.get("target/classes/unnamed/TextUtil.class"));
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Every bulk read is capped at 64 bytes, so the loader under test must keep
                // reading until it has all the bytes it asked for.
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        return super.read(buffer, offset, Math.min(length, 64));
                    }
                };
            }
        }.loadClass("unnamed.TextUtil");
    }

    /**
     * Ten seconds bound the test, so a read loop that never ends makes the test fail instead of
     * hanging the run.
     */
    @Test(timeout = 10000)
    public void ac_imagesReadInPiecesAndTextWrappedToANarrowWidth() throws Exception {
        // Ten calls on the fresh class, the last with the flag true. Each result is compared by
        // width with what the normally loaded TextUtil gives for the same arguments.
        Method cached = textUtilReadingInPieces().getMethod("loadCachedImage", String.class, boolean.class);
        for (int i = 0; i < 10; i++) {
            Image digit = (Image) cached.invoke(null, "/num.bin", i == 9);
            assertEquals("digit " + i, TextUtil.loadCachedImage("/num.bin", i == 9).getWidth(), digit.getWidth());
        }
        // A second fresh class, so loadImage is also measured with an empty cache, compared by
        // height.
        Method single = textUtilReadingInPieces().getMethod("loadImage", String.class, long.class);
        assertEquals(TextUtil.loadImage("/bg.bin", 0).getHeight(), ((Image) single.invoke(null, "/bg.bin", 0L)).getHeight());

        // A width of 1 fits no two letters on a line, so each letter ends up on a line of its own.
        Vector lines = TextUtil.wrapText("Wide", Font.getDefaultFont(), 1, "");
        assertEquals("[W, i, d, e]", lines.toString());
    }

    @Test
    public void b_optionsAreSavedInRecordOne() throws Exception {
        // Entry 1 of the main menu opens the options.
        choose(1);
        Emulator.waitFor("the options", () -> Emulator.screen() instanceof OptionScreen);
        key(FIRE); // sound off
        key(DOWN);
        key(FIRE); // vibrate off
        key(FIRE); // vibrate on again
        key(RIGHT_SOFT); // back: saved
        // Back writes both options into record 1; e_ later reads the first of them as sound off.
        assertEquals("[1][0]", record(1));
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    @Test
    public void c_helpAndAboutScreens() throws Exception {
        // Entries 3 and 4 of the seven-entry menu are Help and About, and each TextScreen returns
        // to the menu on FIRE.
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
        // The value read from escaped.properties must come back with its escape decoded into one
        // accented letter, even though plain text comes before the escape.
        assertEquals("escaped after plain text", "Caf\u00e9 au lait", new PropertyFile("/escaped.properties").getProperty("drink"));
    }

    @Test
    public void d_theLocalTopScoreScreen() throws Exception {
        // Setting the RESULT state directly shows the local top-score table without going through
        // the menu.
        controller.setState(unnamed.GameController.RESULT);
        TextScreen scores = (TextScreen) Emulator.screen();
        assertEquals("Top Scores", Emulator.get(scores, "title"));
        // Row 2 is the first score row; before any game it holds a zero score padded to six
        // digits.
        assertEquals("000000     2006/01/02", ((String[]) Emulator.get(scores, "lines"))[2]);
        key(FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    static GameScreen game() throws Exception {
        // The level is ready and no longer loading, so the fields read after this belong to the
        // level in play and not the one being loaded.
        Emulator.waitFor("the level", () -> Emulator.screen() instanceof GameScreen
                && (Boolean) Emulator.get(Emulator.screen(), "ready") && !(Boolean) Emulator.get(Emulator.screen(), "loading"));
        return (GameScreen) Emulator.screen();
    }

    static int value(Object game, String name) throws Exception {
        return (Integer) Emulator.get(game, name);
    }

    /** Plays with the keys: runs right, shoots what stands ahead, jumps over blocks. */
    static void playToTheEnd(GameScreen game) throws Exception {
        // Gives up after 90 seconds instead of playing forever.
        long end = System.currentTimeMillis() + 90000;
        int tileW = value(game, "tileW");
        while (!(Emulator.screen() instanceof ScoreUploader)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level was not finished");
            }
            // The player's place on the map in pixels: the scroll, plus the player's x on screen,
            // plus its extra offset.
            int x = value(game, "scrollX") + value(game, "playerX") + value(game, "playerOffX");
            byte[][] tiles = (byte[][]) Emulator.get(game, "tiles");
            // Looks at row 7 of the next column, or of the column after it when the next one is
            // empty, clamped to the last column. For example, at x = 100 with tileW 16, that is
            // column 7 if it is non-zero, else column 8.
            int ahead = tiles[x / tileW + 1][7] != 0 ? tiles[x / tileW + 1][7] : tiles[Math.min(x / tileW + 2, tiles.length - 1)][7];
            // Tiles 11 and 28 are treated as something to shoot.
            boolean target = ahead == 11 || ahead == 28;
            int[][] enemies = (int[][]) Emulator.get(game, "enemies");
            for (int[] enemy : enemies) {
                // enemy[1] is taken as a column and enemy[4] as a pixel offset within it. With
                // tileW 16, an enemy at column 10, offset 3, against x 150 gives distance 13,
                // inside the window, so it counts while enemy[0] is 0.
                int distance = enemy[1] * tileW + enemy[4] - x;
                target |= enemy[0] == 0 && distance > -4 && distance < 24; // the player runs at the screen's right edge
            }
            // While a shot is in flight no key is pressed, so the next decision waits for the
            // shot's result.
            if ((Boolean) Emulator.get(game, "throwing")) {
                Thread.sleep(30); // the shot is on its way
            } else if (target && value(game, "ammo") > 0) {
                key(FIRE);
            } else if (ahead == 6 || ahead == 7 || target && ahead != 0) {
                key(UP);
                Emulator.press(RIGHT);
                Thread.sleep(600);
            } else {
                // RIGHT stays pressed from one pass to the next; only the release after the loop
                // lets it go.
                Emulator.press(RIGHT);
                Thread.sleep(60);
            }
        }
        Emulator.release(RIGHT);
    }

    /** After the level's end: Ok (upload) or Back on the upload offer, Back, then the stats until a key. */
    static void leaveTheWonLevel(GameScreen game, int uploadKey) throws Exception {
        // First the upload offer's key, then Back.
        key(uploadKey);
        key(RIGHT_SOFT);
        // Waiting compares the screen by identity: the same GameScreen is current again once the
        // upload screen has been left.
        Emulator.waitFor("the stats", () -> Emulator.screen() == game);
        // The stats are left on screen for over a second before FIRE is pressed.
        Thread.sleep(1100);
        key(FIRE);
    }

    @Test
    public void e_aNewGameIsPlayedThroughLevelOneToLevelTwo() throws Exception {
        // Entry 0 starts a new game at level 1.
        choose(0);
        GameScreen game = game();
        assertEquals(1, value(game, "level"));
        assertEquals("the options of record 1", false, game.soundOn);
        byte[][] tiles = (byte[][]) Emulator.get(game, "tiles");
        assertEquals("the map's width", 200, tiles.length);
        // Tiles 16 and 17 of row 7 come from one map byte, its high nibble first, so a byte
        // holding 5 and 0 gives 5 then 0.
        assertEquals("two tiles a byte, the high nibble first", "5 0", tiles[16][7] + " " + tiles[17][7]);
        assertEquals("enemies, lives, ammo, time", "5 3 10 120", value(game, "enemyCount") + " " + value(game, "lives")
                + " " + value(game, "ammo") + " " + value(game, "startTime"));
        playToTheEnd(game);
        int total = value(game, "totalScore");
        int lives = value(game, "lives");
        assertTrue("coins", value(game, "coinPickups") > 0);
        // Five enemies at 35 points each make at least 175.
        assertTrue("enemies down", value(game, "score") >= 5 * 35);

        // Kept in a static field for the download checks in j_ and k_.
        uploaded = value(game, "score");
        leaveTheWonLevel(game, LEFT_SOFT); // Ok: upload, then Back
        // The server log must show the submitscore request carrying this score; subid and gameID
        // are null on the emulator.
        assertTrue(Emulator.serverLog.toString(), Emulator.serverLog.toString().contains("submitscore.asp [subid=null&gameID=null&score=" + uploaded + "]"));
        Emulator.waitFor("level 2", () -> value(game, "level") == 2 && (Boolean) Emulator.get(game, "ready")
                && !(Boolean) Emulator.get(game, "loading"));
        // Record 10 starts with the level's best total, and record 4 with the top-score table's
        // first score padded to six digits, so 1234 would read [001234].
        assertTrue("the level's best", record(10).startsWith("[" + total + "]"));
        assertTrue("the top-score table", record(4).startsWith("[" + String.format("%06d", uploaded) + "]"));
        assertEquals("lives are kept", lives, value(game, "lives"));
    }

    @Test
    public void f_gameOverThenTheMenu() throws Exception {
        GameScreen game = game();
        // With one life left and no time left, the time-out ends the game.
        Emulator.set(game, "lives", 1);
        Emulator.set(game, "timeLeft", 0);
        Emulator.waitFor("game over", () -> game.gameOver);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    @Test
    public void g_afterLevelTwentyTheWinScreenThenTheMenu() throws Exception {
        // Record 2 holds the start level as two ASCII digits. It is put back to 01 as soon as the
        // level is loaded, so later new games begin at level 1.
        store().writeRecord(2, "20".getBytes(), 0, 2); // the level a new game starts at
        choose(0);
        GameScreen game = game();
        store().writeRecord(2, "01".getBytes(), 0, 2);
        assertEquals(20, value(game, "level"));
        playToTheEnd(game);
        // RIGHT_SOFT takes Back on the upload offer, so no second score is sent.
        leaveTheWonLevel(game, RIGHT_SOFT);
        Emulator.waitFor("the win screen", () -> game.winGame);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    @Test
    public void h_timeOutCostsALife() throws Exception {
        choose(0);
        GameScreen game = game();
        // A new game starts with 3 lives.
        assertEquals(3, value(game, "lives"));
        Emulator.set(game, "timeLeft", 0);
        Emulator.waitFor("the time-out screen", () -> (Boolean) Emulator.get(game, "timeOut"));
        Emulator.waitFor("the level again", () -> !(Boolean) Emulator.get(game, "timeOut"));
        assertEquals("a life less", 2, value(game, "lives"));
        // 119 rather than 120 allows for a second ticking away before the check.
        assertTrue("the time again", value(game, "timeLeft") >= 119);
    }

    @Test
    public void i_pauseQuitAndContinue() throws Exception {
        GameScreen game = game();
        Emulator.press(RIGHT);
        Thread.sleep(500);
        Emulator.release(RIGHT);
        // Waiting for the run to stop keeps the position still while it is saved and compared.
        Emulator.waitFor("the player stops", () -> value(game, "velocity") == 0);
        key(RIGHT_SOFT);
        assertTrue("paused", (Boolean) Emulator.get(game, "paused"));
        // pauseApp writes record 35, which must equal what saveState gives for the paused game.
        MIDletBridge.getMIDletAccess(midlet).pauseApp(); // the host pauses the suite: the game is saved
        assertArrayEquals(game.saveState(), store().readRecord(35));
        key(FIRE);
        assertTrue("any key goes on", !(Boolean) Emulator.get(game, "paused"));

        key(LEFT_SOFT); // quit?
        key(RIGHT_SOFT); // no
        // After No, the game goes on with no menu showing.
        assertTrue("still playing", Emulator.screen() == game && !(Boolean) Emulator.get(game, "showingMenu"));
        // The position saved on quit, compared again after Continue.
        int position = value(game, "scrollX") + value(game, "playerOffX");
        key(LEFT_SOFT);
        key(LEFT_SOFT); // yes: saved, then the menu
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
        MenuScreen menu = (MenuScreen) Emulator.screen();
        // A saved game adds an entry, making eight, and the cursor starts on Continue at index 1.
        assertEquals("the sub menu", 8, ((Object[]) Emulator.get(menu, "currentItems")).length);
        assertEquals("on Continue", 1, Emulator.get(menu, "selectedIndex"));
        // Zeroing scrollX on the same GameScreen means only a restore from the saved game can
        // bring the position back.
        Emulator.set(game, "scrollX", 0); // moved away, to be restored
        key(FIRE);
        // game() waits again for the restored level to be ready before reading it.
        assertEquals("the position is restored", position, value(game(), "scrollX") + value(game, "playerOffX"));
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    static HighScoreScreen openHighScores() throws Exception {
        // Index 3 is the high scores only in the eight-entry menu shown once a game is saved; in
        // c_'s seven-entry menu the same index was Help.
        choose(3);
        Emulator.waitFor("the high scores", () -> Emulator.screen() instanceof HighScoreScreen);
        return (HighScoreScreen) Emulator.screen();
    }

    @Test
    public void j_onlineHighScoresShowTheUploadedScore() throws Exception {
        HighScoreScreen scores = openHighScores();
        key(LEFT_SOFT); // Download
        // lineCount reaching 10 marks a finished table, even when fewer names came, as ka_ shows.
        Emulator.waitFor("the table", () -> value(scores, "lineCount") == 10);
        String[] lines = (String[]) Emulator.get(scores, "scoreLines");
        // Names are padded with dots up to the score; this name comes from the subid, which is
        // null on the emulator.
        assertEquals("1) null......" + uploaded, lines[0]); // named by subid: none on the emulator
        assertEquals("2) ..........0", lines[1]);
        key(RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
    }

    static String firstLine(HighScoreScreen scores) throws Exception {
        return ((String[]) Emulator.get(scores, "scoreLines"))[0];
    }

    static int closedPort() throws Exception {
        // Binds a free port and closes it again at once, so afterwards nothing is listening on the
        // returned port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void k_theHighScoresErrorAndStop() throws Exception {
        // With the proxy on a port nobody listens on, the download fails: state drops back to 0
        // and the error becomes the first line.
        Emulator.pointProxyAt(closedPort());
        HighScoreScreen failed = openHighScores();
        key(LEFT_SOFT);
        Emulator.waitFor("the error", () -> value(failed, "state") == 0);
        assertTrue(firstLine(failed), firstLine(failed).startsWith("Downloading high scores failed: "));
        Emulator.pointProxyAt(serverPort);
        key(LEFT_SOFT); // Download again
        Emulator.waitFor("the table", () -> value(failed, "lineCount") == 10);
        assertEquals("1) null......" + uploaded, firstLine(failed));
        key(RIGHT_SOFT);
        Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);

        // A server that accepts the request but holds back its answer, so the Stop lands while the
        // screen waits for the reply.
        try (ServerSocket slow = new ServerSocket(0)) {
            slow.setSoTimeout(15000);
            Emulator.pointProxyAt(slow.getLocalPort());
            HighScoreScreen stopped = openHighScores();
            key(LEFT_SOFT);
            try (Socket request = slow.accept()) {
                InputStream in = request.getInputStream();
                // Reads the request byte by byte up to the game id, proof that it was sent, before
                // pressing Stop.
                for (StringBuffer sent = new StringBuffer(); !sent.toString().endsWith("gameid=renvetix"); ) {
                    sent.append((char) in.read());
                }
                key(RIGHT_SOFT); // stop, while the answer is awaited
                // The answer arrives only after Stop, and the screen must still report the cancel
                // rather than an empty table.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            Emulator.waitFor("stopped", () -> value(stopped, "state") == 0);
            assertEquals("Downloading high scores failed: Canceled by user.", firstLine(stopped));
            key(RIGHT_SOFT);
            Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
        }
    }

    /** Reads the next request on the socket, then answers it in the given pieces, a pause between them. */
    static void answer(ServerSocket server, String... pieces) throws Exception {
        try (Socket request = server.accept()) {
            InputStream in = request.getInputStream();
            StringBuffer sent = new StringBuffer();
            // Reads the head one byte at a time up to the blank line that ends it.
            while (!sent.toString().endsWith("\r\n\r\n")) {
                sent.append((char) in.read());
            }
            String head = sent.toString().toLowerCase();
            // Takes Content-Length from the lowercased head and skips that many body bytes. A head
            // without that header would leave the pattern unmatched and parseInt would throw, so
            // this serves only requests that give a body length.
            int length = Integer.parseInt(head.replaceAll("(?s).*content-length: *(\\d+).*", "$1"));
            for (int i = 0; i < length; i++) {
                in.read();
            }
            for (String piece : pieces) {
                request.getOutputStream().write(piece.getBytes());
                request.getOutputStream().flush();
                // Half a second between pieces makes the client read the body across several
                // reads.
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void ka_aShortTableComingInPieces() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Emulator.pointProxyAt(server.getLocalPort());
            HighScoreScreen scores = openHighScores();
            key(LEFT_SOFT);
            // Two names arriving in two pieces, the second after a pause, with no Content-Length,
            // so the body ends when the connection closes.
            answer(server, "HTTP/1.0 200 OK\r\n\r\nann\n120\n", "bob\n90\n");
            Emulator.waitFor("the table", () -> value(scores, "lineCount") == 10);
            String[] lines = (String[]) Emulator.get(scores, "scoreLines");
            assertEquals("1) ann.......120 2) bob.......90", lines[0] + " " + lines[1]);
            // Rows after the last name stay null, even though lineCount still reaches 10.
            assertNull(lines[2]);
            key(RIGHT_SOFT);
            Emulator.waitFor("the menu", () -> Emulator.screen() instanceof MenuScreen);
        }
    }

    static ScoreUploader upload(unnamed.Screen back) throws Exception {
        // Puts an uploader straight on the canvas, with back as its screen to return to, and
        // presses Ok on it.
        ScoreUploader upload = new ScoreUploader(back, 7);
        unnamed.GameController.canvas.setScreen(upload);
        key(LEFT_SOFT); // Ok
        return upload;
    }

    static String message(ScoreUploader upload) throws Exception {
        // Waits for the result text, then presses Back before returning it.
        Emulator.waitFor("the message", () -> Emulator.get(upload, "message") != null);
        key(RIGHT_SOFT);
        return (String) Emulator.get(upload, "message");
    }

    @Test
    public void l_theUploadMessagesAndBack() throws Exception {
        unnamed.Screen menu = Emulator.screen();
        try (ServerSocket server = new ServerSocket(0)) {
            Emulator.pointProxyAt(server.getLocalPort());
            ScoreUploader plain = upload(menu);
            // An answer without Content-Length still counts as uploaded.
            answer(server, "HTTP/1.0 200 OK\r\n\r\nok");
            assertEquals("no length given", "Score uploaded.", message(plain));
            ScoreUploader refused = upload(menu);
            answer(server, "HTTP/1.0 500 Server Error\r\nContent-Length: 0\r\n\r\n");
            // A non-200 status is shown as its code and reason joined by a colon.
            assertEquals("Error uploading scores: 500:Server Error", message(refused));
        }
        Emulator.pointProxyAt(closedPort());
        assertTrue(message(upload(menu)).startsWith("Error uploading scores: "));
        // After each Back, the screen given to the uploader is current again.
        assertTrue("back", Emulator.screen() == menu);
    }

    @Test
    public void m_moreGamesHandsThePortalToThePhone() throws Exception {
        // Entry 6 hands the portal address, with the null sub_id and hash, to the platform, which
        // the emulator reports as a message.
        choose(6);
        Emulator.waitFor("the request", () -> messages.toString()
                .contains("handle the following URL: http://portal.example/phone/index.asp?sub_id=null&hash=null"));
    }

    @Test
    public void n_exitShowsTheExitAnimationThenEnds() throws Exception {
        // Entry 7 exits: the exit animation plays, and then the MIDlet context is gone.
        choose(7);
        Emulator.waitFor("the exit animation", () -> Emulator.screen() instanceof Animation);
        Emulator.waitFor("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void o_afterARestartContinueRestoresTheSavedGame() throws Exception {
        // A new controller on the same record store sees the saved game and so builds the
        // eight-entry menu.
        controller = new GameController(midlet); // the suite started again, on the same record store
        MenuScreen menu = controller.createMenu();
        assertEquals("the sub menu", 8, ((Object[]) Emulator.get(menu, "currentItems")).length);
        byte[] saved = store().readRecord(35);
        // GAME_RESUME builds the game from record 35, which must save back byte for byte the same.
        controller.setState(unnamed.GameController.GAME_RESUME);
        restored = (GameScreen) Emulator.screen();
        assertArrayEquals(saved, restored.saveState());
    }

    @Test
    public void p_theTopScoreTableKeepsItsOrder() throws Exception {
        // Scores saved out of order, 800000, 900000 and 850000, must come out on rows 2 to 4 as
        // 900000, 850000 and 800000.
        for (int score : new int[] {800000, 900000, 850000}) {
            Emulator.set(restored, "score", score);
            restored.saveScore();
        }
        controller.setState(unnamed.GameController.RESULT);
        String[] lines = (String[]) Emulator.get(Emulator.screen(), "lines");
        assertEquals("900000 850000 800000", lines[2].substring(0, 6) + " " + lines[3].substring(0, 6) + " " + lines[4].substring(0, 6));
    }
}

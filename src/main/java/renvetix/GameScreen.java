/*
 * Runs one level of a side-scrolling tile platformer on a MIDP canvas. It covers staged loading of
 * images and a level map, then a per-tick simulation of the player, patrolling enemies, pickups, a
 * projectile, crates that throw objects and a falling tile, and the drawing of world, HUD and
 * overlays. Loading is spread over successive paint calls, with loadProgress acting both as stage
 * counter and as progress bar width, and update only simulates once loading has finished and ready
 * is set. keyPressed and keyReleased only store an action code, which the next update turns into
 * speed, a jump or a shot; update, paint, keyPressed and keyReleased are synchronized, so they
 * share one set of fields without interleaving. Finishing a level writes best and high scores
 * through the RecordStoreHelper and either starts loading the next level or shows the win image,
 * while saveState and loadLevel write and read the same field sequence to suspend and resume a
 * game.
 */
package renvetix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameController;
import unnamed.MusicPlayer;
import unnamed.PropertyFile;
import unnamed.RecordStoreHelper;
import unnamed.Screen;
import unnamed.ScreenSize;
import unnamed.TextUtil;

public final class GameScreen implements Screen {
    /**
     * Per-level tallies shown on the summary drawn by drawWinScreen; resetCounters zeroes them
     * when the next level starts loading. hits counts projectile hits on enemies and crates plus
     * enemies knocked on screen by a falling tile, shots counts every shot fired, and the summary
     * prints hits * 100 / shots as a percentage.
     */
    private int coinPickups, healthPickups, ammoPickups, shots, hits, cratesOpened, enemiesDowned;
    /**
     * Levels numbered 1 up to this value come from bundled /levelN.map resources and keep their
     * bests in records 10 to 29 (level + 9); higher numbers are custom levels found through
     * readProgress. When the level number after a completed level exceeds this value, the win
     * image is shown instead of loading another level.
     */
    private int builtinLevelCount = 20;
    /**
     * Static, so the flag belongs to the class rather than to one screen; resetLevel and the next
     * key press clear it, and while it is set update does no simulation and paint draws the paused
     * overlay.
     */
    private static boolean paused = false;
    /**
     * timeLeft is the seconds counter drawn in the HUD and lowered by update once per 1000 ms of
     * elapsedMs; startTime is the level's limit, a byte from the level data plus 51, so a stored 0
     * gives 51 seconds, and resetLevel copies it into timeLeft.
     */
    private int timeLeft, startTime;
    /**
     * Milliseconds gathered toward the next one-second decrement of timeLeft; zeroed on each
     * decrement and by resetLevel.
     */
    private long elapsedMs;
    /**
     * Milliseconds spent in the time-out state; above 3000 update takes a life, refills health and
     * restarts the attempt.
     */
    private int deathTimer;
    /**
     * Current input action: 0 jump, 1 down or crouch, 2 left, 3 right, 4 idle, 5 fire.
     * keyReleased, resetLevel and the completion key guard put it back to 4.
     */
    private byte action = 4;
    /**
     * Index into rightFrames for the walk-right cycle; it advances once per paint that draws a
     * right walk frame and wraps at the end of the array.
     */
    private int frameRight = 0;
    /**
     * rightFrames and leftFrames hold 1-based image numbers, drawn as tileImages[n - 1].
     * jumpOffsets gives pixels risen per tick, read from the end toward the start: a jump sets
     * pendingSteps to 7 and rises 11, 10, 9, 8, 7, 5 and 3 pixels, 53 in all, before pendingSteps
     * reaches 0.
     */
    private int[] rightFrames, leftFrames, jumpOffsets;
    private int frameLeft = 0;
    /**
     * Counter that decelerate uses to space out its one-unit speed reductions; resetLevel zeroes
     * it.
     */
    private int decelCounter;
    private int ammo;
    /**
     * crouching is set by the down action only at zero speed and picks the crouch sprite and the
     * lower shot height; onGround gates the start of a jump; throwing is true while a projectile
     * is in flight.
     */
    private boolean crouching, onGround, throwing;
    /**
     * Fall speed in pixels per tick while unsupported and not rising; each raise in update first
     * checks it is below 6, so it tops out at 6, and landing resets it to 0.
     */
    private int jumpSteps;
    /**
     * Running game score: drawn in the HUD, compared by the extra-life and ammo rules and entered
     * into the high score table; it carries over between levels.
     */
    private int score;
    /**
     * totalScore gets the same points but resetLevel zeroes it, so it only counts points made
     * since the current attempt began and is what the level's best record is compared with. health
     * runs 0 to 51, drawn as 17 segments of 3 points; the extra-life rule caps lives at 9.
     */
    private int totalScore, level, lives, health;
    private int enemyCount;
    /**
     * Each row: [0] state, 0 patrolling, 1 dead, 2 knocked and bobbing; [1] and [2] spawn column
     * and row in tiles; [3] direction, 1 right or -1 left; [4] pixel offset from the spawn column;
     * [5] vertical offset during the knock animation.
     */
    private int[][] enemies;
    /**
     * Per-frame vertical deltas for the knock and death animations; the 24 entries sum to -44 up
     * and +115 down, so the sprite rises 44 pixels and ends 71 below where it began.
     */
    private int[] bobTable;
    /**
     * bobIndex walks bobTable for knocked enemies and is one index shared by all of them;
     * bobIndex2 walks it for the player's death, with bobOffset holding the running sum added to
     * the player's drawn y.
     */
    private int bobIndex, bobIndex2, bobOffset;
    /**
     * touchingHazard limits enemy contact damage to the first tick of a touch, hazardHit records
     * contact during the current tick, and onSpikes records standing on tile 1 so that standing
     * still there only costs once.
     */
    private boolean touchingHazard, hazardHit, onSpikes;
    /**
     * animFrame toggles between 0 and 1 every 250 ms and picks the enemy walk frame; mapWidth and
     * mapHeight count tiles.
     */
    private int animFrame, mapWidth, mapHeight;
    /**
     * Map codes indexed as tiles[column][row]; a non-zero code n draws tileImages[n - 1]. The
     * simulation writes here too: pickups are cleared, crates change between 11, 28 and 29, ammo
     * drops add 27, and a falling 8 moves down and settles as 7.
     */
    private byte[][] tiles;
    private int screenHeight, screenWidth;
    /**
     * Camera position in map pixels; loading records the start values and resetLevel restores them
     * after a death or time-out.
     */
    private int scrollX, scrollY, startScrollX, startScrollY;
    /**
     * Two-tile margins, horizontal then vertical: horizontally the player offset stays within two
     * tile widths of the base position before the camera scrolls instead, and a jump raises the
     * offset to two tile heights before scrolling the camera up.
     */
    private int[] playerBox;
    /**
     * Milliseconds toward the next coin animation step; drawBackground advances coinFrame once it
     * passes 250.
     */
    private int frameTimer;
    private int[] coinFrames;
    private int coinFrame;
    /**
     * End states read from outside; 3000 ms after either is set update returns to the menu.
     */
    public boolean gameOver, winGame;
    /**
     * Set by paint when the player reaches the map's end zone with every enemy dead; freezes the
     * simulation until update moves on to the next level or the win image.
     */
    private boolean levelComplete;
    /**
     * Milliseconds since completion, counted only while no upload request is pending; above 5000
     * the result is stored and the next level begins, and a key press sets it to 60000 to skip the
     * wait.
     */
    private long blinkCounter;
    /**
     * timeOut marks an expired timer while lives remain. hudDirty keeps the health bar drawn; it
     * is set whenever health changes and cleared by drawHud once hudTimer passes 3000 ms.
     */
    private boolean timeOut, hudDirty;
    private int hudTimer;
    /**
     * 0 while alive; set to 55 on death and lowered by one per paint. Above 5 the player bobs
     * through bobTable; the table's end sets it to 2, the paint that refills health, and at 1
     * update calls resetLevel and puts it back to 0.
     */
    private int dyingPhase;
    /**
     * The player's screen position is playerX + playerOffX and playerY + playerOffY; adding
     * scrollX and scrollY gives the map position used in tile tests. update leaves playerY alone:
     * vertical motion goes into playerOffY or scrollY.
     */
    private int playerX, startPlayerX, playerY, startPlayerY;
    private int playerOffX, playerOffY, startOffX, startOffY;
    /**
     * Rise steps left in the current jump; while above 0 update takes one jumpOffsets entry per
     * tick and does not start a fall.
     */
    private int pendingSteps;
    /**
     * True while airborne without rising; paint then uses the airborne sprite instead of walk or
     * stand frames.
     */
    private boolean stopped;
    /**
     * velocity is horizontal speed in pixels per tick, held between -6 and 6 by the direction
     * actions; facing is 1 for right and 0 for left.
     */
    private int velocity, facing;
    /**
     * emitterX is the projectile's screen x while emitterY is its map y, so drawing subtracts
     * scrollY; projDist counts pixels flown for the range check.
     */
    private int emitterX, emitterY, projDist;
    /**
     * Direction the current shot travels, fixed when it is fired.
     */
    private boolean projRight;
    /**
     * probeResults holds the codes probeTile sampled at five points of the player this tick and is
     * zeroed once they are scored; solidTiles lists the codes that stop a shot and send a thrown
     * object home.
     */
    private int[] probeResults, solidTiles;
    /**
     * Set by rightward movement once the player is in the last six map columns; while set update
     * adds time to outTimer, which limits how long the enemies-remaining message stays.
     */
    private boolean outOfBounds;
    /**
     * outTimer is in milliseconds. extraLifeMark and bonusMark count the lifeStep and ammoStep
     * multiples already rewarded, so each rule compares score minus step times mark against one
     * step.
     */
    private int outTimer, extraLifeMark, bonusMark;
    /**
     * Ring of 10 popups, each [kind, map x, screen y]. Kinds 0 and 1 rise on screen with images 40
     * and 41; kind 2 is inactive and is also given to an enemy knocked off screen.
     */
    private int[][] popups;
    /**
     * Next popup slot; it wraps to 0 when above 9 just before a write, and drawPopups only walks
     * entries below it.
     */
    private int popupIndex;
    /**
     * Enables drawPopups; cleared when the newest entry finishes rising.
     */
    private boolean showPopups;
    /**
     * lastScrollX anchors the half-speed background; enemyIndex is the loop index shared by the
     * enemy loops in update and drawEnemies; tile and player sizes are measured from loaded images
     * at load stage 9.
     */
    private int lastScrollX, enemyIndex, tileW, tileH, playerW, playerH;
    /**
     * livesX is the lives icon's width and places the lives digit; startY is the lowest camera
     * scrollY, where the map's bottom rows fill the screen.
     */
    private int enemyW, enemyH, livesX, digitW, startY, bgW, bgH;
    /**
     * Shot range in tiles from the level data; 0 lets a shot fly until it meets a solid tile, the
     * map edge or the screen edge.
     */
    private int emitterRange;
    /**
     * Sixteen bytes from the level data; rows 0 and 1 each yield two 16-bit thresholds.
     */
    private int[][] codeTable;
    /**
     * Patrol limit in tiles from the spawn column; 0 turns the limit off.
     */
    private int patrolRange;
    /**
     * Score rules from the level data: while lives is at most lifeLimit, each lifeStep points past
     * the last reward grant a life; while ammo is at most ammoLimit, each ammoStep points drop an
     * ammo pickup.
     */
    private int lifeLimit = 0, lifeStep = 0, ammoLimit = 0, ammoStep = 0;
    /**
     * True while thrown objects from crates are out; it makes standing on a crate cost health and
     * turns on the checks between thrown objects, solid tiles and the player.
     */
    private boolean crateActive;
    /**
     * One row per crate: [0] x of its thrown object in map pixels, [1] crate y, [2] crate x, which
     * is also the object's home x; [3] projectile hits, where 1 and 2 change the crate tile and 3
     * means gone; [4] object state, 0 flying, 1 sent home, 2 spent.
     */
    private int[][] items;
    /**
     * Number of valid rows in items.
     */
    private int itemCount = 0;
    /**
     * itemAnimTimer paces crateStep at one step per 200 ms, animTimer paces animFrame at 250 ms,
     * and animOffset alternates 25 and 26 as the 1-based image of a thrown object.
     */
    private int itemAnimTimer = 0, animTimer = 0, animOffset = 25;
    /**
     * Crate animation step 0 to 9; crateStep plus facingDir (0 or 11) indexes the 22-entry frame
     * arrays, so the highest index read is 9 + 11 = 20.
     */
    private int crateStep;
    /**
     * 1-based images for crate codes 11, 28 and 29; the first 11 entries serve facingDir 0 and the
     * rest facingDir 11.
     */
    private int[] crateFrames, crateRight, crateLeft;
    /**
     * Milliseconds since a crate took its second hit; after 2000 the crate disappears. One timer
     * serves every crate.
     */
    private int crateTimer;
    private boolean crateTimerOn;
    /**
     * Milliseconds since winGame or gameOver was set; after 3000 the game returns to the menu.
     */
    private int gameOverTimer = 0;
    /**
     * Record storage for best scores, the high score table, custom level flags, maps and names.
     */
    private RecordStoreHelper helper;
    /**
     * Supplies every text drawn on screen, looked up by key.
     */
    private PropertyFile textProps;
    /**
     * Level number given to the constructor; level starts from it.
     */
    private int startLevel;
    /**
     * Whole tiles fitting across and down the screen, computed at load stage 9.
     */
    private int horizontalTiles, verticalTiles;
    /**
     * True while the quit question is shown; update does no simulation and paint draws only the
     * question.
     */
    private boolean showingMenu = false;
    /**
     * Background images per row, screenWidth / bgW + 2, so the strip still covers the screen when
     * shifted by up to one image width; e.g. 176 / 100 + 2 = 3.
     */
    private int bgRepeat;
    /**
     * Name of a custom level, read from the record after its map and shown on the loading screen.
     */
    private String levelName;
    /**
     * Shared player from MusicPlayer.getInstance(); tracks only start while soundOn is set.
     */
    private MusicPlayer sound;
    /**
     * Public switches gating every playTrack and vibrate call.
     */
    public boolean soundOn = true, vibrateOn = true;
    /**
     * Half-width of the black curtain drawn from both screen edges; resetLevel sets it to half the
     * screen and drawPopups shrinks it 10 pixels per paint. Firing is refused until it reaches 0,
     * which on a 176-pixel screen takes 9 paints from 88.
     */
    private int fadeWidth;
    /**
     * tileImages has 48 slots filled at load stages 4 to 9; tile code n uses slot n - 1 and
     * sprites use fixed slots. digitImages holds the digits 0 to 9 for the HUD counters.
     */
    private Image[] tileImages, digitImages;
    /**
     * Background number 1 to 4 from the level data; it picks the tile set file and the bgOffsets
     * entry. A byte above 4 in the file is taken as map width and the background falls back to 1.
     */
    private int bgType;
    /**
     * Full 68 by 4 green health bar and a 4 by 4 red segment, both drawn once in the constructor.
     */
    private Image healthBar, healthBarLow, bgImage;
    /**
     * loading sends paint to the loading screen and makes update return early; ready is set once
     * the map is parsed or restored; fresh marks the screen's first level, whose lives and ammo
     * come from the level data; fromSave makes loading skip the map stages because loadLevel
     * already restored map, enemies and items.
     */
    private boolean loading = false, ready = false, fresh = false, fromSave = false;
    /**
     * Offsets added to a quarter of the screen height, stepped once per paint so the quit question
     * and the game-over image slide into place and settle on the last entry.
     */
    private int[] menuOffsets;
    /**
     * menuIndex is the position in menuOffsets, reset when the quit question opens or the player
     * dies. facingDir is 0 or 11: update sets it from whether a crate on screen is right or left
     * of the player, and it picks the crate frame half and the direction of thrown objects.
     */
    private int menuIndex, facingDir;
    /**
     * Tile coordinates of the falling tile 8; fallingY 0 means none is falling.
     */
    private int fallingX, fallingY;
    /**
     * Ticks since an enemy last turned; one counter for every enemy, and an enemy only turns
     * toward the player once it exceeds tileW.
     */
    private int fallDist;
    /**
     * Lets paint run loading stages; set by loadLevel, resetCounters and the first loading paint,
     * cleared when loading finishes.
     */
    private boolean needsRedraw;
    /**
     * Loading stage counter in units of (screenWidth - 40) / 13, also the drawn progress bar
     * width. Stages 0 to 12 are compared as exact products, e.g. stage 5 is (screenWidth - 40) * 5
     * / 13; 12 means finished.
     */
    private int loadProgress;
    /**
     * Makes the first loading paint only draw the screen and set needsRedraw, so stage work starts
     * on the following paint.
     */
    private boolean menuShown;
    /**
     * Level data opened at stage 2 and read and closed at stage 11.
     */
    private DataInputStream levelStream = null;
    /**
     * Image of the current overlay; whichever overlay loads first keeps it until a state change
     * sets it back to null.
     */
    private Image overlayImage = null;
    /**
     * Set by paint when the level is won; the next update hands the screen to a ScoreUploader and
     * clears it.
     */
    private boolean requestWin;
    /**
     * Keeps drawWinScreen to one draw per completed level.
     */
    private boolean winShown;
    /**
     * Tile set file chosen from bgType at stage 2.
     */
    private String tileSetPath = "/res1.bin";
    /**
     * Offsets passed with /bg.bin to TextUtil.loadImage, indexed by bgType - 1.
     */
    private int[] bgOffsets = {0, 5776, 1647, 3372, 0};
    /**
     * Background image read at stage 3.
     */
    private Image bgLoaded = null;

    /**
     * Starts a game at startLevel with 3 lives and health 51, the 17 bar segments of 3 points.
     * loading is set while loadProgress is 0, so paint carries out the staged load; sounds already
     * playing are stopped.
     */
    public GameScreen(int startLevel, RecordStoreHelper helper, PropertyFile textProps) {
        this.startLevel = startLevel;
        this.level = this.startLevel;
        this.helper = helper;
        this.textProps = textProps;
        this.fresh = true;
        this.tileImages = new Image[48];
        this.digitImages = new Image[10];
        this.popups = new int[10][3];
        this.codeTable = new int[4][4];
        this.probeResults = new int[5];
        this.screenWidth = ScreenSize.screenWidth;
        this.screenHeight = ScreenSize.screenHeight;
        // The bar is 17 segments of 4 pixels; drawHud lays one red segment over it for each 3
        // health points missing.
        this.healthBar = Image.createImage(68, 4);
        Graphics g = this.healthBar.getGraphics();
        g.setColor(0, 200, 0);
        g.fillRect(0, 0, 68, 4);
        this.healthBarLow = Image.createImage(4, 4);
        g = this.healthBarLow.getGraphics();
        g.setColor(200, 0, 0);
        g.fillRect(0, 0, 4, 4);
        this.sound = MusicPlayer.getInstance();
        this.sound.stopAll();
        this.loading = true;
        this.score = 0;
        this.lives = 3;
        this.health = 51;
    }

    /** Restores a game state written by {@link #saveState()}. */
    public final void loadLevel(byte[] data) {
        // Fields are read in exactly the order saveState writes them, so both methods must change
        // together. resetLevel runs first so everything not stored returns to its start value, and
        // fromSave tells loading to reuse the restored map. A read failure returns at once,
        // keeping the fields read so far.
        try {
            resetLevel();
            fromSave = true;
            gameOver = false;
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            level = in.readInt();
            scrollX = in.readInt();
            scrollY = in.readInt();
            startScrollX = in.readInt();
            startScrollY = in.readInt();
            playerX = in.readInt();
            playerY = in.readInt();
            startPlayerX = in.readInt();
            startPlayerY = in.readInt();
            playerOffX = in.readInt();
            playerOffY = in.readInt();
            startOffX = in.readInt();
            startOffY = in.readInt();
            startY = in.readInt();
            lives = in.readInt();
            health = in.readInt();
            velocity = in.readInt();
            score = in.readInt();
            totalScore = in.readInt();
            timeLeft = in.readInt();
            startTime = in.readInt();
            ammo = in.readInt();
            extraLifeMark = in.readInt();
            bonusMark = in.readInt();
            facing = in.readInt();
            coinFrame = in.readInt();
            bgType = in.readInt();
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            // The map was written row by row into a column-first array, so these loops mirror
            // saveState.
            tiles = new byte[mapWidth][mapHeight];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    tiles[col][row] = in.readByte();
                }
            }

            enemyCount = in.readInt();
            enemies = new int[enemyCount][6];
            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < 6; j++) {
                    enemies[i][j] = in.readInt();
                }
            }

            itemCount = in.readInt();
            items = new int[itemCount][5];
            for (int i = 0; i < itemCount; i++) {
                for (int j = 0; j < 5; j++) {
                    items[i][j] = in.readInt();
                }
            }

            in.close();
            // Custom levels also need their name for the loading screen; it is in record 38 + 2 *
            // (slot - 1), e.g. record 40 for slot 2.
            if (level > builtinLevelCount) {
                byte[] record = helper.readRecord(38 + (readProgress() - 1 << 1));
                levelName = TextUtil.getBracketed(new DataInputStream(new ByteArrayInputStream(record)).readUTF(), 1);
            }

            // Loading resumes at stage 1 with fromSave set: stage 1 then jumps to 3, skipping the
            // level stream, and stage 9 jumps to 12, skipping the map parse. With screenWidth 176
            // the unit is 136 / 13 = 10.
            needsRedraw = true;
            loadProgress = (screenWidth - 40) / 13;
            loading = true;
        } catch (Exception e) {
            return;
        }
    }

    /** Performs one step of level loading, selected by the current progress value. */
    private void loadStage(int mode) {
        // mode 0 takes lives and ammo from the level data, any other mode skips those bytes.
        // Stages are checked from high to low so a call advances at most one stage; an upward
        // order would let one call run them all with no progress bar redraw between. An exception
        // leaves loadProgress as it was, so the stage is retried on the next paint.
        try {
            // Stage 11 parses the map; it needs tileW, tileH, playerH and horizontalTiles from
            // stage 9 and playerBox from resetLevel at stage 0.
            if (loadProgress == (screenWidth - 40) * 11 / 13) {
                // A width byte only follows when stage 2 did not already take the width from the
                // background byte.
                if (mapWidth == 0) {
                    mapWidth = levelStream.read();
                }

                mapHeight = levelStream.read();
                tiles = new byte[mapWidth][mapHeight];
                // two tiles are packed into each byte
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth / 2; col++) {
                        int packed = levelStream.read();
                        // The high nibble goes to the left column: a packed 35 gives codes 2 and
                        // 3, so file codes run 0 to 15.
                        tiles[col * 2][row] = (byte) (packed / 16);
                        tiles[col * 2 + 1][row] = (byte) (packed % 16);
                    }
                }

                // The first pass counts crate (11) and enemy (12) tiles to size the arrays; the
                // second fills them.
                enemyCount = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        if (tiles[col][row] == 11) {
                            itemCount++;
                        }
                        if (tiles[col][row] == 12) {
                            enemyCount++;
                        }
                    }
                }

                items = new int[itemCount][5];
                enemies = new int[enemyCount][6];
                itemCount = 0;
                enemyCount = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        // Crates stay in the map; their row records map pixels, with the x stored
                        // both as the thrown object's moving x and as its home.
                        if (tiles[col][row] == 11) {
                            items[itemCount][0] = col * tileW;
                            items[itemCount][1] = row * tileH;
                            items[itemCount][2] = col * tileW;
                            items[itemCount][3] = 0;
                            items[itemCount][4] = 0;
                            itemCount++;
                        }
                        // Enemy tiles are cleared so the enemy is drawn as a sprite; it starts
                        // patrolling (state 0) to the right (1) at offset 0.
                        if (tiles[col][row] == 12) {
                            tiles[col][row] = 0;
                            enemies[enemyCount][0] = 0;
                            enemies[enemyCount][1] = col;
                            enemies[enemyCount][2] = row;
                            enemies[enemyCount][3] = 1;
                            enemyCount++;
                        }
                    }
                }

                // The start is read in tiles and split into base position plus offset, keeping the
                // camera at 0 near the left edge and centring otherwise. With tileW 16 and
                // horizontalTiles 11 the middle is 4 tiles: column 10 gives scrollX 64, offset 32,
                // playerX 64, map x 160; column 5 gives scrollX 0, offset 16, playerX 64; column 1
                // gives offset -32 and playerX 48.
                playerX = levelStream.read();
                playerY = levelStream.read();
                if (playerX <= (horizontalTiles - playerBox[0]) / 2 + playerBox[0]) {
                    if (playerX < (horizontalTiles - playerBox[0]) / 2 - playerBox[0]) {
                        startScrollX = 0;
                        scrollX = 0;
                        playerOffX = startOffX = -playerBox[0] * tileW;
                        playerX = startPlayerX = playerX * tileW + playerBox[0] * tileW;
                    } else {
                        startScrollX = 0;
                        scrollX = 0;
                        playerOffX = startOffX = (playerX - (horizontalTiles - playerBox[0]) / 2) * tileW;
                        playerX = startPlayerX = (horizontalTiles - playerBox[0]) / 2 * tileW;
                    }
                } else {
                    scrollX = startScrollX = (playerX - (horizontalTiles - playerBox[0]) / 2 - playerBox[0]) * tileW;
                    playerOffX = startOffX = playerBox[0] * tileW;
                    playerX = startPlayerX = (horizontalTiles - playerBox[0]) / 2 * tileW;
                }

                // Map height minus the rows that fit on screen, rounded to the nearest row:
                // mapHeight 20, screenHeight 208 and tileH 16 fit (208 + 8) / 16 = 13 rows, so
                // startY is 7 * 16 = 112.
                startY = (mapHeight - (screenHeight + tileH / 2) / tileH) * tileH;
                // A start in the bottom rows keeps the camera at startY and shifts the offset;
                // higher starts scroll the camera up to the player. Both branches set playerY two
                // tiles plus the player height above the screen bottom.
                if (playerY >= mapHeight - 2 - playerBox[1]) {
                    scrollY = startScrollY = startY;
                    playerOffY = startOffY = (playerY - mapHeight + 2) * tileH;
                    playerY = startPlayerY = screenHeight - playerBox[1] * tileH - playerH;
                } else {
                    playerOffY = startOffY = -playerBox[1] * tileH;
                    scrollY = startScrollY = (startY / tileH - (mapHeight - 3 - playerY)) * tileH + playerBox[1] * tileH;
                    playerY = startPlayerY = screenHeight - playerBox[1] * tileH - playerH;
                }

                // Lives and ammo come from the file only for mode 0; otherwise the bytes are still
                // consumed so the fields after them stay aligned.
                if (mode == 0) {
                    lives = levelStream.read();
                    ammo = levelStream.read();
                } else {
                    levelStream.read();
                    levelStream.read();
                }

                emitterRange = levelStream.read();
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        codeTable[i][j] = levelStream.read();
                    }
                }

                // Each threshold is the row's first two bytes read as a big-endian 16-bit value,
                // rebuilt nibble by nibble: bytes 1 and 44 give 0 + 256 + 32 + 12 = 300.
                lifeLimit = (codeTable[0][0] / 16 << 8 << 4) + (codeTable[0][0] % 16 << 8) + (codeTable[0][1] / 16 << 4) + codeTable[0][1] % 16;
                lifeStep = (codeTable[0][2] / 16 << 8 << 4) + (codeTable[0][2] % 16 << 8) + (codeTable[0][3] / 16 << 4) + codeTable[0][3] % 16;
                ammoLimit = (codeTable[1][0] / 16 << 8 << 4) + (codeTable[1][0] % 16 << 8) + (codeTable[1][1] / 16 << 4) + codeTable[1][1] % 16;
                ammoStep = (codeTable[1][2] / 16 << 8 << 4) + (codeTable[1][2] % 16 << 8) + (codeTable[1][3] / 16 << 4) + codeTable[1][3] % 16;
                patrolRange = levelStream.read();
                // read returns -1 at the end of the data, which gives 50 and is replaced by 90
                // seconds.
                startTime = levelStream.read() + 51;
                if (startTime == 50) {
                    startTime = 90;
                }

                // Stage 12 then lets paint copy the start positions into the live fields and
                // finish loading.
                levelStream.close();
                ready = true;
                loadProgress = (screenWidth - 40) * 12 / 13;
            }

            // Stages 4 to 9 load the tile set images, eight slots per stage.
            if (loadProgress >= (screenWidth - 40 << 2) / 13 && loadProgress <= (screenWidth - 40) * 10 / 13) {
                // Stage 9 loads the last batch, then measures sizes from images of earlier stages
                // (slot 1 and enemy slot 20 from stage 8, player slot 30 and lives icon slot 37
                // from stage 6, the background from stage 3, digits from stage 1), so it has to
                // stay last. A restored game is ready here; otherwise stage 11 parses the map.
                if (loadProgress == (screenWidth - 40) * 9 / 13) {
                    tileImages[15] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[14] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[13] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[12] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[11] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[10] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[9] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[0] = TextUtil.loadCachedImage(tileSetPath, true);
                    tileW = tileImages[1].getWidth();
                    tileH = tileImages[1].getHeight();
                    playerW = tileImages[30].getWidth();
                    playerH = tileImages[30].getHeight();
                    bgW = bgImage.getWidth();
                    bgH = bgImage.getHeight();
                    enemyW = tileImages[20].getWidth();
                    enemyH = tileImages[20].getHeight();
                    livesX = tileImages[37].getWidth();
                    digitW = digitImages[1].getWidth();
                    // Width of the repeated background row, measured with the image sizes above.
                    bgRepeat = screenWidth / bgW + 2;
                    horizontalTiles = screenWidth / tileW;
                    verticalTiles = screenHeight / tileH;
                    if (fromSave) {
                        loadProgress = (screenWidth - 40) * 12 / 13;
                        ready = true;
                    } else {
                        loadProgress = (screenWidth - 40) * 11 / 13;
                    }
                }

                if (loadProgress == (screenWidth - 40 << 3) / 13) {
                    tileImages[22] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[21] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[20] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[19] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[1] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[18] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[17] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[16] = TextUtil.loadCachedImage(tileSetPath, false);
                    loadProgress = (screenWidth - 40) * 9 / 13;
                }

                if (loadProgress == (screenWidth - 40) * 7 / 13) {
                    tileImages[29] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[2] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[28] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[27] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[26] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[25] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[24] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[23] = TextUtil.loadCachedImage(tileSetPath, false);
                    loadProgress = (screenWidth - 40 << 3) / 13;
                }

                if (loadProgress == (screenWidth - 40) * 6 / 13) {
                    tileImages[37] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[36] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[35] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[34] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[33] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[32] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[31] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[30] = TextUtil.loadCachedImage(tileSetPath, false);
                    loadProgress = (screenWidth - 40) * 7 / 13;
                }

                if (loadProgress == (screenWidth - 40) * 5 / 13) {
                    tileImages[44] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[43] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[42] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[41] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[40] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[39] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[3] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[38] = TextUtil.loadCachedImage(tileSetPath, false);
                    loadProgress = (screenWidth - 40) * 6 / 13;
                }

                if (loadProgress == (screenWidth - 40 << 2) / 13) {
                    tileImages[8] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[6] = TextUtil.loadCachedImage(tileSetPath, false);
                    // Codes 7 and 8 share one image, so a falling tile looks like the one it
                    // settles into.
                    tileImages[7] = tileImages[6];
                    tileImages[5] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[4] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[47] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[46] = TextUtil.loadCachedImage(tileSetPath, false);
                    tileImages[45] = TextUtil.loadCachedImage(tileSetPath, false);
                    loadProgress = (screenWidth - 40) * 5 / 13;
                }
            }

            // Stage 3 reads the background for bgType 1 to 4 from bgOffsets[0] to bgOffsets[3].
            if (loadProgress == (screenWidth - 40) * 3 / 13 && bgType != 0) {
                bgLoaded = TextUtil.loadImage("/bg.bin", bgOffsets[bgType - 1]);
                bgImage = bgLoaded;
                loadProgress = (screenWidth - 40 << 2) / 13;
            }

            // Stage 2 opens the level data: bundled levels from /levelN.map, custom ones from
            // record 37 + 2 * (slot - 1) with the name in the next record, e.g. records 37 and 38
            // for slot 1.
            if (loadProgress == (screenWidth - 40 << 1) / 13) {
                if (level <= builtinLevelCount) {
                    InputStream resource = getClass().getResourceAsStream("/level" + level + ".map");
                    levelStream = new DataInputStream(resource);
                } else {
                    ByteArrayInputStream record = new ByteArrayInputStream(helper.readRecord((readProgress() - 1 << 1) + 17 + 20));
                    levelStream = new DataInputStream(record);
                    byte[] nameRecord = helper.readRecord(38 + (readProgress() - 1 << 1));
                    levelName = TextUtil.getBracketed(new DataInputStream(new ByteArrayInputStream(nameRecord)).readUTF(), 1);
                }

                // The byte after the first 182 gives the background, or the map width when above
                // 4.
                levelStream.skip(182L);
                bgType = levelStream.read();
                mapWidth = 0;
                // values above 4 carry the map width; the background then defaults to 1
                if (bgType > 4) {
                    mapWidth = bgType;
                    bgType = 1;
                }

                switch (bgType) {
                    case 1:
                    case 2:
                        tileSetPath = "/res1.bin";
                        break;
                    case 3:
                    case 4:
                        tileSetPath = "/res2.bin";
                        break;
                    default:
                        tileSetPath = "/res1.bin";
                        break;
                }

                bgImage = null;
                loadProgress = (screenWidth - 40) * 3 / 13;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns player, camera, motion, animation tables and per-attempt flags to their start
     * values; used at load stage 0, by loadLevel, after the death animation and after a time-out.
     * Lives, score, ammo, level, enemies and the map are untouched, so pickups taken and crates
     * broken stay gone after a death, while totalScore restarts at 0.
     */
    private void resetLevel() {
        paused = false;
        scrollX = startScrollX;
        scrollY = startScrollY;
        playerX = startPlayerX;
        playerOffX = startOffX;
        playerOffY = startOffY;
        velocity = 0;
        action = 4;
        pendingSteps = 0;
        facing = 1;
        decelCounter = 0;
        crouching = false;
        onGround = true;
        throwing = false;
        levelComplete = false;
        stopped = false;
        // The tables are rebuilt on every reset and read by index in update, paint and the draw
        // helpers.
        playerBox = new int[]{2, 2};
        solidTiles = new int[]{1, 2, 3, 5, 6, 7};
        rightFrames = new int[]{28, 28, 43, 43, 30, 30, 44, 44};
        leftFrames = new int[]{45, 45, 46, 46, 47, 47, 48, 48};
        frameLeft = 0;
        frameRight = 0;
        jumpOffsets = new int[]{2, 3, 5, 7, 8, 9, 10, 11};
        bobTable = new int[]{-9, -8, -7, -6, -5, -4, -3, -2, 0, 3, 5, 5, 6, 6, 6, 7, 7, 7, 8, 9, 10, 11, 12, 13};
        bobIndex = 0;
        bobIndex2 = 0;
        coinFrames = new int[]{19, 19, 20, 20, 3, 3};
        crateStep = 0;
        crateFrames = new int[]{11, 11, 11, 11, 11, 11, 11, 11, 12, 13, 13, 15, 15, 15, 15, 15, 15, 15, 15, 16, 17, 17};
        crateRight = new int[]{14, 11, 14, 11, 14, 11, 14, 11, 12, 13, 13, 18, 15, 18, 15, 18, 15, 18, 15, 16, 17, 17};
        crateLeft = new int[]{14, 12, 14, 12, 14, 12, 14, 12, 14, 12, 14, 18, 16, 18, 16, 18, 16, 18, 16, 18, 16, 18};
        coinFrame = 0;
        hudDirty = true;
        hudTimer = 0;
        // A death or time-out gives a full timer again.
        timeLeft = startTime;
        elapsedMs = 0L;
        animFrame = 1;
        outTimer = 0;
        deathTimer = 0;
        popupIndex = 0;
        showPopups = false;
        jumpSteps = 0;
        projDist = 0;
        touchingHazard = false;
        hazardHit = false;
        onSpikes = false;
        bobOffset = 0;
        crateActive = false;
        totalScore = 0;
        showingMenu = false;
        // The curtain reopens on every reset, which also blocks firing until it has opened.
        fadeWidth = screenWidth / 2;
        menuOffsets = new int[]{2, 5, 10, 15, 20, 25, 22, 18, 12, 19, 22, 25};
        dyingPhase = 0;
        facingDir = 0;
    }

    /**
     * Prepares the next level: zeroes the summary tallies and restarts loading at stage 0, which
     * first runs resetLevel. With fresh already false and the level above 1, stage 11 keeps the
     * current lives and ammo.
     */
    private void resetCounters() {
        try {
            coinPickups = 0;
            healthPickups = 0;
            ammoPickups = 0;
            shots = 0;
            hits = 0;
            cratesOpened = 0;
            enemiesDowned = 0;
            needsRedraw = true;
            loadProgress = 0;
            loading = true;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the game by one tick of elapsed milliseconds. The simulation block only runs while
     * playing; the completion, time-out, end-of-game and upload blocks after it run whenever
     * loading is over, so their timers keep counting while gameplay is frozen. Inside the
     * simulation the order is input, enemies, falling, movement, hazards and pickups, projectile,
     * crates, score rules, jump rise, animation timers and death.
     */
    public final synchronized void update(long elapsed) {
        // Nothing moves while a level loads; paint drives loading instead.
        if (loading) {
            return;
        }

        if (!gameOver && !paused && !winGame && !timeOut && !levelComplete && ready && !showingMenu) {
            // At time 0 a last life ends the game at once; otherwise timeOut starts a 3000 ms
            // pause that costs one life.
            if (timeLeft == 0) {
                if (lives <= 1) {
                    gameOver = true;
                    level = 1;
                } else {
                    timeOut = true;
                }
            }

            // The decrement is checked before this tick's time is added, so a second passes on the
            // tick after elapsedMs reaches 1000, and time beyond 1000 is dropped.
            if (timeLeft > 0 && elapsedMs >= 1000L) {
                timeLeft--;
                elapsedMs = 0L;
            }

            elapsedMs += elapsed;
            frameTimer += elapsed;
            itemAnimTimer += elapsed;
            animTimer += elapsed;
            // The HUD, crate and end-zone timers only count while their flag is set.
            if (hudDirty) {
                hudTimer += elapsed;
            }
            if (crateTimerOn) {
                crateTimer += elapsed;
            }
            if (outOfBounds) {
                outTimer += elapsed;
            }

            // Input is ignored while the death animation runs.
            if (dyingPhase == 0) {
                switch (action) {
                    case 0:
                        frameLeft = 0;
                        frameRight = 0;
                        // A jump only starts from the ground and takes 7 rise steps from
                        // jumpOffsets; walk cycles restart.
                        if (onGround) {
                            pendingSteps = jumpOffsets.length - 1;
                            onGround = false;
                            crouching = false;
                        }
                        break;
                    case 1:
                        frameLeft = 0;
                        frameRight = 0;
                        // Crouching only happens at a standstill; pressing down while moving just
                        // slows the player as releasing the keys does.
                        if (velocity == 0) {
                            crouching = true;
                        }
                        decelerate();
                        break;
                    case 2:
                        // Holding a direction adds 1 per tick up to 6, so reversing from full
                        // speed takes 12 ticks through 0.
                        if (velocity > -6) {
                            velocity--;
                        }
                        facing = 0;
                        frameRight = 0;
                        crouching = false;
                        break;
                    case 3:
                        if (velocity < 6) {
                            velocity++;
                        }
                        facing = 1;
                        frameLeft = 0;
                        crouching = false;
                        break;
                    case 4:
                        decelerate();
                        break;
                    case 5:
                        // A shot needs ammo and a fully opened curtain. It starts a third of a
                        // tile inside the right edge when facing right, or a third of a tile left
                        // of the left edge, at half height when crouching and a third of the
                        // height otherwise; emitterY adds scrollY because it is kept in map
                        // coordinates.
                        if (ammo > 0 && fadeWidth == 0) {
                            shots++;
                            ammo--;
                            throwing = true;
                            if (facing == 1) {
                                emitterX = playerX + playerOffX + (playerW - tileW / 3);
                                projRight = true;
                            } else {
                                emitterX = playerX + playerOffX + -tileW / 3;
                                projRight = false;
                            }

                            if (crouching) {
                                emitterY = playerY + playerOffY + scrollY + playerH / 2;
                            } else {
                                emitterY = playerY + playerOffY + scrollY + playerH / 3;
                            }

                            if (soundOn) {
                                sound.playTrack(2);
                            }
                        }
                        // Resetting the action here makes fire a one-shot input, so holding the
                        // key fires once per press.
                        action = 4;
                        decelerate();
                        break;
                    default:
                        break;
                }
            }

            // enemy patrol; the first enemy that turns around ends this pass
            hazardHit = false;
            // Each patrolling enemy (state 0) walks 2 pixels per tick unless a turn check fires; a
            // turn flips the direction, zeroes fallDist and steps 2 pixels the new way.
            enemyIndex = 0;
            while (enemyIndex < enemyCount) {
                if (enemies[enemyIndex][0] == 0) {
                    // With patrolRange 3 and tileW 16 the enemy turns when its offset equals 48 or
                    // is -48 or below.
                    if (patrolRange != 0 && enemies[enemyIndex][4] <= patrolRange * tileW
                            && (enemies[enemyIndex][4] >= patrolRange * tileW || enemies[enemyIndex][4] <= -patrolRange * tileW)) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    // A non-zero tile at either edge in the enemy's own row acts as a wall.
                    if (tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH) != 0
                            || tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH) != 0) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    // The tiles under the enemy's edges decide whether it goes on: codes 3, 5, 0
                    // and 1 under either edge make it turn, so enemies stay off gaps, tile 1 and
                    // the pickups 3 and 5.
                    if (tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH + tileH) == 3
                            || tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH + tileH) == 3) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    if (tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH + tileH) == 5
                            || tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH + tileH) == 5) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    if (tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH + tileH) == 0
                            || tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH + tileH) == 0) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    if (tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH + tileH) == 1
                            || tileAt(enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH + tileH) == 1) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    // Chase: once fallDist exceeds tileW ticks and the player holds a key, an
                    // enemy walking away from the player turns toward it; screen x is column *
                    // tileW - scrollX + offset.
                    if (enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] < playerX + playerOffX && enemies[enemyIndex][3] == -1
                            && action != 4 && fallDist > tileW) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    if (enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] > playerX + playerOffX && enemies[enemyIndex][3] == 1
                            && action != 4 && fallDist > tileW) {
                        enemies[enemyIndex][3] = -enemies[enemyIndex][3];
                        fallDist = 0;
                        enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                        break;
                    }
                    enemies[enemyIndex][4] = enemies[enemyIndex][4] + (enemies[enemyIndex][3] << 1);
                    fallDist++;
                    // Contact box: the enemy's span overlaps the left four fifths of the player,
                    // and its top, set at the bottom of the spawn row, lies within the player's
                    // height. Health drops by 3 only on the first tick of a touch; vibration
                    // repeats on every touching tick.
                    if (enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] < playerX + playerOffX + (playerW << 2) / 5
                            && enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] + enemyW > playerX + playerOffX
                            && enemies[enemyIndex][2] * tileH - scrollY + (tileH - enemyH) > playerY + playerOffY
                            && enemies[enemyIndex][2] * tileH - scrollY + (tileH - enemyH) < playerY + playerOffY + playerH) {
                        if (!touchingHazard) {
                            health -= 3;
                            hudDirty = true;
                            touchingHazard = true;
                        }
                        hazardHit = true;
                        if (vibrateOn) {
                            GameController.instance.display.vibrate(200);
                        }
                    }
                }
                // Knocked enemies move by the next bobTable entry per tick; at the table's end
                // they become dead (state 1) with their vertical offset cleared.
                if (enemies[enemyIndex][0] > 1) {
                    enemies[enemyIndex][5] += bobTable[bobIndex++];
                    if (bobIndex > bobTable.length - 1) {
                        bobIndex = 0;
                        enemies[enemyIndex][5] = 0;
                        enemies[enemyIndex][0] = 1;
                    }
                }
                enemyIndex++;
            }
            // No contact this tick, so the next touch costs health again.
            if (!hazardHit) {
                touchingHazard = false;
            }

            if (pendingSteps > 0) {
                stopped = false;
            }
            // Feet are sampled at a third and two thirds of the player's width on the row just
            // below it; both over 0, or both over 1, start or speed up a fall while not rising.
            if (pendingSteps == 0 && jumpSteps < 6
                    && tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 0
                    && tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 0) {
                onGround = false;
                stopped = true;
                jumpSteps++;
            }
            if (pendingSteps == 0 && jumpSteps < 6
                    && tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 1
                    && tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 1) {
                onGround = false;
                stopped = true;
                jumpSteps++;
            }
            // Both feet on tile 8 start that tile falling, recorded by column and row.
            if (pendingSteps == 0 && tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 8
                    && tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 8) {
                fallingX = (scrollX + playerX + playerOffX + playerW / 3) / tileW;
                fallingY = (scrollY + playerY + playerOffY + playerH) / tileH;
            }

            // a tile 8 stepped on drops down until it hits something solid
            if (fallingY != 0) {
                // The tile moves down one row per tick and lands on codes 1, 2, 6, 7, 11 or 28.
                fallingY++;
                if (tiles[fallingX][fallingY] == 1 || tiles[fallingX][fallingY] == 2 || tiles[fallingX][fallingY] == 6
                        || tiles[fallingX][fallingY] == 7 || tiles[fallingX][fallingY] == 11 || tiles[fallingX][fallingY] == 28) {
                    if (soundOn) {
                        sound.playTrack(5);
                    }
                    int column = fallingX;
                    int row = fallingY;
                    // The first enemy within one tile of the landing spot each way ends the
                    // search; if it is not dead yet it dies at once (state 1) for 35 points, with
                    // popup, hits and enemiesDowned only when it is on screen.
                    for (int i = 0; i < enemyCount; i++) {
                        if ((enemies[i][1] * tileW + enemies[i][4]) / tileW > column - 2
                                && (enemies[i][1] * tileW + enemies[i][4]) / tileW < column + 2
                                && (enemies[i][2] * tileH + enemies[i][5] + (tileH - enemyH)) / tileH < row + 2
                                && (enemies[i][2] * tileH + enemies[i][5] + (tileH - enemyH)) / tileH > row - 2) {
                            if (enemies[i][0] != 1) {
                                enemies[i][0] = 1;
                                score += 35;
                                totalScore += 35;
                                if (popupIndex > 9) {
                                    popupIndex = 0;
                                }
                                popups[popupIndex][0] = 2;
                                popups[popupIndex][1] = enemies[i][1] * tileW + enemies[i][4];
                                popups[popupIndex][2] = enemies[i][2] * tileH - scrollY + enemies[i][5] + (tileH - enemyH);
                                if (inView(popups[popupIndex][1] - scrollX, popups[popupIndex][2])) {
                                    showPopups = true;
                                    popups[popupIndex][0] = 1;
                                    hits++;
                                    enemiesDowned++;
                                }
                                popupIndex++;
                            }
                            break;
                        }
                    }

                    // On ground the tile becomes 7 one row above the landing row, the row above
                    // that is cleared, and tracking stops.
                    if (tiles[fallingX][fallingY] != 11 && tiles[fallingX][fallingY] != 28) {
                        tiles[fallingX][--fallingY] = 7;
                        tiles[fallingX][--fallingY] = 0;
                        fallingX = 0;
                        fallingY = 0;
                    } else {
                        // A crate below is destroyed for 35 points (hits 3, object spent) and the
                        // fall goes on from that row.
                        tiles[fallingX][fallingY] = 0;
                        for (int i = 0; i < itemCount; i++) {
                            if (items[i][2] == fallingX * tileW && items[i][1] == fallingY * tileH) {
                                if (items[i][3] != 3) {
                                    score += 35;
                                    totalScore += 35;
                                    items[i][3] = 3;
                                    items[i][4] = 2;
                                    if (popupIndex > 9) {
                                        popupIndex = 0;
                                    }
                                    popups[popupIndex][0] = 1;
                                    popups[popupIndex][1] = items[i][2];
                                    popups[popupIndex][2] = items[i][1] - scrollY;
                                    popupIndex++;
                                    showPopups = true;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // No landing yet: the 8 moves one row down.
                    tiles[fallingX][fallingY - 1] = 0;
                    tiles[fallingX][fallingY] = 8;
                }
            }

            // Feet off a tile boundary while not rising means the player is between rows, e.g.
            // after a jump, so the fall goes on.
            if (pendingSteps == 0 && jumpSteps < 6 && (scrollY + playerY + playerOffY + playerH) % tileH != 0) {
                onGround = false;
                stopped = true;
                jumpSteps++;
            }

            // move one pixel at a time, alternating fall and horizontal steps
            int fall = jumpSteps;
            int steps = Math.abs(velocity);
            // Tile tests follow every pixel, so a fast fall or run cannot pass through a one-tile
            // obstacle.
            while (fall > 0 || steps > 0) {
                if (fall > 0) {
                    // At the lowest camera position the player sprite moves instead of the camera
                    // and stops on the screen's bottom edge.
                    if (scrollY == startY) {
                        playerOffY++;
                        if (playerOffY > 0 && playerY + playerOffY >= screenHeight - playerH) {
                            playerOffY--;
                            onGround = true;
                        }
                    } else {
                        scrollY++;
                    }
                    fall--;
                    // Landing needs the feet on a tile boundary and either foot on 2, 6, 11, 28 or
                    // 7; tiles 0 and 1 do not hold the player.
                    if ((scrollY + playerY + playerOffY + playerH) % tileH == 0
                            && (tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 2
                            || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 2
                            || tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 6
                            || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 6
                            || tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 11
                            || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 11
                            || tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 28
                            || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 28
                            || tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 7
                            || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 7)) {
                        fall = 0;
                        onGround = true;
                        stopped = false;
                        jumpSteps = 0;
                    }
                }
                if (steps > 0) {
                    if (velocity > 0) {
                        // Moving right is blocked by 2, 6, 11 or 28 at the bottom-front pixel; 7
                        // blocks only on the ground, at the feet or just above the head.
                        if (tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY + playerH - 1) != 2
                                && tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY + playerH - 1) != 6
                                && tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY + playerH - 1) != 11
                                && tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY + playerH - 1) != 28
                                && (tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY + playerH - 1) != 7 || !onGround)
                                && (tileAt(scrollX + playerX + playerOffX + playerW, scrollY + playerY + playerOffY - 1) != 7 || !onGround)) {
                            // velocity / velocity is 1 for any non-zero speed, so each pass moves
                            // one pixel. Until playerX reaches 5 tiles the base moves; then the
                            // camera scrolls while the offset sits at its right limit and the map
                            // has more to show, and the offset moves otherwise. In the last six
                            // columns forward motion stops and outOfBounds is set.
                            if (playerX < 5 * tileW) {
                                playerX += velocity / velocity;
                            } else if (playerOffX == playerBox[0] * tileW && scrollX + screenWidth < mapWidth * tileW) {
                                if (scrollX + playerX + playerOffX > tileW * (mapWidth - 6)) {
                                    outOfBounds = true;
                                } else {
                                    scrollX++;
                                }
                            } else if (scrollX + playerX + playerOffX > tileW * (mapWidth - 6)) {
                                outOfBounds = true;
                            } else {
                                playerOffX += velocity / velocity;
                            }
                        } else {
                            // A blocked step zeroes speed and ends sideways stepping for this
                            // tick.
                            steps = 0;
                            velocity = 0;
                        }
                    }
                    // Moving left only happens while playerX exceeds two tiles. At scrollX 0 the
                    // offset moves to its left limit and then playerX does; elsewhere the camera
                    // scrolls once the offset is at its left limit. With velocity -4, velocity /
                    // velocity is still 1.
                    if (velocity < 0 && playerX > playerBox[0] * tileW) {
                        if (tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY + playerH - 1) != 2
                                && tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY + playerH - 1) != 6
                                && tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY + playerH - 1) != 11
                                && tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY + playerH - 1) != 28
                                && (tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY + playerH - 1) != 7 || !onGround)
                                && (tileAt(scrollX + playerX + playerOffX, scrollY + playerY + playerOffY - 1) != 7 || !onGround)) {
                            if (scrollX == 0) {
                                if (playerOffX == -playerBox[0] * tileW) {
                                    playerX -= velocity / velocity;
                                } else {
                                    playerOffX -= velocity / velocity;
                                }
                            } else if (playerOffX == -playerBox[0] * tileW && scrollX + screenWidth <= mapWidth * tileW) {
                                scrollX -= velocity / velocity;
                            } else {
                                playerOffX -= velocity / velocity;
                            }
                        } else {
                            steps = 0;
                            velocity = 0;
                        }
                    }
                    steps--;
                }
            }

            // Standing on a crate costs 3 health per tick while thrown objects are out.
            if ((tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 11
                    || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 11
                    || tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH) == 28
                    || tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH) == 28) && crateActive) {
                health -= 3;
                hudDirty = true;
            }

            // Tile 1 under either foot costs 3 health on arrival and every tick the player keeps
            // moving on it; standing still there costs nothing more.
            if (tileAt(scrollX + playerX + playerOffX + playerW / 3, scrollY + playerY + playerOffY + playerH - 1) != 1
                    && tileAt(scrollX + playerX + playerOffX + (playerW << 1) / 3, scrollY + playerY + playerOffY + playerH - 1) != 1) {
                onSpikes = false;
            } else if (!onSpikes || velocity != 0) {
                health -= 3;
                onSpikes = true;
                hudDirty = true;
            }

            // Probes sit at top-right, top-middle, top-left, and right and left at mid-height.
            // Each clears the pickup it finds before the next runs, so one tile is never counted
            // twice. Code 3 gives 19 points, 5 gives 19 points and 20 health, 27 gives 3 ammo up
            // to 99.
            probeTile(0, playerW, 0);
            probeTile(1, playerW / 2, 0);
            probeTile(2, 0, 0);
            probeTile(3, playerW, playerH / 2);
            probeTile(4, 0, playerH / 2);
            for (int i = 0; i < 5; i++) {
                if (probeResults[i] == 3) {
                    score += 19;
                    totalScore += 19;
                    showPopups = true;
                    coinPickups++;
                }
                if (probeResults[i] == 5) {
                    score += 19;
                    totalScore += 19;
                    health += 20;
                    hudDirty = true;
                    showPopups = true;
                    healthPickups++;
                }
                if (probeResults[i] == 27) {
                    ammo += 3;
                    if (ammo > 99) {
                        ammo = 99;
                    }
                    ammoPickups++;
                }
                probeResults[i] = 0;
            }

            // Shot against enemies: its screen x is compared with the enemy's screen x, but its
            // map y with the enemy's map y. The first enemy hit that is not dead gives 35 points,
            // starts its knock animation (state 2) and ends the shot.
            if (throwing) {
                enemyIndex = 0;
                while (enemyIndex < enemyCount) {
                    if (emitterX > enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] - enemyW
                            && emitterX < enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] + enemyW
                            && emitterY > enemies[enemyIndex][2] * tileH + (tileH - enemyH) - enemyH / 2
                            && emitterY < enemies[enemyIndex][2] * tileH + (tileH - enemyH) + enemyH && enemies[enemyIndex][0] != 1) {
                        score += 35;
                        totalScore += 35;
                        if (popupIndex > 9) {
                            popupIndex = 0;
                        }
                        popups[popupIndex][0] = 2;
                        popups[popupIndex][1] = enemies[enemyIndex][1] * tileW + enemies[enemyIndex][4];
                        popups[popupIndex][2] = enemies[enemyIndex][2] * tileH - scrollY + enemies[enemyIndex][5] + (tileH - enemyH);
                        if (inView(popups[popupIndex][1] - scrollX, popups[popupIndex][2])) {
                            showPopups = true;
                            popups[popupIndex][0] = 1;
                            hits++;
                            enemiesDowned++;
                        }
                        popupIndex++;
                        enemies[enemyIndex][0] = 2;
                        throwing = false;
                        break;
                    }
                    enemyIndex++;
                }
            }

            // With emitterRange 4 and tileW 15 the limit is 60 pixels: after 13 moves of 5 pixels
            // projDist is 65 and the next tick ends the shot.
            if (emitterRange != 0 && projDist > emitterRange * tileW) {
                throwing = false;
                projDist = 0;
            }
            // The shot moves a third of a tile per tick and ends at the map edges or on any code
            // in solidTiles.
            if (throwing) {
                if (projRight) {
                    emitterX += tileW / 3;
                } else {
                    emitterX -= tileW / 3;
                }
                projDist += tileW / 3;
                for (int i = 0; i < solidTiles.length; i++) {
                    if (emitterX < 0 || emitterX > (mapWidth - 1) * tileW
                            || tileAt(emitterX + scrollX - (facing - 1) * tileW - tileW / 3, emitterY) == solidTiles[i]) {
                        throwing = false;
                        projDist = 0;
                        break;
                    }
                }
            }

            // A crate hit twice waits on the shared timer; after 2000 ms its tile is cleared, a
            // popup shows and it counts as opened.
            for (int i = 0; i < itemCount; i++) {
                if (items[i][3] == 2) {
                    crateTimerOn = true;
                    if (crateTimer >= 2000) {
                        tiles[items[i][2] / tileW][items[i][1] / tileH] = 0;
                        crateTimer = 0;
                        if (popupIndex > 9) {
                            popupIndex = 0;
                        }
                        popups[popupIndex][0] = 1;
                        popups[popupIndex][1] = items[i][2];
                        popups[popupIndex][2] = items[i][1] - scrollY;
                        popupIndex++;
                        showPopups = true;
                        items[i][3] = 3;
                        crateTimerOn = false;
                        cratesOpened++;
                    }
                }
                // Crates on screen turn toward the player while a key is held: facingDir 11 when
                // the crate is left of the player, 0 when it is right.
                if (inView(items[i][2] - scrollX - tileW / 2, items[i][1] - scrollY)) {
                    if (items[i][2] - scrollX - tileW / 2 < playerX + playerOffX && action != 4) {
                        facingDir = 11;
                    }
                    if (items[i][2] - scrollX - tileW / 2 > playerX + playerOffX && action != 4) {
                        facingDir = 0;
                    }
                }
            }

            if (throwing) {
                for (int i = 0; i < itemCount; i++) {
                    // A shot near a crate whose tile is still set hits it: the first hit shows
                    // code 28, the second code 29 for 35 points and sets the object state to 1.
                    // Any crate in range stops the shot, even one already hit twice.
                    if (emitterX > items[i][2] - scrollX - tileW && emitterX < items[i][2] - scrollX + tileW
                            && emitterY > items[i][1] - tileW && emitterY < items[i][1] + tileW
                            && tiles[items[i][2] / tileW][items[i][1] / tileH] != 0) {
                        if (items[i][3] < 2) {
                            hits++;
                            items[i][3]++;
                            if (items[i][3] == 1) {
                                tiles[items[i][2] / tileW][items[i][1] / tileH] = 28;
                            }
                            if (items[i][3] == 2) {
                                score += 35;
                                totalScore += 35;
                                tiles[items[i][2] / tileW][items[i][1] / tileH] = 29;
                                items[i][4] = 1;
                            }
                        }
                        throwing = false;
                        break;
                    }
                }
            }

            // A thrown object meeting a solid tile on screen goes home with state 1.
            if (crateActive) {
                for (int i = 0; i < itemCount; i++) {
                    for (int j = 0; j < solidTiles.length; j++) {
                        if (inView(items[i][0] - scrollX, items[i][1] - scrollY) && tileAt(items[i][0], items[i][1]) == solidTiles[j]) {
                            items[i][4] = 1;
                            items[i][0] = items[i][2];
                            break;
                        }
                    }
                }
            }

            // score thresholds from the level file grant lives and drop ammo
            if (lives <= lifeLimit && lifeStep > 0 && score - lifeStep * extraLifeMark > lifeStep) {
                // Several steps can pay at once: with lifeStep 300, extraLifeMark 0 and score 650,
                // 650 > 300 grants 650 / 300 = 2 lives and the mark becomes 2, so the next life
                // needs more than 900.
                lives += (score - lifeStep * extraLifeMark) / lifeStep;
                extraLifeMark += (score - lifeStep * extraLifeMark) / lifeStep;
                if (lives > 9) {
                    lives = 9;
                }
            }
            // One drop per step crossed: tile 27 goes into the first empty tile of the player's
            // row, searching columns verticalTiles / 2 to verticalTiles - 1 past the screen's
            // first column.
            if (ammo <= ammoLimit && ammoStep > 0 && score - ammoStep * bonusMark > ammoStep) {
                bonusMark++;
                int column = scrollX / tileW;
                for (int i = verticalTiles / 2; i < verticalTiles; i++) {
                    if (tiles[column + i][(scrollY + playerY + playerOffY) / tileH] == 0) {
                        tiles[column + i][(scrollY + playerY + playerOffY) / tileH] = 27;
                        i = verticalTiles;
                    }
                }
            }

            // Jump rise: the offset climbs to -2 tile heights, then the camera scrolls up for the
            // rest of the step.
            int rise = 0;
            if (pendingSteps > 0) {
                rise = jumpOffsets[pendingSteps--];
            }
            for (int i = 0; i < rise; i++) {
                if (playerOffY > -playerBox[1] * tileH) {
                    playerOffY--;
                } else {
                    scrollY--;
                }
            }

            // crateStep 9 shows image 13 in both tables and launches thrown objects, once per
            // 10-step cycle.
            if (crateFrames[crateStep] == 13 || crateRight[crateStep] == 13) {
                crateActive = true;
            }
            // A flying object overlapping the player costs 3 health and is spent; at most one such
            // hit per tick.
            if (crateActive) {
                for (int i = 0; i < itemCount; i++) {
                    if (inView(items[i][0] - scrollX, items[i][1] - scrollY) && items[i][4] == 0
                            && items[i][0] - scrollX > playerX + playerOffX - playerW
                            && items[i][0] - scrollX < playerX + playerOffX + playerW
                            && items[i][1] - scrollY > playerY + playerOffY - playerH
                            && items[i][1] - scrollY < playerY + playerOffY + 2 * playerW
                            && tiles[items[i][2] / tileW][items[i][1] / tileH] != 0) {
                        items[i][0] = items[i][2];
                        items[i][4] = 2;
                        health -= 3;
                        hudDirty = true;
                        break;
                    }
                }
            }

            // crateStep cycles 0 to 9 at one step per 200 ms or more.
            if (itemAnimTimer > 200) {
                crateStep++;
                animOffset++;
                itemAnimTimer = 0;
                if (crateStep >= 10) {
                    crateStep = 0;
                }
            }
            if (animTimer > 250) {
                animFrame++;
                animTimer = 0;
                if (animFrame == 2) {
                    animFrame = 0;
                }
            }

            // The death animation ended in the previous paint, so the attempt restarts.
            if (dyingPhase == 1) {
                dyingPhase = 0;
                resetLevel();
            }
            if (health < 0) {
                health = 0;
            }
            // Death takes a life and starts dyingPhase at 55, counted down by paint.
            if (health == 0 && dyingPhase == 0) {
                if (soundOn) {
                    sound.playTrack(1);
                }
                lives--;
                dyingPhase = 55;
                menuIndex = 0;
            }
        }

        // The completion wait does not advance while an upload request is pending.
        if (levelComplete) {
            if (!requestWin) {
                blinkCounter += elapsed;
            }
            if (blinkCounter > 5000L) {
                blinkCounter = 0L;
                levelComplete = false;
                winShown = false;
                // keep the best score of this level
                if (level > builtinLevelCount) {
                    // Custom bests live in records 30 to 34 (slot + 29), with the slot found from
                    // the flags as readProgress does; built-in bests live in record level + 9.
                    // Each holds [score][date], and only a higher totalScore replaces it,
                    // zero-padded to six digits for custom levels.
                    byte[] flags = helper.readRecord(36);
                    String flagText = new String(flags, 0, flags.length);
                    String[] flagChars = new String[5];
                    for (int i = 0; i < 5; i++) {
                        flagChars[i] = flagText.substring(i, i + 1);
                    }
                    int slot = 0;
                    for (int i = 0; i < level - 20; i++) {
                        for (int j = slot; j < 5; j++) {
                            if (flagChars[j].equals("1")) {
                                slot = j + 1;
                                j = 5;
                            }
                        }
                    }
                    byte[] best = helper.readRecord(slot + 30 - 1);
                    String bestText = new String(best, 0, best.length);
                    if (totalScore > Integer.parseInt(TextUtil.getBracketed(bestText, 1))) {
                        byte[] bytes = ("[" + padScore("" + totalScore) + "][" + currentDate() + "]").getBytes();
                        helper.writeRecord(slot + 30 - 1, bytes, 0, bytes.length);
                    }
                } else {
                    byte[] best = helper.readRecord(level + 9);
                    String bestText = new String(best, 0, best.length);
                    if (totalScore > Integer.parseInt(TextUtil.getBracketed(bestText, 1))) {
                        byte[] bytes = ("[" + totalScore + "][" + currentDate() + "]").getBytes();
                        helper.writeRecord(level + 9, bytes, 0, bytes.length);
                    }
                }

                // The high score table takes the running score; then the level number advances,
                // and past the built-in count track 3 plays and winGame is set instead of loading.
                saveScore();
                level++;
                ready = false;
                try {
                    if (level <= builtinLevelCount) {
                        resetCounters();
                    } else {
                        if (soundOn) {
                            sound.playTrack(3);
                        }
                        winGame = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        // A time-out costs a life after 3000 ms; overlayImage is cleared so the next overlay loads
        // its own image.
        if (timeOut) {
            deathTimer += elapsed;
            if (deathTimer > 3000) {
                deathTimer = 0;
                timeOut = false;
                lives--;
                health = 51;
                resetLevel();
                overlayImage = null;
            }
        }

        // After 3000 ms on the win or game-over image the game returns to the menu, starting again
        // from level 1.
        if (winGame || gameOver) {
            gameOverTimer += elapsed;
            if (gameOverTimer > 3000) {
                gameOverTimer = 0;
                level = 1;
                winGame = false;
                gameOver = false;
                overlayImage = null;
                if (soundOn) {
                    sound.playTrack(4);
                }
                GameController.instance.setState(GameController.MENU);
            }
        }

        // Replaces this screen with a ScoreUploader for the score and clears the request so it is
        // made once.
        if (requestWin) {
            GameController.canvas.setScreen(new ScoreUploader(this, score));
            requestWin = false;
        }
    }

    /**
     * Draws the quit question alone, or the loading screen, which also runs one loading stage per
     * call, or the playfield followed by overlays, the end-zone check and the level summary. paint
     * also steps several animations (walk frames, death bob, popups, curtain, thrown objects), so
     * their speed follows the paint rate.
     */
    public final synchronized void paint(Graphics g) {
        if (showingMenu) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255);
            for (int i = 0; i < 4; i++) {
                g.drawRect(i, i, screenWidth - (i << 1), screenHeight - (i << 1));
            }

            TextUtil.drawShadowText(g, textProps.getProperty("MyOption.no"), ScreenSize.screenWidth - 5, ScreenSize.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM, 16631041, 5620993);
            TextUtil.drawShadowText(g, textProps.getProperty("MyOption.yes"), 8, ScreenSize.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM, 16631041, 5620993);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String question = textProps.getProperty("MyGame.quit");
            // The question slides along menuOffsets once per paint, from offset 5 on the first
            // paint to 25, where it stays.
            menuIndex++;
            if (menuIndex >= menuOffsets.length) {
                menuIndex = menuOffsets.length - 1;
            }
            TextUtil.drawShadowText(g, question, ScreenSize.halfWidth, ScreenSize.screenHeight / 4 + menuOffsets[menuIndex], Graphics.HCENTER | Graphics.TOP, 16631041, 16711680);
            return;
        }

        if (loading) {
            if (needsRedraw) {
                try {
                    // Stages 2 to 11 live in loadStage; mode 0 applies to level 1 or to the
                    // screen's first level.
                    if (loadProgress >= (screenWidth - 40 << 1) / 13 && loadProgress < (screenWidth - 40) * 12 / 13) {
                        if (level != 1 && !fresh) {
                            loadStage(1);
                        } else {
                            loadStage(0);
                        }
                    }

                    // Stage 12 after a fresh load copies start positions and time into the live
                    // fields; a restored game keeps its saved ones.
                    if (loadProgress == (screenWidth - 40) * 12 / 13 && !fromSave) {
                        timeLeft = startTime;
                        fresh = false;
                        scrollX = startScrollX;
                        scrollY = startScrollY;
                        playerX = startPlayerX;
                        playerOffX = startOffX;
                        playerOffY = startOffY;
                    }

                    // Stage 1 loads the digit images once, since digitImages[0] stays set for
                    // later levels, then moves to stage 2, or to 3 for a restored game.
                    if (loadProgress == (screenWidth - 40) / 13) {
                        if (digitImages[0] == null) {
                            Image[] digits = new Image[10];
                            for (int i = 9; i >= 0; i--) {
                                if (i > 0) {
                                    digits[i] = TextUtil.loadCachedImage("/num.bin", false);
                                } else {
                                    digits[i] = TextUtil.loadCachedImage("/num.bin", true);
                                }
                            }
                            digitW = digits[1].getWidth();
                            digitImages = digits;
                        }

                        if (fromSave) {
                            loadProgress = (screenWidth - 40) * 3 / 13;
                        } else {
                            loadProgress = (screenWidth - 40 << 1) / 13;
                        }
                    }

                    // Stage 0 resets the attempt before anything loads; being checked after stage
                    // 1, it advances only one stage per paint.
                    if (loadProgress == 0) {
                        resetLevel();
                        loadProgress = (screenWidth - 40) / 13;
                    }
                } catch (RuntimeException e) {
                }

                if (loadProgress == (screenWidth - 40) * 12 / 13) {
                    needsRedraw = false;
                    loading = false;
                    fromSave = false;
                }
            }

            // With no time to show yet, the loading screen reads the time byte straight from the
            // level data at offset 1207 and adds 51; end of data gives 150, and any failure sets
            // 150 too.
            if (timeLeft == 0) {
                try {
                    DataInputStream stream;
                    if (level <= builtinLevelCount) {
                        InputStream resource = getClass().getResourceAsStream("/level" + level + ".map");
                        stream = new DataInputStream(resource);
                    } else {
                        ByteArrayInputStream record = new ByteArrayInputStream(helper.readRecord((readProgress() - 1 << 1) + 17 + 20));
                        stream = new DataInputStream(record);
                        byte[] nameRecord = helper.readRecord(38 + (readProgress() - 1 << 1));
                        levelName = TextUtil.getBracketed(new DataInputStream(new ByteArrayInputStream(nameRecord)).readUTF(), 1);
                    }

                    stream.skip(1207L);
                    timeLeft = stream.read() + 51;
                    stream.close();
                    if (timeLeft == 50) {
                        timeLeft = 150;
                    }
                } catch (Exception e) {
                    timeLeft = 150;
                }
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255);
            for (int i = 0; i < 4; i++) {
                g.drawRect(i, i, screenWidth - (i << 1), screenHeight - (i << 1));
            }

            g.setColor(16773120);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(textProps.getProperty("MyGame.levelDis4") + " " + level, screenWidth / 2, 15, Graphics.HCENTER | Graphics.TOP);
            g.drawString(textProps.getProperty("MyGame.levelDis0"), screenWidth / 2, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString(textProps.getProperty("MyGame.levelDis1"), screenWidth / 2, screenHeight / 2 - 5, Graphics.HCENTER | Graphics.TOP);
            g.drawString(textProps.getProperty("MyGame.levelDis2"), screenWidth / 2, screenHeight / 2 + 10, Graphics.HCENTER | Graphics.TOP);
            String timeText = textProps.getProperty("MyGame.levelDis3") + timeLeft + " " + textProps.getProperty("MyGame.levelDis5");
            // progress bar
            g.setColor(8947848);
            g.fillRect(7, screenHeight - 10, screenWidth - 15, 6);
            g.setColor(255);
            // The bar grows with loadProgress: with screenWidth 176 the unit is 10 and the
            // finished width is 125 + 12 = 137 of the 161-pixel track.
            g.fillRect(7, screenHeight - 10, loadProgress + (screenWidth - 15) / 13, 6);
            g.setColor(16773120);
            g.drawString(timeText, screenWidth / 2, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.TOP);
            if (level <= builtinLevelCount) {
                g.drawString(textProps.getProperty("MyGame.levelInfo") + level, screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);
            } else if (levelName != null && levelName != "") {
                g.setColor(16773120);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(levelName, screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);
            }

            // The first loading paint only draws this screen; stage work starts on the next paint.
            if (!menuShown) {
                menuShown = true;
                needsRedraw = true;
            }
            return;
        }

        // Same conditions as the simulation, apart from the quit question, which returned earlier.
        if (!gameOver && !paused && !winGame && !timeOut && !levelComplete && ready) {
            drawBackground(g);
            if (dyingPhase == 0) {
                // On the ground and not falling, walk cycles play while a direction is held with
                // speed, stand frames show at rest, crouch frames when crouching and a coast frame
                // while sliding with no key held; airborne uses one frame per facing.
                if (pendingSteps == 0 && !stopped) {
                    if (facing == 1 && velocity != 0 && action != 4) {
                        g.drawImage(tileImages[rightFrames[frameRight] - 1], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                        frameRight++;
                        if (frameRight == rightFrames.length) {
                            frameRight = 0;
                        }
                    }
                    if (facing == 1 && velocity == 0 && action != 4 && !crouching) {
                        g.drawImage(tileImages[28], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 1 && velocity == 0 && crouching) {
                        g.drawImage(tileImages[34], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 1 && velocity == 0 && action == 4 && !crouching) {
                        g.drawImage(tileImages[28], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 1 && velocity != 0 && action == 4 && !crouching) {
                        g.drawImage(tileImages[42], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 0 && velocity != 0 && action != 4) {
                        g.drawImage(tileImages[leftFrames[frameLeft] - 1], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                        frameLeft++;
                        if (frameLeft == leftFrames.length) {
                            frameLeft = 0;
                        }
                    }
                    if (facing == 0 && velocity == 0 && action != 4 && !crouching) {
                        g.drawImage(tileImages[30], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 0 && velocity == 0 && crouching) {
                        g.drawImage(tileImages[35], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 0 && velocity == 0 && action == 4 && !crouching) {
                        g.drawImage(tileImages[30], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 0 && velocity != 0 && action == 4 && !crouching) {
                        g.drawImage(tileImages[45], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (facing == 1) {
                        g.drawImage(tileImages[31], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (facing == 0) {
                        g.drawImage(tileImages[32], playerX + playerOffX, playerY + playerOffY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // With no lives left the game-over image slides in. Above 5 the player bobs through
            // bobTable for 24 paints, after which dyingPhase jumps to 2, where health is refilled
            // and the game ends if no lives remain; the decrement then leaves 1 for update to
            // reset.
            if (dyingPhase > 0) {
                if (lives <= 0) {
                    drawOverlay(g, 2);
                    menuIndex++;
                    if (menuIndex >= menuOffsets.length) {
                        menuIndex = menuOffsets.length - 1;
                    }
                }
                if (dyingPhase > 5) {
                    bobOffset += bobTable[bobIndex2++];
                    g.drawImage(tileImages[33], playerX + playerOffX, playerY + playerOffY - 2 + bobOffset, Graphics.TOP | Graphics.LEFT);
                    if (bobIndex2 > bobTable.length - 1) {
                        bobIndex2 = 0;
                        dyingPhase = 2;
                    }
                }
                if (dyingPhase == 2) {
                    health = 51;
                    if (lives <= 0) {
                        gameOver = true;
                        level = 1;
                    }
                }
                dyingPhase--;
            }

            drawEnemies(g);
            // A shot leaving the screen ends.
            if (throwing) {
                if (inView(emitterX, emitterY - scrollY)) {
                    g.drawImage(tileImages[36], emitterX, emitterY - scrollY, Graphics.TOP | Graphics.LEFT);
                } else {
                    throwing = false;
                }
            }
            drawItems(g);
            drawHud(g);
            drawPopups(g);
        }

        if (timeOut) {
            drawOverlay(g, 1);
        }
        if (paused) {
            drawOverlay(g, 0);
        }
        // ready is cleared so the playfield stays hidden; the win image is loaded on first use and
        // kept in overlayImage.
        if (winGame) {
            ready = false;
            try {
                if (overlayImage == null) {
                    overlayImage = Image.createImage("/win.png");
                }
                g.setColor(102, 44, 145);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
                System.out.println("Load Image err!");
            }
        }
        if (gameOver) {
            drawOverlay(g, 2);
        }

        // reaching the end of the map finishes the level once every enemy is down
        if (scrollX + playerX + playerOffX > tileW * (mapWidth - 6) && !winGame && dyingPhase == 0 && !levelComplete && mapWidth != 0) {
            // Every enemy must be dead (state 1); otherwise a message shows while outTimer is
            // below 2000 ms, after which the end-zone state is cleared.
            if (allEnemiesDead()) {
                requestWin = true;
                levelComplete = true;
            } else if (outTimer < 2000) {
                g.setColor(16711680);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(textProps.getProperty("MyGame.levelDis0"), ScreenSize.halfWidth, ScreenSize.screenHeight / 2 - 24, Graphics.HCENTER | Graphics.TOP);
                g.drawString(textProps.getProperty("MyGame.levelDis1"), ScreenSize.halfWidth, ScreenSize.screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                g.drawString(textProps.getProperty("MyGame.levelDis2"), ScreenSize.halfWidth, ScreenSize.screenHeight / 2 + 8, Graphics.HCENTER | Graphics.TOP);
            } else {
                outTimer = 0;
                outOfBounds = false;
            }
        }

        // Called on every paint but draws only the first time after completion.
        drawWinScreen(g);
    }

    /**
     * Stores the action for the next update and handles the pause, quit and skip keys. Keys are
     * ignored in the first second after completion, any key ends a pause, and a key while the
     * completion screen waits skips the rest of the 5000 ms.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (levelComplete && blinkCounter < 1000L) {
            action = 4;
            return;
        }
        if (paused) {
            paused = false;
            overlayImage = null;
            return;
        }
        if (levelComplete && !requestWin) {
            blinkCounter = 60000L;
            return;
        }

        // The first group pauses, or closes the quit question when it is open; the second group
        // opens the question and, pressed while it is open, leaves for the main menu.
        switch (keyCode) {
            case -203:
            case -21:
            case -7:
            case 7:
            case 21:
                if (!showingMenu) {
                    paused = true;
                    return;
                }
                showingMenu = false;
                GameController.canvas.setScreen(this);
                return;
            case -202:
            case -20:
            case -6:
            case 6:
            case 20:
                if (!showingMenu) {
                    menuIndex = 0;
                    showingMenu = true;
                    return;
                }
                showingMenu = false;
                GameController.instance.onPause();
                if (soundOn) {
                    sound.playTrack(4);
                }
                GameController.instance.setState(GameController.MENU);
                return;
            // 5 fires, 1 to 3 jump, 4 and 7 go left, 6 and 9 go right, 8 goes down; other keys
            // fall back to the canvas game actions.
            case -5:
            case Canvas.KEY_NUM5:
                action = 5;
                return;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                action = 0;
                return;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM7:
                action = 2;
                return;
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM9:
                action = 3;
                return;
            case Canvas.KEY_NUM8:
                action = 1;
                return;
            default:
                switch (GameController.canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        action = 0;
                        return;
                    case Canvas.LEFT:
                        action = 2;
                        return;
                    case Canvas.RIGHT:
                        action = 3;
                        return;
                    case Canvas.DOWN:
                        action = 1;
                        return;
                    case Canvas.FIRE:
                        action = 5;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Any key release returns to idle, so releasing one key stops movement even if another is
     * still held.
     */
    public final synchronized void keyReleased() {
        action = 4;
    }

    public final synchronized void keyRepeated() {
    }

    /**
     * Stops all sounds when the screen is hidden and tells the controller.
     */
    public final void hideNotify() {
        sound.stopAll();
        GameController.instance.onResume();
    }

    /**
     * Writes the level state in the exact order loadLevel reads it: positions and camera,
     * counters, map size, the map row by row, enemies as six ints each and items as five. Returns
     * null if writing fails.
     */
    public final byte[] saveState() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            out.writeInt(startScrollX);
            out.writeInt(startScrollY);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeInt(startPlayerX);
            out.writeInt(startPlayerY);
            out.writeInt(playerOffX);
            out.writeInt(playerOffY);
            out.writeInt(startOffX);
            out.writeInt(startOffY);
            out.writeInt(startY);
            out.writeInt(lives);
            out.writeInt(health);
            out.writeInt(velocity);
            out.writeInt(score);
            out.writeInt(totalScore);
            out.writeInt(timeLeft);
            out.writeInt(startTime);
            out.writeInt(ammo);
            out.writeInt(extraLifeMark);
            out.writeInt(bonusMark);
            out.writeInt(facing);
            out.writeInt(coinFrame);
            out.writeInt(bgType);
            out.writeInt(mapWidth);
            out.writeInt(mapHeight);
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    out.writeByte(tiles[col][row]);
                }
            }

            out.writeInt(enemyCount);
            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeInt(enemies[i][j]);
                }
            }

            out.writeInt(itemCount);
            for (int i = 0; i < itemCount; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(items[i][j]);
                }
            }

            data = bytes.toByteArray();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Fills the sky, draws the background strip, then each non-empty tile in view with two extra
     * columns to the right and one extra row above and below, shifted by scrollX % tileW and
     * scrollY % tileH for pixel scrolling.
     */
    private void drawBackground(Graphics g) {
        int firstCol = scrollX / tileW;
        int firstRow = scrollY / tileH;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(109, 207, 246);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // the background scrolls at half speed
        if (scrollX < lastScrollX && lastScrollX - scrollX > 2 * bgW) {
            // Once the drift from lastScrollX exceeds two image widths the anchor catches up; the
            // shift -(drift) / 2 then jumps by one image width, which the repeated strip hides:
            // with bgW 100, drift 201 would shift -100 and re-anchored it shifts 0.
            lastScrollX = scrollX;
        }
        if (scrollX < lastScrollX) {
            // Scrolling left moves the strip right, so the loop also draws one image left of the
            // screen, index -1.
            for (int i = bgRepeat - 2; i > -2; i--) {
                // The strip's bottom sits one and a half tiles above the screen bottom at camera
                // startY and moves up and down with the camera.
                g.drawImage(bgImage, (0 - (scrollX - lastScrollX)) / 2 + i * bgW,
                        0 - (scrollY - startY) + screenHeight - bgH - 2 * tileH + tileH / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (scrollX > lastScrollX && scrollX - lastScrollX > 2 * bgW) {
            lastScrollX = scrollX;
        }
        if (scrollX >= lastScrollX) {
            for (int i = 0; i < bgRepeat; i++) {
                g.drawImage(bgImage, (0 - (scrollX - lastScrollX)) / 2 + i * bgW,
                        0 - (scrollY - startY) + screenHeight - bgH - 2 * tileH + tileH / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int col = 0; col < horizontalTiles + 2; col++) {
            for (int row = -1; row < verticalTiles + 1; row++) {
                // Rows and columns outside the map are skipped; code 0 is empty.
                if (firstRow + row < mapHeight && firstRow + row > -1 && firstCol + col < mapWidth && tiles[firstCol + col][firstRow + row] != 0) {
                    int image = tiles[firstCol + col][firstRow + row];
                    // All coins share one animation; coinFrame advances at most once per paint,
                    // when frameTimer passes 250.
                    if (tiles[firstCol + col][firstRow + row] == 3) {
                        image = coinFrames[coinFrame];
                        if (frameTimer > 250) {
                            coinFrame++;
                            frameTimer = 0;
                        }
                        if (coinFrame == coinFrames.length) {
                            coinFrame = 0;
                        }
                    }
                    // Crate codes pick their image from the frame tables at crateStep + facingDir.
                    if (tiles[firstCol + col][firstRow + row] == 11) {
                        image = crateFrames[crateStep + facingDir];
                    }
                    if (tiles[firstCol + col][firstRow + row] == 28) {
                        image = crateRight[crateStep + facingDir];
                    }
                    if (tiles[firstCol + col][firstRow + row] == 29) {
                        image = crateLeft[crateStep + facingDir];
                    }
                    g.drawImage(tileImages[image - 1], col * tileW - scrollX % tileW, row * tileH - scrollY % tileH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws and moves the thrown objects while crateActive is set, recomputes crateActive, and at
     * crateStep 8 sends objects home for crates hit fewer than two times.
     */
    private void drawItems(Graphics g) {
        if (crateActive) {
            for (int i = 0; i < itemCount; i++) {
                if (inView(items[i][0] - scrollX, items[i][1] - scrollY) && items[i][4] == 0) {
                    // update raises animOffset; here it wraps 27 back to 25, so images 25 and 26
                    // alternate.
                    if (animOffset >= 27) {
                        animOffset = 25;
                    }
                    if (facingDir != 0) {
                        g.drawImage(tileImages[animOffset - 1], items[i][0] - scrollX + tileW / 2, items[i][1] - scrollY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(tileImages[animOffset - 1], items[i][0] - scrollX - tileW / 2, items[i][1] - scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Each paint moves a flying object half a tile: right when facingDir is 11
                    // (crate left of the player), left otherwise.
                    if (facingDir == 11) {
                        items[i][0] += tileW / 2;
                    } else {
                        items[i][0] -= tileW / 2;
                    }
                }
            }

            // crateActive stays set only while some object in state 0 or 1 is on screen; objects
            // in state 1 that leave the screen become 2.
            crateActive = false;
            for (int i = 0; i < itemCount; i++) {
                if (items[i][4] == 1 || items[i][4] == 0) {
                    if (!inView(items[i][0] - scrollX, items[i][1] - scrollY)) {
                        if (items[i][4] == 1) {
                            items[i][4] = 2;
                        }
                    } else {
                        crateActive = true;
                    }
                }
            }
        }

        // crateStep stays 8 for at least 200 ms, so each paint in that window puts objects of
        // crates with fewer than two hits back home in state 0.
        if (crateStep == 8) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i][3] < 2) {
                    items[i][4] = 0;
                    items[i][0] = items[i][2];
                }
            }
        }
    }

    /**
     * Draws lives, time, score and ammo with one digit image per place value, and the health bar
     * while hudDirty.
     */
    private void drawHud(Graphics g) {
        g.drawImage(tileImages[37], 0, 2, Graphics.TOP | Graphics.LEFT);
        if (lives >= 0) {
            // Only the units digit of lives is drawn, which the cap of 9 keeps exact; negative
            // lives draw 0.
            g.drawImage(digitImages[lives % 10], livesX + 4, 3, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(digitImages[0], livesX + 4, 3, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(tileImages[39], screenWidth - (digitW << 1) - 12, 2, Graphics.TOP | Graphics.RIGHT);
        int divisor = 100;
        int x = screenWidth - 26;
        // Three time digits from hundreds down: 75 draws 0, 7, 5.
        for (int i = 3; i > 0; i--) {
            g.drawImage(digitImages[timeLeft / divisor % 10], x, 3, Graphics.TOP | Graphics.LEFT);
            divisor /= 10;
            x += digitW + 1;
        }

        divisor = 100000;
        int offset = 0;
        // Six score digits; a score past 999999 shows only its last six digits.
        for (int i = 6; i > 0; i--) {
            g.drawImage(digitImages[score / divisor % 10], screenWidth / 2 - 35 + offset, 3, Graphics.TOP | Graphics.LEFT);
            divisor /= 10;
            offset += digitW + 1;
        }

        g.drawImage(tileImages[38], 2, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
        divisor = 10;
        offset = 0;
        // Two ammo digits, matching the cap of 99.
        for (int i = 2; i > 0; i--) {
            g.drawImage(digitImages[ammo / divisor % 10], offset + 15, screenHeight - 11, Graphics.TOP | Graphics.LEFT);
            divisor /= 10;
            offset += digitW + 1;
        }

        // Health is clamped to 0 to 51 here and the bar only drawn while hudDirty. The red
        // segments, 17 - health / 3 of them, go from x 104 leftward: health 30 gives 7 covering x
        // 80 to 108.
        if (hudDirty) {
            if (health > 51) {
                health = 51;
            }
            if (health < 0) {
                health = 0;
            }
            if (health > 0) {
                g.drawImage(healthBar, 40, screenHeight - 6, Graphics.LEFT | Graphics.BOTTOM);
            }
            // cover lost health with red segments from the right
            for (int i = 0; i < 17 - health / 3; i++) {
                g.drawImage(healthBarLow, 108 - (i + 1 << 2), screenHeight - 6, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // The bar disappears 3000 ms after the last health change.
        if (hudTimer > 3000) {
            hudDirty = false;
            hudTimer = 0;
        }
    }

    /**
     * Draws each enemy that is not dead with slot 20 or 21 while walking left and 22 or 23 while
     * walking right, chosen by animFrame; knocked enemies include their bob offset.
     */
    private void drawEnemies(Graphics g) {
        enemyIndex = 0;
        while (enemyIndex < enemyCount) {
            if (enemies[enemyIndex][0] != 1 && enemies[enemyIndex][3] < 0
                    && inView(enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4] + enemyW, enemies[enemyIndex][2] * tileH - scrollY + enemies[enemyIndex][5])) {
                g.drawImage(tileImages[20 + animFrame], enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4],
                        enemies[enemyIndex][2] * tileH - scrollY + enemies[enemyIndex][5] + (tileH - enemyH), Graphics.TOP | Graphics.LEFT);
            }
            if (enemies[enemyIndex][0] != 1 && enemies[enemyIndex][3] > 0
                    && inView(enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4], enemies[enemyIndex][2] * tileH - scrollY + enemies[enemyIndex][5])) {
                g.drawImage(tileImages[22 + animFrame], enemies[enemyIndex][1] * tileW - scrollX + enemies[enemyIndex][4],
                        enemies[enemyIndex][2] * tileH - scrollY + enemies[enemyIndex][5] + (tileH - enemyH), Graphics.TOP | Graphics.LEFT);
            }
            enemyIndex++;
        }
    }

    /**
     * Draws the level summary once after completion and plays track 3: the score, the five tallies
     * next to their icons, and hits * 100 / shots when any shot was fired, e.g. 3 hits in 4 shots
     * shows 75%.
     */
    private void drawWinScreen(Graphics g) {
        if (levelComplete && !requestWin && !winShown) {
            winShown = true;
            if (soundOn) {
                sound.playTrack(3);
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255);
            for (int i = 0; i < 4; i++) {
                g.drawRect(i, i, screenWidth - (i << 1), screenHeight - (i << 1));
            }

            g.setColor(65535);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(textProps.getProperty("MyGame.win1"), ScreenSize.halfWidth, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(16711680);
            g.drawString(textProps.getProperty("MyGame.win2"), ScreenSize.halfWidth, 7, Graphics.HCENTER | Graphics.TOP);
            g.setColor(16776960);
            g.drawString(textProps.getProperty("MyGame.win3") + score + " " + textProps.getProperty("MyGame.win4"), ScreenSize.halfWidth, 30, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(tileImages[2], 36, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString("--" + coinPickups + " " + textProps.getProperty("MyGame.win6"), 50, 51, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[4], 36, 64, Graphics.TOP | Graphics.LEFT);
            g.drawString("--" + healthPickups + " " + textProps.getProperty("MyGame.win6"), 50, 65, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[26], 36, 78, Graphics.TOP | Graphics.LEFT);
            g.drawString("--" + ammoPickups + " " + textProps.getProperty("MyGame.win6"), 50, 79, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[10], 36, 92, Graphics.TOP | Graphics.LEFT);
            g.drawString("--" + cratesOpened + " " + textProps.getProperty("MyGame.win6"), 50, 93, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[20], 36, 106, Graphics.TOP | Graphics.LEFT);
            g.drawString("--" + enemiesDowned + " " + textProps.getProperty("MyGame.win6"), 50, 107, Graphics.TOP | Graphics.LEFT);
            if (shots > 0) {
                g.drawString(textProps.getProperty("MyGame.win5") + hits * 100 / shots + "%", ScreenSize.halfWidth, 121, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Kind 0 pause, 1 time-out, 2 game over. Each loads its image into the shared overlayImage
     * only when it is empty, so that image is reused until a state change clears it. The game-over
     * image is centred when time ran out and otherwise slides with menuOffsets; load failures are
     * printed and skipped.
     */
    private void drawOverlay(Graphics g, int kind) {
        try {
            switch (kind) {
                case 0:
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/paused.png");
                    }
                    g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 1:
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/timeout.png");
                    }
                    g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    if (overlayImage == null) {
                        overlayImage = Image.createImage("/gameover.png");
                    }
                    if (timeLeft == 0) {
                        g.drawImage(overlayImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                    g.drawImage(overlayImage, screenWidth / 2, screenHeight / 4 + menuOffsets[menuIndex], Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println("Load Image err!");
        }
    }

    /** Returns the tile at a map pixel position, or 0 outside the map. */
    private int tileAt(int x, int y) {
        // Integer division truncates toward zero, so x from -15 to -1 with tileW 16 still reads
        // column 0.
        byte tile = 0;
        int col = x / tileW;
        int row = y / tileH;
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if (row < 0) {
                tile = -1;
            } else {
                tile = tiles[col][row];
            }
        }
        return tile;
    }

    /** Samples the tile under a point of the player and collects pickups found there. */
    private void probeTile(int slot, int offsetX, int offsetY) {
        // Coins (3), health (5) and ammo (27) are removed from the map at once, and coins and
        // health get a kind 0 popup at that point; scoring is left to update.
        probeResults[slot] = tileAt(scrollX + playerX + playerOffX + offsetX, scrollY + playerY + playerOffY + offsetY);
        if (probeResults[slot] == 3 || probeResults[slot] == 5 || probeResults[slot] == 27) {
            tiles[(scrollX + playerX + playerOffX + offsetX) / tileW][(scrollY + playerY + playerOffY + offsetY) / tileH] = 0;
            if (probeResults[slot] != 27) {
                if (popupIndex > 9) {
                    popupIndex = 0;
                }
                popups[popupIndex][0] = 0;
                popups[popupIndex][1] = scrollX + playerX + playerOffX + offsetX;
                popups[popupIndex][2] = playerY + playerOffY + offsetY;
                popupIndex++;
            }
        }
    }

    /**
     * Draws kind 0 and 1 popups with images 40 and 41, 10 pixels higher each paint; at y 50 or
     * less they become kind 2, and showPopups turns off when the newest entry expires.
     */
    private void drawPopups(Graphics g) {
        if (showPopups) {
            for (int i = 0; i < popupIndex; i++) {
                if ((popups[i][0] == 0 || popups[i][0] == 1) && popups[i][1] - scrollX > 0 && popups[i][1] - scrollX < screenWidth) {
                    g.drawImage(tileImages[40 + popups[i][0]], popups[i][1] - scrollX, popups[i][2], Graphics.TOP | Graphics.LEFT);
                    popups[i][2] -= 10;
                    if (popups[i][2] <= 50) {
                        popups[i][0] = 2;
                        if (i == popupIndex - 1) {
                            showPopups = false;
                        }
                    }
                }
            }
        }

        // closing curtain from both sides
        if (fadeWidth > 0) {
            // The curtain narrows 10 pixels per paint and stops at 0, which also allows firing
            // again.
            fadeWidth -= 10;
            if (fadeWidth <= 0) {
                fadeWidth = 0;
            }
            g.setColor(0);
            g.fillRect(0, 0, fadeWidth, screenHeight);
            g.fillRect(screenWidth - fadeWidth, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Slows by one unit once decelCounter reaches velocity / 3, then takes 2 off the counter. From
     * counter 0 at velocity 6: the second call drops to 5, the next to 4, then the speed falls on
     * every other call down to 0.
     */
    private void decelerate() {
        decelCounter++;
        if (decelCounter >= velocity / 3) {
            if (velocity > 0) {
                velocity--;
            } else if (velocity < 0) {
                velocity++;
            }
            decelCounter -= 2;
        }
    }

    /**
     * True only strictly inside the screen; a point at x 0 or y 0 counts as off screen.
     */
    private boolean inView(int x, int y) {
        if (x > 0 && x < screenWidth && y < screenHeight && y > 0) {
            return true;
        }
        return false;
    }

    /** Finds the slot of the current custom level from the flags in record 36. */
    private int readProgress() {
        // Record 36 holds five flag characters; for each custom level from 21 up to the current
        // one, the slot moves just past the next '1'. Flags 10110 at level 22 give slot 1 for
        // level 21 and slot 3 for level 22, so the map is record 41 and the name record 42. When
        // the flags run out the slot stays at the last one found.
        byte[] flags = helper.readRecord(36);
        String flagText = new String(flags, 0, flags.length);
        String[] flagChars = new String[5];
        for (int i = 0; i < 5; i++) {
            flagChars[i] = flagText.substring(i, i + 1);
        }

        int slot = 0;
        for (int i = 1 + builtinLevelCount; i < level + 1; i++) {
            for (int j = slot; j < 5; j++) {
                if (flagChars[j].equals("1")) {
                    slot = j + 1;
                    j = 5;
                }
            }
        }
        return slot;
    }

    /** Inserts the score into the high score table kept in records 4 to 9. */
    public final void saveScore() {
        // Only runs when record 2 reads 1. The table runs from record 9 (lowest) up to 4, and a
        // non-zero score goes where it beats the entry below but not the one above, or into record
        // 4 when it beats that. With 900, 800, 700, 600, 500, 400 in records 4 to 9 and score 650,
        // i = 2 fits: records 9 and 8 take 500 and 600 and record 7 gets 650.
        byte[] setting = helper.readRecord(2);
        if (Integer.parseInt(new String(setting, 0, setting.length)) == 1) {
            for (int i = 0; i < 6; i++) {
                byte[] lowerRecord = helper.readRecord(9 - i);
                String lower = new String(lowerRecord, 0, lowerRecord.length);
                String upper;
                if (i < 5) {
                    byte[] upperRecord = helper.readRecord(9 - i - 1);
                    upper = new String(upperRecord, 0, upperRecord.length);
                } else {
                    upper = lower;
                }

                if (score != 0 && (score <= Integer.parseInt(TextUtil.getBracketed(upper, 1)) && score > Integer.parseInt(TextUtil.getBracketed(lower, 1))
                        || i == 5 && score > Integer.parseInt(TextUtil.getBracketed(lower, 1)))) {
                    // Entries shift from the bottom up, so each is copied before it is overwritten
                    // and the lowest drops out.
                    for (int j = 0; j < i; j++) {
                        byte[] moved = helper.readRecord(9 - j - 1);
                        helper.writeRecord(9 - j, moved, 0, moved.length);
                    }

                    byte[] bytes = ("[" + padScore("" + score) + "][" + currentDate() + "]").getBytes();
                    helper.writeRecord(9 - i, bytes, 0, bytes.length);
                    // Setting i to 6 ends the search after the first insert.
                    i = 6;
                }
            }
        }
    }

    /**
     * Formats today as year/month/day with two-digit month and day; Calendar.MONTH counts from 0,
     * hence the + 1, so the fifth of the third month gives year/03/05.
     */
    private static String currentDate() {
        Calendar calendar = Calendar.getInstance();
        String date = calendar.get(Calendar.YEAR) + "/";
        String withMonth;
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            withMonth = date + "0" + (calendar.get(Calendar.MONTH) + 1) + "/";
        } else {
            withMonth = date + (calendar.get(Calendar.MONTH) + 1) + "/";
        }

        String full;
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            full = withMonth + "0" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            full = withMonth + calendar.get(Calendar.DAY_OF_MONTH);
        }
        return full;
    }

    /**
     * Left-pads with zeros to six characters: "4250" becomes "004250"; longer strings come back
     * unchanged.
     */
    private static String padScore(String value) {
        String zeros = "";
        for (int i = 0; i < 6 - value.length(); i++) {
            zeros = zeros + "0";
        }
        return zeros + value;
    }

    /**
     * True when every enemy is dead (state 1); knocked enemies still bobbing (state 2) count as
     * alive, and a level without enemies counts as cleared.
     */
    private boolean allEnemiesDead() {
        boolean allDead = true;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i][0] != 1) {
                allDead = false;
                break;
            }
        }
        return allDead;
    }
}

/*
 * An abstract controller that owns one GameCanvas, runs it on its own thread and changes which
 * Screen it shows according to integer state codes. Subclasses supply every screen through the
 * create factories and react to pausing through onPause and onResume. setState usually calls a
 * factory and passes the result to canvas.setScreen. start must come first: it wires the canvas to
 * the MIDlet's Display and always ends on TITLE. The constructor stores itself in the static
 * instance and replaces the static canvas and screenSize, so these point at the most recently
 * built controller.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameController {

    public MIDlet midlet;
    /**
     * Set by the constructor, so it refers to the last controller created.
     */
    public static GameController instance = null;

    // --------------------------
    // SCREEN
    // --------------------------
    private MenuScreen menu;
    private Screen titleScene;
    private Screen aboutScene;
    private Screen helpScene;
    private Screen optionScene;
    private Screen resultScene;
    private Screen gameScene;

    public Display display;

    public static final int TITLE          = 1;
    public static final int MENU           = 2;
    public static final int GAME           = 3;
    public static final int GAME_RESUME    = 4;
    public static final int HELP_SCREEN    = 5;
    public static final int OPTION_SCREEN  = 6;
    public static final int RESULT         = 7;
    public static final int ABOUT_SCREEN   = 8;
    public static final int EXIT_SCREEN    = 9;
    public static final int EXIT_ANIMATION = 10;
    public static final int RESULT_SCREEN  = 11;
    public static final int MAIN_MENU      = 12;

    private int state;
    public static GameCanvas canvas;
    private Thread gameThread;

    /**
     * Subclasses may change this before start; it is passed to GameCanvas.setFps only on the first
     * start.
     */
    protected int fps = 18;

    public static ScreenSize screenSize;

    // ==========================
    // GAMECONTROLLER(MIDlet)
    // ==========================
    public GameController(MIDlet midlet) {
        this.midlet = midlet;

        canvas = new GameCanvas();
        screenSize = new ScreenSize();

        instance = this;
        state = 0;
    }

    public final void start() {

        // A null display marks the first start, or the first start after reset; only then is a new
        // canvas thread launched.
        if (display == null) {

            GameCanvas.setFps(fps);
            gameThread = new Thread(canvas);
            gameThread.start();

            display = Display.getDisplay(midlet);
            display.setCurrent(canvas);

        } else {
            // On later starts the canvas thread is already running, so only the resume hook runs
            // and the canvas is reattached.
            onResume();
            display.setCurrent(canvas);
        }

        setState(TITLE);
    }

    public final void pause() {
        onPause();
    }

    /**
     * Clearing display makes the next start take the first-start path again and launch a new
     * canvas thread.
     */
    public final void reset() {
        menu = null;
        gameScene = null;
        resultScene = null;
        optionScene = null;
        helpScene = null;
        aboutScene = null;
        titleScene = null;
        display = null;
    }

    public final void setState(int state) {

        switch (state) {

            case TITLE:
                titleScene = createTitleScene();
                canvas.setScreen(titleScene);
                break;

            // Asks an existing menu to show its main menu, then falls into MENU, which creates the
            // menu if none exists yet.
            case MAIN_MENU:
                if (menu != null) menu.showMainMenu();
                // falls through
            case MENU:
                if (menu == null) {
                    menu = createMenu();
                }
                canvas.setScreen(menu);

                // Entering the menu drops the other cached screens but keeps gameScene, so
                // GAME_RESUME can return to the running game.
                resultScene = null;
                optionScene = null;
                helpScene = null;
                aboutScene = null;
                titleScene = null;
                break;

            // Expects the menu to exist already from an earlier MENU or MAIN_MENU state; a fresh
            // game scene replaces any previous one.
            case GAME:
                menu.showSubMenu();
                gameScene = null;
                gameScene = createGameScene();
                canvas.setScreen(gameScene);
                break;

            // Reuses the kept game scene if there is one, otherwise builds a new one; both paths
            // call hideNotify before showing it.
            case GAME_RESUME:
                if (gameScene == null) {
                    gameScene = createGameScene();
                    gameScene.hideNotify();
                    canvas.setScreen(gameScene);
                } else {
                    gameScene.hideNotify();
                    canvas.setScreen(gameScene);
                }
                break;

            case HELP_SCREEN:
                helpScene = createHelpScene();
                canvas.setScreen(helpScene);
                break;

            case OPTION_SCREEN:
                optionScene = createOptionScene();
                canvas.setScreen(optionScene);
                break;

            case RESULT:
                resultScene = createResultScene();
                canvas.setScreen(resultScene);
                break;

            // Behaves exactly like RESULT.
            case RESULT_SCREEN:
                resultScene = createResultScene();
                canvas.setScreen(resultScene);
                break;

            case ABOUT_SCREEN:
                aboutScene = createAboutScene();
                canvas.setScreen(aboutScene);
                break;

            case EXIT_ANIMATION:
                // The exit scene is held in the titleScene slot, so a later MENU state clears it.
                titleScene = createExitScene();
                canvas.setScreen(titleScene);
                break;

            case EXIT_SCREEN:
                // Runs the pause hook and removes the canvas screen before handing the MIDlet to
                // WRAPPER.launchWithAd.
                onPause();
                canvas.setScreen(null);

                gameThread = null;

                WRAPPER.launchWithAd(midlet);
                break;

            default:
                // unknown states are ignored
                break;
        }
    }

    // ==========================
    // ACTION
    // ==========================
    public abstract void onPause();
    /**
     * Called by start on every start after the first.
     */
    public abstract void onResume();

    // ==========================
    // ABSTRACT METHOD
    // ==========================
    public abstract Screen createTitleScene();
    public abstract Screen createExitScene();
    public abstract MenuScreen createMenu();
    public abstract Screen createHelpScene();
    public abstract Screen createAboutScene();
    public abstract Screen createOptionScene();
    public abstract Screen createResultScene();
    public abstract Screen createGameScene();
}

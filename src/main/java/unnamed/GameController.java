package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameController {

    public MIDlet midlet;
    public static GameController instance = null;

    // --------------------------
    // SCREEN
    // --------------------------
    private MenuScreen stage;
    private Screen titleScene;
    private Screen helpScene;
    private Screen stageScene;
    private Screen pauseScene;
    private Screen resultScene;
    private Screen gameScene;

    public Display display;

    public static final int TITLE          = 1;
    public static final int GAME_HELP      = 2;
    public static final int GAME           = 3;
    public static final int GAME_RESUME    = 4;
    public static final int NEXT_STAGE     = 5;
    public static final int PAUSE_SCREEN   = 6;
    public static final int RESULT         = 7;
    public static final int HELP_SCREEN    = 8;
    public static final int EXIT_SCREEN    = 9;
    public static final int CONFIG_SCREEN  = 10;
    public static final int RESULT_SCREEN  = 11;
    public static final int MENU_SCREEN    = 12;

    private int state;
    public static GameCanvas canvas;
    private Thread gameThread;

    protected int frameDelay = 18;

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

        if (display == null) {

            GameCanvas.setFps(frameDelay);
            gameThread = new Thread(canvas);
            gameThread.start();

            display = Display.getDisplay(midlet);
            display.setCurrent(canvas);

        } else {
            onResume();
            display.setCurrent(canvas);
        }

        setState(TITLE);
    }

    public final void pause() {
        onPause();
    }

    public final void reset() {
        stage = null;
        gameScene = null;
        resultScene = null;
        pauseScene = null;
        stageScene = null;
        helpScene = null;
        titleScene = null;
        display = null;
    }

    public final void setState(int state) {

        switch (state) {

            case TITLE:
                titleScene = createTitleScene();
                canvas.setScreen(titleScene);
                break;

            case MENU_SCREEN:
                if (stage != null) stage.showMainMenu();
                // falls through
            case GAME_HELP:
                if (stage == null) {
                    stage = createStage();
                }
                canvas.setScreen(stage);

                resultScene = null;
                pauseScene = null;
                stageScene = null;
                helpScene = null;
                titleScene = null;
                break;

            case GAME:
                stage.showSubMenu();
                gameScene = null;
                gameScene = createGameScene();
                canvas.setScreen(gameScene);
                break;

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

            case NEXT_STAGE:
                stageScene = createStageScene();
                canvas.setScreen(stageScene);
                break;

            case PAUSE_SCREEN:
                pauseScene = createPauseScene();
                canvas.setScreen(pauseScene);
                break;

            case RESULT:
                resultScene = createResultScene();
                canvas.setScreen(resultScene);
                break;

            case RESULT_SCREEN:
                resultScene = createResultScene();
                canvas.setScreen(resultScene);
                break;

            case HELP_SCREEN:
                helpScene = createHelpScene();
                canvas.setScreen(helpScene);
                break;

            case CONFIG_SCREEN:
                titleScene = createOptionScene();
                canvas.setScreen(titleScene);
                break;

            case EXIT_SCREEN:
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
    public abstract void onResume();

    // ==========================
    // ABSTRACT METHOD
    // ==========================
    public abstract Screen createTitleScene();
    public abstract Screen createOptionScene();
    public abstract MenuScreen createStage();
    public abstract Screen createStageScene();
    public abstract Screen createHelpScene();
    public abstract Screen createPauseScene();
    public abstract Screen createResultScene();
    public abstract Screen createGameScene();
}

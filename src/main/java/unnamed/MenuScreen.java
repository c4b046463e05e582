/*
 * Draws the main menu over a background image and turns key presses into game-state changes.
 * keyPressed only sets one of three flags; update, called by the game loop, consumes them, moves
 * or confirms the selection and runs the chosen action, so input takes effect on the next update.
 * Two item lists share the same eight images: the sub-menu uses all of them, the main menu skips
 * the second, and selections from both map onto one numbering of actions. The two store-backed
 * helpers build the portal link.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import renvetix.HighScoreScreen;

public final class MenuScreen implements Screen {
    private boolean moveUp;
    private boolean moveDown;
    private boolean select;
    private Image background;
    private int selectedIndex;
    /**
     * Index of the chosen action, or -1 when none is waiting; while set, navigation keys are
     * ignored.
     */
    private int pendingAction;
    /**
     * Vertical offset of the selected item, alternating between 0 and 2 pixels.
     */
    private int bobOffset;
    private int frameCounter;
    private Image[] mainMenuItems;
    private Image[] subMenuItems;
    private int currentLevel;
    private Image[] currentItems;

    public MenuScreen(String backgroundPath) {
        try {
            this.background = Image.createImage(backgroundPath);
        } catch (IOException e) {
            System.out.println(this.getClass().getName());
        }

        this.subMenuItems = new Image[8];

        int i;
        try {
            for (i = 0; i < 8; ++i) {
                // Images /zimu1.png to /zimu8.png; a failed load stops the loop, leaving that slot
                // and later ones null.
                this.subMenuItems[i] = Image.createImage("/zimu" + (i + 1) + ".png");
            }
        } catch (Exception e) {
            System.out.println("Load menu image err!");
        }

        this.mainMenuItems = new Image[7];
        // The main list is the sub list minus its second image, so main index i matches sub index
        // i for i = 0 and i + 1 after that.
        this.mainMenuItems[0] = this.subMenuItems[0];
        this.mainMenuItems[1] = this.subMenuItems[2];
        this.mainMenuItems[2] = this.subMenuItems[3];
        this.mainMenuItems[3] = this.subMenuItems[4];
        this.mainMenuItems[4] = this.subMenuItems[5];
        this.mainMenuItems[5] = this.subMenuItems[6];
        this.mainMenuItems[6] = this.subMenuItems[7];
        this.selectedIndex = 0;
        this.pendingAction = -1;
        this.currentLevel = 0;
        this.currentItems = this.mainMenuItems;
        this.select = false;
        this.moveDown = false;
        this.moveUp = false;
    }

    public final void showSubMenu() {
        this.currentLevel = 1;
        this.currentItems = this.subMenuItems;
        // The sub-menu opens with its second entry selected.
        this.selectedIndex = 1;
    }

    public final void showMainMenu() {
        this.currentLevel = 0;
        this.currentItems = this.mainMenuItems;
    }

    public final void update(long delta) {
        if (this.pendingAction < 0) {
            if (this.moveUp) {
                // Moving up from the first entry wraps to the last, and down from the last wraps
                // to the first.
                this.selectedIndex = this.selectedIndex <= 0 ? this.currentItems.length - 1 : this.selectedIndex - 1;
            }

            if (this.moveDown) {
                this.selectedIndex = this.selectedIndex >= this.currentItems.length - 1 ? 0 : this.selectedIndex + 1;
            }

            if (this.select) {
                this.pendingAction = this.selectedIndex;
            }
        }

        // Flags are cleared on every update, so a key press acts once even when navigation is
        // locked by a pending action.
        this.select = false;
        this.moveDown = false;
        this.moveUp = false;
        GameController controller = GameController.instance;
        // the main menu lacks the sub-menu's second entry, so later actions shift by one
        if (this.currentLevel == 0 && this.pendingAction > 0) {
            ++this.pendingAction;
        }

        // Actions follow sub-menu numbering, e.g. main index 2 shows the fourth image and becomes
        // action 3, the high-score screen. Each case resets pendingAction to -1 so it runs only
        // once.
        switch (this.pendingAction) {
            case 0:
                // After starting a new game the selection is left on the second entry.
                this.selectedIndex = 1;
                this.pendingAction = -1;
                controller.setState(GameController.GAME);
                break;
            case 1:
                this.pendingAction = -1;
                controller.setState(GameController.GAME_RESUME);
                break;
            case 2:
                this.pendingAction = -1;
                controller.setState(GameController.OPTION_SCREEN);
                break;
            case 3:
                this.pendingAction = -1;
                // This case installs the screen directly on the canvas instead of going through a
                // controller state.
                GameController.canvas.setScreen(new HighScoreScreen());
                return;
            case 4:
                this.pendingAction = -1;
                controller.setState(GameController.HELP_SCREEN);
                break;
            case 5:
                this.pendingAction = -1;
                controller.setState(GameController.ABOUT_SCREEN);
                break;
            case 6:
                this.pendingAction = -1;

                try {
                    // Failures of the platform request are ignored and the menu stays where it is.
                    controller.midlet.platformRequest("http://portal.example/phone/index.asp?sub_id=" + getSubId() + "&hash=" + getHash());
                } catch (Exception e) {
                }
                break;
            case 7:
                this.pendingAction = -1;
                // Music is closed before the exit animation starts.
                MusicPlayer.getInstance().closeAll();
                controller.setState(GameController.EXIT_ANIMATION);
        }

    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.drawImage(this.background, ScreenSize.halfWidth, ScreenSize.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Centred horizontally, a third of the background's height below screen centre, plus the
        // bob offset.
        g.drawImage(this.currentItems[this.selectedIndex], ScreenSize.halfWidth, ScreenSize.halfHeight + this.background.getHeight() / 3 + this.bobOffset, Graphics.HCENTER | Graphics.TOP);
        ++this.frameCounter;
        // Every eighth paint the offset steps from 0 to 2, then 4 exceeds 3 and wraps to 0; the
        // counter is reset only on such a step, at 1008.
        if (this.frameCounter % 8 == 0) {
            this.bobOffset += 2;
            if (this.bobOffset > 3) {
                this.bobOffset = 0;
            }

            if (this.frameCounter > 1000) {
                this.frameCounter = 0;
            }
        }

    }

    public final void keyPressed(int keyCode) {
        // Each action sets exactly one flag and clears the others, so only the last key before the
        // next update counts.
        switch (GameController.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
                this.moveUp = true;
                this.moveDown = false;
                this.select = false;
                return;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                this.moveUp = false;
                this.moveDown = true;
                this.select = false;
                return;
            case Canvas.FIRE:
                this.moveUp = false;
                this.moveDown = false;
                this.select = true;
                break;
            default:
        }

    }

    public final void keyRepeated() {
    }

    public final void hideNotify() {
    }

    public final void keyReleased() {
    }

    private static String getHash() {
        RecordStore store = null;

        String result;
        try {
            // Opened without creating it, so a missing store raises a RecordStoreException and
            // yields null.
            store = RecordStore.openRecordStore("hovrauth", false);
            if (store == null) {
                return null;
            }

            byte[] record = store.getRecord(1);
            String text = new String(record);
            int comma;
            if ((comma = text.indexOf(',')) < 0) {
                return null;
            }

            // Record 1 holds the sub id and hash separated by a comma plus one more character,
            // e.g. "123, abc" gives "abc"; bytes are decoded with the platform default encoding.
            result = text.substring(comma + 2, text.length());
        } catch (RecordStoreException e) {
            return null;
        } finally {
            // Closed in finally so every return path releases the store; close errors are ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

        return result;
    }

    private static String getSubId() {
        RecordStore store = null;

        String result;
        try {
            store = RecordStore.openRecordStore("hovrauth", false);
            if (store == null) {
                return null;
            }

            byte[] record = store.getRecord(1);
            String text = new String(record);
            int comma;
            if ((comma = text.indexOf(',')) < 0) {
                return null;
            }

            // Text before the first comma, e.g. "123" from "123, abc".
            result = text.substring(0, comma);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

        }

        return result;
    }
}

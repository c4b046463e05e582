/*
 * Shows a title and a list of text lines on a framed black page and returns to the menu on almost
 * any key. The constructor prerenders the background and border into an off-screen image once;
 * paint copies it, then draws the title and as many lines as fit below it, each with a one-pixel
 * shadow. update does nothing because nothing moves.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScreen implements Screen {
    private Image buffer;
    private String[] lines;
    private String title;
    private volatile int scrollOffset = 0;
    private volatile int maxScroll = 0;
    private int titleBottom = 0;

    public TextScreen(String title, String[] lines) {
        this.lines = lines;
        this.title = title;
        this.scrollOffset = 0;
        // The border is four nested one-pixel rectangles, each inset one pixel further, in colour
        // 255.
        this.buffer = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);
        Graphics g = this.buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(255);

        for (int i = 0; i < 4; i++) {
            g.drawRect(i, i, ScreenSize.screenWidth - (i << 1), ScreenSize.screenHeight - (i << 1));
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawShadowText(g, this.title, ScreenSize.halfWidth, 5, Graphics.HCENTER | Graphics.TOP, 16631041);
        // Body text starts five pixels below the title, which itself starts five pixels down.
        this.titleBottom = 5 + g.getFont().getHeight() + 5;
        // Clipping keeps body lines from drawing over the title.
        g.setClip(0, this.titleBottom, ScreenSize.screenWidth, ScreenSize.screenHeight - this.titleBottom);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int y = this.titleBottom;
        int lineHeight = g.getFont().getHeight() + 2;
        // How far the full text reaches below the screen bottom, e.g. 30 lines of 14 px, a 240 px
        // screen and a 30 px title give 210.
        this.maxScroll = this.lines.length * lineHeight - ScreenSize.screenHeight + this.titleBottom;

        // Drawing stops at the first line that would start below the screen, so longer texts are
        // cut off.
        for (int i = 0; i < this.lines.length && y <= ScreenSize.screenHeight; y += lineHeight) {
            if (y > 0) {
                drawShadowText(g, this.lines[i], ScreenSize.halfWidth, y, Graphics.HCENTER | Graphics.TOP, 16777215);
            }

            i++;
        }

        // The clip is reset so later drawing on this Graphics is not confined to the body area.
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    public final void update(long delta) {
    }

    public final void keyPressed(int keyCode) {
        // Number keys 1 to 9 are matched by code first; other keys return to the menu only if they
        // map to a direction or fire.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                GameController.instance.setState(GameController.MENU);
                return;
            default:
                switch (GameController.canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                    case Canvas.FIRE:
                        GameController.instance.setState(GameController.MENU);
                    default:
                }
        }
    }

    public final void keyRepeated() {
    }

    public final void hideNotify() {
    }

    public final void keyReleased() {
    }
}

package unnamed;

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
        g.drawImage(this.buffer, 0, 0, 20);
        g.setFont(Font.getFont(64, 1, 16));
        drawShadowText(g, this.title, ScreenSize.halfWidth, 5, 17, 16631041);
        this.titleBottom = 5 + g.getFont().getHeight() + 5;
        g.setClip(0, this.titleBottom, ScreenSize.screenWidth, ScreenSize.screenHeight - this.titleBottom);
        g.setFont(Font.getFont(64, 0, 8));
        int y = this.titleBottom;
        int lineHeight = g.getFont().getHeight() + 2;
        this.maxScroll = this.lines.length * lineHeight - ScreenSize.screenHeight + this.titleBottom;

        for (int i = 0; i < this.lines.length && y <= ScreenSize.screenHeight; y += lineHeight) {
            if (y > 0) {
                drawShadowText(g, this.lines[i], ScreenSize.halfWidth, y, 17, 16777215);
            }

            i++;
        }

        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, 17);
        g.setColor(color);
        g.drawString(text, x, y, 17);
    }

    public final void update(long delta) {
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                GameController.instance.setState(GameController.MENU);
                return;
            default:
                switch (GameController.canvas.getGameAction(keyCode)) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                    case 8:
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

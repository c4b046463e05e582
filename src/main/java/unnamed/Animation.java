/*
 * Plays a timed slideshow of images loaded from resource paths, showing each for two seconds on a
 * white background, then hands control to the game controller. The game loop drives it through
 * update, which advances both the per-frame timer and the total countdown, while paint draws
 * whichever frame update last chose. Key and visibility callbacks do nothing, so the sequence
 * cannot be skipped.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation implements Screen {
    private long remaining = 0L;
    private long elapsed;
    private boolean exitAfter;
    private Image[] frames;
    private Image currentFrame;
    private int frameCount;
    private int currentFrameIndex = 0;

    public Animation(String[] imagePaths, boolean exitAfter) {
        try {
            this.frameCount = imagePaths.length;
            // Total run time is two seconds per image, e.g. three paths give 6000 ms before the
            // state switch.
            this.remaining = 2000L * this.frameCount;
            this.elapsed = 0L;
            this.exitAfter = exitAfter;
            this.frames = new Image[this.frameCount];

            for (int i = 0; i < this.frameCount; i++) {
                this.frames[i] = Image.createImage(imagePaths[i]);
            }
        } catch (IOException e) {
            System.out.println(this.getClass().getName());
        }

        this.currentFrame = this.frames[0];
    }

    public final void update(long delta) {
        this.remaining -= delta;
        this.elapsed += delta;
        // elapsed is reset to zero rather than reduced, so overshoot is dropped: with 62 ms steps
        // a frame lasts 2046 ms.
        if (this.elapsed >= 2000L) {
            ++this.currentFrameIndex;
            if (this.currentFrameIndex >= this.frameCount) {
                this.currentFrameIndex = 0;
            }

            if (this.frames[this.currentFrameIndex] != null) {
                this.currentFrame = this.frames[this.currentFrameIndex];
            }

            this.elapsed = 0L;
        }

        if (this.remaining <= 0L) {
            // Frames are released once the countdown ends; the next state depends on the exitAfter
            // flag given to the constructor.
            this.frames = null;
            if (this.exitAfter) {
                GameController.instance.setState(GameController.EXIT_SCREEN);
            } else {
                GameController.instance.setState(GameController.MENU);
            }
        }

    }

    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, white, cleared behind the centred frame.
        g.setColor(16777215);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.drawImage(this.currentFrame, ScreenSize.halfWidth, ScreenSize.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyRepeated() {
    }

    public final void hideNotify() {
    }

    public final void keyReleased() {
    }
}

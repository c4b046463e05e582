/*
 * Hosts the current Screen on a full-screen canvas and runs the fixed-rate game loop on its own
 * thread. run repeatedly calls the screen's update with the time between frames, requests a
 * repaint and sleeps for the rest of the frame budget, while the canvas's paint and key callbacks
 * forward to the same screen. setScreen swaps screens while the loop is paused, and active gates
 * every forward so nothing reaches a screen before one is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static long frameDelay = 62L;
    private static long elapsed = 0L;
    private static long delta = 0L;
    private long sleepTime = 0L;
    private Screen screen;
    private boolean active;
    private volatile boolean paused;
    private boolean ready = false;

    public GameCanvas() {
        this.paused = true;
        this.active = false;
        this.setFullScreenMode(true);
    }

    public static void setFps(int newFps) {
        // Integer frame budget, e.g. 16 fps gives 62 ms; a zero rate throws ArithmeticException.
        frameDelay = 1000 / newFps;
    }

    public final void setScreen(Screen newScreen) {
        // paused is volatile so the loop thread sees it at once and stops calling update during
        // the swap; a null screen keeps the old reference but marks the canvas inactive.
        this.paused = true;
        synchronized (this) {
            if (newScreen != null) {
                this.screen = newScreen;
                this.active = true;
            } else {
                this.active = false;
            }
        }

        this.paused = false;
    }

    protected final void paint(Graphics g) {
        if (this.active) {
            this.screen.paint(g);
        }

    }

    protected final void keyPressed(int keyCode) {
        if (this.active) {
            this.screen.keyPressed(keyCode);
        }

    }

    protected final void keyRepeated(int keyCode) {
        if (this.active) {
            this.screen.keyRepeated();
        }

    }

    protected final void keyReleased(int keyCode) {
        if (this.active) {
            this.screen.keyReleased();
        }

    }

    public final void run() {
        long lastFrameStart = System.currentTimeMillis();
        elapsed = 0L;
        delta = 0L;
        this.sleepTime = 0L;

        while (true) {
            try {
                while (true) {
                    if (!this.paused) {
                        long frameStart = System.currentTimeMillis();
                        if (this.active) {
                            this.screen.update(delta);
                        }

                        if (this.isShown()) {
                            this.repaint();
                        }

                        elapsed = System.currentTimeMillis() - frameStart;
                        // Sleep fills the rest of the budget but never less than 3 ms, e.g. a 62
                        // ms budget with 20 ms of work sleeps 42 ms.
                        this.sleepTime = frameDelay - elapsed;
                        if (this.sleepTime < 3L) {
                            this.sleepTime = 3L;
                        }

                        Thread.sleep(this.sleepTime);
                        // The gap between the starts of the previous and current frames becomes
                        // the delta for the next update, so the first update receives 0.
                        delta = frameStart - lastFrameStart;
                        lastFrameStart = frameStart;
                    }
                }
            } catch (Exception e) {
                // The exception is logged and the outer loop restarts the inner one, so the thread
                // keeps running.
                System.out.println(this.getClass().getName());
            }
        }
    }
}

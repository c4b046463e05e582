/*
 * Contract for one display state: timed updates with a long delta, drawing to a Graphics, and key
 * events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {
    void update(long delta);

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased();

    void keyRepeated();

    void hideNotify();
}

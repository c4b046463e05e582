/*
 * Forwards the MIDlet lifecycle to one game controller made at construction: start, pause and
 * destroy calls are passed on, and destroy also drops it.
 */
package renvetix;

import javax.microedition.midlet.MIDlet;

public class Renvetix
extends MIDlet
{
    private unnamed.GameController controller;

    public Renvetix()
    {
        controller = new GameController(this);
    }
    
    protected void startApp()
    {
        controller.start();
    }

    protected void pauseApp()
    {
        controller.pause();
    }
    
    protected void destroyApp(boolean unconditional)
    {
        controller.reset();
        // Once cleared, the controller is gone, so no lifecycle call may follow destroyApp on this
        // instance.
        controller = null;
    }
}

/*
 * Drives the demo MIDlet through its whole life in the emulator. It waits for the start ad to
 * fill, presses its Goto Game command, then finds the Test App form and sends its Exit command to
 * the MIDlet. It then checks the end ad's text and that the end ad's Exit ends the MIDlet. Each
 * step polls the current displayable, because the screens change on other threads.
 */
package demo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AdScreen;
import unnamed.Emulator;

/** The ad demo MIDlet: start ads, its form, then the end ads on Exit. */
public class TestMidletTest {
    @Test
    public void startAdsThenTheFormThenEndAdsThenItEnds() throws Exception {
        Emulator.startServer();
        MIDlet midlet = Emulator.start("demo.Test");
        // The ad screen is current before its ad has loaded, so the wait also needs the form to
        // hold more than one item.
        Emulator.waitFor("the start ad", () -> Emulator.current(midlet) instanceof AdScreen
                && ((Form) Emulator.current(midlet)).size() > 1);
        AdScreen start = (AdScreen) Emulator.current(midlet);
        start.commandAction(start.gotoGameCommand, start);

        Emulator.waitFor("the Test App form", () -> "Test App".equals(Emulator.current(midlet).getTitle()));
        Form app = (Form) Emulator.current(midlet);
        Command exit = Emulator.command(app, "Exit");
        ((FormMidlet) midlet).commandAction(exit, app);

        // Exit on the form leads to the end ads rather than ending the MIDlet at once, so this
        // waits for the next AdScreen.
        Emulator.waitFor("the end ads", () -> Emulator.current(midlet) instanceof AdScreen);
        AdScreen end = (AdScreen) Emulator.current(midlet);
        assertTrue(((javax.microedition.lcdui.StringItem) end.get(0)).getText().contains("end ad"));
        end.commandAction(Emulator.command(end, "Exit"), end);
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(midlet));
    }
}

/*
 * Shows a single form midlet. startApp builds a form with an Exit command once, registers itself
 * as the command listener and puts the form on screen. Choosing Exit calls destroyApp(false),
 * which a subclass can override.
 */
package demo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

class FormMidlet extends MIDlet implements CommandListener {
  private Form form;

  private Command exitCommand = new Command("Exit", Command.EXIT, 1);

  protected void destroyApp(boolean flag) {
    notifyDestroyed();
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    // The null check means the form is built only once, so a later startApp call reuses the same
    // form.
    if (this.form == null) {
      form = new Form("Test App");
      form.append("This is a test app.");
      form.addCommand(this.exitCommand);

      form.setCommandListener(this);
    }

    Display.getDisplay(this).setCurrent(this.form);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == this.exitCommand)
      destroyApp(false);
  }
}

/*
 * When its task finishes, this listener adds a command to the form; errors go to the form's
 * command-error handler, and starting does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandHandler implements TaskListener {

    private final AdScreen form;
    private final Command command;

    public CommandHandler(AdScreen form, Command command) {
        this.form = form;
        this.command = command;
    }

    public final void onFinish() {

        form.addCommand(command);
    }

    public final void onStart() {

    }

    public final void onError(Exception ex) {

        form.handleCommandError(ex);
    }
}

/*
 * Handles the command on an ad link item: it records the click in the ad cache's table of
 * contents, then opens the link. Unlabelled web links load inside the owning ad screen; phone
 * links and labelled links go to the platform, and the app exits when the platform says it must
 * before serving the request.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public final class LinkCommand implements ItemCommandListener {
    private final String url;
    private final String label;
    private final AdScreen owner;

    public LinkCommand(AdScreen owner, String url, String label) {
        this.owner = owner;
        this.url = url;
        this.label = label;
    }

    public final void commandAction(Command command, Item item) {
        boolean isPhone = this.url.startsWith("tel:");
        if(isPhone) {
            AdCache.addTocEntry("CallID", this.owner.getID());
        } else {
            AdCache.addTocEntry("BrowseID", this.owner.getID());
        }

        if((this.label == null || this.label.length() <= 0) && !isPhone) {
            this.owner.deleteAll();
            this.owner.append("Please wait.");
            this.owner.loadUrl(this.url);
        } else {
            MIDlet midlet = this.owner.getMidlet();

            try {
                // platformRequest returns true when the MIDlet has to exit for the request to be
                // handled, hence notifyDestroyed.
                if(midlet.platformRequest(this.url)) {
                    midlet.notifyDestroyed();
                }
            } catch (ConnectionNotFoundException e) {
                this.owner.showAlert("Warning", "Cannot connect to " + this.url
                        + ".\n\nPlease visit or call the url manually.");
            }
        }
    }
}

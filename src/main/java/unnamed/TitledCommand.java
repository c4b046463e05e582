/*
 * A Command that also carries a key, a short label and a subtitle, each readable through its
 * getter.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class TitledCommand extends Command {

    private final String key;
    private final String shortLabel;
    private final String subtitle;

    public TitledCommand(String key, int commandType, int priority, String subtitle, String shortLabel, String longLabel) {

        // The long label becomes the label of the base Command, while the short label and subtitle
        // are kept only in this class.
        super(longLabel, commandType, priority);

        this.key = key;
        this.subtitle = subtitle;
        this.shortLabel = shortLabel;
    }

    public final String getKey() {

        return key;
    }

    public final String getShortLabel() {

        return shortLabel;
    }

    public final String getSubtitle() {

        return subtitle;
    }
}

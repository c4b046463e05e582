/*
 * Holds a form's fields in a Vector and submits them when its item command fires. Each FormField's
 * name and value is added with appendParam, and the host is cleared to a wait message. When method
 * is "post", in any letter case, the parameters are posted to action; otherwise action is opened
 * with them appended after "?".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class SubmitCommand extends Vector implements ItemCommandListener
{

  private final String method;
  private final String action;
  private final AdScreen host;

  public SubmitCommand(AdScreen host, String method, String action)
  {
    this.host = host;
    this.method = method;
    this.action = action;
  }

  public final void commandAction(Command command, Item item)
  {
    StringBuffer postParams = new StringBuffer();

    for (int i = 0; i < size(); i++) {
      Object obj = elementAt(i);
      // Elements that are not FormField instances are skipped.
      if (obj instanceof FormField) {
        FormField field = (FormField)obj;
        AdScreen.appendParam(postParams, field.getName(), field.getValue());
      }
    }

    this.host.deleteAll();
    this.host.append("Please wait.");
    if (method != null && method.toLowerCase().equals("post"))
    {
      this.host.postForm(action, postParams.toString());
    }
    else
    {
      this.host.openUrl(action + "?" + postParams.toString());
    }
  }
}

/*
 * Holds a form's items as Vector elements. On any item command, it encodes each FormField's name
 * and value into one body with appendField, skipping other elements. It then clears the form to
 * "Please wait." and either posts the body or loads actionUrl + "?" + body.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener
{
    private final String method;
    private final String actionUrl;
    private final BrowserController form;

    public FormSubmitListener(BrowserController form, String method,
                              String actionUrl)
    {
        this.form = form;
        this.method = method;
        this.actionUrl = actionUrl;
    }

    public final void commandAction(Command cmd, Item item)
    {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < size(); ++i) {
            Object obj = elementAt(i);
            if (obj instanceof FormField) {
                FormField field = (FormField)obj;
                BrowserController.appendField(body, field.getName(), field.getValue());
            }
        }
        form.deleteAll();
        form.append("Please wait.");
        // Only "post", in any letter case, posts; a null or any other method uses the query
        // string.
        if (method != null && method.toLowerCase().equals("post")) {
            form.postForm(actionUrl, body.toString());
        } else {
            form.loadUrl(actionUrl + "?" + body);
        }
    }
}

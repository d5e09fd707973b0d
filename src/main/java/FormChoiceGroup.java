/*
 * A popup choice list that keeps a submitted value beside each visible label, so a form can read
 * the chosen option's value by its field name. Each append stores the value in the vector before
 * adding the item, so the vector index always matches the choice index.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class FormChoiceGroup extends ChoiceGroup
	implements FormField
{
    private final String name;
    private final Vector values;

    public FormChoiceGroup(String name)
	{
        super(null, ChoiceGroup.POPUP);
        values = new Vector();
        this.name = name;
    }

    public final int append(String text, Image image)
	{
        return appendWithValue(text, image, text);
    }

    public final int appendWithValue(String text, Image image, String value)
	{
        values.addElement(value);
        return super.append(text, image);
    }

    public final String getValue()
	{
        int selectedIndex = getSelectedIndex();
        // With nothing selected, the value is an empty string.
        if (selectedIndex == -1)
            return "";
        return values.elementAt(selectedIndex).toString();
    }

    public final String getName()
	{
        return name;
    }
}

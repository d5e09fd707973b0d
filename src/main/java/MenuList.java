import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu drawn with Carrom's bitmap font over the menu background; the selected item sits between
 * the two arrows. Choosing an item sends List.SELECT_COMMAND to the listener, as a List does.
 */
public class MenuList extends Canvas
{
    private Carrom carrom;
    private Vector items;
    private CommandListener listener;
    public String title;
    /**
     * count always follows items.size(); selected is an index into items.
     */
    public int count;
    public int selected;

    /**
     * Items are drawn as text only, so the images are not used.
     */
    public MenuList(Carrom carrom,String title,String[] items,Image[] images)
    {
	this.carrom = carrom;
	this.title = title;
	this.items = new Vector();
	for(int i = 0;items != null && i < items.length;i++)
	{
	    appendItem(items[i]);
	}
    }

    public void appendItem(String item)
    {
	items.addElement(item);
	count = items.size();
	repaint();
    }

    public void removeItem(int index)
    {
	items.removeElementAt(index);
	count = items.size();
	// Keeps selected in range; an empty list leaves it at 0.
	if(selected >= count) selected = Math.max(0,count - 1);
	repaint();
    }

    public void selectItem(int index)
    {
	selected = index;
	repaint();
    }

    public void setCommandListener(CommandListener l)
    {
	super.setCommandListener(l);
	listener = l;
    }

    protected void paint(Graphics g)
    {
	int width = getWidth();
	int height = getHeight();
	g.setColor(0,0,0);
	g.fillRect(0,0,width,height);
	if(carrom.menuImage != null)
	{
	    g.drawImage(carrom.menuImage,width / 2,height / 2,Graphics.HCENTER | Graphics.VCENTER);
	}
	// Text is 10 pixels a character. A 6-character title on a 176-pixel width starts at x=58.
	carrom.drawText(g,title,(width - title.length() * 10) / 2,10);
	// Rows are 22 pixels apart, centred as a block below the title.
	int top = (height - count * 22) / 2 + 10;
	for(int i = 0;i < count;i++)
	{
	    String item = (String)items.elementAt(i);
	    int x = (width - item.length() * 10) / 2;
	    int y = top + i * 22;
	    carrom.drawText(g,item,x,y);
	    if(i == selected && carrom.leftArrow != null && carrom.rightArrow != null)
	    {
		// The arrows sit 4 pixels outside the text and are centred at y+7.
		g.drawImage(carrom.leftArrow,x - 4,y + 7,Graphics.RIGHT | Graphics.VCENTER);
		g.drawImage(carrom.rightArrow,x + item.length() * 10 + 4,y + 7,Graphics.LEFT | Graphics.VCENTER);
	    }
	}
    }

    protected void keyPressed(int keyCode)
    {
	int action = getGameAction(keyCode);
	if(action == UP || keyCode == KEY_NUM2)
	{
	    // The selection stops at the ends rather than wrapping.
	    if(selected > 0) selected--;
	    repaint();
	}
	else if(action == DOWN || keyCode == KEY_NUM8)
	{
	    if(selected < count - 1) selected++;
	    repaint();
	}
	else if(action == FIRE || keyCode == KEY_NUM5)
	{
	    // The listener reads selected to learn which item was chosen.
	    listener.commandAction(List.SELECT_COMMAND,this);
	}
    }
}

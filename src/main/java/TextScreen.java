import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A title in Carrom's bitmap font over a text wrapped in the system font; UP and DOWN scroll a
 * text longer than the screen.
 */
public class TextScreen extends Canvas
{
    private Carrom carrom;
    private Font font;
    private Vector lines;
    private int scroll;
    public String title;

    public TextScreen(Carrom carrom,String title)
    {
	this.carrom = carrom;
	this.title = title;
	font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	lines = new Vector();
    }

    /**
     * Breaks the text into lines that fit the screen, between words where it can, and shows it
     * from the top.
     */
    public void setText(String text)
    {
	lines.removeAllElements();
	// The text keeps a 4-pixel margin on each side, matching the x of 4 used in paint. A null text
	// throws here on length().
	int width = getWidth() - 8;
	int start = 0;
	while(start < text.length())
	{
	    int end = start;
	    int lastSpace = -1;
	    // Grows the line one character at a time while start..end still fits. When the loop stops,
	    // end is the first character that did not fit, or the end of the text.
	    while(end < text.length() && font.substringWidth(text,start,end - start + 1) <= width)
	    {
		if(text.charAt(end) == ' ') lastSpace = end;
		end++;
	    }
	    // Breaks at the last space only when text remains and that space lies past the line's
	    // start. Otherwise the cut falls mid-word.
	    if(end < text.length() && lastSpace > start) end = lastSpace;
	    // Takes at least one character, even one wider than the screen, so the outer loop always
	    // moves on.
	    if(end == start) end++;
	    lines.addElement(text.substring(start,end).trim());
	    start = end;
	    while(start < text.length() && text.charAt(start) == ' ') start++;
	}
	scroll = 0;
	repaint();
    }

    protected void paint(Graphics g)
    {
	g.setColor(0,0,0);
	g.fillRect(0,0,getWidth(),getHeight());
	g.setFont(font);
	g.setColor(255,255,255);
	int top = 30;
	// Lines scroll under the title, which is 30 pixels tall, but are clipped so they never draw
	// over it.
	g.setClip(0,top,getWidth(),getHeight() - top);
	for(int i = 0;i < lines.size();i++)
	{
	    g.drawString((String)lines.elementAt(i),4,top + i * font.getHeight() - scroll,Graphics.LEFT | Graphics.TOP);
	}
	g.setClip(0,0,getWidth(),getHeight());
	// Centred as if each title character is 10 pixels wide.
	carrom.drawText(g,title,(getWidth() - title.length() * 10) / 2,8);
    }

    protected void keyPressed(int keyCode)
    {
	int action = getGameAction(keyCode);
	// The furthest scroll shows the last line at the bottom, and it is 0 when the text fits. With
	// 20 lines of 12 pixels on a 208-pixel screen, 240 - 178 = 62.
	int longest = Math.max(0,lines.size() * font.getHeight() - (getHeight() - 30));
	if(action == UP)
	{
	    scroll = Math.max(0,scroll - font.getHeight());
	}
	else if(action == DOWN)
	{
	    scroll = Math.min(longest,scroll + font.getHeight());
	}
	repaint();
    }
}

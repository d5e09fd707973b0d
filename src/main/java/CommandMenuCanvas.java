/*
 * Full-screen menu canvas that draws a centred image, an optional title bar, and a pop-up list of
 * LinkCommands. loadFromStream reads up to ten numbered Text/Uri/Type/Priority/Target header
 * groups, turns each into a LinkCommand, adds them in priority order through addCommand, sets the
 * title and decodes the image from the stream. When the menu is closed, any key that is neither a
 * game action nor a digit opens it. While it is open, UP and DOWN move the highlight, and FIRE or
 * digit keys 1 to 9 run a command through the stored listener, which closes the menu.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandMenuCanvas extends Canvas implements MenuHost
{
    private String title;
    private Image menuImage;
    /**
     * True while the command list is drawn over the image; FIRE and the digit shortcuts act only
     * then.
     */
    private boolean menuOpen;
    /**
     * Highlighted row; UP and DOWN keep it within 0 to size - 1, but it is not reset when commands
     * are added.
     */
    private int selectedIndex;
    /**
     * Holds LinkCommands in ascending priority order.
     */
    private Vector commands;
    /**
     * Stored here because a Displayable's listener cannot be read back from it.
     */
    private CommandListener commandListener;

    public CommandMenuCanvas(BrowserController browser)
    {
        commands = new Vector();
        setFullScreenMode(true);
    }

    /**
     * Ignores any command that is not a LinkCommand. It inserts before the first entry with a
     * strictly higher priority, so equal priorities keep their arrival order; for example, adding
     * 2 to [1, 3] gives [1, 2, 3].
     */
    public final void addCommand(Command cmd)
    {
        if (cmd instanceof LinkCommand) {
            LinkCommand linkCommand = (LinkCommand)cmd;
            for (int i = 0; i < commands.size(); ++i) {
                LinkCommand existing = (LinkCommand)commands.elementAt(i);
                if (existing.getPriority() > linkCommand.getPriority()) {
                    commands.insertElementAt(linkCommand, i);
                    return;
                }
            }
            commands.addElement(linkCommand);
        }
    }

    /**
     * Runs the command only while the menu is open and the index is in range, then closes the
     * menu; with no listener, nothing happens and the menu stays open.
     */
    private void executeCommand(int index)
    {
        if (menuOpen && commandListener != null &&
            index >= 0 && index < commands.size()) {
            LinkCommand command = (LinkCommand)commands.elementAt(index);
            commandListener.commandAction(command, this);
            menuOpen = false;
            repaint();
        }
    }

    public final void loadFromStream(Hashtable headers, String contentType,
                                     long length, InputStream stream)
    {
        // Only image content is handled; for any other type no commands, title or image are set.
        if (contentType.startsWith("image")) {
            int i = 0;
            while (i < 10) {
                String labelText = (String)headers.get("Text" + i);
                String labelUri  = (String)headers.get("Uri" + i);
                // Reading stops at the first index that lacks Text or Uri, and at most indexes 0
                // to 9 are read.
                if (labelText == null) break;
                if (labelUri  == null) break;
                int type = BrowserController.parseInt((String)headers.get("Type" + i), -1);
                // Any Type outside 1 to 8, including the -1 fallback passed to parseInt, becomes
                // 8.
                if (type <= 0 || type > 8) {
                    type = 8;
                }
                int priority = BrowserController.parseInt((String)headers.get("Priority" + i), 0);
                String target = (String)headers.get("Target" + i);
                LinkCommand command = new LinkCommand(null, type, priority,
                                                      labelUri, target, labelText);
                addCommand(command);
                i += 1;
            }
            setTitle((String)headers.get("Title"));
            try {
                // A decoding failure leaves menuImage as it was; the commands and title are still
                // set.
                menuImage = Image.createImage(stream);
            } catch (Exception exception) {
            }
        }
    }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    protected final void keyPressed(int key)
    {
        if (menuOpen && key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
            // KEY_NUM1 to KEY_NUM9 are consecutive codes, so key 3 gives index 2.
            int index = key - Canvas.KEY_NUM1;
            if (index >= 0 && index < commands.size()) {
                executeCommand(index);
                return;
            }
        }
        switch (getGameAction(key)) {

        case Canvas.UP:
            selectedIndex -= 1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            repaint();
            break;

        case Canvas.DOWN:
            selectedIndex += 1;
            // With no commands this sets selectedIndex to -1, which executeCommand rejects.
            if (selectedIndex >= commands.size()) {
                selectedIndex = commands.size() - 1;
            }
            repaint();
            break;

        case Canvas.FIRE:
            executeCommand(selectedIndex);
            break;

        case Canvas.LEFT:
        case Canvas.RIGHT:
            break;

        default:
            switch (key) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                break;
            default:
                // Keys that are neither game actions nor digits, such as soft keys, open or close
                // the menu.
                menuOpen = !menuOpen;
                repaint();
                break;
            }
            break;
        }
    }

    /**
     * Paints a black background, the centred image, and a grey title bar one item high. Below that
     * it draws either the open list or a closed "Menu" tab at the bottom. Each item is the font
     * height plus 3 pixels of margin above and below.
     */
    protected final void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        Font font = g.getFont();
        int textMargin = 3;
        int marginPlus = textMargin * 2;
        int textHeight = font.getHeight();
        int itemHeight = textHeight + marginPlus;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        if (menuImage != null) {
            int x = (width  - menuImage.getWidth()) / 2;
            int y = (height - menuImage.getHeight()) / 2;
            g.drawImage(menuImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        if (title != null) {
            g.setColor(0x333333);
            g.fillRect(0, 0, width, itemHeight);
            int titleWidth = font.stringWidth(title);
            g.setColor(0xffffff);
            g.drawString(title, (width - titleWidth) / 2, textMargin, Graphics.LEFT | Graphics.TOP);
        }
        if (menuOpen) {
            int textWidth;
            int itemWidth = 0;
            itemHeight = font.getHeight() + marginPlus;
            for (int i = 0; i < commands.size(); ++i) {
                LinkCommand linkCommand = (LinkCommand)commands.elementAt(i);
                String itemText = (i + 1) + ".  " + linkCommand.getLabel();
                // The widest numbered label ("1.  label") sets the width; each row's box is that
                // width plus 10 pixels.
                itemWidth = (textWidth = font.stringWidth(itemText)) > itemWidth ? textWidth : itemWidth;
            }
            // The list is anchored to the bottom; three items of height 18 start at height - 54.
            int y = height - commands.size() * itemHeight;
            for (int i = 0; i < commands.size(); ++i) {
                LinkCommand linkCommand = (LinkCommand)commands.elementAt(i);
                String itemText = (i + 1) + ".  " + linkCommand.getLabel();
                if (selectedIndex == i) {
                    g.setColor(0xdddddd);
                } else {
                    g.setColor(0xffffff);
                }
                g.fillRect(0, y, itemWidth + 10, itemHeight);
                if (selectedIndex == i) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x888888);
                }
                g.drawRect(0, y, itemWidth + 10, itemHeight - 1);
                g.setColor(0x000000);
                g.drawString(itemText, 5, y + textMargin,
                             Graphics.LEFT | Graphics.TOP);
                y += itemHeight;
            }
        } else {
            // When closed, a bottom bar shows a "Menu" tab ending in a triangle that slopes across
            // 20 pixels.
            g.setColor(0x000000);
            g.fillRect(0, height - itemHeight, width, itemHeight);
            String menu = "Menu";
            int menuWidth = font.stringWidth(menu);
            g.setColor(0x333333);
            g.fillRect(0, height - itemHeight, menuWidth + 10, itemHeight);
            g.fillTriangle(menuWidth + 10, height - itemHeight,
                           menuWidth + 10, height,
                           menuWidth + 30, height);
            g.setColor(0xffffff);
            g.drawString(menu, 5, height - itemHeight + textMargin,
                         Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void setCommandListener(CommandListener listener)
    {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    /**
     * Keeps the title for paint and passes null to the platform, so only the custom title bar is
     * drawn.
     */
    public final void setTitle(String newTitle)
    {
        title = newTitle;
        super.setTitle(null);
    }
}

/*
 * Draws a full-screen launcher menu: a title bar, an optional welcome line from the saved login, a
 * logo and one row per command. Key presses become selection moves, scrolling, or running the
 * selected command through the controller. The title bar and the full list of rows are rendered
 * into off-screen images that are rebuilt only when missing or when the width changes. paint then
 * redraws just the selected row on top in highlight colours. selectedIndex and scrollOffset are
 * the navigation state shared by paint, the move methods and isRowVisible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas extends Canvas
{
	private final int titleBackgroundColor;
    private Image iconImage;
    private int iconSize;
    private final int selectFontColor;
    private final int fontColor;
    private final int backgroundColor;
    private final boolean centerLogo;
    private final int selectBorderColor;
    private int borderColor;
    private final int selectBackgroundColor;
	private final LinkCommand[] menuItems;
    private final int titleFontColor;
    private final int titleBorderColor;
	private final int rowHeight;
	private final int titleFontHeight;
    private final Font smallFont;
    private final Font titleFont;
	private final BrowserController controller;
    private final boolean showUser;
    private final Image logoImage;
	private Image titleImage;
	private Image menuImage;
	private int selectedIndex;
	/**
	 * Zero or negative. paint shifts everything below the title by this many pixels, and moves
	 * change it one row height at a time.
	 */
	private int scrollOffset;

    /**
     * MenuCanvas
     *
     * @param menus メニュ項目
     */
	public MenuCanvas(BrowserController controller, LinkCommand[] menus)
	{
        smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
        setTitle(i.menuTitle);
        setFullScreenMode(true);
        MIDlet midlet = controller.getMidlet();
		this.controller = controller;
		this.menuItems = menus;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleFontHeight = titleFont.getHeight();
        titleBackgroundColor = BrowserController.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = BrowserController.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3B3B3B);
        titleFontColor = BrowserController.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xFF9905);
        backgroundColor = BrowserController.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = BrowserController.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499BD5);
        selectFontColor = BrowserController.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499BD5);
		selectBackgroundColor = BrowserController.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0E283A);
		selectBorderColor = BrowserController.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
		showUser = BrowserController.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
		centerLogo = BrowserController.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        logoImage = loadImage("/hovr/hovr.png");
		iconImage = loadImage("/hovr/icon.png");
		//高さを取得
		if (iconImage != null)
			iconSize = iconImage.getHeight();
		// Rows are tall enough for the larger of the bold font and one icon frame, plus 2 pixels
		// above and below: a 20-pixel font and a 16-pixel icon give rows of 24.
		int fontHeight = (titleFontHeight > iconSize) ? titleFontHeight : iconSize;
		rowHeight = fontHeight + 2 + 2;
	}

	/**
	 * アイコン 表示
	 */
    private void drawIcon(Graphics graphics, int headerIndex, int x, int y)
	{
		// The icon image is a horizontal strip of square frames, each iconSize wide. Clipping to
		// one square and shifting the image left by headerIndex frames shows only that frame; with
		// 16-pixel frames, index 3 is drawn at x minus 48.
		if (iconImage != null)
		{
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipW = graphics.getClipWidth();
			int clipH = graphics.getClipHeight();
			
			graphics.clipRect(x, y, iconSize, iconSize);
			graphics.drawImage(iconImage, x - headerIndex * iconSize, y, Graphics.LEFT | Graphics.TOP);
			
			// clipRect only narrows the clip, so the caller's clip is put back; paint relies on
			// its own clip to keep scrolled rows out of the title bar.
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
	}

    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception e){}
        return null;
    }

	/**
	 * メニュ背景 表示
	 */
    private Image buildMenuImage()
    {
		int width = getWidth();
		if (menuImage == null || menuImage.getWidth() != width)
		{
			menuImage = Image.createImage(width, menuItems.length * rowHeight);
            Graphics g = menuImage.getGraphics();
			g.setFont(titleFont);
			for (int i = 0; i < menuItems.length; i++)
			{
                // Every row is drawn in unselected colours, with the border the same colour as the
                // fill. The selected row is painted over it in paint.
                drawRow(menuItems[i], g, width, i, 0, backgroundColor, backgroundColor, fontColor);
			}
		}
		return menuImage;
	}

    /**
     * キャンバスに一列のメニュ項目を表示列 文字色塗りつぶし色
     */
    private void drawRow(LinkCommand m, Graphics graphics, int width, int i, int start, int fillColor, int lineColor, int textColor)
    {
        int y = start + i * rowHeight;
        graphics.setColor(fillColor);
        graphics.fillRect(0, y, width, rowHeight);
        graphics.setColor(lineColor);
        graphics.drawRect(0, y, width, rowHeight);
        String action = m.getAction();
        int iconIndex;
        // Known command actions pick their own icon frame, and any other action falls back to
        // frame 3. Frame 0 is used by the title bar.
        if ("cmd:start".equals(action))
            iconIndex = 1;
        else
        if ("cmd:login".equals(action))
            iconIndex = 2;
        else
        if ("cmd:exit".equals(action))
            iconIndex = 6;
        else
        if ("cmd:help".equals(action))
            iconIndex = 4;
        else
        if ("cmd:community".equals(action))
            iconIndex = 5;
        else
            iconIndex = 3;
        drawIcon(graphics, iconIndex, 5, y + (rowHeight - iconSize) / 2);
        graphics.setColor(textColor);
        graphics.drawString(m.getLabel(),
			10 + iconSize, y + (rowHeight - titleFont.getHeight()) / 2,
			Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Canvas の タイトル を表示
     */
    private Image buildTitleImage()
    {
		if (getTitle() == null)
            return null;
		int width = getWidth();
		if (titleImage == null || titleImage.getWidth() != width)
		{
			int height = ((iconSize > titleFont.getHeight())
									? iconSize : titleFont.getHeight());
			height = height + 3 + 3;
			
			titleImage = Image.createImage(width, height);
			Graphics graphics = titleImage.getGraphics();
			graphics.setColor(titleBackgroundColor);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(titleBorderColor);
			graphics.drawLine(0, height - 1, width, height - 1);
			drawIcon(graphics, 0, 4, 3);
			graphics.setFont(titleFont);
			graphics.setColor(titleFontColor);
			graphics.drawString(getTitle(), 8 + iconSize, 
					(height - titleFont.getHeight()) / 2, 
					Graphics.LEFT | Graphics.TOP);
		}
		return titleImage;
    }

	/**
	 * Canvas のメイン paint()
	 */
	protected final void paint(Graphics graphics)
	{
		Image titleImage = null;
        Image menuImg = null;
		int width = getWidth();
		int height = getHeight();
		int y = 0;
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		//タイトルバーを描画
		if ((titleImage = buildTitleImage()) != null)
		{
			graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			y = y + titleImage.getHeight();
			// Later drawing is clipped to the area under the title, so rows scrolled upward by a
			// negative offset cannot paint over the bar.
			graphics.setClip(0, titleImage.getHeight(), width, getHeight() - titleImage.getHeight());
		}
		graphics.translate(0, scrollOffset);
		//保存済みのユーザ名を表示
        String strWelcomeLabel = null;
		if (showUser)
		{
			// The saved login is read from storage on every repaint. A name is shown only when
			// three fields come back, and the first of them is the user name.
			String[] savedData = RecordStorage.loadLogin();
			String userName = null;
			if (savedData != null && savedData.length == 3)
				userName = savedData[0];
            graphics.setColor(fontColor);
            graphics.setFont(smallFont);
			strWelcomeLabel = "Unregistered";
			if (userName != null)
				strWelcomeLabel = "Welcome " + userName;
			graphics.drawString(strWelcomeLabel, 
				width - smallFont.stringWidth(strWelcomeLabel) - 5, y, 
				Graphics.LEFT | Graphics.TOP);
            y = y + smallFont.getHeight();
        }
		//ロゴを描画
        if (this.logoImage != null)
		{
            int x = 5;
            if (centerLogo)
                x = (width - logoImage.getWidth()) / 2;
            graphics.drawImage(logoImage, x, y, Graphics.LEFT | Graphics.TOP);
            y = y + logoImage.getHeight();
        }
		//メニュを描画
        if ((menuImg = buildMenuImage()) != null)
		{
			graphics.drawImage(menuImg, 0, y, Graphics.LEFT | Graphics.TOP);
			graphics.setFont(titleFont);
            // Overdraws the cached row of the current selection in highlight colours at the same
            // offset, so only one row needs redrawing per move.
            drawRow(menuItems[selectedIndex], graphics, width, selectedIndex, y, selectBackgroundColor, selectBorderColor, selectFontColor);
			y = y + menuImg.getHeight();
		}
	}

	/**
	 * キーボードキーがタイプ)された
	 */
	protected final void keyPressed(int keyCode)
	{
		// Game actions are tried first. Only keys with no up, down, left, right or fire mapping
		// fall through to the raw key codes.
		switch (getGameAction(keyCode))
		{
		case Canvas.UP:
		case Canvas.LEFT:
			moveUp();
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			moveDown();
			break;
        case Canvas.FIRE:
			activateSelected();
            break;
        default:
			switch(keyCode)
			{
			case 53: // KEY_NUM5
				activateSelected();
				break;
			case 50: //KEY_NUM2
				moveUp();
				break;
			case 56: //KEY_NUM8
				moveDown();
				break;
			}
        }
    }

	/**
	 * メニュ アクティベーション
	 */
	private final void activateSelected()
	{
        LinkCommand command = menuItems[selectedIndex];
        if (menuItems != null)
            controller.activateCommand(command);
	}

	/**
	 * メニュ移動の下
	 *
	 */
	private final void moveDown()
	{
		// When the next row is off screen, the view scrolls up one row instead and the selection
		// stays put, so a later press can move onto that row.
		if (selectedIndex + 1 < menuItems.length)
		{
			if (isRowVisible(selectedIndex + 1))
				selectedIndex++;
			else
				scrollOffset = scrollOffset - rowHeight;
			repaint();
		}
	}
	
	/**
	 * メニュの上 に移動して
	 */
	private final void moveUp()
	{
		if (selectedIndex - 1 >= 0)
		{
			if (isRowVisible(selectedIndex - 1))
			{
				selectedIndex--;
			}
			else
			{
				scrollOffset = scrollOffset + rowHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;
			}
		}
		else
		{
			// At the first row, pressing up keeps scrolling back toward the top. The offset is
			// capped at 0, which shows the welcome line and logo again.
			scrollOffset = scrollOffset + rowHeight;
			if (scrollOffset > 0)
				scrollOffset = 0;
		}
		repaint();
	}

	/**
	 * 指定の indexi 行目が可視か調べる
	 */
	private boolean isRowVisible(int index)
	{
		// Mirrors paint's layout: the row's on-screen top is the scroll offset, plus the welcome
		// line, title and logo heights, plus index row heights.
		int y = scrollOffset;
        if (showUser)
            y = y + smallFont.getHeight();
        Image titleImg;
		if ((titleImg = buildTitleImage()) != null)
            y = y + titleImg.getHeight();
        if (logoImage != null)
            y = y + logoImage.getHeight();
        int rowTop = y + index * rowHeight;
		// A row counts as visible only if its top is at least one row height down and one more row
		// of room remains below it. With 24-pixel rows on a 320-pixel screen, a top of 280 fails
		// because 280 + 48 > 320.
		if (rowTop < rowHeight)
			return false;
		if (rowTop + rowHeight + rowHeight > getHeight())
			return false;
		return true;
	}

	protected final void showNotify()
	{
		setFullScreenMode(true);
	}
}

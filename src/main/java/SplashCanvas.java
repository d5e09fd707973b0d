import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * First screen: the front image once Carrom has loaded it, with the welcome sound; any key goes on
 * to the main menu.
 */
public class SplashCanvas extends Canvas
{
    private Carrom carrom;

    public SplashCanvas(Carrom carrom)
    {
	this.carrom = carrom;
	// Full screen so that the image is centred on the whole display.
	setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
	g.setColor(0,0,0);
	g.fillRect(0,0,getWidth(),getHeight());
	if(carrom.frontImage != null)
	{
	    g.drawImage(carrom.frontImage,getWidth() / 2,getHeight() / 2,Graphics.HCENTER | Graphics.VCENTER);
	}
    }

    protected void showNotify()
    {
	// Plays every time the splash is shown, not only the first time.
	carrom.playSound(0);
	repaint();
    }

    protected void keyPressed(int keyCode)
    {
	// Any key goes on, soft keys included.
	carrom.showMainMenu();
    }
}

/**
 * Item command handler that ignores which command and item fired, and always asks the controller
 * to open the URL and page title given at construction.
 */
public final class UrlCommandListener implements javax.microedition.lcdui.ItemCommandListener
{

    private final String url;
    private final String pageTitle;
    private final BrowserController controller;

    /** Creates a new instance of UrlCommandListener */
    public UrlCommandListener(BrowserController controller, String url, String pageTitle)
	{
		this.controller = controller;
		this.url = url;
		this.pageTitle = pageTitle;
    }

    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Item item)
	{
		controller.openLink(url, pageTitle);
    }
}

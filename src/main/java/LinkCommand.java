import javax.microedition.lcdui.Command;

/**
 * Command that carries the link it opens: a URL, or a "cmd:" action of the controller.
 */
public final class LinkCommand extends Command
{
    private final String action;

    /**
     * The target comes from the page headers and is accepted for them; every link opens through
     * the controller.
     */
    public LinkCommand(String longLabel, int type, int priority, String action, String target, String label)
    {
        // label is the short label; longLabel may be null.
        super(label, longLabel, type, priority);
        this.action = action;
    }

    public final String getAction()
    {
        return action;
    }
}

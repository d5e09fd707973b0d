/**
 * Told when a TaskRunner starts, finishes, or fails instead of finishing.
 */
public interface TaskListener
{
    public void onStart();

    public void onFinish();

    /**
     * Called instead of onFinish, with the failure.
     */
    public void onError(Exception e);
}

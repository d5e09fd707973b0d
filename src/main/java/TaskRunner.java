/**
 * Runs doWork, which subclasses override, between optional listener onStart and onFinish calls. An
 * exception from any of these skips the remaining steps and is passed to onError.
 */
class TaskRunner implements Runnable
{
	private TaskListener listener;
	protected final BrowserController controller;

	public TaskRunner(BrowserController controller)
	{
		this.controller = controller;
	}

    protected void doWork()
	{
	}

	public final void run()
	{
		try
		{
			if (listener != null)
				listener.onStart();
            doWork();
			if (listener != null)
				listener.onFinish();
		}
		catch(Exception e)
		{
			if (listener != null)
				listener.onError(e);
		}
	}

	public final void setListener(TaskListener listener)
	{
		this.listener = listener;
	}
}

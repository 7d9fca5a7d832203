import java.util.TimerTask;

/**
 * Repaints the page on the timer.
 */
public final class RefreshTask extends TimerTask
{
	public long startTime;
	public boolean active;
	
	public RefreshTask(int id)
	{
	}
	
	public void run()
	{
		// Only repaints, without layout, while active and startTime is not negative.
		if (active && startTime >= 0)
		{
			Browser.instance.currentPage.invalidate(false);
		}
	}
}

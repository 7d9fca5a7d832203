/**
 * What a page shows, with its height and scroll position.
 */
public final class PageContent
{
	public boolean loaded;
	public boolean ready;
	public int contentHeight;
	public int scrollY;
	
	public void scrollTo(int x, int y)
	{
		// A negative y clamps to the top, and x is ignored.
		scrollY = Math.max(y, 0);
	}
}

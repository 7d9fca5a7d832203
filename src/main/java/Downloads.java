import java.util.Vector;

/**
 * The downloads of this run.
 */
public final class Downloads
{
	/**
	 * Download threads and the UI thread share this list.
	 */
	public static Vector items = new Vector(); // DownloadItem
}

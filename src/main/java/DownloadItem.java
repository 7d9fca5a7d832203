import javax.microedition.io.HttpConnection;

/**
 * One download: its URL, the file it is saved to and how far it got.
 */
public final class DownloadItem
{
	public int state; // 0 running, 1 ended unsuccessfully, 2 finished
	
	final String url;
	final String fileName;
	long totalSize = -1; // -1 while unknown
	long downloadedSize;
	long waitStart; // when the request was sent, 0 once answered
	boolean stopped; // Stop while receiving
	boolean cancelled; // Stop while waiting
	String status = ""; // the answer's code and message, or the error
	HttpConnection connection;
	
	DownloadItem(String url, String fileName)
	{
		this.url = url;
		this.fileName = fileName;
	}
	
	public String getTitle()
	{
		return url;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public long getTotalSize()
	{
		return totalSize;
	}
	
	public long getDownloadedSize()
	{
		return downloadedSize;
	}
	
	public boolean isFinished()
	{
		return state == 2;
	}
	
	public boolean isFailed()
	{
		// Failed means ended unsuccessfully without a Stop.
		return state == 1 && !stopped && !cancelled;
	}
	
	public boolean isStopped()
	{
		return stopped;
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public boolean isWaiting()
	{
		// Waiting means the request was sent and no answer has come.
		return state == 0 && waitStart != 0;
	}
	
	// ms left of the wait period
	public int getWaitRemaining()
	{
		// With waitPeriod 30000 and 12000 ms since sending, this gives 18000. It never goes below
		// 0.
		return Math.max(0, (int)(waitStart + TextUtil.waitPeriod - System.currentTimeMillis()));
	}
	
	public int getWaitTime()
	{
		// Whole seconds, rounded down: 18999 ms gives 18.
		return getWaitRemaining() / 1000;
	}
	
	// the file is saved
	public boolean hasIcon()
	{
		return state == 2;
	}
	
	public String getStatusText()
	{
		return status;
	}
	
	public String getProgressText()
	{
		// Gives "1000" while the size is unknown, otherwise "1000/2000".
		return totalSize < 0 ? String.valueOf(downloadedSize) : downloadedSize + "/" + totalSize;
	}
}

/*
 * Runs a download manager as a MIDlet: a Screen canvas and an ItemListPanel draw the shared
 * TextUtil page, and commandAction dispatches each command by its priority, which is its index in
 * LABELS. Download opens a PagedTextBox with the text-box commands. When a text has been handed
 * in, resume starts load on a new thread. download streams an HTTP GET into a file on the first
 * file-system root and records progress in a DownloadItem kept in Downloads.items. stop changes
 * that item's state from the UI thread, and the read loop checks it between reads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The browser MIDlet: shows the downloads list, asks for a URL to download in the text box, and
 * saves the screen as PNG or BMP.
 */
public final class Browser extends MIDlet implements CommandListener
{
	/**
	 * Set on the first startApp; Screen, TextUtil and RefreshTask reach the MIDlet through it.
	 */
	public static Browser instance;
	
	// the screen's commands, then the text box's; a command's priority is its index here
	private static final String[] LABELS = {"Download", "Stop", "Save PNG", "Save BMP", "Exit",
		"OK", "Back", "Next page", "Previous page", "Copy", "Copy page", "Paste",
		"To Latin", "To Cyrillic", "Clear", "Clear clipboard"};
	
	public TextUtil currentPage;
	public Timer timer;
	/**
	 * Replaced on each Download command; resume reads its value only while its state is 1.
	 */
	public InputField inputTarget;
	
	Screen screen;
	ItemListPanel panel;
	TextUtil busyPage; // the page that is busy, or null
	
	protected void startApp()
	{
		// Only the first start builds the objects; a start after pauseApp just restarts the panel
		// and shows the screen.
		if (screen == null)
		{
			instance = this;
			// Runs before any object is built, so the registered statics exist before
			// PagedTextBox, ImageEncoder or ItemListPanel use them.
			Static.reset(true);
			timer = new Timer();
			currentPage = new TextUtil();
			screen = new Screen();
			addCommands(screen, 0, 5);
			panel = new ItemListPanel(currentPage);
			panel.reset();
		}
		
		panel.start();
		Display.getDisplay(this).setCurrent(screen);
	}
	
	protected void pauseApp()
	{
		panel.stop();
	}
	
	protected void destroyApp(boolean unconditional)
	{
		panel.stop();
		timer.cancel();
		Static.reset(false);
	}
	
	private void addCommands(Displayable d, int from, int to)
	{
		for (int i = from; i < to; i++)
		{
			// Exit, OK and Back get their own command types and every other index is SCREEN;
			// reordering LABELS changes what each command does, since commandAction switches on
			// the priority.
			int type = i == 4 ? Command.EXIT : i == 5 ? Command.OK : i == 6 ? Command.BACK : Command.SCREEN;
			
			d.addCommand(new Command(LABELS[i], type, i));
		}
		
		d.setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// The result is null for the screen's commands; cases 5 to 15 belong only to the text box,
		// so there it is set.
		PagedTextBox box = d instanceof PagedTextBox ? (PagedTextBox)d : null;
		
		switch (c.getPriority())
		{
			case 0:
				inputTarget = new InputField();
				inputTarget.editable = true;
				box = new PagedTextBox("URL", "http://", 1000, 500, TextField.URL, true);
				addCommands(box, 5, LABELS.length);
				Display.getDisplay(this).setCurrent(box);
				break;
			case 1:
				// selected can be -1 or past the end, for example after the list is emptied.
				if (panel.selected >= 0 && panel.selected < Downloads.items.size())
				{
					stop((DownloadItem)Downloads.items.elementAt(panel.selected));
				}
				break;
			case 2:
			case 3:
				// Priority 2 saves PNG and 3 saves BMP; the save runs on its own thread so
				// encoding and file writing stay off the event thread.
				final boolean png = c.getPriority() == 2;
				
				TextUtil.startThread(new Runnable()
				{
					public void run()
					{
						saveScreen(png);
					}
				});
				break;
			case 4:
				destroyApp(true);
				notifyDestroyed();
				break;
			case 5:
				box.returnToBrowser();
				break;
			case 6:
				resume();
				break;
			case 7:
				box.nextPage();
				break;
			case 8:
				box.previousPage();
				break;
			case 9:
				// The first press marks where the selection starts; the second copies from there
				// to the caret.
				if (!PagedTextBox.isSelecting()) box.markSelection(); else box.cutSelection(true);
				break;
			case 10:
				box.saveText(true);
				break;
			case 11:
				box.pasteLast(true);
				break;
			case 12:
				box.transliterate(true);
				break;
			case 13:
				box.transliterate(false);
				break;
			case 14:
				box.clearDisplay();
				break;
			case 15:
				PagedTextBox.clearLast();
				break;
		}
	}
	
	public void takeInput(PagedTextBox box)
	{
		inputTarget.value = box.getValue();
	}
	
	/**
	 * Shows the screen again and starts the download of a URL handed in.
	 */
	public void resume()
	{
		Display.getDisplay(this).setCurrent(screen);
		
		// The state is reset first, so a later Back does not start the same URL again.
		if (inputTarget != null && inputTarget.state == 1)
		{
			inputTarget.state = 0;
			
			final String url = inputTarget.value;
			
			if (url != null && url.length() > 0)
			{
				TextUtil.startThread(new Runnable()
				{
					public void run()
					{
						load(url);
					}
				});
			}
		}
	}
	
	// one download at a time
	private synchronized void load(String url)
	{
		String name = url.substring(url.lastIndexOf('/') + 1);
		
		panel.load(url, name.length() > 0 ? name : "download");
	}
	
	public void setBusy(boolean busy, TextUtil page)
	{
		busyPage = busy ? page : null;
		screen.repaint();
	}
	
	void saveScreen(boolean png)
	{
		int w = screen.getWidth();
		int h = screen.getHeight();
		Image img = Image.createImage(w, h);
		
		// Paints into an off-screen image of the canvas's size, so the saved file matches what is
		// shown.
		screen.paint(img.getGraphics());
		
		try
		{
			byte[] data = png ? ImageEncoder.encodePng(w, h, img, true, true) : ImageEncoder.encodeBmp(w, h, img);
			FileConnection file = openFile(png ? "screen.png" : "screen.bmp");
			OutputStream out = file.openOutputStream();
			
			out.write(data);
			out.close();
			file.close();
		}
		catch (IOException e)
		{
		}
		
		// Runs whether or not the write failed, so the status bar returns to "Ready".
		setBusy(false, currentPage);
	}
	
	// the file on the first root, created or emptied
	private static FileConnection openFile(String name) throws IOException
	{
		String root = (String)FileSystemRegistry.listRoots().nextElement();
		FileConnection file = (FileConnection)Connector.open("file:///" + root + name);
		
		// Truncating an existing file keeps old bytes from outliving shorter new data.
		if (file.exists()) file.truncate(0); else file.create();
		return file;
	}
	
	public void download(String fileName, String url)
	{
		DownloadItem item = new DownloadItem(url, fileName);
		HttpConnection conn = null;
		InputStream in = null;
		FileConnection file = null;
		OutputStream out = null;
		
		// The item is listed before connecting, so it is shown while the request waits.
		Downloads.items.addElement(item);
		currentPage.invalidate(true);
		
		try
		{
			conn = item.connection = (HttpConnection)Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			// getResponseCode blocks until the answer comes; while waitStart is nonzero, isWaiting
			// is true and Stop cancels by closing the connection.
			item.waitStart = System.currentTimeMillis();
			
			int code = conn.getResponseCode();
			
			item.waitStart = 0;
			item.status = code + " " + conn.getResponseMessage();
			
			// Any answer other than 200, such as 404, ends the item as failed, with the code kept
			// in its status.
			if (code != HttpConnection.HTTP_OK)
			{
				item.state = 1;
				return;
			}
			
			// getLength gives -1 when the length is unknown, which matches totalSize's convention.
			item.totalSize = conn.getLength();
			in = conn.openInputStream();
			file = openFile(fileName);
			out = file.openOutputStream();
			
			byte[] buffer = new byte[4096];
			int n;
			
			// Stop ends the state between reads
			while (item.state == 0 && (n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				item.downloadedSize += n;
			}
			
			if (item.state == 0) item.state = 2;
		}
		catch (Exception e)
		{
			// A state already at 1 means Stop closed the connection, so the cancel is kept and not
			// overwritten as a failure.
			if (item.state == 0)
			{
				item.status = e.toString();
				item.state = 1;
			}
		}
		finally
		{
			try
			{
				if (out != null) out.close();
				if (file != null) file.close();
				if (in != null) in.close();
				if (conn != null) conn.close();
			}
			catch (IOException e)
			{
			}
			
			currentPage.invalidate(true);
		}
	}
	
	// Stop: a waiting download ends cancelled, a receiving one stops at its next read
	private void stop(DownloadItem item)
	{
		if (item.state == 0)
		{
			// Decided from waitStart: before the answer the item is cancelled, after it stopped.
			item.cancelled = item.isWaiting();
			item.stopped = !item.cancelled;
			item.state = 1;
			
			try
			{
				// Closing the connection makes the blocked getResponseCode throw, and the catch in
				// download leaves the state alone.
				if (item.cancelled) item.connection.close();
			}
			catch (IOException e)
			{
			}
			
			currentPage.invalidate(false);
		}
	}
}

/*
 * Serves a local HTTP server on a free loopback port: "/slow" sleeps 5 s before answering,
 * "/missing" answers 404 with no body, and every other path answers 200 with 10000 seeded random
 * bytes. The tests read the last item right after panel.load returns, so they rely on the download
 * ending on the calling thread. They also check row hit-testing, scrolling the selection into
 * view, and how the bar is drawn when the size is unknown.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ItemListPanelTest
{
	private static final byte[] BODY = new byte[10000];
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// A fixed seed makes the body the same on every run.
		new java.util.Random(5).nextBytes(BODY);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			if (exchange.getRequestURI().getPath().equals("/slow"))
			{
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
				}
			}
			boolean found = !exchange.getRequestURI().getPath().equals("/missing");
			// A length of -1 sends no body with the 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (found) out.write(BODY);
			}
		});
		// A pooled executor keeps the sleeping request from holding up the others.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	private static DownloadItem last()
	{
		return (DownloadItem)Downloads.items.lastElement();
	}

	@Test
	public void loadSavesTheServedBytesAndEndsFinished() throws Exception
	{
		TestDevice.browser().panel.load(base + "file.bin", "file.bin");

		DownloadItem item = last();
		assertTrue(item.isFinished());
		assertEquals(BODY.length, item.getTotalSize());
		assertEquals(BODY.length, item.getDownloadedSize());
		File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/file.bin");
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void notFoundEndsFailedWithItsCode()
	{
		TestDevice.browser().panel.load(base + "missing", "missing");

		assertTrue(last().isFailed());
		assertTrue(last().getStatusText().startsWith("404"));
	}

	@Test(timeout = 10000)
	public void stopOnAWaitingDownloadCancelsIt() throws Exception
	{
		Browser browser = TestDevice.browser();
		Thread loader = new Thread(() -> browser.panel.load(base + "slow", "slow"));
		loader.start();
		// Polls until the item is listed and has sent its request.
		while (Downloads.items.isEmpty() || !last().isWaiting())
		{
			Thread.sleep(10);
		}

		browser.panel.selected = Downloads.items.size() - 1;
		// commandAction switches on priority 1, which is Stop; the label plays no part.
		browser.commandAction(new Command("Stop", Command.SCREEN, 1), browser.screen);
		loader.join(2000);
		// The join ends within 2 s although the server sleeps 5 s, so closing the connection freed
		// the waiting thread.
		assertFalse(loader.isAlive());
		assertTrue(last().isCancelled());
		assertFalse(last().isFailed());
	}

	@Test
	public void rowsAreHitTestedAndTheSelectionScrollsIntoView()
	{
		Browser browser = TestDevice.browser();
		ItemListPanel panel = browser.panel;
		Downloads.items.removeAllElements();
		for (int i = 0; i < 3; i++)
		{
			Downloads.items.addElement(new DownloadItem(base + i, "f" + i));
		}

		// Painting sets the view bounds that rowAt uses.
		browser.screen.paint(Image.createImage(240, 320).getGraphics());
		int row = ItemListPanel.rowHeight();
		// A point in the middle of the second row's text hits index 1; a point 2 px below the
		// third row hits nothing.
		assertEquals(1, panel.rowAt(20, 4 + row + TextUtil.fontHeight(0) / 2));
		assertEquals(-1, panel.rowAt(20, 4 + 3 * row + 2));

		for (int i = 3; i < 30; i++)
		{
			Downloads.items.addElement(new DownloadItem(base + i, "f" + i));
		}
		// Selects 29, then 1, scrolling down to the end and back up.
		for (int selected = 29; selected >= 0; selected -= 28)
		{
			panel.selected = selected;
			panel.scrollToSelected();
			browser.screen.paint(Image.createImage(240, 320).getGraphics());
			assertTrue(panel.isSelectionVisible());
		}
		Downloads.items.removeAllElements();
		// With no items, the selection becomes -1.
		panel.scrollToSelected();
		assertEquals(-1, panel.selected);
	}

	@Test
	public void anUnknownSizeShowsItsBytesAsHalfTheBar()
	{
		Browser browser = TestDevice.browser();
		Downloads.items.removeAllElements();
		DownloadItem item = new DownloadItem(base + "a", "a");
		Downloads.items.addElement(item);
		item.downloadedSize = 1000;
		int[] unknown = rows(browser);

		item.totalSize = 2000;
		// 1000 bytes of unknown size must draw the same pixels as 1000 of 2000, which is half the
		// bar.
		assertArrayEquals(rows(browser), unknown);
		Downloads.items.removeAllElements();
	}

	private static int[] rows(Browser browser)
	{
		Image img = Image.createImage(240, 320);
		browser.screen.paint(img.getGraphics());
		int[] rgb = new int[240 * 2 * ItemListPanel.rowHeight()];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 2 * ItemListPanel.rowHeight());
		return rgb;
	}
}

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The browser page the downloads list is drawn on, with the settings and drawing helpers. The
 * program's own texts are hidden behind numbers and are shown as those numbers.
 */
public final class TextUtil
{
	// settings
	public static int scrollBarWidth;
	public static int displayMode;
	public static int waitPeriod = 30000; // ms a download waits for the server's answer
	public static boolean fullScreen;
	
	/**
	 * Unset entries stay 0, which draws black.
	 */
	public static int[] colors = new int[67];
	
	static
	{
		colors[3] = 0x3366CC; // selected row border
		colors[7] = 0xDDE8FF; // selected row gradient
		colors[8] = 0xB0C8F0;
		colors[29] = 0xF4F4F4; // empty part of a bar
		colors[30] = 0xD8D8D8;
		colors[32] = 0x808080; // edge of the empty part
		colors[33] = 0xA0A0A0;
		colors[34] = 0xC0C0C0;
		colors[38] = 0x2A6FD6; // filled part of a bar, and its border
		colors[39] = 0x80B0F0;
		colors[63] = 0x007000; // finished
		colors[64] = 0xC00000; // failed or cancelled
		colors[65] = 0xA06000; // stopped
		colors[66] = 0x000000; // running
	}
	
	public int viewMode;
	public int viewLeft;
	public int viewTop;
	public int viewRight;
	public int viewHeight;
	public PageContent content;
	
	public void loadContent(String url, String post, String referrer)
	{
		content = new PageContent();
		content.loaded = true;
		content.ready = true;
		invalidate(true);
	}
	
	/**
	 * Lays out the downloads list when asked, then repaints the screen.
	 */
	public void invalidate(boolean layout)
	{
		if (layout && viewMode == 2)
		{
			// A 4-pixel margin plus one row per item: 3 items with rowHeight 20 give 64.
			content.contentHeight = 4 + Downloads.items.size() * ItemListPanel.rowHeight();
		}
		
		Browser.instance.screen.repaint();
	}
	
	public static int fontHeight(int font)
	{
		// The font argument is ignored, and every text uses the default font.
		return Font.getDefaultFont().getHeight();
	}
	
	public static void drawString(Graphics g, int font, String s, int x, int y, int anchor)
	{
		g.setFont(Font.getDefaultFont());
		g.drawString(s, x, y, anchor);
	}
	
	public static String clipText(int font, String s, int width)
	{
		return fitText(s, width, false);
	}
	
	/**
	 * The longest start of s that fits the width, ending in ".." when cut and dots is true.
	 */
	public static String fitText(String s, int width, boolean dots)
	{
		Font font = Font.getDefaultFont();
		
		if (font.stringWidth(s) <= width)
		{
			return s;
		}
		
		String end = dots ? ".." : "";
		int n = s.length();
		
		// Drops one character at a time. n can reach 0, leaving only the dots or "".
		while (n > 0 && font.stringWidth(s.substring(0, n) + end) > width)
		{
			n--;
		}
		
		return s.substring(0, n) + end;
	}
	
	// x2 is the right edge
	public static void fillRect(Graphics g, int x, int y, int x2, int height, int color)
	{
		g.setColor(color);
		// Width comes from the right edge: x 10 and x2 50 give 40.
		g.fillRect(x, y, x2 - x, height);
	}
	
	public static void drawPanel(Graphics g, int x, int y, int x2, int height)
	{
		Screen.fillGradient(g, x, y, x2 - x, height, 0xF8F8F8, 0xD0D0D0);
		g.setColor(0x808080);
		g.drawLine(x, y, x2, y);
	}
	
	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}
	
	public static int max(int a, int b)
	{
		return a > b ? a : b;
	}
	
	public static int abs(int a)
	{
		// Integer.MIN_VALUE stays negative, as -MIN_VALUE overflows to itself.
		return a < 0 ? -a : a;
	}
	
	public static String concat(String a, String b, String c)
	{
		return a + b + c;
	}
	
	public static String toText(int value)
	{
		return String.valueOf(value);
	}
	
	public static void cancelTask(TimerTask task)
	{
		task.cancel();
	}
	
	public static void startThread(Runnable r)
	{
		// Each call starts a new thread.
		new Thread(r).start();
	}
	
	// hidden texts are not decoded: each gives its number
	public static String getText(int id)
	{
		// getText(12) gives "[12]".
		return "[" + id + "]";
	}
	
	public static String decodeString(int id)
	{
		return getText(id);
	}
}

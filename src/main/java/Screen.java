/*
 * Paints by first setting the page's view bounds, then letting the panel draw the list in view
 * mode 2, then drawing a status bar with "Busy" or "Ready". Up and Down keys move the panel's
 * selection and scroll it into view, and a tap hit-tests a row. The static height and
 * statusBarHeight are refreshed on each paint for other code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The browser's canvas: the page, drawn by the downloads panel, and the status bar.
 */
public final class Screen extends Canvas
{
	public static int height;
	public static int statusBarHeight;
	
	protected void paint(Graphics g)
	{
		Browser browser = Browser.instance;
		TextUtil page = browser.currentPage;
		
		height = getHeight();
		statusBarHeight = TextUtil.fontHeight(0) + 4;
		page.viewLeft = 0;
		page.viewTop = 0;
		page.viewRight = getWidth();
		// The view leaves room for the status bar unless fullScreen is set.
		page.viewHeight = height - (TextUtil.fullScreen ? 0 : statusBarHeight);
		
		if (page.viewMode == 2)
		{
			browser.panel.paint(g);
		}
		
		if (!TextUtil.fullScreen)
		{
			TextUtil.drawPanel(g, 0, page.viewHeight, page.viewRight, statusBarHeight);
			g.setColor(0);
			TextUtil.drawString(g, 0, browser.busyPage == page ? "Busy" : "Ready", 3, page.viewHeight + 2, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		ItemListPanel panel = Browser.instance.panel;
		int action = getGameAction(keyCode);
		
		if (action == UP || action == DOWN)
		{
			panel.selected += action == UP ? -1 : 1;
			
			if (!panel.isSelectionVisible())
			{
				panel.scrollToSelected();
			}
			
			repaint();
		}
	}
	
	protected void pointerPressed(int x, int y)
	{
		// The row lookup takes y relative to the page's top.
		Browser.instance.panel.rowAt(x, y - Browser.instance.currentPage.viewTop);
		repaint();
	}
	
	// top to bottom, from c1 to c2
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2)
	{
		for (int i = 0; i < h && w > 0; i++)
		{
			int color = 0;
			
			for (int shift = 0; shift < 24; shift += 8)
			{
				int a = c1 >> shift & 0xFF;
				int b = c2 >> shift & 0xFF;
				
				// Each channel is interpolated over h - 1 steps so the last row is exactly c2, and
				// the max keeps h = 1 from dividing by zero; for h = 3 a channel going from 0 to
				// 255 gives 0, 127 and 255.
				color |= (a + (b - a) * i / Math.max(h - 1, 1)) << shift;
			}
			
			g.setColor(color);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}
	
	// kind 1: a half-dark layer over the screen
	public static void drawOverlay(Graphics g, int kind)
	{
		if (kind != 1)
		{
			return;
		}
		
		int[] row = new int[Browser.instance.screen.getWidth()];
		
		for (int i = 0; i < row.length; i++)
		{
			// Black at half alpha; drawRGB with processAlpha blends it over the screen, row by row
			// down to the height from the last paint.
			row[i] = 0x80000000;
		}
		
		for (int y = 0; y < height; y++)
		{
			g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
		}
	}
}

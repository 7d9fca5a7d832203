import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the download list with per-row progress bars and a details footer, and runs downloads on a
 * worker thread.
 */
public final class ItemListPanel implements Runnable
{
	private static Object lock;

	public TextUtil host;
	public int firstVisible;
	public int selected;
	public int lastVisible;

	private RefreshTask refreshTask;
	
	/**
	 * The byte sizes (downloaded and total) for the row being painted. They are also reused as
	 * scratch values for bar animation.
	 */
	private long downloadedSize;
	private long totalSize;
	
	private int animOffset;
	
	/**
	 * Entries are short[5] arrays rebuilt on every paint; rowAt hit-tests against them. The y
	 * values are relative to viewTop.
	 */
	private final Vector rowRects; // index, entry-relative x, y, width, height
	
	// for thread
	private String url;
	private String fileName;
	private boolean loading;
	
	public ItemListPanel(TextUtil host)
	{
		this.host = host;
		selected = 0;
		
		rowRects = new Vector();
	}
	
	public final void start()
	{
		// Calling start again while running does nothing, so only one timer task is ever
		// scheduled.
		if (refreshTask != null)
		{
			return;
		}
		
		downloadedSize = 0;
		totalSize = 0;
			
		refreshTask = new RefreshTask(560);
			
		refreshTask.startTime = System.currentTimeMillis();
		refreshTask.active = true;
		
		// redraw once a second
		Browser.instance.timer.scheduleAtFixedRate(refreshTask, 0, 1000);
	}
	
	public final void stop()
	{
		if (refreshTask != null)
		{
			downloadedSize = 0;
			totalSize = 0;
			refreshTask.startTime = -1;
			
			TextUtil.cancelTask(refreshTask);
			refreshTask = null;
		}
	}
	
	public final synchronized void reset()
	{
		if (host == null)
		{
			host = Browser.instance.currentPage;
		}
		
		host.viewMode = 2;
		
		if (host.content == null || !host.content.loaded || !host.content.ready)
		{
			host.loadContent(TextUtil.decodeString(17456), null, null);
		}
		
		scrollToSelected();
	}
	
	public final void scrollToSelected()
	{
		if (host.content == null)
		{
			return;
		}
		
		clampSelection();
		host.invalidate(true);
		
		// The rows show above the five-line footer. When the content is taller than that, the
		// list scrolls so the row before the selection is half visible, capped at the maximum
		// scroll.
		int listHeight = host.viewHeight - (TextUtil.fontHeight(0) + 3) * 5 - 1;
		
		if (selected != -1
			&& host.content != null 
			&& host.content.contentHeight > listHeight)
		{
			host.content.scrollTo(0, TextUtil.min((selected - 1) * rowHeight() + (rowHeight() >> 1), 
				host.content.contentHeight - listHeight));
		}
	}
	
	public static int rowHeight()
	{
		return TextUtil.fontHeight(0) + (TextUtil.fontHeight(0) >> 1) + 10;
	}
	
	public final void paint(Graphics g)
	{
		// only paint if main screen
		if (Browser.instance.currentPage == null 
			|| (host != null && Browser.instance.currentPage != host))
		{
			return;
		}

		int rowHeight = TextUtil.fontHeight(0);
		int iconSize = rowHeight;
		
		// An odd icon size gives the arc icon a single centre pixel.
		if ((iconSize % 2) == 0) iconSize++; // odd number so there is a boxed center for icons
		int rowHeight2 = rowHeight + 3; // plus extra pixel for drawing overlap
		
		int xMax = host.viewRight - TextUtil.scrollBarWidth;
		
		int xMin = host.viewLeft;
		int yMin = host.viewTop;
		
		int width2 = xMax - xMin;

		// adjust for status bar unless in full screen mode
		int adjustHeight = Screen.height - (TextUtil.fullScreen ? 0 : Screen.statusBarHeight);
		
		TextUtil.fillRect(g, xMin, yMin, xMax, 
			host.viewHeight, 
			0xFFFFFF); // fill background

		xMax--;
		
		// drawing coordinates
		int x1 = xMin;
		int x2 = xMax;
		int yStart = yMin + 4;
		// The footer is five rows tall: (h << 2) + h = 5h. With a row height of 15 it is 75 px.
		int footerHeight = (rowHeight2 << 2) + rowHeight2; // 5 lines 
		int yEnd = adjustHeight - footerHeight - 1; // stop 1 pixel before the footer
		
		rowRects.removeAllElements();
		
		if (Downloads.items == null)
		{
			return;
		}

		clampSelection();
		
		// Rows are laid out in content coordinates and shifted by the scroll offset, so rows above
		// the view are skipped rather than drawn.
		int yPixel = yStart - host.content.scrollY; // shift drawing
		
		// drawing starting at the top of the page
		firstVisible = -1;
		lastVisible = -1;
		
		for (int i = 0; i < Downloads.items.size(); i++)
		{
			DownloadItem entry = (DownloadItem)Downloads.items.elementAt(i);
			
			if (entry == null) continue;
			
			// check for out of bounds
			if (yPixel >= yEnd)
			{
				break;
			}
			
			// only draw rows below the top of the view
			if (yPixel > host.viewTop)
			{
				if (firstVisible == -1)
				{
					firstVisible = i;
				}
				
				lastVisible = i;
				
				// highlight the selected row
				if (selected == i)
				{
					g.setColor(TextUtil.colors[3]);
					g.drawRect(x1 + 1, yPixel - 1, width2 - 3, iconSize + 2);
					Screen.fillGradient(g, x1 + 2, yPixel, width2 - 3, iconSize + 2, TextUtil.colors[7], TextUtil.colors[8]);
				}
				
				rowRects.addElement(new short[]
				{
					(short)i, // index
					(short)(xMin + 1), // x
					(short)(yPixel - 1 - host.viewTop), // y
					(short)(width2 - 2), // width
					(short)rowHeight
				});
				
				int dxPixel = xMax - xMin; // textbox bounds adjust for icon
				
				if (entry.isWaiting() && entry.getWaitRemaining() > 0)
				{
					// The arc sweeps clockwise (negative angle) in proportion to the wait time
					// remaining. For example, a remaining time of half the wait period gives -180
					// degrees.
					int angle = -360 * entry.getWaitRemaining() / TextUtil.waitPeriod; // 0-360
					// The colour blends from green at 0 to red at 255 as the remaining share
					// grows.
					int percent = 0xFF & TextUtil.abs(angle) * 255 / 360;
		
					// green -> red
					int col = percent << 16;
					col = col | ((255 - percent) << 8);
					
					g.setColor(col);
					g.fillArc(xMax - iconSize, yPixel, iconSize, iconSize, 90, angle);
					g.setColor(0xD8D8D8);
					g.drawArc(xMax - iconSize, yPixel, iconSize - 1, iconSize - 1, 90, 360);
					
					dxPixel -= iconSize + 7; // restricted to right
				}
				
				if (entry.hasIcon())
				{
					g.drawImage(Images.icons[16], xMax - 2, yPixel, Graphics.RIGHT | Graphics.TOP);
				}
				
				setRowColor(g, entry, selected == i);
				
				TextUtil.drawString(g, 0, TextUtil.clipText(0, entry.getTitle(), dxPixel), xMin + 3, yPixel, (Graphics.LEFT | Graphics.TOP));
			}
			
			int yPixel2 = yPixel + rowHeight2;
			
			if (yPixel2 >= yEnd - 6) // check for progress bar height
			{
				break;
			}
			
			if (yPixel2 > host.viewTop)
			{
				totalSize = entry.getTotalSize();
				downloadedSize = entry.getDownloadedSize();
				
				boolean indet = false;
				
				// When the total is unknown, the bar still gets a nonzero total so the division
				// below never divides by zero.
				if (totalSize <= 0) // unknown total
				{
					if (entry.isFinished())
					{
						totalSize = downloadedSize; // end instead of live updating
					}
					else
					{
						if (entry.isWaiting()) // waiting has moving loading bar
						{
							totalSize = 100;
							
							animOffset = (animOffset + 5) % 100; // move to right slowly
						}
						else // no total to show, so infinite progess bar
						{
							// Doubling the total keeps an unknown-size download at about half
							// full. If nothing has arrived yet, a fixed 50/100 bar is shown.
							totalSize = downloadedSize * 2; // double bar so it doesn't seem finished
							
							if (totalSize <= 0) // nothing downloaded yet
							{
								animOffset = 50;
								downloadedSize = 50;
								totalSize = 100;
							}
						}
						
						indet = true;
					}
				}
				
				int ySlashes = yPixel2;
				
				if (entry.state == 2)
				{
					g.setColor(0x00FF00);
					ySlashes = drawSlashes(g, x1 + 2, ySlashes);
				}
				else if (entry.state == 1)
				{
					g.setColor(0xFF0000);
				}
				else
				{
					g.setColor(0xDDDDDD);
				}
				
				// draw ---
				drawSlashes(g, x1 + 2, ySlashes);
				
				if (entry.state == 2)
				{
					g.setColor(0x00B200);
					// draw \
					g.drawLine(x1 + 2, yPixel2 + 3, x1 + 5, yPixel2 + 6);
				}
				else if (entry.state == 1)
				{
					g.setColor(0xB20000);
				}
				else
				{
					g.setColor(0x9B9B9B);
				}
				
				// draw /
				g.drawLine(x1 + 2, yPixel2, x1 + 5, yPixel2 + 3);
				
				// waiting has moving loading bar
				boolean waiting = indet && entry.isWaiting();
				// use downloaded size unless waiting for an unknown total
				long downloaded = waiting ? animOffset : downloadedSize;

				// indeterminate state while nothing is downloaded
				indet = downloadedSize <= 0 && indet;

				int x3 = x1 + 12;
				int yj = yPixel2 + 1;

				// If more has arrived than the reported total, the bar is capped at full and shown
				// as indeterminate.
				if (downloaded > totalSize) // overflow
				{
					downloaded = totalSize;
					indet = true;
				}

				int barW = xMax - x3 - 3;
				
				// The bar is filled in proportion to progress. For example, a 100 px bar at 300 of
				// 1200 bytes fills 25 px.
				int barX = (int)(totalSize == 0 ? 0 : barW * downloaded / totalSize);

				drawProgressBar(g, x3, yj, barW, barX, indet, false);
				
				// loading bar
				if (waiting)
				{
					// A 10 px moving block ends at barX. When barX is 10 or less its width is not
					// positive, and nothing is drawn.
					drawProgressBar(g, x3, yj, barW, barX - 10, indet, waiting); // 10-width bar
				}

				// border
				g.setColor(TextUtil.colors[38]);
				g.drawRect(x3, yj, barW, 5);
			}
			
			// add 1 for top box border and 6 for progress bar height
			yPixel = yPixel2 + 7 + (rowHeight >> 1);
		}
		
		// details of the selected row at the bottom
		TextUtil.drawPanel(g, x1, yEnd, host.viewRight - 1, footerHeight);
		
		if (TextUtil.displayMode == 2)
		{
			Screen.drawOverlay(g, 1);
		}
		
		// The footer shows details only for a selection that is within the list.
		if (!Downloads.items.isEmpty() && selected >= 0 && selected < Downloads.items.size())
		{
			DownloadItem entry = (DownloadItem)Downloads.items.elementAt(selected);
			
			if (entry == null)
			{
				return;
			}
			
			setRowColor(g, entry, false);
			
			int dyFooter = 2;
			int dxFooter = 3;
			
			x1 += dxFooter;

			drawText(g, entry.getFileName(), x1, yEnd + dyFooter, x2 - x1);
			dyFooter += rowHeight2;

			if (entry.isWaiting())
			{
				String sWaiting = TextUtil.concat(TextUtil.getText(371), 
					TextUtil.toText(entry.getWaitTime()), 
					TextUtil.getText(925));
				
	        	drawText(g, sWaiting, x1, yEnd + dyFooter, x2 - x1);
	        	dyFooter += rowHeight2;
			}

			drawText(g, entry.getStatusText(), x1, yEnd + dyFooter, x2 - x1);
			dyFooter += rowHeight2;

			if (entry.isStopped())
			{
				String error = TextUtil.getText(684);
				
				drawText(g, error, x1, yEnd + dyFooter, x2 - x1);
				// A stopped entry shows only the stop message, with no further status lines.
				return;
			}
			else if (!entry.isFinished())
			{
				drawText(g, entry.getProgressText(), x1, yEnd + dyFooter, x2 - x1);
			}
			else
			{
				drawText(g, TextUtil.getText(0), x1, yEnd + dyFooter, x2 - x1);
			}
			dyFooter += rowHeight2;

			if (entry.isFailed())
			{
				drawText(g, TextUtil.getText(37), x1, yEnd + dyFooter, x2 - x1);
			}
			else if (entry.isCancelled())
			{
				drawText(g, TextUtil.getText(38), x1, yEnd + dyFooter, x2 - x1);
			}
		}
	}
	
	private static void setRowColor(Graphics g, DownloadItem e, boolean selected)
	{
		int fgColor;
		
		if (e.isFinished()) fgColor = TextUtil.colors[63] & 0xFFFFFF;
		else if (e.isStopped()) fgColor = TextUtil.colors[65] & 0xFFFFFF;
		else if (e.isFailed()) fgColor = TextUtil.colors[64] & 0xFFFFFF;
		else if (e.isCancelled()) fgColor = TextUtil.colors[64] & 0xFFFFFF;
		else fgColor = TextUtil.colors[66] & 0xFFFFFF;
		
		// The selected row uses the inverse of the highlight gradient colour so the text stays
		// readable on it.
		g.setColor(selected ? (~TextUtil.colors[7]) : fgColor);
	}

	/**
	 * Draw "---" in diminishing size, each line one pixel lower and further right.
	 * @return y of the last line drawn
	 */
	private static int drawSlashes(Graphics g, int x2, int yj)
	{
		// ---
		for (int dx = 6; dx >= 0; dx -= 2)
		{
			g.drawLine(x2, yj, x2 + dx, yj);
			
			x2++;
			yj++;
		}
		
		// The loop steps one row past the last line drawn, so this undoes that last step.
		yj--;
		return yj;
	}
	
	private void clampSelection()
	{
		if (Downloads.items == null || Downloads.items.isEmpty())
		{
			selected = -1;
			return;
		}
		
		selected = TextUtil.max(TextUtil.min(selected, Downloads.items.size() - 1), 0);
	}
	
	public final boolean isSelectionVisible()
	{
		if (selected == -1)
		{
			return false;
		}
		
		return selected >= firstVisible && selected <= lastVisible;
	}
	
	/**
	 * Select row under x, y.
	 * @param x
	 * @param y
	 * @return row as index in the download list or -1 if out of bounds
	 */
	public final int rowAt(int x, int y)
	{
		// A tap outside all row rectangles clears the selection to -1.
		short row = -1;
		
		for (int i = 0; i < rowRects.size(); i++)
		{
			short[] rect = (short[])rowRects.elementAt(i);
			
			if (x >= rect[1] && x <= (rect[1] + rect[3])
					&& y >= rect[2] && y <= (rect[2] + rect[4]))
			{
				row = rect[0];
				break;
			}
		}
		
		selected = row;
		return row;
	}
	
	private static void drawText(Graphics g, String s, int x, int y, int w)
	{
		TextUtil.drawString(g, 0, TextUtil.fitText(s, w, false), x, y, (Graphics.LEFT | Graphics.TOP));
	}
	
	public final void load(String url, String fileName)
	{
		// start thread
		this.url = url;
		this.fileName = fileName;
		loading = true;
		
		try
		{
			TextUtil.startThread(this);
		}
		catch (Exception e) {
			return;
		}
		
		// wait for thread to finish
		do
		{
			try
			{
				synchronized (lock)
				{
					lock.wait(50);
				}
			}
			catch (Exception e) {
			}
		}
		while (loading);
	}
	
	public final void run()
	{
		Browser.instance.download(fileName, url);
		
		loading = false;
		
		try
		{
			// notify is called without holding the lock, so it throws and is ignored. The caller's
			// 50 ms polling still ends the wait.
			lock.notify();
		}
		catch (Exception e) {
			return;
		}
	}
	
									
	/**
	 * Draw a progress bar filled up to barX2, or only the moving part if small.
	 */
	private static void drawProgressBar(Graphics g, int xBar, int yBar, int barW, int barX2,
		boolean indeterminate, boolean small)
	{
		// downloaded section
		if (!small && barX2 >= 0)
		{
			Screen.fillGradient(g,
				xBar,
				yBar,
				barX2 + 1, // larger 2nd box
				6,
				indeterminate ? (~TextUtil.colors[38]) : TextUtil.colors[38],
				indeterminate ? (~TextUtil.colors[39]) : TextUtil.colors[39]);
		}
		
		// barX3 is the unfilled remainder, drawn in background colours. Up to three shaded edge
		// lines are added when there is room for them.
		int barX3 = barW - barX2; // remainder
		
		if ((barX3 > 0 && !small) || (small && barX2 > 0))
		{
			if (small) // don't draw background, just draw the moving box
			{
			    Screen.fillGradient(g, xBar, yBar, barX2, 6, TextUtil.colors[29], TextUtil.colors[30]);
			    return;
			}
			
		    Screen.fillGradient(g, xBar + barX2, yBar, barX3, 6, TextUtil.colors[29], TextUtil.colors[30]);
			
			int x = xBar + barW;
			
			// right side
			if (barX3 > 0)
			{
			    g.setColor(TextUtil.colors[32]);
			    g.drawLine(xBar + barX2, yBar, xBar + barX2, 
			        yBar + 5 - 1);
			}
			
			if (barX3 >= 2)
			{
			    g.setColor(TextUtil.colors[33]);
			    g.drawLine(xBar + barX2 + 1, yBar, xBar + barX2 + 1, 
			        yBar + 5 - 1);
			    
			    g.drawLine(xBar + barX2 + 1, yBar, x, yBar);
			}
			
			if (barX3 >= 3)
			{
			    g.setColor(TextUtil.colors[34]);
			    g.drawLine(xBar + barX2 + 2, yBar + 1, xBar + barX2 + 2, 
			        yBar + 5 - 1);
			    
			    g.drawLine(xBar + barX2 + 2, yBar + 1, x, yBar + 1);
			}
		}
	}
	
	public static void initStatics()
	{
		lock = new Object();
	}
	
	public static void resetStatics()
	{
		lock = null;
	}
	
	static {
		Static.regClass(20);
		initStatics();
	}
}

/*
 * Encodes small images to PNG and BMP and reads them back with ImageIO, then checks that saving
 * the screen writes a readable file of the canvas's size.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageEncoderTest
{
	/**
	 * Six pixels, one of them fully transparent and one half transparent; the PNG check compares
	 * full ARGB, while BMP compares only RGB.
	 */
	private static final int[] PIXELS = {0xFFE01020, 0xFF30C040, 0xFF5060A0, 0x00000000, 0x80F0E0D0, 0xFF123456};

	private static Image image(int width)
	{
		// Starts the emulated device before an Image is created.
		TestDevice.browser();
		// Width 3 gives a height of 6 / 3 = 2.
		return Image.createRGBImage(PIXELS, width, PIXELS.length / width, true);
	}

	@Test
	public void pngReadsBackToTheSameArgbPixels() throws Exception
	{
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(ImageEncoder.encodePng(image(3))));

		assertArrayEquals(PIXELS, read.getRGB(0, 0, 3, 2, null, 0, 3));
	}

	@Test
	public void bmpRowsArePaddedAndReadBackToTheSameRgbPixels() throws Exception
	{
		Image img = image(3);
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(ImageEncoder.encodeBmp(3, 2, img)));

		for (int i = 0; i < PIXELS.length; i++)
		{
			// Index i maps to column i % 3 and row i / 3.
			assertEquals(PIXELS[i] & 0xFFFFFF, read.getRGB(i % 3, i / 3) & 0xFFFFFF);
		}
	}

	@Test
	public void saveWritesScreenFilesOnTheFirstRootAndEndsBusy() throws Exception
	{
		Browser browser = TestDevice.browser();
		// The emulator's file system directory for the first root, where openFile writes.
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

		for (int png = 0; png < 2; png++)
		{
			File file = new File(root, png == 1 ? "screen.png" : "screen.bmp");
			// Deleting first keeps a file from an earlier run from passing the check.
			file.delete();
			browser.saveScreen(png == 1);

			BufferedImage read = ImageIO.read(file);
			assertEquals(browser.screen.getWidth(), read.getWidth());
			assertEquals(browser.screen.getHeight(), read.getHeight());
			assertNull(browser.busyPage);
		}
	}
}

import javax.microedition.lcdui.Image;

/**
 * The list icons: blank placeholders, as no art ships with the program.
 */
public final class Images
{
	public static Image[] icons = new Image[17];
	
	static
	{
		for (int i = 0; i < icons.length; i++)
		{
			// 64 zero ints make an 8x8 image of fully transparent pixels.
			icons[i] = Image.createRGBImage(new int[64], 8, 8, true);
		}
	}
}

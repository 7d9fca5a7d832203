package lib;

/**
 * The text box the browser's text input screen extends.
 */
public class TextBox extends javax.microedition.lcdui.TextBox
{
	public TextBox(String title, String text, int maxSize, int constraints)
	{
		// The arguments pass straight to the LCDUI TextBox.
		super(title, text, maxSize, constraints);
	}
}

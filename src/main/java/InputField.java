/**
 * The field being edited: the text box hands its text to it.
 */
public final class InputField
{
	/**
	 * Only an editable field takes the box's text on OK.
	 */
	public boolean editable;
	public int state; // 1 once a text is handed in, until the browser takes it
	public String value;
}

import java.util.Vector;

/**
 * Records the classes with statics, to clear them when the MIDlet ends and set them up again on a
 * later start.
 */
public final class Static
{
	private static final Vector classes = new Vector();

	public static void regClass(int id)
	{
		// An id registered twice is reset twice.
		classes.addElement(new Integer(id));
	}

	/**
	 * Clears the statics of each registered class, or sets them up again when init is true.
	 */
	public static void reset(boolean init)
	{
		for (int i = 0; i < classes.size(); i++)
		{
			int id = ((Integer)classes.elementAt(i)).intValue();
			
			// Ids 7, 19 and 20 map to these classes, and any other id is ignored.
			if (id == 7)
			{
				if (init) PagedTextBox.initStatics(); else PagedTextBox.resetStatics();
			}
			else if (id == 19)
			{
				if (init) ImageEncoder.initStatics(); else ImageEncoder.resetStatics();
			}
			else if (id == 20)
			{
				if (init) ItemListPanel.initStatics(); else ItemListPanel.resetStatics();
			}
		}
	}
}

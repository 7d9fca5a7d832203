/**
 * Settings and helpers of the text input screen.
 */
public final class Utils
{
	// settings, off by default
	public static boolean customTitle;
	public static boolean titleTicker;
	public static boolean directInsert;
	
	public static String prepareText(String text)
	{
		// null becomes "", so callers get a string.
		return text == null ? "" : text;
	}
	
	/**
	 * Titles the box with its hint and, when it has more than one page, the page shown.
	 */
	public static void updateTextBox(PagedTextBox box)
	{
		String title = box.getHint();
		
		if (box.getPageCount() > 1)
		{
			// Pages count from 1: the second of three gives "URL (2/3)".
			title = title + " (" + box.getPageIndex() + "/" + box.getPageCount() + ")";
		}
		
		box.setTitle(title);
	}
	
	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}
	
	public static int max(int a, int b)
	{
		return a > b ? a : b;
	}
	
	// Latin and Cyrillic letters
	public static char toLower(char c)
	{
		// Cyrillic capitals U+0410 to U+042F are 32 below their small letters. Ё and ё lie outside
		// that range and are mapped on their own.
		if ((c >= 'A' && c <= 'Z') || (c >= '\u0410' && c <= '\u042F')) return (char)(c + 32);
		return c == '\u0401' ? '\u0451' : c;
	}
	
	public static char toUpper(char c)
	{
		if ((c >= 'a' && c <= 'z') || (c >= '\u0430' && c <= '\u044F')) return (char)(c - 32);
		return c == '\u0451' ? '\u0401' : c;
	}
	
	/**
	 * The first count parts of s between separators, "" for each missing part.
	 */
	public static String[] split(String s, int count, char sep)
	{
		// split("a,,b", 4, ',') gives "a", "", "b", "". Parts past count are dropped.
		String[] parts = new String[count];
		int start = 0;
		
		for (int i = 0; i < count; i++)
		{
			int end = s.indexOf(sep, start);
			
			if (end < 0) end = s.length();
			
			parts[i] = start < end ? s.substring(start, end) : "";
			start = end + 1;
		}
		
		return parts;
	}
}

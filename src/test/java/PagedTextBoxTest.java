/*
 * Exercises PagedTextBox: paging over the whole text with edits kept, inserting at the caret,
 * copying to the clipboard and pasting, filtering phone numbers, and handing the text to the
 * browser on OK.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PagedTextBoxTest
{
	private static PagedTextBox box(String text, int pageSize, int constraints)
	{
		TestDevice.browser();
		return new PagedTextBox("URL", text, 1000, pageSize, constraints, true);
	}

	@Test
	public void pagingKeepsEditsInTheWholeTextAndStaysWithinThePages()
	{
		// Twelve characters with a page size of 5 split into "abcde", "fghij" and "kl", which is
		// three pages.
		PagedTextBox box = box("abcdefghijkl", 5, TextField.ANY);

		box.nextPage();
		assertEquals("fghij", box.getString());
		assertEquals("URL (2/3)", box.getTitle());

		// Offset 5 on page 2 lands after "j" in the whole text.
		box.insert("X", 5);
		box.previousPage();
		assertEquals("abcde", box.getString());
		assertEquals("abcdefghijXkl", box.getText());

		// Page indexes are clamped to 1 through 3; after the insert, page 3 holds "Xkl".
		box.setPageIndex(99);
		assertEquals(3, box.getPageIndex());
		assertEquals("Xkl", box.getString());
		box.setPageIndex(0);
		assertEquals(1, box.getPageIndex());
	}

	@Test
	public void directInsertShowsTheTextAtTheCaretOfTheShownPage()
	{
		PagedTextBox box = box("abcdefghijkl", 5, TextField.ANY);
		box.nextPage();

		Utils.directInsert = true;
		box.setPendingCaret(1);
		// Caret 1 on page 2 is offset 5 + 1 = 6 in the whole text.
		box.insertText("X", true);
		Utils.directInsert = false;
		assertEquals(1, box.getString().indexOf('X'));
		assertEquals("abcdefXghijkl", box.getText());
	}

	@Test
	public void copiedSelectionGoesToTheClipboardAndPastesAtTheCaret()
	{
		PagedTextBox box = box("hello world", 500, TextField.ANY);

		// Marks offset 0, then copies up to offset 5, which gives "hello".
		box.setPendingCaret(0);
		box.markSelection();
		assertTrue(PagedTextBox.isSelecting());
		box.setPendingCaret(5);
		box.cutSelection(true);
		assertEquals("hello", PagedTextBox.lastText);
		assertEquals("hello", PagedTextBox.history.elementAt(0));

		box.setPendingCaret(6);
		// Pasting at offset 6 puts the copy before "world".
		box.pasteLast(true);
		assertEquals("hello helloworld", box.getText());
	}

	@Test
	public void phoneNumberKeepsOnlyDigitsAndPhoneSigns()
	{
		// '*' and '#' are dropped from a phone number.
		assertEquals("+1 (555) 12-34", box("+1 (555) 12-34*#", 500, TextField.PHONENUMBER).getValue());
	}

	@Test
	public void okHandsTheWholeTextToAnEditableTargetOnly() throws Exception
	{
		Browser browser = TestDevice.browser();
		String url = "http://127.0.0.1:1/over-two-pages";
		// A page size of 10 spreads the URL over several pages, but getValue gives the whole text.
		PagedTextBox box = box(url, 10, TextField.URL);
		box.nextPage();

		browser.inputTarget = new InputField();
		box.returnToBrowser();
		// A target that is not editable receives no value.
		assertNull(browser.inputTarget.value);

		browser.inputTarget.editable = true;
		int count = Downloads.items.size();
		box.returnToBrowser();
		assertEquals(url, browser.inputTarget.value);
		assertEquals(0, browser.inputTarget.state);
		// Waits up to 2 s for resume's thread to list the download.
		for (int i = 0; i < 100 && Downloads.items.size() == count; i++)
		{
			Thread.sleep(20);
		}
		assertEquals(url, ((DownloadItem)Downloads.items.lastElement()).getTitle());
	}
}

/*
 * Checks that destroyApp clears registered statics through Static and that a fresh start sets them
 * up and replaces the instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BrowserTest
{
	@Test
	public void destroyClearsRegisteredStaticsAndANewStartSetsThemUp()
	{
		Browser browser = TestDevice.browser();
		PagedTextBox.lastText = "copied";

		browser.destroyApp(true);
		assertNull(PagedTextBox.lastText);

		new Browser().startApp();
		assertEquals("", PagedTextBox.lastText);
		assertNotSame(browser, Browser.instance);
	}
}

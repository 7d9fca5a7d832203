import org.microemu.app.Headless;

/**
 * Starts the emulator's device once per test JVM, then a Browser of the tests' own.
 */
final class TestDevice
{
	private static boolean started;

	static synchronized Browser browser()
	{
		if (!started)
		{
			started = true;
			// The headless emulator with its file system, which FileConnection needs.
			Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "Browser"});
			new Browser().startApp();
		}
		// Later calls reuse the one started Browser.
		return Browser.instance;
	}
}

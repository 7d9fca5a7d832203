/*
 * Holds the jzlib Deflater that CompressStream drives; init creates it at a level and end releases
 * it.
 */
import java.io.IOException;

import com.jcraft.jzlib.Deflater;

/**
 * The compressor behind a CompressStream.
 */
public final class DeflateState
{
	Deflater deflater;
	
	public void init(CompressStream stream, int level) throws IOException
	{
		deflater = new Deflater(level);
	}
	
	public void end()
	{
		deflater.end();
	}
}

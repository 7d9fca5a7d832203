import com.jcraft.jzlib.Deflater;

/**
 * A zlib stream with its buffers and positions; deflate hands them to jzlib's Deflater.
 */
public final class CompressStream
{
	public DeflateState state;
	public byte[] input;
	public byte[] output;
	public int inputIndex;
	public int inputLength;
	public int outputIndex;
	public int outputLength;
	public long totalOut;
	
	public int deflate(int flush)
	{
		Deflater d = state.deflater;
		
		d.setInput(input, inputIndex, inputLength, false);
		d.setOutput(output, outputIndex, outputLength);
		
		int result = d.deflate(flush);
		
		// Positions are copied back from the Deflater, so the next call goes on where this one
		// stopped.
		inputIndex = d.next_in_index;
		inputLength = d.avail_in;
		outputIndex = d.next_out_index;
		outputLength = d.avail_out;
		totalOut = d.total_out;
		return result;
	}
}

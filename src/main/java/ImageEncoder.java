/*
 * Turns an Image's ARGB pixels into PNG or 24-bit BMP bytes. For PNG, rawScanlines lays out the
 * rows, a CompressStream deflates them, and makeChunk wraps the IHDR, IDAT and IEND chunks, each
 * with a CRC from updateCrc. updateCrc builds the static crcTable on first use, and encodePng
 * drops it again once the chunks are done. For BMP, reverseInt and reverseShort make the
 * little-endian header, and the rows follow bottom-up, padded to four bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.JZlib;

public final class ImageEncoder
{
	/**
	 * The 256-entry CRC-32 lookup table used for PNG chunk checksums; it is null until updateCrc
	 * first runs.
	 */
	private static int[] crcTable;
	
	private static int[] getPixels(Image img) 
	{
		int width = img.getWidth();        
		int height = img.getHeight();
		int[] pixels = new int[width * height];
		img.getRGB(pixels, 0, width, 0, 0, width, height); // use Java method for pixels
		return pixels;
	}

	/**
	 * Any exception turns into a null result, so callers must check for null.
	 */
	public static byte[] encodePng(Image img)
	{
		try
		{
			return encodePng(img.getWidth(), img.getHeight(), img, false, false);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * width and height go into IHDR and also drive rawScanlines' indexing of img's pixels, so they
	 * must equal img's own size.
	 */
	public static byte[] encodePng(int width, int height, Image img, boolean showProgress, boolean compressMax) throws IOException
	{
		int[] rgbData = getPixels(img);
		
		if (showProgress)
		{
			Browser.instance.setBusy(true, Browser.instance.currentPage);
		}
		
		byte[] PNG_PREFIX = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] ihdrChunk = null;
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
			DataOutputStream dos = new DataOutputStream(baos);
	
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeByte(8);  //bit depth
			dos.writeByte(6);  //color = truecolor with alpha
			dos.writeByte(0);
			dos.writeByte(0);
			dos.writeByte(0);
	
			ihdrChunk = makeChunk("IHDR", baos.toByteArray());
		}
	
		byte[] idatChunk = null;
		{
			byte[] tmp = rawScanlines(width, height, rgbData);
			
			rgbData = null; // done with original RGB data
			
			System.gc();
			// Deflate can give more bytes than it takes, so the output buffer has room for that.
			byte[] pngTmpData = new byte[tmp.length + (tmp.length >> 12) + (tmp.length >> 14) + 13];
			
			// The stream reads all of tmp into pngTmpData; for 8192 scanline bytes that buffer is
			// 8192 + 2 + 0 + 13 = 8207 bytes.
			CompressStream def = new CompressStream();
			int level = compressMax ? JZlib.Z_BEST_COMPRESSION : JZlib.Z_BEST_SPEED;
			def.state = new DeflateState();
			def.state.init(def, level);
			def.input = tmp;
			def.inputIndex = 0;
			def.inputLength = tmp.length;
			def.output = pngTmpData;
			def.outputIndex = 0;
			def.outputLength = pngTmpData.length;
			def.deflate(JZlib.Z_NO_FLUSH);
			// Z_FINISH finishes the stream, so totalOut below covers the whole compressed stream and
			// its trailer.
			def.deflate(JZlib.Z_FINISH);
			
			if (def.state != null)
			{
				def.state.end();
				def.state = null;
			}
			
			tmp = null;

			System.gc();
			// totalOut counts the bytes written by both deflate calls, so the copy trims the spare
			// room left in pngTmpData.
			byte[] compressedData = new byte[(int)def.totalOut]; // new array exactly the right size
			System.arraycopy(pngTmpData, 0, compressedData, 0, compressedData.length);
			pngTmpData = null; // not using this anymore
			
			idatChunk = makeChunk("IDAT", compressedData);
			compressedData = null; // used now		
		}
	
		byte[] iendChunk = makeChunk("IEND", new byte[]{});
		
		// The table is needed only while chunks are built; the next makeChunk call rebuilds it
		// through updateCrc.
		crcTable = null; // done with crc stuff for now
		
		System.gc();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(PNG_PREFIX.length + ihdrChunk.length + idatChunk.length + iendChunk.length);
		baos.write(PNG_PREFIX);
		baos.write(ihdrChunk);
		baos.write(idatChunk);
		baos.write(iendChunk);
		
		byte[] finalData = baos.toByteArray();
		
		baos = null; // used now
		idatChunk = null;
		ihdrChunk = null;
		iendChunk = null;		

		System.gc();
		return finalData;
	}
	
	private static byte[] rawScanlines(int width, int height, int[] rgbData)
	{
  		// Each row is one filter byte of 0 followed by four bytes per pixel, so a 2x2 image needs
  		// 2*2*4 + 2 = 18 bytes.
  		byte[] tmp = new byte[width*height*4 + height]; // * 4 from A, R, G, B, _ for no filter flag
		
  		int ptr = 0;
  		for (int i = 0; i < height; i++)
  		{
			tmp[ptr] = 0;
			++ptr;
				
			for (int j = 0; j < width; j++)
			{
				int col = rgbData[i*width + j];
				
				// getRGB packs pixels as ARGB while the rows here are RGBA, so alpha moves last;
				// each byte cast keeps only the low 8 bits.
				tmp[ptr++] = (byte)(col >> 16); //R
				tmp[ptr++] = (byte)(col >> 8);  //G
				tmp[ptr++] = (byte)col;		    //B
				tmp[ptr++] = (byte)(col >> 24); //A
			}
  		}
  		
  		return tmp;
	}
	
	private static byte[] makeChunk(String name, byte[] data) throws IOException
	{
 		// The layout is the data length, the 4-byte name, the data, then the CRC, which is 12
 		// bytes beyond the data; the CRC covers the name and data but not the length.
 		ByteArrayOutputStream baos = new ByteArrayOutputStream(12 + data.length);
 		DataOutputStream dos = new DataOutputStream(baos);

 		dos.writeInt(data.length);
		
		byte[] bName = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			// name must have at least four characters; each is cast to its low byte.
			bName[i] = (byte)name.charAt(i);
		}
		
		dos.write(bName);
		dos.write(data);
		
		// The CRC starts with all bits set (-1) and is inverted when written, as CRC-32 requires.
		int crc = updateCrc(-1, bName);
		crc = updateCrc(crc, data);
		dos.writeInt(~crc);

		byte[] returnValue = baos.toByteArray();
		baos = null;    // used now		
		dos = null; // used now to get byte array
		System.gc();
		return returnValue;
	}
                                                                            	
	/**
	 * Callers chain calls by passing the previous result back in; on first use each of the 256
	 * table entries is its index shifted right eight times, XORed with the constant whenever the
	 * low bit is set.
	 */
	private static int updateCrc(int crc, byte[] data)
	{
 		if (crcTable == null)
 		{
			crcTable = new int[256];
  			int k;

			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (k = 0; k < 8; k++) {
					if ((c & 1) > 0) {
    						c = 0xedb88320 ^ (c >>> 1);
   					} else {
    						c = (c >>> 1);
					}
				}
				crcTable[n] = c;
			}
 		}

		for (int n = 0; n < data.length; n++)
		{
			byte b = data[n];
			// The & 0xff undoes the sign extension of negative bytes so the index stays within 0
			// to 255.
			crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
		} 

		return crc;
	}
	
	public static byte[] encodeBmp(int width, int height, Image img) throws IOException
	{
		int[] rgbData = getPixels(img);
		
		Browser.instance.setBusy(true, Browser.instance.currentPage);
		
		// BMP rows are padded to a multiple of four bytes: width 5 gives 15 bytes, so extraPixels
		// = (4 - 15 % 4) % 4 = 1, and each row takes 16 bytes after the 54-byte header.
		int extraPixels = (4 - width * 3 % 4) % 4;
		int finalSize = 54 + height * (extraPixels + width * 3);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(finalSize);
		DataOutputStream dos = new DataOutputStream(baos);
		
		// header for BMP files
		dos.writeByte(66);
		dos.writeByte(77);
		// DataOutputStream writes big-endian, so each header field is byte-swapped to come out
		// little-endian.
		dos.writeInt(reverseInt(finalSize));
		dos.writeInt(0);
		dos.writeInt(reverseInt(54));		
		dos.writeInt(reverseInt(40));

		dos.writeInt(reverseInt(width));
		dos.writeInt(reverseInt(height));
		dos.writeShort(reverseShort((short)1));
		dos.writeShort(reverseShort((short)24));
		dos.writeInt(0);
		dos.writeInt(0); // data size of image
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);
		
		// Rows go from the bottom up as blue, green, red, and alpha is dropped.
		for (int h = height - 1; h >= 0; --h) 
		{
			for (int x = 0; x < width; ++x) 
			{
				int col = rgbData[x + width * h];
				dos.writeByte(col & 0xFF); // blue
				dos.writeByte((col >>> 8) & 0xFF); // green
				dos.writeByte((col >>> 16) & 0xFF); // red
			}
			
			for (int x = 0; x < extraPixels; ++x)
			{
				dos.writeByte(0);
			}
		}
		
		byte[] bmpData = baos.toByteArray();
		
		baos.close();
		baos = null;
		
		// A size mismatch means the padding or header arithmetic disagrees with the bytes written.
		if (bmpData.length != finalSize) throw new RuntimeException("bad math");
		return bmpData;
	}

    private static int reverseInt(int val)
    {
        int b0 = (val & 0xFF) << 24;
        int b1 = (val >> 8 & 0xFF) << 16;
        int b2 = (val >> 16 & 0xFF) << 8;
        // The unsigned shift keeps the sign from spreading; 54 (0x00000036) becomes 0x36000000.
        int b3 = val >>> 24;
        
        return b0 | b1 | b2 | b3;
    }
    
    private static short reverseShort(short val)
    {
        short b0 = (short)((val & 0xFF) << 8);
        short b1 = (short)(val >> 8 & 0xFF);
        
        return (short)(b0 | b1);
    }

	/**
	 * Both this and resetStatics only clear the table, which updateCrc rebuilds on demand.
	 */
	public static void initStatics()
	{
		crcTable = null;
	}
	
	public static void resetStatics()
	{
		crcTable = null;
	}
	
	static {
		Static.regClass(19);
		initStatics();
	}
}

// Stand-in for the Adobe AIR runtime's Java API (not served anywhere): only the members this project calls.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject
{
	private final int width;
	private final int height;
	private final int lineStride32;
	private final ByteBuffer bits;

	/**
	 * Host side: a BitmapData as AIR keeps it, one premultiplied 32-bit ARGB word a pixel in the
	 * device's byte order (little-endian), rows lineStride32 words apart.
	 */
	public FREBitmapData(int width, int height, int lineStride32, int[] words)
	{
		super(null);
		this.width = width;
		this.height = height;
		this.lineStride32 = lineStride32;
		bits = ByteBuffer.allocateDirect(words.length * 4);
		bits.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(words);
	}

	public void acquire()
	{
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getLineStride32()
	{
		return lineStride32;
	}

	public ByteBuffer getBits()
	{
		return bits;
	}

	public void release()
	{
	}
}

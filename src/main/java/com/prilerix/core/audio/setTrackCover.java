/*
 * Converts an AIR bitmap into an Android Bitmap and passes it to the static controller as the
 * track cover. A null first argument passes a null cover instead.
 */
package com.prilerix.core.audio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class setTrackCover implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			Bitmap bitmap = null;
			FREBitmapData bitmapData = (FREBitmapData) args[0];
			if(bitmapData != null)
			{
				bitmapData.acquire();
				int width = bitmapData.getWidth();
				int height = bitmapData.getHeight();
				// The stride counts 32-bit words and can be larger than the width, and the padding
				// words are skipped. For example, with width 2 and stride 3, pixel (0,1) is read
				// at byte (1*3+0)*4 = 12.
				int stride = bitmapData.getLineStride32();
				// AIR keeps each pixel as one premultiplied ARGB word in the device's byte order.
				ByteBuffer bits = bitmapData.getBits().order(ByteOrder.LITTLE_ENDIAN);
				int[] pixels = new int[width * height];
				for(int y = 0; y < height; y++)
				{
					for(int x = 0; x < width; x++)
					{
						int argb = bits.getInt((y * stride + x) * 4);
						int alpha = Color.alpha(argb);
						// Alpha 0 is skipped to avoid dividing by zero, and alpha 255 is already
						// straight colour.
						if(alpha > 0 && alpha < 255)
						{
							// Undoes premultiplication. For 0x80808080, alpha is 128 and each
							// channel is 128*255/128 = 255, which gives 0x80ffffff.
							argb = Color.argb(alpha, Color.red(argb) * 255 / alpha, Color.green(argb) * 255 / alpha, Color.blue(argb) * 255 / alpha);
						}
						pixels[y * width + x] = argb;
					}
				}
				bitmapData.release();
				// The packed array has rows width pixels long, matching the index used above.
				bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			}
			EDTAudioUtil.controller.setTrackCover(bitmap);
		}
		catch(Exception e)
		{
			Log.e("setTrackCover", "" + e.getMessage());
		}

		return null;
	}
}

/*
 * Reads the density scale factor and the pixel width from the display metrics of the context's
 * resources.
 */
package net.zenlavio.mypod.util;

import android.content.Context;

public class DispUtil {

	public static float getDensity(Context c)
	{
		return c.getResources().getDisplayMetrics().density;
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getWidth(Context c)
	{
		return c.getResources().getDisplayMetrics().widthPixels;
	}
}

/*
 * Reads the running platform's SDK level, and treats a null or whitespace-only string as blank.
 */
package net.zenlavio.mypod.util;

import android.os.Build;

public class ValidationUtil {

	public static int getSDK()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}

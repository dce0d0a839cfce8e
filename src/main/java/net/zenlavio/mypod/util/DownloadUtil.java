/*
 * One static helper that trims a URL and percent-encodes its spaces.
 */
package net.zenlavio.mypod.util;

public class DownloadUtil {

	/**
	 * Encodes the spaces of a URL, so that it can be opened with java.net.URL.
	 */
	public static StringBuffer fixURL(String url)
	{
		StringBuffer sb = new StringBuffer(url.trim());
		// Each search resumes at the '%' just written, so " a b " becomes "a%20b".
		for (int i = sb.indexOf(" "); i >= 0; i = sb.indexOf(" ", i))
			sb.replace(i, i + 1, "%20");
		return sb;
	}
}

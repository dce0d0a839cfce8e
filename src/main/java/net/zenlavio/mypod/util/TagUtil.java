package net.zenlavio.mypod.util;

/**
 * 
 * Tiny utility for displaying tags.
 *
 */
public class TagUtil {
	/**
	 * Capitalise the first character in the string.
	 * @param tagString
	 * @return
	 */
	public static String cap(String tagString){
		// Null stays null and "" stays "", since substring(0,1) would throw on empty; "news"
		// becomes "News".
		return tagString==null?null:
			"".equals(tagString) ? "":tagString.substring(0,1).toUpperCase()+tagString.substring(1);

	}
	
}

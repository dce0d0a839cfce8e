package net.zenlavio.mypod.rss;

import java.util.ArrayList;

/**
 * An RSS Item is dumb in its function, a simple marshalling of an <item> tag
 * into java.
 * 
 */
public class RSSItem {

	/**
	 * Constructor
	 */
	RSSItem() {
		// Nothing to do at this level.
	}

	public String title = "";
	public String description = "";
	public String link = "";
	public String category = "";
	public String contentEncoded = "";
	public String isummary = "";

	public String pubdate = "";
	public String duration = "";
	public String keywords = "";
	public String explicit = "";

	/**
	 * Holds both enclosure tags and media content elements, in document order.
	 */
	public ArrayList<RSSEnclosure> enclosures = new ArrayList<RSSEnclosure>();

	/**
	 * Example: a 50-character title becomes its first 42 characters plus "...", which is 45
	 * characters. Titles of 42 or fewer are returned unchanged.
	 */
	@Override
	public String toString() {
		// Truncate long titles.
		return title.length() > 42 ? title.substring(0, 42) + "..." : title;
	}
}

package net.zenlavio.mypod.rss;

import java.util.List;
import java.util.Vector;

/**
 * RSSFeed is marshalled out of an RSS feed at the Channel level. The class
 * holds all the metadata including any other embedded tags, and at the core
 * references to all the items.
 *
 */
public class RSSFeed {

	public String link = ""; //$NON-NLS-1$
	public String icategory = ""; //$NON-NLS-1$
	public String title = ""; //$NON-NLS-1$
	public String description = ""; //$NON-NLS-1$
	public String isummary = ""; //$NON-NLS-1$
	public String pubdate = ""; //$NON-NLS-1$
	/**
	 * setFeed in RSSHandler also forces this to "rss".
	 */
	public String type = "rss"; //$NON-NLS-1$
	public String owner = ""; //$NON-NLS-1$
	public String email = ""; //$NON-NLS-1$

	// <image>
	public RSSImage img = null;

	// Our local items. No aggregation, no re-ordering: they are left in the
	// order they came in.
	private List<RSSItem> itemlist = new Vector<RSSItem>(0);
	public RSSImage iImg;

	/**
	 * Append an RSS Item into the feed object.
	 * 
	 * @param item
	 *            an RSSItem
	 */
	void addItem(final RSSItem item) {
		// Items are added when their start tag is seen, so an item cut off mid-parse is still in
		// the list.
		this.itemlist.add(item);
	}

	/**
	 * Get an item out of the feed.
	 * 
	 * @param location
	 *            an integer representing the location of the item in the list.
	 * @return an RSSItem
	 */
	public RSSItem getItem(final int location) {
		// Throws IndexOutOfBoundsException unless 0 <= location < getItemCount().
		return itemlist.get(location);
	}

	/**
	 * Get all items out of the feed
	 * 
	 * @return a list of RSS items.
	 */
	public List getAllItems() {
		// Returns the live list, not a copy. RSSHandler checks its size against maxItems.
		return itemlist;
	}

	/**
	 * @return number of items in the feed.
	 */
	public int getItemCount() {
		return itemlist.size();
	}

}

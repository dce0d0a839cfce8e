/*
 * Prepares feed records for editing: it looks up an existing feed by URL, fills defaults, derives
 * a directory name from the URL, and parses the fetched feed to copy its channel details into the
 * record.
 */
package net.zenlavio.mypod.util;

import android.database.Cursor;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.rss.RSSFeed;
import net.zenlavio.mypod.rss.RSSUtil;

public class EditUtil {
	FeedDbUtil fu = new FeedDbUtil();
	
	/**
	 * Returns the first feed whose url equals the given feed's url, with its tags loaded, or null
	 * when none matches; a null url is searched as the text "null".
	 */
	public FeedDb checkFeedByURL(FeedsDbAdapter mDbHelper, FeedDb feed) {
		FeedDb result = null;
		//quotes in the url are doubled so they stay inside the literal
		Cursor feedCursor = mDbHelper.fetchFeed(-1, "url=\"" + String.valueOf(feed.url).replace("\"", "\"\"") +"\"");
		if (feedCursor.getCount() > 0){
			feedCursor.moveToFirst();
			result =  mDbHelper.fillFeed(feedCursor);
			mDbHelper.fillFeedTags(result);
		}
		feedCursor.close();
		return result;
	}
	
	/**
	 * Sets default values in the feed object
	 * @param feed
	 */
	public void setFeedDefaults(FeedDb feed) {
		if (feed.updInterval == 0){
			feed.updInterval = 72;
		}
		feed.type = "rss";
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_DLPWRCHK, true));
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_DLWIFICHK, true));
		if (feed.url == null || "".equals(feed.url)){
			feed.url = "http://";
		}
	}

	public void genFeedDirectory(FeedDb feed) {
		//create the directory name
		if (feed.url != null && feed.url.length() > ("http://".length() + 1)){
			String dir = feed.url.substring("http://".length());
			if(dir.indexOf("feeds.feedburner.com") == 0){
				dir = dir.substring("feeds.feedburner.com".length() + 1).trim();
			}
			
			dir = replaceBadCharsForFilename(dir);
			
			feed.directory = dir;
		}
	}

	static public String replaceBadCharsForFilename(String dir) {
		// Matches backslashes, non-word characters and whitespace, so everything but letters,
		// digits and underscores becomes "_", e.g. "a.b/c d" gives "a_b_c_d".
		String replaceRE = "[\\\\\\W\\\\\\s]";
		dir = dir.replaceAll(replaceRE, "_");
		return dir;
	}
	
	public void checkFeed(FeedDb feed) throws Exception {
		RSSFeed rf = new RSSFeed();
		RSSUtil ru = new RSSUtil();
		
		ru.setMaxItems(0);
		
		ru.setFeed(rf);
		
		rf = ru.getFeed(feed);
		
		if (rf == null){
			throw new Exception("Feed not parsed or loaded");
		}
		
		if (rf != null && rf.title != null)
			updateFeedFromRSS(feed, rf);
	}
	
	public void updateFeedFromRSS(FeedDb feed, RSSFeed rssFeed) {
		feed.title = rssFeed.title;
		feed.description  = rssFeed.description;
		feed.type = rssFeed.type;
		feed.link = rssFeed.link;
		feed.setOwner(rssFeed.owner);
		feed.email = rssFeed.email;
		
		if (rssFeed.img != null) {
			feed.imgUrl = rssFeed.img.url;	
		}
		
		fu.updateLatest(feed, rssFeed);
	}

	
}

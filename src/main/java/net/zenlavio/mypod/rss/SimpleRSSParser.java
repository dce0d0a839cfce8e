/*
 * Turns an RSS document held in a StringBuffer into an RSSFeed by cutting tag ranges out of the
 * text with the inherited SimpleParser helpers, without building an XML tree. parse first isolates
 * the channel header and reads feed-level fields only from that slice. It then walks every <item>
 * block and fills one RSSItem for each, taking enclosures from <enclosure> and <media:content>.
 * Results build up in the feed field, which setFeed can replace and getFeed exposes, so set the
 * item limit and the cancel listener before calling parse.
 */
package net.zenlavio.mypod.rss;

import java.util.ArrayList;

import net.zenlavio.mypod.util.OnCancelledListener;

public class SimpleRSSParser extends SimpleParser
{
	/**
	 * Item cap: -1 means no limit, and 0 stops before the first item.
	 */
	int maxItems = -1;
	RSSFeed feed = new RSSFeed();
	OnCancelledListener onCancelledListener = null;
	private StringBuffer content;
	
	SimpleRSSParser(StringBuffer content)
	{
		this.content = content;
	}
	
	@Override
	public RSSFeed parse() throws Exception 
	{
		feed.type = "rss";
		// The header ends at the first <item> and falls back to "</channel>". This matters because
		// items carry their own <title>, <link> and <pubDate>, and the first match would otherwise
		// come from an item.
		StringBuffer header = getTagsContentSingle(content,"<channel","<item>",true);
		if (header == null)
		{
			header = getTagsContentSingle(content,"<channel","</channel>",true);
			if (header == null)
			{
				throw new Exception("Invalid rss feed");
			}
		}
		
		feed.title = removeCDATA(getTagsContentSingle(header, "<title>","</title>",true));
		feed.description = removeCDATA(getTagsContentSingle(header,"<description>","</description>",true));
		feed.isummary = removeCDATA(getTagsContentSingle(header,"<itunes:summary>","</itunes:summary>",true));
		
		

		feed.link = removeCDATA(getTagsContentSingle(header,"<link>","</link>",true));
		StringBuffer imageData = getTagsContentSingle(header,"<image>","</image>",true);
		if (imageData != null)
		{
			RSSImage rssImg = new RSSImage();
			feed.img = rssImg;
			
			rssImg.link = removeCDATA(getTagsContentSingle(imageData,"<link>","</link>",true));
			rssImg.url = removeCDATA(getTagsContentSingle(imageData,"<url>","</url>",true));
			rssImg.title = removeCDATA(getTagsContentSingle(imageData,"<title>","</title>",true));
			
		}
		
		feed.pubdate = removeCDATA(getTagsContentSingle(header,"<pubDate>","</pubDate>",true));
		// lastBuildDate is used only when the cleaned channel pubDate is an empty string.
		if ("".equals(feed.pubdate)) feed.pubdate = removeCDATA(getTagsContentSingle(header,"<lastBuildDate>","</lastBuildDate>",true));
		
		StringBuffer ownerData = getTagsContentSingle(header,"<itunes:owner>","</itunes:owner>",true);
		if (ownerData != null)
		{
			feed.email = removeCDATA(getTagsContentSingle(ownerData,"<itunes:email>","</itunes:email>",true));
			feed.owner = removeCDATA(getTagsContentSingle(ownerData,"<itunes:name>","</itunes:name>",true));
		}
		// itunes:author stands in for the email whenever no email came from an itunes:owner block.
		if (feed.email == null)
		{
			feed.email = removeCDATA(getTagsContentSingle(header,"<itunes:author>","</itunes:author>",true));
		}
		
		ArrayList<StringBuffer> itemsData = getTagsContent(content,"<item>","</item>",true);
		for(StringBuffer itemData : itemsData)
		{
			// Because && binds tighter than ||, this reads as (limit reached) or (cancelled). With
			// maxItems 2, the third pass sees two items and throws FinishedException. The items
			// already added stay in feed and can be read through getFeed.
			if ((maxItems > -1) && (feed.getAllItems().size() >= maxItems) || ((onCancelledListener != null) && onCancelledListener.isCancelled()))
			{
				throw new FinishedException();
			}
			
			RSSItem rssItem = new RSSItem();
			// The item joins the feed before its fields are filled, so an exception below still
			// leaves a partly filled item in the feed.
			feed.addItem(rssItem);
			
			rssItem.title = removeCDATA(getTagsContentSingle(itemData,"<title>","</title>",true));
			rssItem.description = removeCDATA(getTagsContentSingle(itemData,"<description>","</description>",true));
			rssItem.contentEncoded = removeCDATA(getTagsContentSingle(itemData,"<content:encoded>","</content:encoded>",true));
			rssItem.isummary = removeCDATA(getTagsContentSingle(itemData,"<itunes:summary>","</itunes:summary>",true));

			
			// Only one <enclosure> per item is read, and it is kept only when it has a url
			// attribute.
			StringBuffer enclosureData = getTagsContentSingle(itemData,"<enclosure","/>",false);
			if (enclosureData != null)
			{
				RSSEnclosure rssEnc = new RSSEnclosure();
				rssEnc.url = getAttribute(enclosureData,"url");
				if (rssEnc.url != null)
				{
				    rssItem.enclosures.add(rssEnc);
					rssEnc.length = getAttribute(enclosureData,"length");
					rssEnc.type= getAttribute(enclosureData,"type");
				}
			}
			

			rssItem.pubdate = removeCDATA(getTagsContentSingle(itemData,"<pubDate>","</pubDate>",true));
			
			rssItem.duration = removeCDATA(getTagsContentSingle(itemData,"<itunes:duration>","</itunes:duration>",true));
			rssItem.explicit =removeCDATA(getTagsContentSingle(itemData,"<itunes:explicit>","</itunes:explicit>",true)  );
			rssItem.keywords = removeCDATA(getTagsContentSingle(itemData,"<itunes:keywords>","</itunes:keywords>",true));
			
			
			// Every <media:content> tag with a url becomes one more enclosure. Its length comes
			// from the fileSize attribute instead of length.
			ArrayList<StringBuffer> mediasData = getTagsContent(itemData,"<media:content",">",false);
			for(StringBuffer mediaData : mediasData)
			{
				RSSEnclosure rssEnc = new RSSEnclosure();
				rssEnc.url = getAttribute(mediaData,"url");
				if (rssEnc.url != null)
				{
				    rssItem.enclosures.add(rssEnc);
					rssEnc.length = getAttribute(mediaData,"fileSize");
					rssEnc.type= getAttribute(mediaData,"type");	
					rssEnc.duration= getAttribute(mediaData,"duration");
				}
			}
		}
		
		return feed;	
	}
	
	
	
	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	public RSSFeed getFeed() {
		return feed;
	}


	public void setFeed(RSSFeed feed) {
		this.feed = feed;
	}
	
	public OnCancelledListener getOnCancelledListener() {
		return onCancelledListener;
	}

	public void setOnCancelledListener(OnCancelledListener onCancelledListener) {
		this.onCancelledListener = onCancelledListener;
	}


}

/*
 * Extracts an Atom feed from its raw text by string matching rather than XML parsing. The header,
 * the text from "<feed" to the first "<entry>", supplies title, subtitle, alternate link, image,
 * date and author. Each "<entry>" block in the whole content then becomes an RSSItem with its
 * content, enclosure link, date and iTunes fields. The item limit and cancellation stop the loop
 * by throwing FinishedException, which RSSUtil catches to keep the partial feed from getFeed.
 */
package net.zenlavio.mypod.rss;

import java.util.ArrayList;

import net.zenlavio.mypod.util.OnCancelledListener;

public class SimpleAtomParser extends SimpleParser
{	
	
	int maxItems = -1;
	/**
	 * Replaced by setFeed when a caller passes its own feed, so parse then fills and overwrites
	 * that object.
	 */
	RSSFeed feed = new RSSFeed();
	
	OnCancelledListener onCancelledListener = null;
	private StringBuffer content;
	
	SimpleAtomParser( StringBuffer content ){
		this.content = content;
	}
	
	public OnCancelledListener getOnCancelledListener()
	{
		return onCancelledListener;
	}

	public void setOnCancelledListener(OnCancelledListener onCancelledListener)
	{
		this.onCancelledListener = onCancelledListener;
	}
	
	@Override
	public RSSFeed parse() throws Exception{
		StringBuffer descContent = null;
		StringBuffer fieldBuffer = null;
		feed.type = "atom";
		
		// With no "<entry>" at all the header cannot be cut out, and the feed is rejected.
		StringBuffer xml = getTagsContentSingle(content, "<feed", "<entry>", true);
		
		if( xml == null )
		{
			throw new Exception("Invalid atom feed");
		}
		
		//TODO: Need to support ids in tags
		fieldBuffer = getTagsContentSingle(xml, "<title", "</title>", false); 
		feed.title = removeCDATA(getTagsContentSingle(fieldBuffer, ">", "</title>", true)); 	
		
		fieldBuffer = getTagsContentSingle(xml, "<subtitle", "</subtitle>", false); 
		descContent = getTagsContentSingle(fieldBuffer, ">", "</subtitle>", true); 
		// getAttribute returns "" for a missing subtitle, so this check cannot hit null. Escaped
		// HTML without CDATA is unescaped; anything else only loses a CDATA wrapper.
		if( getAttribute(fieldBuffer, "type").equals("html") && ( fieldBuffer.indexOf("<![CDATA[") == -1 )  )
		{
			convertHTMLTags(descContent);
			feed.description = descContent.toString();			
		}else{
			feed.description = removeCDATA(descContent);						
		}			
		
		// Matches only this exact spelling of a self-closing alternate link; any other attribute
		// order leaves link as "".
		StringBuffer linkData = getTagsContentSingle(xml, "<link rel=\"alternate\"", "/>", false);		
		feed.link = getAttribute(linkData, "href");

		
		//TODO: Need to support internal CDATA
		StringBuffer imageData = getTagsContentSingle(xml, "<image>", "</image>", true);
		if( imageData != null )
		{
			RSSImage rssImg = new RSSImage();
			feed.img = rssImg;
			
			rssImg.link = removeCDATA( getTagsContentSingle(imageData, "<link>", "</link>", true) );
			rssImg.url = removeCDATA( getTagsContentSingle(imageData, "<url>", "</url>", true) );
			rssImg.title = removeCDATA( getTagsContentSingle(imageData, "<title>", "</title>", true) );
		}
		
		// Searched in the header only, so a header without <published> falls back to its own
		// <updated> date.
		feed.pubdate = removeCDATA( getTagsContentSingle(xml, "<published>", "</published>", true) );
		if( "".equals(feed.pubdate) )
		{
			feed.pubdate = removeCDATA( getTagsContentSingle(xml, "<updated>", "</updated>", true) );			
		}
		
		StringBuffer ownerData = getTagsContentSingle(xml, "<author>", "</author>", true); 
		
		if( ownerData != null )
		{
			feed.email = removeCDATA( getTagsContentSingle(ownerData, "<email>", "</email>", true) );
			feed.owner = removeCDATA( getTagsContentSingle(ownerData, "<name>", "</name>", true) );
		}
		
		// removeCDATA never returns null, so this runs only when the header had no <author> block
		// and email was still unset; the fallback stores <itunes:author> in email.
		if( feed.email == null )
		{
			feed.email = removeCDATA( getTagsContentSingle(xml, "<itunes:author>", "</itunes:author>", true) );
			
		}		
		
		// Entries are cut from the whole content, not from the header.
		ArrayList<StringBuffer> items = getTagsContent(content, "<entry>", "</entry>", true);		
		
		for (StringBuffer itemData:items)
		{		
			// The limit counts items already in the feed, so with maxItems 3 the fourth entry
			// throws before it is added.
			if((maxItems > -1 && feed.getAllItems().size() >= maxItems ) ||
				( onCancelledListener != null && onCancelledListener.isCancelled() ) )
			{
				throw new FinishedException();
			}		
			
			RSSItem rssItem  = new RSSItem();			
			feed.addItem(rssItem);
			
			//TODO: Need to support ids in tags
			fieldBuffer = getTagsContentSingle(itemData, "<title", "</title>", false); 
			rssItem.title = removeCDATA(getTagsContentSingle(fieldBuffer, ">", "</title>", true)); 	
			
			fieldBuffer = getTagsContentSingle(itemData, "<content", "</content>", false); 
			descContent = getTagsContentSingle(fieldBuffer, ">", "</content>", true); 
			if( getAttribute(fieldBuffer, "type").equals("html") && ( fieldBuffer.indexOf("<![CDATA[") == -1 )  )
			{
				convertHTMLTags(descContent);
				rssItem.description = descContent.toString();			
			}else{
				rssItem.description = removeCDATA(descContent);						
			}			
			
			// Only the first enclosure link of an entry is kept, and its duration is fixed at "0".
			StringBuffer enclosureData = getTagsContentSingle(itemData, "<link rel=\"enclosure\"", "/>", false);
			if( enclosureData != null)
			{				
				RSSEnclosure rssEnc = new RSSEnclosure();
				rssItem.enclosures.add(rssEnc);
				rssEnc.length = getAttribute(enclosureData, "length");
				rssEnc.url = getAttribute(enclosureData, "href");
				rssEnc.type = getAttribute(enclosureData, "type");
				rssEnc.duration = "0";
			}

			// Unlike the header, entries have no fallback to <updated>.
			rssItem.pubdate = removeCDATA( getTagsContentSingle(itemData, "<published>", "</published>", true) );
			rssItem.duration = removeCDATA( getTagsContentSingle(itemData, "<itunes:duration>", "</itunes:duration>", true) );
			rssItem.explicit = removeCDATA( getTagsContentSingle(itemData, "<itunes:explicit>", "</itunes:explicit>", true) );
			rssItem.keywords = removeCDATA( getTagsContentSingle(itemData, "<itunes:keywords>", "</itunes:keywords>", true) );			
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
	
}

/*
 * Builds a minimal RSSFeed of type "html" by scanning the text of a web page. It takes the page
 * title, the content of the first meta tag named description, an icon URL from link rel "icon" or
 * "shortcut icon", and the href of an alternate link of type application/rss+xml, which becomes
 * the feed link.
 */
package net.zenlavio.mypod.rss;

import java.util.ArrayList;

public class WebParser extends SimpleParser  
{
		private StringBuffer content;

		WebParser(StringBuffer content)
		{
			this.content = content;
		}
		
		@Override
		public RSSFeed parse() throws Exception 
		{
			RSSFeed rf = new RSSFeed();
			rf.type = "html";
			
			rf.title=  removeCDATA(getTagsContentSingle(content, "<title>","</title>",true));
			StringBuffer title = new StringBuffer(rf.title);
			convertHTMLTags(title);
			rf.title = title.toString().trim();
			
			
			ArrayList<StringBuffer> metasData = getTagsContent(content, "<meta", ">",true);
			for (int i = 0; i < metasData.size(); i++)
			{
				String name = getAttribute(metasData.get(i),"name");
				if ((name != null) && name.toLowerCase().trim().equals("description"))
				{
					StringBuffer s = new StringBuffer(getAttribute(metasData.get(i),"content"));
					convertHTMLTags(s);
					rf.description = s.toString();
					break;
				}
			}
			
			// The image object is always created, so callers get a non-null img whose url stays
			// unset when the page declares no icon.
			rf.img = new RSSImage();
			
			ArrayList<StringBuffer> linksData = getTagsContent(content, "<link", ">",true);
			// This loop has no break, so when several icon or RSS links appear, the last matching
			// one wins.
			for (int i = 0; i < linksData.size(); i++)
			{
				String name = getAttribute(linksData.get(i),"rel");
				if ((name != null) && (name.toLowerCase().trim().equals("shortcut icon") || name.toLowerCase().trim().equals("icon")))
				{
					StringBuffer s = new StringBuffer(getAttribute(linksData.get(i),"href"));
					rf.img.url = s.toString();
				}
				if ((name != null) && (name.toLowerCase().trim().equals("alternate")))
				{
					String type = getAttribute(linksData.get(i),"type");
					if ("application/rss+xml".equals(type))
					{
						StringBuffer s = new StringBuffer(getAttribute(linksData.get(i),"href"));
						rf.link= s.toString();
					}
				}
			}
			
		return rf;
		}
}

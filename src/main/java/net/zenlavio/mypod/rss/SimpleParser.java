/*
 * Base for the string-matching feed parsers: finds text between literal start and end markers,
 * reads quoted attributes, strips CDATA wrappers and unescapes a few HTML entities, with no XML
 * parsing. Subclasses implement parse on top of these helpers.
 */
package net.zenlavio.mypod.rss;

import java.util.ArrayList;

public abstract class SimpleParser 
{
	private static final String CDATA_END = "]]>";
	protected static final String CDATA_START = "<![CDATA[";
	
	public abstract RSSFeed parse() throws Exception;
	
	/**
	 * Returns the first match, or null when there is none.
	 */
	public StringBuffer getTagsContentSingle(StringBuffer xmldata, String start, String end, boolean insideOnly)
	{
		ArrayList<StringBuffer> buffer = getTagsContent(xmldata, start, end, insideOnly); 
		return ( buffer.size() > 0 ? buffer.get(0) : null );		
	}
	
	/**
	 * Collects every start-to-end span in order, with or without the markers; for
	 * "<b>1</b><b>2</b>" with "<b>", "</b>" and insideOnly it returns "1" and "2". The next search
	 * starts one character after the previous start, not after its end. An exception stops the
	 * scan and keeps what was already found.
	 */
	public ArrayList<StringBuffer> getTagsContent(StringBuffer xmldata, String start, String end, boolean insideOnly)
	{
		ArrayList<StringBuffer> buffer = new ArrayList<StringBuffer>();
		if( xmldata != null)
		{
			try
			{
				int startPos;
				int endPos;
				startPos = xmldata.indexOf(start, 0);
				endPos = xmldata.indexOf(end, startPos);
				
				while(startPos > -1 &&  endPos > -1)
				{
					if( insideOnly )
					{					
						buffer.add(new StringBuffer (xmldata.substring(start.length()+startPos, endPos)));
					}
					else
					{
						buffer.add(new StringBuffer (xmldata.substring(startPos, end.length()+endPos)));						
					}

					startPos = xmldata.indexOf(start, startPos+1);
					endPos = xmldata.indexOf(end, startPos);
				}
			}
			catch ( Exception e )
			{				
			}
		}
		return buffer;
	}
	
	/**
	 * Finds the first name=" text, then name=', anywhere in the buffer, and returns the value up
	 * to the matching quote or to the end of the buffer; a null buffer or no match gives "".
	 */
	public String getAttribute(StringBuffer buffer, String attName)
	{
		if( buffer == null )
		{
			return "";
		}
		// Starts with "att="
		String attStartStr = attName + "=\"";
		int start = buffer.indexOf(attStartStr);
		if( start > -1)
		{
			//Found
			int end = buffer.indexOf("\"", start + attStartStr.length());
			if( end == -1 ) { end = buffer.length(); }
			return buffer.substring(start + attStartStr.length(), end);
		}else if( start == -1)
		{
			// Try with a "att='"
			attStartStr = attName + "='";
			start = buffer.indexOf(attStartStr);
			if( start > -1)
			{
				//Found
				int end = buffer.indexOf("'", start + attStartStr.length());
				if( end == -1 ) { end = buffer.length(); }
				return buffer.substring(start + attStartStr.length(), end);
			}
			else
			{
				return "";
			}
		}else
		{
			return "";
		}
	}
	

	/**
	 * A value starting with the CDATA marker loses it and its last three characters, so
	 * "<![CDATA[Hi]]>" becomes "Hi"; null becomes "".
	 */
	public String removeCDATA(StringBuffer s)
	{
		if ( s!= null && 
			 s.indexOf(CDATA_START) == 0)
		{
			return s.substring(CDATA_START.length(), s.length()-CDATA_END.length() );
		}
		else if ( s == null )
		{
			return "";
		}
		else
		{
			return s.toString();
		}		
	}

	public void convertHTMLTags(StringBuffer buf)
	{
		doReplace(buf, "&gt;", ">");
		doReplace(buf, "&lt;", "<");
		doReplace(buf, "&amp;", "&");
		doReplace(buf, "&nbsp;", " ");
		doReplace(buf, "&8217;", "'");			
	}
	
	/**
	 * The search restarts from the start after each replacement, so a target containing the source
	 * would never finish. Order matters: "&amp;lt;" becomes "&lt;" and stays so.
	 */
	public void doReplace(StringBuffer s, String src, String tgt)
	{
		// A null target deletes every occurrence.
		if( tgt == null )
		{
			tgt = "";
		}
		if( tgt.indexOf(src) > -1 )
		{
			//Replacing would never terminate
		}
		else
		{
			int pos = s.indexOf(src);
			while( pos > -1)
			{
				s.replace(pos, pos+src.length(), tgt );
				pos = s.indexOf(src);
			}
		}
	}

	

}

/*
 * SAX handler that turns a subscription-list XML document into FeedDb entries. Each object element
 * outside the categories list starts a feed. String children named id and title fill its url and
 * title from the collected text, and the feed is kept at the object's end only if it has a url.
 * startDocument() creates the result vector, so getFeeds() returns null before any parse has
 * started.
 */
package net.zenlavio.mypod.google_reader;

import java.util.HashMap;
import java.util.Vector;

import net.zenlavio.db.FeedDb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleReaderHandler extends DefaultHandler {

	
	 Vector <FeedDb> feeds;
	 HashMap <String,String> lastAttributes;
	 /**
	  * Reset at each start tag, so at an end tag it holds the text that followed the most recently
	  * opened element.
	  */
	 StringBuffer charBuffer;
	 FeedDb currentFeed;
	 /**
	  * Set when a list named categories opens; while it is true, objects and strings are ignored
	  * until the next list end tag clears it.
	  */
	 boolean inCategories = false;
	
	public GoogleReaderHandler() {
		super();
	}


	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		charBuffer.append(new String(ch,start,length));
	}


	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}


	@Override
	public void startDocument() throws SAXException {
		feeds = new Vector <FeedDb>();
		super.startDocument();
	}

	/**
	 * Copies the attributes into a map by local name, because a SAX Attributes object is only
	 * valid during its startElement call.
	 */
	private HashMap<String,String> saveAtts(Attributes at){
		HashMap<String,String> ret = new HashMap <String,String>();
		for(int i=0;i< at.getLength();i++){
			ret.put(at.getLocalName(i), at.getValue(i));
		}
		return ret;
	}


	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		charBuffer = new StringBuffer();
		lastAttributes = saveAtts(attributes);
		if(localName.equals("list")){
		    String value = lastAttributes.get("name");
		    if("categories".equals(value)){
		    	inCategories = true;
		    }
		}
		if(localName.equals("object") && !inCategories){
			currentFeed = new FeedDb();
		}
	}


	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		if(!inCategories){
			if(localName.equals("object")){
				// Objects without a url are dropped, and currentFeed then stays set until the next
				// object start replaces it.
				if(currentFeed!= null && currentFeed.url != null){
					feeds.add(currentFeed);
					currentFeed = null;
				}
			}else if(localName.equals("string")){
			    String value = lastAttributes.get("name");
			    if("id".equals(value)){
			    	try{
			    		// Drops the first five characters, the length of feed/, without checking
			    		// them; for example, feed/abc gives abc. A shorter id throws inside the
			    		// try and leaves url unset, so the object is dropped.
			    		currentFeed.url = charBuffer.toString().trim().substring("feed/".length());
			    	}catch(Exception e){
			    		
			    	}
			    }else if("title".equals(value)){
			    	// Takes the trimmed text, so surrounding whitespace in the XML is not kept.
			    	currentFeed.title = charBuffer.toString().trim();
			    }
	
			}
		}else{
			if(localName.equals("list")){
				inCategories = false;
			    if(localName.equals("string")){
				    String value = lastAttributes.get("name");
				    if("label".equals(value)){
				    	
				    }
		
				}
			}

		}
		
		
	}


	public Vector<FeedDb> getFeeds() {
		return feeds;
	}


	public void setFeeds(Vector<FeedDb> feeds) {
		this.feeds = feeds;
	}



	
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		super.startPrefixMapping(prefix, uri);
	}

	
}

/*
 * SAX handler that restores a full backup: each outline element becomes a FeedDb appended to feeds
 * in document order. Attribute names such as lastURL, username, flags and numKeep match the keys
 * OPMLExport puts into its full-backup items. Nesting is ignored, so outlines inside folders come
 * out as one flat list. Parsing fills only feeds, never root or title, and getFeeds is read once
 * parsing has finished.
 */
package net.zenlavio.mypod.opml;

import java.util.Vector;

import net.zenlavio.db.FeedDb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OPMLBackupHandler extends DefaultHandler {
	
	OPMLBean root = new OPMLBean();
	Vector<FeedDb> feeds = new Vector<FeedDb>();
	String title = null;
	StringBuffer characterData;
	
	public OPMLBackupHandler()
	{        
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		
		super.endDocument();
	}
	
	public Vector<FeedDb> getFeeds() {
		return feeds;
	}

	public void setFeeds(OPMLBean root) {
		this.root = root;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {


	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
         // Matches on localName, which SAX fills in only when the parser is namespace-aware.
         if ( localName.equals("outline")) {
             //Create a new FeedDb and store all the information we got from the XML
        	 FeedDb feed = new FeedDb();
        	 // A missing attribute yields null, so any of these string fields can be null.
        	 feed.url = attributes.getValue("xmlUrl");
        	 feed.imgUrl = attributes.getValue("imageHref");
        	 feed.link = attributes.getValue("htmlUrl");
        	 feed.title = attributes.getValue("title");
        	 feed.type = attributes.getValue("type");        	 
        	 
        	 feed.setLatestURL(attributes.getValue("lastURL"));
        	 feed.setUsername(attributes.getValue("username"));
        	 feed.setPassword(attributes.getValue("password"));
        	 
        	 // A missing or non-numeric value falls back to a default: flags 0, updInterval 72,
        	 // and maxItems, numKeep and rating -1.
        	 feed.flags = getIntAttr(attributes, "flags",0);
        	 feed.updInterval = getIntAttr(attributes, "updInterval",72);
        	 feed.maxItems = getIntAttr(attributes, "maxItems",-1);
        	 feed.numKeep = getIntAttr(attributes, "numKeep",-1);
        	 feed.maxItems = getIntAttr(attributes, "maxItems",-1);
        	 
        	 feed.directory = attributes.getValue("directory");
        	 feed.rating = getFloatAttr(attributes,  "rating", -1f);
        	 
             feeds.add(feed);
         }
	}
	
	 /**
	  * A missing attribute makes parseInt throw, and the catch swallows it and keeps the default.
	  * For example, flags="abc" gives 0, and a missing updInterval gives 72.
	  */
	 private int getIntAttr(Attributes attributes, String attr, int defaultValue){	 
		 int retVal = defaultValue;
		 try{
        	 retVal = Integer.parseInt(attributes.getValue(attr));
        	}catch (Exception e){}
        	
	    return retVal;
	}
	
	/**
	 * Same fallback for floats: rating="3.5" gives 3.5f, while an absent rating gives -1f.
	 */
	private float getFloatAttr(Attributes attributes, String attr, float defaultValue){	 
		 float retVal = defaultValue;
		 try{
       	 retVal = Float.parseFloat(attributes.getValue(attr));
       	}catch (Exception e){}
       	
	    return retVal;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {        
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		super.startPrefixMapping(prefix, uri);
	}

}//end class

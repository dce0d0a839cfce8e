/*
 * SAX handler that builds a tree of OPMLBean from nested outline elements and records the text of
 * the title element. A stack holds the path from root to the current outline: startDocument pushes
 * root, each outline start adds a bean as a child of the stack top and pushes it, and each outline
 * end pops it. After parsing, getFeeds returns root, whose children are the top-level outlines,
 * and getTitle returns the captured title.
 */
package net.zenlavio.mypod.opml;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OPMLHandler extends DefaultHandler {
	
	OPMLBean root = new OPMLBean();
	Vector<OPMLBean> stack = new Vector<OPMLBean>();
	String title = null;
	StringBuffer characterData;
	
	public OPMLHandler()
	{        
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
            // Text may arrive in several chunks, so it is appended. startElement resets the
            // buffer, so it holds the text that followed the most recently opened element.
            characterData.append(new String(ch, start, length));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		
		super.endDocument();
	}
	
	public OPMLBean getFeeds() {
		return root;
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
        stack.add(root);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
         characterData = new StringBuffer();
         if ( localName.equals("outline")) {
             //Create a new OPMLBean and store all the information we got from the XML
        	 OPMLBean feed = new OPMLBean();
             		// The URL is looked up in the order xmlUrl, URL, url, and the title falls back
             		// to text. For example, an outline with text="News" and url="x" but no xmlUrl
             		// or title gets title "News" and url "x".
             		feed.url = attributes.getValue("xmlUrl");
             		if ( feed.url == null ) feed.url = attributes.getValue("URL");
             		if ( feed.url == null ) feed.url = attributes.getValue("url");
             		feed.link =  attributes.getValue("htmlUrl");
             		feed.title =  attributes.getValue("title");
             		if ( feed.title == null ) feed.title = attributes.getValue("text");
             		feed.type =  attributes.getValue("type");        	 
                     // Outlines without a URL, such as folders, are still added, and the outlines
                     // nested in them become their children.
                     stack.get(stack.size()-1).children.add(feed);    
                     stack.add(feed);
         }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {        
         if ( localName.equals("title")){
             title = characterData.toString();
         }
         if ( localName.equals("outline")) {
        	 // Popping only at an outline end keeps the stack in step with outline nesting.
        	 stack.remove(stack.size()-1);
         }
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

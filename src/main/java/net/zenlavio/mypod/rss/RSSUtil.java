/*
 * Fetches a podcast feed over HTTP or reads it from a file, uses its first bytes to decide whether
 * it is RSS, Atom or something else, and hands it to a matching parser. For a URL, openHTTPStream
 * opens the response and streamFeedFromInput copies it on a background thread into testFile,
 * blocking until the copy ends; detectFeedType then reads the file's prefix to set detectedFeed
 * and detectedEncoding. RSS declared as utf-8 goes through a SAX parse, and any failure there
 * falls back to the string-based SimpleRSSParser. Atom and other content are read whole and go to
 * SimpleAtomParser or WebParser. The fields feed, detectedEncoding, detectedFeed, dlStarted and
 * cancelDownload carry state from one call to the next on the same instance.
 */
package net.zenlavio.mypod.rss;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.zenlavio.db.FeedDb;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.encrypt.Base64;
import net.zenlavio.mypod.util.OnCancelledListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSUtil
{	
	private static int BUFFFER_FIRST = 5000;	
	/**
	 * Set by detectFeedType to one of the FEED_TYPE constants; stays FEED_TYPE_UNKNOWN until that
	 * runs.
	 */
	public int detectedFeed = FEED_TYPE_UNKNOWN;
	/**
	 * Lower-cased charset name from the feed's XML declaration; readFeedFromInput decodes with it,
	 * and only "utf-8" is let into the SAX path. A prefix without a declaration leaves the
	 * previous value.
	 */
	public String detectedEncoding = "utf-8"; 
	/**
	 * Item limit handed to the SAX and simple RSS/Atom parsers; -1 means no limit, as
	 * SimpleAtomParser only checks it when it is above -1.
	 */
	private int maxItems = -1;	
	/**
	 * Last parsed feed, also given to the parsers through setFeed as the feed they start from.
	 */
	public RSSFeed feed;	
	
	OnCancelledListener onCancelledListener = null;

	
	/**
	 * Fixed temporary path that holds each downloaded feed: the background copy writes it,
	 * detection and the fallback parsers read it, and each branch of the URL path deletes it after
	 * use.
	 */
	File testFile = new File(Globals.DL_LOCATION_TMP, "tmp.xml");
	/**
	 * Set by the background copy only once its loop has ended; streamFeedFromInput polls it before
	 * opening testFile.
	 */
	boolean dlStarted = false;
	/**
	 * When true the copy loop stops after its current chunk; set after a successful SAX parse and
	 * cleared before the second fetch in getFeed.
	 */
	boolean cancelDownload = false;
	
	/**
	 * Fetches the feed at feeddb.url with the stored credentials. When the result is an HTML page
	 * that names a link, that link is fetched instead and written back into feeddb.url, so the
	 * caller's record changes. Returns null on any failure except a 401 response, which is
	 * rethrown as a RuntimeException with message "401" so callers can tell an authentication
	 * failure apart.
	 */
	public RSSFeed getFeed(FeedDb feeddb)
	{
		RSSFeed feed = null;
		try
		{
			String urlToRssFeed = feeddb.url;		
			URL url = new URL(urlToRssFeed);
			this.feed = detectAndParseFeed(url, feeddb.getUsername(),feeddb.getPassword());
			
			if( this.feed.type == "html" && ( this.feed.link != null && !"".equals(this.feed.link)) )
			{
				feeddb.url = this.feed.link;
				url = new URL(feeddb.url);
				// A successful RSS parse on the first fetch leaves cancelDownload set, which would
				// stop the next copy at once, so both flags are cleared here.
				this.dlStarted = false;
				this.cancelDownload = false;				
				this.feed = detectAndParseFeed(url, feeddb.getUsername(),feeddb.getPassword());
			}
			// Resolves the image address against the URL first asked for, not the followed link.
			getHTMLImgUrl(urlToRssFeed);
			
			// Reversal works in place on the list getAllItems returns.
			if ( feeddb.getFlag(FeedDb.FLAG_MASK_REVERSE_ORDER) == true )
			{
				if( this.feed.getAllItems() != null)
				{
					Collections.reverse(this.feed.getAllItems());
				}	
			}
			feed = this.feed;
		}
		catch (Exception e)
		{
			Log.e("MyPOD", "Could not get feed:" + feeddb.url, e );			
			if( "401".equals(e.getMessage()) )
			{
				//signal the authentication failure to the caller
				throw new RuntimeException("401");
			}
		}
		return feed;
	}
	
	private void getHTMLImgUrl(String urlToRssFeed)
	{
		if( this.feed != null &&
		   "html".equals(this.feed.type) &&
		   this.feed.img != null
		  )
		{			
			int domIndex = urlToRssFeed.indexOf("/", 9);
			String domain = urlToRssFeed;
			if( domIndex > -1)
			{
				domain = urlToRssFeed.substring(0, domIndex);
			}	
			
			if( "".equals(this.feed.img.url))
			{
				this.feed.img.url = domain + "/favicon.ico";
			} 
			else
			if( this.feed.img.url.indexOf(domain) != 0 )
			{
				String base = urlToRssFeed.substring(0, urlToRssFeed.lastIndexOf("/"));
				if( this.feed.img.url.indexOf("/") == 0)
				{
					//Absolute path
					this.feed.img.url = domain + this.feed.img.url;
				}
				else
				{
					//Relative path
					this.feed.img.url = base + "/" + this.feed.img.url;
				}
			}	
			// A missing page link falls back to the requested URL.
			if( this.feed.link == null || "".equals(this.feed.link) )
			{
				this.feed.link = urlToRssFeed;
			}
		}
	}
	
	/**
	 * Parses a saved feed file; any exception or OutOfMemoryError yields null instead of being
	 * thrown.
	 */
	public RSSFeed getFeed(File f){
		RSSFeed feed = null;
		try 
		{
			feed = detectAndParseFeed(f);
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) 
        {
			System.gc();
        }
		return feed;
	}

	public static final int FEED_TYPE_RSS = 0;
	public static final int FEED_TYPE_ATOM = 1;
	public static final int FEED_TYPE_UNKNOWN = 2;
	
	
	/**
	 * Reads chunks of up to 1000 bytes until at least 1000 characters are buffered or the stream
	 * ends, decoding each chunk on its own as UTF-8. Returns null if reading fails.
	 */
	public StringBuffer readPrefixFeedFromInput(InputStream is) {
		//Only read the <channel... part of the feed 
		StringBuffer b = null;
		try
		{

			int read  = 0;			 
			b = new StringBuffer();
			byte[] charBuf = new byte[1000];
			while (  read > -1 && b.length() < 1000)
			{						
				read = is.read(charBuf, 0, 1000);
				if( (read > -1) )
				{
					b.append( new String(charBuf, 0, read, "utf-8") );
				}
			}
		}
        catch (UnsupportedEncodingException e) 
        {
        	b = null;
        } catch (IOException e) {
        	b = null;
		}
		
		return b;
	}
	
	/**
	 * Same dispatch as the URL variant but reads f directly: the prefix picks the parser,
	 * non-utf-8 or failing RSS drops to the simple RSS parser, and Atom and other content are read
	 * whole.
	 */
	public RSSFeed detectAndParseFeed(File f) throws Exception{
		RSSFeed feed = null;
		StringBuffer s1 = readPrefixFeedFromInput ( new FileInputStream(f) );
		detectFeedType(s1);
		if ( this.detectedFeed == FEED_TYPE_RSS ){
			try
			{
				// The thrown exception only jumps into the catch below, where the file is reread
				// with detectedEncoding.
				if (!detectedEncoding.equals("utf-8")){
					//Only utf-8 feeds go through the full parser
					throw new Exception();
				}			
				FileReader fr = new FileReader( f );
				feed =  getRSSFeed(fr);
				fr.close();
			}
			catch( Exception e)
			{
				Log.e("MyPOD", "feed error", e);						
				FileInputStream fis = new FileInputStream( f );
				StringBuffer s = readFeedFromInput(fis);
				fis.close();
				feed =  getRSSFeedSimple(s);
			}					

		}else if( this.detectedFeed == FEED_TYPE_ATOM ){
			FileInputStream fis = new FileInputStream( f );
			StringBuffer s = readFeedFromInput(fis);
			fis.close();
			feed =  getAtomFeed(s);
		}else{
			FileInputStream fis = new FileInputStream( f );
			StringBuffer s = readFeedFromInput(fis);
			fis.close();
			feed =  getWebFeedSimple(s);
		}
		return feed;
	}
	
	/**
	 * By the time streamFeedFromInput returns, the response is in testFile, so the prefix read and
	 * every fallback read the file, while fr is the reader over it that the SAX path uses.
	 */
	public RSSFeed detectAndParseFeed(URL url, String userName, String password) throws Exception{
		RSSFeed feed = null;
		InputStream inputStream = openHTTPStream(url, userName, password);
		
		Reader fr = streamFeedFromInput (inputStream);			
		StringBuffer s1 = readPrefixFeedFromInput ( new FileInputStream(testFile) );
		detectFeedType(s1);
		if ( this.detectedFeed == FEED_TYPE_RSS ){
			try
			{
				if (!detectedEncoding.equals("utf-8")){
					//Only utf-8 feeds go through the full parser
					throw new Exception();
				}						

				feed =  getRSSFeed(fr);
				
				// Stops the copy if it is still running after the three-minute wait; otherwise the
				// copy has already ended and the flag stays set for later calls.
				cancelDownload = true;
				//stop the background download
				fr.close();
				testFile.delete();
			}
			catch( Exception e)
			{
				// Reached for non-utf-8 RSS or any SAX failure; the file is reread in full with
				// detectedEncoding and parsed by string matching.
				Log.e("MyPOD", e.getMessage() + ":" + e.getClass().getName(), e);
				FileInputStream fis = new FileInputStream( testFile );
				StringBuffer s = readFeedFromInput(fis);
				Log.d("MyPOD", "detectAndParseFeed: read from input: " + s.length());
				fis.close();
				testFile.delete();
				feed =  getRSSFeedSimple(s);

			}					

		}else if( this.detectedFeed == FEED_TYPE_ATOM ){
			FileInputStream fis = new FileInputStream( testFile );
			StringBuffer s = readFeedFromInput(fis);
			fis.close();
			testFile.delete();
			feed =  getAtomFeed(s);
		}else{
			FileInputStream fis = new FileInputStream( testFile );
			StringBuffer s = readFeedFromInput(fis);
			fis.close();
			testFile.delete();
			feed =  getWebFeedSimple(s);
		}
		return feed;
	}

	/**
	 * Sends a GET with HTTP Basic authentication when a username is given, encoding
	 * "user:password" with the platform default charset before Base64. Only status 401 becomes an
	 * exception, with message "401"; any other status returns its body stream, which the copy
	 * thread in streamFeedFromInput closes.
	 */
	private InputStream openHTTPStream(URL url, String userName, String password) throws IOException, Exception {
		InputStream retVal = null;
		HttpClient httpClient = new DefaultHttpClient();
		URI uri = new URI(url.toString());
		
		HttpRequestBase hreq = new HttpGet(uri);
		if (  userName  != null && !"".equals(userName) ){
			hreq.addHeader( new BasicHeader( "Authorization", "Basic " +  Base64.encodeBytes((userName+":"+password).getBytes()) ) );
		}
		
		HttpResponse hres = httpClient.execute( hreq);
		InputStream is = hres.getEntity().getContent();		
		if (hres.getStatusLine().getStatusCode() == 401 ){
			//Some sort of authentication error
			throw new Exception("401");
		}
		retVal = is;
		return retVal;
	}
	
	public StringBuffer readFeedFromInput(InputStream is) {
		// Reads the whole stream into memory, decoding it with detectedEncoding.
		// Returns null on failure, and the stream is closed either way.
		System.gc();
		int read  = 0;			
		StringBuffer b = new StringBuffer(10*1024);
		try {
			StringWriter os = new StringWriter();
			// Decoding relies on detectedEncoding, so detectFeedType has to have run on this feed
			// first.
			Reader r = new InputStreamReader(is, detectedEncoding);
			char[] charBuf = new char[1000];
			while (  read > -1 )
			{						
				read = r.read(charBuf, 0, 1000);
				if( (read > -1) )
				{
					os.write( charBuf, 0, read );
				}
			}
			is.close();
			b = os.getBuffer();
			return b;
		}
        catch (UnsupportedEncodingException e) 
        {
        	Log.e("MyPOD", "UnsupportedEncodingException", e);
		} catch (IOException e) {
        	Log.e("MyPOD", "ioexception", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			Log.e("MyPOD", "OutOfMemoryError");
		}
        try
        {
        	is.close();
		} catch (IOException e) {
        	Log.e("MyPOD", "ioexception", e);
		}        			
		return null;
	}
	
	/**
	 * The thread copies the stream into testFile in 1000-byte chunks while this method polls
	 * dlStarted every 10 ms for up to three minutes. Because dlStarted is set only after the copy
	 * loop ends, the returned reader normally sees the complete file; after the time limit it
	 * opens whatever has been written so far. Returns null if testFile cannot be opened.
	 */
	public Reader streamFeedFromInput(final InputStream is) {
		//Download the stream to testFile on a background thread
		//and return a reader over that file
		
		FileReader retVal = null;
		try 
		{
			// Cleared before the thread starts, so a value left from a previous download cannot
			// end the wait early.
			dlStarted = false;

			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					System.gc();
					int read  = 0;	
					int pos = 0;
					try
					{
						FileOutputStream out = new FileOutputStream(testFile);											
						byte[] charBuf = new byte[1000];
						while (  read > -1 && !cancelDownload )
						{						
							read = is.read(charBuf, 0, 1000);
							if( (read > -1) )
							{
								out.write( charBuf , 0 , read  );
								out.flush();
								pos += read;
							}
						}
						// If reading or writing throws, this line is skipped and the caller waits
						// until the three-minute limit.
						dlStarted = true;
						is.close();
					}
			        catch (UnsupportedEncodingException e) 
			        {
			        	Log.e("MyPOD", "UnsupportedEncodingException", e);			        	
					} catch (IOException e) {
			        	Log.e("MyPOD", "ioexception", e);						
					} catch (OutOfMemoryError e) {
						System.gc();
						Log.e("MyPOD", "OutOfMemoryError");
					}        			
			        try
			        {
			        	is.close();
					} catch (IOException e) {
			        	Log.e("MyPOD", "ioexception", e);						
					}        			
				}
			};
			
			Thread t = new Thread(runnable);
			t.start();
			

			try {							
				long start = System.currentTimeMillis();
				while ( 
						dlStarted == false  &&
						( System.currentTimeMillis() - start < (1000*60*3) ) // 3 minutes  
					  )
				{
					Log.d("MyPOD", "wait - sleeping.." + dlStarted);
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
	        	Log.e("MyPOD", "Interrupted:" + e.getMessage(), e);
			}						
			retVal = new FileReader(testFile);
		} catch (FileNotFoundException e) {			
		}

		return retVal;
	}
	
	/**
	 * Pulls the charset from an XML declaration such as encoding="ISO-8859-1". The first double
	 * quote after "encoding" must sit fewer than 11 characters past its start (here it is at
	 * offset 9), and the value runs to the next double quote. The given encoding is returned
	 * unchanged when it is not null, when 100 bytes or fewer were read, or when no match is found.
	 */
	private String getFileEncoding(int read, String encoding, byte[] charBuf)
			throws UnsupportedEncodingException {
		if ( encoding == null && read > 100)
		{				
			String testStr = new String(charBuf, 0, read, "utf-8");
			if( testStr.indexOf("encoding") > -1)
			{
				try {
					int encPos = testStr.indexOf("encoding");
					int stQuotPos = testStr.indexOf("\"", encPos );
					if( stQuotPos < encPos + 11 )
					{
						// Valid Position
						int enQuotPos = testStr.indexOf("\"", stQuotPos+1 );
						encoding = testStr.substring(stQuotPos+1, enQuotPos );												
					}					
				}catch (Exception e) {					
				}
			}
		}
		return encoding;
	}

	/**
	 * Sets detectedEncoding from the prefix's declaration and detectedFeed from the first matching
	 * marker, checking "<channel" before "<feed", so a prefix containing both counts as RSS.
	 */
	public void detectFeedType(StringBuffer s)
	{
        try 
        {
			// a feed shorter than 1000 bytes must not be read past its end
			byte[] prefix = s.toString().getBytes();
			String enc = getFileEncoding(Math.min(1000, prefix.length), null, prefix );
			if( enc != null )
			{
		        detectedEncoding = enc;
		        detectedEncoding = detectedEncoding.toLowerCase();
			}
		} catch (UnsupportedEncodingException e) 
        {
        	Log.e("MyPOD", "get encoding exception", e);
		}
	    
		if ( s.indexOf("<channel")>-1)
		{
			detectedFeed = FEED_TYPE_RSS;
		}
		else if( s.indexOf("<feed")> -1)
		{
			detectedFeed = FEED_TYPE_ATOM;
		}
		else
		{
			detectedFeed = FEED_TYPE_UNKNOWN;
		}		
	}
	
    /**
     * Parses the reader with SAX; when getFeed returns null, the content is read again from
     * testFile and parsed by the simple RSS parser. An OutOfMemoryError returns null.
     */
    public RSSFeed getRSSFeed(Reader isr) throws Exception 
    {
        BufferedReader br;
    	RSSFeed  feed = null;

    	try 
        {
	        br = new BufferedReader(isr);		    
	        InputSource is = new InputSource(br);
	        this.feed =  getFeed(is);
			if( this.feed != null)
			{
				feed = this.feed;
			}
			else
			{
				StringBuffer s = readFeedFromInput(new FileInputStream( testFile ));
				feed =  getRSSFeedSimple(s);
			}
		}
        catch (OutOfMemoryError e) 
        {
			System.gc();
        }
	        
    	return feed;
    }
    

	/**
	 * Builds an RSSHandler seeded with detectedEncoding, maxItems, the cancel listener and
	 * this.feed, then runs a SAX parse over it. Returns null when no parser can be created; a
	 * FinishedException ends the parse early, and the handler's feed so far is returned.
	 */
	public RSSFeed getFeed(InputSource is) throws IOException, SAXException
	{
		RSSHandler theRssHandler = new RSSHandler();

		if(detectedEncoding != null ){
			Log.d("MyPOD","Setting encoding:" + detectedEncoding);
			theRssHandler.setEncoding(detectedEncoding);
		}
		theRssHandler.setMaxItems(maxItems);
		theRssHandler.setOnCancelledListener( onCancelledListener );
		theRssHandler.setFeed(this.feed);

        XMLReader xmlreader;
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			xmlreader = parser.getXMLReader();
			xmlreader.setContentHandler(theRssHandler);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
			return null;
		}
		try
		{
			// Don't resolve external entities from the feed
			xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// Feature not supported by this parser
		}
		try
		{
			xmlreader.parse(is);
		}
		catch (FinishedException e) 
		{
        	Log.e("MyPOD", "Finished parsing ..." );
		}
        
        return theRssHandler.getFeed();
	}	
	
    /**
     * The feed passed to setFeed is the field this.feed, since the local below is declared after
     * it, so the parser starts from the last parsed feed. A FinishedException ends parsing, and
     * the parser's feed so far is returned.
     */
    public RSSFeed getRSSFeedSimple(StringBuffer s) throws Exception 
    {		
		SimpleRSSParser srp = new SimpleRSSParser(s);
		srp.setMaxItems(this.maxItems);
		srp.setOnCancelledListener( onCancelledListener );
		srp.setFeed(feed);
		
		RSSFeed feed = null;		
		
		try
		{
			feed = srp.parse();
		}
		catch (FinishedException e) 
		{
			feed = srp.getFeed();
		}
		
		return feed;
    }
	
    
    public RSSFeed getAtomFeed(StringBuffer s) throws Exception 
    {
		RSSFeed feed = null;		
		feed = getAtomFeedSimple(s);
		return feed;
    
    }
    
    /**
     * As in the RSS variant, setFeed receives the field this.feed, so SimpleAtomParser fills that
     * object directly and its header values overwrite the old ones.
     */
    public RSSFeed getAtomFeedSimple(StringBuffer s) throws Exception 
    {		
		SimpleAtomParser srp = new SimpleAtomParser(s);
		srp.setMaxItems(this.maxItems);
		srp.setOnCancelledListener( onCancelledListener );
		srp.setFeed(feed);
		
		RSSFeed feed = null;		
		
		try
		{
			feed = srp.parse();
		}
		catch (FinishedException e) 
		{
			feed = srp.getFeed();
		}
		
		return feed;
    }

    /**
     * Parses non-feed content with WebParser, without the item limit or the cancel listener.
     */
    public RSSFeed getWebFeedSimple(StringBuffer s) throws Exception 
    {		
		WebParser srp = new WebParser (s);
		RSSFeed feed = srp.parse();		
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

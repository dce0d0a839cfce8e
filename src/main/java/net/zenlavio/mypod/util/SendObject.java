/*
 * Builds share emails for feeds and downloaded files: sendFeed and sendFile fill a placeholder
 * map, getEmailContent merges it into an asset template through WebViewUtil, and launchSend opens
 * a mail chooser with the result. generateFeedURL and generateFileURL build the query-string links
 * put into those emails. getVersion caches the package version name in a static field for
 * getPhoneDetails. The two share overloads hand a text body, and optionally a media-scanned image,
 * to a send intent.
 */
package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.Globals;

/**
 * Utility for sending feed and files.  Files and feeds are sent by email, and can then be 
 * opened by the MyPOD apps.
 *
 */
public class SendObject {
	/**
	 * Filled on the first getVersion call and reused afterwards; a failed lookup caches "Unknown",
	 * so the lookup is not retried.
	 */
	private static String ver=null;
	
	/**
	 * Send a feed.
	 * Email content is feedEmail.txt.
	 * @param feed
	 * @param act
	 */
	public static void sendFeed(FeedDb feed, Activity act){
		// Each key becomes a substitution value for the template merge in getEmailContent.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("feedURL", feed.url);
		data.put("title", feed.title);
		data.put("MyPODURL", generateFeedURL(feed));
		data.put("myPODMarketFree",Globals.VENDOR_FREE);
		data.put("MyPODMarketPaid",Globals.VENDOR_PAID);
		
		data.put("downloadURL","http://www.feedshare.example/download.php");
		// Amazon builds get a plain store name instead of the market search link.
		data.put("otherApps",Globals.VENDOR != Globals.Vendor.AMAZON?"http://market.android.com/search?q=pub:\"Example%20Publisher\"":"Amazon App store");
		String content=getEmailContent(act,data,"feedEmail.txt");
		launchSend(act,"Feed sent from MyPOD",content);
		
		
	}
	
	/**
	 * Create a valid URL for any MyPOD app to open up.
	 * @param feed
	 * @return
	 */
	public static String generateFeedURL(FeedDb feed){
		String url=feed.url;
		// Both values are URL-encoded so characters such as '&' or spaces cannot break the query
		// string, e.g. a title "A&B" becomes "A%26B".
		return "http://www.feedshare.example/feed.php?url="+URLEncoder.encode(url)+"&title="+URLEncoder.encode(feed.title);
		
	}
	
	
	/**
	 * Send a file.  Email content is fileEmail.txt.
	 * @param file
	 * @param act
	 */
	public static void sendFile(FileDb file,Activity act){
		String url = file.remoteUrl;
		String[] format = MimeTypeUtil.getFormat(url);
		
		if (format != null)
		{
			if ((format[2]!="v") && 
					(format[2]!="a") && 
					(format[2]=="av")){
				
			}
			
		} else {
		
			// An unknown type only warns; the file is still sent.
			Toast.makeText(act, "Warning: unknown file type", 500).show();
		
		}
		HashMap<String, String> data = new HashMap<String, String>();
		FeedDb feed = null;
		// A feedId below zero means the file has no owning feed: both feed placeholders become
		// empty strings so the template still gets values, and feed stays null so generateFileURL
		// leaves out the feedURL parameter.
		if (file.feedId>-1){
		
			FeedsDbAdapter mdbhelper=new FeedsDbAdapter(act);
			mdbhelper.open();

			// The cursor is only needed to fill the FeedDb and is closed once the text is built.
			Cursor c= mdbhelper.fetchFeed(file.feedId, null);
			feed=mdbhelper.fillFeed(c);
		
			String furlTxt="From the feed \""+feed.title+"\"\n"+feed.url;
			data.put("feedUrlText", furlTxt);
			String mfurlTxt = "Or the whole feed is here:\n" + generateFeedURL(feed);	
			data.put("MyPODFeedURLText", mfurlTxt);
			c.close();
			
		} else {
			data.put("feedUrlText", "");
			data.put("MyPODFeedURLText", "");
		}
	
		data.put("fileURL", file.remoteUrl);
		data.put("title", file.title);
		data.put("MyPODURL", generateFileURL(file,feed));
		data.put("myPODMarketFree",Globals.VENDOR_FREE);
		data.put("MyPODMarketPaid",Globals.VENDOR_PAID);
		
		data.put("downloadURL","http://www.feedshare.example/download.php");
		data.put("otherApps",Globals.VENDOR != Globals.Vendor.AMAZON?"http://market.android.com/search?q=pub:\"Example%20Publisher\"":"Amazon App store");
		String content=getEmailContent(act,data,"fileEmail.txt");
		launchSend(act,"File sent from MyPOD",content);
		
		
	}
	
	public static String generateFileURL(FileDb file,FeedDb feed){
		String url = "http://www.feedshare.example/file.php?url="+URLEncoder.encode(file.remoteUrl)+"&title="+URLEncoder.encode(file.title);
		// Only added when sendFile loaded an owning feed.
		if (feed!=null) url += "&feedURL=" + URLEncoder.encode(feed.url);
		
		return url;
	}
	
	/**
	 * generate the email template for a feed or file.
	 * @param act
	 * @param data
	 * @param template
	 * @return
	 */
	public static String getEmailContent(Activity act,HashMap<String,String> data,String template){
		WebViewUtil wvu = new WebViewUtil(act);
		// The template is read from the assets under "template/" and the data is copied into an
		// Object-valued map, the type getTemplate takes.
		StringBuffer emailTemplate=new StringBuffer(wvu.getAssetString("template/"+template));
		return wvu.getTemplate(new HashMap<String,Object>(data), emailTemplate).toString();
	}
	
	/**
	 * Launch an email app with some content.
	 * @param act
	 * @param subject
	 * @param content
	 */
	public static void launchSend(Activity act,String subject,String content){
		launchSend(act,subject,content,null);
	}
	
	/**
	 * launch an email app with some content to sent to a given address.
	 * @param act
	 * @param subject
	 * @param content
	 * @param to
	 * @return true on success.
	 */
	public static boolean launchSend(Activity act, String subject, String content,String to){

	
		try{


			String toURL="mailto://";
			String[] addressList = null;
			// With a recipient, the address is appended to the URI and also passed as a
			// one-element EXTRA_EMAIL array.
			if (to!=null) {
				toURL=toURL+to;
				addressList = new String[]{to};
			}
			
			Intent myIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse(toURL));
			myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    	if (addressList!=null) myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addressList);
			
	    	myIntent.putExtra(android.content.Intent.EXTRA_TEXT,content);
			myIntent.setType("message/rfc822");
	


			act.startActivity(myIntent);
			
		}
		catch(Exception e){

			// Any exception while building or starting the intent, such as no app handling it,
			// ends here: the user is told and false is returned.
			Toast.makeText(act,"No mail action configured : you may need to install one",500).show();
			return false;
		}
		return true;
	}
	public static String getPhoneDetails(Context c){
		return "\n\nPhone brand/model:" + android.os.Build.BRAND+":"+android.os.Build.MODEL + "\n Version:" + getVersion(c) + " inc:" + android.os.Build.VERSION.INCREMENTAL + " sdk:" + android.os.Build.VERSION.SDK + " rel:" + android.os.Build.VERSION.RELEASE;
	}
	


	public static String getVersion(Context c){
		// The package manager is queried once per process; later calls return the cached value.
		if (ver == null){
			try {
				ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				
				ver = "Unknown";
			}
		}
		return ver;
	}
	
	public static void share(final Context c,final  String body,final String imagePath){
		
		// The anonymous client creates and connects its own scanner connection in its initializer.
		// The callbacks then run in order: connect, scan the image, and on completion send the
		// scanned content URI with the body, then disconnect.
		new MediaScannerConnection.MediaScannerConnectionClient(){
			private MediaScannerConnection msc = null;
			{
				msc = new MediaScannerConnection(c, this);
			
				msc.connect();
			}
			

			public void onMediaScannerConnected() {
	    		msc.scanFile(imagePath, null);
			}

			public void onScanCompleted(String path, Uri uri) {
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// "sms_body" carries the text for messaging apps that read that extra.
				sendIntent.putExtra("sms_body", body); 
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

				sendIntent.setType("image/png");
				c.startActivity(sendIntent);
				msc.disconnect();

			}
		};

		
	}
	
	
/**
 * Text-only variant: sends the body at once, with no scan and no stream attached.
 */
public static void share(final Context c,final  String body){
		

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra("sms_body", body); 
				
				sendIntent.setType("image/png");
				c.startActivity(sendIntent);

		
	}
	
	
}

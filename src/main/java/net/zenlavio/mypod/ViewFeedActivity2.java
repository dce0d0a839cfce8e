/*
 * Shows a podcast feed's items as a paged HTML page in a WebView, and turns clicks on special link
 * paths into paging, playback, streaming and download actions. onEWStart chooses what to load from
 * the starting intent's action: a remote page, a payment page polled by a timer, a media link
 * handed in by another app, or the shared feed in GetFeedActivity.feeddb, which setWVContent
 * renders from asset templates. shouldOverrideUrlLoading reads an item index from each intercepted
 * path and routes it to streamLogic, startPlaying or the dialogs in onEWCreateDialog, which all
 * act on the item held in selectedFile. Playback goes through the bound MediaPlayerService in
 * mpService, and the page script reads paging state and item data through JSInterface, registered
 * as pageObject.
 */
package net.zenlavio.mypod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.MediaUtil;
import net.zenlavio.mypod.util.MimeTypeUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.util.WebViewUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.ButtonListDialog;
import net.zenlavio.mypod.view.StartStreamDialog;
import net.zenlavio.mypod.view.WebViewToolsDisplayUtil;

import org.zalneno.mypod.R;

/**
 * Views a feed 
 *
 */
public class ViewFeedActivity2 extends AbstractEWActivity{
	/**
	 * MIME type and encoding passed to loadDataWithBaseURL whenever the generated feed page is
	 * loaded.
	 */
	final String mimetype="text/html";
	final String encoding="UTF-8";

	/**
	 * Bridge object registered in initWebkit as pageObject; the page script reads paging and item
	 * data through it and can set the index of the item in view, which the generic URL branch adds
	 * to the page offset.
	 */
	JSInterface js=new JSInterface();
	
	/**
	 * Last generated feed page, kept so backToFeed can show it again after the user has browsed
	 * away; onEWKeyDown only takes that route when this is non-null.
	 */
	StringBuffer htmlBuffer;
	
	ButtonListDialog bld;
	/**
	 * Foreground flag kept for the audio/video choice dialog, since showDialog cannot pass
	 * arguments on to the Audio button.
	 */
	boolean streamFg=true;
	/**
	 * Item the open dialog acts on; every dialog built in onEWCreateDialog and refreshed in
	 * onEWPrepareDialog reads it, so it must be set before showDialog is called.
	 */
	FileDb selectedFile=null;

	/**
	 * Feed of a remote page opened with action "html"; when set it comes before the shared feed
	 * both for URL routing and as the owner of downloads in startDownload.
	 */
	FeedDb webFeed=null;
	
	FeedDbUtil fu=new FeedDbUtil();
	
	TitleBarUtil tu;

	  SharedPreferences settings; 	    

	  /**
	   * Holds the WebView and its toolbar; its notInLocalView flag is true while an outside page
	   * rather than the generated feed page is shown, and the URL router, back key and continue
	   * handling all depend on it.
	   */
	  WebViewToolsDisplayUtil wvtdu;
	  WebViewUtil wvu;

	  /**
	   * Non-null only while the payment return check is scheduled; startPayPalTimer and
	   * cancelPayPalTimer keep at most one timer alive.
	   */
	  Timer paypalTimer;
	  
	 //Sub html commands
	 private static final String DOWNLOAD_PREFIX="/org.zalneno.mypod.download/";
	 /**
	  * Path markers written into the item links; shouldOverrideUrlLoading finds them with contains
	  * and parses the digits after them as an index into feedDB.files, so a link ending in
	  * /org.zalneno.mypod.stream/12 streams item 12.
	  */
	 private static final String STREAM_PREFIX="/org.zalneno.mypod.stream/";
	 private static final String PLAY_PREFIX="/org.zalneno.mypod.play/";

	 /**
	  * Background variants of streaming and playing; they are routed with the foreground flag
	  * false.
	  */
	 private static final String STREAMBG_PREFIX="/org.zalneno.mypod.streambg/";
	 private static final String PLAYBG_PREFIX="/org.zalneno.mypod.playbg/";

	 /**
	  * Paging markers; setWVContent puts them into the document template's lastPg and nextPg tags.
	  */
	 private static final String LASTPG_PREFIX="/org.zalneno.mypod.lastpg/";
	 private static final String NEXTPG_PREFIX="/org.zalneno.mypod.nextpg/";

	 /**
	  * Any URL containing this is handed to an outside viewer through launchYouTube instead of
	  * loading in the WebView.
	  */
	 private static final String YOUTUBE_PREFIX="http://www.youtube.com/watch";

	 
	 /**
	  * Dialog ids for showDialog; onEWCreateDialog also handles id 20 for the toolbar button menu.
	  */
	 protected static final int DIALOG_RESTART_FROM_VIDEO=1;
	 protected static final int DIALOG_SELECT_AUDIO_VIDEO=2;
	 protected static final int DIALOG_SELECT_DOWN_STREAM=3;
	 protected static final int DIALOG_SELECT_DL_OPTS=5;
	 protected static final int DIALOG_SELECT_DL_EDITTITLE=6;

	 /**
	  * Zero-based page shown; a page covers indexes page*pageItems up to but excluding
	  * (page+1)*pageItems, so page 2 with 30 items covers 60 to 89.
	  */
	 int page=0;
	 int pageItems=30;//ideally should get this from user prefs 

	HelpDialog helpDialog=null;

	  
		
	 AdsDisplayer adsDisplayer=new AdsDisplayer();
	 
	@Override
	public void onEWCreate(Bundle icicle) {

		try {
			tu=new TitleBarUtil(this);
			tu.intitlaise(-1);	        

		    // The service is started here because the bind in onEWStart passes no create flag and
		    // so only connects to a service that is already running.
		    Intent serviceIntent = new Intent(this,MediaPlayerService.class);
			startService(serviceIntent);
			        
			FeedDb feed=new FeedDb();
			
			// These preferences supply the background player switch and the dl.power and dl.wifi
			// download defaults.
			settings=getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
	        
			wvtdu=new WebViewToolsDisplayUtil(this,false);
			wvtdu.propPrefix="viewfeed";
			
			wvu=new WebViewUtil(this);
			
			// The link handlers must be installed before any page loads so that clicks on the
			// marker paths are intercepted.
			initWebkit(wvtdu.webView, feed);

			tu.initComponents();
			

			//clear the previous html out!
			wvtdu.webView.clearCache(true);

			// Stop halts the load and resets the toolbar as if the page had finished.
			wvtdu.setStopClickListener(new OnEWClickListener(this){
				@Override
				public void doClick(View v) {
					wvtdu.webView.stopLoading();
					wvtdu.onPageFinished();
				};
			});
			
			wvtdu.setExitClickListener(new OnEWClickListener(this){
				@Override
				public void doClick(View v) {
					ViewFeedActivity2.this.finish();
				};
			});

			helpDialog=new HelpDialog(this, -1,Globals.HELP_LINK_VIEW_FEED,"help.vf");
			
		}catch(Exception e){
        	// Any failure during setup is only logged and the activity stays open with whatever
        	// had been set up.
        	Log.e("MyPOD","ui creation problem",e);
		}
	}
	
	
	/**
	 * Initialises webkit for displaying the feed page.
	 * @param web
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebkit(WebView web,final FeedDb feed){

		// Set the viewer to use my subclass
		web.setWebViewClient(new WebViewClient() {
			
			/**
			 * Load a requested URL either internally into the WebView or pass it to the 
			 * system to launch a better application. 
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the click was handled here and must not load;
				// returning false lets it load the URL.
				try{
					// The remote page's feed comes before the shared current feed.
					FeedDb feedDB=webFeed;
					if(feedDB==null)feedDB=GetFeedActivity.feeddb;

					if(feedDB==null){
						Toast.makeText(ViewFeedActivity2.this, "The feed needs to be reloaded.", 500).show();
						finish();
					}
					
					// Next only advances when items exist past this page: with 65 files on page 1,
					// 2*30=60<65 so page 2 shows items 60 to 64; on page 2, 90 is not below 65 and
					// nothing changes.
					if(url.contains(NEXTPG_PREFIX)){
						if((page+1)*pageItems < feedDB.files.size()){
							page++;
							setWVContent(wvtdu.webView,feedDB);
						}
						return true;
					}else if(url.contains(LASTPG_PREFIX)){
						if(page>0){
							page--;
							setWVContent(wvtdu.webView,feedDB);
						}
						return true;
					}else if(url.contains(DOWNLOAD_PREFIX)){
						// The digits after the marker are an absolute index into feedDB.files,
						// matching the id tag setWVContent gives each item; a non-numeric tail
						// throws and is caught below.
						int filenum=Integer.parseInt(url.substring(url.indexOf(DOWNLOAD_PREFIX)+DOWNLOAD_PREFIX.length()));
						selectedFile=feedDB.files.get(filenum);
						Log.i("MyPOD",selectedFile.name+":"+selectedFile.path);
						// getFormat's array is used throughout as: [0] text added to descriptions,
						// [1] type stored on the file, [2] player kind ("a", "v", "av" or "f"),
						// [3] "supported" when playable.
						String[] format=MimeTypeUtil.getFormat(selectedFile.remoteUrl);
						// Items of kind "f" skip the download dialog and go straight to playFlash.
						if(format!=null&&format[2].equals("f")){
							playFlash(selectedFile);
						}else{
							showDialog(DIALOG_SELECT_DL_OPTS);
						}
						return true;
					}else if(url.contains(STREAM_PREFIX)){
						int filenum=Integer.parseInt(url.substring(url.indexOf(STREAM_PREFIX)+STREAM_PREFIX.length()));
						FileDb filedb=feedDB.files.get(filenum);
						return streamLogic(filedb,true);
					}else if(url.contains(STREAMBG_PREFIX)){
						int filenum=Integer.parseInt(url.substring(url.indexOf(STREAMBG_PREFIX)+STREAMBG_PREFIX.length()));
						// Background streaming only runs when the player.bg.enabled preference is
						// true; otherwise a toast is shown and the click is still consumed.
						if(settings.getBoolean("player.bg.enabled", false)==true){
							FileDb filedb=feedDB.files.get(filenum);
							return streamLogic(filedb,false);
						}else{
							Toast.makeText(ViewFeedActivity2.this, "Background player is disabled - enable it in settings>player", 500).show();
						}
						return true;
					}else if(url.contains(PLAY_PREFIX)){
						 int filenum=Integer.parseInt(url.substring(url.indexOf(PLAY_PREFIX)+PLAY_PREFIX.length()));
						 FileDb filedb=feedDB.files.get(filenum);
						 startPlaying(filedb,true);
						 return true;
					}else if(url.contains(PLAYBG_PREFIX)){
						 int filenum=Integer.parseInt(url.substring(url.indexOf(PLAYBG_PREFIX)+PLAYBG_PREFIX.length()));
						 FileDb filedb=feedDB.files.get(filenum);
						 startPlaying(filedb,false);
						 return true;
					}else if(url.contains(YOUTUBE_PREFIX)){
						launchYouTube(url);
						return true;
					}else if(url.trim().indexOf("http://podapp.example/paypal.php")==0){
						returnFromPaypal(url);
						return true;
					}else if(url.trim().indexOf("https://www.paypal.com")==0){
						
						/* let the paypal site get loaded
						 * then we start intercepting with the timer (address: http://podapp.example/paypal.php)
						 */
						return false;
					}else{
						// Any other URL: if it points at a media file it opens the
						// stream-or-download choice, otherwise it loads as an ordinary page.
						FileDb filedb=null;
						// Page offset plus the index set by the page script; while the script has
						// not set one, currentIndex is -1.
						int index=page*pageItems+js.getCurrentIndex();
						
						if(wvtdu.notInLocalView&&feedDB.files==null&&index<=-1&&feedDB.files.size()>=index){	
							filedb=feedDB.files.get(index);
						}else{
								// Otherwise a new entry is described from the current page title
								// and the feed's title.
								filedb=new FileDb();
								filedb.title=wvtdu.webView.getTitle();
								filedb.description="From feed: "+feedDB.title;
							}
							

						// getFormat returns null for URLs it does not recognise as media, which
						// sends them to the plain-page branch below.
						String[] format=MimeTypeUtil.getFormat(url);
						if(format!=null){
							boolean supported=format[3].equals("supported");
							String type=format[2];
							if(format!=null){ 
								filedb.description+=" "+format[0];
							}
							// Supported audio, video or mixed files open the stream-or-download
							// choice.
							if(supported && (type.equals("a")||type.equals("v")||type.equals("av"))){
								filedb.remoteUrl=url;

								//helps us work out if the file is already in the database
								FileDb checkFile=null;
								// Looks for a stored entry for this file so the dialogs show its
								// status flags and a download reuses it; the adapter is closed in
								// finally even if opening or the lookup fails.
								FeedsDbAdapter mDbHelper=new FeedsDbAdapter(ViewFeedActivity2.this);
								try{
									 mDbHelper.open();
									 checkFile=mDbHelper.checkFilePresent(filedb);

								} catch (Exception e){
									Log.d("MyPOD","DownloadService.getDownloadTask:",e);
								}
								finally{
									mDbHelper.close();
								}

								if(checkFile!=null){
									selectedFile=checkFile;
								}else{
									// A new entry gets the fields a download needs, with size -1
									// and the current feed as owner.
									filedb.name=FeedDbUtil.getFileName(url);
									filedb.type=format[1];
									filedb.size=-1;
									filedb.feedId=feedDB.id;
									filedb.noLog=true;  //don't record anything
									// Records the page the file was found on.
									filedb.link=wvtdu.webView.getUrl();
									selectedFile=filedb;
								}
							
								showDialog(DIALOG_SELECT_DOWN_STREAM);
								return true;
							}else if(!supported){
								Toast.makeText(ViewFeedActivity2.this, "This file type is not supported.", 500).show();
								return true;
							}else{
								//if the user has already been web browsing, then we set a flag so that when 
								//they press back the history can be cleared
								if(wvtdu.notInLocalView!=true){
									wvtdu.clearHistoryFlag=true;
								}
								//we are now in a separate view
								wvtdu.notInLocalView=true;
								return false;
							}
						}else{//no file
							
							//if the user has already been web browsing, then we set a flag so that when 
							//they press back the history can be cleared
							if(wvtdu.notInLocalView!=true) wvtdu.clearHistoryFlag=true;

							//we are now in a separate view
							wvtdu.notInLocalView=true;
							return false;
						}
					}		
				}catch(Throwable e){

					// Any error while routing goes to performErrorProcessing, and the URL then
					// loads normally in the WebView.
					performErrorProcessing(e);
					
					return false;
				}
			}
			
			
			
			/**
			 * Page finished - disable the stop button
			 */
			@Override
			public void onPageFinished(WebView view,String url) {
			    super.onPageFinished(view, url);
			    wvtdu.onPageFinished();
			}

			@Override
			public void onPageStarted(WebView view,String url,Bitmap favicon){
				super.onPageStarted(view, url,favicon);

				// The toolbar is told whether an outside page rather than the feed page is
				// loading.
				wvtdu.onPageStarted(url,wvtdu.notInLocalView);
			}
			
			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale){
				wvtdu.updateScale(newScale);
			}
		});
		
		// Clears cached pages so an earlier feed's generated page is not reused.
		web.clearCache(true);
		
		//Enable javascript
		web.getSettings().setJavaScriptEnabled(true);

		//Add the javascript interface for getting the index.
		web.addJavascriptInterface(this.js, "pageObject");
	}

	/**
	 * A feed's description, with any markup reduced to its text, escaped for the page, and its
	 * line breaks kept.
	 */
	private static String descriptionAsText(String desc){
		// Markup is only stripped when a '<' appears; plain text keeps its characters, so "Part 1
		// & 2\nEnd" becomes "Part 1 &amp; 2<br/>End".
		if(desc.indexOf("<")!=-1)
			desc=Html.fromHtml(desc).toString();
		return TextUtils.htmlEncode(desc).replaceAll("\n","<br/>");
	}

	/**
	 * Methods called from the page script through pageObject; the item methods index the shared
	 * GetFeedActivity.feeddb, not webFeed, so they expect the feed page built from that feed.
	 */
	public class JSInterface{
		
		public void out(String s){
		}
		
		/**
		 * Stays -1 until the page script sets it.
		 */
		int currentIndex=-1;
	
		public void setCurrentIndex(int i){
			currentIndex=i;
		}
		public int getCurrentIndex(){
			return currentIndex;
		}
		/**
		 * The index is absolute across all pages, like the id tag on each item.
		 */
		public String getDescription(int i){
			FeedDb feedDB=GetFeedActivity.feeddb;
			FileDb fileDb=feedDB.files.get(i);
			return descriptionAsText(fileDb.description);
		}
		
		public boolean getFileFlag(int i, int flag_id){
			FeedDb feedDB=GetFeedActivity.feeddb;
			FileDb fileDb=feedDB.files.get(i);
			return fileDb.getFlag(flag_id);
		}
		
		public boolean hasAttachment(int i){
			FeedDb feedDB=GetFeedActivity.feeddb;
			FileDb fileDb=feedDB.files.get(i);
			String temp=fileDb.remoteUrl;
			 // True only for a non-null, non-empty remote URL.
			 return temp!=null&& !"" .equals(temp);
		}
		
		public int getPage(){
			return page;
		}
		public int getPageItems(){
			return pageItems;
		}
		public int getListSize(){
			FeedDb feedDB=GetFeedActivity.feeddb;
			return feedDB.files.size();
		}
		public int getPageNumber(){
			FeedDb feedDB=GetFeedActivity.feeddb;
			// With 65 files and 30 per page this gives 65/30 + 1 = 3.
			return feedDB.files.size()/pageItems + 1;
		}
		
		public boolean lastVisible(){
			return page>0;
		}
		public boolean nextVisible(){
			FeedDb feedDB=GetFeedActivity.feeddb;
			// Same test as the next-page link handler, so the next link is shown when a click on
			// it would advance.
			return  (page+1)*pageItems < feedDB.files.size();
		}
		public boolean pgVisible(){
			return true;
		}
	}
	
	/**
	 * Add the file info to the page displaying it
	 * @param web
	 * @param feed
	 */
	private void setWVContent(WebView web,FeedDb feed){
		// Builds the page by filling tag placeholders in asset templates: the document, a header
		// from the feed, and one item block per file on the current page.
		StringBuffer htmldata = null;
		htmldata = new StringBuffer(wvu.getAssetString("template/document.html"));

		StringBuffer item = new StringBuffer(wvu.getAssetString("template/feedItem.html"));
    	StringBuffer templateButtonContent = new StringBuffer(wvu.getAssetString("template/downloadButton.html"));
		
		HashMap<String, Object> headerTags = new HashMap<String, Object>();
		String imgFileName="file:///android_asset/images/rss_128.png";
		// A feed image is used only if its file exists under the download area, e.g. imgUrl ending
		// in /cover.jpg with directory "Show" is looked up as "Show/.img/cover.jpg"; otherwise the
		// bundled icon is shown.
		if(feed.imgUrl!=null && !"".equals(feed.imgUrl)){
			//feed images are kept in the feed's .img folder (FeedDbUtil.getFeedImgPath)
			String filePath=feed.directory+"/.img/"+feed.imgUrl.substring(feed.imgUrl.lastIndexOf("/")+1, feed.imgUrl.length());
	
			if((new File(Globals.DL_LOCATION,filePath)).exists()){
				imgFileName="content://org.zalneno.mypod/downloads/"+filePath;
			}
		}
		headerTags.put("img",imgFileName);
		// Titles and descriptions are HTML-encoded because they go into the page as markup; date,
		// link and email go in as given.
		headerTags.put("title",feed.title==null?null:TextUtils.htmlEncode(feed.title));
		headerTags.put("downloadPrefix",DOWNLOAD_PREFIX);
		headerTags.put("headerStyle","headerNormal");
		headerTags.put("date",feed.pubDate);
		headerTags.put("url",feed.link);
		headerTags.put("email",feed.email);
		if(feed.description!=null){
			headerTags.put("description",descriptionAsText(feed.description));
		}else{
			headerTags.put("description","");
		}
		// The template's onload tag is set to call initTweak() in the page script.
		wvu.replaceTag(htmldata,"onload","initTweak()");
		
		wvu.replaceTag(htmldata,"lastPg",LASTPG_PREFIX);
		wvu.replaceTag(htmldata,"nextPg",NEXTPG_PREFIX);

		wvu.replaceTag(htmldata, "header",wvu.getTemplate(headerTags, "template/feedheader.html").toString());

		StringBuffer body=new StringBuffer();
		
		// Stops at the page end or the list end, whichever comes first: 65 files on page 2 gives
		// items 60 to 64.
		for(int itemCount=page*pageItems;itemCount<(page+1)*pageItems && itemCount<feed.files.size();itemCount++){
			FileDb dbfile=feed.files.get(itemCount);
			dbfile.marshallExtra();
			HashMap itemTags=new HashMap();
			itemTags.put("title",dbfile.title==null?null:TextUtils.htmlEncode(dbfile.title));
			itemTags.put("url",dbfile.remoteUrl);
			// The absolute index that the link markers carry back to shouldOverrideUrlLoading.
			itemTags.put("id",""+itemCount);
			if(dbfile.link!=null){
				// An item's link is kept only when getFormat does not recognise it as a media
				// file; media links are left empty.
				if(MimeTypeUtil.getFormat(dbfile.link)==null){//not a media file
					itemTags.put("link",dbfile.link);
				}else{
					itemTags.put("link","");
				}
			}else{
				itemTags.put("link","");
			}
			itemTags.put("pubDate",dbfile.pubDate);
			
			/*
			 * Set the headerClass which describes the state of the headerBar for this file, highest state first
			 * (8=played, 16=queued, 1=downloaded).
			 */
			if(dbfile.getFlag(FileDb.FLAG_MASK_LISTENED)){
				itemTags.put("headerClass","headerListened");
			}else if(dbfile.getFlag(FileDb.FLAG_MASK_QUEUED)){
				itemTags.put("headerClass","headerQueued");
			}else if(dbfile.getFlag(FileDb.FLAG_MASK_DOWNLOADED)){
				itemTags.put("headerClass","headerDownloaded");
			}else{
				itemTags.put("headerClass","headerNormal");
			}

			// Status text: listened may appear along with one of queued or downloaded, and queued
			// takes precedence over downloaded.
			String flags="";
			if(dbfile.getFlag(FileDb.FLAG_MASK_LISTENED)){
				flags+="Listened("+(dbfile.position/100)+"%) ";
			}
			if(dbfile.getFlag(FileDb.FLAG_MASK_QUEUED)){
				flags+="Queued ";
			}else if(dbfile.getFlag(FileDb.FLAG_MASK_DOWNLOADED)){
				flags+="Downloaded ";
			}
			itemTags.put("flags",flags);
			
			body.append(wvu.getTemplate(itemTags, item));
		}
		wvu.replaceTag(htmldata, "body",body.toString());
		// Marks the generated page as the current view, so the back key does not reload it through
		// backToFeed.
		wvtdu.notInLocalView=false;
		web.loadDataWithBaseURL("fake://host/path", htmldata.toString(), mimetype , encoding, "");

		//store the content for later so that if we go back to the webpage, we can reload
		
		htmlBuffer=htmldata;
	}
	
	@Override
	protected void onEWDestroy() {
 		Log.d("MyPOD","viewfeed:onEWDestroy:end");
	}
	
	@Override
	protected void onEWPause() {

	}
	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {}
	@Override
	protected void onEWRestart() {}
	@Override
	protected void onEWResume() {}

	MediaPlayerService mpService;
	  
	@Override
	protected void onEWStart() {

		try{
			tu.setTitle("View feed");
			tu.onStart();

			// Binds only when not already connected, and with no create flag, so it depends on the
			// service started in onEWCreate.
			if(mpService==null){
				 Intent intentBind=new Intent(this, MediaPlayerService.class);
				 bindService(intentBind, mConnection, 0);
		    }
			
			Intent startingIntent=this.getIntent();		

			// The URL box is enabled by default; only the payment flow disables it.
			wvtdu.enableURLTextBox();
			
			// The starting intent's action picks what to show.
			if("html".equals(startingIntent.getAction())){

				FeedDb f=(FeedDb)startingIntent.getBundleExtra("com.mypod.intent.LOADFEED").getParcelable("feed"); 
				htmlBuffer=new StringBuffer();
				// The WebView is cleared with an empty document before the remote page loads.
				wvtdu.webView.loadData(htmlBuffer.toString(), "text/plain", "utf-8");
				wvtdu.webView.loadUrl(f.url);
				wvtdu.currentFeed=f;
				webFeed=f; //create a distinct feed element for adding downloads to
			}else if("com.mypod.intent.INTENT_PAY_PAYPAL".equals(startingIntent.getAction())){
				
				/*
				 * Paypal payment url - need to load
				 */
				Log.e("MyPOD","Load paypal url: "+ startingIntent.getData().toString());

				Uri uri=startingIntent.getData();

				// The page loads normally and the timer started next checks the WebView's current
				// URL for the return address.
				wvtdu.webView.loadUrl(uri.toString());
								
		        startPayPalTimer();
		        
		        wvtdu.disableURLTextBox();

				this.setTitle(Globals.TITLE+" - Paypal payment");
			}else if (startingIntent.getAction().equals(Intent.ACTION_VIEW)) {
				/*
				 * retrieving the data from other apps.
				 */

				Uri uri=startingIntent.getData();
				
				// A loading page is shown while the stream-or-download dialog is offered.
				StringBuffer htmldata = new StringBuffer(wvu.getAssetString("template/loadingPage.html"));
				wvtdu.webView.loadDataWithBaseURL("fake://host/path", htmldata.toString(), mimetype, "utf-8", "");
				
				// Only links whose path starts with /file.php are handled, reading the title, url
				// and feedURL query parameters; other paths leave the loading page in place.
				if(uri.getPath().indexOf("/file.php")==0){
					String title="Linked media :"+uri.getHost();
					String titleEncoded=uri.getQueryParameter("title");
					if(titleEncoded!=null) title=titleEncoded;
					String fileUrl=uri.getQueryParameter("url");			
					String[] format=MimeTypeUtil.getFormat(fileUrl);

					FileDb f=new FileDb();
					f.remoteUrl=fileUrl;
					f.name=FeedDbUtil.getFileName(fileUrl);
					f.title=title;
					f.type=format!=null?format[1]:null;
					f.size=-1;
					f.feedId=-2;//indicate we should create a new feed if it's downloaded.

					// When feedURL matches a stored feed, the file is attached to that feed
					// instead of the -2 marker.
					String feedURL =uri.getQueryParameter("feedURL");
					if(feedURL!=null){
						FeedsDbAdapter mDbHelper=new FeedsDbAdapter(this);
						try{
							Cursor c=null;
							try{
								 mDbHelper.open();
								 //quote the url as a string literal so it can't break out of the literal
								 c= mDbHelper.fetchFeed(-1, "url="+DatabaseUtils.sqlEscapeString(feedURL));
								 // Only the first matching row is used.
								 if(c.getCount()>0){
									 c.moveToFirst();
									 FeedDb feeddb=mDbHelper.fillFeed(c);
									 f.feedId=feeddb.id;
								 }
								 // The cursor is released on the normal path; on failure the catch
								 // closes it if it is still open.
								 stopManagingCursor(c);
								 c.deactivate();
								 c.close();
								 
							} catch (Exception e){
								Log.d("MyPOD","DownloadService.getDownloadTask:",e);
								if(c!=null && c.isClosed()==false)
									c.close();
							}
						}
						finally{
							mDbHelper.close();
						}
					}

					f.noLog=true;
					f.link=wvtdu.webView.getUrl();
					selectedFile=f;
					showDialog(DIALOG_SELECT_DOWN_STREAM);
				}
			}else if(!"com.mypod.intent.INTENT_CONTINUE".equals(startingIntent.getAction())){
  				// First arrival: the shared feed is rendered, then the intent is marked continue
  				// so that coming back to this activity does not rebuild the page.
  				FeedDb feedDB=GetFeedActivity.feeddb;
  				wvtdu.currentFeed=feedDB;
				if(feedDB!=null){
					setWVContent(wvtdu.webView,feedDB);
	
					//remove the feed url.
					webFeed=null;
					startingIntent.setAction("com.mypod.intent.INTENT_CONTINUE");
				}else{
					// With no shared feed there is nothing to show, so playback is restarted and
					// the activity closes.
					if(mpService!=null){
						mpService.restartPlayBack();
					}
					this.finish();
				}
			}else if("com.mypod.intent.INTENT_CONTINUE".equals(startingIntent.getAction())){
				//return to a content page
				if(wvtdu.notInLocalView){
					// The WebView is cleared before going back in its history.
					wvtdu.webView.loadData("", "text/plain", "utf-8");
					wvtdu.webView.goBack();
				}
			}
		}catch (Exception e) {
			 // Errors while starting are only printed.
			 e.printStackTrace();
		}
	}
	
	@Override
	protected void onEWStop() {
		tu.onStop();

		try {
	    	// Unbinds only when connected; any error from unbinding is ignored.
	    	if(mpService!=null)
	    		unbindService(mConnection);
	    }catch(Exception e){
	    	
	    }

	    // Stops the payment check so it does not keep running after the activity stops.
	    cancelPayPalTimer();

 		Log.d("MyPOD","viewfeed:onEWStop:end");
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		// Only the help item, id 21, is added here.
		menu.add(0, 21, 4, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);

		return true;
	}

	
	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		// Set before any item is handled so that coming back from a started activity does not
		// rebuild the feed page.
		getIntent().setAction("com.mypod.intent.INTENT_CONTINUE");
		boolean handled=true;
		switch (item.getItemId()) {
		case 3:
			Intent itemintent=new Intent(this,SelectFileActivity.class);
			itemintent.setAction("com.mypod.intent.SELECT_FILE");
			Bundle b=new Bundle();
			itemintent.putExtra("com.mypod.intent.SELECT_FILE", b);
			startActivity(itemintent);
			break;
		case 4:
			itemintent=new Intent(this,DownloadActivity.class);
			startActivity(itemintent);
			break;			
		case 5:
			itemintent=new Intent(this,MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			startActivity(itemintent);
			break;			
		case 8:
			itemintent=new Intent(this,WelcomeActivity.class);
			startActivity(itemintent);
			finish();
			break;
		case 21:
			helpDialog.showHelp();
			break;
		default:
            handled=false;
			break;
		}
		return handled;
	}


	/**
	 * Decide if this is an audiofile, a flash file or a videofile, using the interpreted mime type and format information.
	 * @param filedb
	 * @param fg
	 * @return true if this was handled.
	 */
	private boolean streamLogic(FileDb filedb,boolean fg){
		// Picks the player from getFormat's kind; returns false when nothing was done, which lets
		// the caller load the URL in the WebView.
		String[] format=MimeTypeUtil.getFormat(filedb.remoteUrl);

		// A null array or missing support marker gives a toast and false.
		if(format==null || format[3]==null){//format could not be interpreted
			Toast.makeText(this, "Cannot interpret this format", 500).show();
			return false;
		}else{

			boolean supported=format[3].equals("supported");
			String type=format[2];
			
			if(supported && type.equals("a")){
				startStream(filedb,fg);
			}else if(supported && type.equals("v")){
				//don't want to come back here after stopping video!
				Intent i=new Intent();
				// Replacing the intent stops onEWStart from rebuilding the page after the video
				// returns.
				i.setAction("com.mypod.intent.INTENT_CONTINUE");
				setIntent(i);
				
				// playVideo reports whether it paused playback, in which case the restart dialog
				// is offered.
				boolean wasPaused=MediaUtil.playVideo(filedb, mpService, this);
				if(wasPaused)showDialog(DIALOG_RESTART_FROM_VIDEO);
			}else if(supported && type.equals("av")){
				// Mixed files ask the user; the file and foreground flag are kept for the dialog's
				// buttons.
				selectedFile=filedb;
				streamFg=fg;
				showDialog(DIALOG_SELECT_AUDIO_VIDEO);
			}else if(supported && type.equals("f")){

				boolean wasPaused=MediaUtil.playFlash(filedb, mpService,this);
				if(wasPaused)showDialog(DIALOG_RESTART_FROM_VIDEO);
			}else if(!supported && (type.equals("a")||type.equals("v")||type.equals("av"))){
				Toast.makeText(this, "This media type is not supported.", 500).show();
			}else{
				return false;
			}
		}
		return true;
	}
	
	private void launchYouTube(String url){
		//might as well pause it
		boolean wasPaused=mpService.pausePlayBack();
		Intent intent =  new Intent("android.intent.action.VIEW", Uri.parse(url));
		// The restart dialog is shown before the viewer starts, so it is waiting when the user
		// returns.
		if(wasPaused)
			showDialog(DIALOG_RESTART_FROM_VIDEO);
		this.startActivity(intent);
	}
	
	private void startStream(FileDb filedb,boolean fg){
		// Does nothing while the service is unbound.
		if(mpService!=null) {

			Intent intent=getStreamIntent(filedb,fg);

			StartStreamDialog ssd=new StartStreamDialog(mpService, this);
			ssd.start(intent);
		}
	}
	
	public Intent getStreamIntent(FileDb filedb,boolean fg){
		Bundle b=new Bundle();
		//the path isn't required for streams.
		filedb.path="";
		// Clears the name as well, and changes the passed entry itself, so selectedFile loses its
		// path and name after streaming.
		filedb.name="";
		b.putParcelable("file", filedb);

		b.putString("source", "stream");
		if(fg){
			b.putString("track", "foreground");
		}else{
			b.putString("track", "background");
		}
		
		Intent intent=new Intent(this,MediaPlayerService.class);
		
		intent.putExtra("com.mypod.intent.PLAY", b);
		intent.setAction("com.mypod.intent.PLAY");

		return intent;
	}
	
	private void playFlash(FileDb filedb){
		if(mpService!=null) {
			MediaUtil.playFlash(filedb, mpService, this);
		}
	}
	
	private void startPlaying(FileDb filedb,boolean fg){
		if(mpService!=null){
			Bundle b=new Bundle();
			b.putParcelable("file", filedb);
			// Local playback is sent through startService with the same PLAY action, not through
			// the binding.
			b.putString("source", "local");
			if(fg){
				b.putString("track", "foreground");
			}else{
				b.putString("track", "background");
			}
			Intent intent=new Intent(this,MediaPlayerService.class);
			intent.putExtra("com.mypod.intent.PLAY", b);
			intent.setAction("com.mypod.intent.PLAY");
			startService(intent);
		}
	}
	
    /**
     *  when backkey pressed: If there's webHistory, allow going back in it, otherwise close.
     */
	@Override
    public boolean onEWKeyDown(int keyCode, KeyEvent event) {
		
		// Back is tried in order: close the info box, go back in web history, return to the stored
		// feed page, then close the activity.
		if(wvtdu!=null){
			
			//close the information box if it's open
			if(wvtdu.goBackIfInInfo(keyCode, event)){
				return true;
    		}else if (keyCode == KeyEvent.KEYCODE_BACK && wvtdu.webView.canGoBack()) {
    	        wvtdu.webView.goBack();
	            return true;
	        }else if(keyCode == KeyEvent.KEYCODE_BACK && htmlBuffer!=null && wvtdu.notInLocalView){
		        
	        	backToFeed();
	            
	        	return true;
			}else if(keyCode == KeyEvent.KEYCODE_BACK ){
				// After finish the key event is still reported as not handled.
				finish();
			}
		}
		return false;
    }

	private void backToFeed(){
		// Reloads the stored page and sets clearHistoryFlag, the same flag the URL router sets
		// when browsing starts from the feed page.
		wvtdu.notInLocalView=false;
		wvtdu.webView.loadDataWithBaseURL("http://www.google.com", htmlBuffer.toString(), mimetype , encoding, "");
		wvtdu.clearHistoryFlag=true;
	}

	@Override
	protected void onEWPrepareDialog(int id,Dialog dialog) {
		// Dialogs are created once and then reused, so each showing is refreshed here with the
		// current selectedFile and the saved defaults.
		if(id==DIALOG_SELECT_DL_OPTS){
			CheckBox pwrChk=(CheckBox)dialog.findViewById(R.id.dp_opt_pwr_chk);
			CheckBox wifiChk=(CheckBox)dialog.findViewById(R.id.dp_opt_wifi_chk);
	
			pwrChk.setChecked(settings.getBoolean("dl.power", false));
			wifiChk.setChecked(settings.getBoolean("dl.wifi", false));

			EditText titleEdit=(EditText)dialog.findViewById(R.id.dp_title_edit);
			titleEdit.setText(selectedFile.title);
			
			TextView fileText=(TextView)dialog.findViewById(R.id.dp_filename_view);
			if(selectedFile.name!=null && !"".equals(selectedFile.name)){
				fileText.setText(selectedFile.name);
			}else{
				Uri uri=Uri.parse(selectedFile.remoteUrl);
				Log.i("MyPOD","popup:"+uri.getLastPathSegment());
				fileText.setText(uri.getLastPathSegment());
			}
	
			updateIcons(dialog.findViewById(R.id.dp_fctnr));

			UIUtil.delHideKeyboardSearch(null, dialog, R.id.dp_title_edit);
		}else if(DIALOG_SELECT_DOWN_STREAM==id){
			TextView txt=(TextView)dialog.findViewById(R.id.dp_title_lbl);
			// The message view was given this id in onEWCreateDialog so it can be found here.
			txt.setText("Do you want to stream or download the media file "+selectedFile.title+"?");
		}else if(DIALOG_SELECT_DL_EDITTITLE==id){

			EditText titleEditBox=(EditText)dialog.findViewById(R.id.dp_title_edit);
			titleEditBox.setText(selectedFile.title);
		}
	}
	
	@Override
	protected Dialog onEWCreateDialog(int id) {
		
		// Never assigned, so the AlertDialog built below is always the result.
		Dialog dialog=null;
		AlertDialog ad=null;
		if(id==DIALOG_RESTART_FROM_VIDEO){
			ad=new AlertDialog.Builder(ViewFeedActivity2.this)
				.setIcon(R.drawable.butt_play_off_32)
				.setTitle("Playing video")
				.setMessage("The playback has been paused")
				.setPositiveButton("Restart", new OnEWDialogClickListener(this){
					public void doClick(DialogInterface dialog, int whichButton) {
						// Resumes the playback that the video or outside viewer paused.
						mpService.restartPlayBack();
					}
				})
				.setNegativeButton("Cancel", new OnEWDialogClickListener(this){public void doClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}}).create();
		}else if(id==DIALOG_SELECT_AUDIO_VIDEO){
			ad=new AlertDialog.Builder(this)
			.setIcon(R.drawable.audio_video_32)
			.setTitle("Select player")
			.setMessage("Please select the file type")
			.setPositiveButton("Audio", new OnEWDialogClickListener(this){public void doClick(DialogInterface dialog, int whichButton) {
				startStream(selectedFile,streamFg);
				dialog.dismiss();
			}})
			
			.setNegativeButton("Video", new OnEWDialogClickListener(this){public void doClick(DialogInterface dialog, int whichButton) {
				// Marked continue, as in streamLogic's video branch, so returning from the video
				// does not rebuild the page.
				getIntent().setAction("com.mypod.intent.INTENT_CONTINUE");
				boolean wasPaused=MediaUtil.playVideo(selectedFile, mpService, ViewFeedActivity2.this);
				if(wasPaused)showDialog(DIALOG_RESTART_FROM_VIDEO);
				dialog.dismiss();
			}}).create();
		}else if(DIALOG_SELECT_DOWN_STREAM==id){
			TextView txt=new TextView(this);
			txt.setText("Do you want to stream or download the media file "+selectedFile.title+"?");
			// The id lets onEWPrepareDialog update the message for the next selected file.
			txt.setId(R.id.dp_title_lbl);
			ad=new AlertDialog.Builder(this)
			.setTitle("Select stream or download")
			.setView(txt)
			.setPositiveButton("Stream", new OnEWDialogClickListener(this){public void doClick(DialogInterface dialog, int whichButton) {
				// Streaming from this dialog always uses the foreground player.
				streamLogic(selectedFile, true);
				dialog.dismiss();
			}})
			
			.setNegativeButton("Download", new OnEWDialogClickListener(this){public void doClick(DialogInterface dialog, int whichButton) {
				showDialog(DIALOG_SELECT_DL_OPTS);
				dialog.dismiss();
			}}).create();
		}else if(DIALOG_SELECT_DL_OPTS==id){
		    
			LayoutInflater factory = LayoutInflater.from(this);
		    // The download options layout with the power and wifi checkboxes, title box, file name
		    // and status icons.
		    final View textEntryView = factory.inflate(R.layout.download_popup, null);
		    
		    //populate the dialog controls
		    CheckBox pwrChk=(CheckBox)textEntryView.findViewById(R.id.dp_opt_pwr_chk);
			CheckBox wifiChk=(CheckBox)textEntryView.findViewById(R.id.dp_opt_wifi_chk);

			pwrChk.setChecked(settings.getBoolean("dl.power", false));
			wifiChk.setChecked(settings.getBoolean("dl.wifi", false));

			EditText titleEdit=(EditText)textEntryView.findViewById(R.id.dp_title_edit);
			titleEdit.setText(selectedFile.title);
			// The title box takes no focus; a tap opens the edit-title dialog, whose OK writes
			// selectedFile.title and reopens these options, where onEWPrepareDialog shows the new
			// title.
			titleEdit.setFocusable(false);
			titleEdit.setOnClickListener(new OnEWClickListener(this){
				public void doClick(View v) {
					showDialog(DIALOG_SELECT_DL_EDITTITLE);
				}});

			TextView fileText=(TextView)textEntryView.findViewById(R.id.dp_filename_view);
			if(selectedFile.name!=null && !"".equals(selectedFile.name)){
				fileText.setText(selectedFile.name);
			}else{
				Uri uri=Uri.parse(selectedFile.remoteUrl);
				fileText.setText(uri.getLastPathSegment());
			}

			updateIcons(textEntryView.findViewById(R.id.dp_fctnr));
			
			ad= new AlertDialog.Builder(this)
				.setIcon(R.drawable.butt_dl_off_32)
				.setTitle("Download options ...")
				.setView(textEntryView)
				.setPositiveButton("Download", new OnEWDialogClickListener(this){
					public void doClick(DialogInterface dialog, int whichButton) {
						// The boxes are read when Download is pressed, and their states are saved
						// as the defaults for the next download.
						CheckBox pwrChk=(CheckBox)textEntryView.findViewById(R.id.dp_opt_pwr_chk);
						CheckBox wifiChk=(CheckBox)textEntryView.findViewById(R.id.dp_opt_wifi_chk);
						
						SharedPreferences.Editor editor= settings.edit(); 
						editor.putBoolean("dl.power", pwrChk.isChecked());
						editor.putBoolean("dl.wifi", wifiChk.isChecked());
						editor.commit();

						EditText titleEdit=(EditText)textEntryView.findViewById(R.id.dp_title_edit);
						// The typed title replaces the entry's title before the download is
						// queued.
						selectedFile.title=titleEdit.getText().toString();
						
						//32: download only when on power, 64: download only on wifi
						selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_POWER, pwrChk.isChecked()));
						selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_WIFI, wifiChk.isChecked()));
						startDownload(selectedFile);
					}
				})
				.create();

			UIUtil.delHideKeyboardSearch(null, ad, R.id.dp_title_edit);
		}else if(id==20){
			getIntent().setAction("com.mypod.intent.INTENT_CONTINUE");
			ad=wvtdu.bld.buildButtonMenu();

		}else if(DIALOG_SELECT_DL_EDITTITLE==id){			

			EditText titleEditBox=new EditText(this);
			titleEditBox.setId(R.id.dp_title_edit);
			titleEditBox.setText(selectedFile.title);
			UIUtil.showKeyboard(this, titleEditBox);
			
			final View teView=titleEditBox;
			
			ad=new AlertDialog.Builder(ViewFeedActivity2.this)
			.setIcon(R.drawable.butt_dl_off_32)
			.setTitle("Edit title ...")
			.setView(teView)
			.setPositiveButton("OK", new OnEWDialogClickListener(this){
				public void doClick(DialogInterface dialog, int whichButton) {
					// Found by the id set on the box above.
					EditText titleEdit=(EditText)teView.findViewById(R.id.dp_title_edit);
					selectedFile.title=titleEdit.getText().toString();
					showDialog(DIALOG_SELECT_DL_OPTS);
					UIUtil.hideKeyboard(ViewFeedActivity2.this, titleEdit);
					dialog.dismiss();
				}
			})
			.create();
		
		}
		
		return dialog==null?ad:dialog;
	}

    /**
     * Holds mpService while bound; disconnection sets it back to null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	mpService = ((MediaPlayerService.MediaBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	mpService = null;
        }
    };

	/**
	 * Runs checkFinished on the UI thread for each timer tick.
	 */
	class UiUpdater extends EWRunnable{
		public UiUpdater(Context c){
			super(c);
		}
		public void doEWrun(){
			checkFinished();
		}
	}

    private void checkFinished(){
		 //check if we need to stop the timer and return to the calling activity.
		 try{
			// When the WebView's URL contains the return address, the timer is cancelled before
			// handing over so later ticks stop.
			if(wvtdu!=null && wvtdu.webView!=null && wvtdu.webView.getUrl()!=null && wvtdu.webView.getUrl().indexOf("http://podapp.example/paypal.php")>-1 ){
				cancelPayPalTimer();
				returnFromPaypal(wvtdu.webView.getUrl());
			}else{
				Log.d("MyPOD","checktimer : not checked"+wvtdu.webView.getUrl());
			}
		 }catch(Exception e){
			 Log.d("MyPOD","checktimer :exd"+e.getMessage(),e);
		 }
    }
    
	private class UpdateTask extends TimerTask {
		 /**
		  * Timer tasks run on the timer's own thread, and WebView calls must be made on the UI
		  * thread, so the check is posted there.
		  */
		 public void run() {
			// check the paypal return url on the ui thread
			ViewFeedActivity2.this.runOnUiThread(new UiUpdater(ViewFeedActivity2.this));
		}
	}
	
	
    private void returnFromPaypal(String url){
    	
        Uri returnUri = Uri.parse(url);

		// The whole return URL goes to GetPaidActivity as data, and this activity closes.
		Intent i=new Intent(this, GetPaidActivity.class);
		i.setData(returnUri);
		i.setAction("com.mypod.intent.INTENT_PAY_PAYPAL");
		startActivity(i);
		finish();
    }
    
	private void startPayPalTimer(){
		// Does nothing if a timer exists; otherwise the first check runs at once and then every
		// 2000 ms.
		if(paypalTimer==null){
			paypalTimer=new Timer("PayPal");
			//start the paypal timer
			paypalTimer.scheduleAtFixedRate(new UpdateTask(), 0L, 2000);
		}
	}
	
	private void cancelPayPalTimer(){
		//cancel any existing one first.
		if(paypalTimer!=null){
			paypalTimer.cancel();
			// Nulled so that startPayPalTimer can create a new timer later.
			paypalTimer.purge();
			paypalTimer=null;
		}
	}

	/**
	 * Does the actual work of downloading using the download service.
	 * @param filedb
	 */
	private void startDownload(FileDb filedb){
		FeedDb feedDB=GetFeedActivity.feeddb;
		Intent itemintent=new Intent(this,DownloadService.class);
		itemintent.setAction("com.mypod.intent.DOWNLOADFILE");
		Bundle b=new Bundle();
		FeedDbUtil fdu=new FeedDbUtil();
		
		// The owner comes from the remote page's feed first, then the shared feed; with neither,
		// the entry keeps its own feedId, such as -2 or a feed matched in onEWStart.
		if(webFeed!=null){
			filedb.feedId=webFeed.id;
			filedb.feedTitle=webFeed.title;
		}else if(feedDB!=null){
			filedb.feedId=feedDB.id;
			filedb.feedTitle=feedDB.title;
		}
		// A shared feed with id -2 also passes its title through setFeedTitle.
		if(feedDB!=null && feedDB.id==-2){
			filedb.setFeedTitle(feedDB.title);
		}
		
		FileDbUtil fdbu=new FileDbUtil();

		// Gives the entry a storage path and name; a failure is only logged and the download is
		// still sent.
		FeedsDbAdapter mDbHelper=new FeedsDbAdapter(this);
		try{
			 mDbHelper.open();
			//give the filedb a filepath and filename if there is not one already
			 fdbu.setFilePathAndName(filedb, mDbHelper);

		} catch (Exception e){
			Log.d("MyPOD","DownloadService.getDownloadTask:",e);
		}
		finally{
			mDbHelper.close();
		}

		//16: queued, 512: auto download
		filedb.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, true));
		filedb.setFlag(new FlagValue(FileDb.FLAG_MASK_AUTODOWNLOADED, false));

		b.putParcelable("file", filedb);
		itemintent.putExtra("com.mypod.intent.DOWNLOADFILE",b);
		startService(itemintent);
		// Confirms with the title and the file name chosen above.
		Toast.makeText(this, "Added download: "+filedb.title+"("+filedb.name+")", Toast.LENGTH_SHORT).show();
	}

	private void updateIcons(View textEntryView) {
		LinearLayout dpIcons=(LinearLayout)textEntryView.findViewById(R.id.dp_icons);
		TextView dpNewTxt=(TextView)textEntryView.findViewById(R.id.dp_new_text);

		// Only entries with a positive id, such as one found by checkFilePresent, show the status
		// row, with one icon per set flag; others read "New URL".
		if(selectedFile.id>0){
			dpIcons.setVisibility(View.VISIBLE);
			dpNewTxt.setText("Existing URL");

			ImageView dlIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_dl);
			dlIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DOWNLOADED)?View.VISIBLE:View.GONE);

			ImageView plIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_pl);
			plIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_LISTENED)?View.VISIBLE:View.GONE);
			
			ImageView qIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_q);
			qIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_QUEUED)?View.VISIBLE:View.GONE);

			ImageView errIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_err);
			errIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DL_ERROR)?View.VISIBLE:View.GONE);
			
			ImageView perrIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_pl_err);
			perrIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PLAY_ERROR)?View.VISIBLE:View.GONE);
			
			ImageView delIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_del);
			delIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DELETED)?View.VISIBLE:View.GONE);
			
			ImageView keepIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_keep);
			keepIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_KEEP)?View.VISIBLE:View.GONE);
			
			ImageView dlautoIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_dl_auto);
			dlautoIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)?View.VISIBLE:View.GONE);

			ImageView dlpausedIcon=(ImageView)dpIcons.findViewById(R.id.dp_icn_dl_paused);
			dlpausedIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED)?View.VISIBLE:View.GONE);

		}else{
			dpIcons.setVisibility(View.GONE);
			dpNewTxt.setText("New URL");
		}
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

/*
 * Holds the constants the app shares across the program: service and help URLs, menu and request
 * codes, intent action names and extra keys, preference keys with their defaults, and notification
 * ids. It also holds a few mutable statics: unlocked, TITLE and APP_DIRECTORY. The only logic is
 * getAppDirectory, which finds the storage directory once and caches it in APP_DIRECTORY. Static
 * fields initialise in textual order, so the path constants built from getAppDirectory() run that
 * scan when the class first loads, and they keep whatever path it found then.
 */
package net.zenlavio.mypod;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class GlobalsParent {

	/**
	 * Name getAppDirectory looks for inside each mounted volume, and the last segment of the path
	 * it returns; the match uses equals, so it is exact and case-sensitive.
	 */
	private static final String APP_DIR_NAME="MyPod";
	
	/**
	 * Not final and starts false, so it can be set at run time and every reader sees the new
	 * value.
	 */
	public static boolean unlocked=false;
	
	/**
	 * A final boolean constant, so a test on it is resolved at compile time; changing it needs a
	 * rebuild, not a setting.
	 */
	public static final boolean IS_UNLOCK_APP=false;
	
	public static final int FREE_LIMIT=10;
	
	static final int FB_DEFAULT_AUTH_ACTIVITY_CODE = 32665; 
	
	// sync
	public static final String URL_BASE_SERVICE="http://service.podcast-app.example";
	/**
	 * Each service endpoint is URL_BASE_SERVICE plus a path and a fixed query, so editing the base
	 * moves all three; for example, the sync endpoint is the base followed by /sync.
	 */
	public static final String URL_FEED_SYNC=URL_BASE_SERVICE+"/sync";
	public static final String URL_FEED_SEARCH=URL_BASE_SERVICE+"/search?c=m&i=u";
	public static final String URL_FEED_COMMENT=URL_BASE_SERVICE+"/rating?act=c&c=j&f=n";

	/**
	 * Log tag used by both classes here, so filtering the log on it shows messages from each.
	 */
	public static final String TAG="MyPOD";
	
	public static final String URL_KEY="http://www.podcast-app.example/key.php";
	public static final String URL_KEY_SEND="http://www.podcast-app.example/sendEmail.php";
	
	public static final String URL_HELP="http://feeds.podcast-app.example/help";
	public static final String URL_HELP_ICON="http://www.podcast-app.example/images/butt_help_off.png";
	
	public static final String URL_NEWS_ICON="http://www.podcast-app.example/images/butt_inf_off.png";
	
	public static final String URL_NEWS="http://feeds.podcast-app.example/news";
	
	/**
	 * The URL ends at an empty query parameter, so a value appended to the string becomes that
	 * parameter.
	 */
	public static final String URL_REFER_RETURN="http://www.podcast-app.example/referReturn.php?dev=";
	
	public static final String TWIT_LINK="http://twitter.example/podcastapp";
	
	public static final String FB_LINK="http://facebook.example/pages/podcast-app";

	/**
	 * Request codes for activity results; they differ, so a result handler can tell a download
	 * request from an update request.
	 */
	public static final int DL_REQUEST_CODE=1;

	public static final int UPD_REQUEST_CODE=2;
	
	/**
	 * Menu item ids run from 1 to 21 with no repeats, so one handler can switch on the chosen id;
	 * a new item needs an unused number.
	 */
	public static final int MENU_EDIT_FEED =1;
	public static final int MENU_PREFS =2;
	public static final int MENU_FILES =3;
	public static final int MENU_DOWNLOADS =4;
	public static final int MENU_PLAYER =5;
	public static final int MENU_ADD_FEED =6;
	public static final int MENU_PLAYLIST =7;
	public static final int MENU_HOME =8;
	
	public static final int MENU_ADD_RSS =9;
	public static final int MENU_ADD_OPML =10;
	public static final int MENU_EXIT_BROWSER =11;
	public static final int MENU_TAGS =12;
	public static final int MENU_ADD_WEB =13;
	
	public static final int MENU_UPD_FEEDS =14;
	public static final int MENU_SPACE =15;
	
	public static final int MENU_SEARCH =16;
	public static final int MENU_PL_CLR =17;
	public static final int MENU_DELETE_ALL=18;
	public static final int MENU_SELECTION=19;
	public static final int MENU_DISPLAY=20;
	public static final int MENU_HELP=21;
	
	
	public static final String EMAIL_FEEDBACK="feedback@podcast-app.example";
	public static final String EMAIL_BUGS="bugs@podcast-app.example";

	
	/**
	 * Session keys; SESSION_FEED_LIST has the same string as INTENT_PARAM_FEED_LIST, so both name
	 * the key feedList.
	 */
	public static final String SESSION_FEED_LIST="feedList";
	public static final String SESSION_FEEDIMAGE_CACHE="imgCache";
	public static final String SESSION_FILELIST="fileList";
	public static final String SESSION_FEED="feed";

	//preferences
	public static final String PREFS_NAME="com.mypod.intent.PREFERENCES";

	/// ws config
	public static final String PREF_WEB_SERVER_CFG_PORT="ws.port";
	/**
	 * The preference key and the intent extra key for the web server port share the string
	 * ws.port, and the password keys share ws.passwd, so a value keeps one name whether it sits in
	 * settings or in an intent.
	 */
	public static final String PREF_WEB_SERVER_CFG_PASSWD="ws.passwd";
	public static final String INTENT_PARAM_WEB_SERVER_CFG_PORT="ws.port";
	public static final String INTENT_PARAM_WEB_SERVER_CFG_PASSWD="ws.passwd";


	public static final String MYPOD_PAID_TITLE="MyPOD";
	public static final String MYPOD_FREE_TITLE="MyPOD Free";
	
	/**
	 * Not final and starts as the free title; assigning MYPOD_PAID_TITLE at run time changes what
	 * later readers get.
	 */
	public static String TITLE=MYPOD_FREE_TITLE;
	
	/**
	 * Cache for getAppDirectory. It must stay declared above DL_LOCATION, because static
	 * initialisers run top to bottom. If this explicit null ran after the first getAppDirectory()
	 * call, it would wipe the cached path, and the next call would scan /mnt again and could
	 * return a different directory.
	 */
	public static  String APP_DIRECTORY=null;
	/**
	 * Looks one level below /mnt for a mounted volume holding the app directory,
	 * falling back to external storage.
	 */
	public static String getAppDirectory(){
		// Only the first call scans. Later calls return the cached string, so a volume mounted or
		// a folder created afterwards is not seen while the class stays loaded.
		if(APP_DIRECTORY==null)
		{
			File mountLocationFile = new File("/mnt");

			File appDirLocationFile=null;
			
			// listFiles returns null when the path is missing, unreadable or not a directory,
			// hence the null checks here and below. In that case nothing is found and the search
			// falls through to external storage.
			File[] list = mountLocationFile.listFiles();
			if(list != null)
				for( File fil : list )
				{
					File[] insideList = fil.listFiles();
					if( insideList != null)
						for(File f2 : insideList)
						{
							// Any entry with that name counts, whether a file or a folder. The
							// code records the mount entry fil rather than f2 and rebuilds the
							// result as fil plus the folder name; for example, finding
							// /mnt/sdcard/MyPod yields /mnt/sdcard/MyPod.
							if( f2.getName().equals(APP_DIR_NAME) )
							{
								appDirLocationFile = fil;
								Log.d(TAG,"found!!:"+f2.getAbsolutePath());
								// This break only leaves the inner loop, and the check below then
								// stops the outer one. The first match in listing order wins, and
								// that order is not guaranteed when several volumes hold the
								// folder.
								break;
							}
						}
					if( appDirLocationFile != null)
						break;
				}
			// With no match, the result is MyPod under the external storage root, even if that
			// directory does not exist; this method creates nothing.
			if(appDirLocationFile != null)
				APP_DIRECTORY=appDirLocationFile.getAbsolutePath()+File.separator+APP_DIR_NAME;
			else
				APP_DIRECTORY= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+APP_DIR_NAME;

		}
		return APP_DIRECTORY;
	}
	/**
	 * Evaluated once during class loading, so the download and temp paths are fixed to the
	 * directory found at that moment.
	 */
	public static final String DL_LOCATION =getAppDirectory()+"/downloads";
	public static final String DL_LOCATION_TMP =getAppDirectory()+"/tmp";
	
	
	/**
	 * Key file path inside the app directory, fixed at class load like the download paths above.
	 */
	public static final String UNLOCK_KEY_PATH = getAppDirectory()+"/key";
	
	/**
	 * Unlike the paths above, the backup location is the external storage root itself, so it does
	 * not depend on the /mnt scan; BACKUP_FILE is the file name placed there.
	 */
	public static final String BACKUP_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String BACKUP_FILE = "MyPOD_Backup.opml";
	
	/**
	 * A bare relative name with a leading dot; it is not joined to any directory here.
	 */
	public static final String IMG_LOCATION = ".img";
	
	public static final String URL_DOWNLOAD="http://www.podcast-app.example/download.php";
	
	//downloader streamer
	public static final int DEFAULT_SPACE=500 ;
	public static final boolean DEFAULT_SPACE_USE=true;
	public static final int AUTOBACKUP_DAYS = 1;
	
	//notifications
	public static final int NOTIFICATION_ID_MP=1;
	/**
	 * Notification ids 1 to 5 are distinct, so each kind of notification can be posted, updated or
	 * cancelled without replacing another.
	 */
	public static final int NOTIFICATION_ID_DL=2;
	public static final int NOTIFICATION_ID_UPD=3;
	public static final int NOTIFICATION_ID_WS=4;
	public static final int NOTIFICATION_ID_DLCOMPLETE=5;
	
	
//  INTENTS
	public static final String INTENT_ADD_FEED="com.mypod.intent.INTENT_ADD_FEED";
	/**
	 * Intents are matched by these exact strings, so renaming a value breaks matching with any
	 * sender or manifest filter that still uses the old text.
	 */
	public static final String INTENT_LOAD_FEED="com.mypod.intent.LOADFEED";
	public static final String INTENT_SELECT_FEED="com.mypod.intent.SELECT_FEED";
	public static final String INTENT_BROWSE_SELECT_FEED="com.mypod.intent.INTENT_BROWSE_SELECT_FEED";
	public static final String INTENT_CONTINUE_SELECT_FEED="com.mypod.intent.INTENT_CONTINUE_SELECT_FEED";
	public static final String INTENT_URL_OPML_SELECT_FEED="com.mypod.intent.INTENT_URL_OPML_SELECT_FEED";
	public static final String INTENT_CONTINUE_BROWSE_SELECT_FEED="com.mypod.intent.INTENT_CONTINUE_BROWSE_SELECT_FEED";
	public static final String INTENT_GOOGLE_READER_IMPORT="com.mypod.intent.INTENT_GOOGLE_READER_IMPORT";
	public static final String INTENT_WEB_SERVICE_START="com.mypod.intent.INTENT_WEB_SERVICE_START";
	public static final String INTENT_WEB_SERVICE_STOP="com.mypod.intent.INTENT_WEB_SERVICE_STOP";
	public static final String INTENT_SELECT_TAGS="com.mypod.intent.INTENT_SELECT_TAGS";
	public static final String INTENT_TAG_FEED="com.mypod.intent.INTENT_TAG_FEED";
	public static final String INTENT_SELECT_FILE="com.mypod.intent.SELECT_FILE";
	public static final String INTENT_DOWNLOAD="com.mypod.intent.DOWNLOADFILE";
	public static final String INTENT_DOWNLOAD_ALARM="com.mypod.intent.INTENT_DOWNLOAD_ALARM";
	public static final String INTENT_FEED_INFO="com.mypod.intent.INTENT_FEED_INFO";
	public static final String INTENT_PLAY="com.mypod.intent.PLAY";
	public static final String INTENT_START_UPDATE="com.mypod.intent.INTENT_START_UPDATE";
	public static final String INTENT_CANCEL_UPDATE="com.mypod.intent.INTENT_CANCEL_UPDATE";
	public static final String INTENT_EDIT_FEED="com.mypod.intent.EDITFEED";
	/**
	 * The field name and the string differ; matching uses the string, INTENT_ADD_PLAYLIST.
	 */
	public static final String INTENT_ADD_FG_PLAYLIST="com.mypod.intent.INTENT_ADD_PLAYLIST";
	public static final String INTENT_VIEW_SWF="com.mypod.intent.INTENT_VIEW_SWF";
	public static final String INTENT_FIND_FEED="com.mypod.intent.INTENT_FIND_FEED";
	public static final String INTENT_IMPORT_DEVICE="com.mypod.intent.INTENT_IMPORT_DEVICE";
	public static final String INTENT_CONTINUE="com.mypod.intent.INTENT_CONTINUE";
	public static final String INTENT_PAY_PAYPAL="com.mypod.intent.INTENT_PAY_PAYPAL";
	
	//widget
	public static final String INTENT_ACT_WID_UPDATE="com.mypod.intent.INTENT_ACT_WID_UPDATE";
	public static final String INTENT_ACT_WID_WRITEDATA="com.mypod.intent.INTENT_ACT_WID_WRITEDATA";
	public static final String INTENT_ACT_WID_NEXT_FG="com.mypod.intent.INTENT_ACT_WID_NEXT_FG";
	public static final String INTENT_ACT_WID_PREV_FG="com.mypod.intent.INTENT_ACT_WID_PREV_FG";
	public static final String INTENT_ACT_WID_PAUSEPLAY="com.mypod.intent.INTENT_ACT_WID_PAUSEPLAY";
	public static final String INTENT_ACT_WID_SKIPF_FG="com.mypod.intent.INTENT_ACT_WID_SKIPF_FG";
	public static final String INTENT_ACT_WID_SKIPB_FG="com.mypod.intent.INTENT_ACT_WID_SKIPB_FG";
	public static final String INTENT_ACT_WID_SKIPF_BG="com.mypod.intent.INTENT_ACT_WID_SKIPF_BG";
	
	
	//PARAMS for intents
	public static final String INTENT_PARAM_FILE="file";
	public static final String INTENT_PARAM_URL="url";
	public static final String INTENT_PARAM_FEED="feed";
	public static final String INTENT_PARAM_FEED_LIST="feedList";
	public static final String INTENT_PARAM_PLAYER="player";
	public static final String INTENT_PARAM_EMAIL="email";
	public static final String INTENT_PARAM_PASS="pass";
	public static final String INTENT_PARAM_SELECTED_FEEDS="selectedFeeds";
	public static final String INTENT_PARAM_ALLFEEDS="allFeeds";
	
	public static final String INTENT_PARAM_SELECTED_TAGS="selectedTags";
	public static final String INTENT_PARAM_SOURCE="source";
	public static final String INTENT_PARAM_DESTINATION="dest";
	public static final String INTENT_PARAM_USER="user";
	public static final String INTENT_PARAM_TRACK="track";
	public static final String INTENT_PARAM_FROMUSER="fromUser";
	public static final String INTENT_PARAM_LOAD_REMOTE="loadRemote";
	public static final String INTENT_PARAM_UPDONPOWER="updateOnPower";
	public static final String INTENT_PARAM_OVERWRITE_FEED_SETTINGS="overwrite.feed";
	public static final String INTENT_PARAM_TRACK_BG="background";
	public static final String INTENT_PARAM_TRACK_FG="foreground";
	
	public static final String INTENT_PARAM_PL_SHOW_FG="showFg";
	
	public static final String INTENT_PARAM_STOPAFTER="stopAfter";
	
	
	/// media buttons
	public static final String PREF_MEDIABUT_REV="mpbut.revBut";
	public static final String PREF_MEDIABUT_USE="mpbut.useBut";
	public static final boolean PREF_MEDIABUT_USE_DEF=false;
	public static final String PREF_MEDIABUT_ARROW_SHORT="mpbut.arrowShort";
	public static final String PREF_MEDIABUT_ARROW_LONG="mpbut.arrowLong";
	
	/**
	 * Distinct option codes 1 to 5 for media button behaviour; a stored choice maps to exactly one
	 * action only while they stay unique.
	 */
	public static final int PREF_MEDIABUT_VAL_VOL=1;
	public static final int PREF_MEDIABUT_VAL_SKIP=2;
	public static final int PREF_MEDIABUT_VAL_TRACK=3;
	public static final int PREF_MEDIABUT_VAL_BGSKIP=4;
	public static final int PREF_MEDIABUT_VAL_FGSKIP=5;
	
	//media player
	public static final String PREF_PLAYER_PAUSE_HS_REMOVE="headset.pause";
	/**
	 * Each _DEF constant is the fallback to pass with its key when reading; for example, reading
	 * PREF_PLAYER_PAUSE_HS_REMOVE with PREF_PLAYER_PAUSE_HS_REMOVE_DEF yields true when nothing is
	 * stored.
	 */
	public static final boolean PREF_PLAYER_PAUSE_HS_REMOVE_DEF=true;

	public static final String PREF_PLAYER_PREVIEW_HIDE="preview.hide";
	public static final boolean PREF_PLAYER_PREVIEW_HIDE_DEF=false;
	//media manager
	public static final String PREF_RING_PAUSE="ring.pause";
	public static final String PREF_PLAYER_BG_ENABLED="player.bg.enabled";
	public static final boolean PREF_PLAYER_BG_ENABLED_DEF=false;
	
	public static final String SOURCE_LOCAL="local";
	public static final String SOURCE_STREAM="stream";

	
	public static final String PREF_INIT="initialised";
	
	
	public static final String PREF_RESUME_PALYABCK_AFTER_CALL="playback.resume";
	public static final String PREF_VF_DISP="vf.display";
	public static final String PREF_PLAYER_BG="player.bg";
	public static final String PREF_PLAYER_FG="player.fg";
	public static final String PREF_MEDIA_PLAYER_SCREEN="mp.display";
	
	public static final String PREF_PLAYLIST_BG="playlist.bg";
	public static final String PREF_PLAYLIST_FG="playlist.fg";
	
	//updates
	public static final String PREF_UPDAUTO="upd.auto";
	public static final String PREF_UPDAUTO_WIFI="upd.auto.wifi";
	public static final String PREF_UPDAUTO_PWR="upd.auto.pwr";
	public static final String PREF_MAXUPD="upd.max";
	
	//power/battery manager
	public static final String PREF_BATT_CHARGING="battery.charging";
	public static final String PREF_BATT_LEVEL="battery.level";
	//downloader
	public static final String PREF_DL_WIFI="dl.wifi";
	public static final String PREF_DL_POWER="dl.power";
	public static final String PREF_DL_THROTTLE="dl.throttle";
	public static final String PREF_DL_PAUSED="dl.paused";
	public static final String PREF_DL_NOTIFY="dl.notify";
	public static final boolean PREF_DL_NOTIFY_DEF=true;
	
	//manage files/storage
	public static final String PREF_FILES_SORT="files.sort";
	public static final String PREF_MAXITEMS="max.items";
	public static final String PREF_FSPACE_CHOICE="fspace.choice";
	public static final String PREF_FSPACE_FREE_USE_CHOICE="fspace.useFree";
	public static final String PREF_MIN_FSPACE="fspace.min";
	
	
	//feeds
	public static final String PREF_FEEDS_SORT="feeds.sort";
	public static final String PREF_DEL_BULK_SEL="del.bulk.sel";
	public static final String PREF_LAST_BACKUP="backup.last";
	
	public static final String PREF_MSG_READ="msg.read";
	
	
	//key
	public static final String PREF_UNLOCK_KEY="unlock.key";
	
	public static final String PREF_FF_LAST_SEARCH="ff.last.search";
	
	
	//headset
	public static final String PREF_HEADSET="headset";
	
	//sync
	public static final String PREF_SYNC_ENABLE="sync.enabled";
	public static final String PREF_SYNC_LAST="sync.last";
	
	//security:
	public static final String PREF_GUSER="guser";
	public static final String PREF_GPASS="gpass";
	
	//widget
	public static final String WIDGET_PLAYING="widget.playing";
	
	public static final String WIDGET_BG_POS="widget.bg.pos";
	/**
	 * Widget fallbacks for when nothing is stored: position 0 and the title No media, kept
	 * separately for the background and foreground players.
	 */
	public static final int    WIDGET_BG_POS_DEF=0;
	public static final String WIDGET_BG_TITLE="widget.bg.title";
	public static final String WIDGET_BG_TITLE_DEF="No media";
	
	public static final String WIDGET_FG_POS="widget.fg.pos";
	public static final int    WIDGET_FG_POS_DEF=0;
	public static final String WIDGET_FG_TITLE="widget.fg.title";
	public static final String WIDGET_FG_TITLE_DEF="No media";
	
	
	public static final String PREF_HELP_HIDE_VID="help.hideVideo";
	
	//tutorial/help
	public static final String PREF_HELP_WEL="help.wel";
	public static final String PREF_HELP_VFS="help.vfs";
	public static final String PREF_HELP_VF="help.vf";
	public static final String PREF_HELP_SF="help.sf";
	public static final String PREF_HELP_FS="help.fs";
	
	
	static final String HELP_VID_URL = "http://www.podcast-app.example/videos/mypod_get_started_vid_320x480_r.mp4"; 
	
		
	/**
	 * HELP_HOST and HELP_BASE are not final, so the HELP_LINK values are not compile-time
	 * constants. Each is built once at class load from HELP_BASE's value at that moment, and
	 * changing HELP_BASE later leaves them unchanged.
	 */
	static String HELP_HOST="http://www.podcast-app.example/helpwiki";
	static String HELP_BASE=HELP_HOST+"/cache.php?file=";
	
	
	
	/**
	 * Each help link is HELP_BASE followed by a page file name; for example, HELP_LINK_INDEX is
	 * the cache.php URL with file=index.wiki.
	 */
	static final String HELP_LINK_INDEX=HELP_BASE+"index.wiki";
	static final String HELP_LINK_VIEW_FEEDS=HELP_BASE+"vfs.wiki";
	static final String HELP_LINK_VIEW_FEED=HELP_BASE+"vf.wiki";
	static final String HELP_LINK_SEL_FILE=HELP_BASE+"sf.wiki";
	static final String HELP_LINK_WELCOME=HELP_BASE+"wel.wiki";
	static final String HELP_LINK_DOWNLOAD=HELP_BASE+"dl.wiki";
	static final String HELP_LINK_FEEDFINDER=HELP_BASE+"ff.wiki";
	static final String HELP_LINK_ADDFEEDS=HELP_BASE+"add.wiki";
	static final String HELP_LINK_FEEDSEL=HELP_BASE+"fsel.wiki";
	static final String HELP_LINK_EDITFEED=HELP_BASE+"ef.wiki";
	static final String HELP_LINK_TAGS=HELP_BASE+"tags.wiki";
	static final String HELP_LINK_PLAYER=HELP_BASE+"player.wiki";
	static final String HELP_LINK_PLAYLIST=HELP_BASE+"pl.wiki";
	static final String HELP_LINK_UPDATES=HELP_BASE+"upd.wiki";
	static final String HELP_LINK_WS=HELP_BASE+"ws.wiki";
	static final String HELP_LINK_SETT=HELP_BASE+"settings.wiki";
	static final String HELP_LINK_GETFEED=HELP_BASE+"gf.wiki";
	static final String HELP_LINK_RECENT=HELP_BASE+"recent.wiki";
	
	
	//STRINGS
	public static final String FEED_TYPE_ATOM="atom";
	public static final String FEED_TYPE_RSS="rss";
	public static final String FEED_TYPE_HTML="html";
	public static final String FEED_TYPE_STREAM="stream";
	
	
	
	//PAYPAL
	
	public static final String PASSPHRASE_PAYPAL="PAYPAL_PASSPHRASE";
	public static final String PASSPHRASE_LINK="LINK_PASSPHRASE";
	
	public static final String PASSPHRASE_GDATA="GDATA_PASSPHRASE";

	public static final String URL_PAYPAL_RETURN="http://podcast-app.example/paypal.php";
	public static final String PASSPHRASE_UNLOCK="UNLOCK_PASSPHRASE";

	
	//TOGGLE
	public static final boolean isPaypal=false;

	
	public static final int SERVERPORT_DEF=4444;
	

	public static final String URL_PREFIX_SEARCH="mypod://";
	
	
	public static final String URL_PAYPAL_TN  = "https://www.paypal.com/cgi-bin/webscr?cmd=_notify-synch&at=PAYPAL_PDT_TOKEN&tx=";
	
	
	
	public static final String PRICE="1.49";
	/**
	 * PRICE is spliced into the amount parameter, so changing PRICE changes the payment link; it
	 * is a string, so it goes in exactly as written.
	 */
	public static final String URL_PAYPAL="https://www.paypal.com/xclick/business=payments%40podcast-app.example&amount="+PRICE+"&no_shipping=0&no_note=1&currency_code=GBP&lc=GB&notify_url=http://www.podcast-app.example/paypal.php&item_name=MyPOD+Unlock+Key";
	
	public static final String URL_BASE_PAYPAL="https://www.paypal.com";
	
	
	/**
	 * The two package names appear verbatim at the end of the fixed store links below.
	 */
	public static final String PACKAGE_PAID="org.zalneno.mypodunlockpaid";
	public static final String PACKAGE_FREE="org.zalneno.mypod";
	public static final String ST_PACKAGE_FREE="co.uk.cyvator.silenttimer";
	public static final String CRD_PACKAGE_FREE="co.uk.cyvator.cards";
	
	//MARKET LINKS
	public static final String MARKET_OTHER_APPS="market://search?q=pub:\"Example%20Publisher\"";
    public static final String MARKET_HOTHER_APPS="http://market.android.com/search?q=pub:\"Example%20Publisher\"";

   
    public static final String MARKET_FREE="market://search?q=pname:org.zalneno.mypod";
    public static final String MARKET_PAID="market://search?q=pname:org.zalneno.mypodunlockpaid";
    
    public static final String MARKET_HFREE="https://market.android.com/details?id=org.zalneno.mypod";
    public static final String MARKET_HPAID="https://market.android.com/details?id=org.zalneno.mypodunlockpaid";
    
 
    
	public static final String AMAZON_HFREE="http://www.amazon.com/gp/mas/dl/android?p=org.zalneno.mypod";
	public static final String AMAZON_HPAID="http://www.amazon.com/gp/mas/dl/android?p=org.zalneno.mypodunlockpaid";
	
	public static final String AMAZON_HURL="http://www.amazon.com/gp/mas/dl/android?p=";
	
	public static final String MARKET_URL="market://search?q=pname:";
	
	public static final String APPSLIB_HFREE="http://appslib.com/applications/app.html?ida=1883";
	public static final String APPSLIB_HPAID="http://appslib.com/applications/app.html?ida=1883";


	
	/**
	 * The fixed store links are a prefix plus a package name. For example, MARKET_URL +
	 * PACKAGE_FREE gives MARKET_FREE, MARKET_HURL + PACKAGE_PAID gives MARKET_HPAID, and
	 * AMAZON_HURL + PACKAGE_FREE gives AMAZON_HFREE, so these prefixes can build the same links
	 * for other packages.
	 */
	public static final String MARKET_HURL="https://market.android.com/details?id=";
	
	/**
	 * This prefix ends at ida=, so it takes a numeric listing id, as in APPSLIB_HFREE, rather than
	 * a package name.
	 */
	public static final String APPSLIB_HURL="http://appslib.com/applications/app.html?ida=";
	
	
	/**
	 * Query prefix; nothing here encodes the search text, so it has to be URL-encoded before it is
	 * appended.
	 */
	public static final String URL_GOOGLE_SEARCH="http://www.google.com/m?q=";
	
}

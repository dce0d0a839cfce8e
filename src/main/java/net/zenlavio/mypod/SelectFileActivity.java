/*
 * Lists podcast files from the feeds database and lets the user filter them by tags, feeds, search
 * text or history criteria, sort them, flag several at once, preview, play, reload, delete and
 * inspect them. genFileList fills the shared `files` vector from a database cursor, drops rows
 * that miss the search text, sorts what remains and rebuilds `selectedFilesFlags` by file id.
 * FileListAdapter draws that vector, and the row at `focusIndex` hosts a single shared preview
 * pane. Most option handlers in the parallel button arrays act on `files.get(focusIndex)` or on
 * the flagged files and then regenerate the list. The player and download services are bound in
 * onEWCreate, the player again in onEWStart, and both are unbound in onEWStop; a status of 0 from
 * the download service triggers a list refresh.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.cards.fb.FacebookController;
import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.bean.MediaPlayerBean;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWKeyListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWPositionChangedListener;
import net.zenlavio.mypod.errorwrap.OnEWTouchListener;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.DispUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.MediaUtil;
import net.zenlavio.mypod.util.MimeTypeUtil;
import net.zenlavio.mypod.util.OnAsyncListener;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.ButtonListDialog;
import net.zenlavio.mypod.view.FileInfoGenerator;
import net.zenlavio.mypod.view.SearchBarManager;
import net.zenlavio.mypod.view.ViewFilpRotate;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;
import org.openintents.widget.Slider;

public class SelectFileActivity extends AbstractEWActivity {

	/**
	 * Dialog ids passed to showDialog/removeDialog and switched on in onEWCreateDialog and
	 * onEWPrepareDialog; each must be unique among the dialog ids.
	 */
	private static final int DIALOG_SORT_FEEDS = 12342;
	/**
	 * Shown after playVideo or playFlash when MediaUtil reports that the running playback was
	 * paused, offering to restart it.
	 */
	private static final int DIALOG_RESTART_FROM_VIDEO = 1;
	private static final int DIALOG_BUTT_SEL = 2;
	private static final int DIALOG_HISTORY = 3;
	private static final int DIALOG_DEL_ALL = 4;
	private static final int DIALOG_SELECTION = 5;
	private static final int DIALOG_SEL_AV = 7;
	TitleBarUtil tu;
	ButtonListDialog bld;
	View theList;
	View theScroll;
	/**
	 * Request code for startActivityForResult only, so sharing the value 1 with a dialog id causes
	 * no clash; onEWActivityResult matches on it to read the chosen tags.
	 */
	private static final int REQUEST_GET_TAGS = 1;

	ViewFilpRotate vfr;
	Animation tanimation;
	ButtonListDialog selectionMenu;
	FacebookController fbc;
	KeyUtil ku;
	SearchBarManager sbm;
	/**
	 * Toggled by options menu item 15; while true, genFileList and deleteFiles recompute the
	 * storage bar through updateSpace.
	 */
	boolean spaceView=false;
	/**
	 * Index into `files` of the row that holds the preview pane and that the single-file handlers
	 * act on; -1 means no row is focused, and the reload handler resets it to -1 because the list
	 * is rebuilt.
	 */
	int focusIndex = -1;
	/**
	 * Row view that currently contains previewPane, kept so that the pane can be detached before
	 * it is attached to another row.
	 */
	View focusedListItem;
	ArrayList<TagDb> selectedTags = new ArrayList<TagDb>();
	ArrayList<FeedDb> selectedFeeds = new ArrayList<FeedDb>();
	/**
	 * Parallel to `files`: entry i tells whether files.get(i) is ticked. genFileList rebuilds it
	 * after every reload so both keep the same size, which getFileSelection and the adapter rely
	 * on.
	 */
	ArrayList<Boolean> selectedFilesFlags = new ArrayList<Boolean>();
	/**
	 * Screen density, set in onEWCreate and used to scale the per-row progress bar width.
	 */
	float density = -1;
	FileDbUtil fdbu = new FileDbUtil();
	/**
	 * Current list contents after filtering and sorting; positions in it are the positions used by
	 * the adapter, focusIndex and selectedFilesFlags.
	 */
	Vector<FileDb> files = new Vector<FileDb>();

	StatFs sf;

	Cursor filesCursor;
	HelpDialog helpDialog = null;
    FileInfoGenerator fg;
    boolean viewFileInfo = false;

	FileListAdapter fla;

	private FeedsDbAdapter mDbHelper;
	MediaPlayerService mpService;
	DownloadService downloadService;
	SharedPreferences settings;
	private ViewGroup previewPane;
	MediaPlayerBean previewMPBean;
	/**
	 * Holds {position, foreground flag, fromPreview} while the audio-or-video dialog waits for an
	 * answer, then is emptied once a choice is made.
	 */
	Object[] playData=new Object[0];//used for multi options
	AdsDisplayer adsDisplayer = new AdsDisplayer();
	
	/**
	 * These text arrays line up by index with buttSelectorIcons, buttSelectorActions and
	 * buttSelectorLongActions, so index i in each describes the same button; any reordering must
	 * be applied to all of them together.
	 */
	final static String[] buttSelectorTexts = new String[] {"Post to Facebook", null			, null				, "Add to foreground playlist", "Play in foreground"	, "Play video"				, "Information", "Toggle listened flag"};
	final static String[] buttSelectorLongTexts = new String[] {null		 			, "Reload" 	, "Delete" 		, "Add to background playlist", "Play in background"	, "Launch external viewer", "Feed Info", null};
	/**
	 * Used instead of buttSelectorLongTexts when the "player.bg.enabled" preference is false; the
	 * background playlist and background play entries (indexes 3 and 4) are null here.
	 */
	final static String[] buttSelectorLongTextsNoBg = new String[] {null		 			, "Reload" 	, "Delete" 		, null	, null	, "Launch external viewer", "Feed Info", null,null};
	final static int[] buttSelectorIcons = new int[] {R.drawable.facebook_40, R.drawable.butt_refresh_32, R.drawable.butt_del_32, R.drawable.butt_pl_add_32, R.drawable.butt_play_32		, R.drawable.butt_play_vid_off_32,R.drawable.butt_inf_32, R.drawable.icon_play_20};
	boolean bgEnabled=false;
	boolean prvHide=false;
	
	/**
	 * Null means normal mode, where only downloaded and not-deleted files are listed; a non-null
	 * map of criteria from the history dialog switches genFileList to history mode with a 100-row
	 * limit.
	 */
	HashMap<String, Object> histSearchData = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // keep a reference to the bound player service
	    	mpService = ((MediaPlayerService.MediaBinder)service).getService();
	    }

		@Override
	    public void onServiceDisconnected(ComponentName className) {
	    	mpService = null;
	    }
	};
	
	/**
	 * Download service connection; besides holding the reference, it installs a listener so that
	 * finished downloads refresh the list.
	 */
	private ServiceConnection mDLConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // keep a reference to the bound download service and refresh the list when it reports status 0
	    	downloadService = ((DownloadService.DownloadBinder)service).getService();
	    	// Assigning the listener replaces whatever listener the service held before; only a
	    	// status of 0 leads to a refresh.
	    	downloadService.onUpdateListener = new OnAsyncListener<Integer>(){
				@Override
				public void onAsync(Integer t) {
					if (t.intValue() == 0){
						// runOnUiThread makes the refresh run on the UI thread whatever thread the
						// service calls from, because refreshList touches views.
						runOnUiThread(new EWRunnable(SelectFileActivity.this){
							@Override
							public void doEWrun() {
								// mDbHelper is null after onEWDestroy, so a late callback from the
								// service does not query a closed database.
								if (mDbHelper != null){
									refreshList();
								}
							}});
					}
				}};
	    }

		@Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// Clearing the listener leaves the service with no callback into this activity once
	    	// the connection drops.
	    	if(downloadService != null){
	    		downloadService.onUpdateListener = null;
	    	}
	    	downloadService = null;
	    }
	};

	@Override
	public void onEWCreate(Bundle icicle) {
		// Order matters here: the layout and the database must exist before the services, the
		// search bar and the list are set up, and fg must exist before initBackSwipe reads its
		// touch view.
		tu = new TitleBarUtil(this);
		tu.intitlaise(R.layout.select_file);
		tu.setButtonVisible(1, true);
		
		ku = new KeyUtil();
		density = DispUtil.getDensity(this);
		fbc = new FacebookController(this,(RelativeLayout)findViewById(R.id.sel_file_ctnr));
		// Shared preference file also read by setPlayerAndPreviewOpts, the search bar (sort
		// choice) and the bulk delete dialog.
		settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		// onEWStart opens the adapter the same way, so this guard stops a second open when both
		// run.
		if (mDbHelper == null) {
			mDbHelper = new FeedsDbAdapter(this);
			mDbHelper.open();
		}
		// The service is started before the bind because bindService with flags 0 does not create
		// a service that is not already running.
		Intent intent = new Intent(this, MediaPlayerService.class);
		startService(intent);
		if(mpService == null){
	        Intent intentBind = new Intent(this, MediaPlayerService.class);
	        bindService(intentBind, mConnection,0);
		}
		if(downloadService == null){
	        Intent intentBind = new Intent(this, DownloadService.class);
	        bindService(intentBind, mDLConnection,0);
		}
		// previewPane is still null at this point, so only the display metrics are read; the
		// slider width is set later by setupSlider.
		setListViewHeight(getRequestedOrientation());

		Intent intent1 = new Intent(this, DownloadService.class);
		startService(intent1);
		
		// Menu for acting on all ticked files; its parallel arrays are defined near the end of the
		// class.
		selectionMenu = new ButtonListDialog(selMenuTexts, selMenuLongTexts,selMenuIcons,
				 selMenuActions, selMenuLongActions,this);
		selectionMenu.setTitle("Feed selection");
		selectedFilesFlags =new ArrayList<Boolean>();
		
		
		fg= new FileInfoGenerator();
		fg.init(this,(ViewGroup)findViewById(R.id.sel_file_ctnr));
		// vfr switches between the list view (view1) and fg's master view (view2); viewFileInfo
		// tracks which of the two is showing.
		vfr= new ViewFilpRotate();
		vfr.view1= findViewById(R.id.sel_file_view);
		vfr.viewContainer = ((ViewGroup)findViewById(R.id.sel_file_ctnr));
		vfr.view2= fg.masterView;
		
		
		// The same delete and reload handlers as the option menu are wired into fg's view, so both
		// places behave alike.
		fg.delButListener=buttSelectorActions[2];
		fg.delButLongListener=buttSelectorLongActions[2];
		
		fg.relButListener=buttSelectorActions[1];
		fg.relButLongListener=buttSelectorLongActions[1];
        // StatFs on the external storage root; updateSpace calls restat on it before reading block
        // counts.
        sf=new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        
        LinearLayout srchCtnr = (LinearLayout)findViewById(R.id.sel_file_search);
        sbm = new SearchBarManager(this);
        sbm.init(srchCtnr);
        sbm.settings=this.settings;
        // Default sort choice 2 is "Feed"; the order of the choice names must match the comparator
        // cases 0 to 6 in sortFiles.
        sbm.sortChoice = settings.getInt("files.sort", 2);
        sbm.sortChoicePref="files.sort";
        sbm.setSortChoices(new String[]{"Title","URL","Feed","Size","Type","Download date","Rating"});
		// Opens TagsActivity with the current tag selection; the result comes back through
		// onEWActivityResult with REQUEST_GET_TAGS.
		sbm.setTagsClickListener(new OnEWClickListener(this){
				@Override
				public void doClick(View arg0) {
					Intent itemintent = new Intent(SelectFileActivity.this, TagsActivity.class);
					itemintent.setAction("com.mypod.intent.INTENT_SELECT_TAGS");
					Bundle b = new Bundle();
					b.putParcelableArrayList("selectedTags", selectedTags);
					itemintent.putExtra("com.mypod.intent.INTENT_SELECT_TAGS", b);
					startActivityForResult(itemintent, REQUEST_GET_TAGS);
				}
			});
		// Long click drops the tag filter and reloads straight away, without opening the tags
		// screen.
		sbm.setTagsLongClickListener(new OnEWLongClickListener(this){
			@Override
			public boolean doLongClick(View v) {
				selectedTags.clear();
				genFileList();
				fla.notifyDataSetChanged();
				return true;
			}});
		sbm.setSortClickListener(new OnEWClickListener(this){
				@Override
				public void doClick(View arg0) {
					sortFiles();
					fla.notifyDataSetChanged();
				}
			});
		// The search button reruns the full query, because the text filter is applied inside
		// genFileList and not on the already filtered vector.
		sbm.setSearchClickListener(new OnEWClickListener(this){
				@Override
				public void doClick(View arg0) {
					genFileList();
					fla.notifyDataSetChanged();
				}
			});
		// History button: a click opens the criteria dialog, and a long click sets histSearchData
		// to null, which returns the list to normal mode.
		sbm.addButton(R.drawable.butt_hist_32, new OnEWClickListener(this){
					@Override
					public void doClick(View arg0) {
						showDialog(DIALOG_HISTORY);
					}}, new OnEWLongClickListener(this){
							@Override
							public boolean doLongClick(View arg0) {
								histSearchData = null;
								genFileList();
								fla.notifyDataSetChanged();
								return true;
							}});
		// The header check box sets every file's flag to its own checked state, ticking or
		// unticking the whole list.
		sbm.setCheckClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				CheckBox c = (CheckBox)v;
				for(int i=0;i<selectedFilesFlags.size();i++){
					selectedFilesFlags.set(i, c.isChecked());
					fla.notifyDataSetChanged();
				}
			}});

		ListView itemlist = (ListView) findViewById(R.id.sel_file_list);
		
		// D-pad centre opens the option menu for the selected row; the handler returns false so
		// the list still processes the key itself.
		itemlist.setOnKeyListener(new OnEWKeyListener(this) {
					@Override
					public boolean doKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							ListView itemlist = (ListView) v;
							focusIndex = itemlist.getSelectedItemPosition();
							showDialog(DIALOG_BUTT_SEL);
						}
						return false;
					}
				});

		
		// One preview layout is created for the whole activity and is moved between rows by
		// focusSelectedFile and unfocusSelectedFile.
		previewPane=new LinearLayout(this);
		ViewGroup.inflate(previewPane.getContext(), R.layout.preview_pop,previewPane);
		setPlayerAndPreviewOpts();
		
		StdButton optCtnr  = (StdButton)previewPane.findViewById(R.id.preview_opt_img);
		optCtnr.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				showDialog(DIALOG_BUTT_SEL);
			}});
		
		optCtnr.setHandler((TextView)previewPane.findViewById(R.id.preview_opt_txt));

		StdButton infoCtnr  = (StdButton)previewPane.findViewById(R.id.preview_info_img);
		// The info button reuses option index 6 (show info) for a click and long-click index 6
		// (feed info) for a long press.
		infoCtnr.setOnClickListener(buttSelectorActions[6]);
		infoCtnr.setOnLongClickListener(buttSelectorLongActions[6]);
		infoCtnr.setHandler((TextView)previewPane.findViewById(R.id.preview_info_txt));
		infoCtnr.setHandler((TextView)previewPane.findViewById(R.id.preview_info_lp_txt));
		infoCtnr.setActReturnVal(true);
		// Must run after fg is created, because it asks fg for the scroll view that receives
		// forwarded touch events.
		initBackSwipe();
		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_SEL_FILE, null);
		
	}

	/**
	 * Rebuilds the option dialog and the preview buttons from the current preferences; it runs
	 * from onEWCreate and again from every onEWStart so that preference changes take effect.
	 */
	private void setPlayerAndPreviewOpts(){
		// These locals shadow the fields of the same name; everything below reads the locals.
		boolean prvHide = settings.getBoolean("preview.hide", false);
		boolean bgEnabled = settings.getBoolean("player.bg.enabled", false);
		
		// The long-press texts lose their background entries when background play is off, matching
		// the long-click listeners that are only attached when it is on.
		bld = new ButtonListDialog(buttSelectorTexts, (bgEnabled?buttSelectorLongTexts:buttSelectorLongTextsNoBg),buttSelectorIcons,
				 buttSelectorActions, buttSelectorLongActions,this);
		bld.setTitle("File operations");
		
		StdButton addBut  = (StdButton)previewPane.findViewById(R.id.preview_add_img);
		addBut.setOnClickListener(buttSelectorActions[3]);
		if(bgEnabled){
			addBut.setOnLongClickListener(buttSelectorLongActions[3]);
		}
		addBut.setHandler((TextView)previewPane.findViewById(R.id.preview_add_txt));
		final TextView addLongTxt=(TextView)previewPane.findViewById(R.id.preview_add_bg_txt);
		addLongTxt.setVisibility(bgEnabled?View.VISIBLE:View.GONE);
		addBut.setHandler(addLongTxt);
		addBut.setActReturnVal(true);

		
		StdButton playCtnr  = (StdButton)previewPane.findViewById(R.id.preview_play_img);
		playCtnr.setOnClickListener(buttSelectorActions[4]);
		if(bgEnabled){
			playCtnr.setOnLongClickListener(buttSelectorLongActions[4]);
		}
		playCtnr.setHandler((TextView)previewPane.findViewById(R.id.preview_play_txt));
		final TextView playLongTxt=(TextView)previewPane.findViewById(R.id.preview_play_lp_txt);
		playLongTxt.setVisibility(bgEnabled?View.VISIBLE:View.GONE);
		playCtnr.setHandler(playLongTxt);

		StdButton streamBut  = (StdButton)previewPane.findViewById(R.id.preview_stream_img);
		// The stream button uses the same play handler as the play button; focusSelectedFile shows
		// only one of the two, depending on whether the file is on disk.
		streamBut.setOnClickListener(buttSelectorActions[4]);
		if(bgEnabled){
			streamBut.setOnLongClickListener(buttSelectorLongActions[4]);
		}
		streamBut.setHandler((TextView)previewPane.findViewById(R.id.preview_stream_txt));
		final TextView strmLongTxt=(TextView)previewPane.findViewById(R.id.preview_stream_lp_txt);
		strmLongTxt.setVisibility(bgEnabled?View.VISIBLE:View.GONE);
		streamBut.setHandler(strmLongTxt);
		
		RelativeLayout previewSldrCtnr = (RelativeLayout)previewPane.findViewById(R.id.preview_sldr_ctnr);
		// The "preview.hide" preference hides the whole seek container.
		previewSldrCtnr.setVisibility((!prvHide)?View.VISIBLE:View.GONE);
		Slider previewSlider = (Slider)previewPane.findViewById(R.id.preview_pos);
		setupSlider(previewSlider);
		StdButton prevPlayBut  = (StdButton)previewPane.findViewById(R.id.preview_play);
		// Passes fromPreView true, so sendMediaPlayIntent takes the start position from the slider
		// rather than from the stored file position.
		prevPlayBut.setOnClickListener(new OnEWClickListener(this) {
				@Override
				public void doClick(View v) {
					sendMediaPlayIntent(focusIndex, true, true);
				}
			});
		OnEWLongClickListener prvLongListener=new OnEWLongClickListener(this) {
			@Override
			public boolean doLongClick(View v) {
				sendMediaPlayIntent(focusIndex, true, true);
				return false;
			}
		};
		if(bgEnabled){
			prevPlayBut.setOnLongClickListener(prvLongListener);		
		}
	}
	/**
	 * Sorts `files` in place by sbm.sortChoice: 0 title, 1 URL and 2 feed title ascend, with title
	 * and feed title compared case-insensitively; 3 size, 5 download date and 6 rating put larger
	 * values first; 4 compares type. Equal sizes and ratings, unknown choices and any exception
	 * fall back to an ordering by hashCode. For example, sizes 10 and 20 give compare(10, 20) = 1,
	 * so the 20-byte file comes first.
	 */
	private void sortFiles() {
		try {
			Collections.sort(files, new Comparator<FileDb>() {
				@Override
				public int compare(FileDb object1, FileDb object2) {
					int i = -1;
					try {
						switch (sbm.sortChoice) {
						case 0:
							// A null title on either side returns 1 at once instead of comparing.
							i = (object1.title == null || object2.title == null) ? 1
									: object1.title.toLowerCase().compareTo(
											object2.title.toLowerCase());
							break;
						case 1:
							i = object1.remoteUrl
									.compareTo(object2.remoteUrl);
							break;
						case 2:
							i = (object1.getFeedTitle() == null || object2
									.getFeedTitle() == null) ? 1
									: object1.getFeedTitle().toLowerCase()
											.compareTo(
													object2.getFeedTitle()
															.toLowerCase());
							break;
						case 3:
							if (object1.size == object2.size){
								i=(object1.hashCode() <= object2.hashCode())?1:-1;
							}
							else{
								// Returning 1 when the first size is smaller or equal puts the
								// smaller file later, which gives a descending order.
								i = object1.size <= object2.size ? 1 : -1;
							}
							break;
						case 4:
							i = object1.type.compareTo(object2.type);
							break;
						case 5:
							i = object1.downloadDate.getTime() <= object2.downloadDate
									.getTime() ? 1 : -1;
							break;
						case 6:
							if (object1.rating == object2.rating){
								i=(object1.hashCode() <= object2.hashCode())?1:-1;
							}
							else{
								i = object1.rating < object2.rating ? 1 : -1;
							}
							break;
						default:
							i= (object1.hashCode() <= object2.hashCode())?1:-1;
							break;
						}
					} 
					catch (NullPointerException e){
						Log.d("MyPOD", "Sort failed:"+sbm.sortChoice);
						i= (object1.hashCode() <= object2.hashCode())?1:-1;
					}
					catch (Throwable e) {
						Log.d("MyPOD", "Sort failed:"+sbm.sortChoice);
						i= (object1.hashCode() <= object2.hashCode())?1:-1;
					}
					return i;
				}
			});
		} catch (Exception e) {
			Log.d("MyPOD", "Sort failed", e);
			Toast.makeText(this, "Sort failed", 500).show();
		}
	}

	@Override
	public void onEWDestroy() {
		if (fg !=null){
			fg.cleanup();
		}
		if (mDbHelper != null){
			mDbHelper.close();
			mDbHelper=null;
		}
	}

	@Override
	public void onEWPause() {
	
	}

	@Override
	public void onEWRestart() {
		refreshList();
	}

	@Override
	public void onEWResume() {
		refreshList();
	}

	/**
	 * Reopens the database if onEWDestroy closed it, rereads preferences, rebinds the player and
	 * applies tag or feed selections passed in a "com.mypod.intent.SELECT_FILE" intent before
	 * building the list.
	 */
	@Override
	public void onEWStart() {
		if (mDbHelper == null) {
			mDbHelper = new FeedsDbAdapter(this);
			mDbHelper.open();
		}
		ku .checkForUnlockKey(this);
		tu.setTitle("File list");
		tu.onStart();
		adsDisplayer.showAdsIfNessecary(this,R.id.sel_file_ctnr, R.id.sel_file_view);
		adsDisplayer.resizeIfNessecary(this, fg.masterView);

		setPlayerAndPreviewOpts();//reset ops incase they have changed
		tu.setButtonOn(4, true);
		if(mpService == null){
	        Intent intentBind = new Intent(this, MediaPlayerService.class);
	        bindService(intentBind, mConnection,0);
		}
		Intent itemintent = getIntent();
		if (itemintent != null
				&& "com.mypod.intent.SELECT_FILE".equals(itemintent.getAction())) {
			Bundle b = itemintent.getBundleExtra("com.mypod.intent.SELECT_FILE");
			// Only non-empty lists replace the current tag or feed selection, so an empty extra
			// keeps the previous filter.
			if (b != null) {
				ArrayList<TagDb> selTg = b.getParcelableArrayList("selectedTags");
				if (selTg != null && selTg.size() > 0)
					selectedTags = selTg;
				ArrayList<FeedDb> selFd = b.getParcelableArrayList("selectedFeeds");
				if (selFd != null && selFd.size() > 0)
					selectedFeeds = selFd;
			}
		}
		NotificationManager mNotificationManager = (NotificationManager) 
	    getSystemService("notification");
		if (mNotificationManager != null){
			mNotificationManager.cancel(5);
		}
		// The list is built before checkForDeleteFiles, which walks the `files` vector that
		// setupList fills.
		setupList();
		checkForDeleteFiles();
	}

	/**
	 * Drops database records whose files are gone from disk: for each listed file with a path that
	 * no longer exists, deleteFileAndMark runs.
	 */
	private void checkForDeleteFiles() {
		//check if the file still exists 
		//if not clear the file from feedsDB
		if (DiskUtil.sdMounted()){
			boolean mod=false;
			FileDbUtil fdbu= new FileDbUtil();
			for (FileDb f : files) {
				if (f.getPath()!=null){
					File diskf = new File(f.getPath());
					if (!diskf.exists()){
						fdbu.deleteFileAndMark(f,mDbHelper);
						mod=true;
					}
				}
			}
			// The refresh happens once after the loop; refreshing inside it would clear `files`
			// while the for-each loop still iterates over it.
			if (mod) refreshList();
		}
	}

	/**
	 * Relies on selectedFilesFlags and `files` having the same size and order, which genFileList
	 * maintains.
	 */
	private ArrayList<FileDb> getFileSelection() {
		ArrayList<FileDb> selFeeds = new ArrayList<FileDb>();
		for (int i = 0; i < selectedFilesFlags.size(); i++) {
			if (selectedFilesFlags.get(i))
				selFeeds.add(files.get(i));
		}
		return selFeeds;
	}

	/**
	 * Rebuilds the adapter with setupList and restores the list's vertical scroll offset read just
	 * before.
	 */
	private void refreshList() { 
		ListView itemlist = (ListView) findViewById(R.id.sel_file_list);
		int scrollPos = itemlist.getScrollY();
		setupList();
		itemlist.scrollTo(0, scrollPos);
	}

	/**
	 * A new adapter is installed each time, which also redraws the rows for the new focus and
	 * selection state.
	 */
	private void setupList() {
		genFileList();
		fla = new FileListAdapter();
		ListView itemlist = (ListView) findViewById(R.id.sel_file_list);
		itemlist.setAdapter(fla);
	}

	/**
	 * Builds `files` from the database. In normal mode it requests only files with the downloaded
	 * flag set and the deleted flag clear; in history mode it passes the criteria map with no
	 * flags and a limit of 100. It then filters by search text, sorts, restores the tick flags by
	 * id and updates the title and button states.
	 */
	private void genFileList() {
		if (filesCursor != null) {
			filesCursor.close();
		}

		FlagValue[] flagValues = new FlagValue[] {};
		
		String selFeedIdList=null;
		int limit =-1;
		if (histSearchData != null){
			//sort out the feeds we are looking at
			if (selectedTags.size() > 0) {
				 selFeedIdList = mDbHelper.fetchFeedsIdsForTags(selectedTags);
				 if("".equals(selFeedIdList)){
					 Toast.makeText(this, "No feeds use these tags.", 500).show();
				 }
			} else if (selectedFeeds.size() > 0) {
				selFeedIdList = mDbHelper.getFeedIdList(selectedFeeds);
			}
			limit=100;
		}else{
			// only files that are downloaded (flag 1) and not deleted (flag 4)
			FlagValue[] flagVal = { new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
					new FlagValue(FileDb.FLAG_MASK_DELETED, false) };
			flagValues = flagVal;
			if (selectedFeeds.size() > 0) {
				selFeedIdList = mDbHelper.getFeedIdList(selectedFeeds);
			}
		}//endif
		
		String titleExtra="";
		// Three query paths: a feed id list when one was built; tags directly when a tag filter
		// exists in normal mode; otherwise all files under the same flags and criteria.
		if (selFeedIdList!=null){
			filesCursor = mDbHelper.fetchFilesForFeeds(selFeedIdList,flagValues,histSearchData,limit);
			titleExtra="Feeds";

		} else if (selectedTags.size() > 0
				&& histSearchData == null) {
			filesCursor = mDbHelper.fetchFilesWithTags(selectedTags, flagValues);
			String tagIDS="";
			for (TagDb t : selectedTags) {
				tagIDS += t.tag+", ";
			}
			titleExtra="Tags:" + tagIDS;

		} else {
			filesCursor = mDbHelper.fetchAllFiles(flagValues,histSearchData,limit);
		}
		// The ternary binds as isEmpty ? "" : (":" + text), so the search text is added only after
		// an existing extra: "Feeds" with search "news" becomes "Feeds:news", while an empty extra
		// stays empty.
		if (!"".equals(sbm.searchText)){
			titleExtra+=("".equals(titleExtra)?"":":" + sbm.searchText);
		}
		// Ids of the ticked files are collected before `files` is cleared, because positions
		// change after the new query, filter and sort.
		HashSet<Long> selectedFiles = new HashSet<Long>();
		for (int i = 0; i < files.size(); i++) 
			if (selectedFilesFlags.get(i)) selectedFiles.add(files.get(i).id);
		
		files.clear();
		for (int i = 0; i < filesCursor.getCount(); i++) {
			filesCursor.moveToPosition(i);
			FileDb file = mDbHelper.fillFile(filesCursor);
			// Keeps a file when there is no search text, or when the lowercase text occurs in its
			// title, remote URL or feed title; searching "pod" keeps a file titled "My Podcast"
			// but not one whose three fields all lack it.
			if ("".equals(sbm.searchText)
					||(
						!"".equals(sbm.searchText)
						&& (
						(file.title != null && file.title.toLowerCase().indexOf(
									sbm.searchText.toLowerCase()) > -1)
						|| (file.remoteUrl != null
								&& file.remoteUrl
										.toLowerCase()
										.indexOf(sbm.searchText
												.toLowerCase()) > -1)
						|| (file.getFeedTitle() != null&& file.getFeedTitle()
												.toLowerCase().indexOf(
														sbm.searchText.toLowerCase()) > -1)))){
				files.add(file);
			}
		}
		// The cursor is closed as soon as every row is copied into FileDb objects; nothing reads
		// it later.
		filesCursor.close();
		if (sbm.sortChoice > -1) {
			sortFiles();
		}
		
		// restore the selection flags from the ids of the previously selected files
		selectedFilesFlags = new ArrayList<Boolean>();
		for (int i=0;i< files.size(); i++) 
			selectedFilesFlags.add(selectedFiles.contains
					(files.get(i).id)); 
		if(spaceView) 
			updateSpace();
		
		tu.setTitle("File list ("+ files.size() +")");
		tu.setTitleExtra(titleExtra);
		// Lights the tag and history buttons while their filters are active.
		if (sbm!=null && sbm.tagBut!=null)
			sbm.tagBut.setOnState(selectedTags.size() > 0);
		if (sbm!=null && sbm.extraBut!=null)
			sbm.extraBut.setOnState(histSearchData != null);
		
	}

	/**
	 * Hides the row's button container and detaches the shared preview pane from it; a null view
	 * is ignored.
	 */
	void unfocusSelectedFile(View itemView) {
		if (itemView != null) {
			// ------------ Format the buttons
			LinearLayout butCtnr = (LinearLayout) itemView
					.findViewById(R.id.sel_file_buttons);

			butCtnr.setVisibility(View.GONE);
			LinearLayout previewCtnr = (LinearLayout) itemView
					.findViewById(R.id.sel_file_preview);
			
			previewCtnr.removeView(previewPane);
		}
	}

	/**
	 * Moves previewPane into the given row. The previous row is unfocused first because a view can
	 * have only one parent, and addView on a pane that is still attached elsewhere throws.
	 */
	void focusSelectedFile( View itemView) {
		//-----------  remove the old item
		if (focusedListItem != null) {
			unfocusSelectedFile(focusedListItem);
		}
		if (focusIndex <= files.size()) {
			FileDb file = files.get(focusIndex);
			focusedListItem = itemView;

			// On disk means the downloaded flag is set and the deleted flag is clear; such files
			// get the play button and the preview, other files get the stream button only.
			boolean downloaded = (file.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&& !file.getFlag(FileDb.FLAG_MASK_DELETED));
			RelativeLayout playBut  = (RelativeLayout)previewPane.findViewById(R.id.preview_play_ctnr);
			RelativeLayout streamBut  = (RelativeLayout)previewPane.findViewById(R.id.preview_stream_ctnr);
			if ( downloaded){
				playBut.setVisibility(View.VISIBLE);
				streamBut.setVisibility(View.GONE);
			}else{
				playBut.setVisibility(View.GONE);
				streamBut.setVisibility(View.VISIBLE);
			}
			
			// ------------ Format the preview panel
			LinearLayout previewCtnr = (LinearLayout) itemView
					.findViewById(R.id.sel_file_preview);
			if (downloaded) {
				previewCtnr.setVisibility(View.VISIBLE);
				previewCtnr.addView(previewPane);
				// ------------ Format the seek bar ---------------
				Slider s = (Slider)previewPane.findViewById(R.id.preview_pos);
				// Stored positions are percent times 100, so 4550 becomes slider position 45;
				// sendMediaPlayIntent multiplies the slider value by 100 again.
				s.setPosition(file.position/100);
			
			} else {
				previewCtnr.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the slider drawables and width, then previews the focused file while the knob moves and
	 * stops the preview when the drag ends.
	 */
	private void setupSlider(Slider sl) {
		sl.setBackground(sl.getContext().getResources().getDrawable(
				R.drawable.slider_back));
		sl.setBackgroundProgress(sl.getContext().getResources().getDrawable(
				R.drawable.slider_prog));
		sl.setKnob(sl.getContext().getResources().getDrawable(
				R.drawable.slider_knob_green_off_40));
		// Width in density units: (DispUtil width minus 50 × density) divided by density, so a
		// width of 480 at density 1.5 gives (480 − 75) / 1.5 = 270.
		sl.setDefaultWidth((int)((DispUtil.getWidth(this)-(DispUtil.getDensity(this)*50))/DispUtil.getDensity(this)));
		sl.setOnPositionChangedListener(new OnEWPositionChangedListener(this) {
			
			// Last previewed position as a fraction from 0 to 1; it starts at -1, so the first
			// move always starts a preview.
			float pos = -1;
			@Override
			public void doPositionChangeCompleted() {
				if (mpService != null){
					mpService.stopPreview();
				}
			}
			
			@Override
			public void doPositionChanged(Slider slider, int oldPosition,int newPosition) {
				if (mpService!=null){
					float newPos = newPosition/100f;
					// A new preview starts only after the knob moves more than 0.1 from the last
					// one: coming from 0.20, position 25 (0.25) is ignored but 35 (0.35) previews.
					if(Math.abs(newPos-pos)>0.1f){
						pos=newPos;
						mpService.doPreview(files.get(focusIndex),pos);
					}//endif
				}
			}
		});
	}

	@Override
	public void onEWStop() {
		tu.onStop();
		try{
			unbindService(mConnection);
		}catch (Exception e) {
			
		}
		try{
			unbindService(mDLConnection);
		}catch (Exception e) {
			
		}
	}

	
	
	/**
	 * Chooses a player from the third entry MimeTypeUtil returns for the file type and URL: "v"
	 * video, "a" audio through the player screen, "av" asks via DIALOG_SEL_AV after saving the
	 * arguments in playData, "f" playFlash; anything else, or no format, shows a toast.
	 */
	private void playLogic(int pos,boolean fg,boolean fromPreView){
		FileDb file = files.get(pos);
		String[] format =MimeTypeUtil.getFormat(file.type,file.remoteUrl);
		if (format != null) {
			if (format[2].equals("v")) {
				playVideo(pos);
			} else if (format[2].equals("a")) {
				sendMediaPlayIntent(pos, fg,fromPreView);
			} else if (format[2].equals("av")) {
				playData = new Object[] {pos,fg,fromPreView};
				showDialog(DIALOG_SEL_AV);				
			} else if (format[2].equals("f")) {
				playFlash(pos);
			} else {
				Toast.makeText(this, "This file is not playable", 500)
						.show();
			}
		} else {
			Toast.makeText(this, "This file is not playable", 500)
					.show();
		}
		
	}
	
	/**
	 * If the player service reports the file as already loaded (a value above 0), that player
	 * screen is resumed with the value as "player". Otherwise a PLAY intent carries the file,
	 * "local" or "stream" by its flags, and the "foreground" or "background" track.
	 */
	private void sendMediaPlayIntent(int pos,boolean fg,boolean fromPreView) {
		FileDb file = files.get(pos);
		Intent itemintent = new Intent(this, MediaPlayerActivity.class);
		int checkFilePlaying = (mpService != null) ? mpService.checkFilePlaying(file) : 0;
		if (mpService!=null && checkFilePlaying > 0){
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			itemintent.putExtra("player", checkFilePlaying);
			startActivity(itemintent);
		}else{
			// From the preview, the slider value times 100 overwrites the file position, so
			// playback starts where the knob sits.
			if (fromPreView){
				Slider s = (Slider)previewPane.findViewById(R.id.preview_pos);
				file.position=s.pos*100;
			}else{
				// When the other track's player bean has state 1 or 2, the user is warned that the
				// interface may be slow while the second file buffers.
				if (mpService != null && ((!fg&&(mpService.mFGPlayerBean.getState() == 1 ||
						mpService.mFGPlayerBean.getState() == 2))||
					(fg&&(mpService.mBGPlayerBean.getState() == 1 ||
						mpService.mBGPlayerBean.getState() == 2)))){
					Toast.makeText(this, "Playing second media file, the UI may take about 30 seconds to become responsive while the file buffers.", 500)
						.show();
				}
			}
			Bundle b = new Bundle();
			if (file.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&& !file.getFlag(FileDb.FLAG_MASK_DELETED)){
				b.putString("source", "local");
			}else{
				b.putString("source", "stream");
			}
			b.putParcelable("file", file
					);
			if (fg){
				b.putString("track", "foreground" );
			}else{
				b.putString("track", "background" );
			}
			itemintent.putExtra("com.mypod.intent.PLAY", b);
			itemintent.setAction("com.mypod.intent.PLAY");
			startActivity(itemintent);	
		}
	}
	
	/**
	 * MediaUtil returns true when it paused running playback; the dialog then offers to restart
	 * it.
	 */
	private void playVideo(int pos) {

		boolean wasPaused = MediaUtil.playVideo(files.get(pos), mpService, this);
		if (wasPaused) {
			showDialog(DIALOG_RESTART_FROM_VIDEO);
		}
	}
	
	private void playFlash(int pos) {

		boolean wasPaused = MediaUtil.playFlash(files.get(pos), mpService, this);
		if (wasPaused) {
			showDialog(DIALOG_RESTART_FROM_VIDEO);
		}
	}

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 5: {
			Intent itemintent = new Intent(this, MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			startActivity(itemintent);

			return true;
		}
		case 7: {
			Intent itemintent = new Intent(this, PlayListActivity.class);
			startActivity(itemintent);
			return true;
		}
		case 8: {
			Intent itemintent = new Intent(this, WelcomeActivity.class);
			startActivity(itemintent);
			doBackSwipeAmin();
			return true;
		}
		// Toggles the storage panel and sets the list's bottom padding in pixels (100 with the
		// panel, 45 without) so the last rows stay clear of it.
		case 15: {
			LinearLayout spc = (LinearLayout)findViewById(R.id.sel_file_spc_ctnr);
			ListView list = (ListView)findViewById(R.id.sel_file_list);
			if (spaceView){
				spaceView = false;
				spc.setVisibility(View.GONE);
				list.setPadding(0,0,0,45);
				}
			else{
				spaceView = true;
				spc.setVisibility(View.VISIBLE);
				list.setPadding(0,0,0,100);
			}
			updateSpace();
			return true;
		}
		case 18: {
			showDialog(DIALOG_DEL_ALL);
			return true;
		}
		case 19: {
			showDialog(DIALOG_SELECTION);
			return true;
		}
		case 21: {
			helpDialog.showHelp();
			return true;
		}

		}
		return false;
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		menu.add(0, 18, 3, R.string.menu_delall).setIcon(R.drawable.butt_del_off_32);
		menu.add(0, 15, 4, R.string.menu_space).setIcon(R.drawable.butt_spc_32);
		menu.add(0, 19, 5, R.string.menu_selection).setIcon(R.drawable.butt_tick_32);
		menu.add(0, 21, 6, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);
		return true;
	}

	/**
	 * showDialog reuses dialogs it has already created, so this refreshes their texts each time
	 * they open.
	 */
	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_HISTORY) {			
			TextView t = (TextView)dialog.findViewById(R.id.hi_feed_txt);
			if (selectedFeeds.size() > 0) {
				t.setText("Using feed selection");
			}else if (selectedTags.size() > 0) {
				t.setText("Using tag selection");
			}else{
				t.setText("To select by feeds or tags go back and make the selection");
			}

			
		}else if (id == DIALOG_BUTT_SEL) {
			FileDb fileDb = null;
			// focusIndex may be -1 or past the end after a rebuild; the index exception is caught
			// and the title falls back to "??? (No file info)".
			try{
				fileDb= files.get(focusIndex);
			}catch (Exception e) {
			
			}
			if (fileDb != null) {
				bld.extraText = fileDb.title;
			} else {
				bld.extraText = "??? (No file info)";
			}
			bld.prepareMenu();
		} else if (id == DIALOG_SELECTION) {
			ArrayList<FileDb> feedSelection = getFileSelection();
			selectionMenu.extraText = "" + feedSelection.size()
					+ " files selected";
			selectionMenu.prepareMenu();
		}
	}

	/**
	 * Builds each dialog once; the option handlers call removeDialog(DIALOG_BUTT_SEL) so that the
	 * next showDialog builds it again from the current file.
	 */
	@Override
	protected Dialog onEWCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case DIALOG_BUTT_SEL: {
			FileDb fileDb = null;
			try{
				fileDb= files.get(focusIndex);
			}catch (Exception e) {
			
			}
			if (fileDb != null) {
				bld.extraText = fileDb.title;
			} else {
				bld.extraText = "??? (No file info)";
			}
			d = bld.buildButtonMenu();
			break;
		}
		
		case DIALOG_RESTART_FROM_VIDEO: {
			AlertDialog mIfToPlay = new AlertDialog.Builder(this)
					.setIcon(R.drawable.butt_play_off_32)
					.setTitle("Playing video")
					.setMessage("The playback has been paused")
					.setPositiveButton("Restart",
							new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog,
										int whichButton) {
									mpService.restartPlayBack();
								}
							})
					.setNegativeButton("Cancel",
							new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			d = mIfToPlay;
			break;
		}
		case DIALOG_HISTORY: {
			// Builds the history criteria form: rating starts disabled until its check box is
			// ticked, the begin picker gets a fixed start date and the end picker today's date.
			FileDb fileDb = new FileDb();
			LayoutInflater factory = LayoutInflater.from(SelectFileActivity.this);
			final View histView = factory.inflate(R.layout.history_dialog, null);
			CheckBox rtChk = (CheckBox)histView.findViewById(R.id.hi_rt_chk);
			rtChk.setOnClickListener(new OnEWClickListener(this) {
				@Override
				public void doClick(View v) {
					RatingBar rt = (RatingBar)histView.findViewById(R.id.hi_rt_bar);
					rt.setEnabled(((CheckBox)v).isChecked());
				}
			});
			TextView t = (TextView)histView.findViewById(R.id.hi_feed_txt);
			if (selectedFeeds.size() > 0) {
				t.setText("Using feed selection");
			}else if (selectedTags.size() > 0) {
				t.setText("Using tag selection");
			}else{
				t.setText("To select by feeds or tags go back and make the selection");
			}
			
			RatingBar rt = (RatingBar)histView.findViewById(R.id.hi_rt_bar);
			rt.setEnabled(false);
			rt.setRating(-1);

			DatePicker begin = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_begin);
			begin.updateDate(2009,0,1);
			
			DatePicker end = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_end);
			Calendar c= new GregorianCalendar();
			// Calendar months are 0-based, the same as DatePicker's, so the month is passed
			// through unchanged.
			end.updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE));
			
			AlertDialog hdialog = new AlertDialog.Builder(SelectFileActivity.this)
					.setIcon(R.drawable.butt_hist_off_32)
					.setTitle("History ...").setView(histView)
					.setPositiveButton("Show history",
							new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog,
										int whichButton) {
									// A fresh map each time, so unticked criteria are absent; with
									// nothing ticked the map is empty but non-null, and
									// genFileList still runs in history mode with the 100-row
									// limit.
									histSearchData=new HashMap<String, Object>();
									RatingBar rt = (RatingBar)histView.findViewById(R.id.hi_rt_bar);
									CheckBox rtChk = (CheckBox)histView.findViewById(R.id.hi_rt_chk);
									
									if (rtChk.isChecked()){
										float rating = (rt.getRating());
										histSearchData.put("rating_low",rating);
									}
									CheckBox lsChk = (CheckBox)histView.findViewById(R.id.hi_li_chk);
									
									if (lsChk.isChecked()){
										DatePicker begin = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_begin);
										histSearchData.put("keep_low", getDatePickerDate(begin));
										DatePicker end = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_end);
										histSearchData.put("keep_high", getDatePickerDate(end));
									}
									CheckBox dlChk = (CheckBox)histView.findViewById(R.id.hi_dl_chk);
									
									if (dlChk.isChecked()){
										// The download-date range reads the same two pickers as
										// the last-listened range, so both criteria share one date
										// range.
										DatePicker begin = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_begin);
										histSearchData.put("downloadDate_low", getDatePickerDate(begin));
										DatePicker end = (DatePicker)histView.findViewById(R.id.hi_date_ls_pick_end);
										histSearchData.put("downloadDate_high", getDatePickerDate(end));
									}
										genFileList();
										fla.notifyDataSetChanged();
								}
							}).create();
			d = hdialog;
			break;
		}
		case DIALOG_DEL_ALL: {
			// Item 0 deletes everything; items 1 and 2 are passed as the mode to
			// DiskUtil.clearFilesListened. The last choice is saved as "del.bulk.sel" (default 1)
			// and preselected next time.
			final String[] choices = new String[] { "Delete all files", "Delete all listened", "Delete listened over 90%" };
			int sel= settings.getInt("del.bulk.sel", 1);
			d = new AlertDialog.Builder(this).setIcon(
					R.drawable.butt_del_off_32).setTitle("Delete files")
					.setSingleChoiceItems(choices, sel,
										new OnEWDialogClickListener(this) {
											public void doClick(
													DialogInterface dialog,
													int item) {
												boolean result;
												if (item==0){
													result = DiskUtil.clearAllFiles(SelectFileActivity.this,mpService);
												}else{
													result = DiskUtil.clearFilesListened(SelectFileActivity.this,item,mpService);
												}
												SharedPreferences.Editor edit = settings.edit();
												 edit.putInt("del.bulk.sel", item);
												 edit.commit();
												if (result) {
													Toast.makeText(SelectFileActivity.this,"Files deleted",Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(SelectFileActivity.this,"Not all files could be deleted - please try again",Toast.LENGTH_SHORT).show();
												}
												genFileList();
												fla.notifyDataSetChanged();
												dialog.dismiss();
											}
										}).create();
			break;
		}
		// Answers the "av" case from playLogic using the arguments it stored in playData; either
		// button empties playData afterwards.
		case DIALOG_SEL_AV: {
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.butt_play_off_32)
						.setTitle("Play file as ...")
						.setMessage("Do you want to play the file as audio or video?")
						.setPositiveButton("Audio", new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog, int whichButton) {
									sendMediaPlayIntent((Integer)playData[0], (Boolean)playData[1], (Boolean)playData[2]);
									playData=new Object[0];
								}
							}).setNegativeButton("Video", new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog, int whichButton) {
									playVideo((Integer)playData[0]);
									playData=new Object[0];
								}
							}).create();

		d = dialog;
		break;
		}
		
		case DIALOG_SORT_FEEDS: {
			d = sbm.showSort();
			break;
		}
		// The count is also rewritten in onEWPrepareDialog each time the menu opens.
		case DIALOG_SELECTION: {
			ArrayList<FileDb> feedSelection = getFileSelection();
			selectionMenu.extraText = "" + feedSelection.size()
					+ " feeds selected";
			d = selectionMenu.buildButtonMenu();
			break;
		}
		default:
			d = null;
			break;
		}
		return d;
	}

	/**
	 * GregorianCalendar starts at the current instant and set(year, month, day) keeps its time of
	 * day, so the returned Date carries today's clock time on the picked day.
	 */
	private Date getDatePickerDate(DatePicker dp) {
		Calendar c= new GregorianCalendar();
		c.set(dp.getYear(),dp.getMonth(),dp.getDayOfMonth());
		return c.getTime();
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {
		// OK replaces the tag selection with the returned list; cancel clears it and stores the
		// returned intent as this activity's intent. In both cases the list is regenerated.
		if (requestCode == REQUEST_GET_TAGS) {
			if (resultCode == RESULT_OK) {
				Bundle b = data.getBundleExtra("com.mypod.intent.INTENT_TAG_FEED");
				ArrayList<TagDb> tags = b.getParcelableArrayList("selectedTags");
				selectedTags = tags;
				genFileList();
			} else if (resultCode == RESULT_CANCELED) {
				setIntent(data);
				selectedTags = new ArrayList<TagDb>();
				genFileList();
			}
			fla.notifyDataSetChanged();
		} else if (requestCode == 32665) {
			fbc.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	/**
	 * On rotation the preview slider width is recomputed for the new screen width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		setListViewHeight(orientation);
	}

	/**
	 * Click handlers by index: 0 post to Facebook, 1 reload hint, 2 delete hint, 3 add to
	 * foreground playlist, 4 play in foreground, 5 play video, 6 show info, 7 toggle listened.
	 * Except for 1 and 2, they act on files.get(focusIndex); each closes the option dialog.
	 */
	View.OnClickListener[] buttSelectorActions=new View.OnClickListener[] {

		new OnEWClickListener(this){public void doClick(View v) {
			FileDb f = files.get(focusIndex);
			// Index 0 opens its own adapter instance and closes it in finally, leaving the
			// activity's mDbHelper untouched.
			FeedsDbAdapter mDbHelper = new FeedsDbAdapter(SelectFileActivity.this);
			try{
			mDbHelper.open();
			FeedDb feed = mDbHelper.fetchFeed(f.feedId);
			fbc.setPostFile(feed,f);
			fbc.show();
			}catch (Exception e) {
				Log.e("MyPOD", "selFile:",e);
			}finally{
				mDbHelper.close();
			}
			removeDialog(DIALOG_BUTT_SEL);
		}},
		new OnEWClickListener(this){public void doClick(View v) {
				// A tap only lights the icon and asks for a long press; the real reload lives at
				// index 1 of buttSelectorLongActions. The icon drawable depends on whether the
				// info view is showing.
				StdButton relBut = (StdButton)v;
				if (viewFileInfo){
				    relBut.setImageResource(R.drawable.butt_reload_on);
				}else{
				    relBut.setImageResource(R.drawable.butt_reload_on_32);
				}
				Toast.makeText(SelectFileActivity.this, "Long click for reload.", Toast.LENGTH_SHORT).show();
				removeDialog(DIALOG_BUTT_SEL);
		}},
		new OnEWClickListener(this){public void doClick(View v) {
				// As with reload, a tap here only hints; the deletion itself is long-press index
				// 2.
				StdButton delBut = (StdButton)v;
				if (viewFileInfo){
				    delBut.setImageResource(R.drawable.butt_del_on);
				}else{
				    delBut.setImageResource(R.drawable.butt_del_on_32);
				}
				Toast.makeText(SelectFileActivity.this, "Long click for delete.", Toast.LENGTH_SHORT).show();
				removeDialog(DIALOG_BUTT_SEL);}},
		new OnEWClickListener(this){public void doClick(View v) {
				Log.d("MyPOD", "add handler");
				FileDb f = files.get(focusIndex);
				
				
				// Files on disk are queued as "local"; others are queued as "stream".
				boolean downloaded=(f.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&&
						!f.getFlag(FileDb.FLAG_MASK_DELETED));
				mpService.addToPlayList(new MediaPlayerService.PlaylistEntry(f, 1, -1,downloaded?"local":"stream"),true);
				Toast.makeText(SelectFileActivity.this,
						"Added to foreground playlist.", Toast.LENGTH_SHORT).show();
				removeDialog(DIALOG_BUTT_SEL);
		}},
		new OnEWClickListener(this) { public void doClick(View v) {
				playLogic(focusIndex,true,false);
				removeDialog(DIALOG_BUTT_SEL);
		}},
		new OnEWClickListener(this){public void doClick(View v) {playVideo(focusIndex);
				removeDialog(DIALOG_BUTT_SEL);
				}},
		new OnEWClickListener(this){public void doClick(View v) {
				// Loads the focused file into fg, rotates to the info view and sets viewFileInfo,
				// so back or a swipe rotates back.
				fg.setData(files.get(focusIndex));
				vfr.applyRotation(0, 0.0f, 90.0f);
				viewFileInfo=true;
				removeDialog(DIALOG_BUTT_SEL);
		}},
		new OnEWClickListener(this){public void doClick(View v) {
				FileDb f = files.get(focusIndex);
				// Inverts the current listened flag, then reloads so the row icons and any history
				// filter reflect it.
				fdbu.markListened(f, mDbHelper,!f.getFlag(FileDb.FLAG_MASK_LISTENED));
				genFileList();
				fla.notifyDataSetChanged();
				removeDialog(DIALOG_BUTT_SEL);
	}}};
	/**
	 * Long-press handlers by index: 0 none, 1 reload, 2 delete, 3 add to background playlist, 4
	 * play in background, 5 external viewer, 6 feed info, 7 none.
	 */
	View.OnLongClickListener[] buttSelectorLongActions=new View.OnLongClickListener[] {
		null,
 		new OnEWLongClickListener(this){public boolean doLongClick(View v) {
 			FileDb f= files.get(focusIndex);
 			// The disk copy is deleted first; a failure only shows a toast and the reload
 			// continues.
 			boolean result = fdbu.deleteFile(f);
 			if (!result){
 				Toast.makeText(SelectFileActivity.this, "The file did not delete",500).show();
 			}
 			// A reload needs the owning feed, so files with feedId of 0 or less, or whose feed row
 			// is gone, stop here.
 			if (f.feedId<=0){
 				Toast.makeText(SelectFileActivity.this, "This file has no feed associated with it, unable to reload",500).show();
 			}else{
 				Cursor fetchFeed = mDbHelper.fetchFeed(f.feedId,null);
 				if (fetchFeed.getCount()==0){
 					Toast.makeText(SelectFileActivity.this, "The feed no longer exists",500).show();
 				}else{
 					FeedDb feed=mDbHelper.fillFeed(fetchFeed);
 					fetchFeed.close();
 					if(feed==null){
 						Toast.makeText(SelectFileActivity.this, "Cannot reload this file - sorry.",500).show();
 					}
 					// Name and path are blanked so that setFilePathAndName computes fresh ones
 					// before the record is saved.
 					f.name="";
 					f.path="";
 					FileDbUtil fdbu= new FileDbUtil();
 					fdbu.setFilePathAndName(f, mDbHelper);
 					mDbHelper.createOrUpdateFile(f);
 					// The download request carries the destination and the file; the service is
 					// bound again if the reference was lost, so the refresh listener is back in
 					// place.
 					Intent intent = new Intent(SelectFileActivity.this, DownloadService.class);
 				    intent.setAction("com.mypod.intent.DOWNLOADFILE");
 				    Bundle b = new Bundle();
 				    b.putString("dest",Globals.DL_LOCATION);
 				    b.putParcelable("file", f);
 				    intent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
 				    startService(intent);
 				    if(downloadService == null){
 					    Intent intentBind = new Intent(SelectFileActivity.this, DownloadService.class);
 					    bindService(intentBind, mDLConnection,0);
 					}
 				    
 				   
 				    // Marked queued and not downloaded, so the normal list, which needs the
 				    // downloaded flag, drops the file until the download finishes.
 				    f.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED,true));
 				    f.setFlag(new FlagValue(FileDb.FLAG_MASK_DOWNLOADED,false));
 				    mDbHelper.createOrUpdateFile(f);
 				    // Focus is cleared because the rebuilt list no longer matches the old
 				    // position.
 				    focusIndex=-1;
 				    refreshList();
 				    Toast.makeText(SelectFileActivity.this, "Reloading - "+ f.title, Toast.LENGTH_SHORT).show();
 				    removeDialog(DIALOG_BUTT_SEL);
 				    if (viewFileInfo){
 					    vfr.applyRotation(-1, 360.0f, 270.0f);
 					    viewFileInfo=false;
 					}
 				}
 			}
 			return true;
 		}},
		new OnEWLongClickListener(this){public boolean doLongClick(View v) {
			// The bounds check stops a stale focusIndex after a rebuild from deleting the wrong
			// entry or throwing.
			if(focusIndex < files.size()) {
				FileDb f= files.get(focusIndex);
				ArrayList<FileDb> fileSel= new ArrayList<FileDb>();
				
				fileSel.add(f);
				// deleteFiles regenerates the list, but f still refers to the removed file, so
				// unloading it from the player afterwards works.
				boolean success = deleteFiles(fileSel);
				mpService.unloadIfPlaying(f);
				if (!success){
					String string = "Could not delete file.:"+f.path;
					Toast.makeText(SelectFileActivity.this, string, Toast.LENGTH_SHORT).show();
					
				}else {
					Toast.makeText(SelectFileActivity.this, "Deleted - "+ f.title, Toast.LENGTH_SHORT).show();
				}
				removeDialog(DIALOG_BUTT_SEL);
				if (viewFileInfo){
				    vfr.applyRotation(-1, 360.0f, 270.0f);
				    viewFileInfo=false;
				}
			}
			return true;
		}},
		new OnEWLongClickListener(this){public boolean doLongClick(View v) {
				FileDb f = files.get(focusIndex);
				
				boolean downloaded=(f.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&&
						!f.getFlag(FileDb.FLAG_MASK_DELETED));
				
				mpService.addToPlayList(new MediaPlayerService.PlaylistEntry(f, 1, -1,downloaded?"local":"stream"),false);
				Toast.makeText(SelectFileActivity.this,
						"Added to background playlist.", Toast.LENGTH_SHORT).show();
				
				removeDialog(DIALOG_BUTT_SEL);
				return true;
		}},
		new OnEWLongClickListener(this) { public boolean doLongClick(View v) {
			playLogic(focusIndex,false,false);
			removeDialog(DIALOG_BUTT_SEL);
			return true;
		}},
		new OnEWLongClickListener(this){public boolean doLongClick(View v) {
			FileDb f = files.get(focusIndex);
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens the file on disk with its stored MIME type through the system chooser.
			i.setDataAndType(Uri.fromFile(new File(f.path)),f.type);
			startActivity(Intent.createChooser(i, "Choose app ..."));
			removeDialog(DIALOG_BUTT_SEL);
			return true;
		}},
		new OnEWLongClickListener(this){public boolean doLongClick(View v) {
			
			FileDb f = files.get(focusIndex);
			// Only files linked to a feed open the feed info screen; in both cases the dialog is
			// closed.
			if (f.feedId>0){
			Intent itemintent = new Intent(SelectFileActivity.this, ViewFeedsActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_FEED_INFO");
			itemintent.putExtra("feed", f.feedId);
			startActivity(itemintent);
			}
			removeDialog(DIALOG_BUTT_SEL);
			return true;
		}},
		null
		};

	/**
	 * Recomputes the preview slider width with the same formula as setupSlider; the orientation
	 * argument is not read.
	 */
	private void setListViewHeight(int orientation) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if(previewPane!=null){
		Slider s = (Slider)previewPane.findViewById(R.id.preview_pos);
		s.setDefaultWidth((int)((DispUtil.getWidth(this)-(DispUtil.getDensity(this)*50))/DispUtil.getDensity(this)));
		}
	}
	
	/**
	 * Back in the info view rotates back to the list and refreshes; otherwise any key while fbc is
	 * visible hides it; otherwise back plays the slide-out animation, whose end finishes the
	 * activity. Other keys return false so the default handling runs.
	 */
	@Override
	public boolean onEWKeyDown(int keyCode, KeyEvent msg) {
	
		if (keyCode == KeyEvent.KEYCODE_BACK && viewFileInfo){
			vfr.applyRotation(-1, 360.0f, 270.0f);
			viewFileInfo=false;
			refreshList();
		} else
			if (fbc.isVisible()){
			fbc.hide();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBackSwipeAmin();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Fills the storage panel in megabytes using integer division: 50,000 free blocks of 4,096
	 * bytes give 50000/1024 = 48, times 4096 = 196,608, over 1024 = 192M. Sel sums the on-disk
	 * lengths of the listed files.
	 */
	private void updateSpace() {
		if (spaceView){
		sf.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		TextView freeTextView=(TextView)findViewById(R.id.sel_file_spc_free) ;
		long freeSpc=sf.getAvailableBlocks()/1024*sf.getBlockSize()/1024;
		freeTextView.setText("Free: "+freeSpc+"M");
		TextView totalTextView=(TextView)findViewById(R.id.sel_file_spc_total) ;
		// Both factors are divided before multiplying, so 1,000,000 blocks of 4,096 bytes give 976
		// × 4 = 3904M.
		long totSpc=(long)(sf.getBlockCount()/1024)*(sf.getBlockSize()/1024);
		totalTextView.setText("Total: "+totSpc+"M");
		TextView selTextView=(TextView)findViewById(R.id.sel_file_spc_mypod) ;
		long selSpc=0;
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).path!=null){
				File f= new File(files.get(i).path);
				selSpc+=f.length();
			}
		}
		selSpc=selSpc/1024/1024;
		selTextView.setText("Sel: "+selSpc+"M");
		
		ProgressBar prg = (ProgressBar)findViewById(R.id.sel_file_spc_ind);
		// Progress is in thousandths of the total: 390M selected of 3904M gives 100, and the
		// secondary bar shows the used share the same way.
		int selProgress=Math.round(((float)selSpc/(float)totSpc)*1000);
		prg.setProgress(selProgress);
		int allProgress=Math.round(((float)(totSpc-freeSpc)/(float)totSpc)*1000);
		prg.setSecondaryProgress(allProgress);
		}
	}
	
	/**
	 * Parallel to selMenuTexts and selMenuIcons; there are no long-press actions for the selection
	 * menu.
	 */
	View.OnLongClickListener[] selMenuLongActions = new View.OnLongClickListener[] {
			null, 
			null, 
			null, 
			null,
			null };
	/**
	 * Indexes match selMenuTexts: delete, mark listened, unmark listened, add to foreground, add
	 * to background; each works on getFileSelection and closes the menu.
	 */
	View.OnClickListener[] selMenuActions = new View.OnClickListener[] {
			// delete
			new OnEWClickListener(this) {
				@Override
				public void doClick(View arg0) {
					ArrayList<FileDb> fileSel = getFileSelection();

					boolean success = deleteFiles(fileSel);
					if (!success){
						String string = "Could not delete some files.";
						Toast.makeText(SelectFileActivity.this, string, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(SelectFileActivity.this, "Deleted - "+fileSel.size()+" files", Toast.LENGTH_SHORT).show();
					}
					removeDialog(DIALOG_SELECTION);
				}
			},
			// mark listened
			new OnEWClickListener(this) {
				@Override
				public void doClick(View arg0) {
					ArrayList<FileDb> fileSel = getFileSelection();
					markFilesListened(fileSel,true);
					removeDialog(DIALOG_SELECTION);
				}
			},
			//unmark listened
			new OnEWClickListener(this) {
				@Override
				public void doClick(View arg0) {
					ArrayList<FileDb> fileSel = getFileSelection();
					markFilesListened(fileSel,false);
					removeDialog(DIALOG_SELECTION);
				}
			},
			
			// add
			new OnEWClickListener(this) {
				@Override
				public void doClick(View arg0) {
					ArrayList<FileDb> fileSel = getFileSelection();
					for (FileDb f:fileSel){
						boolean downloaded=(f.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&&
								!f.getFlag(FileDb.FLAG_MASK_DELETED));
						mpService.addToPlayList(new MediaPlayerService.PlaylistEntry(f, 1, -1,downloaded?"local":"stream"),true);	
					}
					Toast
							.makeText(
									SelectFileActivity.this,
									"Added to foreground playlist.",
									Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_SELECTION);
				}
			},
			// add bg
			new OnEWClickListener(this) {
				@Override
				public void doClick(View arg0) {
					ArrayList<FileDb> fileSel = getFileSelection();
					for (FileDb f:fileSel){
						boolean downloaded=(f.getFlag(FileDb.FLAG_MASK_DOWNLOADED)&&
								!f.getFlag(FileDb.FLAG_MASK_DELETED));
						mpService.addToPlayList(new MediaPlayerService.PlaylistEntry(f, 1, -1,downloaded?"local":"stream"),false);	
					}
					Toast
							.makeText(
									SelectFileActivity.this,
									"Added to background playlist.",
									Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_SELECTION);
				}
			} };
	/**
	 * Deletes each file and marks it in the database, carrying on past failures; returns false if
	 * any deletion failed. Each file is removed from the playlist either way, and the list and
	 * storage panel are refreshed once at the end.
	 */
	private boolean deleteFiles(ArrayList<FileDb> fileSel) {
		boolean filesDeleted=true;
		for (FileDb f:fileSel) {
			if (!fdbu.deleteFileAndMark(f,mDbHelper)){
				filesDeleted=false;
			}
			mpService.removeFromPlaylist(f);
		}
		
		genFileList();
		fla.notifyDataSetChanged();
		if (spaceView)updateSpace();
		return filesDeleted;
	}
	
	/**
	 * Sets or clears the listened flag on every given file, then reloads the list once.
	 */
	private void markFilesListened(ArrayList<FileDb> fileSel,boolean mark) {
		for (FileDb f:fileSel) {
			fdbu.markListened(f,mDbHelper,mark);
		}
		genFileList();
		fla.notifyDataSetChanged();
	}
	
	/**
	 * Adapter over the `files` vector; getItem returns null and the id is the position, so callers
	 * work with positions only.
	 */
	public class FileListAdapter extends BaseAdapter {
		AdapterView.OnItemClickListener cl;
		View.OnLongClickListener lcl;

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one; because rows are recycled, each call explicitly
		 * focuses or unfocuses the row so that the preview pane follows focusIndex rather than the
		 * recycled view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout lsv;
			if (convertView == null) {
			lsv= new LinearLayout(SelectFileActivity.this.getApplicationContext());
			LinearLayout.inflate(lsv.getContext(), R.layout.select_file_row, lsv);
			} else {
				lsv=(LinearLayout)convertView;
	          }
			
			setItemProperties(lsv, position);
			
			// ------------ Format button
			if (position != focusIndex) {
				unfocusSelectedFile(lsv);
			} else {
				focusSelectedFile(lsv);
			}
			// highlight the item if it is loaded in a player
			if (mpService != null) {
				FileDb file = files.get(position);
				int checkFilePlaying = mpService.checkFilePlaying(file);
				if (checkFilePlaying > 0) {
					lsv.setBackgroundResource(R.drawable.bg_list_highlight);
				} else {
				    lsv.setBackgroundResource(0);
			    }
			}
			return lsv;
		}//endgetView

		/**
		 * Binds one row: tick mark, type icon, title, size, progress and flag icons, plus the
		 * click handlers that tick, untick and focus.
		 */
		private void setItemProperties(View itemView ,final int position) {
			FileDb f = files.get(position);
			ImageView c=(ImageView)itemView.findViewById(R.id.sel_file_chk);
			// Tapping the tick mark unticks the file and hides the mark, without reloading the
			// list.
			c.setOnClickListener(new OnEWItemButtClickListener(SelectFileActivity.this,position){
				@Override
				public void doClick(View v) {
					ImageView c = (ImageView)v;
					c.setVisibility(View.GONE);
					selectedFilesFlags.set(position, false);
				}
			});
			c.setVisibility(selectedFilesFlags.get(position) ? View.VISIBLE: View.GONE);
			ImageView iconView = (ImageView)itemView.findViewById(R.id.sel_file_icon);
			fdbu.setFileTypeIcon(f, iconView);
			// Tapping the type icon toggles the tick; it finds the tick mark through the icon's
			// parent view.
			iconView.setOnClickListener(new OnEWItemButtClickListener(SelectFileActivity.this,position){
				@Override
				public void doClick(View v) {
					ImageView c = (ImageView)((View)v.getParent()).findViewById(R.id.sel_file_chk);
					selectedFilesFlags.set(position, !selectedFilesFlags.get(position));
					c.setVisibility(!selectedFilesFlags.get(position) ? View.GONE: View.VISIBLE);
					fla.notifyDataSetChanged();
				}
			});
			TextView titleTextView=(TextView)itemView.findViewById(R.id.sel_file_title) ;
			titleTextView.setText(f.title);
			TextView fileTextView=(TextView)itemView.findViewById(R.id.sel_file_name) ;
			// Size is shown as whole megabytes from integer division, so 52,428,800 bytes show as
			// "50M".
			String infoStr=f.size/1024/1024+"M : ("+f.type+")";
			fileTextView.setText(infoStr);
			LinearLayout progress =  (LinearLayout)itemView.findViewById(R.id.sel_file_progress);
			// Bar width in pixels is the percentage times density; a stored position of 4500 is
			// 45%, or about 67 px at density 1.5.
			progress.getLayoutParams().width=(int)(f.position/100*density);
			TextView prgTextView=(TextView)itemView.findViewById(R.id.sel_file_prg_text) ;
			prgTextView.setText(f.position/100+"%");
			TextView feedTitleView=(TextView)itemView.findViewById(R.id.sel_file_feedtitle) ;
			feedTitleView.setText(f.getFeedTitle());
			itemView.setOnLongClickListener(
					new OnEWItemButtLongClickListener(SelectFileActivity.this,position) {
					@Override
					public boolean doLongClick(View view) {
						// Tapping or long-pressing a row detaches the preview from the old row and
						// stops any preview before focusing this one; the long press returns
						// false.
						if (focusIndex > -1) {
							unfocusSelectedFile(focusedListItem);
							mpService.stopPreview();
						}
						
						focusIndex = position;
						focusSelectedFile(view);
						fla.notifyDataSetChanged();
						return false;
					}
				});
			itemView.setOnClickListener(
					new OnEWItemButtClickListener(SelectFileActivity.this,position) {
					@Override
					public void doClick(View view) {
						if (focusIndex > -1) {
							unfocusSelectedFile(focusedListItem);
							mpService.stopPreview();
						}
						
						focusIndex = position;
						focusSelectedFile(view);
						fla.notifyDataSetChanged();
					}
				});
			//---------------
			ImageView dlIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_dl);
			dlIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_DOWNLOADED)?View.VISIBLE:View.GONE);
			ImageView plIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_pl);
			plIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_LISTENED)?View.VISIBLE:View.GONE);
			ImageView qIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_q);
			qIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_QUEUED)?View.VISIBLE:View.GONE);
			ImageView errIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_err);
			errIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_DL_ERROR)?View.VISIBLE:View.GONE);
			ImageView perrIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_pl_err);
			perrIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_PLAY_ERROR)?View.VISIBLE:View.GONE);
			ImageView delIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_del);
			delIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_DELETED)?View.VISIBLE:View.GONE);
			ImageView keepIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_keep);
			keepIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_KEEP)?View.VISIBLE:View.GONE);
			ImageView dlautoIcon = (ImageView)
					itemView.findViewById(R.id.sel_file_icn_dl_auto);
			dlautoIcon.setVisibility(f.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)?View.VISIBLE:View.GONE);
			return;
		}
	}

	/**
	 * Selection menu labels, in the same order as selMenuActions and selMenuIcons.
	 */
	final static String[] selMenuTexts = new String[] { "Delete",
		"Mark Listened", "Unmark Listened", "Add to fg playlist", "Add to bg playlist"};
	
	final static String[] selMenuLongTexts = new String[] { null,
		null, null, null, null};
	
	final static int[] selMenuIcons = new int[] {
		R.drawable.butt_del_32,R.drawable.icon_play_20,R.drawable.icon_play_20, R.drawable.butt_pl_add_32, R.drawable.butt_add_32 };
	
	/**
	 * Right swipes go back: the start point is taken at the first MOVE after DOWN, and UP counts
	 * as a swipe when x grew by more than 100 and y moved less than 45. For example, a start at
	 * (20,300) and a release at (150,320) give dx 130 and dy 20, which counts. A swipe in the info
	 * view rotates back; otherwise the slide-out animation runs.
	 */
	View.OnTouchListener backSwipeListener=new OnEWTouchListener(this) {
		
			float startXValue=-1;
			float startYValue=-1;
			
			@Override
			public boolean doTouch(View arg0, MotionEvent mev) {
				//forward swipe
				switch ( mev.getAction() ) { 
					case MotionEvent.ACTION_DOWN:
						startXValue=-1;
						break;
				    case MotionEvent.ACTION_MOVE:
				        if (startXValue==-1){
				        	startXValue = mev.getX();
				        	startYValue = mev.getY();
				        } 
				        break;
				    case MotionEvent.ACTION_UP:
				    	float currentX=mev.getX();
				    	float currentY=mev.getY();
				        // check if they fall in the area 
				    	if(startXValue > -1 && Math.abs(startYValue-currentY)<45){
					        if (currentX-startXValue > 100 ) {
					        	if (viewFileInfo){
					        		vfr.applyRotation(-1, 360.0f, 270.0f);
					        		vfr.onFinished=null;
					        		viewFileInfo=false;
					        		}else{
					        		doBackSwipeAmin();
					        		Log.d("MyPOD", "got backswipe");
					        	}
					        }else{
					        	startXValue=-1;
					        	startYValue=-1;
					        }
				    	}else{
				    		startXValue=-1;
				    		startYValue=-1;
				    	}
				        break;
				}
				//we need to overide to stop presses from being evaluated as moves.
				if (!viewFileInfo){
					theList.onTouchEvent(mev);
				}else{
					theScroll.onTouchEvent(mev);
				}
				return true;
			}
		};

    /**
     * Starts the slide-out animation on the container; its listener finishes the activity when it
     * ends.
     */
    private void doBackSwipeAmin() {
    	View v = findViewById(R.id.sel_file_ctnr);
    	v.startAnimation(tanimation);
    }

	/**
	 * Hooks the swipe listener onto the list and fg's scroll view and loads the exit animation;
	 * fillAfter keeps the container in its end position until finish takes effect.
	 */
	private void initBackSwipe() {
		ListView list= (ListView) findViewById(R.id.sel_file_list);
        theList = list;
        list.setOnTouchListener(backSwipeListener);
        theScroll = fg.setTouchListener(backSwipeListener);
        
        tanimation = AnimationUtils.loadAnimation(this,R.anim.slide_out);
        tanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				SelectFileActivity.this.finish();
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
		});
        tanimation.setFillAfter(true);
	}
}

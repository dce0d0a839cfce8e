/*
 * Shows the stored podcast feeds as a list that can be filtered by search text or by tags, sorted
 * by a search bar choice, and marked for bulk actions. Feeds go from the database into the
 * index-aligned `feeds` and `selectedFeedsFlags` lists in genFeedList, and refreshFeedListDisplay
 * then binds them through FeedListAdapter. Tapping a row sets focusedIndex and attaches one shared
 * options panel to that row. The single-feed and bulk-selection menus act on focusedIndex or on
 * the selection flags. An information face is reached through a flip rotation, and a bound update
 * service re-runs genFeedList then refreshFeedListDisplay whenever a feed changes; that order
 * matters because refresh resets the focus.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.cards.fb.FacebookController;
import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWKeyListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWTouchListener;
import net.zenlavio.mypod.util.CommentUtil;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.ButtonListDialog;
import net.zenlavio.mypod.view.FeedInfoGenerator;
import net.zenlavio.mypod.view.SearchBarManager;
import net.zenlavio.mypod.view.ViewFilpRotate;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

public class ViewFeedsActivity extends AbstractEWActivity {
	
	/**
	 * The display constants are both the positions in the DIALOG_DISP choice list and the values
	 * saved under "vf.display", and setItemProperties switches on them to pick each row's second
	 * line.
	 */
	private static final int DISP_DESC = 0;
	private static final int DISP_UPDDATE = 1;
	private static final int DISP_PUBDATE = 2;
	private static final int DISP_RATING = 3;
	private static final int REQUEST_EDIT = 2;
	/**
	 * Static, so it outlives this activity instance: onEWStart sets it when the SD card is
	 * missing, and the next start with the card present clears both image caches.
	 */
	static boolean wasNotMounted = false;
	/**
	 * Tags returned by TagsActivity; genFeedList filters by them only when no search text is
	 * entered.
	 */
	ArrayList<TagDb> selectedTags = new ArrayList<TagDb>();
	/**
	 * Current list, in display order after sortFeeds; adapter positions, focusedIndex and
	 * selectedFeedsFlags all index into it.
	 */
	Vector<FeedDb> feeds = new Vector<FeedDb>();

	/**
	 * Keyed by feed id and shared across instances; soft references let memory pressure reclaim
	 * the icons, and a null value marks a feed that has no usable image.
	 */
	public static HashMap<Long, SoftReference<Drawable>> imgCache = new HashMap<Long, SoftReference<Drawable>>();
	/**
	 * Small icons for html feeds, held strongly and filled by getFeedImage.
	 */
	static HashMap<Long, Drawable> webImgCache = new HashMap<Long, Drawable>();

	/**
	 * One flag per entry in feeds; genFeedList rebuilds it by feed id so checked feeds stay
	 * checked after a re-query or re-sort.
	 */
	ArrayList<Boolean> selectedFeedsFlags = new ArrayList<Boolean>();
	private static final int REQUEST_GET_TAGS = 1;
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_BUTT_SEL = 2;
	private static final int DIALOG_SELECTION = 3;
	private static final int DIALOG_DELETE_SEL = 4;
	private static final int DIALOG_DISP = 5;
	/**
	 * Inflated once in onEWCreate and moved from row to row by focusSelectedFeed, so at most one
	 * row shows it.
	 */
	ViewGroup optionsView = null;

	/**
	 * -1 means no row is focused; refreshFeedListDisplay resets it to -1 on every rebuild.
	 */
	int focusedIndex = -1;
	View focusedListItem;
	TitleBarUtil tu;

	HelpDialog helpDialog = null;

	boolean viewFeedInfo = false;
	boolean viewFeedInfoOnly = false;
	ViewFilpRotate vfr;
	FeedDbUtil fu;
	FeedInfoGenerator fg;
	FacebookController fbc;
	CommentUtil cu = null;

	int displayField = 0;

	SimpleDateFormat sdf = null;
	SharedPreferences settings;
	AdsDisplayer adsDisplayer = new AdsDisplayer();
	SearchBarManager sbm;

	FeedListAdapter fla;
	Cursor feedCursor;

	ButtonListDialog bld;
	ButtonListDialog selectionMenu;

	/**
	 * Texts, long texts, icons, click actions and long-click actions are parallel arrays that
	 * ButtonListDialog reads by the same index; a null long text or action leaves that slot
	 * without a long-press option. Slot 3 deletes only on a long press.
	 */
	String[] buttSelectorTexts = new String[] { "Post to Facebook",
			"Load cached feed", "Edit", null, "Information",
			"Add a comment", "Report a problem", "Clear new flag",
			"View downloaded files" };
	String[] buttSelectorLongTexts = new String[] { null, "Load feed", null,
			"Delete", null, null, null, null, null };
	int[] buttSelectorIcons = new int[] { R.drawable.facebook_40,
			R.drawable.butt_refresh_32, R.drawable.butt_edit_32,
			R.drawable.butt_del_32, R.drawable.butt_inf_32,
			R.drawable.butt_discuss_32, R.drawable.butt_problem_32,
			R.drawable.icon_feed_info_20, R.drawable.butt_folder_32 };
	KeyUtil ku = new KeyUtil();
	/*
	 * Click actions of the feed operations menu
	 */
	View.OnClickListener[] buttSelectorActions = new View.OnClickListener[] {
			new OnEWClickListener(this) {
				// Hands the focused feed to the Facebook controller; removeDialog discards the
				// cached menu so the next showDialog builds it again.
				public void doClick(View v) {
					FeedDb f = feeds.get(focusedIndex);
					fbc.setPostFeed(f);
					fbc.show();
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// false loads the locally cached copy; the long-press slot 1 below passes true
					// to fetch the feed remotely.
					forwardToGetFeed(focusedIndex, false);
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					forwardToEdit(focusedIndex);
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// A short tap only explains the gesture; the delete confirmation is opened by
					// the matching long-press action.
					Toast.makeText(ViewFeedsActivity.this,
							"Long click for delete.", 1000).show();
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// Records the row for the info generator, starts the flip, and loads the feed
					// details on a background thread with its own database adapter. viewFeedInfo
					// makes the back key and the back swipe flip back instead of leaving.
					fg.posIndex = focusedIndex;
					vfr.applyRotation(0, 0, 90);
					// FinishedAnimListener calls fg.setAfter once the rotation ends.
					vfr.onFinished = new FinishedAnimListener();
					EWThread t = new EWThread(ViewFeedsActivity.this) {
						public void doEWrun() {
							FeedsDbAdapter mDbHelper = new FeedsDbAdapter(
									ViewFeedsActivity.this);
							mDbHelper.open();
							// focusedIndex is read when the thread runs, not when the button was
							// tapped.
							fg.getData(feeds.get(focusedIndex), mDbHelper);
							mDbHelper.close();
						}
					};
					t.start();
					viewFeedInfo = true;
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// comment dialog
					showDialog(127);
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// problem report dialog
					showDialog(128);
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					FeedDb f = feeds.get(focusedIndex);
					FeedsDbAdapter mDbHelper = new FeedsDbAdapter(
							ViewFeedsActivity.this);
					mDbHelper.open();
					// After the flag is cleared the list is re-queried and rebuilt, which also
					// drops the row focus.
					fu.clearNewFlag(f, mDbHelper);
					mDbHelper.close();
					genFeedList();
					refreshFeedListDisplay();
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// true limits the file list to the focused feed instead of the checked feeds.
					viewFiles(true);
					removeDialog(DIALOG_BUTT_SEL);
				}
			} };
	/*
	 * Long Actions(1) Reload full feed
	 */
	View.OnLongClickListener[] buttSelectorLongActions = new View.OnLongClickListener[] {
			null,
			new OnEWLongClickListener(this) {
				public boolean doLongClick(View v) {
					// Long press on Load refetches the feed remotely.
					forwardToGetFeed(focusedIndex, true);
					removeDialog(DIALOG_BUTT_SEL);
					return true;
				}
			},
			null,
			new OnEWLongClickListener(this) {
				public boolean doLongClick(View v) {
					// DIALOG_DELETE deletes the feed at focusedIndex once the user confirms.
					showDialog(DIALOG_DELETE);
					removeDialog(DIALOG_BUTT_SEL);
					return true;
				}
			}, null, null, null, null, null };

	/**
	 * Set by updateConnection on connect and cleared on disconnect; onEWStart binds only while it
	 * is null.
	 */
	UpdateFeedsService updateFeedsService;

	/**
	 * Parallel arrays for the bulk menu, in the same layout as the feed operations arrays; no slot
	 * has a long-press action.
	 */
	String[] selMenuTexts = new String[] { "Delete", "Update now",
			"Clear new flag", "View downloaded files" };
	String[] selMenuLongTexts = new String[] { null, null, null, null };
	int[] selMenuIcons = new int[] { R.drawable.butt_del_32,
			R.drawable.butt_refresh_32, R.drawable.icon_feed_info_20,
			R.drawable.butt_folder_32 };
	View.OnLongClickListener[] selMenuLongActions = new View.OnLongClickListener[] {
			null, null, null, null };

	/* Delete | Update now | Clear new flag | View downloaded files */
	View.OnClickListener[] selMenuActions = new View.OnClickListener[] {
			new OnEWClickListener(this) {
				public void doClick(View v) {
					// Opens the bulk delete confirmation, which deletes whatever getFeedSelection
					// returns when confirmed.
					showDialog(DIALOG_DELETE_SEL);
					removeDialog(DIALOG_SELECTION);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					Intent itemintent = new Intent(ViewFeedsActivity.this,
							UpdateFeedsService.class);
					itemintent.setAction("com.mypod.intent.INTENT_START_UPDATE");
					// Sends only the checked feeds, with fromUser set, to UpdateFeedsService.
					itemintent.putExtra("fromUser", true);
					ArrayList<FeedDb> feedSelection = getFeedSelection();
					itemintent.putExtra("feedList", feedSelection);
					startService(itemintent);
					removeDialog(DIALOG_SELECTION);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					ArrayList<FeedDb> feedSelection = getFeedSelection();
					for (FeedDb f : feedSelection) {
						// Each feed gets its own open and close of a database adapter; the list is
						// rebuilt once after the loop.
						FeedsDbAdapter mDbHelper = new FeedsDbAdapter(
								ViewFeedsActivity.this);
						mDbHelper.open();
						fu.clearNewFlag(f, mDbHelper);
						mDbHelper.close();
					}
					genFeedList();
					refreshFeedListDisplay();
					removeDialog(DIALOG_SELECTION);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					// false sends the checked feeds, not the focused one.
					viewFiles(false);
					removeDialog(DIALOG_SELECTION);
				}
			}, };

	@Override
	public void onEWCreate(Bundle savedInstanceState) {
		// Setup order matters: fg must exist before vfr takes fg.masterView as its second face,
		// and before initBackSwipe asks fg for its scroll view.
		tu = new TitleBarUtil(this);
		tu.intitlaise(R.layout.main);

		settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		cu = new CommentUtil(this);
		fbc = new FacebookController(this, (RelativeLayout) findViewById(R.id.vfs_ctnr));

		fu = new FeedDbUtil();
		sdf = new SimpleDateFormat(getResources().getString(R.string.date_format));

		fg = new FeedInfoGenerator();
		// The info face's delete, edit and reload buttons reuse menu slots 3, 2 and 1, so they
		// behave exactly like the menu entries.
		fg.delButListener = buttSelectorActions[3];
		fg.delButLongListener = buttSelectorLongActions[3];
		fg.editButListener = buttSelectorActions[2];
		fg.editButLongListener = buttSelectorLongActions[2];
		fg.reloadButListener = buttSelectorActions[1];
		fg.reloadButLongListener = buttSelectorLongActions[1];

		ViewGroup mainViewGroup = (ViewGroup) findViewById(R.id.vfs_ctnr);
		fg.init(this, mainViewGroup);

		vfr = new ViewFilpRotate();
		vfr.view1 = findViewById(R.id.vfs_view);
		vfr.viewContainer = mainViewGroup;
		vfr.view2 = fg.masterView;

		// The action arrays are field initializers, so they are already filled when the dialogs
		// receive them here.
		bld = new ButtonListDialog(buttSelectorTexts, buttSelectorLongTexts,
				buttSelectorIcons, buttSelectorActions, buttSelectorLongActions,
				this);
		bld.setTitle("Feed operations");
		selectionMenu = new ButtonListDialog(selMenuTexts, selMenuLongTexts,
				selMenuIcons, selMenuActions, selMenuLongActions, this);
		selectionMenu.setTitle("Feed selection");

		// Stays empty until onEWStart sizes it or genFeedList rebuilds it.
		selectedFeedsFlags = new ArrayList<Boolean>();

		displayField = settings.getInt("vf.display", DISP_DESC);

		// BEGIN search manager
		LinearLayout srchCtnr = (LinearLayout) findViewById(R.id.vfs_search);
		sbm = new SearchBarManager(this);
		sbm.init(srchCtnr);
		sbm.settings = settings;
		// sortChoice indexes the labels given to setSortChoices and selects a case in sortFeeds;
		// sortChoicePref names the preference key for it.
		sbm.sortChoice = settings.getInt("feeds.sort", 0);
		sbm.sortChoicePref = "feeds.sort";

		sbm.setTagsClickListener(new OnEWClickListener(this) {
			// Passes the current tags to TagsActivity; the reply comes back to onEWActivityResult
			// as REQUEST_GET_TAGS.
			public void doClick(View v) {
				Intent itemintent = new Intent(ViewFeedsActivity.this,
						TagsActivity.class);
				itemintent.setAction("com.mypod.intent.INTENT_SELECT_TAGS");
				Bundle b = new Bundle();
				b.putParcelableArrayList("selectedTags", selectedTags);
				itemintent.putExtra("com.mypod.intent.INTENT_SELECT_TAGS", b);
				startActivityForResult(itemintent, REQUEST_GET_TAGS);
			}
		});
		sbm.setTagsLongClickListener(new OnEWLongClickListener(this) {
			// Long press clears the tag filter and shows all feeds again, unless search text is
			// set.
			public boolean doLongClick(View v) {
				selectedTags.clear();
				genFeedList();
				refreshFeedListDisplay();
				return true;
			}
		});

		sbm.setSortClickListener(new OnEWClickListener(this) {
			public void doClick(View v) {
				// Re-sorts the feeds already loaded without querying again; the refresh drops the
				// focus because positions change.
				sortFeeds();
				refreshFeedListDisplay();
			}
		});
		sbm.setSearchClickListener(new OnEWClickListener(this) {
			public void doClick(View v) {
				genFeedList();
				refreshFeedListDisplay();
			}
		});

		sbm.setSortChoices(new String[] { "Title", "Last Updated", "URL",
				"Rating", "New entries" });

		sbm.setCheckClickListener(new OnEWClickListener(this) {
			// Select-all: every flag takes the checkbox state, and the adapter redraws the tick
			// marks.
			public void doClick(View v) {
				CheckBox c = (CheckBox) v;
				for (int i = 0; i < selectedFeedsFlags.size(); i++) {
					selectedFeedsFlags.set(i, c.isChecked());
					fla.notifyDataSetChanged();
				}
			}
		});

		// END search manager
		ListView itemlist = (ListView) findViewById(R.id.vfs_list);
		itemlist.setOnKeyListener(new OnEWKeyListener(this) {
			public boolean doKey(View v, int keyCode, KeyEvent event) {
				// The D-pad centre key opens the feed operations menu for the list's selected row;
				// returning false lets the list handle the key as well.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					ListView itemlist = ((ListView) v);
					int position = itemlist.getSelectedItemPosition();
					focusedIndex = position;
					showDialog(DIALOG_BUTT_SEL);
				}
				return false;
			}});

		// Button Selector
		optionsView = new LinearLayout(this);
		LinearLayout.inflate(optionsView.getContext(),
				R.layout.podcast_options, optionsView);

		StdButton loadBut = ((StdButton) optionsView.findViewById(R.id.po_load_img));
		loadBut.setOnClickListener(buttSelectorActions[1]);
		loadBut.setOnLongClickListener(buttSelectorLongActions[1]);
		loadBut.setHandler((TextView) optionsView.findViewById(R.id.po_load_txt));
		loadBut.setHandler((TextView) optionsView.findViewById(R.id.po_lp_load_txt));
		
		StdButton infoCtnr = (StdButton) optionsView
				.findViewById(R.id.po_info_img);
		infoCtnr.setOnClickListener(buttSelectorActions[4]);
		infoCtnr.setHandler((TextView) optionsView
				.findViewById(R.id.po_info_txt));
		StdButton optCtnr = (StdButton) optionsView.findViewById(R.id.po_opt_img);
		optCtnr.setOnClickListener(new OnEWClickListener(this) {
			public void doClick(View v) {
				showDialog(DIALOG_BUTT_SEL);
			}
		});
		optCtnr.setHandler((TextView) optionsView.findViewById(R.id.po_opt_txt));

		StdButton filesCtnr = (StdButton) optionsView.findViewById(R.id.po_files_img);
		filesCtnr.setOnClickListener(buttSelectorActions[8]);
		filesCtnr.setHandler((TextView) optionsView.findViewById(R.id.po_files_txt));

		// Runs after fg.init, because it installs the swipe listener on the view fg returns.
		initBackSwipe();
		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_VIEW_FEEDS ,"help.vfs");
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		// item ids are handled in onEWMenuItemSelected
		menu.add(0, 6, 0, R.string.menu_addFeed)
				.setIcon(R.drawable.butt_add_32);
		menu.add(0, 19, 0, R.string.menu_selection)
				.setIcon(R.drawable.butt_tick_32);
		menu.add(0, 20, 0, R.string.menu_display);
		menu.add(0, 21, 0, R.string.menu_help).setIcon(
				R.drawable.butt_help_off_32);
		return true;
	}

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		// Stays true for each matched id and becomes false in the default branch, so unhandled
		// items are reported as not consumed.
		boolean result = true;
		switch (item.getItemId()) {
		case 2: // settings
			Intent itemintent = new Intent(this, PreferencesActivity.class);
			startActivity(itemintent);
			break;
		case 3: // local files
			viewFiles(false);
			break;
		case 4: // downloads
			itemintent = new Intent(this, DownloadActivity.class);
			startActivity(itemintent);
			break;
		case 5: // continue playback
			itemintent = new Intent(this, MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			startActivity(itemintent);
			break;
		case 6: // add feed
			itemintent = new Intent(this, AddFeedActivity.class);
			startActivity(itemintent);
			break;
		case 14: // update feeds
			itemintent = new Intent(this, UpdateFeedsService.class);
			itemintent.setAction("com.mypod.intent.INTENT_START_UPDATE");
			startService(itemintent);
			Toast.makeText(this,
					"Commencing feed update - Click notification to cancel",
					500).show();
			break;
		case 19: // selection
			showDialog(DIALOG_SELECTION);
			break;
		case 20: // display
			showDialog(DIALOG_DISP);
			break;
		case 21: // help
			helpDialog.showHelp();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Collects the checked feeds, or with useFocused only the feed at focusedIndex, and opens
	 * SelectFileActivity. When the result is empty, "selectedFeeds" is left out of the bundle
	 * entirely.
	 */
	private void viewFiles(boolean useFocused) {
		Intent itemintent = new Intent(this,SelectFileActivity.class);
		itemintent.setAction("com.mypod.intent.SELECT_FILE");
		Bundle b = new Bundle();
		ArrayList<FeedDb> feedSelection = getFeedSelection();
		if(useFocused){
			FeedDb feed = feeds.get(focusedIndex);
			feedSelection = new ArrayList<FeedDb>();
			if (feed != null){
				feedSelection.add(feed);
			}			
		}
		// Only a non-empty list is stored.
		if(feedSelection.size() > 0){			
			b.putParcelableArrayList("selectedFeeds", feedSelection);
		}
		itemintent.putExtra("com.mypod.intent.SELECT_FILE", b);
		startActivity(itemintent);
	}

	@Override
	protected void onEWPause() {
	}

	@Override
	protected void onEWRestart() {
	}

	@Override
	protected void onEWResume() {
		try {
			// Re-reads the sort choice because SearchBarManager may have changed the saved
			// preference since the last resume.
			sbm.sortChoice = settings.getInt("feeds.sort", 0);
			// refreshFeedListDisplay sets focusedIndex to -1, so the old value is saved first and
			// put back only if it is still a valid position. Example: focus 5 and now 4 feeds
			// gives -1; focus 2 and 4 feeds gives 2.
			int focusStore = focusedIndex;
			genFeedList();
			refreshFeedListDisplay();
			if(focusStore<feeds.size()){
				focusedIndex = focusStore;
			}
			UIUtil.delHideKeyboardSearch(this, null,R.id.srch_input);			
			
		} catch (Exception e) {
			Log.e("MyPOD", "exception gen feed list.", e);
		}
	}

	/**
	 * Search text takes priority over tags, and tags over the full list. The ids of checked feeds
	 * are captured from the old list before it is cleared, then matched against the new rows.
	 * Example: id 42 checked at position 0 re-queried to position 3 sets flag 3 to true. Each row
	 * also primes the image caches, and the result is sorted with the current choice.
	 */
	private void genFeedList() {
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		mDbHelper.open();
		mDbHelper.beginTranscation();
		if(!"".equals(sbm.searchText)){
			feedCursor = mDbHelper.fetchFeedsSearchText(sbm.searchText);
		}else{
			if (selectedTags.size() != 0) {
				feedCursor = mDbHelper.fetchFeedsWithTags(selectedTags);
			} else {
				feedCursor = mDbHelper.fetchAllFeeds();
			}
		}
		// Relies on selectedFeedsFlags having at least as many entries as the old feeds list.
		HashSet<Long> selectedFeeds = new HashSet<Long>();
		for (int i = 0; i < feeds.size(); i++) {
			if (selectedFeedsFlags.get(i)) {
				selectedFeeds.add(feeds.get(i).id);
			}
		}

		feeds.clear();
		for (int i = 0; i < feedCursor.getCount(); i++) {
			feedCursor.moveToPosition(i);
			FeedDb fillFeed = mDbHelper.fillFeed(feedCursor);
			feeds.add(fillFeed);
			getFeedImage(fillFeed);
		}
		selectedFeedsFlags = new ArrayList<Boolean>();

		for (int i = 0; i < feeds.size(); i++) {
			selectedFeedsFlags
					.add(selectedFeeds.contains(feeds.get(i).id) ? true : false);
		}
		// The cursor is closed before the transaction ends, so it is not kept for the adapter;
		// rows are read from feeds instead.
		feedCursor.close();
		sortFeeds();
		mDbHelper.endTransaction();
		mDbHelper.close();
	}

	/**
	 * Builds the title bar text from the active filters and installs a fresh adapter. Example:
	 * tags "news" and "tech" with search "radio" and 3 results give the title "Feed search/tags
	 * (3)" and the extra text "news, tech : radio".
	 */
	private void refreshFeedListDisplay() {
		String title;
		String titleExtra;
		if (selectedTags.size() != 0) {
			String tagIDS = "";
			for (TagDb t : selectedTags) {
				tagIDS += t.tag + ", ";
			}
			// remove comma and space from last string
			tagIDS = tagIDS.substring(0, tagIDS.length() - 2);
			if (sbm.searchText != null && !"".equals(sbm.searchText) && selectedTags.size() != 0) {
				title = "Feed search/tags (" + feeds.size() + ")";
				titleExtra = tagIDS + " : " + sbm.searchText;
			} else {
				title = "Feed tags " + tagIDS + " (" + feeds.size() + ")";
				titleExtra = tagIDS;
			}
		} else if (sbm.searchText != null && !"".equals(sbm.searchText)) {
			title = "Feed search  (" + feeds.size() + ")";
			titleExtra = sbm.searchText;
		} else {
			title = "All feeds (" + feeds.size() + ")";
			titleExtra = "";
		}
		tu.setTitle(title);
		tu.setTitleExtra(titleExtra);

		fla = new FeedListAdapter();
		ListView itemlist = (ListView) findViewById(R.id.vfs_list);

		itemlist.setAdapter(fla);
		// Any row focus is dropped here; callers that need it must restore focusedIndex
		// afterwards, as onEWResume does.
		focusedIndex = -1;
		focusedListItem = null;
		if (sbm != null && sbm.tagBut != null) {
			// Lights the tag button only while a tag filter is active.
			sbm.tagBut.setOnState(selectedTags.size() != 0 ? true : false);
		}
	}

	/**
	 * Hides the row's button container and detaches the shared options panel from this row; a null
	 * row does nothing.
	 */
	void unfocusSelectedFeed(View itemView) {
		if (itemView != null) {
			// hide item button container
			((LinearLayout) itemView.findViewById(R.id.feed_data_but_ctnr))
					.setVisibility(View.GONE);

			// hide button selector
			FrameLayout optCtnr = (FrameLayout) itemView
					.findViewById(R.id.feed_data_options);
			optCtnr.removeView(optionsView);
		}
	}

	void focusSelectedFeed(View itemView) {
		// Only one row at a time keeps the panel: the previous row is unfocused first.
		if (focusedListItem != null)
			unfocusSelectedFeed(focusedListItem);
		focusedListItem = itemView;
		FrameLayout optCtnr = (FrameLayout) itemView
				.findViewById(R.id.feed_data_options);
		optCtnr.setVisibility(View.VISIBLE);
		// A view can have only one parent, so the panel is detached from any earlier container
		// before being added here.
		if (optionsView.getParent() != null) {
			((ViewGroup) optionsView.getParent()).removeView(optionsView);
		}
		optCtnr.addView(optionsView);
	}

	/**
	 * Opens one database adapter, which the finally block closes on every path, for the unlock
	 * check, the first cursor and any feed-info jump. The bind uses no flags, so it connects only
	 * to an update service that is already running.
	 */
	@Override
	protected void onEWStart() {
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		try {

			mDbHelper.open();
			ku.checkForUnlockKey(this);

			adsDisplayer.showAdsIfNessecary(this, R.id.vfs_ctnr,
					R.id.vfs_view);
			adsDisplayer.resizeIfNessecary(this, fg.masterView);
			tu.onStart();
			if (updateFeedsService == null) {
				Intent intentBind = new Intent(this, UpdateFeedsService.class);
				bindService(intentBind, updateConnection, 0);
			}

			// Without the card the list is left as it is and a warning is shown.
			if (!DiskUtil.sdMounted()) {
				wasNotMounted = true;
				Toast.makeText(
						this,
						"The SD card is not mounted - MyPOD will not work without the sdcard.",
						2500).show();
			} else {
				// SD card was not mounted before
				if (wasNotMounted) {
					// Cached images may refer to files that were missing while the card was out,
					// so both caches are emptied.
					imgCache.clear();
					webImgCache.clear();
					wasNotMounted = false;
				}
				// On a first start the cursor is used only to size the selection flags; the rows
				// themselves are loaded by genFeedList when onEWResume runs.
				if (feedCursor == null) {
					feedCursor = mDbHelper.fetchAllFeeds();
					selectedFeedsFlags = new ArrayList<Boolean>();
					for (int i = 0; i < feedCursor.getCount(); i++) {
						selectedFeedsFlags.add(false);
					}
				}
			}

			Intent intent = getIntent();
			// Restores whichever face was showing before the activity stopped.
			vfr.setView(viewFeedInfo);
			viewFeedInfoOnly = false;

			if (intent != null && intent.getAction() != null) {
				String actString = intent.getAction();
				if ("com.mypod.intent.INTENT_FEED_INFO".equals(actString)) {
					// A feed id of -1 or less leaves the normal list view in place.
					long longExtra = intent.getLongExtra("feed", -1L);
					if (longExtra > -1L) {
						vfr.setView(true);
						genFeedList();
						// jump to that feed
						for (int i = 0; i < feeds.size(); i++) {
							FeedDb f = feeds.get(i);
							if (f.id == longExtra) {
								focusedIndex = i;
								fg.getData(f, mDbHelper);
								break;
							}
						}
						viewFeedInfoOnly = true;
					}
				}
			}
			UIUtil.delHideKeyboardSearch(this, null,R.id.srch_input);
		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ":" + e.getMessage());
			e.printStackTrace();
		} finally {
			mDbHelper.close();
		}
	}

	/**
	 * Opens the editor for the feed at pos; an out-of-range position only redraws the list.
	 */
	private void forwardToEdit(int pos) {
		Intent itemintent = new Intent(this, EditFeedActivity.class);
		Bundle b = new Bundle();
		if (pos >= 0 && pos < feeds.size()) {
			b.putLong("id", feeds.get(pos).id);
			itemintent.setAction("com.mypod.intent.EDITFEED");
			itemintent.putExtra("com.mypod.intent.EDITFEED", b);
			// The reply comes back to onEWActivityResult as REQUEST_EDIT.
			startActivityForResult(itemintent, REQUEST_EDIT);
		} else {
			refreshFeedListDisplay();
		}
	}

	/**
	 * Chooses the handler by feed type: rss and atom open GetFeedActivity with the loadRemote
	 * choice, html opens ViewFeedActivity2, and stream starts MediaPlayerService directly on the
	 * feed URL. Any other type does nothing, and exceptions are only printed.
	 */
	private void forwardToGetFeed(int position, boolean getRemote) {
		try {

			FeedDb f = feeds.get(position);
			if (f.type.equals("rss") || f.type.equals("atom")) {
				Intent itemintent = new Intent(this, GetFeedActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("feed", f);
				b.putBoolean("loadRemote", getRemote);
				itemintent.putExtra("com.mypod.intent.LOADFEED", b);
				startActivity(itemintent);
			} else if (f.type.equals("html")) {
				Intent itemintent = new Intent(this, ViewFeedActivity2.class);
				itemintent.setAction("html");
				Bundle b = new Bundle();
				b.putParcelable("feed", f);
				itemintent.putExtra("com.mypod.intent.LOADFEED", b);
				startActivity(itemintent);
			} else if (f.type.equals("stream")) {
				// A stream feed has no downloaded file, so a FileDb is built from the feed's URL,
				// id and title for the player.
				FileDb file = new FileDb();
				file.remoteUrl = f.url;
				file.feedId = f.id;
				file.title = f.title;

				Bundle b = new Bundle();
				b.putParcelable("file", file);
				b.putString("source", "stream");
				// This local flag hides the generator field; it is fixed at true, so "track" is
				// set to "foreground".
				boolean fg = true;
				if (fg) {
					b.putString("track", "foreground");
				} else {
					b.putString("track", "background");
				}
				Intent intent = new Intent(this, MediaPlayerService.class);
				intent.putExtra("com.mypod.intent.PLAY", b);
				intent.setAction("com.mypod.intent.PLAY");
				startService(intent);
			}
		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ":" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The feed cursor is closed here; genFeedList runs again in onEWResume after this
		// callback.
		if (requestCode == REQUEST_GET_TAGS) {
			feedCursor.close();
			if (resultCode == RESULT_OK) {
				Bundle b = data
						.getBundleExtra("com.mypod.intent.INTENT_TAG_FEED");
				ArrayList<TagDb> tags = b.getParcelableArrayList("selectedTags");
				this.selectedTags = tags;
				// Replacing the intent stops onEWStart from acting again on the intent that first
				// opened this activity, such as INTENT_FEED_INFO.
				setIntent(data);
			} else if (resultCode == RESULT_CANCELED) {
				setIntent(data);
			}
		} else if (requestCode == REQUEST_EDIT) {
			// Only when the info face is open: the edited feed is reloaded by the id at
			// fg.posIndex and the info face is refilled.
			if (viewFeedInfo) {
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
				mDbHelper.open();
				Cursor c = mDbHelper.fetchFeed(feeds.get(fg.posIndex).id, null);
				FeedDb feed = mDbHelper.fillFeed(c);
				c.close();
				fg.getData(feed, mDbHelper);
				mDbHelper.close();
			}
		} else if (requestCode == 32665) { // facebook authorisation
			// Passes the result through so the Facebook controller can finish its login.
			fbc.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the feeds whose flag is set, in list order. Example: flags true, false, true give
	 * the feeds at positions 0 and 2.
	 */
	private ArrayList<FeedDb> getFeedSelection() {
		ArrayList<FeedDb> selFeeds = new ArrayList<FeedDb>();
		for (int i = 0; i < selectedFeedsFlags.size(); i++) {
			if (selectedFeedsFlags.get(i)) {
				selFeeds.add(feeds.get(i));
			}
		}
		return selFeeds;
	}

	@Override
	protected void onEWStop() {
		tu.onStop();
		// onEWStart may have left the first cursor open, so it is closed here if still open.
		if (feedCursor != null && !feedCursor.isClosed()) {
			feedCursor.close();
		}
		if (updateFeedsService != null) {
			try{
				// Any exception from unbinding is ignored.
				unbindService(updateConnection);
			} catch(Exception e) {}
		}
	}

	/**
	 * Dialogs shown with showDialog are built here once and reused, so per-display text is also
	 * set in onEWPrepareDialog; the menus remove themselves after each action to force a rebuild.
	 */
	@Override
	protected Dialog onEWCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case 3465437: // login dialog
			d = cu.getLdu().getLoginDialog(id);
			break;
		case DIALOG_BUTT_SEL:
			// Uses focusedIndex directly, so a row must be focused before this menu opens.
			FeedDb f = feeds.get(focusedIndex);
			if (f != null) {
				bld.extraText = f.title;
			} else
				bld.extraText = "No Feed? - Please cancel and retry";
			d = bld.buildButtonMenu();
			break;
		case DIALOG_SELECTION:
			ArrayList<FeedDb> feedSelection = getFeedSelection();
			selectionMenu.extraText = feedSelection.size()
					+ " feeds selected";
			d = selectionMenu.buildButtonMenu();
			break;
		case DIALOG_DELETE:
			EWRunnable delRun = new EWRunnable(this) {
				public void doEWrun() {
					// The range check covers a focus that was reset by a list rebuild while the
					// dialog was open.
					if (focusedIndex >= 0 && focusedIndex < feeds.size()) {
						FeedDb feed = feeds.get(focusedIndex);
						FeedsDbAdapter mDbHelper = new FeedsDbAdapter(
								ViewFeedsActivity.this);
						mDbHelper.open();
						fu.deleteFeed(feed, mDbHelper);
						mDbHelper.close();
						Toast.makeText(ViewFeedsActivity.this,
								"feed " + feed.title + " deleted",
								Toast.LENGTH_SHORT).show();
						genFeedList();
						refreshFeedListDisplay();
					} else
						Toast
								.makeText(
										ViewFeedsActivity.this,
										"Sorry, unable to delete - please try again.",
										Toast.LENGTH_SHORT).show();
					// A delete started from the info face flips back to the list, because the feed
					// shown there no longer exists.
					if (viewFeedInfo) {
						vfr.applyRotation(-1, 360, 270);
						viewFeedInfo = false;
					}
				}
			};
			d = makeDelDialog("Delete feed",
					"Do you want to delete the feed and all downloaded files?",
					delRun);
			break;
		case DIALOG_DELETE_SEL:
			EWRunnable delsRun = new EWRunnable(this) {
				public void doEWrun() {
					ArrayList<FeedDb> feedSelection = getFeedSelection();
					FeedsDbAdapter mDbHelper = new FeedsDbAdapter(
							ViewFeedsActivity.this);
					mDbHelper.open();
					// All selected feeds are deleted inside one database transaction.
					mDbHelper.beginTranscation();
					for (FeedDb f : feedSelection) {
						fu.deleteFeed(f, mDbHelper);
					}
					mDbHelper.endTransaction();
					mDbHelper.close();
					Toast.makeText(ViewFeedsActivity.this,
							feedSelection.size() + " feeds deleted",
							Toast.LENGTH_SHORT).show();
					genFeedList();
					refreshFeedListDisplay();
				}
			};
			AlertDialog delsDialog = makeDelDialog("Delete feeds",
					"Do you want to delete the selected feeds and all downloaded files?",
					delsRun);
			d = delsDialog;
			break;
		case DIALOG_DISP:
			String[] choices = new String[] { "Description", "Last Updated",
					"Last Published", "Rating", };
			d = new AlertDialog.Builder(this)
					.setTitle("Display data")
					.setSingleChoiceItems(choices, DISP_DESC,
							new OnEWDialogClickListener(this) {
								public void doClick(DialogInterface dialog,
										int item) {
									// The chosen index is saved and the existing adapter is told
									// to redraw, so unlike refreshFeedListDisplay this keeps the
									// focus.
									displayField = item;
									SharedPreferences.Editor edit = settings.edit();
									edit.putInt("vf.display", displayField);
									edit.commit();
									genFeedList();
									fla.notifyDataSetChanged();
									dialog.dismiss();
								}
							}).create();
			break;
		case 12342: // sort dialog
			d = sbm.showSort();
			break;
		case 127: // comment dialog
			d = cu.getCommentDialog(false, feeds.get(focusedIndex));
			break;
		case 128: // problem report dialog
			d = cu.getCommentDialog(true, feeds.get(focusedIndex));
			break;
		default:
			d = null;
		}
		return d;
	}
	
	private AlertDialog makeDelDialog(String title, String text,
			final EWRunnable action) {
		// Delete runs the supplied action and Cancel only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.butt_del_on_32).setTitle(title)
				.setMessage(text).setPositiveButton("Delete",
						new OnEWDialogClickListener(this) {
							public void doClick(DialogInterface dialog,
									int whichButton) {
								action.run();
							}
						}).setNegativeButton("Cancel",
						new OnEWDialogClickListener(this) {
							public void doClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		// The positive button gets the delete icon only when getButton returns a button at this
		// point.
		Button aButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (aButton != null) {
			Drawable aIcon = new BitmapDrawable(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.butt_del_on_32));
			aButton.setCompoundDrawables(aIcon, null, null, null);
		}
		return dialog;
	}

	@Override
	protected void onEWDestroy() {
	}

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	/**
	 * For feeds other than html, a missing or reclaimed icon is loaded as a 50x50 cached image;
	 * load failures are swallowed. An empty result is stored as null so rows fall back to the
	 * default image. For html feeds with an image URL, a 25x25 icon goes into webImgCache instead.
	 */
	private SoftReference<Drawable> getFeedImage(FeedDb feed) {
		SoftReference<Drawable> img = imgCache.get(feed.id);
		if ((img == null || img.get() == null) && !"html".equals(feed.type)) {
			try {
				Drawable feedCachedImage = fu.getCachedFeedImage(feed,
						"resized_50.png", 50, 50);
				img = new SoftReference<Drawable>(feedCachedImage);
				imgCache.put(feed.id, img);
			} catch (Exception e) {
			}
		}
		if (img == null || img.get() == null) {
			img = null;
			imgCache.put(feed.id, img);
		}
		if ((feed.imgUrl != null) && !feed.imgUrl.equals("")
				&& "html".equals(feed.type)) {
			Drawable webImg = fu.getCachedFeedImage(feed, "resized_25.png",
					25, 25);
			webImgCache.put(feed.id, webImg);
		}
		return img;
	}

	@Override
	public boolean onEWKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Checked in order: back on the info face flips to the list; back on an info-only launch
		// returns false to the system; a visible Facebook panel is hidden by any key; back
		// otherwise slides out and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && viewFeedInfo) {
			vfr.applyRotation(-1, 360, 270);
			vfr.onFinished = null;
			viewFeedInfo = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && viewFeedInfoOnly) {
			ret = false;
		} else if (fbc.isVisible()){
			fbc.hide();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBackSwipeAmin();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * The case numbers follow the labels passed to setSortChoices in onEWCreate.
	 */
	private void sortFeeds() {
		Collections.sort(feeds, new Comparator<FeedDb>() {
			public int compare(FeedDb object1, FeedDb object2) {
				switch (sbm.sortChoice) {
				case 0: // title
					// Null titles sort before named ones; non-null titles compare
					// case-insensitively.
					if (object1.title == null) {
						return -1;
					}
					if (object2.title == null) {
						return 1;
					}
					return object1.title.toLowerCase().compareTo(
							object2.title.toLowerCase());
				case 1: // last updated, newest first
					if (object1.updLast == null) {
						return object2.updLast == null ? 0 : -1;
					}
					if (object2.updLast == null) {
						return 1;
					}
					if (object1.updLast.getTime() < object2.updLast.getTime()) {
						return 1;
					}
					return object1.updLast.getTime() == object2.updLast.getTime() ? 0 : -1;
				case 2: // url
					if (object1.url == null) {
						return -1;
					}
					if (object2.url == null) {
						return 1;
					}
					return object1.url.compareTo(object2.url);
				case 3: // rating, highest first
					if (object1.rating < object2.rating) {
						return 1;
					}
					return object1.rating == object2.rating ? 0 : -1;
				case 4: // new entries, most first; an unknown count ranks between 0 and 1
					// -2 stands for an unknown count and becomes 0.5. Example: counts 3, -2 and 0
					// give 3, 0.5 and 0, so the order is 3, then unknown, then 0.
					float value1 = object1.newEntries == -2 ? 0.5f : object1.newEntries;
					float value2 = object2.newEntries == -2 ? 0.5f : object2.newEntries;
					if (value1 < value2) {
						return 1;
					}
					return value1 == value2 ? 0 : -1;
				default:
					return 0;
				}
			}
		});
	}

	/**
	 * Detects a rightward back swipe. The start point is taken at the first move after a
	 * touch-down. On release, a right shift over 100 pixels with under 45 pixels of vertical drift
	 * counts as a swipe. Example: start (10,200), end (150,220) gives dx 140 and dy 20, so it is a
	 * swipe. Every event is then passed on by hand to the visible scroll or list, since this
	 * listener consumes it.
	 */
	View.OnTouchListener backSwipeListener = new OnEWTouchListener(this) {
		float startXValue = -1;
		float startYValue = -1;

		public boolean doTouch(View view, MotionEvent mev) {
			int action = mev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Only X is reset, because the move branch uses X == -1 as its "not started"
				// marker.
				startXValue = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startXValue == -1) {
					startXValue = mev.getX();
					startYValue = mev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				float currentX = mev.getX();
				float currentY = mev.getY();
				if (startXValue > -1 && Math.abs(startYValue - currentY) < 45) {
					if ((currentX - startXValue) > 100) {
						// On the info face the swipe flips back to the list instead of leaving the
						// activity.
						if (viewFeedInfo) {
							vfr.applyRotation(-1, 360, 270);
							vfr.onFinished = null;
							viewFeedInfo = false;
						} else {
							doBackSwipeAmin();
							Log.d("MyPOD", "got backswipe");
						}
					} else {
						startXValue = -1;
						startYValue = -1;
					}
				} else {
					startXValue = -1;
					startYValue = -1;
				}
				break;
			}
			if (viewFeedInfo || viewFeedInfoOnly) {
				theScroll.onTouchEvent(mev);
			} else {
				theList.onTouchEvent(mev);
			}
			return true;
		}
	};
	/**
	 * Filled by initBackSwipe: the feed list, and the scroll view returned by the info generator.
	 */
	View theList;
	View theScroll;

	/**
	 * The slide-out animation's listener calls finish when it ends.
	 */
	private void doBackSwipeAmin() {
		View v = findViewById(R.id.vfs_ctnr);
		v.startAnimation(tanimation);
	}

	Animation tanimation;

	private void initBackSwipe() {
		ListView list = (ListView) findViewById(R.id.vfs_list);
		list.setOnTouchListener(backSwipeListener);
		theList = list;
		theScroll = fg.setTouchListener(backSwipeListener);

		tanimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
		tanimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						finish();
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
		// fillAfter keeps the container in its slid-out position until finish takes effect.
		tanimation.setFillAfter(true);
	}
	
	/**
	 * Runs before every display of a cached dialog, so the focused feed title, selection count and
	 * comment target stay current.
	 */
	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 3465437: // login dialog
			cu.getLdu().prepLoginDialog(dialog);
			break;
		case DIALOG_BUTT_SEL:
			FeedDb f = feeds.get(focusedIndex);
			if (f != null) {
				bld.extraText = f.title;
			} else
				bld.extraText = "No Feed? - Please cancel and retry";
			bld.prepareMenu();
			break;
		case DIALOG_SELECTION:
			ArrayList<FeedDb> feedSelection = getFeedSelection();
			selectionMenu.extraText = feedSelection.size()
					+ " feeds selected";
			selectionMenu.prepareMenu();
			break;
		case 127: // comment dialog
			cu.prepareDialog(feeds.get(focusedIndex), dialog);
			break;
		case 128: // problem report dialog
			cu.prepareDialog(feeds.get(focusedIndex), dialog);
			break;
		}
	}

	/**
	 * Draws one row per entry in feeds; positions index feeds directly, and getItemId returns the
	 * position itself.
	 */
	public class FeedListAdapter extends BaseAdapter {

		AdapterView.OnItemClickListener cl;
		OnEWLongClickListener lcl;

		public int getCount() {
			return feeds.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// build a row view for each feed
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lsv = null;
			FeedDb feed = feeds.get(position);
			// New rows are inflated from podcast_row; on OutOfMemoryError one retry follows a
			// garbage collection request. If that also fails, an empty LinearLayout is returned so
			// the list still gets a view.
			if (convertView == null) {
				try {
					lsv = new LinearLayout(getApplicationContext());
					LinearLayout.inflate(lsv.getContext(),
							R.layout.podcast_row, lsv);
				} catch (OutOfMemoryError e) {
					try {
						System.gc();
						lsv = new LinearLayout(getApplicationContext());
						LinearLayout.inflate(lsv.getContext(),
								R.layout.podcast_row, lsv);
					} catch (OutOfMemoryError e2) {
					}
				}
			} else {
				lsv = (LinearLayout) convertView;
			}
			if (lsv != null) {
				setItemProperties(lsv, feed, position);
				// Recycled rows may carry the options panel from another position, so each bind
				// either attaches or removes it.
				if (position != focusedIndex) {
					unfocusSelectedFeed(lsv);
				} else {
					focusSelectedFeed(lsv);
				}
			} else {
				lsv = new LinearLayout(getApplicationContext());
			}
			return lsv;
		}

		/**
		 * The listeners are created again on every bind with pos captured, because a recycled row
		 * view can show a different position each time.
		 */
		private void setItemProperties(View itemView, FeedDb feed, int pos) {
			ImageView c = (ImageView) itemView
					.findViewById(R.id.feed_data_chk);
			c.setOnClickListener(new OnEWItemButtClickListener(
					ViewFeedsActivity.this, pos) {
				public void doClick(View v) {
					((ImageView) v).setVisibility(View.GONE);
					selectedFeedsFlags.set(position, false);
				}
			});
			c.setVisibility(selectedFeedsFlags.get(pos) ? View.VISIBLE
					: View.GONE);
			TextView text = (TextView) itemView.findViewById(R.id.feed_data_text);
			text.setText(feed.title);

			TextView descText = (TextView) itemView
					.findViewById(R.id.feed_data_desc);
			switch (displayField) {
			case DISP_DESC:
				String desc = feed.description;
				if (desc == null)
					desc = "";
				// Long descriptions are cut to 200 characters plus "...", then newlines are
				// removed. Example: a 250-character text becomes 203 characters before any
				// newlines are removed.
				if (desc.length() > 200)
					desc = desc.substring(0, 200) + "...";
				desc = desc.replaceAll("\\n", "");
				descText.setText(desc);
				break;
			case DISP_UPDDATE:
				String updatedText = "Updated: ";
				if (feed.updLast != null) {
					updatedText += sdf.format(feed.updLast);
				} else {
					updatedText += "Unknown";
				}
				descText.setText(updatedText);
				break;
			case DISP_PUBDATE:
				String publishedText = "Published: ";
				if (feed.pubDate != null) {
					publishedText += feed.pubDate;
				} else {
					publishedText += "Unknown";
				}
				descText.setText(publishedText);
				break;
			case DISP_RATING:
				String ratingText = "Rating: " + feed.rating;
				descText.setText(ratingText);
				break;
			}
			itemView.setOnClickListener(new OnEWItemButtClickListener(
					ViewFeedsActivity.this, pos) {
				public void doClick(View view) {
					// Tapping a row moves the focus there; notifyDataSetChanged redraws the rows
					// so only the focused position keeps the panel.
					if (focusedIndex > -1) {
						unfocusSelectedFeed(focusedListItem);
					}
					focusedIndex = position;
					focusSelectedFeed(view);
					fla.notifyDataSetChanged();
				}
			});
			itemView.setOnLongClickListener(new OnEWItemButtLongClickListener(
					ViewFeedsActivity.this, pos) {
				public boolean doLongClick(View view) {
					if (focusedIndex > -1) {
						unfocusSelectedFeed(focusedListItem);
					}
					focusedIndex = position;
					focusSelectedFeed(view);
					fla.notifyDataSetChanged();
					// Returns false, so the long press is left unconsumed after the focus moves.
					return false;
				}
			});

			SoftReference<Drawable> img = getFeedImage(feed);
			ImageView imgView = (ImageView) itemView.findViewById(R.id.feed_data_img);

			imgView.setOnClickListener(new OnEWItemButtClickListener(
					ViewFeedsActivity.this, pos) {
				public void doClick(View v) {
					ImageView c = (ImageView) ((View) v.getParent())
							.findViewById(R.id.feed_data_chk);
					// Tapping the icon toggles the feed's check flag and its tick mark.
					selectedFeedsFlags.set(position, !selectedFeedsFlags.get(position));
					c.setVisibility(selectedFeedsFlags.get(position) ? View.VISIBLE
							: View.GONE);
					fla.notifyDataSetChanged();
				}
			});
			// img is null when no icon is cached, and the feed's default image is used instead.
			if (img != null)
				imgView.setImageDrawable(img.get());
			else
				imgView.setImageResource(fu.getDefaultImage(feed,	ViewFeedsActivity.this,
								50));

			ImageView v = (ImageView) itemView.findViewById(R.id.feed_data_inf_img);
			TextView txt = (TextView) itemView.findViewById(R.id.feed_data_inf_text);
			// One badge per row, chosen in order: the web icon for html feeds, an error icon for
			// an update problem, a new-entries count, or nothing. A count of -2 is shown as "*".
			if (feed.type.equals("html")) {
				Drawable wimg = webImgCache.get(feed.id);
				if (wimg != null) {
					v.setImageDrawable(wimg);
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
				txt.setVisibility(View.GONE);
			} else if (feed.getFlag(FeedDb.FLAG_MASK_UPDATE_PROB)) { // load error
				v.setImageResource(R.drawable.icon_error_20);
				v.setVisibility(View.VISIBLE);
				txt.setVisibility(View.GONE);
			} else if (feed.getFlag(FeedDb.FLAG_MASK_HASNEW) // has new entries
					&& feed.newEntries != 0) {
				v.setImageResource(R.drawable.icon_feed_info_20);
				v.setVisibility(View.VISIBLE);
				// -2 marks an unknown number of new entries
				if (feed.newEntries != -2) {
					txt.setText(feed.newEntries + "");
				} else {
					txt.setText("*");
				}
				txt.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
				txt.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs after the flip to the info face finishes; it is attached by the Information action.
	 */
	private final class FinishedAnimListener implements Animation.AnimationListener {
		public FinishedAnimListener() {
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			EWThread t = new EWThread(ViewFeedsActivity.this) {
				public void doEWrun() {
					// The posted runnable, including its 100 ms sleep, runs on the UI thread
					// before fg.setAfter is called.
					ViewFeedsActivity.this.runOnUiThread(new EWRunnable(ViewFeedsActivity.this) {
						public void doEWrun() {
							try {
								Thread.sleep(100);
								fg.setAfter();
							} catch (InterruptedException e) {
							}
						}
					});
				}
			};
			t.start();
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Keeps the bound update service and registers a listener that regenerates and redraws the
	 * list for each updated feed; runOnUiThread moves that work onto the UI thread.
	 */
	private ServiceConnection updateConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// keep the service and refresh the list whenever a feed is updated
			updateFeedsService = ((UpdateFeedsService.UpdateFeedsBinder) service)
					.getService();
			updateFeedsService.onUpdatedListener = new UpdateFeedsService.OnUpdatedListener() {
				public void onUpdated(FeedDb f) {
					runOnUiThread(new EWRunnable(ViewFeedsActivity.this){
						public void doEWrun(){
							genFeedList();
							refreshFeedListDisplay();
						}
					});
				}};
		}

		public void onServiceDisconnected(ComponentName className) {
			// the connection to the service was lost
			updateFeedsService = null;
		}
	};

}

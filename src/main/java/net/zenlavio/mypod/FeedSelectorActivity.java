/*
 * Builds a list screen, then lets the starting action pick the source. A file dialog, the
 * device-import dialog or the Google Reader login each lead on to load, or load is called at once
 * with a URL. load runs findFeeds on a worker thread and posts the result to the UI thread. There
 * showFeeds replaces feeds and picked together, row clicks toggle picked, and the add button
 * passes the picked feeds to BackupRestoreUtil.importAllFeeds and closes the screen. feeds and
 * picked must always have the same length, since both are indexed by row position.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemClickListener;
import net.zenlavio.mypod.google_reader.GoogleReaderJSONProcessor;
import net.zenlavio.mypod.google_reader.GoogleReaderUtil;
import net.zenlavio.mypod.opml.OPMLBean;
import net.zenlavio.mypod.opml.OPMLHandler;
import net.zenlavio.mypod.util.BackupRestoreUtil;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.LoginDialogUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.webserver.ImportCommandProcessor;

import org.zalneno.mypod.R;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Lists the feeds found in a web page, an OPML file (at a URL or in the app directory), a Google
 * Reader account or another device's web server, each with a check box, and adds the picked ones.
 * The source is chosen by the starting intent's action.
 */
public class FeedSelectorActivity extends AbstractEWActivity {

	/**
	 * Ids given to showDialog and removeDialog and switched on in onEWCreateDialog, alongside
	 * LoginDialogUtil.DIALOG_LOGIN.
	 */
	private static final int DIALOG_SCAN = 1;
	private static final int DIALOG_FILES = 2;
	private static final int DIALOG_IMPORT = 3;

	TitleBarUtil tu;
	HelpDialog helpDialog;
	KeyUtil ku = new KeyUtil();
	EditUtil eu = new EditUtil();
	GoogleReaderUtil gru;
	/**
	 * Built while the activity is constructed on the UI thread, so Runnables posted from the
	 * worker in load run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * The listed feeds; picked holds one check per feed, by position.
	 */
	Vector<FeedDb> feeds = new Vector<FeedDb>();
	boolean[] picked = new boolean[0];
	/**
	 * The adapter reads feeds and picked straight from these fields, so both must be replaced
	 * before notifyDataSetChanged.
	 */
	FeedListAdapter adapter = new FeedListAdapter();

	/**
	 * The OPML files offered by DIALOG_FILES.
	 */
	File[] files;

	@Override
	protected void onEWCreate(Bundle savedInstanceState) {
		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_FEEDSEL, null);
		tu = new TitleBarUtil(this);
		tu.intitlaise(-1);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnEWItemClickListener(this) {
			public void doItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the flag at the row's index, and the redraw then sets the row's check
				// box from picked.
				picked[position] = !picked[position];
				adapter.notifyDataSetChanged();
			}
		});
		// A height of 0 with weight 1 lets the list take all the space the button leaves.
		ll.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		Button addBut = new Button(this);
		addBut.setText("Add selected feeds");
		addBut.setOnClickListener(new OnEWClickListener(this) {
			public void doClick(View v) {
				addFeeds();
			}
		});
		ll.addView(addBut, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(ll);
		tu.initComponents();

		// As in EditFeedActivity: the free version with 10 feeds already goes to the upgrade screen.
		ku.checkForUnlockKey(this);
		if (!Globals.unlocked) {
			FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
			try {
				mDbHelper.open();
				// More than 9 means ten or more feeds; return skips the rest of the setup, and
				// finally still closes the database on that path.
				if (mDbHelper.getFeedCount() > 9) {
					startActivity(new Intent(this, GetPaidActivity.class));
					finish();
					return;
				}
			} finally {
				mDbHelper.close();
			}
		}

		String action = getIntent().getAction();
		// Each branch ends in a dialog or in load, and the list stays empty until showFeeds fills
		// it.
		if (Globals.INTENT_SELECT_FILE.equals(action)) {
			// The starter lists of DownloadOPMLs and the OPMLExport file are kept here.
			files = new File(Globals.getAppDirectory()).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// The match is case-sensitive, so a name ending in ".OPML" is not listed.
					return name.endsWith(".opml");
				}
			});
			// listFiles returns null when the directory is missing or unreadable, so null and an
			// empty array both end the screen with a toast.
			if (files == null || files.length == 0) {
				Toast.makeText(this, "No OPML files in " + Globals.getAppDirectory(), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The dialog builds its list from files, so files is set before this call.
				showDialog(DIALOG_FILES);
			}
		} else if (Globals.INTENT_IMPORT_DEVICE.equals(action)) {
			showDialog(DIALOG_IMPORT);
		} else if (Globals.INTENT_GOOGLE_READER_IMPORT.equals(action)) {
			gru = new GoogleReaderUtil(this);
			gru.setOnFinishedListener(new GoogleReaderUtil.OnProcessListener() {
				public void onLoggedIn() {
					showDialog(DIALOG_SCAN);
					gru.getSubscriptions();
				}

				public void onFinished(String output) {
					removeDialog(DIALOG_SCAN);
					showFeeds(prepare(new GoogleReaderJSONProcessor().process(output)));
				}

				public void onError(String error) {
					removeDialog(DIALOG_SCAN);
					Toast.makeText(FeedSelectorActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			});
			// gru is set first, because onEWCreateDialog and onEWPrepareDialog use it for this id.
			showDialog(LoginDialogUtil.DIALOG_LOGIN);
		} else {
			// INTENT_BROWSE_SELECT_FEED and INTENT_URL_OPML_SELECT_FEED carry the url in a bundle
			// stored under the action's own name.
			load(action, getIntent().getBundleExtra(action).getString("url"));
		}
	}

	/**
	 * Finds the feeds on a worker thread, showing the scanner dialog meanwhile.
	 */
	private void load(final String action, final String src) {
		// The scanner dialog is shown on the UI thread before the worker starts, and it is removed
		// in the posted Runnable.
		showDialog(DIALOG_SCAN);
		new EWThread(this) {
			public void doEWrun() {
				Vector<FeedDb> found = null;
				try {
					found = findFeeds(action, src);
				} catch (Exception e) {
					// A failure leaves found null, which showFeeds reports as "Unable to load
					// feeds", unlike an empty result, which gives "No feeds found".
					Log.e("MyPOD", "select feeds from " + src, e);
				}
				// A final copy, so the anonymous Runnable can capture it.
				final Vector<FeedDb> result = found;
				handler.post(new EWRunnable(FeedSelectorActivity.this) {
					public void doEWrun() {
						// removeDialog, unlike dismiss, also drops the cached dialog, so the next
						// showDialog builds it again.
						removeDialog(DIALOG_SCAN);
						showFeeds(result);
					}
				});
			}
		}.start();
	}

	private Vector<FeedDb> findFeeds(String action, String src) throws Exception {
		// This result skips prepare, so the defaults and directories that prepare sets never
		// replace the backup's own settings.
		if (Globals.INTENT_IMPORT_DEVICE.equals(action)) {
			// The backup OPML keeps each feed's settings and directory.
			return BackupRestoreUtil.importFeeds(this, src);
		}
		Vector<FeedDb> found = new Vector<FeedDb>();
		if (Globals.INTENT_BROWSE_SELECT_FEED.equals(action)) {
			// checkFeed follows the page's RSS link (WebParser) and takes the title and type of
			// what it finds there; a page without one is offered as a website (type html).
			FeedDb f = new FeedDb();
			f.url = src;
			eu.setFeedDefaults(f);
			eu.checkFeed(f);
			eu.genFeedDirectory(f);
			found.add(f);
			return found;
		}
		InputStream in;
		if (Globals.INTENT_SELECT_FILE.equals(action)) {
			in = new FileInputStream(src);
		} else {
			URLConnection con = new URL(src).openConnection();
			// The 5000 ms limit covers only making the connection, not reading the body.
			con.setConnectTimeout(5000);
			in = con.getInputStream();
		}
		XMLReader xmlreader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		OPMLHandler opmlHandler = new OPMLHandler();
		xmlreader.setContentHandler(opmlHandler);
		// finally closes the stream whether parsing succeeds or throws; a parse error goes up to
		// load, which logs it.
		try {
			xmlreader.parse(new InputSource(in));
		} finally {
			in.close();
		}
		// getFeeds gives the root outline; only its descendants are turned into feeds.
		addOutlines(opmlHandler.getFeeds(), found);
		return prepare(found);
	}

	/**
	 * Outlines nest (categories); every outline with a url is a feed.
	 */
	private void addOutlines(OPMLBean bean, Vector<FeedDb> found) {
		// Walks depth first: a category C without a url, holding feeds A and B, adds A then B, and
		// an outline that has a url still has its own children searched.
		for (OPMLBean b : bean.children) {
			// Outlines with a null or empty url are only containers and add no feed.
			if (b.url != null && !"".equals(b.url)) {
				FeedDb f = new FeedDb();
				f.url = b.url;
				f.title = b.title;
				f.link = b.link;
				found.add(f);
			}
			addOutlines(b, found);
		}
	}

	/**
	 * Listed feeds carry little more than a url and title: they get the settings and directory
	 * that EditFeedActivity gives a new feed.
	 */
	private Vector<FeedDb> prepare(Vector<FeedDb> found) {
		// Changes the feeds in place and returns the same vector.
		for (FeedDb f : found) {
			eu.setFeedDefaults(f);
			eu.genFeedDirectory(f);
			if (f.title == null) {
				// A feed without a title shows its url in the row instead.
				f.title = f.url;
			}
		}
		return found;
	}

	private void showFeeds(Vector<FeedDb> found) {
		if (found == null || found.isEmpty()) {
			Toast.makeText(this, found == null ? "Unable to load feeds" : "No feeds found", Toast.LENGTH_SHORT).show();
			// A failed device import reopens the address dialog so another host can be tried;
			// every other source closes the screen.
			if (Globals.INTENT_IMPORT_DEVICE.equals(getIntent().getAction())) {
				showDialog(DIALOG_IMPORT);
			} else {
				finish();
			}
			return;
		}
		feeds = found;
		// A fresh array of the same size, all false, so nothing starts picked and the indexes
		// match feeds.
		picked = new boolean[found.size()];
		adapter.notifyDataSetChanged();
	}

	private void addFeeds() {
		Vector<FeedDb> sel = new Vector<FeedDb>();
		// Runs over picked and reads feeds at the same index, which relies on their equal length.
		for (int i = 0; i < picked.length; i++) {
			if (picked[i]) {
				sel.add(feeds.get(i));
			}
		}
		if (sel.isEmpty()) {
			Toast.makeText(this, "Please select feeds to add", Toast.LENGTH_SHORT).show();
			return;
		}
		// Skips feeds already here, stops at the free limit and starts an update of the new feeds.
		int added = BackupRestoreUtil.importAllFeeds(this, sel, false);
		Toast.makeText(this, added + " feeds added", Toast.LENGTH_SHORT).show();
		// The screen closes whatever the count, including 0 when every picked feed was skipped.
		finish();
	}

	/**
	 * Draws one row per entry in feeds, using the row position as the item id.
	 */
	class FeedListAdapter extends BaseAdapter {

		public int getCount() {
			return feeds.size();
		}

		public Object getItem(int position) {
			return feeds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused, and every field is set again below so it shows no stale
			// title, url or check.
			if (row == null) {
				row = LayoutInflater.from(FeedSelectorActivity.this).inflate(R.layout.feed_row, parent, false);
			}
			FeedDb f = feeds.get(position);
			CheckBox title = (CheckBox) row.findViewById(R.id.feed_title);
			title.setText(f.title);
			title.setChecked(picked[position]);
			((TextView) row.findViewById(R.id.feed_desc)).setText(f.url);
			return row;
		}
	}

	@Override
	protected Dialog onEWCreateDialog(int id) {
		switch (id) {
			case DIALOG_SCAN:
				return new AlertDialog.Builder(this).setTitle("Select feeds")
						.setView(LayoutInflater.from(this).inflate(R.layout.scanner_dialog, null)).create();
			case DIALOG_FILES:
				// The framework keeps this dialog once it is built, so the names are those in
				// files when the dialog is first shown.
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					names[i] = files[i].getName();
				}
				return new AlertDialog.Builder(this).setTitle("Select OPML file").setItems(names,
						new OnEWDialogClickListener(this) {
					public void doClick(DialogInterface dialog, int which) {
						// which indexes names, which were built in the same order as files.
						load(Globals.INTENT_SELECT_FILE, files[which].getAbsolutePath());
					}
				}).create();
			case DIALOG_IMPORT:
				// final, so the Connect listener reads the fields of this dialog's own view.
				final View v = LayoutInflater.from(this).inflate(R.layout.import_dialog, null);
				return new AlertDialog.Builder(this).setTitle("Import from device").setView(v)
						.setPositiveButton("Connect", new OnEWDialogClickListener(this) {
					public void doClick(DialogInterface dialog, int which) {
						String host = ((EditText) v.findViewById(R.id.imp_dia_ip_txt)).getText().toString().trim();
						String port = ((EditText) v.findViewById(R.id.imp_dia_port_txt)).getText().toString().trim();
						// The other device's web server answers its import command with its backup.
						load(Globals.INTENT_IMPORT_DEVICE, "http://" + host + ":" + port + "/" + ImportCommandProcessor.command);
					}
				}).setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
					public void doClick(DialogInterface dialog, int which) {
						// Cancel ends the screen, because nothing else is left to load.
						finish();
					}
				}).create();
			case LoginDialogUtil.DIALOG_LOGIN:
				// gru is set only for the Google Reader action, the only path that shows this
				// dialog.
				return gru.getLoginDialog();
		}
		// Unknown ids give no dialog.
		return null;
	}

	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		if (id == LoginDialogUtil.DIALOG_LOGIN) {
			// Runs each time the login dialog is shown, after the base class has created it.
			gru.prepLoginDialog(dialog);
		}
	}

	@Override
	protected void onEWStart() {
		tu.setTitle("Select feeds");
		tu.onStart();
	}

	@Override
	protected void onEWStop() {
		tu.onStop();
	}

	/**
	 * These empty hooks satisfy the abstract base; this screen has no work at these points.
	 */
	@Override
	protected void onEWRestart() {
	}

	@Override
	protected void onEWResume() {
	}

	@Override
	protected void onEWPause() {
	}

	@Override
	protected void onEWDestroy() {
	}

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
		// false sends every key on to the framework through AbstractEWActivity.onKeyDown, so back
		// works as usual.
		return false;
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		// Item id 21 must match the check in onEWMenuItemSelected; 4 is its order in the menu.
		menu.add(Menu.NONE, 21, 4, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);
		return true;
	}

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == 21) {
			helpDialog.showHelp();
			return true;
		}
		// Other items are left to the framework.
		return false;
	}

}

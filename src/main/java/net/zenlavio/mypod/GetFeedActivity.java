/*
 * Gets a feed for the feed record passed in the launching intent, either by parsing the cached
 * feed.xml on a background thread or by downloading it first, and stores the parsed items through
 * FeedDbUtil.processFeed before opening ViewFeedActivity2. The shared state field links the parts:
 * download callbacks, the parsing thread and the cancel and restart buttons write it, and a 500 ms
 * timer reads it to redraw the progress bar, status text and button visibility on the UI thread.
 * cancelProcess stops the download and flags the parser's OnCancelledListener, and
 * forwardToViewFeed refuses to navigate once state is CANCELLED. onEWStart needs the LOADFEED
 * bundle and replaces the intent afterwards so the work is not repeated.
 */
package net.zenlavio.mypod;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.dl.OnDownloadedListener;
import net.zenlavio.mypod.encrypt.Base64;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.rss.RSSFeed;
import net.zenlavio.mypod.rss.RSSUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.OnCancelledListener;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.AdsDisplayer;

import org.zalneno.mypod.R;

/**
 * Loads a feed (locally or by download), processes it and forwards to the feed view.
 */
public class GetFeedActivity extends AbstractEWActivity {

	/**
	 * Static, so the record set from the intent's parcel in onEWStart is shared by every instance
	 * of this activity.
	 */
	static FeedDb feeddb;
	TitleBarUtil tu;
	private File localFeedFile;
	/**
	 * Set only by startProcess; onEWStart starts nothing new when the feed's url equals it.
	 */
	String lastUrl = "";

	private int STATE_DOWNLOAD = 0;
	private int STATE_PROCESS = 1;
	private int STATE_IMGDOWNLOAD = 2;
	private int STATE_FAILED = 3;
	private int STATE_CANCELLED = 4;
	private int STATE_RESTARTING = 5;
	private int STATE_EMPTY = 6;
	/**
	 * Written from the UI thread, the download callbacks and the local parsing thread, and read by
	 * updateUI on each timer tick.
	 */
	int state = STATE_DOWNLOAD;

	private OnCancelledListener onCancelledListener = null;
	FeedDbUtil fu = new FeedDbUtil();

	TextView statusText;
	ProgressBar progressBar;
	DownloadTask getFeedTask;
	/**
	 * Start time of the current download; updateUI offers the restart button once 10 s pass with
	 * no bytes received.
	 */
	long startDownloadTime = 0;
	HelpDialog helpDialog;
	RSSFeed rssfeed = null;
	/**
	 * True when the intent asks to skip the cached feed file and download again.
	 */
	boolean remote = false;

	AdsDisplayer adsDisplayer = new AdsDisplayer();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onEWCreate(Bundle savedInstanceState) {
		tu = new TitleBarUtil(this);
		tu.intitlaise(R.layout.get_feed);

		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_GETFEED, null);

		progressBar = (ProgressBar) findViewById(R.id.gf_progress);
		statusText = (TextView) findViewById(R.id.gf_status);

		ImageView cBut = (ImageView) findViewById(R.id.gf_cancel);
		View.OnClickListener cOnClick = new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
				cancelProcess();
				cancelTimer();
				finish();
			}
		};
		cBut.setOnClickListener(cOnClick);

		ImageView rBut = (ImageView) findViewById(R.id.gf_restart);
		// cancelProcess sets STATE_CANCELLED. This then overwrites it with STATE_RESTARTING, so
		// the download's failure callback starts a new download instead of reporting failure. A
		// download that has already failed gives no more callbacks, so it is started here.
		View.OnClickListener rOnClick = new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
				// Read before cancelProcess, which overwrites state with CANCELLED.
				boolean failed = (state == STATE_FAILED);
				cancelProcess();
				state = STATE_RESTARTING;
				((ImageView) findViewById(R.id.gf_restart)).setVisibility(View.GONE);
				if (failed)
					startProcess();
			}
		};
		rBut.setOnClickListener(rOnClick);
		rBut.setVisibility(View.GONE);

		ImageView fBut = (ImageView) findViewById(R.id.gf_fwd);
		View.OnClickListener fOnClick = new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
				// Only sets the cancel flag on the listener handed to RSSUtil; state is untouched,
				// so once processLocalFeed returns, forwardToViewFeed still opens the feed view.
				if (onCancelledListener != null)
					onCancelledListener.setCancelled(true);
			}
		};
		fBut.setOnClickListener(fOnClick);
		fBut.setVisibility(View.GONE);

		setOrientationLayout(getRequestedOrientation());
	}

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
	protected void onEWStart() {

		try {
			tu.setTitle("Getting feed ...");
			tu.onStart();
			adsDisplayer.showAdsIfNessecary(this, R.id.gf_ctnr, 0, 1);
			Intent startingIntent = getIntent();
			Bundle extras = startingIntent.getBundleExtra("com.mypod.intent.LOADFEED");
			if (extras == null)
				return;

			feeddb = (FeedDb) extras.getParcelable("feed");

			remote = extras.getBoolean("loadRemote");

			// A limit of 0 becomes -1, which is passed to RSSUtil as the item limit and shown as
			// "All" by updateUI.
			if (feeddb.maxItems == 0)
				feeddb.maxItems = -1;
			TextView feedTitle = (TextView) findViewById(R.id.gf_title);
			feedTitle.setText(feeddb.title);
			TextView urlTitle = (TextView) findViewById(R.id.gf_url);
			urlTitle.setText(feeddb.url);
			ImageView feedImg = (ImageView) findViewById(R.id.gf_img);
			String feedImgPath = fu.getFeedImgPath(feeddb);

			Drawable resizeImage = null;
			if (feedImgPath != null) {
				// On OutOfMemoryError the resize is retried once after System.gc(); a second
				// failure falls back to the default icon below.
				try {
					resizeImage = fu.resizeImage(feedImgPath, 300, 200);
				} catch (OutOfMemoryError oome1) {
					System.gc();
					try {
						resizeImage = fu.resizeImage(feedImgPath, 300, 200);
					} catch (OutOfMemoryError oome2) {
						resizeImage = null;
						fu.getDefaultImage(feeddb, this, 128);
					}

				}
			}
			if (resizeImage == null) {
				feedImg.setImageResource(fu.getDefaultImage(feeddb, this, 128));
			} else {
				feedImg.setImageDrawable(resizeImage);
			}
			int orientation = getRequestedOrientation();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				feedImg.setVisibility(View.GONE);

			// ensure directory exists
			if (feeddb.directory != null) {
				// Creates the feed's download folder under DL_LOCATION, with any missing parents.
				File f = new File(Globals.DL_LOCATION, feeddb.directory);
				if (!f.exists())
					f.mkdirs();
			}

			// A new listener per start, so a cancel flag set during an earlier visit does not
			// reach this parse.
			onCancelledListener = new OnCancelledListener();
			if (!feeddb.url.equals(lastUrl)) {
				localFeedFile = fu.getFeedFile(feeddb, "feed.xml");
				// Uses the cached file only when not forced remote and the file exists; parsing
				// runs on an EWThread, off the UI thread.
				if (!remote && localFeedFile.exists()) {
					EWThread localFeedThread = new EWThread(this) {
						@Override
						public void doEWrun() {
							processLocalFeed(localFeedFile);
						}
					};
					localFeedThread.start();

				} else {
					startProcess();
				}
			}
			// First update runs at once, then every 500 ms.
			uiTimer = new Timer("GetFeed");
			uiTimer.scheduleAtFixedRate(new UpdateTask(), 0, 500);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The replacement intent carries no LOADFEED bundle, so a later onEWStart returns early
		// without starting a parse, download or timer.
		Intent i = new Intent();
		i.setAction("com.mypod.intent.INTENT_CONTINUE");
		setIntent(i);
	}

	private void forwardToViewFeed() {
		// The timer stops either way, so the status display freezes even when navigation is
		// skipped after a cancel.
		cancelTimer();
		if (!(state == STATE_CANCELLED)) {
			Intent itemintent = new Intent(GetFeedActivity.this, ViewFeedActivity2.class);
			itemintent.setAction("com.mypod.intent.LOADFEED");
			startActivity(itemintent);
			finish();
		}
	}

	private void cancelTimer() {
		// Nulling the timer also stops a tick already posted, since updateUI checks uiTimer, and a
		// second call does nothing.
		if (uiTimer != null) {
			uiTimer.cancel();
			uiTimer.purge();
			uiTimer = null;
		}
	}

	@Override
	protected void onEWStop() {
		tu.onStop();
		cancelTimer();
	}

	int progressCtr = 0;

	private void updateUI() {

		if (uiTimer != null) {
			// Restart stays hidden while bytes have arrived, while working from the local file or
			// within 10 s of the start, unless the download failed; e.g. a remote download with
			// pos 0 after 12 s shows it.
			if (((getFeedTask != null && getFeedTask.pos != 0) || !remote || System.currentTimeMillis() - startDownloadTime <= 10000)
					&& state != STATE_FAILED) {
				ImageView rBut = (ImageView) findViewById(R.id.gf_restart);
				rBut.setVisibility(View.GONE);
			} else {
				ImageView rBut = (ImageView) findViewById(R.id.gf_restart);
				rBut.setVisibility(View.VISIBLE);
			}
			ImageView rBut = (ImageView) findViewById(R.id.gf_fwd);
			// The forward button is only offered while parsing.
			if (state != STATE_PROCESS) {
				rBut.setVisibility(View.GONE);
			} else {
				rBut.setVisibility(View.VISIBLE);
			}
			statusText = (TextView) findViewById(R.id.gf_status);
			if (state == STATE_DOWNLOAD) {
				progressCtr++;
				// The bar cycles rather than measuring: counts 1 to 5 give 20 to 100, and 6 gives
				// 0 again.
				progressBar.setProgress((progressCtr % 6) * 20);

				if (getFeedTask != null) {
					// Bytes so far divided by 1024 with integer division, e.g. pos 5000 shows
					// "4K".
					statusText.setText("Downloading  (" + (getFeedTask.pos / 1024) + "K) ...");
				} else {
					statusText.setText("Downloading  (error ...)");
				}
			} else if (state == STATE_PROCESS) {
				progressBar.setProgress(100);
				// E.g. 37 items read with maxItems -1 shows "Processing (37/All items) ...".
				if (rssfeed != null && rssfeed.getAllItems() != null && feeddb != null)
					statusText.setText("Processing ("+rssfeed.getAllItems().size()+"/"+(feeddb.maxItems==-1?"All":feeddb.maxItems+"")+" items) ...");
				else
					statusText.setText("Processing ...");

			} else if (state == STATE_IMGDOWNLOAD) {
				progressBar.setProgress(100);
				statusText.setText("Getting Image ...");
			} else if (state == STATE_FAILED) {
				progressBar.setProgress(0);
				if (getFeedTask != null) {
					statusText.setText("Failed (" + getFeedTask.status + ")");
				} else {
					statusText.setText("Failed ...");
				}
			} else if (state == STATE_RESTARTING) {
				progressBar.setProgress(0);
				statusText.setText("Restarting ...");
			} else if (state == STATE_EMPTY) {
				progressBar.setProgress(0);
				statusText.setText("Failed (Feed empty)");
			}
		}
	}

	Timer uiTimer;

	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, so the view update is posted to the UI thread.
			GetFeedActivity.this.runOnUiThread(new UiUpdater(GetFeedActivity.this));
		}
	}

	class UiUpdater extends EWRunnable {
		public UiUpdater(Context c) {
			super(c);
		}

		@Override
		public void doEWrun() {
			updateUI();
		}
	};

	/**
	 * Opens the feed view straight away when the feed has no image url or the image is already
	 * saved with nonzero length; otherwise it downloads the image into the feed directory's .img
	 * folder and forwards when that ends. The download is started with run() here, while the feed
	 * download uses start().
	 */
	public void getFeedImage() {
		if (feeddb.imgUrl == null || feeddb.imgUrl.equals("")) {
			forwardToViewFeed();
		} else {
			File dir = FeedDbUtil.getFeedDirectory(feeddb);
			File imgDir = new File(dir, ".img");

			File imgFile = new File(imgDir, FeedDbUtil.getFileName(feeddb.imgUrl));
			if (imgFile.exists() && imgFile.length() != 0) {
				forwardToViewFeed();
			} else {
				state = STATE_IMGDOWNLOAD;
				DownloadTask dtsk = new DownloadTask(feeddb.imgUrl, 1, "", "", imgDir, new OnDownloadedListener() {
					public void onDownloadFailed(DownloadTask dtsk) {
						// Clearing imgUrl makes later calls skip the image, and the change is
						// saved only for feeds that have a database id above 0.
						feeddb.imgUrl = "";
						if (feeddb.id > 0) {
							FeedsDbAdapter mDbHelper = new FeedsDbAdapter(GetFeedActivity.this);
							try {
								mDbHelper.open();
								mDbHelper.createOrUpdateFeed(feeddb);
							} catch (Exception e) {
								Log.e("MyPOD", "GetFeedActivity:onDownloadFailed:", e);
							} finally {
								mDbHelper.close();
							}
						}

						forwardToViewFeed();
					}
	
					public void onDownloaded(DownloadTask dtsk) {
						String s = dtsk.destination + "/" + dtsk.fileName;
						// Drops this feed's cached drawables in both ViewFeedsActivity caches so
						// the new image is loaded again.
						HashMap<Long, SoftReference<Drawable>> cache = ViewFeedsActivity.imgCache;
						if (cache != null)
							cache.remove(feeddb.id);

						HashMap<Long, Drawable> wcache = ViewFeedsActivity.webImgCache;
						if (wcache != null)
							wcache.remove(feeddb.id);
	
						forwardToViewFeed();
					}
				}, this);
				dtsk.addExtraErrorData("getimage");
				dtsk.addExtraErrorData("imgurl" + feeddb.imgUrl);
				dtsk.run();
			}
		}
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {

		// Id 21 is the one matched in onEWMenuItemSelected.
		menu.add(Menu.NONE, 21, 4, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);
		return true;
	}

	@Override
	protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 21:
			helpDialog.showHelp();
			result = true;
			break;
		}
		return result;
	}

	@Override
	protected void onEWDestroy() {
		// Stops any running download and the status timer when the activity goes away.
		cancelProcess();
		cancelTimer();
	}

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	@Override
	protected Dialog onEWCreateDialog(int i) {
		return null;
	}

	@Override
	protected boolean onEWKeyDown(int i, KeyEvent e) {
		return false;
	}

	@Override
	protected void onEWActivityResult(int i, int j, Intent in) {
	}

	@Override
	protected void onEWPrepareDialog(int i, Dialog d) {
	}

	private void processLocalFeed(File localFile) {

		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);

		try {
			mDbHelper.open();

			// An empty file ends with FAILED and no forwarding; the finally block still closes the
			// database.
			if (localFile.length() == 0) {
				state = STATE_FAILED;
				return;
			}
			state = STATE_PROCESS;

			RSSUtil ru = new RSSUtil();
			ru.setMaxItems((int) feeddb.maxItems);
			ru.setOnCancelledListener(onCancelledListener);

			// Kept in the field so updateUI can show the item count while parsing runs.
			RSSFeed feed = (rssfeed = new RSSFeed());
			ru.setFeed(feed);
			ru.getFeed(localFile);

			// flag 256: reverse item order
			if (feeddb.getFlag(FeedDb.FLAG_MASK_REVERSE_ORDER) && feed.getAllItems() != null) {
				Collections.reverse(feed.getAllItems());
			}
			// No items gives STATE_EMPTY, which leaves the user on this screen with "Feed empty".
			if (feed.getAllItems().size() == 0) {
				state = STATE_EMPTY;
				return;
			}
			
			fu.processFeed(feeddb, feed, mDbHelper);
		} catch (Exception e) {
			Log.e("MyPOD", "GetFeedActivity:processLocalFeed:", e);
		} finally {
			mDbHelper.close();
		}

		// Reached after a full parse or a caught exception; the early returns above skip it.
		forwardToViewFeed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		setOrientationLayout(orientation);
	}

	private void setOrientationLayout(int orientation) {
		ImageView feedImg = (ImageView) findViewById(R.id.gf_img);
		// Other orientation values leave the image as it is.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			feedImg.setVisibility(View.VISIBLE);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			feedImg.setVisibility(View.GONE);
		}
	}

	private void cancelProcess() {
		if (getFeedTask != null) {
			// The task is flagged, interrupted and its connection closed; a failing close is only
			// logged.
			getFeedTask.cancelled = true;
			if (getFeedTask != null) {
				getFeedTask.interrupt();
				try {
					getFeedTask.close();
				} catch (IOException e) {
					Log.e("MyPOD", "Connection closed:" + e.getMessage());
				}
			}
		}
		// Set whether or not a download existed; the restart click replaces it with RESTARTING
		// right after.
		state = STATE_CANCELLED;

		if (onCancelledListener != null)
			onCancelledListener.setCancelled(true);
	}

	private void startProcess() {
		RSSUtil ru = new RSSUtil();
		ru.setMaxItems((int) feeddb.maxItems);

		// A new empty feed replaces rssfeed so the status text shows no count left over from an
		// earlier run.
		RSSFeed feed = (rssfeed = new RSSFeed());
		ru.setFeed(feed);
		state = STATE_DOWNLOAD;
		lastUrl = feeddb.url;

		String url = feeddb.url;
		String title = feeddb.title;
		String type = feeddb.type;

		FeedDbUtil fu = this.fu;
		File feedDirectory = FeedDbUtil.getFeedDirectory(feeddb);
		OnDownloadedListener o = new OnDownloadedListener() {

			public void onDownloadFailed(DownloadTask dtsk) {
				// During a restart, a failed download starts a new one instead of showing failure.
				if (state == STATE_RESTARTING)
					startProcess();
				else
					state = STATE_FAILED;
			}

			public void onDownloaded(DownloadTask dtsk) {
				// A result arriving after cancel or restart is ignored because state is no longer
				// DOWNLOAD.
				if (state == STATE_DOWNLOAD) {
					FeedsDbAdapter mDbHelper = new FeedsDbAdapter(GetFeedActivity.this);
					try {
						mDbHelper.open();
						// The record is saved before parsing when it has a database id; updLast is
						// set only after processLocalFeed returns.
						if (feeddb.id > 0)
							mDbHelper.createOrUpdateFeed(feeddb);

						processLocalFeed(dtsk.getDestination());
						
						feeddb.updLast = new Date();
					} catch (Exception e) {
						Log.e("MyPOD", "GetFeedActivity:processLocalFeed:", e);
					} finally {
						mDbHelper.close();
					}
				}
			}
		};
		
		getFeedTask = new DownloadTask(url, 1, title, type, feedDirectory, o, this);
		getFeedTask.setFileName("feed.xml");
		getFeedTask.addExtraErrorData("getfeedactivity");
		
		// Feed fields are attached to the task's error data.
		getFeedTask.addExtraErrorData("feed: url:" + feeddb.url + "\ntitle:" + feeddb.title + "\ndirectory:"
				+ feeddb.directory + "\nflags:" + feeddb.flags + "\nremoteID:" + feeddb.remoteID + "\nlink:"
				+ feeddb.link + "\ntype:" + feeddb.type + "\nupdInterval:" + feeddb.updInterval);
		
		// Sends HTTP Basic authentication when a username is set: e.g. user "ann" and password
		// "pw" send "Basic " plus the Base64 of "ann:pw".
		if (feeddb.getUsername() != null && !"".equals(feeddb.getUsername())) {
			getFeedTask.headers.put("Authorization",
					"Basic " + Base64.encodeBytes((feeddb.getUsername() + ":" + feeddb.getPassword()).getBytes()));
		}
		
		getFeedTask.start();
		// Taken after start, so the 10 s restart window in updateUI counts from here.
		startDownloadTime = System.currentTimeMillis();

		// Clears any cancel flag left by cancelProcess so the coming parse is not cut short.
		if (onCancelledListener != null)
			onCancelledListener.setCancelled(false);
	}
}

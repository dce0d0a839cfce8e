/*
 * Shows the state of a background download service: a status area for the current transfer and two
 * switchable lists, one of queued files and one of finished tasks, each with per-row actions. The
 * activity starts DownloadService and binds to it, and once connected it reads and edits the
 * service's fields (currentDownload, queueFiles, finishedTasks, paused) directly. Between resume
 * and pause a Timer posts updateUI to the UI thread every 500 ms. That tick refreshes the status
 * area every time, but rebuilds the two list adapters only when updateQueueDisplays has been set
 * by a tab switch, a user action or the service's update listener. Inline row buttons and the
 * ButtonListDialog menus share the same listener arrays, and those listeners act on the row stored
 * in focusIndex_q or focusIndex_f.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWKeyListener;
import net.zenlavio.mypod.util.OnAsyncListener;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.view.ButtonListDialog;

import org.zalneno.mypod.R;

public class DownloadActivity extends AbstractEWActivity{
	protected static final String SOURCE = "source";
	protected static final String TITLE = "title";
	/**
	 * Used as the filename column name in both list cursors and in both from arrays. The queue
	 * cursor declares that column with the literal "filename", so this value must stay equal to
	 * it.
	 */
	protected static final String FILENAME = "filename";
	protected static final String LENGTH = "length";
	protected static final String TYPE = "type";

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. It is null until the
	 * asynchronous bind completes, and several UI paths call bindDownloads instead of acting when
	 * it is null.
	 */
	DownloadService downloadService;
	
	/**
	 * Row views whose inline button strip was shown last, so the next tap can hide that strip
	 * before showing the strip of the new row.
	 */
	View queueLastFocused;
	View finishedLastFocused;
	/**
	 * These cursors back the two lists and are replaced on every rebuild. Click handlers move them
	 * to the tapped position to read that row's columns.
	 */
	Cursor finishedCursor;
	Cursor queueCursor;
	/**
	 * Kept as a field so the download options dialog can call notifyDataSetChanged after editing a
	 * queued file.
	 */
	SimpleCursorAdapter q_sca;
	

	
	TitleBarUtil tu;
	KeyUtil ku = new KeyUtil();

	int lastQueueLen = -1;

	/**
	 * When true, the next timer tick rebuilds both list adapters from the service and then clears
	 * the flag. This avoids recreating the adapters every 500 ms.
	 */
	private boolean updateQueueDisplays;
	//UI
	TextView statusText;
	TextView titleText;
	TextView feedtitleText;
	ProgressBar progressBar;
	
	//help
	HelpDialog helpDialog;
	
	protected void onEWCreate(Bundle savedInstanceState) {
	    tu = new TitleBarUtil(this);
	    tu.intitlaise(R.layout.download);
		helpDialog = new HelpDialog(this,  -1, Globals.HELP_LINK_DOWNLOAD, null);
		// Starting the service makes it run apart from any binding. Later bindService calls pass
		// flags 0, which does not create a service, so they can only attach to one that is already
		// running.
		Intent intent = new Intent(this,DownloadService.class);
		startService(intent);
		
		ku.checkForUnlockKey(this);
		
		statusText = (TextView) findViewById(R.id.file_down_status);
		titleText = (TextView) findViewById(R.id.file_down_title);
		progressBar = (ProgressBar) findViewById(R.id.file_down_progress);
		feedtitleText = (TextView) findViewById(R.id.file_down_feedtitle);
		setQueueButton();
		// The menus are built from the parallel text, icon and action arrays declared as fields.
		// Field initialisers run before this method, so the arrays already exist here.
		bld_q = new ButtonListDialog(buttSelectorTexts_q, buttSelectorLongTexts_q, buttSelectorIcons_q, buttSelectorActions_q,buttSelectorLongActions_q,this);
		bld_q.setTitle("Queue operations");
		bld_f = new ButtonListDialog(buttSelectorTexts_f, buttSelectorLongTexts_f,buttSelectorIcons_f, buttSelectorActions_f,buttSelectorLongActions_f,this);
		bld_f.setTitle("Finished operations");
		View.OnClickListener fOnClick = new OnEWClickListener(this) {
			public void doClick(View v) {
				showFinish();
			}};
		LinearLayout flay = (LinearLayout) findViewById(R.id.file_down_fctnr);
		flay.setOnClickListener(fOnClick);
		//make toggleable
		ImageView cancel = (ImageView) findViewById(R.id.file_down_cancel);
		pausebut = (ImageView) findViewById(R.id.file_down_pause);
		// The control starts out as a start button. updateUI later swaps its icon and listener
		// between start and cancel.
		cancel.setImageResource(R.drawable.butt_dl_off_32);
		cancel.setOnClickListener(startClickListener);
		ListView lvq = (ListView) findViewById(R.id.file_down_queued);
		lvq.setOnKeyListener(new OnEWKeyListener(this)
		{
			@Override
			public boolean doKey(View v, int keyCode, KeyEvent event) {
				// DPAD centre on a selected queue row records that row and opens its button menu.
				// Returning false leaves the key event for default handling.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && ((ListView)v).getSelectedItemPosition() >= 0)
				{
					ListView itemlist = (ListView)v;
					focusIndex_q = itemlist.getSelectedItemPosition();
					showDialog(DIALOG_BUTT_SEL_Q);
				}
				return false;
			}
		});
		ListView lvf = (ListView) findViewById(R.id.file_down_fdl);
		lvf.setOnKeyListener(new OnEWKeyListener(this)
		{
			@Override
			public boolean doKey(View v, int keyCode, KeyEvent event) {
				// Same as the queue list: DPAD centre on a selected finished row records it in
				// focusIndex_f and opens the finished-row menu.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && ((ListView)v).getSelectedItemPosition() >= 0)
				{
					ListView itemlist = (ListView)v;
					focusIndex_f = itemlist.getSelectedItemPosition();
					showDialog(DIALOG_BUTT_SEL_F);
				}
				return false;
			}
		});

		// One listener per list, both tied to the shared container. onEWKeyDown hands the back key
		// to bglq.
		bglq = new BackGestureListener(this, findViewById(R.id.file_down_queued), findViewById(R.id.file_down_ctnr));
		bglf = new BackGestureListener(this, findViewById(R.id.file_down_fdl), findViewById(R.id.file_down_ctnr));
	}

	/**
	 * Tapping the Queue tab asks the service to refill its queue and then shows the queue. If the
	 * service is not bound yet, the tap only starts binding and the tab is not switched.
	 */
	private void setQueueButton() {
		View.OnClickListener qOnClick = new OnEWClickListener(this) {
			public void doClick(View v) {
				if (downloadService!=null){
					downloadService.fillQueue();
					showQueue();
				} else bindDownloads();
			}};
		LinearLayout qlay = (LinearLayout) findViewById(R.id.file_down_qctnr);
		qlay.setOnClickListener(qOnClick);
	}
	
	/**
	 * Makes the finished list visible and hides the queue, and moves the selected state of the tab
	 * icon, container and title to the Finished tab. Setting the flag makes the next tick rebuild
	 * both lists.
	 */
	private void showFinish() {
		ListView flv = (ListView) findViewById(R.id.file_down_fdl);
		flv.setVisibility(View.VISIBLE);
		ListView lv = (ListView) findViewById(R.id.file_down_queued);
		lv.setVisibility(View.GONE);
		ImageView qBut = (ImageView) findViewById(R.id.file_down_qimg);
		qBut.setSelected(false);
		LinearLayout qlay = (LinearLayout) findViewById(R.id.file_down_qctnr);
		qlay.setSelected(false);
		TextView qTxt = (TextView) findViewById(R.id.file_down_queueTitle);
		qTxt.setSelected(false);

		ImageView fBut = (ImageView) findViewById(R.id.file_down_fimg);
		fBut.setSelected(true);
		LinearLayout	flay = (LinearLayout) findViewById(R.id.file_down_fctnr);
		flay.setSelected(true);
		TextView fTxt = (TextView) findViewById(R.id.file_down_finishedTitle);
		fTxt.setSelected(true);
		updateQueueDisplays = true; //refresh
	}
	/**
	 * Mirror of showFinish: shows the queue list and marks the Queue tab as selected.
	 */
	private void showQueue() {
		ListView lv = (ListView) findViewById(R.id.file_down_queued);
		lv.setVisibility(View.VISIBLE);
		ListView flv = (ListView) findViewById(R.id.file_down_fdl);
		flv.setVisibility(View.GONE);
		ImageView qBut = (ImageView) findViewById(R.id.file_down_qimg);
		qBut.setSelected(true);
		LinearLayout	qlay = (LinearLayout) findViewById(R.id.file_down_qctnr);
		qlay.setSelected(true);
		TextView qTxt = (TextView) findViewById(R.id.file_down_queueTitle);
		qTxt.setSelected(true);

		ImageView fBut = (ImageView) findViewById(R.id.file_down_fimg);
		fBut.setSelected(false);
		LinearLayout flay = (LinearLayout) findViewById(R.id.file_down_fctnr);
		flay.setSelected(false);
		TextView fTxt = (TextView) findViewById(R.id.file_down_finishedTitle);
		fTxt.setSelected(false);
		updateQueueDisplays = true; //refresh
	}
	/**
	 * Closes the database helper if onEWStop has not already closed it.
	 */
	protected void onEWDestroy(){
		if (mDbHelper!=null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Stops the UI timer so no updates run while the screen is paused. purge drops the cancelled
	 * tasks from the timer's queue.
	 */
	protected void onEWPause(){
		if (uiTimer!=null){
			uiTimer.cancel();
			uiTimer.purge();
			uiTimer = null;
		}
	}

	

	protected void onEWRestart(){
		bindDownloads();
	}

	/**
	 * Binds only while no service reference is held. startService comes first because the bind
	 * flag 0 will not create the service.
	 */
	private void bindDownloads() {
		if (downloadService==null) {
			Intent intentBind = new Intent(this,DownloadService.class);
			startService(intentBind);
			bindService(intentBind, mConnection , 0);
		}
	}

	protected void onEWResume(){
		bindDownloads();
		// A java.util.Timer cannot be rescheduled after cancel, so any leftover timer is cancelled
		// and a new one is made. A delay of 0 makes the first update run at once.
		if (uiTimer!=null){
			try{uiTimer.cancel();}catch(Exception e){}
		}
		uiTimer = new Timer();
		uiTimer.scheduleAtFixedRate(new UpdateTask(), 0, 500);
	}

	/**
	 * Runs the title bar and ads setup, and opens the database helper that the dialog actions use
	 * for fetchFile and createOrUpdateFile.
	 */
	protected void onEWStart()	{
		tu.setTitle("Downloads");
        tu.setButtonOn(3, true);
		tu.onStart();
		adsDisplayer.showAdsIfNessecary(this, R.id.file_down_ctnr, R.id.file_down_list);
		if (mDbHelper == null) {
			mDbHelper = new FeedsDbAdapter(this);
			mDbHelper.open();
		}
		// Errors from binding or from switching to the queue tab are printed to stderr instead of
		// being thrown from onEWStart.
		try {
			bindDownloads();
			showQueue();
		    updateQueueDisplays = true; //refresh            

		} catch (Exception ex){
			System.err.println(ex.getClass().getName()+":"+ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void onEWStop(){
		tu.onStop();
		// unbindService throws if this activity is not bound, which is why that exception is
		// swallowed.
		try { unbindService(mConnection); } catch (Exception e){}
       if (mDbHelper!=null) {
            mDbHelper.close();
            mDbHelper = null;
        }
	}

	// UI Updater
	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new UiUpdater(DownloadActivity.this));
		}
	};
	class UiUpdater extends EWRunnable {
        public UiUpdater(Context c) {
            super(c);
        }
        public void doEWrun() {
            updateUI();
        }
    }

	/**
	 * Reused on every tick and emptied before each status line is built, so a new buffer is not
	 * allocated every 500 ms.
	 */
	StringBuffer useString = new StringBuffer();
	/**
	 * Draws the current task's progress, title and feed, or an idle message when there is none. It
	 * also chooses whether the start/cancel control starts or cancels, and rebuilds the lists when
	 * flagged. It does nothing while the service is unbound.
	 */
	private void updateUI() {
		if (downloadService!=null) {
			// Clears the service's stopAfter flag on every tick while the timer runs.
			downloadService.stopAfter = false;
			ImageView cancel = (ImageView) findViewById(R.id.file_down_cancel);
			//update UI
			DownloadTask dtsk =  downloadService.currentDownload;
			if (dtsk!=null){
				progressBar.setProgress(dtsk.progress);
				// When startTime is -1 or lower, only the task's status text is shown instead of
				// the computed progress line.
				if (dtsk.startTime>-1){
					useString.delete(0, useString.length());
					if (dtsk.length>0){
						// Percentage to two decimal places. For example, pos 512 and length 1024
						// give 5120000/1024 = 5000, which rounds to 5000 and is divided by 100 to
						// give 50.0.
						float pcf = Math.round(((float)(dtsk.pos*10000L)/dtsk.length))/(float)100; //save to 2dp
						useString.append(pcf).append("% (");
						// Whole megabytes by integer division. For example, 5,767,168 bytes / 1024
						// / 1024 = 5. When the length is unknown (0 or less), only the downloaded
						// size is shown.
						useString.append((dtsk.pos/1024)/1024).append("/").append((dtsk.length/1024)/1024).append("M) - ");
					} else useString.append((dtsk.pos/1024)/1024).append("M - ");
					long time = System.currentTimeMillis()-dtsk.startTime;
					if (time>0) {
						// byteCount divided by elapsed milliseconds is bytes per millisecond,
						// which is shown as K/s. For example, 2,048,000 bytes in 2000 ms gives
						// 1024.
						long rate = (dtsk.byteCount/time);
						useString.append(rate);
					}else useString.append("0");
					useString.append(" K/s"); //( 0 ) o- x
					useString.append(" ( ").append(dtsk.reconnectAttempts).append(" ) ");
					// The trailing mark gives the task's state: x if cancelled, else o if stopped,
					// else - if stalled, else nothing. The number before it, in parentheses, is
					// the reconnect count.
					useString.append(dtsk.cancelled?"x":(dtsk.stopped?"o":(dtsk.stalled?"-":"")));
					statusText.setText(useString.toString());
				} else {
					statusText.setText(dtsk.status);
				}
				titleText.setText(dtsk.title);
				cancel.setImageResource(R.drawable.butt_cancel_off_32);
				cancel.setOnClickListener(cancelClickListener); 
				// The FileDb stored under "file" in extraData supplies the feed title. Without
				// one, the feed line is hidden.
				FileDb filedb = (FileDb) dtsk.extraData.get("file");
				if(filedb!=null){
					feedtitleText.setVisibility(View.VISIBLE);
					feedtitleText.setText(filedb.feedTitle);
				} else feedtitleText.setVisibility(View.GONE);
			} else {
				feedtitleText.setVisibility(View.GONE);
				titleText.setText("No Downloads");
				progressBar.setProgress(0);
				statusText.setText(downloadService.status);
				if (downloadService.queueFiles.size()>0){
					cancel.setImageResource(R.drawable.butt_dl_off_32);
					cancel.setOnClickListener(startClickListener);
				} else {
					cancel.setImageResource(R.drawable.butt_cancel_off_32);
					cancel.setOnClickListener(cancelClickListener);
				}
			}
			if (updateQueueDisplays){
				setQueuedItems(downloadService.queueFiles);
				setFinishedItems(downloadService.finishedTasks);
				updateQueueDisplays = false;
			}
		}
	}

	/**
	 * Builds one row per finished task. _id is the row's index, so a list position equals its
	 * index in finishedTasks. Tasks without an attached FileDb get -1 for file_id and file_flags.
	 */
	private void setFinishedItems(Vector<DownloadTask> finished) {
		MatrixCursor mc =  new MatrixCursor(new String[]{"_id","title", FILENAME,"status", "length", "type", "success","dest", "url","lengthTxt", "file_id","file_flags"});
		for (int i = 0 ; i < finished.size() ; i++){
			DownloadTask dt = finished.get(i);
			FileDb file = (FileDb)dt.extraData.get("file"); //note file id may be <0
			mc.addRow(new String[]{
					""+i,
					dt.title,
					dt.fileName,
					dt.status,
					""+dt.length,
					dt.type,
					""+dt.success,
					dt.getDestination().getAbsolutePath(),
					dt.url,
					((dt.length)/1024)/1024+"M",
					""+	(file!=null?file.id:-1),
					""+	(file!=null?file.flags:-1)
			});
		}

		// The list shows lengthTxt, the whole-MB text, rather than the raw byte length. file_flags
		// is bound to the error icon instead of a text view.
		String[] from = {"title",FILENAME,"status",  "lengthTxt", "type","file_flags"};
		SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.finished_layout, mc, from,	new int[] {R.id.fdl_title, R.id.fdl_filename,R.id.fdl_status, R.id.fdl_length,	R.id.fdl_type,R.id.fdl_icon_err} );
		finishedCursor = mc;
		
		ListView itemlist = (ListView) findViewById(R.id.file_down_fdl);
		// For the file_flags column, the binder sets the error icon's visibility from the
		// download-error flag instead of setting text. Returning false for every other column
		// keeps the adapter's default text binding.
		sca.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("file_flags")){
					boolean delErr = FileDb.getFlag(FileDb.FLAG_MASK_DL_ERROR,
							Long.valueOf(cursor.getString(cursor.getColumnIndex("file_flags"))));
					view.setVisibility(delErr?(View.VISIBLE):View.GONE);
					return true;
				}
				return false;
			}
		});
			
		// setAdapter resets the list's scroll, so the previous offset is read first and restored
		// afterwards.
		int scrollPos = itemlist.getScrollY();
		itemlist.setAdapter(sca );
		itemlist.scrollTo(0, scrollPos);
		itemlist.setOnItemClickListener(new OnEWItemClickListener(this){
			@Override
			public void doItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The cursor is moved to the tapped row so that row's flags can be read below.
				finishedCursor.moveToPosition(pos);
				focusIndex_f = pos;
				// Only one row shows its inline buttons at a time: the strip of the previously
				// tapped row is hidden first.
				if (finishedLastFocused!=null) {
					LinearLayout lastFinButCtnr = (LinearLayout) finishedLastFocused.findViewById(R.id.fdl_buttons);
					lastFinButCtnr.setVisibility(View.GONE);
				}
				LinearLayout finButCtnr = (LinearLayout) view.findViewById(R.id.fdl_buttons);
				finButCtnr.setVisibility(View.VISIBLE);
				finishedLastFocused = view;
				ImageView cancelBut = (ImageView) view.findViewById(R.id.fdl_cancel);
				// The inline cancel button appears only on rows whose file carries the
				// download-error flag. It uses the same action as the finished-row menu.
				boolean err = FileDb.getFlag(FileDb.FLAG_MASK_DL_ERROR,
						Long.valueOf(finishedCursor.getString(finishedCursor.getColumnIndex("file_flags"))));
				if (err){
					cancelBut.setOnClickListener(buttSelectorActions_f[0]);
					cancelBut.setVisibility(err?(View.VISIBLE):View.GONE);
				}else cancelBut.setVisibility(View.GONE);
					
			}
		});
		itemlist.setOnItemLongClickListener(new OnEWItemLongClickListener(this){
			@Override
			public boolean doItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				focusIndex_f = pos;
				showDialog(DIALOG_BUTT_SEL_F);				
				return false;
			}

		});

	}

	private boolean checkQueued(String url) {
		if (downloadService.currentDownload != null) {
			if (downloadService.currentDownload.url.equals(url)) return true;
		}
		for (FileDb dt : downloadService.queueFiles){
			if (dt.remoteUrl.equals(url)) return true;
		}
		return false;	
	}

	private void setQueuedItems(Vector<FileDb> queued) {
		MatrixCursor mc =  new MatrixCursor(new String[]{"_id","title", "filename","status", "length", "type","err","pwr","wifi","auto","paused","feedtitle"});
		for (int i = 0 ; i < queued.size() ; i++){
			FileDb dt = queued.get(i);
			// A partial download lives in tmpDir under the file's name, and that file's current
			// length measures its progress.
			File tmpFile = new File(tmpDir,dt.name);
			long filePos = 0;
			if (tmpFile.exists())filePos = tmpFile.length();
			
				mc.addRow(new String[]{
					""+i,
					dt.title,
					dt.name,
					"queued:"+(dt.getFlag(FileDb.FLAG_MASK_DL_POWER)?"Power":"")+" "+(dt.getFlag(FileDb.FLAG_MASK_DL_WIFI)?"WIFI":"")+" "+ 
						((dt.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED)&&(dt.size>0))?("downloaded:"+(int)((filePos*100)/dt.size)+"%"):""),
					dt.size/1024/1024+"M",
					dt.type,
					dt.getFlag(FileDb.FLAG_MASK_DL_ERROR)?"X":"",
					dt.getFlag(FileDb.FLAG_MASK_DL_POWER)?"X":"",
					dt.getFlag(FileDb.FLAG_MASK_DL_WIFI)?"X":"",
					dt.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)?"X":"",
					dt.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED)?"X":"",
					dt.feedTitle 
				});
		}
		String[] from = {"title",FILENAME,"status",  "length", "type","err","pwr","wifi","auto","paused","feedtitle"};
		queueCursor = mc;
		int[] to = new int[] {R.id.q_title, R.id.q_filename,R.id.q_status, R.id.q_length,	R.id.q_type,R.id.q_error,R.id.q_power,R.id.q_wifi,R.id.q_dlauto,R.id.q_paused,R.id.q_file_feedtitle};
		
		ListView itemlist = (ListView) findViewById(R.id.file_down_queued);
		q_sca = new SimpleCursorAdapter(this, R.layout.queue_layout, mc, from,	to );
		q_sca.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Column indexes 6 to 10 are err, pwr, wifi, auto and paused in the cursor built
				// above. A value of "X" shows that row's icon and anything else hides it, so these
				// numbers must follow the column order.
				if (columnIndex == 6){
					view.setVisibility(("X".equals(cursor.getString(columnIndex)))?(View.VISIBLE):View.GONE);
					return true;
				} else if (columnIndex == 7){
					view.setVisibility(("X".equals(cursor.getString(columnIndex)))?(View.VISIBLE):View.GONE);
					return true;
				} else if (columnIndex == 8){
					view.setVisibility(("X".equals(cursor.getString(columnIndex)))?(View.VISIBLE):View.GONE);
					return true;
				} else if (columnIndex == 9){
					view.setVisibility(("X".equals(cursor.getString(columnIndex)))?(View.VISIBLE):View.GONE);
					return true;
				} else if (columnIndex == 10){
					view.setVisibility(("X".equals(cursor.getString(columnIndex)))?(View.VISIBLE):View.GONE);
					return true;
				}
				return false;
			}
		});
		itemlist.setAdapter(q_sca );
		// A tap selects the row, records it in focusIndex_q and shows its inline buttons. Those
		// buttons are wired to the same listeners as the queue menu, by index 0 to 4.
		itemlist.setOnItemClickListener(new OnEWItemClickListener(this){
			@Override
			public void doItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ListView itemlist = (ListView) findViewById(R.id.file_down_queued);
				itemlist.setSelection(pos);
				queueCursor.moveToPosition(pos);
				focusIndex_q  = pos;
				if (queueLastFocused!=null){
					LinearLayout lastQButCtnr = (LinearLayout) queueLastFocused.findViewById(R.id.q_buttons);
					lastQButCtnr.setVisibility(View.GONE);
				}
				LinearLayout qButCtnr = (LinearLayout) view.findViewById(R.id.q_buttons);
				qButCtnr.setVisibility(View.VISIBLE);
				queueLastFocused = view;
				
				ImageView cancelBut = (ImageView) view.findViewById(R.id.q_cancel);
				cancelBut.setOnClickListener(buttSelectorActions_q[0]);
				ImageView upBut = (ImageView) view.findViewById(R.id.q_up);
				// Move up is hidden on the first row and move down on the last row, judged against
				// the service's current queue size.
				if (pos > 0) {
					upBut.setOnClickListener(buttSelectorActions_q[1]);
					upBut.setVisibility(View.VISIBLE);
				} else upBut.setVisibility(View.GONE);
				ImageView dnBut = (ImageView) view.findViewById(R.id.q_down);
				if (pos < downloadService.queueFiles.size()-1){
					dnBut.setOnClickListener(buttSelectorActions_q[2]);
					dnBut.setVisibility(View.VISIBLE);
				} else dnBut.setVisibility(View.GONE);
				ImageView settingsBut = (ImageView) view.findViewById(R.id.q_settings);
				settingsBut.setOnClickListener(buttSelectorActions_q[3]);
				ImageView editBut = (ImageView) view.findViewById(R.id.q_edit);
				editBut.setOnClickListener(buttSelectorActions_q[4]);
			}
		});
		itemlist.setOnItemLongClickListener(new OnEWItemLongClickListener(this){
			@Override
			public boolean doItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				focusIndex_q = pos;
				showDialog(DIALOG_BUTT_SEL_Q);	
				return false;
			}
		});
	}

	// Reconnects the activity with the already running download svc
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // the service runs in this process, so the binder gives direct access to it
	    	downloadService = ((DownloadService.DownloadBinder)service).getService();
            // On connect, the queue is refilled and the service is given a listener that only sets
            // the refresh flag. The next timer tick then rebuilds the lists on the UI thread.
            downloadService.fillQueue();
            downloadService.onUpdateListener = new OnAsyncListener<Integer>(){
                public void onAsync(Integer arg) {
                    updateQueueDisplays = true;
                }};
            // The pause/play control is set from the service's paused state as soon as the
            // connection exists.
            updatePauseButton();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	downloadService = null;
	    }
	};

	Timer uiTimer;
	private FeedsDbAdapter mDbHelper;
	

	/**
	 * Directory holding partial downloads, used by setQueuedItems to measure progress.
	 */
	File tmpDir = new File(Globals.DL_LOCATION_TMP);

	BackGestureListener bglq;
	BackGestureListener bglf;

	private ImageView pausebut;
	View.OnClickListener pauseClick = new OnEWClickListener(this) {
		public void doClick(View v) {
			if (downloadService !=null){
			    // When the current download has rangesAccepted false and statusCode -3, the user
			    // must confirm before pausing, because the dialog warns the download cannot be
			    // resumed. Choosing Wait only dismisses the dialog.
			    if ((downloadService.currentDownload!=null)&&!downloadService.currentDownload.rangesAccepted&&(downloadService.currentDownload.statusCode==-3)){
                    AlertDialog d = new AlertDialog.Builder(DownloadActivity.this)
                    .create();
                    d.setTitle("Confirm pause ...");
                    d.setMessage("This download cannot be resumed. Do you still want to pause?");
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
                            new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        pausebut.setEnabled(false);
                                        downloadService.pauseDownloading();
                                        updatePauseButton();
                                        updateQueueDisplays = true;
                                    }
                            });
                    d.setButton(AlertDialog.BUTTON_NEUTRAL , "Wait", 
                            new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            });
                    d.show();
			    } else {
                    pausebut.setEnabled(false);
			        downloadService.pauseDownloading();
	                updatePauseButton();
			        updateQueueDisplays = true;
			    }
			}
			
		}};
		/**
		 * Resumes downloading and flips the control back to pause. If the service is not bound, it
		 * only starts binding.
		 */
		View.OnClickListener playClick = new OnEWClickListener(this) {
			public void doClick(View v) {
				if (downloadService !=null){
					pausebut.setEnabled(false);
					downloadService.resumeDownloading();
					updatePauseButton();
					updateQueueDisplays = true;
				} else {
					bindDownloads();
				}
			}};
			View.OnClickListener startClickListener = new OnEWClickListener(this) {
				public void doClick(View v) {
					//start should also bind
					if (downloadService ==null){
						Intent intent = new Intent(DownloadActivity.this,DownloadService.class);
						startService(intent);
						bindService(intent, mConnection , 0);
					}
					if (downloadService !=null){
						downloadService.checkQueue();
						// If the service still has no current download after checkQueue, the user
						// is told there was nothing valid to start.
						if (downloadService.currentDownload == null) Toast.makeText(DownloadActivity.this, "There are no valid downloads to start", 500).show();
						updateQueueDisplays = true;
					}
				}};
			View.OnClickListener cancelClickListener = new OnEWClickListener(this) {
				public void doClick(View v) {
					try {
						// Only a running download is cancelled. The try also catches an unbound
						// service reference and prints the error.
						if (downloadService.currentDownload != null) {
							downloadService.cancelCurrentownload();
							updateQueueDisplays = true;
						}
					} catch (Exception ex){
						System.err.println(ex.getClass().getName()+":"+ex.getMessage());
						ex.printStackTrace();
					}
				}};
			/**
			 * Re-enables the control and picks the play or pause icon and listener from the
			 * service's paused flag. While unbound, it starts binding instead.
			 */
			private void updatePauseButton() {
				pausebut.setEnabled(true);
				if (downloadService !=null){
					if (downloadService.paused){
						pausebut.setImageResource(R.drawable.butt_dl_play_off_32);
						pausebut.setOnClickListener(playClick);
					} else {
						pausebut.setImageResource(R.drawable.butt_dl_pause_off_32);
						pausebut.setOnClickListener(pauseClick);
					}
				} else {
					bindDownloads();
				}				
			}

	ButtonListDialog bld_q;
	ButtonListDialog bld_f;
	// button dialog for queue and finished downloads
	protected static final int DIALOG_BUTT_SEL_Q = 1;
	protected static final int DIALOG_BUTT_SEL_F = 2;
	// dialog for setting options of a queued download
	private static final int DIALOG_SELECT_DL_OPTS = 5;

	/**
	 * The action arrays are parallel and their order is fixed: 0 delete, 1 move up, 2 move down, 3
	 * settings, 4 edit feed. Inline row buttons pick listeners by these indexes.
	 */
	String[] buttSelectorTexts_q = {"Delete","Move up","Move down","Settings","Edit Feed"};
	String[] buttSelectorLongTexts_q = {null,null,null,null,null};
	int focusIndex_q;
	int[] buttSelectorIcons_q = 
	{R.drawable.butt_del_off_32,R.drawable.butt_mv_up_off_32,R.drawable.butt_mv_dn_off_32,R.drawable.butt_settings_32,R.drawable.butt_edit_32};
	AdsDisplayer adsDisplayer = new AdsDisplayer();

	/**
	 * Each action works on focusIndex_q. Most end by flagging a refresh and calling removeDialog,
	 * so the menu is rebuilt the next time it opens.
	 */
	View.OnClickListener[] buttSelectorActions_q = {
		new OnEWClickListener(this) {
			public void doClick(View v) {
				if (focusIndex_q<downloadService.queueFiles.size()) {
					downloadService.removeQueued(focusIndex_q);
				}
				updateQueueDisplays = true;
				removeDialog(DIALOG_BUTT_SEL_Q);
			}},
		new OnEWClickListener(this) {
			public void doClick(View v) {
				// Moving up needs a row below the top. For example, in [A,B,C] with focus 1, B is
				// removed and reinserted at 0, giving [B,A,C], and the focus follows it to 0.
				if (focusIndex_q>0&&(downloadService.queueFiles.size()>focusIndex_q)){
					FileDb dtsk = downloadService.queueFiles.get(focusIndex_q);
					downloadService.queueFiles.remove(focusIndex_q);
					downloadService.queueFiles.insertElementAt(dtsk, focusIndex_q-1);
					focusIndex_q--;
				}
				updateQueueDisplays = true;
				removeDialog(DIALOG_BUTT_SEL_Q);
			}},
		new OnEWClickListener(this) { 
			public void doClick(View v) {
				if (focusIndex_q<downloadService.queueFiles.size()){
					FileDb dtsk = downloadService.queueFiles.get(focusIndex_q);
					downloadService.queueFiles.remove(focusIndex_q);
					// Moving down removes the row and then reinserts it one place later, or
					// appends it when that place is past the end. In [A,B,C], focus 0 gives
					// [B,A,C], while focus 1 gives [A,C] and then appends B to make [A,C,B].
					if (focusIndex_q+1<downloadService.queueFiles.size())	downloadService.queueFiles.insertElementAt(dtsk, focusIndex_q+1);
					else downloadService.queueFiles.addElement(dtsk);
					focusIndex_q++;
				}
				updateQueueDisplays = true;
				removeDialog(DIALOG_BUTT_SEL_Q);
			}},
		new OnEWClickListener(this) { 
				public void doClick(View v) {
					// Opens the options dialog for the focused queued file.
					showDialog(DIALOG_SELECT_DL_OPTS);
					updateQueueDisplays = true;
					removeDialog(DIALOG_BUTT_SEL_Q);
				}},
		new OnEWClickListener(this) {
					public void doClick(View v) {
						if (focusIndex_q < downloadService.queueFiles.size()) {
							FileDb ff = downloadService.queueFiles.get(focusIndex_q);
							// Only a file whose feedId is greater than 0 opens the feed editor.
							// The id is passed in a Bundle stored under the action name as the
							// extra key.
							if (ff.feedId>0){
								Intent itemintent = new Intent(DownloadActivity.this, EditFeedActivity.class);
								Bundle b = new Bundle();
								b.putLong("id", ff.feedId);
								itemintent.setAction("com.mypod.intent.EDITFEED");
								itemintent.putExtra("com.mypod.intent.EDITFEED", b);
								startActivity(itemintent);
							} else Toast.makeText(DownloadActivity.this, "No feed associated with this download ..", 500).show();
						}
					}}
	};
	View.OnLongClickListener[]	 buttSelectorLongActions_q = {null,null,null,null,null};


	/**
	 * The single finished-row action, also wired to the inline cancel button on error rows.
	 */
	String[] buttSelectorTexts_f = {"Cancel download"};
	String[] buttSelectorLongTexts_f = {null};
	int[] buttSelectorIcons_f = {R.drawable.butt_cancel_32};
	View.OnClickListener[] buttSelectorActions_f = {
		new OnEWClickListener(this) {
			public void doClick(View v) {
				// Needs a valid row index and a bound service. Otherwise the user is told the
				// cancel failed, with a hint to re-enter the screen when the service is unbound.
				if (focusIndex_f<finishedCursor.getCount()&&downloadService!=null) {
					finishedCursor.moveToPosition(focusIndex_f);
					// column 10 is the file id
					String fileIdStr = finishedCursor.getString(10);
					long fileID = -1;
					try {
						fileID = Long.parseLong(fileIdStr);
					} catch (NumberFormatException e){}
					// Only positive ids are looked up, so rows without a FileDb (file_id -1) are
					// skipped. A matching row is loaded from the database and passed to
					// unmarkQueued.
					if (fileID>0){
						Cursor fetchFile = mDbHelper.fetchFile(fileID, null);
						if (fetchFile.getCount()>0){
							fetchFile.moveToFirst();
							FileDb file = mDbHelper.fillFile(fetchFile);
							downloadService.unmarkQueued(file);
						}
						// The fetch cursor is closed whether or not a row was found, and the toast
						// is shown for any positive id.
						fetchFile.close();
						Toast.makeText(DownloadActivity.this, "File download cancelled", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(DownloadActivity.this, "Couldn't cancel .. "+(downloadService==null?" exit screen and come back":""), Toast.LENGTH_SHORT).show();
				}
				updateQueueDisplays = true;
				removeDialog(DIALOG_BUTT_SEL_F);
			}},
	};
	View.OnLongClickListener[]	 buttSelectorLongActions_f = {null};			

	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is handed to the queue list's BackGestureListener and reported as handled by
		// returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			bglq.invokeTransition();
			return true;
		}
		return result;
	}

	 protected void onEWPostCreate(Bundle savedInstanceState){}

	/**
	 * Index of the finished row that the finished-row menu and the inline cancel button act on.
	 */
	int focusIndex_f;
	
	/**
	 * Android calls this before every show of a managed dialog, but calls onEWCreateDialog only
	 * once per id until removeDialog is called. So the options dialog is refilled here from the
	 * currently focused queued file.
	 */
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_SELECT_DL_OPTS) {
			FileDb f;
			try{
			// An out-of-range focus or an unbound service shows a toast and leaves the dialog's
			// previous contents in place.
			f = downloadService.queueFiles.get(focusIndex_q);
			} catch (Exception e){
				Toast.makeText(DownloadActivity.this, "an error occurred please reselect row.", 500).show();
				return;
			}
			CheckBox pwrChk = (CheckBox) dialog.findViewById(R.id.dp_opt_pwr_chk);
			pwrChk.setChecked(f.getFlag(FileDb.FLAG_MASK_DL_POWER));
			CheckBox wifiChk = (CheckBox) dialog.findViewById(R.id.dp_opt_wifi_chk);
			wifiChk.setChecked(f.getFlag(FileDb.FLAG_MASK_DL_WIFI));
	
			EditText titleEdit = (EditText) dialog.findViewById(R.id.dp_title_edit);
			titleEdit.setText(f.title);

			TextView fileText = (TextView) dialog.findViewById(R.id.dp_filename_view);
			fileText.setText(f.name);
	
			// view status in dialog
			updateIcons(dialog.findViewById(R.id.dp_fctnr),f);
			
			Button dlButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (dlButton!=null){
				Drawable dlIcon = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.butt_dl_on_32));
				dlButton.setCompoundDrawables(dlIcon,null,null,null);
			}
			UIUtil.delHideKeyboardSearch(null, dialog, R.id.dp_title_edit);
		} else if (id == DIALOG_BUTT_SEL_Q) {
			// An out-of-range focus shows a placeholder text in the menu instead of a title.
			FileDb f = (focusIndex_q>=0&&focusIndex_q<downloadService.queueFiles.size())?downloadService.queueFiles.get(focusIndex_q):null;
			if (f!=null) bld_q.extraText =  f.title;
			else bld_q.extraText =  "No data: you you cancel and retry";
			bld_q.prepareMenu();
		} else if (id == DIALOG_BUTT_SEL_F) {
			// The finished menu's title comes from the FileDb stored in the task's extraData. When
			// the index is out of range, extraText keeps its previous value.
			if (focusIndex_f>=0&&focusIndex_f<downloadService.finishedTasks.size()) {
				DownloadTask dtsk  = downloadService.finishedTasks.get(focusIndex_f);
				if (dtsk!=null) bld_f.extraText =  ((FileDb)dtsk.extraData.get("file")).title;
				else bld_f.extraText =  "No data: please cancel and retry";
			}
			bld_f.prepareMenu();
		}
	}

	/**
	 * A file with an id greater than 0 shows the icon strip, with each icon visible only when its
	 * flag is set. Files without such an id hide the whole strip.
	 */
	private void updateIcons(View textEntryView, FileDb selectedFile) {
        LinearLayout dpIcons  = (LinearLayout) textEntryView.findViewById(R.id.dp_icons);
        TextView dpNewTxt  = (TextView) textEntryView.findViewById(R.id.dp_new_text);
		if (selectedFile.id>0){
			dpIcons.setVisibility(View.VISIBLE);
			dpNewTxt.setText("");
			ImageView dlIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_dl);
			dlIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DOWNLOADED)?(View.VISIBLE):(View.GONE));
			ImageView plIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_pl);
			plIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_LISTENED)?(View.VISIBLE):(View.GONE));
			ImageView qIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_q);
			qIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_QUEUED)?(View.VISIBLE):(View.GONE));
			ImageView errIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_err);
			errIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DL_ERROR)?(View.VISIBLE):(View.GONE));
			ImageView perrIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_pl_err);
			perrIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PLAY_ERROR)?(View.VISIBLE):(View.GONE));
			ImageView delIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_del);
			delIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DELETED)?(View.VISIBLE):(View.GONE));
			ImageView keepIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_keep);
			keepIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_KEEP)?(View.VISIBLE):(View.GONE));
			ImageView dlautoIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_dl_auto);
			dlautoIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)?(View.VISIBLE):(View.GONE));
			ImageView dlpausedIcon  = (ImageView) dpIcons.findViewById(R.id.dp_icn_dl_paused);
			dlpausedIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED)?(View.VISIBLE):(View.GONE));
		} else {
			dpIcons.setVisibility(View.GONE);
			dpNewTxt.setText("");
		}
	}
	
	/**
	 * Builds each dialog the first time its id is shown. While unbound, no dialog is built and a
	 * bind is started instead, so null is returned.
	 */
	protected Dialog onEWCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_BUTT_SEL_Q:
			if (downloadService!=null){
				FileDb f = (focusIndex_q>=0&&focusIndex_q<downloadService.queueFiles.size())?downloadService.queueFiles.get(focusIndex_q):null;
				if (f!=null) bld_q.extraText =  f.title;
				else bld_q.extraText =  "No data: you you cancel and retry";
				result = bld_q.buildButtonMenu();
			} else bindDownloads();
			break;
		case DIALOG_BUTT_SEL_F:
			if (downloadService!=null){
				DownloadTask dtsk  = (focusIndex_f>=0&&focusIndex_f<downloadService.finishedTasks.size())?downloadService.finishedTasks.get(focusIndex_f):null;
				if (dtsk!=null) bld_f.extraText =  ((FileDb)dtsk.extraData.get("file")).title;
				else bld_f.extraText =  "No data: you you cancel and retry";
				result = bld_f.buildButtonMenu();
			} else bindDownloads();
			break;
		case DIALOG_SELECT_DL_OPTS:
				 if (downloadService!=null){
					 FileDb f = downloadService.queueFiles.get(focusIndex_q);
					 LayoutInflater factory = LayoutInflater.from(this);
					 final View textEntryView = factory.inflate(R.layout.download_popup, null);
					 CheckBox pwrChk  = (CheckBox) textEntryView.findViewById(R.id.dp_opt_pwr_chk);
					 CheckBox wifiChk  = (CheckBox) textEntryView.findViewById(R.id.dp_opt_wifi_chk);

					 pwrChk.setChecked(f.getFlag(FileDb.FLAG_MASK_DL_POWER));
					 wifiChk.setChecked(f.getFlag(FileDb.FLAG_MASK_DL_WIFI));

					 EditText titleEdit = (EditText) textEntryView.findViewById(R.id.dp_title_edit);
					 titleEdit.setText(f.title);
					 
					 TextView fileText = (TextView) textEntryView.findViewById(R.id.dp_filename_view);
					 fileText.setText(f.name);

					 // view status in dialog
					 updateIcons(textEntryView,f);

					 AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.butt_dl_off_32).setTitle("Download options ...").setView(textEntryView)
					 .setPositiveButton("Download", new OnEWDialogClickListener(this) {
						 public void doClick(DialogInterface dialog, int whichButton) {
							 if (focusIndex_q<downloadService.queueFiles.size()){
								 FileDb selectedFile = downloadService.queueFiles.get(focusIndex_q);
								 CheckBox pwrChk  = (CheckBox)textEntryView.findViewById(R.id.dp_opt_pwr_chk);
								 CheckBox wifiChk  = (CheckBox)textEntryView.findViewById(R.id.dp_opt_wifi_chk);
								 EditText titleEdit = (EditText) textEntryView.findViewById(R.id.dp_title_edit);
								 // The edited title and the power/wifi flags are written to the
								 // FileDb and saved through mDbHelper. The service is then asked
								 // to checkQueue, and a list refresh is flagged.
								 selectedFile.title = titleEdit.getText().toString();
								 selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_POWER, pwrChk.isChecked()));
								 selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_WIFI, wifiChk.isChecked()));
								 mDbHelper.createOrUpdateFile(selectedFile);
								 q_sca.notifyDataSetChanged();
								 downloadService.checkQueue();
								 updateQueueDisplays = true;
							 }

						 }
					 }
					 ).create();
					 Button dlButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					 UIUtil.delHideKeyboardSearch(this, dialog, R.id.dp_title_edit);
					 result  = dialog;
				 } else bindDownloads();
				 break;
		}
		return result;
	}

	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	/**
	 * Maps menu item ids to actions: 3 opens file selection, 5 continues the media player, 8 opens
	 * the welcome screen and 21 shows help. Any other id returns false.
	 */
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
	    boolean result = true;
        switch (item.getItemId()) {
        case 3:
                Intent itemintent = new Intent(this, SelectFileActivity.class);
                startActivity(itemintent);
                break;
        case 5:
                Intent playerIntent = new Intent(this, MediaPlayerActivity.class);
                playerIntent.setAction("com.mypod.intent.INTENT_CONTINUE");
                startActivity(playerIntent);
                break;
        case 8:
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                startActivity(welcomeIntent);
                break;
        case 21:
                helpDialog.showHelp();
                break;
        default:
            result = false;  
        }
        return result;
	}

	/**
	 * Adds only the help item, whose id 21 is handled in onEWMenuItemSelected.
	 */
	public boolean onEWCreateOptionsMenu(Menu menu) {
		menu.add(0, 21, 4, R.string.menu_help)
		.setIcon(R.drawable.butt_help_off_32);
		return true;
	}

}

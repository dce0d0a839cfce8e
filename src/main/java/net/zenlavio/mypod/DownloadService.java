/*
 * Runs an Android service that keeps a queue of podcast files, downloads them one at a time,
 * records each outcome in the feeds database and shows an ongoing notification. Start intents add
 * a file or trigger an alarm, and both lead to checkQueue. checkQueue builds a DownloadTask for
 * the first eligible queued file and starts it. The task's callbacks call taskFinished, which
 * updates the file's flags and posts checkQueue again for the next file. queueFiles,
 * currentDownload, paused and status are shared by all of these. paused is also persisted in the
 * "dl.paused" preference, and bound clients watch progress through onUpdateListener and the static
 * stateListener.
 */
package net.zenlavio.mypod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.dl.OnDownloadedListener;
import net.zenlavio.mypod.encrypt.Base64;
import net.zenlavio.mypod.test.DebugLog;
import net.zenlavio.mypod.util.ConnectivityUtil;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.NotificationUpdater;
import net.zenlavio.mypod.util.OnAsyncListener;
import net.zenlavio.mypod.util.ValidationUtil;

import org.zalneno.mypod.R;

public class DownloadService extends AbstractEWService {

	/**
	 * Key under which each task's extraData holds the FileDb it downloads; fillQueue, onEWStart,
	 * taskFinished and updateNotification read the file back by this key.
	 */
	public static final String EXTRADATA_FILE = "file";
    public static final int UPDATE_DL_STOP = 0;
    public static final int UPDATE_DL_START = 1;

    /**
     * Values of the static state field, set only through updateState.
     */
    public static final int STATE_NOT_DOWNLOADING = 0;
    public static final int STATE_DOWNLOADING = 1;

    /**
     * Static so other components can read it without binding; updateNotification refreshes it on
     * every call.
     */
    public static int state = STATE_DOWNLOADING;

    /**
     * Static listener told of every state update, even when the value did not change; null means
     * nobody listens.
     */
    public static OnAsyncListener<Integer> stateListener = null;
    
    private static void updateState(int newstate)
    {
    	state = newstate;
    	if (stateListener != null)
    		stateListener.onAsync(state);
    }
    
	/**
	 * Files waiting to download, in order; the file currently being fetched is held by
	 * currentDownload and is not listed here.
	 */
	public Vector<FileDb> queueFiles = new Vector<FileDb>();
	/**
	 * Tasks that have ended, including ones removed from the queue before starting; emptied on low
	 * memory.
	 */
	public Vector<DownloadTask> finishedTasks = new Vector<DownloadTask>();
	/**
	 * The single active task, or null when idle; checkQueue starts a new task only while this is
	 * null.
	 */
	public DownloadTask currentDownload;
	/**
	 * Text shown as "Status:" in the paused notification.
	 */
	public String status = "";
	/**
	 * Mirrors the "dl.paused" preference; while true, checkQueue starts nothing.
	 */
	public boolean paused = false;

	NotificationManager mNotificationManager;

	private final IBinder dBinder = new DownloadBinder();

	SharedPreferences settings;

	public OnAsyncListener<Integer> onUpdateListener;
	
	MediaScannerConnection mediaScannerConnection;
	
	@Override
	public IBinder onBind(Intent intent) {
		return dBinder;
	}

	
	@Override
	public void onEWCreate() {
		// Same preference file that onEWStart reads, so a pause survives a restart of the service.
		settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
        paused = settings.getBoolean("dl.paused", false); 
        if (paused)
        	status = "Downloading paused";
		// Rebuilds the in-memory queue from database rows flagged queued.
		fillQueue();
		this.mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent i = new Intent(this, MediaPlayerService.class);
        try
        {
	        // Binding with flag 0 sets mpService through mConnection once the player service
	        // connects; a SecurityException leaves mpService null, and it is passed to DiskUtil as
	        // is.
	        startService(i);
	        if (mpService == null)
	        {
	            Intent intentBind = new Intent(this, MediaPlayerService.class);
	            bindService(intentBind, mConnection, 0);
	        }
        }
        catch (SecurityException se)
        {
        	mpService = null;
        }
	}		
	
	/**
	 * Loads every file flagged queued and appends each one that is neither the current download
	 * nor already in queueFiles, matched by id, so repeated calls add no duplicates. Any exception
	 * is logged and may leave the queue partly filled.
	 */
	public void fillQueue()
	{
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		Cursor c = null;
		try
		{
			mDbHelper.open();
			FlagValue[] flags = new FlagValue[1];
			flags[0] = new FlagValue(FileDb.FLAG_MASK_QUEUED, true);
			c = mDbHelper.fetchAllFiles(flags);
			for (int i = 0; i < c.getCount(); i++)
			{
				c.moveToPosition(i);
				FileDb file = mDbHelper.fillFile(c);
				boolean found = false;
				// A current task with no file in extraData never matches, so the file is checked
				// against the queue in that case.
				if (currentDownload == null || currentDownload.extraData.get(EXTRADATA_FILE) == null || ((FileDb)currentDownload.extraData.get(EXTRADATA_FILE)).id != file.id)
				{
					for (FileDb f : queueFiles)
					{
						if (f.id == file.id)
							found = true;
					}

					if (!found)
						queueFiles.add(file);
				}
			}
			c.close();
		}
		catch (Exception e)
		{
			Log.d("MyPOD", "fillQueue", e);
		}
		finally {if (c != null && !c.isClosed()) c.close(); mDbHelper.close();}
	}
	
	@Override
	public void onEWLowMemory() {
		// free up resources
		finishedTasks.clear();	
	}

	/**
	 * Set from the alarm intent's "stopAfter" extra; when true, checkQueue stops the service once
	 * nothing is left to download.
	 */
	boolean stopAfter = false;
	@Override
	public void onEWRebind(Intent intent) {}

	/**
	 * Handles two actions. DOWNLOADFILE queues the bundled file unless it matches the current
	 * download or a queued file by URL or by id. The alarm action only reloads an empty queue and
	 * sets stopAfter. Both return early while paused; otherwise, and for any other non-null
	 * intent, checkQueue runs.
	 */
	@Override
	public void onEWStart(Intent intent, int startId) {
		Bundle b;
    	if (intent == null)
    		return;
        if (settings == null)
        	settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
    	if ("com.mypod.intent.DOWNLOADFILE".equals(intent.getAction()))
    	{
    		b = intent.getBundleExtra("com.mypod.intent.DOWNLOADFILE");
    		if (b == null)
    			return;
    		FileDb fileDb = b.getParcelable("file");
    		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
    		mDbHelper.open();
			// Fills in the local path and name before the duplicate check, so addDownload stores
			// them with the row.
			fdbu.setFilePathAndName(fileDb, mDbHelper);
			mDbHelper.close();
    		boolean alreadyqueued = false;
    		// An empty queue may only mean it was never loaded, so it is reloaded before
    		// duplicates are checked.
    		if (queueFiles.size() == 0)
    			fillQueue();
    		if (currentDownload != null && currentDownload.url.equals(fileDb.remoteUrl))
    			alreadyqueued = true;
    		if (currentDownload != null && currentDownload.extraData.get(EXTRADATA_FILE) != null)
    		{
    			FileDb f = ((FileDb)currentDownload.extraData.get(EXTRADATA_FILE));
    			if (f.id == fileDb.id)
    				alreadyqueued = true;
    		}
    		for (FileDb dtsk : queueFiles)
    		{
    			if (dtsk.remoteUrl.equals(fileDb.remoteUrl))
    	    		alreadyqueued = true;
    			if (dtsk.id == fileDb.id)
    	    		alreadyqueued = true;
    		}
    		if (!alreadyqueued)
    		{
    			// Falls back to a name derived from the remote URL.
    			if (fileDb.name == null)
    				fileDb.name = FeedDbUtil.getFileName(fileDb.remoteUrl);
    			this.addDownload(fileDb);
    		}
    		else
    		{
    			Toast t=Toast.makeText(this, "already queued or downloading", 500);
    			t.show();
    		}
    		if (paused)
    			return;
    	}
    	else if ("com.mypod.intent.INTENT_DOWNLOAD_ALARM".equals(intent.getAction()))
    	{
    		if (paused)
    			return;
    		if (queueFiles.size() == 0)
    			fillQueue();
    		// Recomputed on each alarm, so a later alarm without the extra clears an earlier
    		// request.
    		if (intent.getBooleanExtra("stopAfter", false))
    			stopAfter = true;
    		else
    			stopAfter = false;
    	}
    	this.checkQueue();
	}
	
	FileDbUtil fdbu = new FileDbUtil();

	/**
	 * Builds, but does not start, a task for the file. The task gets its destination from
	 * FileDbUtil and a stall timeout. It also gets diagnostic text about the file and its feed, a
	 * Basic auth header when the feed has a username, and the FileDb under EXTRADATA_FILE. Both
	 * completion callbacks lead to taskFinished. Returns null if any step throws.
	 */
	public DownloadTask getDownloadTask(FileDb fileDb)
	{
		
		OnDownloadedListener odll = new OnDownloadedListener() {
			
			@Override
			public void onDownloadFailed(DownloadTask dtsk) {
				taskFinished(dtsk);
			}
			
			@Override
			public void onDownloaded(DownloadTask dtsk) {
				taskFinished(dtsk);
			}
		};
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		try
		{
			mDbHelper.open();
			fdbu.setFilePathAndName(fileDb, mDbHelper);
			DownloadTask task;
			task = new DownloadTask(fileDb.remoteUrl, fileDb.size, fileDb.title, fileDb.type, new File(fileDb.path),
					odll, this);
			task.setFileName(fileDb.name);
			task.setStallTimeout(15000);
			task.addExtraErrorData("file: name:" + fileDb.name
					+ "\npath:" + fileDb.path
					+ "\nurl:" + fileDb.remoteUrl
					+ "\ntitle:" + fileDb.title
					+ "\nsize:" + fileDb.size
					+ "\nfeedid:" + fileDb.feedId
					+ "\nflags:" + fileDb.flags
					+ "\nlink:" + fileDb.link
					+ "\ntype:" + fileDb.type
					);
			// resume from a partial download left in the temp directory
			if (fileDb.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED))
			{
				// Resume offset: if a file with the same name exists in the temp directory, the
				// task starts at its length, e.g. a 3145728-byte partial file sets pos to 3145728.
				File f = new File(Globals.DL_LOCATION_TMP);
				if (f.exists())
				{
					f = new File(f, fileDb.name);
					if (f.exists())
						task.pos = f.length();
				}
			}
			FeedDb feeddb = mDbHelper.fetchFeed(fileDb.feedId);
			if (feeddb != null)
			{
				task.addExtraErrorData("downloadservice");
				task.addExtraErrorData("feed: url:" + feeddb.url 
						+ "\ntitle:" + feeddb.title
						+ "\ndirectory:" + feeddb.directory
						+ "\nflags:" + feeddb.flags
						+ "\nremoteID:" + feeddb.remoteID
						+ "\nlink:" + feeddb.link
						+ "\ntype:" + feeddb.type
						+ "\nupdInterval:" + feeddb.updInterval
						);
			}
			if (feeddb != null && feeddb.getUsername() != null && !"".equals(feeddb.getUsername()))
			{
				// HTTP Basic credentials are "user:password" Base64-encoded in the platform
				// default charset; user "a" with password "b" gives "Basic YTpi".
				task.headers.put("Authorization", "Basic " + Base64.encodeBytes((feeddb.getUsername() + ":" + feeddb.getPassword()).getBytes()));
			}
			task.extraData.put(EXTRADATA_FILE, fileDb);
			// Progress callback: posts a notification refresh and, when currentDownload's length
			// differs from its file's stored size, writes the new size to the database.
			task.updateListener = new OnAsyncListener<Float>() {
				
				@Override
				public void onAsync(Float request) {
					// Posted so the RemoteViews work runs on the handler's thread instead of the
					// thread that delivers progress.
					postHandler.post(undNotifExec);
					if (currentDownload != null)
					{
						FileDb f = (FileDb)currentDownload.extraData.get(EXTRADATA_FILE);
						if (f != null && f.size != currentDownload.length)
						{
							f.size = currentDownload.length;
							FeedsDbAdapter mdb = new FeedsDbAdapter(DownloadService.this);
							mdb.createOrUpdateFile(f);
							mdb.close();
						}
					}
				}
			};
			return task;
		}
		catch (Exception e)
		{
			Log.d("MyPOD", "DownloadService.getDownloadTask:", e);
		}
		finally
		{
			mDbHelper.close();
		}
		return null;
	}

	/**
	 * Created with the service, so it runs posted runnables on the thread that constructed the
	 * service.
	 */
	Handler postHandler = new Handler();

	/**
	 * Lets in-process clients reach the service object directly after binding.
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService()
		{
			return DownloadService.this;
		}
	}
	
	
	Runnable undNotifExec = new Runnable(){
		public void run() {
			updateNotification();
		}
	};

	/**
	 * Posted from taskFinished so the next download starts after the finishing callback has
	 * returned, not from inside it.
	 */
	Runnable checkQueueExec = new Runnable(){
		public void run() {
			checkQueue();
		}
	};
	
	@Override
	public boolean onUnbind(Intent intent) {
    	// A client that unbinds stops receiving progress updates.
    	onUpdateListener = null;
		return super.onUnbind(intent);
	}
	
	private Handler mHandler = new Handler();

	@Override
	public void onEWDestroy() {
		// unbindService throws if the service is not bound; in that case the connection reference
		// is only dropped.
		if (mConnection != null)
		{
			try
			{
				unbindService(mConnection);
			}
			catch (Exception e)
			{
				mConnection = null;
			}
		}
		try
		{
			// Removes only id 2, the progress notification; the id-5 completion notice stays.
			mNotificationManager.cancel(2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}


	/**
	 * Marks the file queued and saves it so fillQueue can restore it after a restart. The file is
	 * appended in memory even if the database write failed.
	 */
	public void addDownload(FileDb dtsk)
	{
		dtsk.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, true));
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		try
		{
			mDbHelper.open();
			mDbHelper.createOrUpdateFile(dtsk);
		}
		catch (Exception e) {}
		finally {mDbHelper.close();}	
		queueFiles.add(dtsk);
	}

	/**
	 * When idle with files waiting, scans the queue in order and starts the first file whose
	 * conditions hold. If the file's DL_POWER flag is set, power must be connected, and if DL_WIFI
	 * is set, Wi-Fi must be available. A network, a mounted SD card and not being paused are
	 * always needed. Otherwise it only sets the status text. The notification and the Wi-Fi lock
	 * are refreshed on every call.
	 */
	public void checkQueue()
	{
		if (currentDownload == null && queueFiles.size() > 0)
		{
			// Free-space settings passed to DiskUtil.clearSpace before each download; fspace.min
			// defaults to 500.
			int freeSpacePref = settings.getInt("fspace.min", 500);
			boolean useFreeOpt = settings.getBoolean("fspace.useFree", true);

			boolean powerConnected = BatteryInfoReceiver.getPowerConnected(settings);
			boolean netwkAvail = ConnectivityUtil.isNetworkAvailable(this);
			boolean wifiAvail = ConnectivityUtil.isWifiAvailable(this);
			// Stays false if the SD check's class cannot be loaded, and then no download starts.
			boolean sdMounted = false;
			try
			{
				sdMounted = DiskUtil.sdMounted();
			}
			catch (NoClassDefFoundError pe)
			{
				pe.printStackTrace();
			}
			for (int i = 0; i < queueFiles.size(); i ++)
			{
				FileDb qentry = queueFiles.get(i);
				boolean flagDLPower = qentry.getFlag(FileDb.FLAG_MASK_DL_POWER);
				boolean flagDLWifi = qentry.getFlag(FileDb.FLAG_MASK_DL_WIFI);
				// Example: an entry with DL_WIFI set and DL_POWER clear starts on Wi-Fi without
				// power, but is skipped on mobile data while later entries may still start.
				if ((flagDLPower && powerConnected || !flagDLPower) && (flagDLWifi && wifiAvail || !flagDLWifi) && netwkAvail && sdMounted && !paused)
				{
					// Taken off the queue before its task is built, so the active file is never
					// also listed as queued.
					FileDb nextFile = queueFiles.remove(i);
					DiskUtil.clearSpace(this, nextFile.size, freeSpacePref, useFreeOpt, mpService);
					currentDownload = this.getDownloadTask(nextFile);
					if (currentDownload != null)
					{
						currentDownload.start();
						status = "Downloading ...";
						if (onUpdateListener != null)
							onUpdateListener.onAsync(0);
						break;
					}
				}
			}
		}
		else
		{
			if (currentDownload == null)
			{
				// This branch runs only with an empty queue, so leftover temp files can be
				// removed.
				DiskUtil.cleanTmpDir(this);
				status = "Nothing to download.";
				updateNotification();
				if (stopAfter)
					stopSelf();
			}
			else
				status = "Downloading ...";
		}
		updateNotification();

		manageWIFILock();
	}

	/**
	 * Holds a Wi-Fi lock while a download runs and Wi-Fi is available, and releases it once no
	 * download is active. The lock is created on first use and then reused.
	 */
	private void manageWIFILock()
	{
		boolean wifiAvail = ConnectivityUtil.isWifiAvailable(this);
		if (wifiAvail && currentDownload != null)
		{
			if (wifiLock == null)
				wifiLock = ConnectivityUtil.obtainLock(this);
			if (!wifiLock.isHeld())
				wifiLock.acquire();
		}
		if (currentDownload == null && wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}
	
	public WifiManager.WifiLock wifiLock;
	
	/**
	 * Reached from both task callbacks. On success, sets the file's final name, path, size and
	 * date, marks it downloaded, scans it, optionally adds it to the playlist and posts a notice.
	 * On cancel, marks it deleted and removes the destination. On other failures, marks an error
	 * unless the user stopped it, keeps the partial flag when resumable and requeues stalled
	 * files. Every path then posts checkQueue and sends UPDATE_DL_STOP.
	 */
	public void taskFinished(DownloadTask dtsk)
	{
		finishedTasks.add(dtsk);
		// Pause and cancel clear currentDownload themselves, so it is cleared here only when it
		// still refers to this task.
		if (currentDownload == dtsk)
			currentDownload= null;
		FileDb file = (FileDb)dtsk.extraData.get(EXTRADATA_FILE);
		if (dtsk.success)
		{
			if (file.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED))
				DiskUtil.autoDownloadClear(this, file, mpService);
			file.name = dtsk.fileName;
			file.rating = -1;
			file.size = dtsk.length;
			file.path = dtsk.getDestination().getAbsolutePath(); 
			file.downloadDate = new Date();
			File ff = new File(file.path);
			// The length of the file on disk replaces the task's length set just above.
			file.size = ff.length();
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true));
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, false));
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_ERROR, false));
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_DELETED, false));
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED, false));
			file.setFlag(new FlagValue(FileDb.FLAG_MASK_PLAY_ERROR, false));
			FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
			FeedDb feed = null;
			try
			{
				mDbHelper.open();
				mDbHelper.createOrUpdateFile(file);
				feed = mDbHelper.fetchFeed(file.feedId);
			}
			catch (Exception e) {}
			finally {mDbHelper.close();}	
			status = "Success";
			updateNotification();
			FileDbUtil.scanFile(this, file, false);
			// Feeds flagged ADD_PLAYLIST hand the finished file to MediaPlayerService through an
			// intent.
			if (feed != null && feed.getFlag(FeedDb.FLAG_MASK_ADD_PLAYLIST))
			{
				Intent i = new Intent(this, MediaPlayerService.class);
				i.setAction("com.mypod.intent.INTENT_ADD_PLAYLIST");
				i.putExtra("file", file);
				startService(i);
			}
			// "dl.notify" defaults to true.
			if (settings.getBoolean("dl.notify", true))
				downloadNotification(file);
		}
		else
		{
			if (dtsk.cancelled)
			{
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
				try
				{
					mDbHelper.open();
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED, false));
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, false));
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_ERROR, false));
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, false));
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_DELETED, true));
					file.setFlag(new FlagValue(FileDb.FLAG_MASK_KEEP, false));
					mDbHelper.createOrUpdateFile(file);
				}
				catch (Exception e) {}
				finally {mDbHelper.close();}
				if (dtsk.getDestination() != null && dtsk.getDestination().exists())
					dtsk.getDestination().delete();
			}
			else
			{
				DebugLog.log("Download", "Download error:" + file.title);
				file.setFlag(new FlagValue(FileDb.FLAG_MASK_DELETED, false));
				// A task stopped by pausing is not recorded as an error.
				file.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_ERROR, !dtsk.stopped));
				file.setFlag(new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, false));
				// keep the partial file for resuming
				if (dtsk.downloadFile != null && dtsk.downloadFile.exists() && dtsk.downloadFile.length() > 0
						&& (dtsk.statusCode == 2 || dtsk.statusCode == 4 || dtsk.statusCode == 7 ||
								(dtsk.statusCode >= 200 && dtsk.statusCode < 300) || dtsk.stopped || dtsk.stalled))
						{
							file.setFlag(new FlagValue(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED, true));
						}
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
				try
				{
					mDbHelper.open();
					mDbHelper.createOrUpdateFile(file);
				}
				catch (Exception e) {}
				finally {mDbHelper.close();}		
				if (dtsk.stopped || dtsk.stalled || dtsk.cancelled)
					status = dtsk.status;
				else
					status = "Error downloading";

				updateNotification();
				// Stalled files go to the end of the queue, so checkQueue retries them later.
				if (dtsk.stalled)
					queueFiles.add(file);
			}
		}
		postHandler.post(checkQueueExec);
		if (onUpdateListener != null)
			onUpdateListener.onAsync(UPDATE_DL_STOP);
	}

	
	private RemoteViews dlNotifContentView;
	
	boolean wasPaused = false;
	
	/**
	 * With no download running and either not paused or an empty queue, removes notification 2,
	 * drops the cached views and reports not downloading. Otherwise it rebuilds the views on each
	 * call. The paused layout shows the status text and the active layout shows progress. The
	 * service stays in the foreground only while actively downloading.
	 */
	private void updateNotification()
	{
		if (currentDownload == null && (!paused || queueFiles.size() <= 0))
		{
		    NotificationUpdater.turnOffForeground(this, 2, mNotificationManager);
		    dlNotifContentView = null;
		    updateState(STATE_NOT_DOWNLOADING);
		    return;
		}
		updateState(paused ? STATE_NOT_DOWNLOADING : STATE_DOWNLOADING); 
        Notification notification = new Notification(paused ? R.drawable.butt_dl_pause_on_32 : R.drawable.butt_dl_on_32, paused ? "Downloading paused ..." : "Downloading ...", System.currentTimeMillis());
		// True on the first build after the notification was removed.
		boolean isNew = dlNotifContentView == null;
        dlNotifContentView = new RemoteViews(this.getPackageName(), paused ? R.layout.download_notification_paused : R.layout.download_notification);
        FileDb f = null;
        if (currentDownload != null)
        	f = (FileDb)currentDownload.extraData.get(EXTRADATA_FILE);
        notification.contentView = dlNotifContentView;
        dlNotifContentView.setImageViewResource(R.id.dln_img, paused ? R.drawable.butt_dl_pause_on : R.drawable.butt_dl_on);
        dlNotifContentView.setTextViewText(R.id.dln_dlfile, "Current: " + (paused ? "No file" : ((f != null) ? (f.title) : (currentDownload != null ? currentDownload.fileName : ""))));
        // Example: 0 gives "Queue: No downloads remaining ...", 1 gives "Queue: 1 download
        // remaining ...", 3 gives "Queue: 3 downloads remaining ...".
        dlNotifContentView.setTextViewText(R.id.dln_dlnumber, "Queue: " + (queueFiles.size() == 0 ? "No" : queueFiles.size()) + " download" + ((queueFiles.size() == 1) ? "" : "s") + " remaining ...");
        if (ValidationUtil.getSDK() > 10)
        {
            dlNotifContentView.setTextColor(R.id.dln_dlfile, Color.WHITE);
			dlNotifContentView.setTextColor(R.id.dln_dlnumber, Color.WHITE);
        }
        if (!paused)
        	dlNotifContentView.setProgressBar(R.id.dln_progress, 100, currentDownload != null ? currentDownload.progress : 0, false);
        else
        {
        	dlNotifContentView.setTextViewText(R.id.dln_dlstatus, "Status: " + status);
        	if (ValidationUtil.getSDK() > 10)
        		dlNotifContentView.setTextColor(R.id.dln_dlstatus, Color.WHITE);
        }
        Intent notificationIntent = new Intent(this, DownloadActivity.class);
		notificationIntent.setAction("com.mypod.intent.INTENT_DOWNLOAD_ALARM");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			// reuse the activity if it is already on top
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
		if (!paused)
		{
			// On SDK 11 and above, the service only goes to the foreground again when the
			// notification is new or when leaving the paused state; otherwise it is just updated.
			if (ValidationUtil.getSDK() < 11 || isNew || wasPaused)
			    NotificationUpdater.turnOnForeground(this, 2, mNotificationManager, notification);
			else
				mNotificationManager.notify(2, notification);
		}
		else
		{
		    // While paused the notification stays visible, but the service leaves the foreground.
		    NotificationUpdater.turnOffForeground(this, 2, mNotificationManager);
			mNotificationManager.notify(2, notification);
		}
		// Remembered so the first update after resuming puts the service back in the foreground.
		wasPaused = paused;
	}

	/**
	 * Posts a completion notice with a tick icon, reusing the paused layout. The fixed id 5 means
	 * each new notice replaces the previous one. Tapping it opens SelectFileActivity.
	 */
	private void downloadNotification(FileDb f)
	{
        Notification notification = new Notification(R.drawable.butt_tick_off_32, "New files downloaded ...", System.currentTimeMillis());
        RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.download_notification_paused);
        notification.contentView = rv;
        rv.setImageViewResource(R.id.dln_img, R.drawable.butt_tick);
        rv.setTextViewText(R.id.dln_dlfile, f.title);
        rv.setTextViewText(R.id.dln_dlnumber, "OK");
        rv.setTextViewText(R.id.dln_dlstatus, "");
        if (ValidationUtil.getSDK() > 10)
        {
	        rv.setTextColor(R.id.dln_dlfile, Color.WHITE);
			rv.setTextColor(R.id.dln_dlnumber, Color.WHITE);
			rv.setTextColor(R.id.dln_dlstatus, Color.WHITE);
        }
        Intent notificationIntent = new Intent(this, SelectFileActivity.class);
        notificationIntent.setAction("com.mypod.intent.INTENT_DOWNLOAD_ALARM");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
		mNotificationManager.notify(5, notification);
	}

	
	/**
	 * pos indexes queueFiles, and an out-of-range value throws. Marks the file deleted in the
	 * database and records a never-started task as cancelled in finishedTasks. It then removes the
	 * file from the queue and refreshes the notification.
	 */
	public void removeQueued(int pos)
	{
		FileDb f = queueFiles.get(pos);
		unmarkQueued(f);
		DownloadTask dtsk = getDownloadTask(f);
		if (dtsk != null)
		{
			dtsk.cancelled = true;
			dtsk.status = "Cancelled";
			finishedTasks.add(dtsk);
		}
		queueFiles.remove(f);
		updateNotification();
	}

	/**
	 * Clears the queued, partial, error and keep flags, sets deleted and blanks the description
	 * before saving; failures are ignored.
	 */
	public void unmarkQueued(FileDb f)
	{
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		try
		{
			mDbHelper.open();
			f.description = "";
			f.setFlag(new FlagValue(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED, false));
			f.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_ERROR, false));
			f.setFlag(new FlagValue(FileDb.FLAG_MASK_KEEP, false));
			f.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, false));
			f.setFlag(new FlagValue(FileDb.FLAG_MASK_DELETED, true));
			mDbHelper.createOrUpdateFile(f);
		}
		catch (Exception e) {}
		finally {mDbHelper.close();}		
	}

	/**
	 * Persists the pause, then interrupts the running task with stopped set, so taskFinished
	 * records no error if the task reports failure. Its file goes back to the end of the queue,
	 * ready to resume later.
	 */
	public void pauseDownloading()
	{
		paused = true;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("dl.paused", paused);
        editor.commit();
		if (this.currentDownload != null)
		{
			FileDb f = (FileDb)currentDownload.extraData.get(EXTRADATA_FILE);
			currentDownload.stopped = true;
			this.currentDownload.interrupt();
			queueFiles.add(f);
			currentDownload = null;
		}
		status = "Downloading paused";
		updateNotification();
		manageWIFILock();
	}

	/**
	 * Cancels and forgets the running task; if it then reports back as cancelled, taskFinished
	 * marks the file deleted and removes the destination file.
	 */
	public void cancelCurrentownload()
	{
		if (this.currentDownload != null)
		{
			this.currentDownload.cancel();
			currentDownload = null;
		}
		status = "Download cancelled";
		updateNotification();
		manageWIFILock();
	}

	/**
	 * Persists the resume, reloads queued rows without duplicates, then starts the next eligible
	 * file.
	 */
	public void resumeDownloading()
	{
		paused = false;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("dl.paused", paused);
        editor.commit();
		fillQueue();
		checkQueue();
	}
	
    /**
     * Set and cleared by mConnection; it may stay null, and DiskUtil receives it as is.
     */
    MediaPlayerService mpService;
    private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			 mpService = ((MediaPlayerService.MediaBinder)service).getService();
		}


		public void onServiceDisconnected(ComponentName className) {
			 mpService = null;
		}
	};

}

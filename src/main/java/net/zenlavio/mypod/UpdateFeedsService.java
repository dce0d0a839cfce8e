/*
 * Refreshes subscribed feeds one at a time. A start intent either supplies a list of feeds or
 * triggers a database scan for feeds whose update interval has passed, and startUpdating drains
 * the resulting queue. Each feed's XML is fetched by a DownloadTask whose listener parses it,
 * counts new entries, saves the feed, may fetch its image on a separate thread and may hand new
 * files to DownloadService. Both listener callbacks clear currentFeed and currentTask and post
 * back through startUpdHandler, so the next feed starts only after the previous one ends. When the
 * queue is empty, doSync may run a weekly sync and an auto-backup check, and updateNotification
 * shows the shared state in a single notification.
 */
package net.zenlavio.mypod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.dl.OnDownloadedListener;
import net.zenlavio.mypod.encrypt.Base64;
import net.zenlavio.mypod.rss.RSSFeed;
import net.zenlavio.mypod.rss.RSSUtil;
import net.zenlavio.mypod.util.BackupRestoreUtil;
import net.zenlavio.mypod.util.ConnectivityUtil;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.SyncUtil;
import net.zenlavio.mypod.util.ValidationUtil;

import org.zalneno.mypod.R;

public class UpdateFeedsService extends AbstractEWService {

    public static final String EXTRADATA_FILE = "";
    private static final int SYNC_INTVL_HRS = 168;
    /**
     * Feed whose XML is being downloaded or parsed; null when no feed is in progress, which
     * onEWStart uses to tell a live queue from a stale one.
     */
    FeedDb currentFeed = null;
    /**
     * Task fetching currentFeed's XML; updateNotification shows update progress only while this is
     * non-null, and cancelling sets its cancelled flag so the callbacks do not post the next feed.
     */
    DownloadTask currentTask = null;
    /**
     * Queue of feeds still waiting; startUpdating always takes index 0, so the order of this list
     * is the update order.
     */
    ArrayList<FeedDb> feedsToUpdate = new ArrayList<FeedDb>();
    NotificationManager mNotificationManager;
    FeedDbUtil fu = new FeedDbUtil();
    SyncUtil su = null;
    SharedPreferences settings;
    OnUpdatedListener onUpdatedListener;
    /**
     * Set from each start-update intent; when true the service stops itself at the end of doSync.
     */
    boolean stopAfter = false;
    /**
     * Set to true just before the sync call in doSync and back to false right after it.
     */
    boolean isSyncing;
    /**
     * Message for the error notification; reset on every start command and shown only when no task
     * or sync is active.
     */
    String error = null;

    /**
     * Callback fired by startUpdating when the queue runs out.
     */
    public interface OnUpdatedListener {

        /**
         * The only call shown passes null, because currentFeed is cleared just before it.
         */
        public void onUpdated(FeedDb f);

    }

    @Override
    public void onEWCreate() {

        try {

            // The same preferences file is reopened by onEWStart and doSync whenever settings is
            // null, as onEWDestroy leaves it.
            settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
            mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        } catch (Exception e) {
            Log.e("MyPOD", "UpdateFeedsService:onEWCreate:", e);
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);

    }

    @Override
    public IBinder onBind(Intent arg0) {

        // Every bind returns the same binder, so all clients reach this one service instance
        // through getService.
        return uBinder;

    }

    @Override
    public void onEWDestroy() {

        if (this.settings != null) {
            // Cleared here; onEWStart and doSync reload it when needed.
            settings = null;
        }

    }

    @Override
    public void onEWLowMemory() {

    }

    @Override
    public void onEWRebind(Intent intent) {
    }

    public class UpdateFeedsBinder extends Binder {

        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        UpdateFeedsService getService() {
            return UpdateFeedsService.this;
        }

    }
    private final IBinder uBinder = new UpdateFeedsBinder();

    @Override
    public void onEWStart(Intent intent, int startId) {

        // A null intent carries no action, so the start is ignored.
        if (intent == null) return;
        error = null;

        if (settings == null) {
            settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
        }

        //check if battery is charging

        if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {

            // Battery-changed broadcasts are sticky, so registering for them hands the current
            // battery state to BatteryInfoReceiver as soon as it is registered.
            BatteryInfoReceiver mBI = new BatteryInfoReceiver();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
            this.registerReceiver(mBI, mIntentFilter);

        } else {

            // A queue with no feed in progress is left over from a chain that stopped, for example
            // after a failed download with no network, so it is dropped before anything else is
            // decided.
            if (feedsToUpdate.size() > 0 && currentFeed == null) feedsToUpdate.clear();

            if ("com.mypod.intent.INTENT_CANCEL_UPDATE".equals(intent.getAction())) {

                //cancel any current downloads
                if (currentTask != null) currentTask.cancelled = true;

                //reset, clear & update
                currentFeed = null;
                // Clearing currentTask before updateNotification makes the notification fall
                // through to the sync, error or remove branch.
                currentTask = null;
                feedsToUpdate.clear();
                updateNotification();

                if (this.su != null && this.isSyncing) {
                    this.su.setCancelled(true);
                    this.su = null;
                }

            } else if ("com.mypod.intent.INTENT_START_UPDATE".equals(intent.getAction())) {

                // fromUser picks a toast instead of an error notification when there is no
                // network, and adds toasts about how many feeds were found.
                Boolean fromUser = false, allFeeds = false;

                if (intent.getBooleanExtra("stopAfter", false) == true) {
                    stopAfter = true;
                } else {
                    stopAfter = false;
                }

                Bundle extras = intent.getExtras();
                if (extras != null) {

                    fromUser = extras.getBoolean("fromUser");
                    allFeeds = extras.getBoolean("allFeeds");
                    // A feedList extra replaces the queue outright and starts it, skipping the
                    // storage, network and interval checks below.
                    ArrayList<FeedDb> feedsToUpdate = extras.getParcelableArrayList("feedList");

                    if (feedsToUpdate != null) {
                        this.feedsToUpdate = feedsToUpdate;
                        startUpdating();
                        return;
                    }
                }

                boolean sdMounted;

                // If DiskUtil cannot be loaded, the start is dropped without any notification.
                try {
                    //CHECK THE SD IS AVAILABLE
                    sdMounted = DiskUtil.sdMounted();
                } catch (NoClassDefFoundError e2) {
                    e2.printStackTrace();
                    return;
                }

                if (sdMounted == false) {
                    error = "Cannot update due to sdcard being mounted ...";
                    updateNotification();
                } else {

                    // Without a network, a user-started update gets a toast, while a background
                    // one leaves an error notification.
                    if (!ConnectivityUtil.isNetworkAvailable(this)) {
                        if (fromUser) {
                            Toast.makeText(this, "Update : No network connection.", 500).show();
                        } else {
                            error = "Cannot update, no network ...";
                            updateNotification();
                        }
                    } else {

                        //otherwise, all good ...
                        int maxUpd = settings.getInt("upd.max", -1);

                        // Only an empty queue triggers a scan; a non-empty queue here means a
                        // chain is already running, because stale queues were cleared above, so
                        // only the sync check runs.
                        if (feedsToUpdate.size() == 0) {

                                //CHECK FOR FEEDS TO UPDATE
                                FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
                                try {
                                    mDbHelper.open();
                                    Cursor c = mDbHelper.fetchAllFeeds();

                                    // Every feed row is visited in cursor order; html and stream
                                    // feeds are never queued.
                                    for (int i = 0; i < c.getCount(); i++) {
                                        c.moveToPosition(i);
                                        FeedDb feed = mDbHelper.fillFeed(c);

                                        if (!"html".equals(feed.type) && !"stream".equals(feed.type)) {

                                            int updInterval = feed.updInterval;
                                            // An interval of 0 is treated as 12 hours; a negative
                                            // interval is never due unless allFeeds is set.
                                            if (updInterval == 0) updInterval = 12;

                                            // A feed is due when its last update plus its interval
                                            // lies in the past. For example, 12 hours gives
                                            // 12*60*60*1000 = 43,200,000 ms, so a feed last
                                            // updated 13 hours ago is queued and one updated 11
                                            // hours ago is not.
                                            if (allFeeds || (updInterval > -1 && ((updInterval * 60 * 60 * 1000) + feed.updLast.getTime() < System.currentTimeMillis()))) {

                                                // A maxItems of 0 becomes -1 before queuing; a feed
                                                // with a null directory is never queued.
                                                if (feed.maxItems == 0) feed.maxItems = -1;
                                                if (feed.directory != null)
                                                    feedsToUpdate.add(feed);
                                            }
                                        } //else, its a html feed, ignore (it will have no downloads anyway)

                                        // upd.max caps the queue: -1 means no cap, and 3 stops the
                                        // scan once three feeds are queued. The check runs after
                                        // every row, skipped rows included.
                                        if (maxUpd != -1) {

                                            if (feedsToUpdate.size() >= maxUpd) {
                                                break;
                                            }

                                        }

                                    }

                                    c.close();

                                } catch (Exception e) {

                                    Log.d("MyPOD", "UpdateFeedsService.onEWStart:", e);

                                } finally {

                                    mDbHelper.close();

                                }

                            // commence the update
                            if (fromUser) {

                                if (feedsToUpdate.size() > 0)
                                    Toast.makeText(this, "Commencing update of (" + feedsToUpdate.size() + " feeds)", 500).show();
                                else
                                    Toast.makeText(this, "No feeds need updating", 500).show();
                            }

                            // The sync check runs either way: directly here, or from startUpdating
                            // once the queue drains.
                            if (feedsToUpdate.size() > 0) {
                                startUpdating();
                            } else {
                                 doSync();
                            }
                        } else {
                            doSync();
                        }
                    }

                }

            }

        }

    }

    public void startUpdating() {


        // Both callbacks end the same way. They clear currentFeed and currentTask and, unless the
        // task was cancelled or the network is gone, post startUpdRunnable so the next queued feed
        // starts in a later turn of the handler's loop.
        final OnDownloadedListener o = new OnDownloadedListener() {

            public void onDownloadFailed(DownloadTask dtsk) {

                // download failed
                if (currentFeed != null && (dtsk.statusCode == 1 || dtsk.statusCode == 3 || dtsk.statusCode == 7 || dtsk.statusCode == 2 || dtsk.statusCode == 6 || dtsk.statusCode > 200)) {

                    //flag the failure and set last updated
                    currentFeed.setFlag(new FlagValue(FeedDb.FLAG_MASK_UPDATE_PROB, true));
                    // Only the status codes listed above, or any code over 200, set the
                    // update-problem flag and stamp updLast, so such a feed is not due again until
                    // its interval passes; other failures leave the stored row as it was.
                    currentFeed.updLast = new Date();
                    FeedsDbAdapter mDbHelper = new FeedsDbAdapter(UpdateFeedsService.this);
                    try {
                        mDbHelper.open();
                        mDbHelper.createOrUpdateFeed(currentFeed);
                    } catch (Exception e) {
                        Log.d("MyPOD", "UpdateFeedsService.onDownloadFailed:", e);
                    } finally {
                        mDbHelper.close();
                    }

                }
                currentFeed = null;
                currentTask = null;

                //start the next shot, but with no network available its pointless
                if (!dtsk.cancelled && ConnectivityUtil.isNetworkAvailable(UpdateFeedsService.this))
                    startUpdHandler.post(startUpdRunnable);
            }

            public void onDownloaded(DownloadTask dtsk) {

                if (!dtsk.cancelled && currentFeed != null) {

                    try {

                        //download completed
                        RSSUtil ru = new RSSUtil();
                        ru.setMaxItems((int) currentFeed.maxItems);
                        ru.setFeed(new RSSFeed());
                        RSSFeed updFeed = ru.getFeed(dtsk.getDestination());

                        if (updFeed != null) {

                            // With the reverse-order flag, items are flipped before extraction, so
                            // every index below, including the new-entry count and the
                            // auto-download window, counts from the reversed end.
                            if (currentFeed.getFlag(FeedDb.FLAG_MASK_REVERSE_ORDER) && updFeed.getAllItems() != null)
                                Collections.reverse(updFeed.getAllItems());

                            //add all files in the feed
                            FeedDb updFeedDb = new FeedDb();
                            updFeedDb.extractFeed(updFeed);

                            // The newly parsed file list replaces the one on currentFeed;
                            // checkForDownloads later walks this list.
                            currentFeed.files = updFeedDb.files;

                            currentFeed.extractFeedHeaderData(updFeed);

                            //find out if site has been updated,
                            //and if so set the "newEntries" value
                            boolean set = false;
                            String latestURLUpdate = null;

                            // Items are walked from the top, looking for the stored latestURL. A
                            // match at index i means i entries come before it: a match at index 2
                            // gives newEntries 2 and sets HASNEW, while a match at index 0 gives 0
                            // and clears it.
                            for (int i = 0; i < updFeedDb.files.size(); i++) {

                                FileDb f = updFeedDb.files.get(i);

                                // latestURLUpdate ends up as the first non-blank remoteUrl, or
                                // link where an item has no remoteUrl, seen before the loop stops.
                                if (ValidationUtil.isBlank(latestURLUpdate))
                                    latestURLUpdate = f.remoteUrl;
                                if (ValidationUtil.isBlank(latestURLUpdate))
                                    latestURLUpdate = f.link;

                                //if this is the latest url loaded before,
                                //all the entries ahead of it are new,
                                //so the new entry count is its position
                                if (
                                        (f.remoteUrl != null && (f.remoteUrl.equals(currentFeed.latestURL)))
                                                ||
                                                (f.link != null && f.link.equals(currentFeed.latestURL))
                                ) {

                                    currentFeed.newEntries = i;
                                    currentFeed.setFlag(new FlagValue(FeedDb.FLAG_MASK_HASNEW, (i > 0)));
                                    set = true;
                                    break;

                                }

                            }

                            //the latest url is no longer in the feed
                            if (!set) {

                                // If a stored URL exists but is no longer in the feed, newEntries
                                // becomes -2 and HASNEW is set; with no stored URL it becomes -1
                                // and HASNEW is cleared.
                                if (currentFeed.latestURL != null && !"".equals(currentFeed.latestURL)) {

                                    currentFeed.newEntries = -2;
                                    currentFeed.setFlag(new FlagValue(FeedDb.FLAG_MASK_HASNEW, true));

                                } else {

                                    currentFeed.newEntries = -1;
                                    currentFeed.setFlag(new FlagValue(FeedDb.FLAG_MASK_HASNEW, false));

                                }

                            }
                            //set last updated
                            currentFeed.updLast = new Date();
                            // The URL picked in the loop is handed to setLatestURLUpdate, and a
                            // successful parse clears the update-problem flag.
                            currentFeed.setLatestURLUpdate(latestURLUpdate);
                            currentFeed.setFlag(new FlagValue(FeedDb.FLAG_MASK_UPDATE_PROB, false));

                            //check that the image still exists
                            File feedImg = null;

                            // If building the image path throws NullPointerException, feedImg
                            // stays null and the image check is skipped.
                            try {
                                feedImg = new File(fu.getFeedImgPath(currentFeed));
                            } catch (NullPointerException e) {
                            }

                            // The image is fetched only when a path could be built, no file exists
                            // there and the feed has an image URL.
                            if (feedImg != null && !feedImg.exists() && !ValidationUtil.isBlank(currentFeed.imgUrl)) {

                                //download the feed image
                                final FeedDb imgFeed = currentFeed;
                                // The image download runs on its own thread, so saving the feed
                                // and moving to the next one go ahead without it; the thread works
                                // on the same FeedDb object as currentFeed.
                                Thread imgDlThread = new Thread() {

                                    public void run() {

                                        FeedDb feed = imgFeed;
                                        File imgfile = new File(fu.getFeedImgPath(feed));

                                        try {

                                            Log.d("MyPOD", "getimg:" + feed.imgUrl);
                                            URL url = new URL(feed.imgUrl);
                                            URLConnection urlConn = url.openConnection();
                                            // Only connecting is limited to 10 seconds; no read
                                            // timeout is set here.
                                            urlConn.setConnectTimeout(10000);
                                            InputStream is = urlConn.getInputStream();
                                            FileOutputStream fos = new FileOutputStream(imgfile);
                                            byte[] b = new byte[1000];
                                            int bytesRead;

                                            // Copies in chunks of up to 1000 bytes until read
                                            // returns -1 at the end of the stream.
                                            while ((bytesRead = is.read(b, 0, 1000)) > -1) {
                                                fos.write(b, 0, bytesRead);
                                            }

                                            fos.flush();
                                            fos.close();
                                            is.close();


                                        } catch (MalformedURLException e) {

                                            // A malformed URL deletes any partial file and saves
                                            // the feed with an empty imgUrl, so the blank check
                                            // above fails for that object afterwards.
                                            e.printStackTrace();
                                            if (imgfile.exists()) imgfile.delete();
                                            FeedsDbAdapter mDbHelper = new FeedsDbAdapter(UpdateFeedsService.this);
                                            try {
                                                mDbHelper.open();
                                                feed.imgUrl = "";
                                                mDbHelper.createOrUpdateFeed(feed);
                                            } catch (Exception e2) {
                                                Log.d("MyPOD", "UpdateFeedsService.imgDlThread:", e);
                                            } finally {
                                                mDbHelper.close();
                                            }

                                        } catch (IOException e) {

                                            // Other I/O failures only remove the partial file and
                                            // keep imgUrl, so a later update can try again if the
                                            // file is still missing.
                                            e.printStackTrace();
                                            if (imgfile.exists()) imgfile.delete();

                                        }

                                    }

                                };

                                imgDlThread.start();

                            }

                            // The feed is saved before the download check, whether or not the
                            // image thread has finished.
                            FeedsDbAdapter mDbHelper = new FeedsDbAdapter(UpdateFeedsService.this);
                            try {
                                mDbHelper.open();
                                mDbHelper.createOrUpdateFeed(currentFeed);
                            } catch (Exception e) {

                                Log.d("MyPOD", "UpdateFeedsService.onDownloaded:", e);

                            } finally {

                                mDbHelper.close();

                            }

                            // Auto-downloads are considered only with a network and when the count
                            // is positive or the old latest URL vanished (-2); a count of 0 or -1
                            // skips them.
                            if (ConnectivityUtil.isNetworkAvailable(UpdateFeedsService.this)
                                    && (currentFeed.newEntries > 0 || currentFeed.newEntries == -2)) {
                                checkForDownloads(currentFeed);
                            }
                        }
                    } catch (NullPointerException n) {


                        // A NullPointerException anywhere in parsing or saving is logged with the
                        // feed title, and the chain still moves on below.
                        Log.d("MyPOD", "np" + (currentFeed != null ? currentFeed.title : null), n);
                    } catch (OutOfMemoryError m) {

                        // Running out of memory only requests a garbage collection; the remaining
                        // steps for this feed are skipped.
                        System.gc();

                    }
                }
                currentFeed = null;
                //start the next shot
                currentTask = null;
                // The next feed is started even if parsing threw, unless the task was cancelled or
                // the network is gone.
                if (!dtsk.cancelled && ConnectivityUtil.isNetworkAvailable(UpdateFeedsService.this)) startUpdHandler.post(startUpdRunnable);

            }

        };
        // The head of the queue becomes currentFeed; an empty queue ends the chain instead.
        if (feedsToUpdate.size() > 0) {

            currentFeed = feedsToUpdate.remove(0);
            String url1 = currentFeed.url;
            String title = currentFeed.title;
            String type = currentFeed.type;
            // The XML is saved as feed.xml in the feed's own directory, and onDownloaded parses
            // whatever dtsk.getDestination() returns.
            File destination = FeedDbUtil.getFeedDirectory(currentFeed);
            currentTask = new DownloadTask(url1, -1, title, type, destination, o, this);
            currentTask.setFileName("feed.xml");

            //add in extra data to the download task
            currentTask.extraData.put(UpdateFeedsService.EXTRADATA_FILE, currentFeed);
            // Attaches a label and a dump of the feed's fields to the task's extra error data.
            currentTask.addExtraErrorData("Updatefeedsservice");
            currentTask.addExtraErrorData("feed: url:" + currentFeed.url + "\ntitle:" + currentFeed.title + "\ndirectory:" + currentFeed.directory + "\nflags:" + currentFeed.flags + "\nremoteID:" + currentFeed.remoteID + "\nlink:" + currentFeed.link + "\ntype:" + currentFeed.type + "\nupdInterval:" + currentFeed.updInterval);

            // A Basic authorization header is added only for a non-empty username; its value is
            // the Base64 of username, colon and password, so a user "u" with password "p" sends
            // the encoding of "u:p".
            if (currentFeed.getUsername() != null && !"".equals(currentFeed.getUsername())) {

                currentTask.headers.put("Authorization", "Basic " + Base64.encodeBytes((currentFeed.getUsername() + ":" + currentFeed.getPassword()).getBytes()));

            }

            // The result comes back through listener o, which moves the chain on.
            currentTask.start();

        } else {

            currentFeed = null;
            currentTask = null;
            // currentFeed was cleared on the line above, so the listener receives null.
            if (onUpdatedListener != null) onUpdatedListener.onUpdated(currentFeed);
            //no feeds left, check whether a sync is due
            this.doSync();

        }

        // Runs after both branches, so the notification shows the new current feed or, once the
        // queue is done, whatever state doSync left.
        updateNotification();

    }

    private void doSync() {

        if (this.settings == null) {
            settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
        }
        // sync.enabled defaults to true, so syncing stays on unless the preference says otherwise.
        if (settings.getBoolean("sync.enabled", true)) {
            //synchronize with webservice
            long lastUpdTime = settings.getLong("sync.last", 0);
            // A sync runs when more than WEEK_IN_MILLIS (7*24*60*60*1000 = 604,800,000 ms) has
            // passed since sync.last; sync.last defaults to 0, so with no stored time the first
            // call syncs.
            if (System.currentTimeMillis() - lastUpdTime > DateUtils.WEEK_IN_MILLIS) {

                this.isSyncing = true;
                this.su = new SyncUtil(this);
                this.su.doSync();
                this.isSyncing = false;

            }
        }
        // The auto-backup check and the optional stop run whether or not a sync happened.
        BackupRestoreUtil.checkAutoBackup(this);
        // stopAfter comes from the most recent start-update intent.
        if (this.stopAfter) this.stopSelf();
    }

    private void updateNotification() {


        // One of three notifications is shown under id 3, in this order of priority: update
        // progress while a task exists, then sync, then error; when none applies, the notification
        // is removed.
        if (currentTask != null) {

            Notification notification = new Notification(R.drawable.butt_refresh_on_32, "Updating feeds", System.currentTimeMillis());

            // layout
            RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.update_notification);
            notification.contentView = contentView;

            //progress
            contentView.setTextViewText(R.id.updn_dlnumber, feedsToUpdate.size() + " feeds to go ...");
            // currentFeed is set together with currentTask in startUpdating, so the title is
            // available in this branch.
            contentView.setTextViewText(R.id.updn_dlstatus, "Feed: " + currentFeed.title);

            makeWhite(contentView);

            // The PendingIntent to launch our activity if the user selects this download notification
            Intent notificationIntent = new Intent(this, WelcomeActivity.class);
            // SINGLE_TOP reuses WelcomeActivity if it is already on top instead of stacking a new
            // copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentIntent = contentIntent;
            // Reusing id 3 replaces any earlier update, sync or error notification.
            mNotificationManager.notify(3, notification);

        } else if (isSyncing) {

            Notification notification = new Notification(R.drawable.butt_refresh_on_32, "Synchronising", System.currentTimeMillis());

            // layout
            RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.update_notification);
            notification.contentView = contentView;

            //progress
            contentView.setTextViewText(R.id.updn_dlnumber, "Synchronizing ...");
            contentView.setTextViewText(R.id.updn_dlstatus, "");
            makeWhite(contentView);

            // The PendingIntent to launch our activity if the user selects this download notification
            Intent notificationIntent = new Intent(this, WelcomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentIntent = contentIntent;
            mNotificationManager.notify(3, notification);

        } else if (error != null) {

            Notification notification = new Notification(R.drawable.butt_refresh_on_32, "Error", System.currentTimeMillis());

            // layout
            RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.update_notification);
            notification.contentView = contentView;

            //progress
            contentView.setTextViewText(R.id.updn_dlnumber, "Error :( !!");
            contentView.setTextViewText(R.id.updn_dlstatus, error);
            makeWhite(contentView);

            // The PendingIntent to launch our activity if the user selects this download notification
            Intent notificationIntent = new Intent(this, WelcomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentIntent = contentIntent;
            mNotificationManager.notify(3, notification);

        } else {

            mNotificationManager.cancel(3);
        }

    }

    private void makeWhite(RemoteViews contentView) {

        // Only on SDK levels above 10 are the three text views set to opaque white.
        if (ValidationUtil.getSDK() > 10) {

            contentView.setTextColor(R.id.dln_dlfile, 0xFFFFFFFF);
            contentView.setTextColor(R.id.updn_dlnumber, 0xFFFFFFFF);
            contentView.setTextColor(R.id.updn_dlstatus, 0xFFFFFFFF);

        }

    }

    /**
     * Created during field initialisation, so it posts to the loop of the thread that constructs
     * the service.
     */
    Handler startUpdHandler = new Handler();
    /**
     * Posting this instead of calling startUpdating directly lets the listener callback return
     * before the next feed starts.
     */
    Runnable startUpdRunnable = new Runnable() {

        public void run() {

            startUpdating();

        }
    };

    /**
     * Queues auto-downloads only for feeds with DLAUTO set, and only from the top of the file
     * list.
     */
    private void checkForDownloads(FeedDb currentFeed) {

        if (currentFeed.getFlag(FeedDb.FLAG_MASK_DLAUTO) == true) {

            FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
            try {

                mDbHelper.open();
                // The window is the first numKeep items, or the first 5 when numKeep is -1, never
                // past the end of the list. For example, numKeep 3 checks items 0 to 2, while
                // numKeep 0 checks none.
                for (int i = 0; (i < currentFeed.numKeep || (currentFeed.numKeep == -1 && i < 5)) && i < currentFeed.files.size(); i++) {

                    FileDb f = currentFeed.files.get(i);

                    // Items without a remote URL have nothing to fetch, but they still use up a
                    // slot in the window.
                    if (f.remoteUrl == null || "".equals(f.remoteUrl)) {
                        //nothing to download
                        continue;
                    }

                    FileDb checkFile = mDbHelper.checkFilePresent(f);

                    // A file is queued when the database does not know it, or when it has none of
                    // the downloaded, deleted or queued flags, so a file already marked deleted is
                    // not fetched again.
                    if (checkFile == null || (checkFile.getFlag(FileDb.FLAG_MASK_DOWNLOADED) == false && checkFile.getFlag(FileDb.FLAG_MASK_DELETED) == false && checkFile.getFlag(FileDb.FLAG_MASK_QUEUED) == false)) {

                        //file not present, or none of its download flags set
                        Intent itemintent = new Intent(UpdateFeedsService.this, DownloadService.class);
                        itemintent.setAction("com.mypod.intent.DOWNLOADFILE");
                        Bundle b = new Bundle();
                        FeedDbUtil fu = new FeedDbUtil();
                        // Each item is stamped with its feed id, feed title and target directory
                        // before it is sent.
                        f.feedId = currentFeed.id;
                        f.setFeedTitle(currentFeed.title);
                        f.path = fu.getFeedDirectory(currentFeed).getAbsolutePath();
                        // Marked as queued and auto-downloaded, and the feed's power and Wi-Fi
                        // requirements are copied onto the file's own flags.
                        f.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, true));
                        f.setFlag(new FlagValue(FileDb.FLAG_MASK_AUTODOWNLOADED, true));
                        f.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_POWER, currentFeed.getFlag(FeedDb.FLAG_MASK_DLPWRCHK)));
                        f.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_WIFI, currentFeed.getFlag(FeedDb.FLAG_MASK_DLWIFICHK)));
                        b.putParcelable("file", f);
                        itemintent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
                        // Each file goes to DownloadService as a separate start command, with the
                        // file in a bundle stored under the action name.
                        startService(itemintent);

                    }  // else already downloaded or is downloading
                }
            } catch (Exception e) {

                Log.d("MyPOD", "UpdateFeedsService.checkForDownloads:", e);

            } finally {

                mDbHelper.close();

            }

        }

    }

}

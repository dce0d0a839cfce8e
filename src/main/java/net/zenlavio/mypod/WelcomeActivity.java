/*
 * Home screen of the podcast app. On creation it starts the download, media player and feed update
 * services, sets their alarms, prepares the download folders and first-run data, and wires each
 * row either to open another activity or to trigger an action. A Timer-driven UpdateTask is
 * started on resume and cancelled on pause. Every two seconds it binds any service whose field is
 * still null (requested through the start*Semaphore flags that updateUI sets), copies player state
 * into two MPInfoBean fields, and posts a UiUpdater to the UI thread. updateUI then rewrites each
 * row's description from database counts and the bound services; the three ServiceConnection
 * objects fill or clear the service fields, and onEWStop unbinds them.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWFocusChangeListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.util.BackupRestoreUtil;
import net.zenlavio.mypod.util.ConnectivityUtil;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.DownloadOPMLs;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.MediaUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

public class WelcomeActivity extends AbstractEWActivity {
    /**
     * Dialog ids passed to showDialog and matched in onEWCreateDialog; only DIALOG_RESTORE is
     * shown from this class, by initialise when a backup file exists.
     */
    private static final int DIALOG_DL_OPML = 3;
    private static final int DIALOG_RESTORE = 8;
    static final String messagesVer = "0.995.6Beta";
    
    /**
     * Held statically so the battery receiver is created and registered on the application context
     * at most once per process, however often this activity is created.
     */
    static BatteryInfoReceiver mBI = null;
    /**
     * Each row is {feed URL, title}. makeDefaultFeeds reads only column 0 and creates one feed per
     * row on the first run, when no backup file exists.
     */
    static final String[][] defaultURLS = new String[][]{
        new String[]{"http://leoville.tv/podcasts/twit.xml","This week in Tech"},
        new String[]{"http://feeds.feedburner.com/tedtalks_video","TED Talks"},
        new String[]{"http://www.theonion.com/content/feeds/radionews","The Onion"}
    };
    static int defURLNum = 0;
    /**
     * Copy of the "player.bg.enabled" preference, refreshed in onEWStart. When false, updateUI
     * hides the background-player line and drops the "FG:"/"BG:" prefixes.
     */
    private boolean bgEnabled;
    
    KeyUtil ku = new KeyUtil();
    
    @Override
    protected void onEWCreate(Bundle savedInstanceState) {
        // The unlock key is checked again in onEWStart, onEWResume and onEWRestart. The last two
        // follow it with checkUnlockedState, which hides or shows the upgrade row from
        // Globals.unlocked.
        ku.checkForUnlockKey(this);

        tu = new TitleBarUtil(this);
        tu.intitlaise(R.layout.welcome); 
        // The same preferences file is opened again inside initialise, and the "upd.auto" value
        // read a few lines below may have been written there on the first run.
        settings = getSharedPreferences("com.mypod.intent.PREFERENCES",0);
        // The services are started, not just bound, so they keep running after onEWStop unbinds
        // them; binding happens later in onEWStart and from UpdateTask.
        startService(new Intent(this,DownloadService.class));
        startService(new Intent(this,MediaPlayerService.class));
        startService(new Intent(this,UpdateFeedsService.class));
        
        
        if(mBI==null){
            mBI = new BatteryInfoReceiver();

            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            getApplicationContext().registerReceiver(mBI, mIntentFilter);
        }
        // The download alarm is always set. The feed update alarm follows "upd.auto", which
        // defaults to true here and is written as true on the first run by initialise.
        DownloadAlarmReceiver.setAlarm(this);
        if(settings.getBoolean("upd.auto",true)){
            UpdateFeedsAlarmReceiver.setAlarm(this);
        }else{
            UpdateFeedsAlarmReceiver.cancelAlarm(this);
        }
        // Runs before the views are wired and touches disk and the database on the UI thread; on
        // the first run it may call showDialog for the restore prompt.
        initialise();

        // This instance is kept in a field, while UpdateTask posts a freshly built UiUpdater on
        // each tick.
        uiUpdater = new UiUpdater(this);
        // Created before any timer tick, since updInfo writes into these beans and updateUI reads
        // fgInfo and bgInfo once mpService is bound.
        bgInfo = new MPInfoBean();
        fgInfo = new MPInfoBean();
        
        // One listener is shared by every row: a focused row, as with D-pad or trackball
        // navigation, gets the selection background and an unfocused one the plain header
        // background.
        View.OnFocusChangeListener focusChangeListener = new OnEWFocusChangeListener(this){
			@Override
			public void doFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					v.setBackgroundResource(R.drawable.bg_listsel);
				}else{
					v.setBackgroundResource(R.drawable.bg_header);
				}
			}
		};

        RelativeLayout feedsCtnr = (RelativeLayout)findViewById(R.id.wel_feeds_ctnr);
        // The row's icon and arrow buttons forward their clicks to the container, so touching
        // either one acts like touching the row itself.
        setFwdBut(new int[]{R.id.wel_feeds_img,R.id.wel_feeds_fwd_but}, R.id.wel_feeds_ctnr);
        StdButton feedsButImg = (StdButton)findViewById(R.id.wel_feeds_img);
        feedsButImg.setSquare(true);
        feedsButImg.setTimeout(1000);
        feedsDesc = (TextView)findViewById(R.id.wel_feeds_desc);
        feedsCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				// The pressed background stays until resetBackgrounds runs, which happens on
				// resume or restart when the user returns from the opened activity.
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,ViewFeedsActivity.class);
                startActivity(itemintent);
			}
		});
        feedsCtnr.setOnFocusChangeListener(focusChangeListener);
        
        RelativeLayout filesCtnr = (RelativeLayout)findViewById(R.id.wel_files_ctnr);
        setFwdBut(new int[]{R.id.wel_files_img,R.id.wel_files_fwd_but}, R.id.wel_files_ctnr);
        filesDesc = (TextView)findViewById(R.id.wel_files_desc);
        
        filesCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,SelectFileActivity.class);
                // SelectFileActivity gets this action plus an empty bundle stored under the same
                // key; no options are passed from here.
                itemintent.setAction("com.mypod.intent.SELECT_FILE");
                Bundle b = new Bundle();
                itemintent.putExtra("com.mypod.intent.SELECT_FILE", b);
                startActivity(itemintent);
			}
		});
        filesCtnr.setOnFocusChangeListener(focusChangeListener);
        
        RelativeLayout dlCtnr = (RelativeLayout)findViewById(R.id.wel_queue_ctnr);
        setFwdBut(new int[]{R.id.wel_queue_img,R.id.wel_queue_fwd_but}, R.id.wel_queue_ctnr);
        dlDesc = (TextView)findViewById(R.id.wel_queue_desc);
        dlCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,DownloadActivity.class);
                startActivity(itemintent);
			}
		});
        dlCtnr.setOnFocusChangeListener(focusChangeListener);
        
        RelativeLayout addCtnr = (RelativeLayout)findViewById(R.id.wel_add_ctnr);
        setFwdBut(new int[]{R.id.wel_add_img,R.id.wel_add_fwd_but}, R.id.wel_add_ctnr);
        addCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,FeedFinderActivity.class);
                startActivity(itemintent);
			}
		});
        addCtnr.setOnFocusChangeListener(focusChangeListener);

        RelativeLayout payCtnr = (RelativeLayout)findViewById(R.id.wel_upgrade_ctnr);
        setFwdBut(new int[]{R.id.wel_upgrade_img,R.id.wel_upgrade_fwd_but}, R.id.wel_upgrade_ctnr);
        payCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
    			Intent i = new Intent(WelcomeActivity.this,GetPaidActivity.class);
    			i.setAction(Intent.ACTION_VIEW);
    			startActivity(i);
			}
		});
        payCtnr.setOnFocusChangeListener(focusChangeListener);

        RelativeLayout playCtnr = (RelativeLayout)findViewById(R.id.wel_player_ctnr);
        setFwdBut(new int[]{R.id.wel_player_img,R.id.wel_player_fwd_but}, R.id.wel_player_ctnr);
        plfDesc = (TextView)findViewById(R.id.wel_player_desc_fg);
        plbDesc = (TextView)findViewById(R.id.wel_player_desc_bg);

        playCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,MediaPlayerActivity.class);
                // INTENT_CONTINUE is the only thing sent to the player screen from this row; no
                // file is passed.
                itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
                startActivity(itemintent);
			}
		});      
        playCtnr.setOnFocusChangeListener(focusChangeListener);
        
        RelativeLayout plCtnr = (RelativeLayout)findViewById(R.id.wel_playlist_ctnr);
        setFwdBut(new int[]{R.id.wel_playlist_img,R.id.wel_playlist_fwd_but}, R.id.wel_playlist_ctnr);
        playlistDesc = (TextView)findViewById(R.id.wel_playlist_desc);
        plCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,PlayListActivity.class);
                startActivity(itemintent);
			}
		});
        plCtnr.setOnFocusChangeListener(focusChangeListener);
        

        RelativeLayout prefCtnr = (RelativeLayout)findViewById(R.id.wel_prefs_ctnr);
        setFwdBut(new int[]{R.id.wel_prefs_img,R.id.wel_prefs_fwd_but}, R.id.wel_prefs_ctnr);
        prefCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                Intent itemintent = new Intent(WelcomeActivity.this,PreferencesActivity.class);
                startActivity(itemintent);
			}
		});
        prefCtnr.setOnFocusChangeListener(focusChangeListener);
        
        RelativeLayout helpCtnr = (RelativeLayout)findViewById(R.id.wel_help_ctnr);        
        setFwdBut(new int[]{R.id.wel_help_img,R.id.wel_help_fwd_but}, R.id.wel_help_ctnr);
        helpCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
				// Help opens a dialog rather than an activity, so onEWResume will not run to clear
				// the pressed look; resetBG is posted to clear it half a second later instead.
				helpDialog.showHelp(Globals.HELP_LINK_INDEX);
		        generalHandler.postDelayed(resetBG, 500);
			}
		});

        // A long press on the help row opens the recent-changes page instead of the index page;
        // returning true consumes it so no normal click follows.
        helpCtnr.setOnLongClickListener(new OnEWLongClickListener(this) {
        	@Override
        	public boolean doLongClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
				helpDialog.showHelp(Globals.HELP_LINK_RECENT);
		        generalHandler.postDelayed(resetBG, 500);
				return true;
			}
		});
        helpCtnr.setOnFocusChangeListener(focusChangeListener);

        RelativeLayout updCtnr = (RelativeLayout)findViewById(R.id.wel_upd_ctnr);
        updDesc = (TextView)findViewById(R.id.wel_upd_desc);
        // One click toggles. If the update service reports a feed in progress, it is asked to
        // cancel; otherwise it is asked to start an update flagged "fromUser". With no bound
        // service yet, only a retry toast is shown.
        updCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                // Makes every later updateUI call (at most two seconds away via the timer) clear
                // the pressed background, since no activity is opened here whose return would do
                // it.
                resetBg = true;
                if(updateFeedsService!=null){
                	if(updateFeedsService.currentFeed!=null){
                		Intent intent = new Intent(WelcomeActivity.this,UpdateFeedsService.class);
                		intent.setAction("com.mypod.intent.INTENT_CANCEL_UPDATE");
                		startService(intent);
                        Toast.makeText(WelcomeActivity.this,"Updating feeds cancelled", 500).show();
                	}else{
	                    Intent itemintent = new Intent(WelcomeActivity.this,UpdateFeedsService.class);
	                    itemintent.setAction("com.mypod.intent.INTENT_START_UPDATE");
	                    itemintent.putExtra("fromUser", true);
	                    startService(itemintent);
	                    Toast.makeText(WelcomeActivity.this,"Commencing feed update", 500).show();
	                }
                }else{
                    Toast.makeText(WelcomeActivity.this,"Try again in a moment ...", 500).show();
                }
			}
		});
        updCtnr.setOnFocusChangeListener(focusChangeListener);
        // A long press also sets "allFeeds", but only when no feed is currently updating; unlike
        // the click, it never cancels a running update.
        updCtnr.setOnLongClickListener(new OnEWLongClickListener(this) {
        	@Override
        	public boolean doLongClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
                resetBg = true;
                if(updateFeedsService!=null){
                	if(updateFeedsService.currentFeed==null){
	                    Intent itemintent = new Intent(WelcomeActivity.this,UpdateFeedsService.class);
	                    itemintent.setAction("com.mypod.intent.INTENT_START_UPDATE");
	                    itemintent.putExtra("fromUser", true);
	                    itemintent.putExtra("allFeeds", true);
	                    startService(itemintent);
	                    Toast.makeText(WelcomeActivity.this,"Updating all feeds ...", 500).show();
	                }else{
	                    Toast.makeText(WelcomeActivity.this,"Already updating - click to cancel.", 500).show();
	                }
                }else{
                    Toast.makeText(WelcomeActivity.this,"Try again in a moment ...", 500).show();
                }
				return true;
			}
		});
        StdButton updHelp = (StdButton)findViewById(R.id.wel_upd_help_but);
        updHelp.setOnClickListener(new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
				helpDialog.showHelp(Globals.HELP_LINK_UPDATES);
			}
		});
        
        RelativeLayout newsCtnr = (RelativeLayout)findViewById(R.id.wel_news_ctnr);
        setFwdBut(new int[]{R.id.wel_news_img,R.id.wel_news_fwd_but}, R.id.wel_news_ctnr);
        newsCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
				helpDialog.showHelp(Globals.HELP_LINK_RECENT);
		        generalHandler.postDelayed(resetBG, 500);
			}
		});
        newsCtnr.setOnFocusChangeListener(focusChangeListener);

        RelativeLayout helpvidCtnr = (RelativeLayout)findViewById(R.id.wel_helpvid_ctnr);
        setFwdBut(new int[]{R.id.wel_helpvid_img}, R.id.wel_helpvid_ctnr);
        // What happens depends on the getting-started video's database record. If there is no
        // record, the video is queued for download under the help feed. If it is deleted and
        // neither queued nor downloaded, it is queued again. If it is queued but not downloaded, a
        // toast explains the wait or the missing connection. Otherwise it is played through the
        // bound media player service.
        helpvidCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
				FileDb file = new FileDb();
				file.remoteUrl = "http://www.podapp.example/videos/mypod_get_started_vid_320x480_r.mp4";
				file.title = "Getting started video";
				file.description = "Getting started with MyPOD";
				file.link = "http://www.podapp.example";
				file.type = "video/mp4";

                // The adapter is opened here and closed in finally on every path. Any exception in
                // between is swallowed silently, so a failure shows no toast.
                FeedsDbAdapter mDbHelper = new FeedsDbAdapter(WelcomeActivity.this);
                try{
                	mDbHelper.open();
    				FileDb checkFilePresent = mDbHelper.checkFilePresent(file);
    				if(checkFilePresent!=null){
    					Log.d("MyPOD", checkFilePresent.getFlag(FileDb.FLAG_MASK_DELETED) + ":" + checkFilePresent.getFlag(FileDb.FLAG_MASK_QUEUED) + ":" + checkFilePresent.getFlag(FileDb.FLAG_MASK_DOWNLOADED));
    				}
                    if(checkFilePresent==null){
			            // The video record needs a feed id, so the help feed is created on demand
			            // if first-run setup did not leave one.
			            FeedDb helpFeed = getHelpFeed();
			            if(helpFeed==null){
							makeHelpFeed();
							helpFeed = getHelpFeed();
			            }
						file.feedId = helpFeed.id;
				        Intent itemintent = new Intent(WelcomeActivity.this,DownloadService.class);
                        itemintent.setAction("com.mypod.intent.DOWNLOADFILE");
		                Bundle b = new Bundle();
		                FileDbUtil fdbu = new FileDbUtil();
		                // Path and name are assigned before the queued flag is set and the record
		                // is parcelled, so DownloadService receives the complete record in the
		                // bundle under "file".
		                fdbu.setFilePathAndName(file, mDbHelper);
		                file.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, true));
                        b.putParcelable("file", file);
                        itemintent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
                        startService(itemintent);
                        Toast.makeText(WelcomeActivity.this,"Help video will be downloaded - it should only take a few minutes (the red notification icon will disappear)", 1000).show();
                    }else if(checkFilePresent.getFlag(FileDb.FLAG_MASK_DELETED) && !checkFilePresent.getFlag(FileDb.FLAG_MASK_QUEUED) && !checkFilePresent.getFlag(FileDb.FLAG_MASK_DOWNLOADED)){
				        Intent itemintent = new Intent(WelcomeActivity.this,DownloadService.class);
                        itemintent.setAction("com.mypod.intent.DOWNLOADFILE");
                		Bundle b = new Bundle();
		                FileDbUtil fdbu = new FileDbUtil();
		                // Uses the record already in the database rather than the freshly built
		                // one, so its stored fields, such as its feed id, go with the download
		                // request.
		                fdbu.setFilePathAndName(checkFilePresent, mDbHelper);
		                checkFilePresent.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED, true));
		                b.putParcelable("file", checkFilePresent);
		                itemintent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
			            startService(itemintent);
			            Toast.makeText(WelcomeActivity.this, "Help video will be re-downloaded - it should only take a few minutes (the red notification icon will disappear)", 1000).show();
                    }else if(checkFilePresent.getFlag(FileDb.FLAG_MASK_QUEUED) && !checkFilePresent.getFlag(FileDb.FLAG_MASK_DOWNLOADED)){
	                    // ConnectivityUtil only chooses which message to show; nothing is queued
	                    // again in this branch.
	                    if(ConnectivityUtil.isNetworkAvailable(WelcomeActivity.this)){
	                        Toast.makeText(WelcomeActivity.this,"Help video is still downloading - wait till the red notification icon dissappears", 1000).show();
                    	}else{
	                        Toast.makeText(WelcomeActivity.this,"Looks like your internet connection isn't available, please restore it to download the video.", 1000).show();
	                    }
                    }else{
                        // Reached when the record is downloaded, or when it is not deleted, not
                        // queued and not downloaded; the first two branches take every other
                        // combination.
                        MediaUtil.playVideo(checkFilePresent,mpService,WelcomeActivity.this);
                        Toast.makeText(WelcomeActivity.this,"The help video will play now ...", 1000).show();
                    }
                }catch(Exception e){
                }finally{
                    mDbHelper.close();
                }
			
			}
        });
        helpvidCtnr.setOnFocusChangeListener(focusChangeListener);
        //check prefs to see if we should show
        helpvidCtnr.setVisibility(settings.getBoolean("help.hideVideo", false)?View.GONE:View.VISIBLE);
        
        
        RelativeLayout wsCtnr = (RelativeLayout)findViewById(R.id.wel_ws_ctnr);        
        wsCtnr.setOnClickListener(new OnEWClickListener(this) {
        	@Override
			public void doClick(View v) {
				v.setBackgroundResource(R.drawable.bg_listclick);
		        Intent myIntent = new Intent(WelcomeActivity.this,WebServiceActivity.class);
		        startActivity(myIntent);
			}
		});
        setFwdBut(new int[]{R.id.wel_ws_img,R.id.wel_ws_fwd_but}, R.id.wel_ws_ctnr);
        wsCtnr.setOnFocusChangeListener(focusChangeListener);
        
		// The root container is both the view whose gestures are watched and the transition
		// target; onEWKeyDown also calls invokeTransition for the back key.
		bgl = new BackGestureListener(this,
				findViewById(R.id.wel_ctnr),
				findViewById(R.id.wel_ctnr));
		// Must exist before checkForMessages on the next line, which may show it; the click
		// listeners above use it only later, when a row is tapped.
		helpDialog = new HelpDialog(this, -1,Globals.HELP_LINK_INDEX, null);
		checkForMessages(settings);
	}
    
	/**
	 * forwards clicks on the given buttons to the target view
	 * @param but buttons
	 * @param tgt target 
	 */
	private void setFwdBut(int but[],int tgt){
		// Resolved once, so every button in the array shares one listener whose performClick runs
		// the target's own click listener.
		final View tgtView = findViewById(tgt);
		OnEWClickListener l = new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				tgtView.performClick();
			}
		};
		for(int i:but){
	        // Each id in the array must name a StdButton in the layout; the cast fails otherwise.
	        final StdButton wsFwdBut = (StdButton)findViewById(i);
	        wsFwdBut.setActReturnVal(true);
	        wsFwdBut.setOnClickListener(l);
		}
	}
    
     /**
      * Restores the header background on every row container and clears the background of three
      * arrow buttons. Called on resume and restart, by the delayed resetBG runnable, and from
      * updateUI while resetBg is set.
      */
     private void resetBackgrounds(){
    	RelativeLayout feedsCtnr = (RelativeLayout)findViewById(R.id.wel_feeds_ctnr);
        feedsCtnr.setBackgroundResource(R.drawable.bg_header);
        ImageView feedsBut = (ImageView)findViewById(R.id.wel_feeds_fwd_but);
        feedsBut.setBackgroundResource(0);
        
        RelativeLayout filesCtnr = (RelativeLayout)findViewById(R.id.wel_files_ctnr);
        filesCtnr.setBackgroundResource(R.drawable.bg_header);
        
        RelativeLayout dlCtnr = (RelativeLayout)findViewById(R.id.wel_queue_ctnr);
        dlCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout addCtnr = (RelativeLayout)findViewById(R.id.wel_add_ctnr);
        addCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout payCtnr = (RelativeLayout)findViewById(R.id.wel_upgrade_ctnr);
        payCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout playCtnr = (RelativeLayout)findViewById(R.id.wel_player_ctnr);
        playCtnr.setBackgroundResource(R.drawable.bg_header);
        ImageView playBut = (ImageView)findViewById(R.id.wel_player_fwd_but);
        playBut.setBackgroundResource(0);
        
        RelativeLayout plCtnr = (RelativeLayout)findViewById(R.id.wel_playlist_ctnr);
        plCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout prefCtnr = (RelativeLayout)findViewById(R.id.wel_prefs_ctnr);
        prefCtnr.setBackgroundResource(R.drawable.bg_header);
        ImageView prefBut = (ImageView)findViewById(R.id.wel_prefs_fwd_but);
        prefBut.setBackgroundResource(0);

        RelativeLayout helpCtnr = (RelativeLayout)findViewById(R.id.wel_help_ctnr);        
        helpCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout updCtnr = (RelativeLayout)findViewById(R.id.wel_upd_ctnr);
        updCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout newsCtnr = (RelativeLayout)findViewById(R.id.wel_news_ctnr);
        newsCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout wsCtnr = (RelativeLayout)findViewById(R.id.wel_ws_ctnr);        
        wsCtnr.setBackgroundResource(R.drawable.bg_header);

        RelativeLayout hvCtnr = (RelativeLayout)findViewById(R.id.wel_helpvid_ctnr);        
        hvCtnr.setBackgroundResource(R.drawable.bg_header);

    }

	@Override
	protected void onEWPause() {
		// Stops the two-second refresh while the activity is not in the foreground; onEWResume
		// starts it again.
		cancelTimer();
	}
	 
    @Override
    protected void onEWRestart() {
        // startTimer does nothing when a timer already exists, so the onEWResume that follows a
        // restart does not start a second one.
        startTimer();
        resetBackgrounds();
        ku.checkForUnlockKey(this);
        checkUnlockedState();
    }
    
    
	@Override
	protected void onEWResume() {
        startTimer();
        resetBackgrounds();
        ku.checkForUnlockKey(this);
        checkUnlockedState();

	}
    /**
     * Runs every 2000 ms on the Timer's background thread. It performs the binds that updateUI
     * requested through the semaphores and copies player state, then hands all view work to the UI
     * thread, since views may only be touched there.
     */
    private class UpdateTask extends TimerTask{
        public void run() {
            if(startUpdSemaphore){
                // The semaphore is cleared even if the service turned out to be bound already, so
                // each request from updateUI leads to at most one bind attempt.
                if(updateFeedsService==null){
                    Intent intentBind = new Intent(WelcomeActivity.this, UpdateFeedsService.class);
                    startService(intentBind);
                    // Flag 0 means the bind does not create the service itself; the startService
                    // call just before it does that.
                    bindService(intentBind, updateConnection, 0);
                }
                startUpdSemaphore = false;
            }
            if(startDLSemaphore){
                if(downloadService==null){
                    Intent intentBind = new Intent(WelcomeActivity.this, DownloadService.class);
                    startService(intentBind);
                    bindService(intentBind, dlConnection, 0);
                }
                startDLSemaphore = false;
            }
            // updInfo reads the player on this background thread, and updateUI later reads the
            // copied beans on the UI thread.
            updInfo();
            runOnUiThread(new UiUpdater(WelcomeActivity.this));
        }
    }

    /**
     * Sets the window title and keeps the upgrade row visible and focusable only while
     * Globals.unlocked is false; otherwise the row is removed from the layout and from focus
     * order.
     */
    private void checkUnlockedState(){
        setTitle(Globals.TITLE + " - Home");
    	RelativeLayout payCtnr = (RelativeLayout)findViewById(R.id.wel_upgrade_ctnr);

    	if(Globals.unlocked){
    		payCtnr.setFocusable(false);
    		payCtnr.setVisibility(View.GONE);
    	}else{
    		payCtnr.setFocusable(true);
    		payCtnr.setVisibility(View.VISIBLE);
    	}
    }
    
	@Override
	protected void onEWStart() {

        // Only this call passes the extra flag; the checks in onEWCreate, onEWResume and
        // onEWRestart use the one-argument form.
        ku.checkForUnlockKey(this,true);
        tu.setTitle("Home");
        tu.resetButtons();

    	adsDisplayer.showAdsIfNessecary(this,R.id.wel_ctnr,R.id.wel_scroll);

        tu.setButtonOn(2,true);
        tu.onStart();
		try{
			// Both a missing string resource and a NoClassDefFoundError from DiskUtil are only
			// logged, so the disk check can never abort onEWStart.
			if(!DiskUtil.sdMounted()){
	            Toast.makeText(this,R.string.the_sd_card_is_not_mounted,2500).show();
			}else{
				Long freeSpace = DiskUtil.getFreeSpace();
				// A null from getFreeSpace skips the warning; otherwise any value below 1, in
				// DiskUtil's unit, counts as a full card.
				if(freeSpace!=null && freeSpace<1){
		            Toast.makeText(this,R.string.the_sd_card_is_full,2500).show();
				}
			}
		}catch(Resources.NotFoundException e){
			Log.d("MyPOD","DiskUtil error:NotFoundException",e);
		}catch(NoClassDefFoundError e){
			Log.d("MyPOD","DiskUtil error:NoClassDefFoundError",e);
		}
         // The download service is started and bound here; the update and media services are only
         // bound, relying on the startService calls in onEWCreate. Each bind is skipped when its
         // field is already set.
         if(downloadService==null){
             Intent intentBind = new Intent(this, DownloadService.class);
             startService(intentBind);
             bindService(intentBind, dlConnection, 0);
         }
         if(updateFeedsService==null){
             Intent intentBind = new Intent(this, UpdateFeedsService.class);
             bindService(intentBind, updateConnection, 0);
         }
         if(mpService==null){
             Intent intentBind = new Intent(this, MediaPlayerService.class);
             bindService(intentBind, medConnection, 0);
         }
         // Reloads bgEnabled from preferences and redraws right away rather than waiting for the
         // first timer tick.
         enableDisableBgPlayer();
	}

	/**
	 * bgEnabled is only refreshed here, from onEWStart, so changing the preference takes effect
	 * when the activity starts again.
	 */
	private void enableDisableBgPlayer() {
		bgEnabled = settings.getBoolean("player.bg.enabled",false);
		updateUI();
	}
	
	private void startTimer(){
        if(uiTimer==null){
            uiTimer = new Timer();
            // The first run is immediate (delay 0), then the task repeats at a fixed rate every
            // 2000 ms.
            uiTimer.scheduleAtFixedRate(new UpdateTask(), 0, 2000);
        }
	}
	
	private void cancelTimer(){
        if(uiTimer!=null){
            // Timer.cancel lets a task that is already running finish but schedules no more.
            // Nulling the field lets startTimer build a new Timer, since a cancelled Timer cannot
            // be reused.
            uiTimer.cancel();
            uiTimer = null;
        }
	}

	@Override
	protected void onEWStop() {
		Log.e("MyPOD","Welcome:stop");
        tu.onStop();
        // unbindService throws IllegalArgumentException for a connection that is not currently
        // bound. Each call is wrapped on its own so one failure does not skip the others.
        try{unbindService(dlConnection);}catch(Exception e){};
        try{unbindService(updateConnection);}catch(Exception e){};
        try{unbindService(medConnection);}catch(Exception e){};
        
		
	}
    /**
     * Creates the app, download and temporary download directories when they are missing. Then,
     * only while the "initialised" preference is false, it adds the default tags, the help feed
     * and the default settings, followed by either the default feeds or a restore prompt.
     */
    private void initialise() {
        File appDir = new File(Globals.getAppDirectory());
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File dlDir = new File(Globals.DL_LOCATION);
        if (!dlDir.exists()) {
            dlDir.mkdirs();
        }
        File dlTmpDir = new File(Globals.DL_LOCATION_TMP);
        if (!dlTmpDir.exists()) {
            dlTmpDir.mkdirs();
        }
        SharedPreferences settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
        boolean initialised = settings.getBoolean("initialised", false);
        Log.d("MyPOD","initialise():"+initialised);

        if(!initialised){
        	//create the default tags if none are defined yet
        	FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
        	Cursor tagsCursor = null;
        	try{
            	mDbHelper.open();
            	tagsCursor = mDbHelper.fetchAllTags();
            	// Default tags are added only to an empty tag table, so a table with even one tag
            	// is left as it is. The "Help" tag made here is looked up by makeHelpFeed just
            	// below.
            	if(tagsCursor.getCount()==0){
                	mDbHelper.createOrUpdateTag(new TagDb("Voice"));
                	mDbHelper.createOrUpdateTag(new TagDb("Music"));
                    mDbHelper.createOrUpdateTag(new TagDb("Video"));
                    mDbHelper.createOrUpdateTag(new TagDb("News"));
                    mDbHelper.createOrUpdateTag(new TagDb("Miscellaneous"));
                    mDbHelper.createOrUpdateTag(new TagDb("Help"));
            	}
            	tagsCursor.close();
            }catch(Exception e){
            	if(tagsCursor!=null&&!tagsCursor.isClosed()){
            		tagsCursor.close();
            	}
            }finally{
                mDbHelper.close();
            }
        	// Called after the tags exist, because makeHelpFeed links the new feed to the "Help"
        	// tag.
        	makeHelpFeed();
            try{
                SharedPreferences.Editor editor = settings.edit();
                // All values are saved together by the commit below. If anything between edit()
                // and commit() throws, "initialised" stays false and the whole first-run block
                // repeats on the next create.
                editor.putBoolean("initialised", true);
                editor.putBoolean("upd.auto", true);
                editor.putLong("backup.last", System.currentTimeMillis());
                Long freeSpace = DiskUtil.getFreeSpace();
                if(freeSpace!=null){
                    // The loop scans from 4096 down to 750 and keeps the largest threshold
                    // strictly below the free space; index 0 is never tested. Free space 3000
                    // gives 2048, and so does 4096, because the test is strict. Free space 700
                    // writes no "fspace.min" at all; only a null free space stores 500.
                    int spaces[] = new int[]{500,750,1024,2048,4096};
                    for(int i=spaces.length-1;i>0;i--){
                        if(freeSpace>spaces[i]){
                            editor.putInt("fspace.min", spaces[i]);
                            break;
                        }
                    }
                }else{
                    editor.putInt("fspace.min", 500);
                }
                editor.commit();
                Log.d("MyPOD","initialise():finished"+settings.getBoolean("initialised", false));
            }catch(Exception e){
            	Log.e("MyPOD","Initialise failed ...",e);
            }
            // When a backup file is present, the default feeds are not created; DIALOG_RESTORE
            // asks the user whether to restore from it instead.
            if(!BackupRestoreUtil.checkForBackupFile()){
            	makeDefaultFeeds();    
            }else{
            	//Restore from backup XML
            	showDialog(DIALOG_RESTORE);
            }
        }
    }

    
    private void makeDefaultFeeds(){
        // Runs off the UI thread. Each feed is set up inside its own try block, so one failing URL
        // is printed and skipped while the rest are still created.
        new EWThread(this){
			public void doEWrun(){
    			EditUtil eu = new EditUtil();
            	FeedsDbAdapter mDbHelper = new FeedsDbAdapter(WelcomeActivity.this);
                try{
                	mDbHelper.open();
                    //initial default feeds
                    for(int i=0;i<defaultURLS.length;i++){
                        defURLNum = 1;
                        FeedDb feeddb = new FeedDb();
                        feeddb.url = defaultURLS[i][0];
                        try{
                            eu.setFeedDefaults(feeddb);
                            eu.genFeedDirectory(feeddb);
                            // The directory name comes from genFeedDirectory and is created under
                            // the download location before the feed is checked and saved.
                            new File(Globals.DL_LOCATION,feeddb.directory).mkdirs();
                            eu.checkFeed(feeddb);
                            feeddb.id = mDbHelper.createOrUpdateFeed(feeddb);
                        }catch(Exception e){
                        	e.printStackTrace();
                        }
                    }
                }catch(Exception e){
                	
                }finally{
                    mDbHelper.close();
                }
			}
        }.start();
    }
    /**
     * Looks the feed up by its fixed help URL. It returns null when no row matches or when any
     * step throws, and callers treat null as a signal to create the feed.
     */
    private FeedDb getHelpFeed(){
    	FeedDb fillFeed = null;
        FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
        try{
        	mDbHelper.open();
            //check for existing help feed
        	Cursor c = mDbHelper.fetchFeed(-1,"url=\"http://feeds.feedburner.com/MypodHelp\"");
        	fillFeed = null;
        	if(c.getCount()>0){
            	fillFeed =  mDbHelper.fillFeed(c);
            }
            c.close();
        }catch(Exception e){
        	
        }finally{
            mDbHelper.close();
        }
        return fillFeed;
    }
    
    /**
     * Inserts the help feed only when no row has the same URL, so repeated calls add no
     * duplicates. The new feed gets a fixed directory under the download location and is linked to
     * the "Help" tag.
     */
    private void makeHelpFeed(){
        FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
        try{
        	mDbHelper.open();
            //check for existing help feed
        	Cursor c = mDbHelper.fetchFeed(-1,"url=\"http://feeds.feedburner.com/MypodHelp\"");
        	boolean feedExists = false;
        	if(c.getCount()>0){
        		feedExists=true;
            }
            c.close();
            if(!feedExists){
                FeedDb feeddb = new FeedDb();
                feeddb.url = "http://feeds.feedburner.com/MypodHelp";
                feeddb.title = "MyPod Help ...";
                feeddb.directory = "mypodhelp";
                feeddb.description = "Select this line and hit the green button ...";
                feeddb.imgUrl = "http://2.bp.blogspot.com/_wahtC0pRBFk/So32bWi1IfI/AAAAAAAABV8/3T5YHZvUlsc/s400/butt_help_off.png";
                feeddb.type = "atom";
                feeddb.id = mDbHelper.createOrUpdateFeed(feeddb);
                File f = new File(Globals.DL_LOCATION,feeddb.directory);
                if(!f.exists()){
                    f.mkdirs();
                }
                //tag the new feed:Help
                Cursor fetchTag = mDbHelper.fetchTag(-1, "tag=\"Help\"");
                // The tag lookup comes after the insert, so if it throws, the feed row stays saved
                // and the outer catch swallows the exception.
                TagDb tag = mDbHelper.fillTag(fetchTag);
    			fetchTag.close();
    			mDbHelper.addTagForFeed(feeddb, tag);
            }
        }catch(Exception e){
        	
        }finally{
            mDbHelper.close();
        }
    }

    

    
    /**
     * Copies file, position, duration, error flag and state of both players from the media service
     * into plain beans. It is called on the timer thread and does nothing until mpService is
     * bound.
     */
    private void updInfo(){
        if(mpService!=null){
            fgInfo.file = mpService.mFGPlayerBean.file;
            fgInfo.pos  = mpService.mFGPlayerBean.getPosition();
            fgInfo.dur  = mpService.mFGPlayerBean.getDuration();
            fgInfo.err  = mpService.mFGPlayerBean.errorStatus;
            fgInfo.status = mpService.mFGPlayerBean.getState();
            
            bgInfo.file = mpService.mBGPlayerBean.file;
            bgInfo.pos  = mpService.mBGPlayerBean.getPosition();
            bgInfo.dur  = mpService.mBGPlayerBean.getDuration();
            bgInfo.err  = mpService.mBGPlayerBean.errorStatus;
            bgInfo.status = mpService.mBGPlayerBean.getState();
            
        }
    }
    /**
     * Rebuilds every row description from the database and the bound services. It reuses the
     * shared useString buffer, which clrSb must empty before each new text. It is called from
     * UiUpdater on the UI thread, from the service connection callbacks and from
     * enableDisableBgPlayer.
     */
    private void updateUI(){
    	if(!dontUpdate){
    		if(resetBg){
    			resetBackgrounds();
    		}

	        // Files that are downloaded and not deleted make up the file count; adding the
	        // listened flag gives the listened subset, shown as, for example, "12 files (5
	        // Listened)".
	        final FlagValue[] flagValuesDL = { 
	                new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
	                new FlagValue(FileDb.FLAG_MASK_DELETED, false)
	        };
	        final FlagValue[] flagValuesListened = { 
	                new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
	                new FlagValue(FileDb.FLAG_MASK_DELETED, false),
	                new FlagValue(FileDb.FLAG_MASK_LISTENED, true)
	        };
	        clrSb();
	        FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
	        try{
	        	mDbHelper.open();
	            // A database failure is swallowed, and the file and feed rows keep their previous
	            // text.
	            useString.append(mDbHelper.getFileCount(flagValuesDL));
	            useString.append(" files (");
	            useString.append(mDbHelper.getFileCount(flagValuesListened));
	            useString.append(" Listened)");
	            filesDesc.setText(useString.toString());
	            clrSb();
	            useString.append(mDbHelper.getFeedCount());
	        	useString.append(" feeds (");
	            useString.append(mDbHelper.getFeedCountNew());
	        	useString.append(" have new entries)");
	            feedsDesc.setText(useString.toString());
	        }catch(Exception e){
	        	
	        }finally{
	            mDbHelper.close();
	        }
	        
	        if(downloadService!=null){
	            clrSb();
	            useString.append(downloadService.queueFiles.size());
	            useString.append(" queued. ");
	            useString.append(downloadService.status);
	            dlDesc.setText(useString.toString());
	        }else{
	            dlDesc.setText("Loading ...");
	            // A null download service asks UpdateTask to bind on its next tick and marks
	            // title-bar button 3 inactive.
	            startDLSemaphore = true;
	            tu.setButtonActive(3, false);
	        }
	        if(mpService!=null){
	            if(fgInfo.file!=null){
	            	if(plfDesc!=null){
		            	// The played percentage is computed in float to avoid integer division.
		            	// Position 45000 of duration 180000 gives 0.25 × 100 = 25, shown as "FG:
		            	// (25%) title" when the background player is enabled, or "(25%) title"
		            	// when it is not.
		            	int pc = Math.round((float)fgInfo.pos / (float)fgInfo.dur * 100);
		            	clrSb();
		            	if(bgEnabled)useString.append("FG: ");
		            	useString.append("(");
		            	useString.append(pc);
		            	useString.append("%) ");
		            	// "(E) " goes before the title when the player bean reports an error.
		            	useString.append(fgInfo.err?"(E) ":"");
		            	useString.append(fgInfo.file.title);
		            	plfDesc.setText(useString.toString());
	            	}
	            }else{
	            	plfDesc.setText("FG: No media");
	            }
	            if(bgEnabled){
		            if(bgInfo.file!=null){
		            	int pc = Math.round((float)bgInfo.pos / (float)bgInfo.dur * 100);
		            	if(plbDesc!=null){
			            	clrSb();
			            	useString.append("BG: (");
			            	useString.append(pc);
			            	useString.append("%) ");
			            	useString.append(bgInfo.err?"(E) ":"");
			            	useString.append(bgInfo.file.title);
			            	plbDesc.setText(useString.toString());
		            	}
		            }else{
		            	plbDesc.setText("BG: No media");
		            }
	            }
	            clrSb();
	            if(bgEnabled)useString.append("FG: ");
	            // The playlist row shows the foreground list size, plus the background list size
	            // only when bgEnabled, for example "FG: 3 files / BG: 1 files".
	            useString.append(mpService.fgPlayList.list.size());
	            useString.append(" files ");
	            if(bgEnabled){
	                useString.append("/ BG: ");
	                useString.append(mpService.bgPlayList.list.size());
	                useString.append(" files");
	            }
	            playlistDesc.setText(useString.toString());
	        }else{
	            plfDesc.setText("Loading ...");
	            plbDesc.setText("Loading ...");
	        }
            // Placed after both branches so the background line is hidden whenever the preference
            // is off, even while the services are still loading.
            plbDesc.setVisibility(bgEnabled?View.VISIBLE:View.GONE);

	                
	        // Follows the same pattern as the download row: a null service sets startUpdSemaphore
	        // so UpdateTask binds it; otherwise the row shows the feed being updated or the idle
	        // prompt.
	        if(updateFeedsService!=null){
	            if(updateFeedsService.currentFeed!=null){
	                clrSb();
	                useString.append("Updating: ");
	                useString.append(updateFeedsService.currentFeed.title);
	                updDesc.setText(useString.toString());
	            }else{
	                updDesc.setText("Not updating: click to start (long all)");
	            }
	        }else{
	            updDesc.setText("Loading ...");
	            startUpdSemaphore = true;
	        }

	        // Read again on every refresh, so changing "help.hideVideo" takes effect when the user
	        // returns, without recreating the activity.
	        RelativeLayout helpvidCtnr = (RelativeLayout)findViewById(R.id.wel_helpvid_ctnr);

	        //check prefs to see if we should show
	        helpvidCtnr.setVisibility(settings.getBoolean("help.hideVideo", false)?View.GONE:View.VISIBLE);
	        
	        
        }
    }

    /**
     * Empties the shared StringBuffer in place so it can be reused for each row text without a new
     * allocation.
     */
    private void clrSb(){
        useString.delete(0,useString.length());
    }
	/**
	 * Wraps updateUI in an EWRunnable so UpdateTask can post it with runOnUiThread.
	 */
	class UiUpdater extends EWRunnable{
		public UiUpdater(Context c) {
			super(c);
		}
		public void doEWrun() {
			updateUI();
		}
	}

	@Override
	protected Dialog onEWCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		// Any id other than the two handled returns null.
		switch(id){
			case DIALOG_DL_OPML:		
                builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.butt_dl_on_32)
                .setTitle("Getting started")
                .setMessage("Do you want to download some OPML files to get started?")
                .setPositiveButton("Download", new OnEWDialogClickListener(this) {
					public void doClick(DialogInterface dialog, int whichButton) {
						DownloadOPMLs dlo = new DownloadOPMLs(WelcomeActivity.this);
						dlo.downloadOPMLS();
					}
                })
                .setNegativeButton("Cancel", new OnEWDialogClickListener(this){
					public void doClick(DialogInterface dialog, int whichButton) {
					}
				});   
                dialog = builder.create();
                break;
			case DIALOG_RESTORE:
                builder = new AlertDialog.Builder(this)
                .setTitle("Restore")
                .setMessage("Do you want to restore from the backup file?")
                .setPositiveButton("Restore", new OnEWDialogClickListener(this) {
					public void doClick(DialogInterface dialog, int whichButton) {
						// The restore runs only if the user confirms. Cancelling leaves only the
						// first-run tags and help feed, because makeDefaultFeeds was skipped.
						BackupRestoreUtil.restore(WelcomeActivity.this);
					}
                })
                .setNegativeButton("Cancel", new OnEWDialogClickListener(this){
					public void doClick(DialogInterface dialog, int whichButton) {
					}
				});
                dialog = builder.create();
                break;
			default:  
				break;
		}
		
		return dialog;
	}

	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		
	}
	
	TitleBarUtil tu;
	
	//services
    MediaPlayerService mpService;
	DownloadService downloadService;
	UpdateFeedsService updateFeedsService;

    //ui elements
    TextView feedsDesc;
    TextView filesDesc;
    TextView dlDesc;
    TextView playlistDesc;
    TextView updDesc;
    TextView plfDesc;
    TextView plbDesc;
    
    //threads
    Thread serverThread;
    
    Timer uiTimer;
    SharedPreferences settings;
    
    //action semaphores
    boolean dontUpdate = false;
    /**
     * Set by the update row's click and long click and not cleared in this class, so after first
     * use every updateUI call also resets the backgrounds.
     */
    boolean resetBg = false;
    /**
     * Bind requests from updateUI to UpdateTask; they are written on the UI thread and read and
     * cleared on the timer thread.
     */
    boolean startUpdSemaphore = false;
    boolean startDLSemaphore = false;
	BackGestureListener bgl;
    UiUpdater uiUpdater = null;
    MPInfoBean bgInfo = null;
    MPInfoBean fgInfo = null;
    /**
     * Text buffer shared by updateUI and clrSb; only touched on the UI thread.
     */
    StringBuffer useString = new StringBuffer();
    /**
     * Created on the UI thread when the activity is constructed, so resetBG posted to it runs on
     * the UI thread.
     */
    final Handler generalHandler = new Handler();
    final Runnable resetBG = new Runnable() {
        public void run() { resetBackgrounds(); }
    };
    
    AdsDisplayer adsDisplayer = new AdsDisplayer();
    
    /**
     * Snapshot of one player's state; pos and dur give the percentage shown by updateUI.
     */
    private class MPInfoBean{
        FileDb file = null;
        int pos = 0;
        int dur = 0;
        int status = 0;
        boolean err = false;
    }
    /**
     * Callbacks arrive on the main thread. Connecting stores the service and redraws at once.
     * Disconnecting nulls the field, so the next updateUI sets startDLSemaphore and UpdateTask
     * binds again.
     */
    private ServiceConnection dlConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
           downloadService = ((DownloadService.DownloadBinder)service).getService();
           updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
           downloadService = null;
        }
    };
    

    /**
     * Unlike the other two services, a lost media service is not bound again by UpdateTask; only
     * onEWStart binds it.
     */
    private ServiceConnection medConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
           mpService = ((MediaPlayerService.MediaBinder)service).getService();
           updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
           mpService = null;
        }
    };


    /**
     * On connect, the update row can show the running feed or the idle prompt right away; on
     * disconnect, the next updateUI sets startUpdSemaphore.
     */
    private ServiceConnection updateConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
           updateFeedsService = ((UpdateFeedsService.UpdateFeedsBinder)service).getService();
    		  Log.d("MyPOD","ServiceConnection:conn:updateFeedsService:"+ updateFeedsService);
           updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
           updateFeedsService = null;
        }
    };

	@Override
	public void onEWPostCreate(Bundle savedInstanceState) {
		
	}
	
	/**
	 * Opens GetFeedActivity on the help feed, creating the feed first if it is missing, and passes
	 * getRemote as "loadRemote". If the feed still cannot be read, a null feed is parcelled. Any
	 * exception is printed rather than shown.
	 */
	private void forwardToHelpFeed(boolean getRemote){
		//forward to the feed
		try{
			FeedDb helpFeed = getHelpFeed();
	        if(helpFeed==null){
				makeHelpFeed();
				helpFeed = getHelpFeed();
	        }
	        Intent itemintent = new Intent(WelcomeActivity.this,GetFeedActivity.class);
	        Bundle b = new Bundle();
	        b.putParcelable("feed", helpFeed);
	        b.putBoolean("loadRemote", getRemote);
	        itemintent.putExtra("com.mypod.intent.LOADFEED", b);
	        startActivity(itemintent);
		}catch(Exception e){
			System.err.println(e.getClass().getName() + ":" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * shows the recent changes help once for each newly installed version
	 */
	private void checkForMessages(SharedPreferences s){
		
		// The installed version is stored before the dialog is shown, so the recent-changes help
		// appears once for each newly installed version, including the first launch, when nothing
		// has been stored yet.
		String ver = UIUtil.getInstalledVersion(this);
		String shownVer = settings.getString("msg.read", "");
		if(ver!=null && !ver.equals(shownVer)){
			settings.edit().putString("msg.read", ver).commit();
			helpDialog.showHelp(Globals.HELP_LINK_RECENT);  
		}
	}
		
	HelpDialog helpDialog;

    
    /* Creates the menu items */
    @Override
    public boolean onEWCreateOptionsMenu(Menu menu) {
        // Single menu entry with id 21, which onEWMenuItemSelected matches to open the welcome
        // help page.
        menu.add(0, 21, 4, R.string.menu_help)
        .setIcon(R.drawable.butt_help_off_32);
        return true;
    }

	@Override
	protected void onEWDestroy() {
	}

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
            case 21:
        		ret = true;
      			helpDialog.showHelp(Globals.HELP_LINK_WELCOME);
                break;
        }
        return ret;
	}

    @Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
    	Log.d("MyPOD","onEWKeyDown():");
    	boolean z = false;
        // The back key is consumed and turned into the gesture listener's transition; every other
        // key returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            bgl.invokeTransition();
            z = true;
        }else{
        	Log.d("MyPOD","goback");
        }
    	return z;
    }
    
    @Override
    protected void onEWActivityResult(int requestCode, int resultCode, Intent data){
    	// For request code 123, the result's "accounts" string array is printed to standard
    	// output.
    	if(requestCode==123){
    		System.out.println(resultCode);
    		String key = "accounts";
    		System.out.println(key+":"+Arrays.toString(data.getExtras().getStringArray(key)));

    		String[] accounts = data.getExtras().getStringArray(key);
    		for(int i=0;i<accounts.length;i++){
    			
    		}
    	}
    }

}

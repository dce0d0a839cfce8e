/*
 * Runs an Android service that drives two playback tracks, foreground and background, each a
 * MediaPlayerWrapper with its own PlayList, plus a third wrapper for previews that lowers the
 * other two while it plays. Widget and headset intents, media buttons and call-state changes reach
 * the service through onEWStart, the receivers and the phone listener, and from there call the
 * wrappers and getNext/getPrev on the playlists. Both playlists and the file loaded on each track
 * are saved to SharedPreferences as file ids and rebuilt from the database. Player state changes
 * refresh the ongoing notification and the static state seen through stateListener. A timer calls
 * updateFile on both wrappers every twenty seconds.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnStateChangeListener;
import net.zenlavio.mypod.util.MediaPlayerWrapper;
import net.zenlavio.mypod.util.NotificationUpdater;
import net.zenlavio.mypod.util.OnAsyncListener;
import net.zenlavio.mypod.util.ValidationUtil;

import org.zalneno.mypod.R;

public class MediaPlayerService extends AbstractEWService {
	/**
	 * Background track; its completion listener advances bgPlayList and plays the next entry on
	 * this wrapper.
	 */
	MediaPlayerWrapper mBGPlayerBean;
	MediaPlayerWrapper mFGPlayerBean;
	/**
	 * Preview wrapper used only by doPreview and stopPreview; no completion, error or update
	 * listener is attached to it.
	 */
	MediaPlayerWrapper mPreviewPlayerBean;
	
	/**
	 * Assigned in onEWCreate and again in onEWStart if still null; holds persisted playlists,
	 * track file ids, per-track volumes and the behaviour switches read throughout the service.
	 */
	SharedPreferences settings;
	NotificationManager mNotificationManager;
	/**
	 * Each PlayList starts with pos -1, so the first getNext on a nonempty list lands on index 0.
	 */
	PlayList fgPlayList = new PlayList();
	PlayList bgPlayList = new PlayList();
	private final IBinder mBinder = new MediaBinder();
	/**
	 * Null whenever no timer runs; startTimer and cancelTimer use that to keep at most one timer
	 * alive.
	 */
	Timer uiTimer;
	
	/**
	 * Values returned by checkFilePlaying to say which track holds a given file.
	 */
	public final static int PLAYER_NONE = 0;
	public final static int PLAYER_FG = 1;
	public final static int PLAYER_BG = 2;
	public final static int PLAYER_VIDEO = 3;
	
	/**
	 * Codes for headsetButtonAction: the _LP_ codes run the action stored under mpbut.arrowLong
	 * and the _SP_ codes the one under mpbut.arrowShort; _FF codes pass inc=true and _RV codes
	 * inc=false unless mpbut.revBut swaps them.
	 */
	public final static int MPS_LP_FF = 1;
	public final static int MPS_SP_FF = 2;
	public final static int MPS_LP_RV = 3;
	public final static int MPS_SP_RV = 4;
	
	
	public final static int MPS_LP_PLAY = 5;
	public final static int MPS_SP_PLAY = 6;
	 
	

	public final static int STATE_NOT_PLAYING = 0;
	public final static int STATE_PLAYING = 1;
	/**
	 * Static, so the value survives this instance and can be read without a binding; only
	 * updateState writes it.
	 */
	public static int state =0;
	
	
	boolean fg;
	public boolean seeking = false;

	/**
	 * Created on the thread that constructs the service; used to run _updWidgetRunnable 300 ms
	 * after a skip intent.
	 */
	Handler _svcHandler = new Handler();

	private HeadSetReceiver headSetReceiver;
	public static OnAsyncListener<Integer> stateListener = null;
	/**
	 * Stores the new state and calls the listener synchronously on the caller's thread;
	 * updateNotification and onEWDestroy are the callers.
	 */
	private static void updateState(int newstate){
		state =newstate;
		if (stateListener != null)
			stateListener.onAsync(state);
	}

    @Override
    public IBinder onBind(Intent intent) {

	    // Every binding client gets the same MediaBinder, whose getService hands back this
	    // instance.
	    return mBinder;
    }
	
	@Override
	public void onEWCreate() {
		// UpdateTask runs at once (delay 0) on the timer thread, possibly before the wrappers
		// below exist, which is why it null-checks them.
		startTimer();
		
		regReceiverHeadsetPlug();
		
		// Must be assigned before regReceiverHeadsetButt and the ring.pause check further down,
		// since both read it.
		settings = getSharedPreferences("com.mypod.intent.PREFERENCES",0);
			
		
		mNotificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

		
		regReceiverHeadsetButt();

		
		// One listener shared by the foreground and background wrappers, so a state change on
		// either rebuilds the notification and the static state from isPlaying.
		OnStateChangeListener oscl = new OnStateChangeListener()
		{				
			@Override
			public void stateChanged(MediaPlayerWrapper mpw, int state)
			{
				updateNotification();
			}
		};

		// on a playback error: flag the file, drop it from the playlists and stop the player
		MediaPlayerWrapper.OnErrorListener errl = new MediaPlayerWrapper.OnErrorListener()
		{			
			@Override
			public void onError(MediaPlayerWrapper mp, int what, int extra)
			{
				Log.e("MyPOD","mps:errorhandler:");
				try
				{
					Toast.makeText(MediaPlayerService.this, "There was an error playing the file (code " + what + "," + extra + ")", 1000).show();
				}
				catch (Exception e1)
				{
				}
				
				if (mp.file !=null){
					// The file is flagged and dropped from the playlists only when both codes are
					// nonzero; an error reported with a zero code still stops the player but
					// leaves the file listed.
					if (what !=0 && extra != 0){
						mp.file.setFlag(new FlagValue(FileDb.FLAG_MASK_PLAY_ERROR, true));
						FeedsDbAdapter mDbHelper = new FeedsDbAdapter(MediaPlayerService.this);
						try{
							mDbHelper.open();
							mDbHelper.createOrUpdateFile(mp.file);
						}catch (Exception e){
							if (mp.file != null)
								Log.e("MyPOD","mps:errorhandler:" + mp.file.name + ":" + mp.file.getFlag(FileDb.FLAG_MASK_PLAY_ERROR));
						}finally{
							mDbHelper.close();
						}
						// Removes by file id from both playlists, adjusting each list's pos so the
						// current entry stays current.
						if (removeFromPlaylist(mp.file)){
							try
							{
								Toast.makeText(MediaPlayerService.this, "removed " + mp.file + " from playlist", 500).show();
							}
							catch (Exception e1)
							{
							}
						}
					}
				}
				
				// wasErrorFlag makes this wrapper's next completion callback skip advancing the
				// playlist and just clear the flag.
				mp.wasErrorFlag =true;
				mp.errorStatus = true;
				mp.stop();
			}
		};
			
	// Writes the wrapper's file back to the database inside a transaction; the finally block runs
	// on the early return too, so the transaction is ended and the adapter closed either way.
	MediaPlayerWrapper.OnUpdateFileListener updListener = new MediaPlayerWrapper.OnUpdateFileListener()
	{			
		@Override
		public void updateFile(MediaPlayerWrapper mpw)
		{
			if (mpw !=null){
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(MediaPlayerService.this);		
				
				try{
					mDbHelper.open();
					mDbHelper.beginTranscation();
					mDbHelper.createOrUpdateFile(mpw.file);
				}catch (Exception e)
				{
					return;
				}
				finally
				{
					mDbHelper.endTransaction();
					mDbHelper.close();
				}
			}
		}
	};
			
				

		// When a background item ends, the next bgPlayList entry is played, or the wrapper stops
		// if the list is empty.
		mBGPlayerBean = new MediaPlayerWrapper(this,"bg");
		mBGPlayerBean.setOnComplete(new MediaPlayer.OnCompletionListener() {
		
                @Override
                public void onCompletion(MediaPlayer mp) {
                	if (mBGPlayerBean.wasErrorFlag == false){
		                // getNext wraps around, so with three entries and pos 2 it returns entry 0
		                // and a nonempty list keeps looping.
		                PlaylistEntry ple = getNext(false);
		                if (ple != null ){
		                	mBGPlayerBean.playMedia(ple.file,ple.type);
		                	if(onPlayListChangeListener !=null){
		                		onPlayListChangeListener.onChange(bgPlayList,false);
		                	}
		                }else
		                	mBGPlayerBean.stop();
                	}else{
                		// completion after an error: the error handler already stopped playback
                		mBGPlayerBean.wasErrorFlag =false;
                	}
                }
		});
		mBGPlayerBean.onStateChange = oscl;
		mBGPlayerBean.onErrorListener = errl;
		mBGPlayerBean.onUpdateFileListener = updListener;
		
		
		mFGPlayerBean = new MediaPlayerWrapper(this,"fg");
		mFGPlayerBean.setOnComplete(new MediaPlayer.OnCompletionListener() {
		
                @Override
                public void onCompletion(MediaPlayer mp) {
                	if (mFGPlayerBean.wasErrorFlag == false){
	                	PlaylistEntry ple = getNext(true);
	                    if (ple != null ){
	                		mFGPlayerBean.playMedia(ple.file,ple.type);
	                		if(onPlayListChangeListener !=null){
		                		onPlayListChangeListener.onChange(fgPlayList,true);
		                	}
	                    }else
	                    	mFGPlayerBean.stop();
                	}else{
                		// completion after an error: the error handler already stopped playback
                		mFGPlayerBean.wasErrorFlag =false;
                	}
                }
		});
		mFGPlayerBean.onStateChange = oscl;
		mFGPlayerBean.onErrorListener = errl;
		mFGPlayerBean.onUpdateFileListener = updListener;

		mPreviewPlayerBean = new MediaPlayerWrapper(this,"pre");
		
		// onEWDestroy reads the same key to decide whether to stop listening.
		if (! settings.getBoolean("ring.pause", false))
			regsterTelephony();
		
		// The database reads run off the calling thread; restoreFileToPlayer's synchronized block
		// and the synchronized playMediaOnTrack stop a restored file from replacing one a caller
		// has already loaded.
		new Thread(){
			@Override
			public void run(){
				restorePlayingFiles();
			}
		}.start();
	}
	
	/**
	 * Each call creates a new listener and stores it in mcsl; unregisterTelephony stops only the
	 * one held there.
	 */
	public void regsterTelephony(){
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		mcsl = new MediaServicePhoneStateListener();
		tm.listen(mcsl,PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void unregisterTelephony(){
		if (mcsl != null){
			TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mcsl,PhoneStateListener.LISTEN_NONE);
		}
	}

	 MediaServicePhoneStateListener mcsl;
	
	/**
	 * Listening stops before persisting; notification id 1 matches the one used by
	 * updateNotification, and the timer is cancelled before playlists and track file ids are saved
	 * for the next create.
	 */
	@Override
	public void onEWDestroy() {
		
		if (! settings.getBoolean("ring.pause", false))
			unregisterTelephony();
		
		mNotificationManager.cancel(1);
		
		updateState(STATE_NOT_PLAYING);
		
		cancelTimer();
		persistPlayLists();
		persistPlayingFiles();
		Log.e("MyPOD","persisting...");
		unregReceiverHeadsetButt();
		unregReceiverHeadsetPlug();
	}

	/**
	 * Ringing lowers playing tracks to 0.05 volume, going off-hook saves and pauses both tracks,
	 * and returning to idle may resume and restores the volume.
	 */
	class MediaServicePhoneStateListener extends PhoneStateListener{
				
		/**
		 * True when pausePlayBack at off-hook paused at least one track.
		 */
		boolean wasPaused = false;
		boolean fgWasQuiet=false;
		boolean bgWasQuiet=false;
		
		@Override
		public void onCallStateChanged(int state,String incomingNumber){  
			super.onCallStateChanged(state, incomingNumber);
			switch(state){ 
			        case TelephonyManager.CALL_STATE_IDLE: 
			        	try{
					          	// Resumes only if the call paused something, playback.resume is on
					          	// and audio has an output through A2DP, headphones or the routing
					          	// check; otherwise only the notification is refreshed.
					          	if (wasPaused 
					          			&& settings.getBoolean("playback.resume", false)
					          			&& (am.isBluetoothA2dpOn() || HeadSetReceiver.getHeadphonesConnected(settings) || am.getRouting(AudioManager.MODE_RINGTONE) ==10))
					          	{
					          		restartPlayBack();
					          	}else
					          		updateNotification();
			        	
					          	// noQuiet undoes the quiet(.05f) applied when the phone rang.
					          	if (fgWasQuiet){
					          		mFGPlayerBean.noQuiet();
					          	}
					          	if (bgWasQuiet){
					          		mBGPlayerBean.noQuiet();
					          	}
			        	}catch (Exception e){
			        	}
			            break; 
			        case TelephonyManager.CALL_STATE_RINGING:
			        	try{
			        		// Only a wrapper whose getState returns 1 is lowered and flagged, so
			        		// idle restores just those.
			        		if (mFGPlayerBean.getState() ==1) {
			        			mFGPlayerBean.quiet(.05f);
			        			fgWasQuiet = true;
			        		}
			        		if (mBGPlayerBean.getState() ==1) {
			        			mBGPlayerBean.quiet(.05f);
			        			bgWasQuiet = true;
			        		}
			        	}catch (Exception e){
			       		}
			            break; 
			        case TelephonyManager.CALL_STATE_OFFHOOK: 
			          	try{
			          		// Same updateFile calls the timer makes, done before pausing.
			          		mBGPlayerBean.updateFile();
			          		mFGPlayerBean.updateFile();
			        		
			          		// The pause result is kept so idle knows whether to resume.
			          		wasPaused = pausePlayBack() ;
			          	} catch (Exception e){
			          		e.printStackTrace();
			          	}
			            break; 
			}        
		}
	};
	
	/**
	 * Runs on the Timer's own thread every 20000 ms, not on the service's main thread.
	 */
	private class UpdateTask extends TimerTask{
		@Override
		public void run() {
			if (mBGPlayerBean != null)
				mBGPlayerBean.updateFile();
			if (mFGPlayerBean != null)
				mFGPlayerBean.updateFile();
		}
	}
	
	
	
	public class MediaBinder extends Binder {
		public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }


	@Override
	public void onEWLowMemory() {
	}
	

	@Override
	public void onEWRebind(Intent intent) {
	}

	/**
	 * A PLAY bundle is handled first, then both playlists are rebuilt from preferences on every
	 * start with an intent, replacing the in-memory lists while pos keeps its value.
	 */
	@Override
	public void onEWStart(Intent intent, int startId) {

		if (intent !=null){
			// The bundle's track string selects the wrapper in playMediaOnTrack: "foreground" for
			// the foreground track, anything else for background.
			Bundle b =intent.getBundleExtra("com.mypod.intent.PLAY");
			if (b != null){
			
				FileDb f = b.getParcelable("file");
				String source= b.getString("source");
				String track= b.getString("track");
				playMediaOnTrack(f, source, track);
			}
			if(settings==null)
				settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		
			restorePlayLists();
			
			String action = intent.getAction();
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_PAUSEPLAY") )
			{
				// If either track is playing both are paused and each pause result is kept in
				// widgetData; otherwise every paused track that holds a file resumes.
				if (isPlaying()){
					widgetData.bgPaused= mBGPlayerBean.pause();
					widgetData.fgPaused=mFGPlayerBean.pause();
				}else{
					if (mBGPlayerBean.file != null && mBGPlayerBean.isPaused()){
						mBGPlayerBean.play();
						widgetData.bgPaused=false;
					}
					if (mFGPlayerBean.file != null && mFGPlayerBean.isPaused()){
						mFGPlayerBean.play();
						widgetData.fgPaused=false;
					}
				}
				updateWidget();
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_SKIPF_BG") )
			{
				mBGPlayerBean.jumpFwd();
				// The widget refresh is delayed 300 ms through the handler rather than run at
				// once.
				_svcHandler.postDelayed(_updWidgetRunnable, 300);
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_SKIPF_FG") )
			{
				mFGPlayerBean.jumpFwd();
				_svcHandler.postDelayed(_updWidgetRunnable, 300);
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_SKIPB_FG") )
			{
				mFGPlayerBean.jumpBack();
				_svcHandler.postDelayed(_updWidgetRunnable, 300);
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_NEXT_FG") )
			{
				// Moves fgPlayList's pos even when the playlist change listener is not told here.
				PlaylistEntry ple = getNext(true);
				if (ple != null){
                	mFGPlayerBean.playMedia(ple.file,ple.type);
				}
				updateWidget();
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_PREV_FG") )
			{
				PlaylistEntry ple = getPrev(true);
				if (ple != null){
                	mFGPlayerBean.playMedia(ple.file,ple.type);
				}
				updateWidget();
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ACT_WID_WRITEDATA") )
			{
				updateWidget();
			}
			if (action != null && action.equals("android.intent.action.HEADSET_PLUG") )
			{
				  // pauseOnHeadset reads the connection state through
				  // HeadSetReceiver.getHeadphonesConnected rather than from this intent.
				  pauseOnHeadset();
			}
			if (action != null && action.equals("com.mypod.intent.INTENT_ADD_PLAYLIST"))
			{
				FileDb f = intent.getParcelableExtra("file");
				if (f != null){
					// Entries added this way get pos and end of -1 and the default type "local",
					// so they are included when playlists are persisted.
					PlaylistEntry ple = new PlaylistEntry(f, -1, -1);
					addToPlayList(ple, true);
				}
			}

		}

	}
	

	EWRunnable _updWidgetRunnable = new EWRunnable(this){
			@Override
			public void doEWrun() {
				updateWidget();
			}
	};

	/**
	 * Null checks let this run before onEWCreate has built the wrappers.
	 */
	public boolean isPlaying(){
		return ( mFGPlayerBean !=null && mFGPlayerBean.isPlaying() || mBGPlayerBean !=null && mBGPlayerBean.isPlaying());
	}
	
	public void playMediaOnTrack(FileDb f, String source, String track) {
		playMediaOnTrack( f,  source,  track, true);
	}
	
	/**
	 * Synchronized on the service, the same lock restoreFileToPlayer takes; volume comes from
	 * "<prefix>.vol" with a default of 0.7, and the track file ids are saved after loading.
	 */
	public synchronized void playMediaOnTrack(FileDb f, String source, String track,boolean play) {
		if (track.equals("foreground")){
			mFGPlayerBean.playMedia(f, source, play);
			mFGPlayerBean.setVolume(settings.getFloat(mFGPlayerBean.prefix+".vol", .7f));
		}
		else{
			mBGPlayerBean.playMedia(f, source, play);
			mBGPlayerBean.setVolume(settings.getFloat(mBGPlayerBean.prefix+".vol", .7f));
		}
		persistPlayingFiles();
	
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * pos is a fraction of the duration: with 200000 ms and pos 0.25, posms is 50000, and the seek
	 * happens unless the wrapper is still seeking and within msec/50 = 4000 ms of it. The file
	 * check compares references, so only the same FileDb object avoids reloading.
	 */
	public void doPreview(FileDb file, float pos){
		if (file != mPreviewPlayerBean.file){
			try {
				mPreviewPlayerBean.stop();
				mPreviewPlayerBean.playMedia(file, "local");
				// The preview plays at the louder of the two track volumes while both tracks are
				// lowered to 0.05.
				float vol = Math.max(mBGPlayerBean.getVolume(), mFGPlayerBean.getVolume());
				mPreviewPlayerBean.setVolume(vol);
				mBGPlayerBean.quiet(.05f);
				mFGPlayerBean.quiet(.05f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long msec = mPreviewPlayerBean.getDuration();
		
		int posms = Math.round(msec * pos);
		int curPos= mPreviewPlayerBean.getPosition();
		
		if(!mPreviewPlayerBean.seeking || Math.abs(posms-curPos)> msec / 50){
			mPreviewPlayerBean.seekToMS(posms);
			mPreviewPlayerBean.seeking =false;
		}
	}
	
	/**
	 * Restores both tracks' volume first, then silences the preview before pausing and stopping
	 * it.
	 */
	public void stopPreview(){
		if (mPreviewPlayerBean !=null){
			mBGPlayerBean.noQuiet();
			mFGPlayerBean.noQuiet();
			mPreviewPlayerBean.setVolume(0);
			mPreviewPlayerBean.pause();		
			mPreviewPlayerBean.stop();	
		}
	}
	
	/**
	 * Compares ids, not references; the foreground track is checked first, so a file loaded on
	 * both tracks reports PLAYER_FG.
	 */
	public int checkFilePlaying(FileDb f){
		if (mFGPlayerBean.file != null && mFGPlayerBean.file.id ==f.id){
			return PLAYER_FG;
		}else if (mBGPlayerBean.file != null && mBGPlayerBean.file.id ==f.id){
			return PLAYER_BG;
		}else
			return PLAYER_NONE;
	}
	
	/**
	 * Only one track is stopped, the foreground one if both hold the file; track file ids are
	 * saved afterwards.
	 */
	public void unloadIfPlaying(FileDb f){
		int playing = checkFilePlaying(f);
		if (playing > 0){
			if (playing ==PLAYER_FG){
				mFGPlayerBean.stop();
			}else if(playing ==PLAYER_BG){
				mBGPlayerBean.stop();
			}
		}
		persistPlayingFiles();
	}
	
	/**
     * Move item down on list
     * @param fg
     * @param pos
     * @return new position
     */
    public int moveDown(boolean fg, int pos){
    	// For [A,B,C] and pos 0, A is removed and reinserted at 1, giving [B,A,C] and returning 1;
    	// when pos+1 reaches the shortened size the entry is appended instead. The current index
    	// follows the swap: the entry that was below moves up one and the moved entry's index
    	// moves down one.
    	PlayList p = fg?fgPlayList:bgPlayList;
    	PlaylistEntry pe = p.list.get(pos);
    	p.list.remove(pos);
    	int ret = pos;
    	if(pos + 1 < p.list.size()){
    		p.list.add(pos+1, pe);
    		ret++;
    	}else{
    		p.list.add(pe);
    		ret = p.list.size()-1;
    	}
    	
    	if (p.pos ==pos+1 )
    		p.pos--;
    	else if (p.pos ==pos)
    		p.pos++;
    	
    	persistPlayLists();
    	return ret;
    }
    
    /**
     * With pos 0 nothing moves and 0 is returned; otherwise the entry swaps with the one above and
     * the current index follows the swap.
     */
    public int moveUp(boolean fg, int pos){
    	PlayList p = fg?fgPlayList:bgPlayList;
    	PlaylistEntry pe = p.list.get(pos);
    	
    	int retVal =0;
    	
    	if(pos-1 >=0){
    		p.list.remove(pos);
    		retVal = pos-1;
	    p.list.insertElementAt(pe,retVal);
    	}
    	
    	if (p.pos == pos-1 )
    		p.pos++;
    	else if (p.pos ==pos)
    		p.pos--;
    	
    	persistPlayLists();
    	return retVal;
    }
    
    /**
     * target is clamped to the list size after removal. For [A,B,C,D], pos 0, target 2: the result
     * is [B,C,A,D], and a current pos of 1 (B) drops to 0 through the moved-below branch.
     */
    public int moveTo(boolean fg, int pos, int target){
    	PlayList p = fg?fgPlayList:bgPlayList;
    	PlaylistEntry pe = p.list.remove(pos);
    	if (target > p.list.size())
    		target = p.list.size();
    	if (target > -1 && target<= p.list.size()){
    		p.list.insertElementAt(pe, target);
    	}
    	
    	if (p.pos == pos ){	// if position is this element then update to it's new position
    		p.pos=target;
    	}else if(!(p.pos <pos && p.pos <target || p.pos>pos && p.pos >target)){ // is position affected
			if (p.pos < pos && p.pos > target && p.pos <p.list.size() - 1){	// moved above position
				p.pos++;
			}else if (p.pos > pos && p.pos < target && p.pos > 0){ 	// moved below position
				p.pos--;
			}
    	}
    	persistPlayLists();
    	return target;
    }
    
    
	/**
	 * Only the entries are removed; the change is persisted at once.
	 */
	public void clearPlaylist(boolean fg){
		if (fg)
			fgPlayList.list.clear();
		else
			bgPlayList.list.clear();
		
		Log.i("MyPOD","clear pl: fg:" + fg + " ");
		persistPlayLists();
	}
	
	/**
	 * Logs and delegates with type "local"; the entry is appended and both playlists are persisted
	 * immediately.
	 */
	public void addToPlayList(PlaylistEntry playlistEntry, boolean fg){
		Log.i("MyPOD","add pl: fg:" + fg + " - el:" + playlistEntry.file.title );
		
		addToPlayList(playlistEntry, fg, "local");
	}

	
	public void addToPlayList(PlaylistEntry playlistEntry, boolean fg, String type){
		if (fg)
			fgPlayList.list.add(playlistEntry);
		else
			bgPlayList.list.add(playlistEntry);
		
		persistPlayLists();
	}
	
	 /**
	  * pos drops by one when an earlier index is removed, and is set to 0 once the list is empty.
	  */
	 public boolean removeFromPlaylist(int position,boolean fg){
		 PlayList p = fg?fgPlayList:bgPlayList;
		 boolean result =  position > 0 && position < p.list.size();
		 p.list.remove(position);
		 if (p.pos > position)
			 p.pos--;
		 
		 if (p.list.size() ==0)
			 p.pos=0;
		 
		 persistPlayLists();
		 return result;
	 }
	 /**
	  * Matches on file id in both lists. shiftPos runs before removeAll because it looks up
	  * entries still in the list: for [A,X,B,X,C] with pos 4 and both X removed, pos becomes 2,
	  * C's new index.
	  */
	 public boolean removeFromPlaylist(FileDb f){
		 boolean result = false;
		 if (f!=null){
			 ArrayList<PlaylistEntry> remove = new ArrayList<PlaylistEntry>();
			 if (fgPlayList ==null||fgPlayList.list == null ||bgPlayList ==null||bgPlayList.list==null)
				 restorePlayLists();
			 
			 for(PlaylistEntry p:fgPlayList.list){
				 if (p !=null && p.file !=null && p.file.id ==f.id)
					 remove.add(p);
			 }
			 result = (remove.size()>0);
			 shiftPos(fgPlayList, remove);
			 fgPlayList.list.removeAll(remove);
			 
			 remove.clear();
			 for(PlaylistEntry p:bgPlayList.list){
				 if (p.file !=null && p.file.id ==f.id)
					 remove.add(p);
			 }
			 result = (remove.size() >0 || result ==true);
			 shiftPos(bgPlayList, remove);
			 bgPlayList.list.removeAll(remove);
			 persistPlayLists();
		 }
		 return result;
	 }
	 
	/**
	 * Counts removed entries that sit before pos and moves pos back by that many.
	 */
	private void shiftPos(PlayList pl, ArrayList<PlaylistEntry> remove){
		int shift = 0;
		for (int i = 0; i < pl.pos && i < pl.list.size(); i++){
			if (remove.contains(pl.list.get(i)))
				shift++;
		}
		pl.pos -= shift;
	}

	/**
	 * pos -1 becomes 0 on the first call; the modulo wraps past the end, and an empty list leaves
	 * pos untouched and returns null.
	 */
	public PlaylistEntry getNext(boolean fg){
		PlaylistEntry entry=null;
		PlayList p = fg?fgPlayList:bgPlayList;
    	if (p.list.size() !=0){
	    	p.pos++;
	    	p.pos= p.pos % p.list.size();
	    	entry = p.pos > -1?p.list.get(p.pos):null;
    	}
    	return entry;
	}
    
    /**
     * Stepping back from index 0 wraps to the last entry; an empty list returns null and leaves
     * pos unchanged.
     */
    public PlaylistEntry getPrev(boolean fg){
    	PlaylistEntry entry=null;
    	PlayList p = fg?fgPlayList:bgPlayList;
    	
    	if (p.list.size() ==0)
    		entry= null;
    	else{
	    	p.pos--;
	    	p.pos= p.pos > -1?p.pos:p.list.size()-1;
	    	entry= p.pos > -1?p.list.get(p.pos):null;
    	}
    	return entry;
    }
    
    /**
     * Only entries of type "local" are saved, as ids each followed by a comma, e.g. "12,7,";
     * commit writes synchronously.
     */
    private void persistPlayLists(){
    	String bgIdStr = "";
    	for(PlaylistEntry p:bgPlayList.list){
    		if (p.type.equals("local"))
    			bgIdStr = bgIdStr +p.file.id + ",";
    	}
    	String fgIdStr = "";
    	for(PlaylistEntry p:fgPlayList.list){
    		if (p.type.equals("local"))
    			fgIdStr = fgIdStr +p.file.id + ",";
    	}
    	SharedPreferences.Editor edit = settings.edit();
    	edit.putString("playlist.bg", bgIdStr);
    	edit.putString("playlist.fg", fgIdStr);
    	edit.commit();
    }
    
    /**
     * Both lists are cleared first, so the result holds only persisted ids that still pass
     * restoreList's checks.
     */
    private void restorePlayLists(){
    	if (fgPlayList ==null){fgPlayList = new PlayList();}
    	if (bgPlayList ==null){bgPlayList = new PlayList();}
    	
    	fgPlayList.list.clear();
    	bgPlayList.list.clear();
    	
    	String bgIdStr = settings.getString("playlist.bg","" );
    	String fgIdStr = settings.getString("playlist.fg", "");

    	restoreList(bgIdStr, false);
    	restoreList(fgIdStr, true);
    	
    	Log.i("MyPOD","restore pl: fg:" + fgIdStr + " - bg:" + bgIdStr);
    }
    
    /**
     * String.split drops the trailing empty piece, so "12,7," yields two ids. Only ids above zero
     * whose file is downloaded and not deleted are added, each with pos and end 0; an exception
     * for one id skips only that id, and each id opens and closes its own adapter.
     */
    private void restoreList(String idStrList, boolean fg){
    	if(! ValidationUtil.isBlank(idStrList)){
	    	String[]idSplit = idStrList.split(",");
	    	for (String idStr : idSplit) {
				long id = Long.parseLong(idStr);
				if(id>0){
	            	FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);		
	            	try{
		            	mDbHelper.open();
		            	Cursor c = mDbHelper.fetchFile(id,null);
		            	FileDb f = mDbHelper.fillFile(c);
		            	if (f.getFlag(FileDb.FLAG_MASK_DOWNLOADED) && !f.getFlag(FileDb.FLAG_MASK_DELETED)){
		            		PlaylistEntry pe = new PlaylistEntry(f, 0,0);
		            		if (fg)
		            			fgPlayList.list.add(pe);
		            		else 
		            			bgPlayList.list.add(pe);
		            	}
		            	c.close();
	            	}catch(Exception e){
	            	}finally{
	            		mDbHelper.close();
	            	}
				}
			}
    	}
    }

	/**
	 * -1 marks an empty track, which restoreFileToPlayer treats as nothing to load.
	 */
	public void persistPlayingFiles(){
		SharedPreferences.Editor edit = settings.edit();
		if (mFGPlayerBean.file != null){
	    	edit.putLong("player.fg",mFGPlayerBean.file.id );
		}else{
	    	edit.putLong("player.fg",-1 );
		}
		if (mBGPlayerBean.file != null){
	    	edit.putLong("player.bg",mBGPlayerBean.file.id );
		}else{
	    	edit.putLong("player.bg",-1 );
		}
    	edit.commit();
	}
	
	/**
	 * The foreground track is restored before the background one.
	 */
	public void restorePlayingFiles(){
		long bgId = settings.getLong("player.bg", -1);
    	restoreFileToPlayer(settings.getLong("player.fg", -1),"foreground");
    	restoreFileToPlayer(bgId,"background");
	}
	
	/**
	 * The file is loaded with play=false, as "local" if downloaded and not deleted, otherwise as
	 * "stream", and only when the track has no file yet; playMediaOnTrack then saves the ids
	 * again.
	 */
	private void restoreFileToPlayer(long fileId, String track){
    	if (fileId >-1){		    		
    		String source="stream";
    		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);		
    		try{    			
        		mDbHelper.open();
    			FileDb savedFile = mDbHelper.fetchFile(fileId);
    			if (savedFile!=null){
	    			if (savedFile.getFlag(FileDb.FLAG_MASK_DOWNLOADED) && !savedFile.getFlag(FileDb.FLAG_MASK_DELETED))
		    			source = "local";
	    			synchronized (this) {
	    				MediaPlayerWrapper mpw = track.equals("foreground")?mFGPlayerBean:mBGPlayerBean;
	    				if (mpw.file == null)
	    					playMediaOnTrack(savedFile, source, track,false);
	    			}
    			}
	    		
    		}catch(Exception e){
    		}finally{
    			mDbHelper.close();
    		}
    	}
	}
	
	AudioManager am;
    	
	/**
	 * The background result is taken first so both wrappers are always called: the foreground call
	 * comes first in the ||, so it runs as well. The result is true if either track paused.
	 */
	public boolean pausePlayBack(){
		boolean result =  mBGPlayerBean.pausePlayBack() ;
		return mFGPlayerBean.pausePlayBack()  || result;
	}
	
	public void restartPlayBack(){
		mBGPlayerBean.restartPlayBack();
		mFGPlayerBean.restartPlayBack() ;
	}
		
		
    /**
     * Foreground mode and notification id 1 follow isPlaying; the static state is updated in the
     * same step.
     */
    private void updateNotification(){
    	if (isPlaying()){
    		updateState(STATE_PLAYING);
    		Notification notification = getNotification();
			NotificationUpdater.turnOnForeground(this, 1, mNotificationManager, notification);
    	}	
    	else{
    		updateState(STATE_NOT_PLAYING);
			NotificationUpdater.turnOffForeground(this, 1, mNotificationManager);
    	}
    }

	/**
	 * Builds an ongoing notification naming each track's file title, or "No media", with white
	 * text when getSDK returns more than 10.
	 */
	public Notification getNotification(){
		
		Notification notification =new Notification(R.drawable.butt_play_on_32, "Playing ...", System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.media_player_notification);
		contentView.setImageViewResource(R.id.mpn_img, R.drawable.butt_play_on);
		
    	if (mFGPlayerBean.file != null)
    		contentView.setTextViewText(R.id.mpn_fgtext, "FG: " + mFGPlayerBean.file.title);
   		else
    		contentView.setTextViewText(R.id.mpn_fgtext, "FG: No media");
    	
    	if (mBGPlayerBean.file != null)
    		contentView.setTextViewText(R.id.mpn_bgtext, "BG: " + mBGPlayerBean.file.title);
   		else
    		contentView.setTextViewText(R.id.mpn_bgtext, "BG: No media");
    		
    	notification.contentView = contentView;
		if(ValidationUtil.getSDK() >10){
			contentView.setTextColor(R.id.mpn_bgtext, Color.WHITE);
			contentView.setTextColor(R.id.mpn_fgtext, Color.WHITE);
		}
			
		// Intent to launch an activity when the extended text is clicked
		Intent notificationIntent = new Intent(MediaPlayerService.this, MediaPlayerActivity.class);
		notificationIntent.setAction("com.mypod.intent.INTENT_CONTINUE");
		PendingIntent contentIntent = PendingIntent.getActivity(MediaPlayerService.this, 0, notificationIntent, 0);
		notification.contentIntent=contentIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
    
    /**
     * Values are committed to preferences before the widget's UpdateService is started, so they
     * are already written when it starts.
     */
    public void updateWidget(){
    	widgetData.writeDataToPrefs();			// assumes a single widget
		Intent forceUpIntent =new Intent(this,MyPODWidget.UpdateService.class);
		forceUpIntent.setAction("com.mypod.intent.INTENT_ACT_WID_UPDATE");
		startService(forceUpIntent);

    }
	

	public MediaPlayerWrapper getMBGPlayerBean() {
		return mBGPlayerBean;
	}
	

	
	public void setMBGPlayerBean(MediaPlayerWrapper playerBean) {
		mBGPlayerBean = playerBean;
	}

	
	public MediaPlayerWrapper getMFGPlayerBean() {
		return mFGPlayerBean;
	}

	
	public void setMFGPlayerBean(MediaPlayerWrapper playerBean) {
		mFGPlayerBean = playerBean;
	}

	
	public MediaPlayerWrapper getMPreviewPlayerBean() {
		return mPreviewPlayerBean;
	}

	
	public void setMPreviewPlayerBean(MediaPlayerWrapper previewPlayerBean) {
		mPreviewPlayerBean = previewPlayerBean;
	}	

    /**
     * pos and end are set by the constructors; type defaults to "local", the only type
     * persistPlayLists saves.
     */
    public static class PlaylistEntry{
		public FileDb file;
		public int pos;
		public int end;
		public String type ="local";

		public PlaylistEntry(FileDb file,int pos, int end){
			this.file =file;
			this.pos = pos;
			this.end= end;
		}
		public PlaylistEntry(FileDb file,int pos, int end,String type){
			this.file =file;
			this.pos = pos;
			this.end= end;
			this.type = type;
		}
	}
	
	public static interface OnPlayListChangeListener{
		public void onChange(PlayList pl,boolean fg);
	}

	public PlayList getFgPlayList() {
		return fgPlayList;
	}

	public void setFgPlayList(PlayList fgPlayList) {
		this.fgPlayList = fgPlayList;
	}

	public PlayList getBgPlayList() {
		return bgPlayList;
	}

	public void setBgPlayList(PlayList bgPlayList) {
		this.bgPlayList = bgPlayList;
	}
	
	/**
	 * Inner class, so instances belong to this service; pos -1 means no entry has been played yet.
	 */
	public class PlayList{
		Vector<PlaylistEntry> list = new Vector<PlaylistEntry>();
    	int pos =-1;
	}

    /**
     * Schedules UpdateTask at a fixed rate of 20000 ms; a second call while a timer exists does
     * nothing.
     */
    private void startTimer(){
    	if (uiTimer == null){
	    	uiTimer = new Timer();
	    	uiTimer.scheduleAtFixedRate(new UpdateTask(), 0, 1000*20);
    	}
    }
    
    private void cancelTimer(){
    	if (uiTimer != null){
    		uiTimer.cancel();
    		uiTimer=null;
    	}
    }
    
	/**
	 * Told after a track advances on completion or through nextTrack and lastTrack; each call site
	 * checks for null.
	 */
	OnPlayListChangeListener onPlayListChangeListener;
	
	public WidgetData widgetData = new WidgetData();

	/**
	 * The pause flags are set by the pause/play widget action; writeDataToPrefs writes titles,
	 * getPositionPC values and the playing flag for the widget.
	 */
	public class WidgetData{
		boolean fgPaused =false;
		boolean bgPaused =false;
		
		public void writeDataToPrefs(){
			SharedPreferences settings = getSharedPreferences("com.mypod.intent.PREFERENCES",0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (mFGPlayerBean.file !=null){
	    		editor.putString("widget.fg.title",mFGPlayerBean.file.title);
	    		editor.putInt("widget.fg.pos", mFGPlayerBean.getPositionPC());
	    	}else{
	    		editor.putString("widget.fg.title","No media");
	    		editor.putInt("widget.fg.pos", 0);
	    	}
	    	if (mBGPlayerBean.file !=null){
	    		editor.putString("widget.bg.title",mBGPlayerBean.file.title);
	    		editor.putInt("widget.bg.pos", mBGPlayerBean.getPositionPC());
	    	
	    	}else{
	    		editor.putString("widget.bg.title","No media");
	    		editor.putInt("widget.bg.pos", 0);
	    	}
	    	editor.putBoolean("widget.playing", isPlaying());
        	editor.commit();
		}
	}
	
	
	
	/**
	 * Registered in onEWCreate and unregistered in onEWDestroy.
	 */
	private void regReceiverHeadsetPlug(){
		IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headSetReceiver = new HeadSetReceiver();
		registerReceiver(headSetReceiver, headsetFilter);
	}

	private void unregReceiverHeadsetPlug(){
		
		unregisterReceiver(headSetReceiver);
		headSetReceiver = null;
	}
	
	private MediaButtonBroadcastReceiver mediaButtonBroadcastReceiver;
	

	/**
	 * A receiver is created only when mpbut.useBut is on; unregReceiverHeadsetButt acts only when
	 * one exists.
	 */
	public void regReceiverHeadsetButt(){
		if (settings.getBoolean("mpbut.useBut", false)){
			mediaButtonBroadcastReceiver = new MediaButtonBroadcastReceiver(this);
		}
	}
	
	public void unregReceiverHeadsetButt(){
		if(mediaButtonBroadcastReceiver!=null){
			mediaButtonBroadcastReceiver.unregister();
		}
	}
	
	boolean wasPauseHeadsetUnplug = false;

	/**
	 * When headphones are gone, both files are saved and playback paused, remembering whether
	 * anything paused; on reconnect playback restarts only if that earlier pause happened.
	 */
	private void pauseOnHeadset(){
		if (settings.getBoolean("headset.pause", true)){
			if(HeadSetReceiver.getHeadphonesConnected(settings) == false){
				try {
			    	mBGPlayerBean.updateFile();
			    	mFGPlayerBean.updateFile();
		    		wasPauseHeadsetUnplug = pausePlayBack() ;
		    	} catch (Exception e) {
		    		e.printStackTrace();
				}
			}else{
				if (wasPauseHeadsetUnplug){
					restartPlayBack();
				}
			}
		}
	}

	/**
	 * Targets the foreground track unless it has no file while the background has one, or its
	 * playlist is empty while the background one is not. Example: foreground file loaded but
	 * fgPlayList empty and bgPlayList with 3 entries selects the background track.
	 */
	public void headsetButtonAction(int keyCode){
		MediaPlayerWrapper mpw = mFGPlayerBean;
		boolean fg= true;
		if (mFGPlayerBean.file == null && mBGPlayerBean.file !=null){
			mpw=mBGPlayerBean;
			fg=false;
		}else if(fgPlayList.list.size() <=0 && bgPlayList.list.size() >0){
			mpw=mBGPlayerBean;
			fg=false;
		}
		
		boolean switchButs = settings.getBoolean("mpbut.revBut", false);

		boolean inc;
		int spaction = settings.getInt("mpbut.arrowShort", 1 );
		int lpaction = settings.getInt("mpbut.arrowLong", 2 );
		
		switch(keyCode){
		case MediaPlayerService.MPS_LP_FF:
			inc = !switchButs;
			doAction(mpw,lpaction,inc,fg);
			break;
		case MediaPlayerService.MPS_SP_FF:
			inc = !switchButs;
			doAction(mpw,spaction,inc,fg);
			break;
		case MediaPlayerService.MPS_LP_RV:
			inc = switchButs;
			doAction(mpw,lpaction,inc,fg);
			break;
		case MediaPlayerService.MPS_SP_RV:
			inc = switchButs;
			doAction(mpw,spaction,inc,fg);
			break;		
		case MediaPlayerService.MPS_SP_PLAY:
			// Only the chosen wrapper's playing state is checked, but pause and restart act on
			// both tracks.
			if (mpw.isPlaying() )
				pausePlayBack();
			else{
				restartPlayBack();
			}
			updateNotification();
			break;
		}
	}
	
	/**
	 * Action 1 changes volume, 2 jumps within the file, 3 changes track; inc picks the up, forward
	 * or next direction, and any other value does nothing.
	 */
	private void doAction(MediaPlayerWrapper mpw,int action,boolean inc,boolean fg ){
		switch(action){
		case 1: 
			if (!inc)	mpw.downVolume();
			else		mpw.upVolume();
			break;
			case 2: if (!inc)		mpw.jumpBack();
			else		mpw.jumpFwd();
			break;
			case 3: if (!inc)	lastTrack(fg, mpw);
			else		nextTrack(fg,mpw);
			break;
		}
	}

	/**
	 * The listener is told even when the playlist was empty and nothing new played.
	 */
	private void nextTrack(boolean fg,MediaPlayerWrapper mpw){
		PlaylistEntry ple = getNext(fg);
		if (ple != null){
    		mpw.playMedia(ple.file,ple.type);
    		updateWidget();
    		
		}
		if(onPlayListChangeListener !=null){
			onPlayListChangeListener.onChange(fg?fgPlayList:bgPlayList,fg);
		}
	}

	private void lastTrack(boolean fg,MediaPlayerWrapper mpw){
		PlaylistEntry ple = getPrev(fg);
		if (ple != null){
    		mpw.playMedia(ple.file,ple.type);
    		updateWidget();
		}
		if(onPlayListChangeListener !=null){
			onPlayListChangeListener.onChange(fg?fgPlayList:bgPlayList,fg);
		}
	}
}

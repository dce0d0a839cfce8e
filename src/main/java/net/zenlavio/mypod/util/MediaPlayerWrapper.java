/*
 * Wraps one Android MediaPlayer per instance, which playMedia creates when needed and stop
 * releases. Paused, seeking, loading and error flags are kept beside the player and gate most
 * calls to it. Progress goes out through updateFile, which marks the current FileDb listened,
 * raises its stored position in hundredths of a percent and passes it to onUpdateFileListener.
 * State changes go to onStateChange through getState. Volume is read from SharedPreferences, and
 * skip positions are read and written there, under keys that start with the player name. Play,
 * pause, seek and skip do nothing until playMedia has created mPlayer.
 */
package net.zenlavio.mypod.util;

import android.app.Service;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.errorwrap.OnStateChangeListener;

import org.zalneno.mypod.R;

public class MediaPlayerWrapper {

    /*
	 * This Class is a simple wrapper class around MediaPlayer code in Android.
	 * Each instance owns its own MediaPlayer, created on demand.
	 */

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;	
	public static final int STATE_SEEKING = 3;
	public static final int STATE_BUFFERING = 4;
	/**
	 * getState returns STATE_ERROR when no other case matches, not only after a reported player
	 * error.
	 */
	public static final int STATE_ERROR = 5;
	
	/**
	 * Used as the player name in the constructor, a value here becomes the start of preference
	 * keys such as "fg.skipfPos" and "fg.vol".
	 */
	public static final String PLAYER_FG = "fg";
	public static final String PLAYER_BG = "bg";
	public static final String PLAYER_PREVIEW = "pre";
	
    public interface OnErrorListener {
        void onError(MediaPlayerWrapper mw, int what, int extra);
    }

    public interface OnUpdateFileListener {
        void updateFile(MediaPlayerWrapper mw);
    }
	
	/**
	 * volume is the level the user chose. actualVolume is the level applied to the player: quiet
	 * lowers it without touching volume, and noQuiet copies volume back.
	 */
	public float volume = 0.7f;
	private float actualVolume = 0.7f;
	public FileDb file = null;
	public OnStateChangeListener onStateChange;
	/**
	 * Seek calls set this to true and the seek-complete listener clears it. While it is true, most
	 * operations return early and getters return 0.
	 */
	public boolean seeking = false;
	public boolean paused = true;
	public boolean wasErrorFlag = false;
	/**
	 * playMedia and play clear this flag. While it is set, updateFile leaves the stored position
	 * and the play-error flag untouched.
	 */
	public boolean errorStatus = false;
	public MediaPlayer mPlayer;
	public String status = "Waiting for file ...";
	public String source = null;
	public MediaPlayer.OnCompletionListener onComplete;
	public OnErrorListener onErrorListener = null;
	public OnUpdateFileListener onUpdateFileListener = null;
	/**
	 * Buffered percent, 0 to 100. It is 100 for local files and is raised by buffering updates for
	 * streams; getState treats 1 to 99 as buffering.
	 */
	public int buffered = 0;
	public int length = 0;
	
	private SharedPreferences settings;

	/**
	 * Entries are numbers of seconds; jumpFwd and jumpBack parse the selected entry and multiply
	 * it by 1000 to get milliseconds.
	 */
	public String[] skipLengths;	
	
	 /**
	   * The position in skipLengths of the next big skip forward
	   */
	public int skipfLengthPos = 2;

	 /**
	   * The position in skipLengths of the next big skip back
	   */
	public int skipbLengthPos = 2;
	
	/**
	 * Stays true from the start of playMedia until prepare returns or an exception is caught, and
	 * blocks play, pause, seek and stop in the meantime.
	 */
	public boolean isLoading = false;
	public String prefix = "fg";
	
	/**
	 * Reads the private preference file and the skip-time resource, and restores the stored skip
	 * positions (default 2). No MediaPlayer is created here.
	 */
	public MediaPlayerWrapper(Service mPodServ, String player){
		settings = mPodServ.getSharedPreferences(
	  		      "com.mypod.intent.PREFERENCES", 0);

		skipLengths = mPodServ.getResources().getStringArray(R.array.skip_times);
		
		prefix = player;
		
		skipfLengthPos = settings.getInt(prefix + ".skipfPos", 2);
		skipbLengthPos = settings.getInt(prefix + ".skipbPos", 2);		
	}
	
	public float getActualVolume() {
		return actualVolume;
	}

	public void setActualVolume(float actualVolume) {
		this.actualVolume = actualVolume;
	}

	public FileDb getFile() {
		return file;
	}

	public void setFile(FileDb file) {
		this.file = file;
	}

	public boolean isSeeking() {
		return seeking;
	}

	public void setSeeking(boolean seeking) {
		this.seeking = seeking;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getBuffered() {
		return buffered;
	}

	public void setBuffered(int buffered) {
		this.buffered = buffered;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String[] getSkipLengths() {
		return skipLengths;
	}

	public void setSkipLengths(String[] skipLengths) {
		this.skipLengths = skipLengths;
	}
	
	
	/**
	 * @return the skipfLengthPos
	 */
	public int getSkipfLengthPos() {
		return skipfLengthPos;
	}

	/**
	 * @param skipfLengthPos the skipfLengthPos to set
	 */
	public void setSkipfLengthPos(int skipfLengthPos) {
		this.skipfLengthPos = skipfLengthPos;
	}

	/**
	 * @return the skipbLengthPos
	 */
	public int getSkipbLengthPos() {
		return skipbLengthPos;
	}

	/**
	 * @param skipbLengthPos the skipbLengthPos to set
	 */
	public void setSkipbLengthPos(int skipbLengthPos) {
		this.skipbLengthPos = skipbLengthPos;
	}	
	
	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}		

	/**
	 * Creates the player and applies the stored volume (default 0.7) through setVolume, so volume
	 * and actualVolume match the preference. It also registers the listeners that keep seeking,
	 * buffered and the FileDb in step with the player.
	 */
	private void initPlayer() {

			// Create Player, set volume, register Seek, Completion,
			// Buffering & Error Listeners
			mPlayer = new MediaPlayer();
			setVolume(settings.getFloat(prefix + ".vol", 0.7f));
			mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
										@Override
										public void onSeekComplete(MediaPlayer mp) {
											seeking = false;
										}
									});
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			            @Override
			            public void onCompletion(MediaPlayer mp) {
	                        // Passing the full duration makes the stored position 10000, marking
	                        // the file as fully heard before the completion handler runs.
	                        updateFile(getDuration());
			            	Log.e("MyPOD", "mwrapper:onCompletion:media:" + prefix + ":", new Exception());
                            if (onComplete != null) {
                                onComplete.onCompletion(mp);
                            } else {
                                // With no completion handler, the player is released. stop skips
                                // this if a load or seek is still flagged.
                                stop();
                            }

                            updateState();
	                    }
                    });

		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            	buffered = percent;
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
            	Log.e("MyPOD", "mwrapper:onError:media:" + prefix + ":", new Exception());
				if (onErrorListener != null) {
                    onErrorListener.onError(MediaPlayerWrapper.this, what, extra);
                }
				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener above.
				return false;
			}
        });
	}
	
	/**
	 * Unlike pause, this ignores the loading and seeking flags, saves no position and sends no
	 * state change. It returns true only if audio was actually playing.
	 */
	public boolean pausePlayBack(){
		
		boolean wasPaused = false;
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			paused = true;
			wasPaused = true;
		}
		return wasPaused;
	}
	
	/**
	 * Starts the player whenever the paused flag is set, whichever method set it.
	 */
	public void restartPlayBack(){
		if (mPlayer != null && paused) {
			mPlayer.start();
			paused = false;
		}
	}
	
	public void playMedia(FileDb f, String source) {
        playMedia(f, source, true);
    }
	
	public void playMedia(FileDb f, String source, boolean play) {
		// Saves the position of the file loaded before, while file still points to it.
		updateFile(getPosition());
		try {
			errorStatus = false;
			file = f;
			
			isLoading = true;
			 if(mPlayer == null) initPlayer();
			 // Puts the player back to idle from whatever state it was in. A failure here is only
			 // printed so that loading continues.
			 try {
				 	mPlayer.stop(); 
				 	mPlayer.reset();
	           } catch (Exception e)        		 
	           {
	               e.printStackTrace();
	           }
			this.source = source;
			// "local" reads f.path and counts as fully buffered. "stream" reads f.remoteUrl and
			// starts at 0%. Any other value sets no data source before prepare.
			if(source.equals("local")) {
				mPlayer.setDataSource(f.path);
				buffered = 100;
			} else if (source.equals("stream")) {
				mPlayer.setDataSource(f.remoteUrl);
				buffered = 0;
			}
			// prepare blocks until the media is ready, so isLoading covers the whole load.
			mPlayer.prepare();
			isLoading = false;
			
			if (play) {
                play();
            } else {
                paused = true;
            }

			if(!errorStatus) // was status changed by play ?
			{
				// Resumes only from stored positions between 1 and 9899. For example 4550 becomes
				// seekToPC(45), because the integer division drops the last two digits. A position
				// of 9900 or more starts from the beginning.
				if(f.position > 0 && f.position < 9900) {
					if (source.equals("stream")){
						seekToPC(f.position / 100 );
					} else {
						seekToPC(f.position / 100 );
					}
				}
				
				// The seek above has set seeking, so getPosition returns 0 here. The Math.max in
				// updateFile keeps the stored position from dropping.
				updateFile(getPosition());
			}
			
			updateState();
			status = "OK";
			
		} catch (IllegalStateException e) {
			// Each failure clears isLoading so later calls are not blocked, then reports what and
			// extra as 0.
			isLoading = false;
			Log.e("MyPOD", "IllegalStateException:"+e.getMessage(),e);
			status = "Error playing file...";
			if(onErrorListener != null) onErrorListener.onError(MediaPlayerWrapper.this,0, 0);
		
        } catch (IllegalArgumentException e) {
        	isLoading = false;
        	Log.e("MyPOD", "IllegalArgumentException:"+e.getMessage(),e);
        	status = "Error playing file...";
        	if(onErrorListener != null) onErrorListener.onError(MediaPlayerWrapper.this,0, 0);
		
        } catch (IOException e) {
        	isLoading = false;
        	Log.e("MyPOD", "IOException:"+e.getMessage(),e);
        	status = "Error playing file...";
        	if(onErrorListener != null) onErrorListener.onError(MediaPlayerWrapper.this,0, 0);
		}
	}
	
	
    /**
     * Saves progress only while the player is actually playing with a positive position. Any
     * exception is logged and swallowed.
     */
    public void updateFile() { 
	    		
	    		try { 
		    		if(file != null && mPlayer != null && mPlayer.isPlaying()){
		    
		    			int position = getPosition();  		
			    		
			    		if(position > 0) {
			    			updateFile(position);
			    		}
	    	   	  	}
    	   	 	} catch (Exception e) {
    	   	 		Log.e("MyPOD", "mpw:updateFile:"+e.getMessage(),e); 
    	   	 	}       	    
    }   
    
       
    /**
     * Acts only for files without noLog and only when a listener is set. The stored position never
     * decreases. For example, 90000 ms of a 180000 ms file gives floor(0.5 × 10000) = 5000.
     * listenedDate is refreshed even when errorStatus is set.
     */
    private void updateFile(int pos){
    	if(file != null) {
    		if(!file.noLog && onUpdateFileListener != null)
			{
				file.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, true));
				if(!errorStatus) file.setFlag(new FlagValue(FileDb.FLAG_MASK_PLAY_ERROR, false));
				
				// position is stored in hundredths of a percent (0 - 10000)
				if(!errorStatus) file.position = Math.max(file.position, (int) Math.round(Math.floor(((float) pos / getDuration()) * 10000.0f)));
						file.listenedDate = new Date();
				
				if(source == null || source.equals("stream")) file.description = "";
				
				onUpdateFileListener.updateFile(MediaPlayerWrapper.this);
			}
    	}
    }
    

    /**
     * Saves the position before release, because getPosition and getDuration need the live player
     * and file. Clearing mPlayer makes the next playMedia build a fresh player.
     */
    public void stop()  {        
        if(mPlayer != null && !isLoading && !isSeeking()) {
            try {
            	
            	updateFile(getPosition());    
            	
            	mPlayer.stop();
            	
            	mPlayer.release();
            	mPlayer = null;
            	file = null;

		        updateState();
            	
			} catch (IllegalStateException e) {
				Log.e("MyPOD", "mpw:stop:"+e.getMessage(),e);

			} catch (NullPointerException e) {
				Log.e("MyPOD", "mpw:stop:"+e.getMessage(),e);
			}
            
        }
    }
    
    /**
     * Sets paused even if nothing was playing. It returns whether audio was playing at the time of
     * the call.
     */
    public boolean pause() {
    	boolean wasPaused = false;
    	if(mPlayer != null && !isLoading && !isSeeking()) {
            try {
	
            	updateFile(getPosition());   	
               
            	paused = true;
            	wasPaused = mPlayer.isPlaying();
            	mPlayer.pause();

		        updateState();
            	
		        
			} catch (IllegalStateException e) {
				Log.e("MyPOD", "mpw:pause:"+e.getMessage(),e);
			}
        }
    	return wasPaused;
    }
   
    public void play()  {
    	if(mPlayer != null && !isLoading && !isSeeking()) {
            try {

            	paused = false;
            	errorStatus = false;
            	mPlayer.start();

		        updateState();
            	
			} catch (IllegalStateException e) {
				Log.e("MyPOD", "mpw:play:"+e.getMessage(),e);
			}
        }
    }
    /**
     * Returns false while loading or seeking, even if audio is still coming out.
     */
    public boolean isPlaying() {
		if(mPlayer != null && !isLoading && !isSeeking()) {
		    try {

		    	return mPlayer.isPlaying();
		        
			} catch (IllegalStateException e) {
				Log.e("MyPOD", "mpw:isPlaying:"+e.getMessage(),e);
			}
		}
        return false;    
    }
    
    /**
     * Steps by 0.1 and clamps at 0. For example 0.15 becomes 0.05, and 0.08 becomes 0.
     */
    public void downVolume() {
    	if(getVolume() > 0.1)
		       setVolume(getVolume() - 0.1f);	
    	else setVolume(0f);
    }
    
    /**
     * Values of 0.9 or more go straight to 1.0, so the level never exceeds 1.
     */
    public void upVolume() {
    	if(getVolume() < 0.9) {
	    	setVolume(getVolume() + 0.1f);
    	} else {
    		setVolume(1.0f);
    	}
       
    }
    
    
    /**
     * Sets both the chosen and the applied level, which cancels any quiet. Nothing is saved to
     * preferences here.
     */
    public void setVolume(float volume) {
    	this.volume = volume;
    	actualVolume = this.volume;
    	
    	if(mPlayer != null) {
    		try {
				mPlayer.setVolume(actualVolume, actualVolume);
	    	} catch (IllegalStateException e) {
					Log.e("MyPOD", "mpw:setVolume:"+e.getMessage(),e);
	    	}
    	}
    }
    
    /**
     * Changes only the applied level, so noQuiet can restore the chosen volume afterwards.
     */
    public void quiet(float volume){
    	actualVolume = volume;
    	if(mPlayer != null) {
    		try {
					mPlayer.setVolume(actualVolume, actualVolume);
	    	} catch (IllegalStateException e) {
					Log.e("MyPOD", "mpw:quiet:"+e.getMessage(),e);
			}
    	}
      }
    
    public void noQuiet(){
    	actualVolume = volume;
    	if(mPlayer != null) {
    		try {
					mPlayer.setVolume(actualVolume, actualVolume);
	    	} catch (IllegalStateException e) {
					Log.e("MyPOD", "mpw:noQuiet:"+e.getMessage(),e);
	    	}
    	}
    }
    
    public float getVolume() {
		return volume;
    }
    
    public void seekToPC(float pc) { 

    	if(mPlayer != null && !isLoading && !isSeeking()) {
                				try {
	
                                    // pc is a percentage of the duration. For example, 45 of a
                                    // 200000 ms file gives seekTo(90000).
                                    int newPos = (int) Math.floor((mPlayer.getDuration() * pc / 100));
	                                mPlayer.seekTo(newPos);
								    seeking = true;
							    } catch (IllegalStateException e) {
									Log.e("MyPOD", "mpw:seekToPC:"+e.getMessage(),e);
								}
    	}
    }
    
	public void seekToMS(int newPos) { 

        if(mPlayer != null && !isLoading && !isSeeking()) {
			try {
            	mPlayer.seekTo(newPos);
            	seeking = true;
			} catch (IllegalStateException e) {
				Log.e("MyPOD", "mpw:seekTo:"+e.getMessage(),e);
			}
        }
    }
    
    /**
     * Clamps the target to 100 ms before the end. For example, at 170000 of 180000 ms, a 30000 ms
     * skip seeks to 179900.
     */
    public void skipFwd(int msec)  {

        if(mPlayer != null && !isLoading && !isSeeking()) {
    	    try {

                int curPos = mPlayer.getCurrentPosition();
                int dur = mPlayer.getDuration();
                if(curPos + msec < dur){
                    seekToMS(curPos + msec);
                } else {
                	seekToMS(dur-100);
                }

            } catch (Exception e) {  
            	Log.e("MyPOD", "mpw:skipFwd:"+e.getMessage(),e);
         	}
	    }
	}
    
    /**
     * Clamps at the start. A skip longer than the current position seeks to 0.
     */
    public void skipBack(int msec)  {

    	if(mPlayer != null && !isLoading && !isSeeking()) {
    	    try {
                int curPos = mPlayer.getCurrentPosition();
                if(curPos - msec > 0) {
                	seekToMS(curPos - msec);
                } else {
               		seekToMS(0);
                }

       	    } catch (Exception e) {  
     	    	Log.e("MyPOD", "mpw:skipBack:"+e.getMessage(),e);
     	    }
	    }
  	}
    
    /**
     * The order of checks sets priority: paused wins over seeking, and playing counts only when
     * not loading. In the buffering test, && binds before ||. A prepared local file that is
     * neither paused nor playing therefore yields STATE_ERROR.
     */
    public int getState() {
    	
    	if(mPlayer == null) return STATE_STOPPED;
    	if(paused) return STATE_PAUSED;  
    	if(seeking) return STATE_SEEKING;   
    	try {
	    	if(!isLoading && mPlayer.isPlaying()) return STATE_PLAYING;
    	} catch (Exception e) {}
    	if(isLoading || buffered > 0 && buffered < 100) return STATE_BUFFERING; 
    	
    	return STATE_ERROR; 
    }
    
    /**
     * Ignores its argument; state is always derived in getState.
     */
    public void setState(int i) {
    	
    }
    
    /**
     * Returns milliseconds, or 0 when there is no player or a load or seek is in progress.
     */
    public int getPosition() {
    	try {
		    	if(mPlayer != null && !isLoading && !isSeeking()) {
		 	   		return mPlayer.getCurrentPosition();
		    	}
    	} catch (Exception e) {  
 	    	Log.e("MyPOD", "mpw:getPosition:"+e.getMessage(),e);
 	    }
	    return 0;
    }
    
    public void setPosition(int i) {
    	
    }
    
    /**
     * Rounds to a whole percent. For example, 60000 of 180000 ms gives 33.
     */
    public int getPositionPC(){
    	
    	if(mPlayer != null && file != null && !isLoading && !isSeeking()) {
    		try {
    				return Math.round(((float)mPlayer.getCurrentPosition() / mPlayer.getDuration() * 100  ));
    		} catch (Exception e) {    	
         	    	Log.e("MyPOD", "mpw:getPositionPC:"+e.getMessage(),e);
    		}
    	} 
    	return 0;
    }
    
    public void setPositionPC(int i) {
    	
    }
    
    /**
     * Returns 0 once file is null, as it is after stop, as well as during a load or seek.
     */
    public int getDuration(){
    	if(mPlayer != null && file != null && !isLoading && !isSeeking()) {
    		try {
    				return mPlayer.getDuration();
    		} catch (Exception e) {    	
         	    	Log.e("MyPOD", "mpw:getDuration:"+e.getMessage(),e);
    		}
    	} 
    	return  0;
    }
    
    public void setDuration(int i) {
    	
    }
    
    public MediaPlayer.OnCompletionListener getOnComplete() {
		return onComplete;
	}

	public void setOnComplete(MediaPlayer.OnCompletionListener onComplete) {
		this.onComplete = onComplete;
	}

    private void updateState() {
        if (onStateChange != null) {
            onStateChange.stateChanged(this, getState());
        }
    }
	
	
	/**
	 * This signals that the user wants to set a new skip forward interval
	 * @param index the position in the list of available skip forward values 
	 */
	public void setSkipfIndex(int index) {
		// commit writes synchronously. The index is not range-checked here; jumpFwd uses it to
		// read skipLengths.
		skipfLengthPos = index;
		
	    SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefix+".skipfPos", skipfLengthPos);
		editor.commit();
	}
		
	
	/**
	 * This signals that the user wants to skip forward
	 */
	public void jumpFwd() {
		// An entry of "30" becomes a 30000 ms skip. A non-numeric entry throws
		// NumberFormatException from this method.
		skipFwd(Integer.parseInt(skipLengths[skipfLengthPos]) * 1000);
	}
	
	
	/**
	 * This signals that the user wants to set a new skip back interval
	 * @param index the position in the list of available skip back values 
	 */
	public void setSkipbIndex(int index) {
		skipbLengthPos = index;
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefix+".skipbPos", skipbLengthPos);
		editor.commit();
	}
	
	/**
	 * This signals that the user wants to skip back
	 */
	public void jumpBack() {
		skipBack(Integer.parseInt(skipLengths[skipbLengthPos]) * 1000);
	}	
}

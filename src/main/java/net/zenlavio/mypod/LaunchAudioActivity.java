package net.zenlavio.mypod;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import net.zenlavio.mypod.view.StartStreamDialog;

/** 
 *  Activity to launch the activity to play the song. 
 */

public class LaunchAudioActivity extends LaunchActivity {


	
	/**
	 * setupFile runs on every start, so its dialogs can appear again on restart. The bind comes
	 * after it, so mpService is still null if setupFile plays straight away.
	 */
	@Override
	protected void onEWStart() {
		
		String[] projection = {MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE };  
		
		setupFile(projection,false);

   		bindService(new Intent(this, MediaPlayerService.class),mConnection, 0);

	}	
	
	public void playFile() {
		
		// Only when background play is enabled does the user choose. Otherwise fg keeps its
		// current value.
		if (settings.getBoolean("player.bg.enabled", false))
		{
	    	showDialog(DIALOG_SELECT_FG_BG);
	   	}
		else
		{
			startPlaying();
		}

	}

	public void startPlaying() {
        
		//start intent to play
		Bundle b = new Bundle();
		b.putParcelable("file", selectedFile);
		b.putString("source", local ? "local" : "stream");
		
		if (this.fg )
		{
			b.putString("track", "foreground");
		}
		else
		{
			b.putString("track","background");
		}
		
		Intent intent = new Intent(this,MediaPlayerService.class);
		intent.putExtra("com.mypod.intent.PLAY", b);
		intent.setAction("com.mypod.intent.PLAY");
		
		// Streams go through StartStreamDialog with the bound service, which may still be null.
		// The player screen opens only from its after-start callback. Local files start the
		// service directly.
		if (!local)
		{
			StartStreamDialog ssd = new StartStreamDialog(mpService, this);
			ssd.afterStartListener = new Runnable()
			{

				public void run() {
		            Intent i = new Intent(LaunchAudioActivity.this, MediaPlayerActivity.class);
		            
		            //to donot pass anything in -> as we will us the service
		            i.setAction("com.mypod.intent.INTENT_CONTINUE");
		            
		            startActivity(i);
	    			finish();
					
				}
				
			};
			ssd.start(intent);
		}
		else
		{
			startService(intent);
			
	        Intent i = new Intent(LaunchAudioActivity.this, MediaPlayerActivity.class);
	        
	        //to donot pass anything in -> as we will us the service
		    i.setAction("com.mypod.intent.INTENT_CONTINUE");
		    
			startActivity(i);
			finish();
		}
	}
	
	
	Runnable afterStartListener = new Runnable()
	{

		public void run() {
			//its started
            Intent i = new Intent(LaunchAudioActivity.this, MediaPlayerActivity.class);
            
            //to donot pass anything in -> as we will us the service
            i.setAction("com.mypod.intent.INTENT_CONTINUE");
            
            startActivity(i);
			finish();
		}
		
	};
	
}

package net.zenlavio.mypod;

import android.content.Intent;
import android.provider.MediaStore;

import net.zenlavio.mypod.util.MediaUtil;

/**
 * Activity to launch the activity to play the song.
 */

public class LaunchVideoActivity extends LaunchActivity {

	@Override
	protected void onEWStart() {

		// Binds only when not connected. Flag 0 does not create the service; LaunchActivity starts
		// it in onEWCreate.
		if (mpService == null) {
			Intent intentBind = new Intent(this, MediaPlayerService.class);
			this.bindService(intentBind, mConnection, 0);
		}

		String[] videoColumns = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.ARTIST,
				MediaStore.Video.Media.TITLE };

		setupFile(videoColumns, true);
		
	}

	public void playFile() {

		// hand the file to the video player
		MediaUtil.playVideo(selectedFile, mpService, this);
	}

	/**
	 * Empty: only the audio subclass shows the foreground/background dialog that calls this.
	 */
	@Override
	public void startPlaying() {
		
	}

}

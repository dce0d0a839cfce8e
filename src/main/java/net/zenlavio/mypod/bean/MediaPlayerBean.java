/*
 * Holds the mutable state of one playback as public fields: the player, its volume, the current
 * file record, the seeking and paused flags and the owning service.
 */
package net.zenlavio.mypod.bean;

import android.media.MediaPlayer;

import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.MediaPlayerService;

public class MediaPlayerBean {

	public MediaPlayer mPlayer;
	
	public float volume = (float) 0.7;
	
	public FileDb file = null;
	
	public boolean seeking = false;
	
	public MediaPlayerService mps = null;
	
	public boolean paused = false;
	
}

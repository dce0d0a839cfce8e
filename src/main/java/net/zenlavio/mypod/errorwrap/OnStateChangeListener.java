/*
 * Callback that receives a MediaPlayerWrapper together with its new state code.
 */
package net.zenlavio.mypod.errorwrap;

import net.zenlavio.mypod.util.MediaPlayerWrapper;

public interface OnStateChangeListener {

	public void stateChanged(MediaPlayerWrapper player, int state);
	
}

/*
 * Key listener that forwards to doKey() and passes any Exception to performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public abstract class OnEWKeyListener extends AbstractEWEventListener implements View.OnKeyListener{
	
	
	public OnEWKeyListener(Context c){
		super(c);
	}
	
	public final boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		
		// Stays false when doKey throws, so the key event is reported as unhandled.
		boolean ret = false;
		try{
			ret = doKey(arg0, arg1, arg2);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		return ret;
	}

	public abstract boolean doKey(View arg0, int arg1, KeyEvent arg2);
}

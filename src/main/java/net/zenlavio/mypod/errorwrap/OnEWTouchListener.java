/*
 * Touch listener that forwards to doTouch() and catches any Throwable for performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnEWTouchListener extends AbstractEWEventListener implements View.OnTouchListener{

	public OnEWTouchListener(Context c){
		super(c);

	}
	
	public final boolean onTouch(View arg0, MotionEvent arg1) {
		// Stays false after a failure, so the touch event is left unconsumed.
		boolean ret = false;
		try{
			ret = doTouch(arg0, arg1);
		}catch(Throwable e){
			performErrorProcessing(e, this, c);
		}
		return ret;
	}
	
	public abstract boolean doTouch(View view, MotionEvent arg1);

}

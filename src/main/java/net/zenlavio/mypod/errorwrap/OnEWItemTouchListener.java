/*
 * Touch listener for a list item that stores the row position, forwards to doTouch() and catches
 * any Throwable for performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnEWItemTouchListener extends AbstractEWEventListener implements View.OnTouchListener{

	public int position = -1;
	
	public OnEWItemTouchListener(Context c, int position){
		super(c);
		this.position = position;
	}
	
	public final boolean onTouch(View arg0, MotionEvent arg1) {
		// Stays false when doTouch throws, so the touch is left unconsumed and the view's own
		// touch handling still runs.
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

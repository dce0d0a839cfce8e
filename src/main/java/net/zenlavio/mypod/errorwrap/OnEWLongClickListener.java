/*
 * View long-click listener that forwards to doLongClick() and catches any Throwable for
 * performErrorProcessing; a failure returns false, leaving the long click unconsumed.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWLongClickListener extends AbstractEWEventListener implements View.OnLongClickListener{
	
	
	public OnEWLongClickListener(Context c){
		super(c);

	}
	
	public final boolean onLongClick(View arg0) {
		boolean ret = false;
		try{
			ret = doLongClick(arg0);
		}catch(Throwable e){
			performErrorProcessing(e, this, c);
		}
		return ret;
	}
	
	public abstract boolean doLongClick(View arg0);
}

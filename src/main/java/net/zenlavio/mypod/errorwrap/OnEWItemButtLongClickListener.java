/*
 * Long-click listener for a list-item button that keeps the row position and delegates to
 * doLongClick(); any Throwable, errors included, goes to performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWItemButtLongClickListener extends AbstractEWEventListener implements View.OnLongClickListener{
	
	public int position = -1;
	
	public OnEWItemButtLongClickListener(Context c, int position){
		super(c);
		this.position = position;
	}
	
	public final boolean onLongClick(View arg0) {
		// Stays false after a failure, so the long click counts as unconsumed.
		boolean ret = false;
		try{
			ret = doLongClick(arg0);
		}catch(Throwable e){
			performErrorProcessing(e, this, c);
		}
		return ret;
	}
	
	public abstract boolean doLongClick(View view);

}

/*
 * Focus listener for a list item that keeps the row position, forwards to doFocusChange() and
 * catches any Throwable, errors included, for performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWItemFocusChangeListener extends AbstractEWEventListener implements View.OnFocusChangeListener {
	
	public int position = -1;
	
	public OnEWItemFocusChangeListener(Context c, int position){
		super(c);
		this.position = position;
	}

	/**
	 * Marked final, so subclasses change behaviour only through doFocusChange.
	 */
	public final void onFocusChange(View arg0, boolean arg1) {
		
		try{
			doFocusChange(arg0, arg1);
		}catch(Throwable e){
			performErrorProcessing(e, this, c);
		}

		
	}
	
	public abstract void doFocusChange(View view, boolean hasFocus);

}

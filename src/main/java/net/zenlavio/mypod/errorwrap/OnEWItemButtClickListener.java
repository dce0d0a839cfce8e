/*
 * Click listener for a button inside a list item: the constructor stores the row position for
 * doClick() to read, and any Exception goes to performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWItemButtClickListener extends AbstractEWEventListener implements View.OnClickListener{
	
	/**
	 * Holds -1 only until the constructor stores the passed row.
	 */
	public int position = -1;
	
	public OnEWItemButtClickListener(Context c, int position){
		super(c);
		this.position = position;
	}
	
	public void onClick(View arg0) {
		try{
			doClick(arg0);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}

	}
	
	public abstract void doClick(View view);

}

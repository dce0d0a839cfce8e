/*
 * AdapterView long-click listener that forwards to doItemLongClick() and passes any Exception to
 * performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnEWItemLongClickListener extends AbstractEWEventListener implements AdapterView.OnItemLongClickListener{
	

	
	public OnEWItemLongClickListener(Context c){
		super(c);

	}
	
	public final boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		// Starts true, unlike the other wrappers, so an item long click whose handler throws is
		// still reported as consumed.
		boolean ret = true;
		try{
			ret = doItemLongClick(arg0, arg1, position, id);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		return ret;
	}
	
	public abstract boolean doItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id);

}

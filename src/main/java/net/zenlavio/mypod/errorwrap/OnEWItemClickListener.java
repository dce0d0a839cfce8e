/*
 * The final onItemClick passes all four arguments to doItemClick and sends any Exception that it
 * throws, with this listener and context c, to performErrorProcessing, so a failing handler does
 * not throw out of the list's click dispatch.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnEWItemClickListener extends AbstractEWEventListener implements AdapterView.OnItemClickListener {

	public OnEWItemClickListener(Context c){
		super(c);
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			doItemClick(parent, view, position, id);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
	}

	public abstract void doItemClick(AdapterView<?> parent, View view, int position, long id);

}

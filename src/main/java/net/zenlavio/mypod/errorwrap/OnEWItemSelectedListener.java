/*
 * AdapterView selection listener whose two callbacks are both final: each forwards to its own
 * abstract do-method and sends any Exception to performErrorProcessing separately.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnEWItemSelectedListener extends AbstractEWEventListener implements AdapterView.OnItemSelectedListener{
	
	public OnEWItemSelectedListener(Context c){
		super(c);
	}

	public final void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		try{
			doItemSelected(arg0, arg1, position, arg3);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		
	}

	public final void onNothingSelected(AdapterView<?> arg0) {
		try{
			doNothingSelected(arg0);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		
	}
	
	/**
	 * Subclasses must implement both methods, even when nothing-selected needs no action.
	 */
	public abstract void doItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3);
	public abstract void doNothingSelected(AdapterView<?> arg0);

}

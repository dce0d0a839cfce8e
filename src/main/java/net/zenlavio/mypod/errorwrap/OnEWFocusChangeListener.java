/*
 * The final onFocusChange runs the subclass's doFocusChange and sends any Exception it throws to
 * performErrorProcessing, together with this listener and the context c.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWFocusChangeListener extends AbstractEWEventListener implements View.OnFocusChangeListener {

	public OnEWFocusChangeListener(Context c){
		super(c);
	}

	public final void onFocusChange(View arg0, boolean arg1) {
		try{
			doFocusChange(arg0, arg1);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
	}

	public abstract void doFocusChange(View v, boolean hasFocus);

}

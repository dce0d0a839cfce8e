/*
 * Editor-action listener that delegates to doEditorAction() and passes any Exception to
 * performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

public abstract class OnEWEditorActionListener extends AbstractEWEventListener implements TextView.OnEditorActionListener {

	public OnEWEditorActionListener(Context c) {
		super(c);
	}

	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		
		// Stays false when doEditorAction throws, so the action is reported as not handled.
		boolean ret = false;
		try {
			ret = doEditorAction(arg0, arg1, arg2);
		} catch (Exception e) {
			performErrorProcessing(e, this, c);
		}
		return ret;
	}
	
	public abstract boolean doEditorAction(TextView arg0, int arg1, KeyEvent arg2);

}

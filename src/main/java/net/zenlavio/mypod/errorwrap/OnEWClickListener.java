/*
 * Click listener that runs the subclass's doClick() and hands any Exception, with this listener
 * and its context, to performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWClickListener extends AbstractEWEventListener implements View.OnClickListener {

	public OnEWClickListener(Context c){
		super(c);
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

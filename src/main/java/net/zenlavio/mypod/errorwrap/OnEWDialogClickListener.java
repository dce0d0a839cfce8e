/*
 * The final onClick wraps doClick, so subclasses put their handling in doClick, and any exception
 * it throws goes to the error screen with this listener as source and c as Context.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.content.DialogInterface;

public abstract class OnEWDialogClickListener extends AbstractEWEventListener implements DialogInterface.OnClickListener {

	public OnEWDialogClickListener(Context c){
		super(c);
	}

	public final void onClick(DialogInterface dialog, int which) {
		try{
			doClick(dialog, which);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
	}

	public abstract void doClick(DialogInterface dialog, int which);

}

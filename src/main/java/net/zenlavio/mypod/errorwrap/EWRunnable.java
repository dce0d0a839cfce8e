/*
 * Base for background tasks: run() calls the subclass's doEWrun() and sends any Exception, with
 * extraData, to AbstractEWEventListener.performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;

public abstract class EWRunnable implements Runnable{
	
	protected String extraData = "";
	Context c;
	
	public EWRunnable(Context c){
		this.c = c;
	}
	
	public final void run() {
		try{
			doEWrun();
		}catch(Exception e){
			AbstractEWEventListener.performErrorProcessing(e, this, c, extraData);
		}
		
		
	}
	private Runnable r;
	
	public abstract void doEWrun();
	


}

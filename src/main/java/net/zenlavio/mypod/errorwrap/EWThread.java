/*
 * Thread whose final run() calls doEWrun() and routes any Exception, with the accumulated
 * extraErrorData, to AbstractEWEventListener.performErrorProcessing.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;

public class EWThread extends Thread{
	
	protected String extraErrorData = "";
	public Context c;
	
	public EWThread(Context c){
		this.c = c;
	}
	
		@Override
		public final void run() {
			try{
				doEWrun();
			}catch(Exception e){
				AbstractEWEventListener.performErrorProcessing(e, this, c,extraErrorData);
			}
			
			
		}
	
	/**
	 * Does nothing unless overridden, so a plain EWThread finishes at once.
	 */
	public void doEWrun(){
		
	}
	
	/**
	 * Adds one line per call, so each entry ends with a newline.
	 */
	public void addExtraErrorData(String add){
		extraErrorData +=add;
		extraErrorData += "\n";
	}
	

}

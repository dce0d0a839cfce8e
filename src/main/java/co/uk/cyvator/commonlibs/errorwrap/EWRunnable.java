/*
 * Runs subclass work in doEWrun and passes any Exception it throws, with extraData and the
 * context, to ErrorWrapGlobals.performErrorProcessing.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;

public abstract class EWRunnable implements Runnable 
{
	Context c;
	protected String extraData = "";
	public EWRunnable(Context c)
	{
		this.c = c;
	}
	public abstract void doEWrun();
	
	public final void run()
	{
		try
	        {
		   doEWrun();
		}
		catch(Exception e)
		{
			ErrorWrapGlobals.performErrorProcessing(e, this, c, extraData);
		}
	}
	
	private Runnable r;
}

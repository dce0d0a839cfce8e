package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;

public class EWThread extends  Thread 
{
	public Context c;
	protected String extraErrorData = "";
	public EWThread(Context c)
	{
		this.c=c;		
	}
	/**
	 * Does nothing by default. Subclasses override it to get the error-wrapped run.
	 */
	public void doEWrun()
	{
		
	}
	
	public final void run()
	{
		try
		{
			doEWrun();
		}
		catch(Exception e)
		{
			ErrorWrapGlobals.performErrorProcessing(e, this, c, extraErrorData);
		}
		
	}
	
	/**
	 * Add some extra data that will be passed to the error processing if there is an error
	 */
	public void addExtraErrorData(String s)
	{
		// Each call appends one line, so the data reaches error processing newline-separated in
		// call order.
		extraErrorData+=s;
		extraErrorData+="\n";
	}

}

/*
 * Long-click listener that forwards to onEWLongClick; any Throwable goes to performErrorProcessing
 * and the result falls back to false.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWLongClickListener extends AbstractEWEventListener implements View.OnLongClickListener
{
	public OnEWLongClickListener(Context c)
	{
		super(c);
	}
	
	public abstract boolean onEWLongClick(View v);
	
	@Override
	public final boolean onLongClick(View v) 
	{
		
    boolean ret=false;
    try
    {
   	  ret = onEWLongClick(v);
    }
    catch(Throwable e)
    {
      performErrorProcessing(e, this, c);
    }
    
    return ret;
  }
  
}

/*
 * Long-click listener bound to a list position; any Throwable from onEWLongClick, errors included,
 * goes to performErrorProcessing, and the click then reports false, meaning not consumed.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWItemButtLongClickListener extends AbstractEWEventListener implements View.OnLongClickListener
{
	public int position=-1;
	public OnEWItemButtLongClickListener(Context c,int position)
	{
		super(c);
		this.position=position;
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

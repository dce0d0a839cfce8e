/*
 * Click listener bound to a list position; any Exception from onEWClick goes to the inherited
 * performErrorProcessing instead of escaping the click callback.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.View;

public abstract class OnEWItemButtClickListener extends AbstractEWEventListener implements View.OnClickListener
{
	public int position=-1;
	public OnEWItemButtClickListener(Context c, int position)
	{
		super(c);
		this.position=position;
	}
	
	public abstract void onEWClick(View v);
	
	@Override
	public void onClick(View v) 
	{
		
    try
    {
   	  onEWClick(v);
    }
    catch(Exception e)
    {
      performErrorProcessing(e, this, c);
    }
		
  }
  
}

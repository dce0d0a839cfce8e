/*
 * Item long-click listener that forwards to onEWItemLongClick; when that throws an Exception,
 * performErrorProcessing runs and the result is true. The long click is therefore treated as
 * consumed and goes no further after a failure.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnEWItemLongClickListener extends AbstractEWEventListener implements AdapterView.OnItemLongClickListener
{
	public OnEWItemLongClickListener(Context c)
	{
		super(c);
	}
	
	public abstract boolean onEWItemLongClick(AdapterView<?> listView, View view, int pos, long id);
	
	@Override
	public final boolean onItemLongClick(AdapterView<?> listView, View view, int pos, long id) 
	{
		
    boolean ret=false;
    try
    {
   	  ret = onEWItemLongClick(listView, view, pos,id);
    }
    catch(Exception e)
    {
      performErrorProcessing(e, this, c);
      ret=true;
    }
    return ret;
  }
}

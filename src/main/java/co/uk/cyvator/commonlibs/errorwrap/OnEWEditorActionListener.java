/*
 * Wraps an editor-action listener: subclasses implement onEWEditorAction, and any Exception it
 * throws is passed to the inherited performErrorProcessing. The handler then reports false,
 * meaning the action was not handled.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

public abstract class OnEWEditorActionListener extends AbstractEWEventListener implements TextView.OnEditorActionListener
{
	public OnEWEditorActionListener(Context c)
	{
		super(c);
	}
	
	public abstract boolean onEWEditorAction(TextView v, int actionId, KeyEvent event);

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		boolean ret=false;
        try
        {
        	ret = onEWEditorAction(v,actionId,event);
        }
       catch(Exception e)
        {
          performErrorProcessing(e, this, c);
        }
		return ret;
	} 
}

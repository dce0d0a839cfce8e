/*
 * Key listener that forwards to onEWKey; any Exception goes to performErrorProcessing, and the key
 * is then reported as unhandled by returning false.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public abstract class OnEWKeyListener extends AbstractEWEventListener implements View.OnKeyListener
{
	public OnEWKeyListener(Context c)
	{
		super(c);
	}

	public abstract boolean onEWKey(View v, int keyCode, KeyEvent event);

	
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		boolean ret=false;
        try
        {
        	ret = onEWKey(v,keyCode,event);
        }
       catch(Exception e)
        {
          performErrorProcessing(e, this, c);
        }
		return ret;
	}
	
	
}

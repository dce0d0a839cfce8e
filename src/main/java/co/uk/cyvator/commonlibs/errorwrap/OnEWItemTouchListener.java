/*
 * Touch listener bound to a list position; any Throwable from onEWTouch goes to
 * performErrorProcessing, and the touch is then reported as not consumed by returning false.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnEWItemTouchListener extends AbstractEWEventListener implements View.OnTouchListener
{
	public int position=-1;
	public OnEWItemTouchListener(Context c, int position)
	{
		super(c);
		this.position=position;
	}

	public abstract boolean onEWTouch(View v, MotionEvent e);

	@Override
	public final boolean onTouch(View v, MotionEvent e)
	{

		boolean ret=false;
		try
		{
			ret = onEWTouch(v, e);
		}
		catch(Throwable e2)
		{
			performErrorProcessing(e2, this, c);
		}


		return ret;
	}
}

package net.zenlavio.mypod.view;

import android.view.KeyEvent;
import android.view.View;

public class ViewUtil {

	/**
	 * Returning true consumes the Enter key; other keys pass through to the view.
	 */
	public static View.OnKeyListener noReturnKeyListener =  new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return (keyCode == KeyEvent.KEYCODE_ENTER);
		}
	};

	/**
	 * Same as noReturnKeyListener, but also consumes the Space key.
	 */
	public static View.OnKeyListener noReturnSpaceKeyListener =  new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE);
		}
	};

}

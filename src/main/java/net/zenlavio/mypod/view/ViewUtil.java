package net.zenlavio.mypod.view;

import android.view.KeyEvent;
import android.view.View;

public class ViewUtil {

	/**
	 * Returning true consumes key codes 10 and 13; other keys pass through to the view.
	 */
	public static View.OnKeyListener noReturnKeyListener =  new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return (keyCode == 10 || keyCode == 13);
		}
	};

	/**
	 * Same as noReturnKeyListener, but also consumes key code 32.
	 */
	public static View.OnKeyListener noReturnSpaceKeyListener =  new View.OnKeyListener()
	{
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return (keyCode == 10 || keyCode == 13 || keyCode == 32);
		}
	};

}

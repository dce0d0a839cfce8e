/*
 * Turns every lifecycle, dialog, result, key and menu callback into a call to an abstract onEW*
 * hook wrapped in try/catch. In the lifecycle and result callbacks the framework's super method
 * runs before the hook, so the activity's own bookkeeping is done even when the hook throws. After
 * a caught exception each callback still returns normally, with a fixed answer where the framework
 * expects one. Every hook is abstract, so a subclass implements all of them, even with empty
 * bodies.
 */
package net.zenlavio.mypod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import net.zenlavio.mypod.errorwrap.AbstractEWEventListener;

/**
 * Base of the app's screens: routes the activity callbacks to the onEW* hooks, falls back to the
 * framework when a key is not handled, and sends an exception thrown by a hook to ErrorActivity.
 */
public abstract class AbstractEWActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Activity throws if onCreate returns without super having run, so super comes before the
		// hook that may throw.
		super.onCreate(savedInstanceState);
		try {
			onEWCreate(savedInstanceState);
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			onEWStart();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			onEWRestart();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			onEWResume();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			onEWPause();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			onEWStop();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			onEWDestroy();
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			onEWPostCreate(savedInstanceState);
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			return onEWCreateDialog(id);
		} catch (Exception e) {
			performErrorProcessing(e);
			// A failed build yields no dialog for this id.
			return null;
		}
	}

	/**
	 * The dialog is created first, so that a hook can look up its views as on a device, where
	 * showDialog creates it before preparing it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		dialog.create();
		try {
			onEWPrepareDialog(id, dialog);
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			onEWActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			performErrorProcessing(e);
		}
	}

	/**
	 * A key the hook does not handle (false) goes on to the framework, so back closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (onEWKeyDown(keyCode, event)) {
				return true;
			}
		} catch (Exception e) {
			performErrorProcessing(e);
			// A failed hook counts as handled, so the key does not also reach the framework; a
			// back press whose hook threw does not close the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			return onEWMenuItemSelected(featureId, item);
		} catch (Exception e) {
			performErrorProcessing(e);
			// A failed menu hook also reports the item as handled, so no further menu handling
			// runs.
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			return onEWCreateOptionsMenu(menu);
		} catch (Exception e) {
			performErrorProcessing(e);
			// Returning false keeps the options menu from being shown after a failed build.
			return false;
		}
	}

	protected void performErrorProcessing(Throwable e) {
		// The activity serves as both the reported source and the Context that starts the error
		// screen.
		AbstractEWEventListener.performErrorProcessing(e, this, this);
	}

	/**
	 * Each hook is called right after its matching super call, in the framework's lifecycle order.
	 */
	protected abstract void onEWCreate(Bundle savedInstanceState);

	protected abstract void onEWStart();

	protected abstract void onEWRestart();

	protected abstract void onEWResume();

	protected abstract void onEWPause();

	protected abstract void onEWStop();

	protected abstract void onEWDestroy();

	protected abstract void onEWPostCreate(Bundle savedInstanceState);

	protected abstract Dialog onEWCreateDialog(int id);

	protected abstract void onEWPrepareDialog(int id, Dialog dialog);

	protected abstract void onEWActivityResult(int requestCode, int resultCode, Intent data);

	protected abstract boolean onEWKeyDown(int keyCode, KeyEvent event);

	protected abstract boolean onEWMenuItemSelected(int featureId, MenuItem item);

	public abstract boolean onEWCreateOptionsMenu(Menu menu);
}

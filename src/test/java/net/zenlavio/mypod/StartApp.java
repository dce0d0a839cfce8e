/*
 * Builds the launcher activity with services running, lets the main looper run for 3 s, and prints
 * the visible text of the home screen as an indented tree.
 */
package net.zenlavio.mypod;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** Not a test: `mvn -q test -Dtest=StartApp` starts the launcher activity and prints the home screen. */
@RunWith(Host.Runner.class)
public class StartApp {

	@Test
	public void start() {
		Host.services();
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Host.deliver();
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		print(c.get().getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// A hidden view and everything under it is skipped.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), v.getId() != View.NO_ID && v instanceof android.widget.RelativeLayout ? "  " : indent);
	}
}

/*
 * Reaches the settings screen from the home screen and checks the auto-update alarm toggle, the
 * help dialog and the page it loads, the help video's download-then-play, the error page shown
 * when a click handler throws, and the three store buttons. prefs() builds both activities and
 * returns the settings one. updateAlarms() counts the scheduled alarms whose pending intent
 * targets UpdateFeedsAlarmReceiver.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.zenlavio.mypod.errorwrap.OnEWClickListener;

import java.io.File;

import org.junit.Test;
import standin.MakerServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalneno.mypod.R;

/** Settings, help, error reports and store links. */
@RunWith(Host.Runner.class)
public class PreferencesTest {

	/** Home "Settings" row opens the settings screen. */
	static Activity prefs() {
		Host.services();
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		home.findViewById(R.id.wel_prefs_ctnr).performClick();
		return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static long updateAlarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent()
				.getComponent().getClassName().equals(UpdateFeedsAlarmReceiver.class.getName())).count();
	}

	@Test
	public void autoUpdateOffCancelsItsAlarm() {
		Activity act = prefs();
		// With automatic updates on by default, exactly one update alarm is scheduled; unchecking
		// the box clears the preference and cancels it.
		assertEquals(1, updateAlarms());
		act.findViewById(R.id.pr_updateauto_chk).performClick();
		assertFalse(act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).getBoolean("upd.auto", true));
		assertEquals(0, updateAlarms());
	}

	@Test
	public void helpShowsTheScreensPage() throws Exception {
		Activity act = prefs();
		shadowOf(act).clickMenuItem(21);
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.help_webview);
		assertEquals(Globals.HELP_LINK_SETT, shadowOf(web).getLastLoadedUrl());
		// MakerServer serves the help pages, so the URL the help WebView loaded can be fetched and
		// checked for its Settings heading.
		MakerServer.start("stubs/standin");
		try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Settings</h1>"));
		}
	}

	/** Home "Help video": the first click queues the video with DownloadService, a later one plays it. */
	@Test
	public void helpVideoDownloadsThenPlays() throws Exception {
		// The server is started first so the help video download can complete.
		MakerServer.start("stubs/standin");
		Host.services();
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		home.findViewById(R.id.wel_helpvid_ctnr).performClick();
		DownloadService dl = Host.service(DownloadService.class);
		// The first click queues the video download. The second click, made only after
		// DownloadService has finished, starts MovieActivity.
		UpdateDownloadTest.waitFor(() -> UpdateDownloadTest.finished(dl));
		home.findViewById(R.id.wel_helpvid_ctnr).performClick();
		Intent movie = shadowOf(home).getNextStartedActivity();
		// Skips other started activities until MovieActivity; its data path must point to an
		// existing file.
		while (movie != null && !movie.getComponent().getClassName().equals(MovieActivity.class.getName()))
			movie = shadowOf(home).getNextStartedActivity();
		assertTrue(new File(movie.getData().getPath()).isFile());
	}

	@Test
	public void clickExceptionOpensErrorPage() {
		Activity act = prefs();
		// doClick throws, and onClick turns that into a started ErrorActivity whose message is the
		// exception's toString.
		new OnEWClickListener(act) {
			public void doClick(View v) {
				throw new IllegalStateException("broken button");
			}
		}.onClick(null);
		Intent err = shadowOf(act).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(ErrorActivity.class, err).setup().get();
		assertEquals("java.lang.IllegalStateException: broken button", ((TextView) page.findViewById(R.id.error_message)).getText().toString());
	}

	@Test
	public void storeButtonsStartTheirIntents() {
		Activity act = prefs();
		int[] buttons = { R.id.pr_upg_but, R.id.pr_newver_but, R.id.pr_otherapp_but };
		// Buttons and expected URIs are paired by index.
		String[] uris = { Globals.VENDOR_PAID, Globals.VENDOR_FREE, "market://search?q=pub:\"Example%20Publisher\"" };
		for (int i = 0; i < buttons.length; i++) {
			act.findViewById(buttons[i]).performClick();
			Intent in = shadowOf(act).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, in.getAction());
			assertEquals(uris[i], in.getDataString());
		}
	}
}

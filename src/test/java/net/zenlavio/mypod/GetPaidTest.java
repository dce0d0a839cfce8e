/*
 * Checks the upgrade screen and the home screen's ad with the licence check active. paid() sets a
 * fixed device id on the telephony shadow. It then opens the upgrade screen with a VIEW intent for
 * a link, as if the user had followed it. The tests read the status text, toasts, Globals.unlocked
 * and the intent the screen starts.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

/** The upgrade screen and ads, with the licence check in force. */
@RunWith(Host.Runner.class)
public class GetPaidTest {

	/**
	 * The device id is set before the activity is built, because the screen compares the key with
	 * it during setup.
	 */
	static Activity paid(String link) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		return Robolectric.buildActivity(GetPaidActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	static String status(Activity act) {
		return ((TextView) act.findViewById(R.id.gp_status)).getText().toString();
	}

	@Test
	public void upgradeRowShowsFreeStatus() {
		Host.services();
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		home.findViewById(R.id.wel_upgrade_ctnr).performClick();
		Activity act = Robolectric.buildActivity(GetPaidActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Using Free version", status(act));
		assertEquals(View.VISIBLE, act.findViewById(R.id.gp_not_unlocked).getVisibility());
	}

	@Test
	public void keyLinkForAnotherDeviceIsRefused() {
		// The key in this link does not match this device's id, so the screen warns, leaves
		// Globals.unlocked false and keeps the free status.
		Activity act = paid("http://www.unlock-site.example/key.php?key=ABCDEFGHIJKLMNOP");
		assertEquals("This key will not work on this device", ShadowToast.getTextOfLatestToast());
		assertFalse(Globals.unlocked);
		assertEquals("Using Free version", status(act));
	}

	@Test
	public void referLinkComposesTheKeyRequest() {
		// A refer link makes the screen start a send intent to a fixed recipient. Its text begins
		// with a return address that carries a dev parameter.
		Activity act = paid("http://www.unlock-site.example/refer.php");
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("sales@shop.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.shop.example/referReturn.php?dev="));
	}

	@Test
	public void homeShowsAnAd() {
		Host.services();
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Idling lets the ad view be added after setup; the ad is then found by a fixed numeric
		// view id.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View ad = home.findViewById(1897808289);
		assertTrue(ad instanceof MMAdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}

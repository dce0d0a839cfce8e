/*
 * Launches the app the way the launcher would on a first run and checks what that run leaves
 * behind: the download and temporary directories, the initialised preference, the default tags,
 * and a single help feed. It then clicks two rows of the welcome screen and checks which activity
 * each row starts.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenlavio.db.FeedsDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zalneno.mypod.R;

@RunWith(Host.Runner.class)
public class StartTest {

	@Test
	public void launcherDoesFirstRunSetupAndRowsOpenTheirScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.zalneno.mypod");
		Host.services();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		Host.deliver();

		assertTrue(new File(Globals.DL_LOCATION).isDirectory());
		assertTrue(new File(Globals.DL_LOCATION_TMP).isDirectory());
		assertTrue(home.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).getBoolean("initialised", false));

		FeedsDbAdapter db = new FeedsDbAdapter(home);
		db.open();
		List<String> tags = new ArrayList<>();
		Cursor c = db.fetchAllTags();
		while (c.moveToNext())
			tags.add(db.fillTag(c).tag);
		c.close();
		// containsAll allows extra tags besides these six.
		assertTrue(tags.containsAll(List.of("Voice", "Music", "Video", "News", "Miscellaneous", "Help")));
		c = db.fetchFeed(-1, "url=\"http://feeds.feedburner.com/MypodHelp\"");
		// Exactly one row is expected, so the first run must add the help feed once: neither
		// missing nor duplicated.
		assertEquals(1, c.getCount());
		c.close();
		db.close();

		home.findViewById(R.id.wel_feeds_ctnr).performClick();
		// getNextStartedActivity takes the intent off the shadow's list, so the next check sees
		// only the queue row's start.
		assertEquals(ViewFeedsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.wel_queue_ctnr).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}

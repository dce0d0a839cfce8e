/*
 * Tests how the app's activities answer ACTION_VIEW intents, built by view from a URI and an
 * optional MIME type. Each test builds one activity from such an intent and inspects what it then
 * starts: services recorded by the application shadow, found by action through startedService, and
 * activities through getNextStartedActivity. Dialog answers go through click, which presses a
 * button of the latest AlertDialog and idles the main looper so its handlers run. Shared feedshare
 * links carry the target URL and title as URL-encoded query parameters.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

/** ACTION_VIEW links that other apps send. */
@RunWith(Host.Runner.class)
public class LinksTest {

	/**
	 * The Robolectric application, used by every helper for started services, the cache folder and
	 * the package manager.
	 */
	Application app = RuntimeEnvironment.getApplication();

	private Intent view(String uri, String type) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
	}

	/**
	 * Scans started services in start order and returns the first whose action matches, or null;
	 * callers dereference the result at once, so a missing service fails the test with
	 * NullPointerException.
	 */
	private Intent startedService(String action) {
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling lets work posted by the button's handler, such as the next dialog or a service
		// start, run before the test reads results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a shared file link with the given query, chooses download and answers the file it queues. */
	private FileDb downloadFromSharedLink(String query) {
		Robolectric.buildActivity(ViewFeedActivity2.class, view("http://www.feedshare.example/file.php?" + query, null)).setup();
		// Two dialogs are answered in turn, negative then positive, which ends with a DOWNLOADFILE
		// service start.
		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		// The DOWNLOADFILE intent carries a bundle under its own action name, holding the file as
		// the "file" parcelable.
		return startedService("com.mypod.intent.DOWNLOADFILE").getBundleExtra("com.mypod.intent.DOWNLOADFILE").getParcelable("file");
	}

	@Test
	public void localAudioFilePlaysAtOnceAndIsRecorded() throws Exception {
		File f = new File(app.getCacheDir(), "talk.mp3");
		f.createNewFile();
		Host.services();
		LaunchAudioActivity a = Robolectric.buildActivity(LaunchAudioActivity.class, view("file://" + f.getPath(), "audio/mpeg")).setup().get();

		Intent play = startedService("com.mypod.intent.PLAY");
		FileDb file = play.getBundleExtra("com.mypod.intent.PLAY").getParcelable("file");
		assertEquals(f.getPath(), file.path);
		// After starting playback the activity opens the screen for INTENT_CONTINUE.
		assertEquals("com.mypod.intent.INTENT_CONTINUE", shadowOf(a).getNextStartedActivity().getAction());
		FeedsDbAdapter db = new FeedsDbAdapter(app);
		db.open();
		// A non-null record shows the played local file was also stored in the database.
		assertNotNull(db.checkFilePresent(file));
		db.close();
	}

	@Test
	public void remoteVideoAsksStreamOrDownloadAndQueuesTheDownload() {
		Host.services();
		LaunchVideoActivity a = Robolectric.buildActivity(LaunchVideoActivity.class, view("http://media.example/show/ep1.mp4", "video/mp4")).setup().get();

		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE);

		Intent dl = startedService("com.mypod.intent.DOWNLOADFILE");
		FileDb file = dl.getBundleExtra("com.mypod.intent.DOWNLOADFILE").getParcelable("file");
		assertEquals("http://media.example/show/ep1.mp4", file.remoteUrl);
		// The activity finishes itself once the download is queued.
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharedEpisodeLinkAsksStreamOrDownload() {
		Host.services();
		FileDb file = downloadFromSharedLink("url=http%3A%2F%2Fmedia.example%2Fep2.mp3&title=Ep+2");
		assertEquals("http://media.example/ep2.mp3", file.remoteUrl);
		assertEquals("Ep 2", file.title);
	}

	/** A shared link to a file whose type its URL doesn't tell still offers the download. */
	@Test
	public void sharedLinkOfAnUnknownTypeAsksStreamOrDownload() {
		Host.services();
		// The URL ends in "/episode/7" with no extension, yet the same two answers still queue a
		// download of it.
		FileDb file = downloadFromSharedLink("url=http%3A%2F%2Fmedia.example%2Fepisode%2F7&title=Ep+7");
		assertEquals("http://media.example/episode/7", file.remoteUrl);
	}

	@Test
	public void sharedFeedLinkFillsTheAddFeedScreen() {
		Host.services();
		EditFeedActivity a = Robolectric.buildActivity(EditFeedActivity.class, view("http://www.feedshare.example/feed.php?url=http%3A%2F%2Fpods.example%2Ffeed.xml&title=My+Show", null)).setup().get();
		assertEquals("http://pods.example/feed.xml", ((EditText) a.findViewById(R.id.ef_url_text)).getText().toString());
	}

	/** A percent sign in a shared link's title arrives once decoded, as the title shows it. */
	@Test
	public void sharedLinkTitleWithAPercentSign() {
		Host.services();
		// "%25" decodes to "%", so "100%25+Pod" must arrive as "100% Pod"; the same rule is
		// checked on the file download path below.
		EditFeedActivity a = Robolectric.buildActivity(EditFeedActivity.class, view("http://www.feedshare.example/feed.php?url=http%3A%2F%2Fpods.example%2Ffeed.xml&title=100%25+Pod", null)).setup().get();
		assertEquals("100% Pod", ((TextView) a.findViewById(R.id.ef_title)).getText().toString());
		FileDb file = downloadFromSharedLink("url=http%3A%2F%2Fmedia.example%2Fep4.mp3&title=100%25+Ep");
		assertEquals("100% Ep", file.title);
	}

	/** Feed links typed as plain XML open the feed screen, which checks the feed and subscribes. */
	@Test
	public void xmlFeedLinkSubscribes() throws Exception {
		PlayTest.home();
		// The loop reuses one intent with its type swapped and checks that both text/xml and
		// application/xml resolve first to EditFeedActivity.
		Intent i = view(Host.serve("/x.xml", FeedsTest.RSS), "text/xml");
		for (String type : new String[] { "text/xml", "application/xml" })
			assertEquals(EditFeedActivity.class.getName(), app.getPackageManager().queryIntentActivities(i.setDataAndType(i.getData(), type), 0).get(0).activityInfo.name);
		EditFeedActivity a = Robolectric.buildActivity(EditFeedActivity.class, i).setup().get();
		// The save button stays disabled until the feed check finishes, so its enabled state is
		// the ready signal.
		Host.waitFor(a.findViewById(R.id.ef_save_but)::isEnabled);
		a.findViewById(R.id.ef_save_but).performClick();
		assertEquals("Feed created", ShadowToast.getTextOfLatestToast());
		// The feed served from FeedsTest.RSS must now be stored under this title.
		assertNotNull(FeedsTest.stored("Alpha Cast"));
	}

	@Test
	public void audioLinkToTheFeedScreenGoesToThePlayer() {
		Host.services();
		// An audio URL given to the feed screen is passed on to LaunchAudioActivity with the same
		// data string.
		EditFeedActivity a = Robolectric.buildActivity(EditFeedActivity.class, view("http://pods.example/ep3.mp3", null)).setup().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LaunchAudioActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://pods.example/ep3.mp3", next.getDataString());
	}

	@Test
	public void otherActionIsRefused() {
		Host.services();
		// ACTION_EDIT is not handled: the activity shows this exact toast text and finishes.
		LaunchAudioActivity a = Robolectric.buildActivity(LaunchAudioActivity.class, new Intent(Intent.ACTION_EDIT)).setup().get();
		assertEquals("Cannot handle this type of acion - sorry", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}

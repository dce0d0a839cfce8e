/*
 * Runs feed updates, downloads and the app's receivers end to end under Robolectric, with Host
 * serving feeds and episodes over loopback HTTP. Each test stores feeds with feed(), then starts
 * the work in one of three ways: from the welcome screen, from the download screen, or by sending
 * a service intent. It then polls service fields through waitFor until the work is done. Checks
 * read the database, DownloadService's queue and finished lists, and the bytes saved in the feed's
 * directory.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.FeedDbUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.zalneno.mypod.R;

@RunWith(Host.Runner.class)
public class UpdateDownloadTest {

	/**
	 * The application context shared by helpers and tests; database and service intents here use
	 * it rather than an activity.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.services();
	}

	/** Stores a feed as the app does after subscribing. */
	FeedDb feed(String url, String latest, boolean auto) {
		FeedDb f = new FeedDb();
		f.url = url;
		f.latestURL = latest;
		EditUtil eu = new EditUtil();
		eu.setFeedDefaults(f);
		eu.genFeedDirectory(f);
		// Flag 4 is set from auto; in the update test only the feed built with auto true gets an
		// episode queued.
		f.setFlag(new FlagValue(4, auto));
		f.numKeep = 1;
		// The tests read f.id after this call, both for fetchFeed and for FileDb.feedId.
		new FeedDbUtil().createFeedAndDirectories(f, app);
		return f;
	}

	static String rss(String... urls) {
		// Each url becomes one item whose title and enclosure url are both that url, with length 9
		// and type audio/mpeg. Items keep the argument order, so the first url is listed first.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title><description>" + "d".repeat(1000) + "</description>");
		for (String u : urls)
			b.append("<item><title>").append(u).append("</title><enclosure url=\"").append(u).append("\" length=\"9\" type=\"audio/mpeg\"/></item>");
		return b.append("</channel></rss>").toString();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls at most 200 times with 50 ms sleeps, which is about 10 seconds plus delivery time,
		// and stops early once done holds. The final deliver and assert make a timeout fail the
		// test rather than pass silently.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Host.deliver();
			Thread.sleep(50);
		}
		Host.deliver();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void updateRecordsNewEntriesAndQueuesAutoDownloads() throws Exception {
		// These loopback port-1 urls are only compared as strings; the test reads the download
		// queue, not downloaded files.
		String a = "http://127.0.0.1:1/a", b = "http://127.0.0.1:1/b";
		// Each feed's latestURL is its older item, 1.mp3, and the feed lists 2.mp3 first, so the
		// update should find exactly one new entry per feed.
		FeedDb plain = feed(Host.serve("/plain.xml", rss(a + "2.mp3", a + "1.mp3")), a + "1.mp3", false);
		FeedDb auto = feed(Host.serve("/auto.xml", rss(b + "2.mp3", b + "1.mp3")), b + "1.mp3", true);
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		// The update row starts the update; the wait below ends when UpdateFeedsService has no
		// current feed and nothing left to update.
		home.findViewById(R.id.wel_upd_ctnr).performClick();
		Host.deliver();
		UpdateFeedsService upd = Host.service(UpdateFeedsService.class);
		waitFor(() -> upd.currentFeed == null && upd.feedsToUpdate.isEmpty());
		FeedsDbAdapter db = new FeedsDbAdapter(app).open();
		for (FeedDb f : new FeedDb[] { plain, auto }) {
			FeedDb got = db.fetchFeed(f.id);
			assertEquals(1, got.newEntries);
			assertTrue(got.getFlag(1));
		}
		db.close();
		DownloadService dl = Host.service(DownloadService.class);
		// Only the auto feed's new episode is queued; the plain feed's new entry is recorded but
		// not downloaded.
		assertEquals(1, dl.queueFiles.size());
		assertEquals(b + "2.mp3", dl.queueFiles.get(0).remoteUrl);
	}

	/** Queues an episode of the feed as the episode screens do. */
	void queue(FeedDb f, String url) {
		FileDb file = new FileDb();
		file.remoteUrl = url;
		file.title = "Episode";
		file.feedId = f.id;
		Bundle b = new Bundle();
		b.putParcelable("file", file);
		// The file travels as a parcelable in a Bundle, under an extra key equal to the action
		// string.
		app.startService(new Intent(app, DownloadService.class).setAction("com.mypod.intent.DOWNLOADFILE").putExtra("com.mypod.intent.DOWNLOADFILE", b));
		Host.deliver();
	}

	static boolean finished(DownloadService s) {
		// True only when exactly one task has finished and that task is marked finished.
		return s.finishedTasks.size() == 1 && s.finishedTasks.get(0).finished;
	}

	static String downloaded(FeedDb f, DownloadService s) throws Exception {
		// Reads the first finished task's file from the feed's directory as UTF-8 text, so tests
		// can compare what the server sent with what was saved.
		return new String(Files.readAllBytes(new File(FeedDbUtil.getFeedDirectory(f), s.finishedTasks.get(0).fileName).toPath()), "UTF-8");
	}

	@Test
	public void queuedEpisodeDownloadsIntoFeedDirectoryAndShowsFinished() throws Exception {
		// The feed url is never fetched here; the feed only supplies the id and directory the
		// episode is saved under.
		FeedDb f = feed("http://127.0.0.1:1/f.xml", null, false);
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		queue(f, Host.serve("/episode.mp3", "sound"));
		home.findViewById(R.id.wel_queue_ctnr).performClick();
		// The intent the queue row started is built into a real DownloadActivity so the test can
		// use its views.
		Activity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		DownloadService s = Host.service(DownloadService.class);
		waitFor(() -> finished(s));
		assertEquals("sound", downloaded(f, s));
		// Switches the screen to its finished list; the adapter may fill later, hence the wait
		// before row 0 is read.
		screen.findViewById(R.id.file_down_fctnr).performClick();
		ListView finished = screen.findViewById(R.id.file_down_fdl);
		waitFor(() -> finished.getAdapter() != null && finished.getAdapter().getCount() == 1);
		View row = finished.getAdapter().getView(0, null, finished);
		assertEquals("Episode", ((TextView) row.findViewById(R.id.fdl_title)).getText().toString());
		assertEquals("download successful", ((TextView) row.findViewById(R.id.fdl_status)).getText().toString());
	}

	@Test
	public void brokenOffDownloadResumesWithRange() throws Exception {
		FeedDb f = feed("http://127.0.0.1:1/g.xml", null, false);
		byte[] body = new byte[30000];
		Arrays.fill(body, (byte) 'x');
		// Serves 30000 bytes. The assertions expect the first transfer to stop at 12000, so the
		// resume asks for byte 12000 through 29999, the last index being 30000 - 1.
		queue(f, Host.serve("/long.mp3", body, 12000));
		DownloadService s = Host.service(DownloadService.class);
		waitFor(() -> finished(s));
		// Host.ranges holds the Range headers the server received; the first one must be the
		// resume request.
		assertEquals("bytes=12000-29999", Host.ranges.get(0));
		assertEquals(new String(body, "UTF-8"), downloaded(f, s));
	}

	/** A server that answers the resuming Range request with the whole body in a 200. */
	@Test
	public void rangeAnsweredInFullRestartsTheFile() throws Exception {
		FeedDb f = feed("http://127.0.0.1:1/k.xml", null, false);
		byte[] body = new byte[30000];
		Arrays.fill(body, (byte) 'y');
		// serve only provides the url here; the handler registered below decides what the path
		// answers.
		String url = Host.serve("/full.mp3", "");
		List<String> asked = new ArrayList<>();
		// a plain GET breaks off after 12000 bytes; a Range request gets the whole body in a 200
		Host.server.createContext("/full.mp3", ex -> {
			String r = ex.getRequestHeaders().getFirst("Range");
			// String.valueOf records a missing header as "null", so plain GETs are logged too.
			asked.add(String.valueOf(r));
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			// The server answers 200 with the full length even for a Range request, which is the
			// case this test covers.
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			// A plain GET gets 12000 of the 30000 declared bytes and then the exchange fails, so
			// the client sees a cut-off body.
			os.write(body, 0, r == null ? 12000 : body.length);
			os.flush();
			if (r == null)
				throw new IOException("broken off");
			os.close();
		});
		queue(f, url);
		DownloadService s = Host.service(DownloadService.class);
		waitFor(() -> finished(s));
		assertTrue(asked.contains("bytes=12000-29999"));
		// Had the full 200 answer been appended to the 12000 bytes already saved, the file would
		// hold 42000 bytes. Equality with body means the download restarted the file instead.
		assertEquals(new String(body, "UTF-8"), downloaded(f, s));
	}

	@Test
	public void pauseHoldsTheQueue() throws Exception {
		FeedDb f = feed("http://127.0.0.1:1/h.xml", null, false);
		Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		Host.deliver();
		// Paused before anything is queued; the assertion after queue shows the file waits instead
		// of starting.
		screen.findViewById(R.id.file_down_pause).performClick();
		queue(f, Host.serve("/held.mp3", "held"));
		DownloadService s = Host.service(DownloadService.class);
		assertTrue(s.currentDownload == null && s.finishedTasks.isEmpty() && s.queueFiles.size() == 1);
		// A second click on the same button resumes, and the held file then downloads.
		screen.findViewById(R.id.file_down_pause).performClick();
		waitFor(() -> finished(s));
		assertEquals("held", downloaded(f, s));
	}

	/** DPAD centre on the queue with no row selected opens no menu and raises no error. */
	@Test
	public void dpadCentreOnQueueWithoutSelection() throws Exception {
		FeedDb f = feed("http://127.0.0.1:1/m.xml", null, false);
		// in touch mode a focused list has no selected row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		Host.deliver();
		// Paused so the episode stays in the queued list for the key press.
		screen.findViewById(R.id.file_down_pause).performClick();
		queue(f, Host.serve("/waiting.mp3", "waiting"));
		screen.findViewById(R.id.file_down_qctnr).performClick();
		ListView q = screen.findViewById(R.id.file_down_queued);
		waitFor(() -> q.getAdapter() != null && q.getAdapter().getCount() == 1);
		q.requestFocus();
		assertEquals(-1, q.getSelectedItemPosition());
		// An exception from dispatchKeyEvent would fail the test; the assertion after it shows no
		// screen was opened.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void bootAndAlarmReceiversStartTheServices() throws Exception {
		app.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).edit().putBoolean("upd.auto.wifi", false).commit();
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.deliver();
		// A sticky broadcast stays available to receivers registered later. Idling the main looper
		// then handles the work that the boot and battery broadcasts queued.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		// Each alarm the receivers scheduled is fired by broadcasting the intent saved in its
		// PendingIntent, as AlarmManager would when it goes off.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			Host.broadcast(shadowOf(a.operation).getSavedIntent());
		Set<String> started = new HashSet<>();
		// Drains every started service; only intents with stopAfter true are counted.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getBooleanExtra("stopAfter", false))
				started.add(i.getComponent().getShortClassName() + " " + i.getAction());
		// The names are full because getShortClassName drops the package prefix only when the
		// class name starts with the component's package. Using a set means order and repeated
		// starts do not matter.
		assertEquals(new HashSet<>(Arrays.asList("net.zenlavio.mypod.DownloadService com.mypod.intent.INTENT_DOWNLOAD_ALARM",
				"net.zenlavio.mypod.UpdateFeedsService com.mypod.intent.INTENT_START_UPDATE")), started);
	}
}


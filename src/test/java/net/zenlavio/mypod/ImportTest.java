/*
 * Walks each import path of the add-feed screen. addFeeds() reaches that screen from home through
 * the feeds screen's menu, and each import button starts the feed selector. listed() waits for the
 * selector's rows while the app's threads fetch, and add() ticks rows and presses the add button.
 * Sources are served on loopback by Host.serve or by local servers started from the stubs
 * directory. Results are read from the latest toast and from the stored feeds through
 * FeedsTest.stored.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;
import standin.MakerServer;
import standin.SignIn;

/** Feeds imported from a web page, OPML files, Google Reader, another device and the starter lists. */
/** Runs as CommentTest does: its sandbox has httpclient's https and shares its sign-in stand-in. */
@RunWith(Host.Runner.class)
public class ImportTest {

	/**
	 * Two feeds sit inside a "Talk" outline and one at top level. The tests expect three rows, so
	 * nested outlines are listed alongside top-level ones.
	 */
	static final String OPML = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Three</title></head><body><outline text=\"Talk\">"
			+ "<outline text=\"One\" xmlUrl=\"http://one.example/rss\"/><outline text=\"Two\" xmlUrl=\"http://two.example/rss\"/></outline>"
			+ "<outline text=\"Three\" type=\"rss\" xmlUrl=\"http://three.example/rss\"/></body></opml>";

	/** Home, Feeds, menu Add feed. */
	static AddFeedActivity addFeeds() {
		ViewFeedsActivity v = FeedsTest.feeds().get();
		shadowOf(v).clickMenuItem(6);
		// The menu click only queues an intent; the add-feed screen is built from the intent the
		// feeds screen started.
		return FeedsTest.start(AddFeedActivity.class, FeedsTest.next(v));
	}

	/**
	 * Searches depth-first for the first ListView in the view tree, or answers null when there is
	 * none.
	 */
	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	static FeedSelectorActivity selector(Activity from) {
		return FeedsTest.start(FeedSelectorActivity.class, FeedsTest.next(from));
	}

	/** Waits for the selector's list of feeds. */
	static ListView listed(FeedSelectorActivity s) throws Exception {
		ListView l = list(s.getWindow().getDecorView());
		// Also stops when the selector is finishing, so a failed load returns an empty list
		// instead of waiting the full 10 s.
		Host.waitFor(() -> l.getChildCount() > 0 || s.isFinishing());
		return l;
	}

	/** Picks the listed rows and adds them. */
	static void add(ListView l, int... rows) {
		// Position and id are both the row index.
		for (int r : rows)
			l.performItemClick(l.getChildAt(r), r, r);
		// Idling lets the ticks take effect before the list's sibling at index 1, the add button,
		// is pressed.
		FeedsTest.idle();
		((ViewGroup) l.getParent()).getChildAt(1).performClick();
	}

	@Test
	public void webPageFeedAdded() throws Exception {
		String feed = Host.serve("/cast.xml", FeedsTest.RSS);
		// The page reaches the feed only through an alternate RSS link, so the selector must
		// follow that link to list the feed.
		String page = Host.serve("/page.html", "<html><head><title>Cast page</title><link rel=\"alternate\" type=\"application/rss+xml\" href=\""
				+ feed + "\"></head><body></body></html>");
		AddFeedActivity a = addFeeds();
		((EditText) a.findViewById(R.id.af_browse_url_input)).setText(page);
		a.findViewById(R.id.af_butt_browse).performClick();
		ListView l = listed(selector(a));
		assertEquals(1, l.getChildCount());
		add(l, 0);
		assertEquals("1 feeds added", ShadowToast.getTextOfLatestToast());
		// The stored URL is the feed's own, not the page's, and the title comes from the served
		// RSS.
		assertEquals(feed, FeedsTest.stored("Alpha Cast").url);
	}

	@Test
	public void opmlByUrlImported() throws Exception {
		AddFeedActivity a = addFeeds();
		((EditText) a.findViewById(R.id.af_opml_url_input)).setText(Host.serve("/three.opml", OPML));
		// The OPML is fetched from the loopback URL typed into the field.
		a.findViewById(R.id.af_butt_opml).performClick();
		ListView l = listed(selector(a));
		assertEquals(3, l.getChildCount());
		add(l, 0, 1, 2);
		assertEquals("3 feeds added", ShadowToast.getTextOfLatestToast());
		// A nested feed is stored under its own outline text, with its own URL.
		assertEquals("http://two.example/rss", FeedsTest.stored("Two").url);
	}

	@Test
	public void localOpmlImportedUpToTheFreeLimit() throws Exception {
		AddFeedActivity a = addFeeds();
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Eight feeds are already stored before the import starts.
		for (int i = 0; i < 8; i++) {
			FeedDb f = new FeedDb();
			f.title = f.url = "http://f.example/" + i;
			db.createOrUpdateFeed(f);
		}
		db.close();
		// The app directory may not exist yet, and the OPML file has to be in it for the chooser
		// to list it.
		new File(Globals.getAppDirectory()).mkdirs();
		Files.writeString(new File(Globals.getAppDirectory(), "three.opml").toPath(), OPML);
		a.findViewById(R.id.af_butt_loc_file).performClick();
		// Building the selector shows a file chooser dialog; its first entry is picked with no
		// view, at position and id 0.
		FeedSelectorActivity s = selector(a);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ListView l = listed(s);
		assertEquals(3, l.getChildCount());
		add(l, 0, 1, 2);
		// All three rows were ticked but only one was added, because of the eight existing feeds
		// and the free version's limit.
		assertEquals("1 feeds added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googleReaderListImported() throws Exception {
		MakerServer.start("stubs/standin");
		// The sign-in server accepts these credentials, which the test then enters on the login
		// screen the selector opens.
		SignIn.start("stubs/standin", "reader@example.com", "secret");
		AddFeedActivity a = addFeeds();
		a.findViewById(R.id.af_gread_login_but).performClick();
		FeedSelectorActivity s = selector(a);
		CommentTest.login("reader@example.com", "secret");
		ListView l = listed(s);
		assertEquals(3, l.getChildCount());
		add(l, 1, 2);
		assertEquals("2 feeds added", ShadowToast.getTextOfLatestToast());
		// The stored title carries two bracketed prefixes ahead of the feed name, built from the
		// served list.
		assertEquals("http://garden.example/rss", FeedsTest.stored("[Weekend] [Home] Garden Hour").url);
	}

	@Test
	public void deviceImported() throws Exception {
		// The device import fetches this path from the host and port typed into the dialog, and
		// reads the directory, flags and updInterval attributes of each outline.
		String url = Host.serve("/import", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"1.1\"><head><title>MyPOD feeds</title></head><body>"
				+ "<outline text=\"Remote\" title=\"Remote\" type=\"rss\" xmlUrl=\"http://remote.example/rss\" directory=\"Remote\" flags=\"4\" updInterval=\"12\"/></body></opml>");
		AddFeedActivity a = addFeeds();
		a.findViewById(R.id.af_butt_import).performClick();
		FeedSelectorActivity s = selector(a);
		// The dialog gets the loopback address and a port that the regex takes as the digits
		// between the last colon and the next slash of the served URL.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.imp_dia_ip_txt)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.imp_dia_port_txt)).setText(url.replaceAll(".*:(\\d+)/.*", "$1"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		add(listed(s), 0);
		FeedDb f = FeedsTest.stored("Remote");
		assertEquals(12, f.updInterval);
		// Both the update interval and the flag value come from the outline's attributes.
		assertTrue(f.getFlag(4));
	}

	@Test
	public void brokenOpmlNotImported() throws Exception {
		AddFeedActivity a = addFeeds();
		((EditText) a.findViewById(R.id.af_opml_url_input)).setText(Host.serve("/broken.opml", "<opml><body><outline text=\"x\"></body>"));
		// The outline is never closed, so parsing fails: the selector lists nothing and the screen
		// reports the failure in a toast.
		a.findViewById(R.id.af_butt_opml).performClick();
		assertEquals(0, listed(selector(a)).getChildCount());
		assertEquals("Unable to load feeds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void starterListsDownloaded() throws Exception {
		MakerServer.start("stubs/standin");
		Activity p = PreferencesTest.prefs();
		p.findViewById(R.id.pr_fb_dl_but).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work after the download dialog is confirmed; the files
		// themselves are written by the app's own threads.
		FeedsTest.idle();
		File picks = new File(Globals.getAppDirectory(), "MyPOD_Picks.opml");
		// Polls up to 500 times at 10 ms, about 5 s, for the picks file. If it never appears, the
		// read below fails.
		for (int i = 0; i < 500 && !picks.exists(); i++)
			Thread.sleep(10);
		assertTrue(Files.readString(picks.toPath()).contains("Tech Weekly"));
		// The other starter lists are checked only for existence, not for content.
		for (String f : new String[] { "bbc_podcasts.opml", "abc_net_au_podcasts.opml", "npr_podcasts.opml" })
			assertTrue(f, new File(Globals.getAppDirectory(), f).exists());
	}
}

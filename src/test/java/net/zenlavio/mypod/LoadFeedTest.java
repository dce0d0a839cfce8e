/*
 * Subscribes a test feed in the database, loads it through the feeds list into GetFeedActivity
 * against feeds served by Host, and checks the resulting page, links, stored fields and failure
 * handling. load() leaves the started GetFeedActivity in getFeed, so status() and the failure
 * tests can read it afterwards. imgUrl must be set before load() for it to reach the stored feed.
 * open() continues by building ViewFeedActivity2 and keeps its WebView in web, which page() and
 * click() read. The tests therefore need the order load, then open, then page or click.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalneno.mypod.R;

@RunWith(Host.Runner.class)
public class LoadFeedTest {

	/**
	 * Set by load(); null until the first load.
	 */
	GetFeedActivity getFeed;
	/**
	 * Copied into the feed record by load(); null unless a test sets it first.
	 */
	String imgUrl;

	/** Subscribes to url, loads it from the feeds list (long click on Load) and waits until it forwards or fails. */
	Intent load(String url) throws Exception {
		FeedDb f = new FeedDb();
		f.url = url;
		f.title = "Test feed";
		f.type = "rss";
		f.directory = "testfeed";
		f.imgUrl = imgUrl;
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Stored before the feeds screen is built, so the list shows the row.
		db.createOrUpdateFeed(f);
		db.close();
		ViewFeedsActivity feeds = FeedsTest.feeds().get();
		FeedsTest.row(feeds, R.id.vfs_list, "Test feed").performClick();
		FeedsTest.idle();
		// A long click on Load is what starts GetFeedActivity here; FeedsTest.next takes the
		// activity intent it produced.
		feeds.findViewById(R.id.po_load_img).performLongClick();
		getFeed = FeedsTest.start(GetFeedActivity.class, FeedsTest.next(feeds));
		Intent next = null;
		// Polls every 50 ms for up to 10 s. It stops early once the activity starts a next screen
		// or the status line begins with "Failed". On failure or timeout it returns null.
		for (long end = System.currentTimeMillis() + 10000; next == null && !status().startsWith("Failed")
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Idling the main looper lets posted progress updates run, so the status text and the
			// next started activity can change between polls.
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(getFeed).getNextStartedActivity();
		}
		return next;
	}

	String status() {
		return ((TextView) getFeed.findViewById(R.id.gf_status)).getText().toString();
	}

	/** Serves a feed of n episodes and answers its URL. */
	String rss(int n) throws Exception {
		// Each index i adds an item titled "Episode i" with an mp3 enclosure named after i. For
		// example, rss(2) yields Episode 0 and Episode 1.
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel><title>Test feed</title>");
		for (int i = 0; i < n; i++)
			s.append("<item><title>Episode " + i + "</title><description>About " + i
					+ "</description><enclosure url=\"http://127.0.0.1/ep" + i + ".mp3\" length=\"3\" type=\"audio/mpeg\"/></item>");
		// Always served at /feed.xml, replacing whatever that path held before.
		return Host.serve("/feed.xml", s.append("</channel></rss>").toString());
	}

	WebView web;

	/** Loads a feed of n episodes and opens the screen GetFeedActivity forwards to. */
	void open(int n) throws Exception {
		Intent next = load(rss(n));
		assertEquals(ViewFeedActivity2.class.getName(), next.getComponent().getClassName());
		// ViewFeedActivity2 keeps its page WebView in wvtdu.webView; the tests read pages and
		// links through it.
		web = Robolectric.buildActivity(ViewFeedActivity2.class, next).setup().get().wvtdu.webView;
	}

	String page() {
		// The HTML last passed to loadDataWithBaseURL, which is how the episode page is rendered.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	boolean click(String link) {
		// Simulates tapping a page link by handing the WebView client a URL with the app's link
		// prefix. Returns whether the client handled it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fake://host/org.zalneno.mypod." + link);
	}

	@Test
	public void pageHoldsEachEpisodeAndTheFeedImage() throws Exception {
		// The image is placed in the cache location under the feed's "testfeed" directory, so the
		// page can reference it through the content provider.
		File img = new File(Globals.DL_LOCATION, "testfeed/.img/logo.png");
		img.getParentFile().mkdirs();
		Files.write(img.toPath(), "png".getBytes());
		imgUrl = "http://127.0.0.1/logo.png";
		open(3);
		for (int i = 0; i < 3; i++)
			assertTrue(page().contains("<h2>Episode " + i + "</h2>"));
		String src = "content://org.zalneno.mypod/downloads/testfeed/.img/logo.png";
		assertTrue(page().contains("<img src=\"" + src + "\"/>"));
		// Reading the first byte back through the content resolver ('p' from "png") shows that the
		// provider serves the file from the downloads directory.
		assertEquals('p', RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(src)).read());
	}

	@Test
	public void nextPageShowsTheNext30() throws Exception {
		// 31 episodes span two pages of 30: the first page shows Episode 0 to 29, and the next
		// page shows only Episode 30.
		open(31);
		assertTrue(page().contains("<h2>Episode 29</h2>"));
		assertFalse(page().contains("Episode 30"));
		assertTrue(click("nextpg/"));
		assertTrue(page().contains("<h2>Episode 30</h2>"));
		assertFalse(page().contains("Episode 29"));
	}

	@Test
	public void downloadLinkQueuesTheEpisode() throws Exception {
		open(3);
		// The download link for episode index 1 opens a confirm dialog; its positive button queues
		// the episode.
		click("download/1");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Skips earlier service starts until it reaches the DOWNLOADFILE one.
		while (!"com.mypod.intent.DOWNLOADFILE".equals(dl.getAction()))
			dl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		FileDb file = dl.getBundleExtra("com.mypod.intent.DOWNLOADFILE").getParcelable("file");
		assertEquals("Episode 1", file.title);
		assertEquals("http://127.0.0.1/ep1.mp3", file.remoteUrl);
	}

	@Test
	public void feedThatCannotBeFetchedFails() throws Exception {
		// Renaming the path means the server has nothing at the URL, so the fetch fails and load
		// returns null.
		assertNull(load(rss(1).replace("feed.xml", "absent.xml")));
		assertTrue(status().startsWith("Failed"));
	}

	@Test
	public void failedFeedCanBeRestarted() throws Exception {
		// later.xml is absent at first. After the failure, the test publishes the feed's content
		// under that path and presses restart.
		assertNull(load(rss(1).replace("feed.xml", "later.xml")));
		View restart = getFeed.findViewById(R.id.gf_restart);
		assertEquals(View.VISIBLE, restart.getVisibility());
		// Host.files maps served paths to their content, so copying the entry makes the same URL
		// succeed on retry.
		Host.files.put("/later.xml", Host.files.get("/feed.xml"));
		restart.performClick();
		Host.waitFor(() -> shadowOf(getFeed).peekNextStartedActivity() != null);
		Intent next = shadowOf(getFeed).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ViewFeedActivity2.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void channelImageStaysTheFeedImage() throws Exception {
		// The feed has both a channel image and a per-item itunes image; the stored feed image
		// must be the channel one.
		assertNotNull(load(Host.serve("/feed.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test feed</title>"
				+ "<image><url>http://127.0.0.1/logo.png</url></image><item><title>Episode 0</title>"
				+ "<itunes:image href=\"http://127.0.0.1/ep0.png\"/></item></channel></rss>")));
		assertEquals("http://127.0.0.1/logo.png", FeedsTest.stored("Test feed").imgUrl);
	}

	@Test
	public void latin1FeedReadsMediaContent() throws Exception {
		// Only utf-8 feeds go through SAX; others take the simple parser.
		assertNotNull(load(Host.serve("/feed.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Test feed</title><item><title>Episode 0</title>"
				+ "<media:content url=\"http://127.0.0.1/ep0.mp3\" type=\"audio/mpeg\" fileSize=\"3\"/></item></channel></rss>")));
		// GetFeedActivity.feeddb is static and holds the last parsed feed, so its files can be
		// read after load returns.
		assertEquals("http://127.0.0.1/ep0.mp3", GetFeedActivity.feeddb.files.get(0).remoteUrl);
	}

	@Test
	public void atomFeedKeepsItsDateAndSplitCharacters() throws Exception {
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed><title>Test feed</title><subtitle>";
		String about = "x".repeat(999 - head.length()) + "\u00e9t\u00e9"; // the first é straddles byte 1000
		assertNotNull(load(Host.serve("/feed.xml", head + about + "</subtitle><updated>2024-01-02T00:00:00Z</updated>"
				+ "<entry><title>One</title><published>2024-01-01T00:00:00Z</published></entry></feed>")));
		FeedDb f = FeedsTest.stored("Test feed");
		// The description must come back whole, including both é characters, and pubDate must take
		// the feed-level updated value, not the entry's published one.
		assertEquals(about, f.description);
		assertEquals("2024-01-02T00:00:00Z", f.pubDate);
	}
}

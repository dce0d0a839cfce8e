/*
 * Shares a feed and an episode, by Facebook post and by e-mail text, from the files screen and the
 * feeds screen. The @Before method stores one feed with one downloaded, empty episode file.
 * files() opens the files screen from home with that episode selected. The tests then go through
 * option menus and panels and inspect the started intent or the posted bundle.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

/** Job 27: sharing a feed or an episode by Facebook and by e-mail. */
@RunWith(Host.Runner.class)
public class ShareTest {

	SelectFileActivity files;

	/** One feed with one downloaded episode. */
	@Before
	public void start() throws Exception {
		// open() returns the adapter, so construction and opening are chained.
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		FeedDb feed = new FeedDb();
		feed.url = "http://podcasts.example/show.xml";
		feed.title = "The Show";
		feed.link = "http://podcasts.example/show";
		feed.type = "rss";
		// feed.id is read right after this call to link the episode to the feed.
		db.createOrUpdateFeed(feed);
		FileDb f = new FileDb();
		f.feedId = feed.id;
		f.title = "Episode one";
		f.name = "ep1.mp3";
		f.remoteUrl = "http://podcasts.example/ep1.mp3";
		f.type = "audio/mpeg";
		f.path = new File(Globals.DL_LOCATION, "show/ep1.mp3").getAbsolutePath();
		f.downloadDate = new Date();
		f.setFlag(new FlagValue(1, true));
		new File(f.path).getParentFile().mkdirs();
		// Creates the episode file empty on disk, so its stored path points at an existing file.
		new FileOutputStream(f.path).close();
		db.createOrUpdateFile(f);
		db.close();
	}

	/** The files screen reached from the home screen, the episode in focus. */
	void files() {
		Host.services();
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		home.findViewById(R.id.wel_files_ctnr).performClick();
		files = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Host.deliver();
		((ListView) files.findViewById(R.id.sel_file_list)).getChildAt(0).performClick();
	}

	@Test
	public void postToFacebook() throws Exception {
		// Cleared so the later wait sees only this test's post.
		Facebook.posted = null;
		files();
		files.findViewById(R.id.preview_opt_img).performClick();
		new FilesTest().click("Post to Facebook");
		files.findViewById(R.id.fb_login_but).performClick();
		ViewGroup friends = (ViewGroup) files.findViewById(R.id.fb_friends_ctnr);
		// Logging in fills the friends container asynchronously; the friend picked below is the
		// child at index 2.
		Host.waitFor(() -> friends.getChildCount() >= 4);
		assertEquals("Ann Example", ((Button) friends.getChildAt(2)).getText().toString());
		friends.getChildAt(2).performClick();
		files.findViewById(R.id.fb_post_but).performClick();
		Host.waitFor(() -> Facebook.posted != null);
		// target_id carries the chosen friend's id, and the message must include the feed's RSS
		// line.
		assertEquals("1001", Facebook.posted.getString("target_id"));
		assertTrue(Facebook.posted.getString("message").contains("RSS: http://podcasts.example/show.xml"));
	}

	@Test
	public void emailFile() {
		files();
		files.findViewById(R.id.preview_info_img).performClick();
		files.findViewById(R.id.fileinfo_embut).performClick();
		Intent i = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		String text = i.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("\"Episode one\":\nhttp://podcasts.example/ep1.mp3"));
		assertTrue(text.contains("From the feed \"The Show\"\nhttp://podcasts.example/show.xml"));
		// No "{" may remain, meaning every placeholder in the text was filled.
		assertFalse(text.contains("{"));
	}

	@Test
	public void emailFeed() throws Exception {
		ViewFeedsActivity v = FeedsTest.feeds().get();
		FeedsTest.row(v, R.id.vfs_list, "The Show").performClick();
		FeedsTest.idle();
		v.findViewById(R.id.po_info_img).performClick();
		TextView title = v.findViewById(R.id.fi_title);
		// The info panel fills in asynchronously; waiting for a title means the e-mail text has
		// feed data.
		Host.waitFor(() -> title.length() > 0);
		v.findViewById(R.id.fi_emailbut).performClick();
		String text = FeedsTest.next(v).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("\"The Show\":\nhttp://podcasts.example/show.xml"));
		// The e-mail includes a share link with the feed URL and title encoded as query
		// parameters, in the form LinksTest parses.
		assertTrue(text.contains("feed.php?url=http%3A%2F%2Fpodcasts.example%2Fshow.xml&title=The+Show"));
		assertFalse(text.contains("{"));
	}
}

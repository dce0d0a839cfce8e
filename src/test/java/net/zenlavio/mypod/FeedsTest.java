/*
 * Tests drive the real screens from WelcomeActivity through Robolectric, with Host's HTTP server
 * serving the feed XML, and read results back from the feeds table through stored and from toasts
 * and screen titles. The helpers chain: feeds opens the list, addFeed and edit open the feed
 * editor, subscribe adds a feed by URL, and tick hands a tags screen's result back to the screen
 * that asked for it. next idles the main looper first, so an activity started by posted work is
 * seen. One feed exists before any test subscribes, and the counts below reflect it.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.TagDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

/** Feeds from the home screen: subscribe by URL, list, edit, tag, delete, and the free limit. */
@RunWith(Host.Runner.class)
public class FeedsTest {

	/**
	 * Minimal RSS and Atom documents: a title, a description or subtitle, and one item or entry,
	 * read back as the title and the description.
	 */
	static final String RSS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel><title>Alpha Cast</title>"
			+ "<description>Alpha talk</description><item><title>One</title></item></channel></rss>";
	static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed><title>Beta Log</title>"
			+ "<subtitle>Beta notes</subtitle><entry><title>One</title></entry></feed>";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent next(Activity a) {
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static ActivityController<ViewFeedsActivity> feeds() {
		Host.services();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		w.findViewById(R.id.wel_feeds_ctnr).performClick();
		// Returns the controller, not the activity, so a test can pause, stop and restart the
		// list.
		return Robolectric.buildActivity(ViewFeedsActivity.class, next(w)).setup();
	}

	/** Home, Feeds, menu Add feed, Enter URL: the feed editor. */
	static EditFeedActivity addFeed() {
		ViewFeedsActivity v = feeds().get();
		shadowOf(v).clickMenuItem(6);
		AddFeedActivity a = start(AddFeedActivity.class, next(v));
		a.findViewById(R.id.af_butt_enter_url).performClick();
		return start(EditFeedActivity.class, next(a));
	}

	static void subscribe(String path, String body) throws Exception {
		EditFeedActivity e = addFeed();
		((EditText) e.findViewById(R.id.ef_url_text)).setText(Host.serve(path, body));
		e.findViewById(R.id.ef_testfeed_but).performClick();
		View save = e.findViewById(R.id.ef_save_but);
		// Save is enabled only once the URL check has loaded the feed, and that check finishes
		// later.
		Host.waitFor(save::isEnabled);
		save.performClick();
		assertEquals("Feed created", ShadowToast.getTextOfLatestToast());
	}

	static FeedDb stored(String title) {
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		// fetchFeed gets the title inside a quoted selection string; when no row matches, the
		// result is null.
		Cursor c = db.fetchFeed(-1, "title='" + title + "'");
		FeedDb f = c.getCount() > 0 ? db.fillFeed(c) : null;
		c.close();
		db.close();
		return f;
	}

	/** The list row whose title starts with text, or null. */
	static View row(Activity a, int list, String text) {
		ListView l = a.findViewById(list);
		// Each list has its own title view id: vfs_list rows use feed_data_text, sel_file_list
		// rows use sel_file_title, and any other list is treated as a tag list.
		int id = list == R.id.vfs_list ? R.id.feed_data_text : list == R.id.sel_file_list ? R.id.sel_file_title : R.id.str_tag;
		// Only laid-out children are scanned, so a row scrolled out of view is not found; the
		// first prefix match wins.
		for (int i = 0; i < l.getChildCount(); i++)
			if (((TextView) l.getChildAt(i).findViewById(id)).getText().toString().startsWith(text))
				return l.getChildAt(i);
		return null;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_screen_txt)).getText().toString();
	}

	/** Clicks the entry with this text in the feed operations dialog. */
	static void pick(String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any text that contains the string, ignoring case, so "Edit"
		// would also match a longer label that contains it, and the first match is the one taken.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent().getParent()).performClick();
	}

	/** Feeds list, row, Options, Edit: the editor for that feed. */
	static EditFeedActivity edit(ViewFeedsActivity v, String feed) {
		row(v, R.id.vfs_list, feed).performClick();
		idle();
		v.findViewById(R.id.po_opt_img).performClick();
		pick("Edit");
		Intent i = next(v);
		// Makes sure the editor opens for an edit, not for an add.
		assertEquals("com.mypod.intent.EDITFEED", i.getAction());
		return start(EditFeedActivity.class, i);
	}

	/** Opens the tag list the screen asked for, ticks the tag and hands the choice back. */
	static TagsActivity tick(Activity from, String tag) {
		Intent i = next(from);
		TagsActivity t = start(TagsActivity.class, i);
		row(t, R.id.st_tag_list, tag).findViewById(R.id.str_check).performClick();
		// The result intent is taken at this moment, so changes made on the tags screen afterwards
		// are not handed back.
		shadowOf(from).receiveResult(i, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		return t;
	}

	@Test
	public void subscribeRssAndAtom() throws Exception {
		subscribe("/a.xml", RSS);
		subscribe("/b.xml", ATOM);
		FeedDb a = stored("Alpha Cast"), b = stored("Beta Log");
		assertEquals("Alpha talk", a.description);
		// type follows the document's root: rss for an rss root, atom for a feed root.
		assertEquals("rss", a.type);
		assertEquals("Beta notes", b.description);
		assertEquals("atom", b.type);
		// Subscribing also creates the feed's .img folder under Globals.DL_LOCATION.
		assertTrue(new File(Globals.DL_LOCATION, b.directory + "/.img").isDirectory());
	}

	@Test
	public void listSearchInfoRateAndDelete() throws Exception {
		subscribe("/a.xml", RSS);
		subscribe("/b.xml", ATOM);
		ViewFeedsActivity v = feeds().get();
		// Three: the two subscriptions plus the feed that was there from the start.
		assertEquals("All feeds (3)", title(v));
		assertNotNull(row(v, R.id.vfs_list, "Alpha Cast"));
		((EditText) v.findViewById(R.id.srch_input)).setText("beta");
		idle();
		assertNull(row(v, R.id.vfs_list, "Alpha Cast"));
		row(v, R.id.vfs_list, "Beta Log").performClick();
		idle();
		v.findViewById(R.id.po_info_img).performClick();
		TextView desc = v.findViewById(R.id.fi_desc_text);
		// The description loads asynchronously, so the test waits for its text.
		Host.waitFor(() -> desc.length() > 0);
		assertEquals("Beta notes", desc.getText().toString());
		// One right-key step on an unrated bar stores a rating of 1.
		v.findViewById(R.id.fi_rating).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		assertEquals(1f, stored("Beta Log").rating, 0);
		v.findViewById(R.id.fi_delbut).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(stored("Beta Log"));
		// The "beta" search filter stays in force, so the count in the title falls to 0.
		assertEquals("Feed search  (0)", title(v));
	}

	@Test
	public void editAndReadBack() throws Exception {
		subscribe("/a.xml", RSS);
		EditFeedActivity e = edit(feeds().get(), "Alpha Cast");
		((EditText) e.findViewById(R.id.ef_user_text)).setText("me");
		((CheckBox) e.findViewById(R.id.ef_autodownload_check)).setChecked(true);
		((CheckBox) e.findViewById(R.id.ef_wifi_check)).setChecked(false);
		((RatingBar) e.findViewById(R.id.ef_rating_ratingbar)).setRating(4);
		((Spinner) e.findViewById(R.id.ef_updintvl_spinner)).setSelection(5);
		((Spinner) e.findViewById(R.id.ef_numkeep_spinner)).setSelection(4);
		e.findViewById(R.id.ef_save_but).performClick();
		assertEquals("Feed saved", ShadowToast.getTextOfLatestToast());

		e = edit(feeds().get(), "Alpha Cast");
		assertEquals("me", ((EditText) e.findViewById(R.id.ef_user_text)).getText().toString());
		assertTrue(((CheckBox) e.findViewById(R.id.ef_autodownload_check)).isChecked());
		assertFalse(((CheckBox) e.findViewById(R.id.ef_wifi_check)).isChecked());
		// Not touched by the edit, the power option stays checked as it was stored.
		assertTrue(((CheckBox) e.findViewById(R.id.ef_pwr_check)).isChecked());
		assertEquals(4f, ((RatingBar) e.findViewById(R.id.ef_rating_ratingbar)).getRating(), 0);
		assertEquals(5, ((Spinner) e.findViewById(R.id.ef_updintvl_spinner)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) e.findViewById(R.id.ef_numkeep_spinner)).getSelectedItemPosition());
	}

	@Test
	public void tagAFeedFilterByItCreateAndDeleteTags() throws Exception {
		subscribe("/a.xml", RSS);
		subscribe("/b.xml", ATOM);
		ActivityController<ViewFeedsActivity> vc = feeds();
		ViewFeedsActivity v = vc.get();
		EditFeedActivity e = edit(v, "Alpha Cast");
		e.findViewById(R.id.ef_set_tags_but).performClick();
		tick(e, "News");
		e.findViewById(R.id.ef_save_but).performClick();

		v.findViewById(R.id.srch_tag).performClick();
		// Paused and stopped, as when the tags screen covers it; it is restarted later so that it
		// reloads its filter.
		vc.pause().stop();
		// Only News is handed back, because tick returns the result before the tag edits below.
		TagsActivity t = tick(v, "News");
		((EditText) t.findViewById(R.id.st_tag_input)).setText("tech");
		t.findViewById(R.id.st_add_tag_but).performClick();
		idle();
		row(t, R.id.st_tag_list, "Voice").findViewById(R.id.str_del_but).performClick();
		idle();
		// The new tag is shown capitalised, with its feed count.
		assertNotNull(row(t, R.id.st_tag_list, "Tech  (0 feeds)"));
		assertNull(row(t, R.id.st_tag_list, "Voice"));
		vc.restart().resume();
		idle();
		// Only one feed carries News, so only Alpha Cast is listed.
		assertEquals("Feed tags News (1)", title(v));
		assertNotNull(row(v, R.id.vfs_list, "Alpha Cast"));
		assertNull(row(v, R.id.vfs_list, "Beta Log"));
	}

	/** A tag ticked before a new tag is added stays ticked, and the screen hands back both. */
	@Test
	public void tickKeptWhenATagIsAdded() throws Exception {
		subscribe("/a.xml", RSS);
		EditFeedActivity e = edit(feeds().get(), "Alpha Cast");
		e.findViewById(R.id.ef_set_tags_but).performClick();
		TagsActivity t = tick(e, "News");
		((EditText) t.findViewById(R.id.st_tag_input)).setText("tech");
		t.findViewById(R.id.st_add_tag_but).performClick();
		idle();
		assertTrue(((CheckBox) row(t, R.id.st_tag_list, "News").findViewById(R.id.str_check)).isChecked());
		row(t, R.id.st_tag_list, "Tech").findViewById(R.id.str_check).performClick();
		ArrayList<String> chosen = new ArrayList<>();
		// The result intent is read straight from the tags screen, not through tick, so it holds
		// both ticks.
		for (TagDb g : shadowOf(t).getResultIntent().getBundleExtra("com.mypod.intent.INTENT_TAG_FEED").<TagDb>getParcelableArrayList("selectedTags"))
			chosen.add(g.tag);
		assertEquals("[News, Tech]", chosen.toString());
	}

	/** Saving a stored feed with its URL box cleared asks for a URL and keeps the stored one. */
	@Test
	public void clearedUrlIsNotSaved() throws Exception {
		subscribe("/a.xml", RSS);
		String url = stored("Alpha Cast").url;
		EditFeedActivity e = edit(feeds().get(), "Alpha Cast");
		((EditText) e.findViewById(R.id.ef_url_text)).setText("");
		e.findViewById(R.id.ef_save_but).performClick();
		// The toast text ends with a newline.
		assertEquals("Please enter a url\n", ShadowToast.getTextOfLatestToast());
		assertEquals(url, stored("Alpha Cast").url);
	}

	/** A feed added by URL updates every 72 hours: the editor shows it, and the scheduled update takes it once due. */
	@Test
	public void subscribedFeedIsUpdatedOnScheduleOnceDue() throws Exception {
		subscribe("/a.xml", RSS);
		assertEquals(72, stored("Alpha Cast").updInterval);
		EditFeedActivity e = edit(feeds().get(), "Alpha Cast");
		assertEquals("Every 3 days", ((Spinner) e.findViewById(R.id.ef_updintvl_spinner)).getSelectedItem());
		// Turns off the power and WIFI conditions of the automatic update, so the schedule alone
		// decides.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mypod.intent.PREFERENCES", 0).edit()
				.putBoolean("upd.auto.pwr", false).putBoolean("upd.auto.wifi", false).commit();
		UpdateFeedsService u = Host.service(UpdateFeedsService.class);
		// 71 and 73 hours lie on either side of the 72-hour interval: 71 must leave updLast as it
		// was stored, and 73 must change it.
		for (int hours : new int[] { 71, 73 }) {
			FeedDb f = stored("Alpha Cast");
			long was = System.currentTimeMillis() - hours * 3600000L;
			f.updLast = new Date(was);
			FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
			// The back-dated updLast is written back so the service sees it.
			db.createOrUpdateFeed(f);
			db.close();
			Host.broadcast(new Intent(RuntimeEnvironment.getApplication(), UpdateFeedsAlarmReceiver.class));
			Host.deliver();
			// Waits until the service has no current feed and an empty queue, which means the pass
			// has ended.
			Host.waitFor(() -> u.currentFeed == null && u.feedsToUpdate.isEmpty());
			assertEquals(hours > 72, stored("Alpha Cast").updLast.getTime() != was);
		}
	}

	/** The URL check refuses a feed it cannot load, and asks for a login on a 401. */
	@Test
	public void checkRefusesAFeedItCannotLoadAndAsksForALogin() throws Exception {
		String locked = Host.serve("/locked.xml", "");
		// Answers with 401 and a length of -1, which means no response body.
		Host.server.createContext("/locked.xml", ex -> {
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		// Each case pairs a URL with its expected toast: a loopback URL on port 1, which the test
		// expects nothing to answer, and the locked URL.
		String[][] cases = { { "http://127.0.0.1:1/feed.xml", "Unable to load feed" },
				{ locked, "The feed requires authorisation - please enter a username and password" } };
		for (String[] c : cases) {
			EditFeedActivity e = addFeed();
			((EditText) e.findViewById(R.id.ef_url_text)).setText(c[0]);
			e.findViewById(R.id.ef_testfeed_but).performClick();
			Host.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// A failed check leaves save disabled.
			assertFalse(e.findViewById(R.id.ef_save_but).isEnabled());
		}
	}

	@Test
	public void eleventhFeedAsksToPay() {
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Nine feeds stored directly, plus the one present from the start, make ten, so the next
		// feed would be the eleventh.
		for (int i = 0; i < 9; i++) {
			FeedDb f = new FeedDb();
			f.title = f.url = "http://f.example/" + i;
			f.type = "rss";
			db.createOrUpdateFeed(f);
		}
		db.close();
		EditFeedActivity e = addFeed();
		// Opening the editor starts GetPaidActivity instead, and finishes the editor.
		assertEquals(GetPaidActivity.class.getName(), next(e).getComponent().getClassName());
		assertTrue(e.isFinishing());
	}
}

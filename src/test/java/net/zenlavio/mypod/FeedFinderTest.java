/*
 * Robolectric tests that drive the feed finder screen against a local HTTP server started by
 * MakerServer from the stubs/standin folder. Each test first calls search, which starts that
 * server, opens the home screen and reaches the finder through its add-feeds row, so ff is only
 * set after that call. The helpers type, click and open each perform one UI action and then block
 * in Host.waitFor until a loading panel hides or the details appear, because suggestions, results
 * and images arrive asynchronously. Results are read back through rows and titles as comma-joined
 * row titles.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.zenlavio.db.FeedDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

import standin.MakerServer;

/** Job 6: the feed finder searches the directory stand-in (stubs/standin, catalogue directory.tsv). */
@RunWith(Host.Runner.class)
public class FeedFinderTest {

	/**
	 * The finder under test; it stays null until search has run, so every other helper depends on
	 * search being called first.
	 */
	FeedFinderActivity ff;

	@Test
	public void searchListsTheMatchingFeeds() throws Exception {
		search("history");
		// Audio and video are checked by default: the website "History Notes" is left out.
		assertEquals("History Hour,Ancient Worlds,History on Film", titles());
	}

	@Test
	public void pagesThroughTheResults() throws Exception {
		search("podcast");
		// The first page of the "podcast" query holds 31 rows; the second page holds three, and
		// its Next container is gone because it is the last page.
		assertEquals(31, rows().getChildCount());
		// The header ending in "page:2" is the signal that the next page has loaded, which ties
		// the wait to the page change rather than to any loading panel.
		click(R.id.ff_next_txt, () -> text(R.id.ff_feedlist_hdr_txt).endsWith("page:2"));
		assertEquals("Film Talk,Kids Stories,Car Workshop", titles());
		assertEquals(View.GONE, ff.findViewById(R.id.ff_next_ctnr).getVisibility());
		click(R.id.ff_prev_txt, () -> text(R.id.ff_feedlist_hdr_txt).endsWith("page:1"));
		// Going back shows page 1 again, whose first row is the first match of the query.
		assertEquals("History Hour", ((TextView) rows().getChildAt(0).findViewById(R.id.fff_title)).getText());
	}

	/** A query sent from the keyboard after paging starts at its first page, as the button's does. */
	@Test
	public void keyboardSearchStartsAtTheFirstPage() throws Exception {
		search("podcast");
		click(R.id.ff_next_txt, () -> text(R.id.ff_feedlist_hdr_txt).endsWith("page:2"));
		// The query is replaced while page 2 is shown; the titles checked after the editor action
		// are the first page of the new query, not a second page.
		type("history");
		((EditText) ff.findViewById(R.id.ff_search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitFor(() -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
		assertEquals("History Hour,Ancient Worlds,History on Film", titles());
	}

	/** A search that fetched nothing, dropped while another loaded or failed, is fetched when sent again. */
	@Test
	public void unfetchedSearchIsFetchedAgain() throws Exception {
		search("history");
		type("jazz");
		// The second click below comes while "jazz" is still loading, so it is dropped: after the
		// wait the list shows only the jazz result.
		ff.findViewById(R.id.ff_search_but).performClick();
		((EditText) ff.findViewById(R.id.ff_search_text)).setText("space");
		ff.findViewById(R.id.ff_search_but).performClick();
		Host.waitFor(() -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
		assertEquals("Night Jazz", titles());
		// Clicking again with "space" still in the field now fetches it, because the dropped
		// request left no result behind.
		click(R.id.ff_search_but, () -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
		assertEquals("Space Watch", titles());

		// The server is reached by reflection, stopped and set to null so the next search fails;
		// MakerServer.start is then called again so the retried query can succeed.
		Field server = MakerServer.class.getDeclaredField("server");
		server.setAccessible(true);
		((HttpServer) server.get(null)).stop(0);
		server.set(null, null);
		type("jazz");
		click(R.id.ff_search_but, () -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
		// After this failed fetch the same text is sent again and must be fetched anew rather than
		// treated as already loaded.
		assertEquals("Communication error ...", ShadowToast.getTextOfLatestToast());
		MakerServer.start("stubs/standin");
		click(R.id.ff_search_but, () -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
		assertEquals("Night Jazz", titles());
	}

	@Test
	public void showsAFeedsDetails() throws Exception {
		search("space");
		open();
		assertEquals("A video podcast about telescopes, planets and stars.", text(R.id.fffd_desc_txt));
		assertEquals("Video", text(R.id.fffd_conttype_txt));
		assertEquals("http://feeds.example/space-watch.xml", text(R.id.fffd_url_text));
		// The downloaded image replaced the feed type's icon resource.
		assertEquals(-1, shadowOf(((ImageView) ff.findViewById(R.id.fffd_desc_img)).getDrawable()).getCreatedFromResId());
	}

	/** A second row opened while the first's details still load shows its own details. */
	@Test
	public void secondRowOpenedWhileTheFirstLoads() throws Exception {
		search("history");
		rows().getChildAt(0).findViewById(R.id.fff_header_ctnr).performClick();
		rows().getChildAt(1).findViewById(R.id.fff_header_ctnr).performClick();
		// Two rows are opened back to back before the first row's details load; the URL must still
		// be the second row's.
		Host.waitFor(() -> ff.findViewById(R.id.fffd_ctnr).isShown() && !ff.findViewById(R.id.fffd_img_loading_ctnr).isShown());
		assertEquals("http://feeds.example/ancient-worlds.xml", text(R.id.fffd_url_text));
	}

	@Test
	public void addOpensTheAddFeedScreen() throws Exception {
		search("jazz");
		open();
		ff.findViewById(R.id.fffd_add_but).performClick();
		// The add button starts EditFeedActivity with INTENT_ADD_FEED, and a bundle under the same
		// key carries the chosen feed as the "feed" parcelable.
		Intent i = shadowOf(ff).getNextStartedActivity();
		assertEquals(EditFeedActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("com.mypod.intent.INTENT_ADD_FEED", i.getAction());
		FeedDb feed = i.getBundleExtra("com.mypod.intent.INTENT_ADD_FEED").getParcelable("feed");
		assertEquals("http://feeds.example/night-jazz.xml", feed.url);
	}

	@Test
	public void saysWhenNothingMatches() throws Exception {
		search("accordion");
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
		// An empty result shows a toast and hides the whole list container, not just its rows.
		assertEquals(View.GONE, ff.findViewById(R.id.ff_feedlist_ctnr).getVisibility());
	}

	/** Opens the feed finder from the home screen's "Add feeds" row and searches for text. */
	void search(String text) throws Exception {
		MakerServer.start("stubs/standin");
		Host.services();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Activities started while home was set up are cleared so getNextStartedActivity returns
		// the one launched by the add row's click.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.wel_add_ctnr).performClick();
		// The finder is built from that exact intent so it receives whatever extras the home
		// screen passed.
		ff = Robolectric.buildActivity(FeedFinderActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		type(text);
		click(R.id.ff_search_but, () -> !ff.findViewById(R.id.ff_loading_ctnr).isShown());
	}

	void type(String text) throws Exception {
		((EditText) ff.findViewById(R.id.ff_search_text)).setText(text);
		// Setting text starts loading keyword suggestions behind the same loading panel, so
		// waiting here lets a following click start from an idle screen.
		Host.waitFor(() -> !ff.findViewById(R.id.ff_loading_ctnr).isShown()); // the keyword suggestions
	}

	/** Opens the first result's details and waits for them and the feed's image. */
	void open() throws Exception {
		// Both conditions are needed: the details container shows before the feed image has
		// arrived.
		click(R.id.fff_header_ctnr, () -> ff.findViewById(R.id.fffd_ctnr).isShown() && !ff.findViewById(R.id.fffd_img_loading_ctnr).isShown());
	}

	/**
	 * done states what the click is expected to finish; the helper returns only once it holds.
	 */
	void click(int id, BooleanSupplier done) throws Exception {
		ff.findViewById(id).performClick();
		Host.waitFor(done);
	}


	ViewGroup rows() {
		return ff.findViewById(R.id.ff_feedlist);
	}

	/**
	 * Joins row titles in row order with commas, giving "" for an empty list; three rows give e.g.
	 * "History Hour,Ancient Worlds,History on Film".
	 */
	String titles() {
		String s = "";
		for (int i = 0; i < rows().getChildCount(); i++)
			s += (i > 0 ? "," : "") + ((TextView) rows().getChildAt(i).findViewById(R.id.fff_title)).getText();
		return s;
	}

	/**
	 * The view must be a TextView, otherwise the cast throws ClassCastException.
	 */
	String text(int id) {
		return ((TextView) ff.findViewById(id)).getText().toString();
	}
}

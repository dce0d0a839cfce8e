/*
 * Runs comments, problem reports and sync through the real screens against local HTTP services
 * started before each test, with one account signed up. comment, sync and login act on whichever
 * dialog is the newest, so each step must leave the expected dialog on top. Results are read from
 * toasts and from remoteID in the feeds table.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.zenlavio.db.FeedsDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalneno.mypod.R;

import standin.MakerServer;
import standin.SignIn;

/** Comments, problem reports and sync against stand-ins of the maker's services. */
@RunWith(Host.Runner.class)
public class CommentTest {


	@Before
	public void standIns() throws Exception {
		// Runs before every test, so each test starts both services itself.
		MakerServer.start("stubs/standin");
		SignIn.start("stubs/standin", "ann@example.com", "secret");
	}

	@Test
	public void syncGivesEveryFeedARemoteIdAndKeepsIt() throws Exception {
		FeedsTest.subscribe("/a.xml", FeedsTest.RSS);
		Activity p = PreferencesTest.prefs();
		sync(p, "ann@example.com", "secret");
		List<Long> ids = remoteIds();
		assertFalse(ids.isEmpty());
		// Every stored feed, not only the one just added, must get a positive remote id.
		assertTrue(ids.stream().allMatch(id -> id > 0));
		int toasts = ShadowToast.shownToastCount();
		sync(p, null, null); // the login is stored now
		// toasts + 1 leaves room only for the completion toast; an anonymous-sync warning would
		// have added a second one.
		assertEquals(toasts + 1, ShadowToast.shownToastCount()); // signed in: no warning
		assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
		// The same ids in the same order show that the second sync reused them; this also relies
		// on fetchAllFeeds returning rows in a stable order.
		assertEquals(ids, remoteIds());
	}

	@Test
	public void syncWithoutLoginIsAnonymous() throws Exception {
		Activity p = PreferencesTest.prefs();
		// Empty strings, not null, so the login dialog is expected and is filled with blanks.
		sync(p, "", "");
		assertTrue(ShadowToast.showedToast("Warning: login details not valid - synching anonymously (ratings not saved)."));
		assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
		// Ids are assigned even without a login.
		assertTrue(remoteIds().stream().allMatch(id -> id > 0));
	}

	@Test
	public void commentReachesTheServiceAndItsMessageShows() throws Exception {
		assertEquals("Comment 1 on http://feeds.feedburner.com/MypodHelp saved: Great show", comment("Add a comment", "Great show", "secret"));
	}

	@Test
	public void reportReachesTheServiceAndItsMessageShows() throws Exception {
		assertEquals("Problem report 1 on http://feeds.feedburner.com/MypodHelp saved: No sound", comment("Report a problem", "No sound", "secret"));
	}

	@Test
	public void wrongLoginIsRefused() throws Exception {
		assertEquals("Login failed", comment("Add a comment", "Hello", "wrong"));
		Dialog d = ShadowDialog.getLatestDialog(); // asks for the login again
		assertTrue(d.isShowing() && d.findViewById(R.id.ld_gread_user_input) != null);
	}

	/** Feeds list, a feed's options, entry: sends text, signing in when asked; the message shown. */
	static String comment(String entry, String text, String pass) throws Exception {
		ViewFeedsActivity v = FeedsTest.feeds().get();
		// An empty prefix matches any row, so this takes the first feed in the list.
		FeedsTest.row(v, R.id.vfs_list, "").performClick();
		FeedsTest.idle();
		v.findViewById(R.id.po_opt_img).performClick();
		FeedsTest.pick(entry);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.cm_text)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until pressing OK has put a new dialog, the login, on top of the comment dialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != d);
		login("ann@example.com", pass);
		String posting = "Posting comment ...";
		// The result is the first toast after "Posting comment ...", so the wait needs that toast
		// to have shown and then been replaced.
		Host.waitFor(() -> ShadowToast.showedToast(posting) && !posting.equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Preferences "Sync now", filling in the login dialog when one shows, then waits for the sync. */
	static void sync(Activity p, String user, String pass) throws Exception {
		p.findViewById(R.id.pr_sync_now_but).performClick();
		// Null means the login is already stored, so no dialog is filled.
		if (user != null)
			login(user, pass);
		shadowOf(Looper.getMainLooper()).idle();
		// The button turns enabled again when the sync has finished, and that is the only end
		// signal used here.
		Host.waitFor(() -> p.findViewById(R.id.pr_sync_now_but).isEnabled());
	}

	static void login(String user, String pass) {
		// Fills the newest dialog, so the login dialog must be the latest one shown.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ld_gread_user_input)).setText(user);
		((EditText) d.findViewById(R.id.ld_gread_pass_input)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}


	static List<Long> remoteIds() {
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchAllFeeds();
		List<Long> ids = new ArrayList<>();
		// moveToNext starts from before the first row, so the loop visits every row in cursor
		// order.
		while (c.moveToNext())
			ids.add(db.fillFeed(c).remoteID);
		c.close();
		db.close();
		return ids;
	}
}

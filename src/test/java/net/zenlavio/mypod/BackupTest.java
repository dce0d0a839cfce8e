/*
 * Each test drives the preferences or add-feed screens through Robolectric and checks the database
 * or files afterwards. feeds turns every backed-up setting into sorted text lines, so a backup, a
 * clean and a restore in turn must give back an equal set. The automatic backup is driven by
 * back-dating backup.last and starting an update pass.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TreeSet;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.FeedDbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalneno.mypod.R;

/** Export, backup and restore, auto-backup, clean. */
@RunWith(Host.Runner.class)
public class BackupTest {

	static final File BACKUP = new File(Globals.BACKUP_FILE_PATH, Globals.BACKUP_FILE);

	/** Two subscribed feeds, each with its own settings, stored as a subscription stores them. */
	static void twoFeeds(Context c) {
		for (String name : new String[] { "ann", "bob" }) {
			boolean a = name.equals("ann");
			FeedDb f = new FeedDb();
			f.url = "http://" + name + ".example/feed.xml";
			new EditUtil().setFeedDefaults(f);
			new EditUtil().genFeedDirectory(f);
			f.title = name + " show";
			f.link = "http://" + name + ".example/";
			f.imgUrl = f.link + "logo.png";
			// Each feed gets distinct flag bits and numbers, so a restore that mixes the two feeds
			// up changes the compared lines.
			f.flags |= a ? 4 : 128;
			f.numKeep = a ? 2 : 5;
			f.maxItems = a ? 25 : 50;
			f.updInterval = a ? 6 : 24;
			f.rating = a ? 3.5f : 4f;
			f.latestURL = f.link + "last.mp3";
			f.setUsername(name);
			f.setPassword(name + "pw");
			f.updLast = new Date();
			new FeedDbUtil().createFeedAndDirectories(f, c);
		}
	}

	/** Every feed setting the backup carries, one line per feed. */
	static TreeSet<String> feeds(Context c) {
		// A TreeSet ignores row order, so a restore may reorder the feeds; two identical lines
		// would count only once.
		TreeSet<String> out = new TreeSet<String>();
		FeedsDbAdapter mdb = new FeedsDbAdapter(c);
		mdb.open();
		Cursor cur = mdb.fetchAllFeeds();
		for (int i = 0; i < cur.getCount(); i++) {
			cur.moveToPosition(i);
			FeedDb f = mdb.fillFeed(cur);
			// updLast and description are not part of the line, so they are not compared.
			out.add(f.url + " " + f.title + " " + f.type + " " + f.link + " " + f.imgUrl + " " + f.directory + " " + f.flags + " " + f.numKeep + " "
					+ f.maxItems + " " + f.updInterval + " " + f.rating + " " + f.latestURL + " " + f.getUsername() + " " + f.getPassword());
		}
		cur.close();
		mdb.close();
		return out;
	}

	/**
	 * Precondition: clicking button must open an AlertDialog, because the positive button of the
	 * latest one is pressed; the main looper is then drained, so work posted by the confirmed
	 * action finishes before any check.
	 */
	static void confirm(Activity act, int button) {
		act.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backupCleanRestore() {
		Host.services();
		Activity act = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		twoFeeds(act);
		TreeSet<String> before = feeds(act);
		confirm(act, R.id.pr_sync_backup);
		confirm(act, R.id.pr_sync_clean);
		assertEquals(0, feeds(act).size());
		assertTrue(!new File(Globals.getAppDirectory()).exists());
		confirm(act, R.id.pr_sync_restore);
		// Every compared setting, credentials included, comes back after the restore.
		assertEquals(before, feeds(act));
	}

	/** A directory the user named with an ampersand is backed up and restored like any other. */
	@Test
	public void backupRestoresADirectoryWithAnAmpersand() {
		Host.services();
		Activity act = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		FeedDb f = new FeedDb();
		f.url = "http://qa.example/feed.xml";
		new EditUtil().setFeedDefaults(f);
		f.title = "Q and A";
		// Set after setFeedDefaults and without genFeedDirectory, so this exact name is the one
		// stored.
		f.directory = "Q&A";
		new FeedDbUtil().createFeedAndDirectories(f, act);
		confirm(act, R.id.pr_sync_backup);
		confirm(act, R.id.pr_sync_clean);
		confirm(act, R.id.pr_sync_restore);
		assertEquals("Q&A", FeedsTest.stored("Q and A").directory);
	}

	@Test
	public void exportImportsBackThroughTheLocalFileImport() throws Exception {
		AddFeedActivity a = ImportTest.addFeeds();
		twoFeeds(a);
		File export = new File(Globals.getAppDirectory(), "MyPOD_OPML_Export.opml");
		a.findViewById(R.id.af_butt_export_opml).performClick();
		// The export is awaited by polling for its file, because it is not done when the click
		// returns.
		Host.waitFor(export::exists);
		a.findViewById(R.id.af_butt_loc_file).performClick();
		FeedSelectorActivity s = ImportTest.selector(a);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ListView l = ImportTest.listed(s);
		TreeSet<String> found = new TreeSet<String>();
		for (int i = 0; i < l.getChildCount(); i++)
			found.add(((TextView) l.getChildAt(i).findViewById(R.id.feed_title)).getText().toString());
		// There are three titles, so one feed existed before twoFeeds ran; "MyPod..." sorts first
		// because 'M' comes before lower-case 'a'.
		assertEquals("[MyPod Help ..., ann show, bob show]", found.toString());
	}

	@Test
	public void autoBackupRunsOnceItsDayHasPassed() throws Exception {
		Host.services();
		Context c = RuntimeEnvironment.getApplication();
		twoFeeds(c);
		SharedPreferences prefs = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		long hour = 3600 * 1000, now = System.currentTimeMillis();
		// Sync is switched off, and the last backup is set 23 hours back, one hour short of a day.
		prefs.edit().putBoolean("sync.enabled", false).putLong("backup.last", now - 23 * hour).commit();
		// An empty file, so any backup that gets written shows as a nonzero length.
		Files.write(BACKUP.toPath(), new byte[0]);
		update(c);
		assertEquals(0, BACKUP.length());
		// Moving the last backup to 25 hours back makes the next update pass write it.
		prefs.edit().putLong("backup.last", now - 25 * hour).commit();
		update(c);
		assertTrue(new String(Files.readAllBytes(BACKUP.toPath())).contains("http://bob.example/feed.xml"));
		// The pass also records the backup time, at or after the test's now.
		assertTrue(prefs.getLong("backup.last", 0) >= now);
	}

	static void update(Context c) {
		// Starts one update pass; the test relies on that pass also running the automatic backup
		// when it is due.
		c.startService(new Intent(c, UpdateFeedsService.class).setAction("com.mypod.intent.INTENT_START_UPDATE"));
		Host.deliver();
	}
}

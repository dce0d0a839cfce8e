/*
 * Drives the downloaded-files screen under Robolectric. start() stores four downloaded episodes
 * and writes empty files for three of them. It then opens the screen the way a user would, through
 * the home screen's Files row. Each test reads the rows back through shown(), which runs the main
 * looper first so that pending list changes are drawn. Tests act through row icons, the menu and
 * dialog rows that click() finds. Results are checked against the stored flags, the files on disk
 * and the app's shared preferences.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalneno.mypod.R;

/** Job 19: the downloaded-files screen, reached from the home screen's Files row. */
@RunWith(Host.Runner.class)
public class FilesTest {

	/**
	 * The database the episodes are written to and read back from; tests fetch rows by the ids
	 * kept in files.
	 */
	FeedsDbAdapter db;
	FileDb[] files = new FileDb[4];
	SelectFileActivity act;
	ListView list;

	/** Four downloaded episodes as DownloadService stores them; the fourth one's file is gone. */
	@Before
	public void start() throws Exception {
		// Must run before any screen is built, because it mounts storage and registers the service
		// binders that the home and files screens bind to.
		Host.services();
		db = new FeedsDbAdapter(RuntimeEnvironment.getApplication()).open();
		String[] titles = { "Alpha talk", "Beta news", "Gamma talk", "Lost talk" };
		for (int i = 0; i < 4; i++) {
			FileDb f = new FileDb();
			f.title = titles[i];
			f.name = "ep" + i + ".mp3";
			f.remoteUrl = "http://podcasts.example/" + f.name;
			f.type = "audio/mpeg";
			f.path = new File(Globals.DL_LOCATION, "nofeed/" + f.name).getAbsolutePath();
			f.downloadDate = new Date();
			f.setFlag(new FlagValue(1, true));
			// Only the first three paths get an empty file on disk, so the fourth episode is
			// stored while its file never exists.
			if (i < 3) {
				new File(f.path).getParentFile().mkdirs();
				new FileOutputStream(f.path).close();
			}
			files[i] = f;
			// Tests later look rows up by files[i].id, so the same objects handed to the database
			// are kept here.
			db.createOrUpdateFile(f);
		}
		Activity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		// The click only queues an intent; the shadow returns it, so the files screen starts with
		// exactly what the home screen sent.
		home.findViewById(R.id.wel_files_ctnr).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		act = Robolectric.buildActivity(SelectFileActivity.class, i).setup().get();
		Host.deliver();
		list = (ListView) act.findViewById(R.id.sel_file_list);
	}

	/**
	 * Joins the title of every laid-out row, each followed by ";". Three rows give "Alpha
	 * talk;Beta news;Gamma talk;", and an empty list gives "".
	 */
	String shown() {
		shadowOf(Looper.getMainLooper()).idle();
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++)
			s += ((TextView) list.getChildAt(i).findViewById(R.id.sel_file_title)).getText() + ";";
		return s;
	}

	@Test
	public void listShowsFiles() {
		assertEquals("Alpha talk;Beta news;Gamma talk;", shown());
		// Opening the screen set flag 4 on the stored episode whose file is missing, and that
		// episode is not listed.
		assertTrue(db.fetchFile(files[3].id).getFlag(4));
	}

	@Test
	public void filterNarrows() {
		((EditText) act.findViewById(R.id.srch_input)).setText("TALK");
		// Matching ignores case: "TALK" keeps both titles that contain "talk", while the missing
		// episode stays hidden.
		assertEquals("Alpha talk;Gamma talk;", shown());
	}

	@Test
	public void markListenedAndDelete() {
		// Rows exist only after layout, so shown() runs before getChildAt.
		shown();
		// Tapping the icons of rows 0 and 2 selects Alpha and Gamma, so only those two get flag 8
		// once Mark Listened is chosen.
		list.getChildAt(0).findViewById(R.id.sel_file_icon).performClick();
		list.getChildAt(2).findViewById(R.id.sel_file_icon).performClick();
		shadowOf(act).clickMenuItem(19);
		click("Mark Listened");
		assertTrue(db.fetchFile(files[0].id).getFlag(8));
		assertFalse(db.fetchFile(files[1].id).getFlag(8));
		assertTrue(db.fetchFile(files[2].id).getFlag(8));

		shown();
		// Row 1 is Beta. Tapping it opens its preview, whose options image leads to the dialog
		// that offers Delete.
		list.getChildAt(1).performClick();
		act.findViewById(R.id.preview_opt_img).performClick();
		click("Delete");
		assertFalse(new File(files[1].path).exists());
		assertTrue(db.fetchFile(files[1].id).getFlag(4));
		assertEquals("Alpha talk;Gamma talk;", shown());
	}

	@Test
	public void addToPlaylist() {
		shown();
		list.getChildAt(2).performClick();
		act.findViewById(R.id.preview_add_img).performClick();
		// The playlist preference holds ids, each followed by a comma, so one added file gives its
		// id and ",".
		assertEquals(files[2].id + ",", act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).getString("playlist.fg", ""));
	}

	/** Playing a file before the player service has connected still opens the player. */
	@Test
	public void playBeforePlayerServiceConnects() {
		// the player service's connection hasn't arrived: a fresh files screen whose bind stays pending
		shadowOf(act.getApplication()).declareComponentUnbindable(new ComponentName(act, MediaPlayerService.class));
		act = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
		list = (ListView) act.findViewById(R.id.sel_file_list);
		// Checks the precondition: with the bind left pending, no service reference has been set.
		assertNull(act.mpService);
		shown();
		list.getChildAt(0).performClick();
		act.findViewById(R.id.preview_opt_img).performClick();
		click("Play in foreground");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("com.mypod.intent.PLAY", i.getAction());
	}

	/** Clicks the row of the showing dialog that carries this text. */
	void click(String text) {
		// Idling first lets a just-requested dialog appear. The text is searched in the latest
		// dialog, and the grandparent of its view, the clickable row, is clicked. If no view
		// carries the text, row is null and the call throws NullPointerException.
		shadowOf(Looper.getMainLooper()).idle();
		View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		((View) row.getParent().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first in child order and returns the first TextView whose text equals the
	 * string exactly, or null.
	 */
	View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}

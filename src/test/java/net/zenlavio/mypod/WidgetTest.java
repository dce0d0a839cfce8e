/*
 * Tests the home-screen widget under Robolectric. The Launcher shadow makes a provider-wide update
 * reach each widget, and setup starts MediaPlayerService playing one of two stored episodes in the
 * foreground. Tests create a widget and run every service start with deliver(), so the widget's
 * UpdateService renders its views. They then read those views or click their buttons and check the
 * player beans.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.util.MediaPlayerWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zalneno.mypod.R;

/** Job 25: the home-screen widget shows the players and its buttons drive MediaPlayerService. */
@RunWith(Host.Runner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {

	/** The launcher's part, which Robolectric leaves out: an update for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's AppWidgetManager, so the Launcher override of updateAppWidget is the one
	 * that runs.
	 */
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * The widget's UpdateService; deliver() sends its start intents here rather than to
	 * Host.services.
	 */
	ServiceController<MyPODWidget.UpdateService> update;
	MediaPlayerService mps;
	FileDb a, b;

	@Before
	public void play() throws Exception {
		Host.services();
		mps = Host.service(MediaPlayerService.class);
		update = Robolectric.buildService(MyPODWidget.UpdateService.class).create();
		// a starts at position 2500 and b at position 0.
		a = file(app, "Episode one", 2500);
		b = file(app, "Episode two", 0);
		// The foreground playlist is stored as ids joined by commas with a trailing comma: b
		// first, then a.
		app.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).edit().putString("playlist.fg", b.id + "," + a.id + ",").commit();
		// Episode one is playing on the foreground track before every test.
		play(a, "foreground");
	}

	void play(FileDb f, String track) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("file", f);
		bundle.putString("source", "local");
		// The track string picks the player: tests pass foreground or background and then read
		// getMFGPlayerBean or getMBGPlayerBean.
		bundle.putString("track", track);
		app.startService(new Intent(app, MediaPlayerService.class).setAction("com.mypod.intent.PLAY").putExtra("com.mypod.intent.PLAY", bundle));
		deliver();
	}

	/** A downloaded file of ten bytes in the database, which the framework's media player can play. */
	static FileDb file(Context app, String title, int position) throws Exception {
		File f = new File(app.getFilesDir(), title);
		try (FileOutputStream os = new FileOutputStream(f)) { os.write("0123456789".getBytes()); }
		// Registers a 400000 ms duration and no preparation delay for this path, because
		// ShadowMediaPlayer needs media info for a data source before the player can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(400000, 0));
		FileDb d = new FileDb();
		d.title = title;
		d.path = f.getPath();
		d.remoteUrl = "http://podcasts.example/" + position + ".mp3";
		d.position = position;
		d.flags = FileDb.FLAG_MASK_DOWNLOADED;
		FeedsDbAdapter db = new FeedsDbAdapter(app);
		db.open();
		// Tests read d.id after this call, both in the playlist and in web server requests.
		db.createOrUpdateFile(d);
		db.close();
		return d;
	}

	/** Delivers the started services' intents, the widget's UpdateService included, until none is left. */
	void deliver() {
		do {
			// Each pending start goes to the controller for its class, either the widget's update
			// service or Host's map, and startCommand(0, 0) runs onStartCommand with that intent.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
				(i.getComponent().getClassName().equals(MyPODWidget.UpdateService.class.getName()) ? update
						: Host.services.get(i.getComponent().getClassName())).withIntent(i).startCommand(0, 0);
			// 400 ms of main-looper time lets posted work and player callbacks run. The loop
			// repeats while that work has started more services.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	View widget(boolean bg) {
		// The preference is written before the widget is created, because the layout the update
		// picks is expected to follow it.
		app.getSharedPreferences("com.mypod.intent.PREFERENCES", 0).edit().putBoolean("player.bg.enabled", bg).commit();
		// Adds a widget for this provider; deliver() runs the updates it triggers, and getViewFor
		// returns the views last applied to it.
		int id = widgets.createWidget(MyPODWidget.class, R.layout.widget_single);
		deliver();
		return widgets.getViewFor(id);
	}

	@Test
	public void updateShowsTitleAndPosition() {
		View w = widget(false);
		assertEquals("Episode one", ((TextView) w.findViewById(R.id.wid_fg_text)).getText().toString());
		assertEquals(25, ((ProgressBar) w.findViewById(R.id.wid_fg_progress)).getProgress());
	}

	@Test
	public void bgEnabledSwitchesLayout() {
		// With bg disabled, the layout has no background text view at all.
		assertNull(widget(false).findViewById(R.id.wid_bg_text));
		play(b, "background");
		View w = widget(true);
		assertEquals("Episode two", ((TextView) w.findViewById(R.id.wid_bg_text)).getText().toString());
		int pos = mps.getMBGPlayerBean().getPosition();
		click(w, R.id.wid_butt_skipf_b);
		assertTrue(mps.getMBGPlayerBean().getPosition() > pos);
	}

	@Test
	public void buttonsDriveThePlayer() {
		MediaPlayerWrapper fg = mps.getMFGPlayerBean();
		View w = widget(false);
		// After setup a is playing, so the first press pauses and the second resumes.
		click(w, R.id.wid_butt_play);
		assertFalse(fg.isPlaying());
		click(w, R.id.wid_butt_play);
		assertTrue(fg.isPlaying());
		int pos = fg.getPosition();
		click(w, R.id.wid_butt_sskipf_f);
		assertTrue(fg.getPosition() > pos);
		pos = fg.getPosition();
		click(w, R.id.wid_butt_sskipb_f);
		assertTrue(fg.getPosition() < pos);
		// The playlist stored in setUp holds b then a; next from Episode one is expected to give
		// Episode two, and previous to bring Episode one back.
		click(w, R.id.wid_butt_snext_f);
		assertEquals("Episode two", fg.file.title);
		click(w, R.id.wid_butt_sprev_f);
		assertEquals("Episode one", fg.file.title);
		// These two only start activities, so no deliver() is needed; the shadow application
		// records the starts.
		w.findViewById(R.id.wid_butt_spl_f).performClick();
		assertEquals(PlayListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		w.findViewById(R.id.wid_fg_text).performClick();
		assertEquals(MediaPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stickyRestartAsksForData() {
		// Android passes a null intent when it restarts a sticky service, so this call acts out
		// that restart.
		update.get().onStartCommand(null, 0, 1);
		assertEquals("com.mypod.intent.INTENT_ACT_WID_WRITEDATA", shadowOf(app).getNextStartedService().getAction());
	}

	void click(View w, int button) {
		// deliver() runs after each click so the service has handled the button before the
		// asserts.
		w.findViewById(button).performClick();
		deliver();
	}
}

/*
 * Playback tests for MediaPlayerService, its screens and the playlist, run with media known only
 * to ShadowMediaPlayer. file creates an empty file on disk, registers it with ShadowMediaPlayer as
 * 100 s long and stores it in the database, so the service can open it and load can read back what
 * the service saved. home builds the home screen, after which Host.service returns the running
 * player service; Host.deliver and idle push queued work and the main looper's clock forward.
 * Playlists live in the shared preferences returned by prefs, as ids each followed by a comma
 * under keys such as "playlist.fg". Stored positions are kept in units of 10 ms, so 30 s is stored
 * as 3000.
 */
package net.zenlavio.mypod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.util.MediaUtil;
import net.zenlavio.mypod.view.StartStreamDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.zalneno.mypod.R;

@RunWith(Host.Runner.class)
public class PlayTest {

	/** A downloaded file of 100 s: in the DB, on disk, and known to the media player. */
	static FileDb file(String name) throws Exception {
		// Files go under GlobalsParent.DL_LOCATION/feed, and the folder is created first; the file
		// stays empty because its length comes from the media info registered next.
		File f = new File(GlobalsParent.DL_LOCATION + "/feed/" + name);
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		// MediaInfo(100000, 0) gives a duration of 100000 ms, that is 100 s, and no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
		FileDb fd = new FileDb();
		fd.title = name;
		fd.name = name;
		fd.path = f.getPath();
		fd.remoteUrl = "http://feed.example/" + name;
		fd.flags = 1;
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Tests read fd.id after this call to reload the record with load.
		db.createOrUpdateFile(fd);
		db.close();
		return fd;
	}

	/**
	 * A fresh adapter reads the row by id, so values reflect what was written to the database
	 * rather than the caller's in-memory object.
	 */
	static FileDb load(long id) {
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		FileDb f = db.fetchFile(id);
		db.close();
		return f;
	}

	/** A PLAY intent for the foreground player, as the files and episode screens build it. */
	static Intent playIntent(Class<?> cls, FileDb f, String source) {
		// The bundle under the action name holds source, file and track; "foreground" selects the
		// foreground player.
		Bundle b = new Bundle();
		b.putString("source", source);
		b.putParcelable("file", f);
		b.putString("track", "foreground");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra("com.mypod.intent.PLAY", b);
		i.setAction("com.mypod.intent.PLAY");
		return i;
	}

	static MediaPlayerActivity play(FileDb f) {
		MediaPlayerActivity a = Robolectric.buildActivity(MediaPlayerActivity.class, playIntent(MediaPlayerActivity.class, f, "local")).setup().get();
		// Host.deliver runs after setup so callers see the effect of the PLAY request.
		Host.deliver();
		return a;
	}

	/** The home screen, which starts the player service. */
	static WelcomeActivity home() {
		Host.services();
		WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.deliver();
		return home;
	}

	static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
	}

	static void idle(int sec) {
		// idleFor advances the main looper's clock by sec seconds and runs tasks due in that span,
		// which is how playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
	}

	@Test
	public void playPauseResumeNext() throws Exception {
		FileDb a = file("a.mp3"), b = file("b.mp3");
		// Only b is in the playlist, so when a ends b plays next.
		prefs().edit().putString("playlist.fg", b.id + ",").commit();
		WelcomeActivity home = home();
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		home.findViewById(R.id.wel_files_ctnr).performClick();
		SelectFileActivity files = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Host.deliver();
		FeedsTest.row(files, R.id.sel_file_list, "a.mp3").performClick();
		files.findViewById(R.id.preview_opt_img).performClick();
		// FilesTest.click picks "Play in foreground" from the preview options.
		new FilesTest().click("Play in foreground");
		MediaPlayerActivity act = Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
		Host.deliver();
		assertTrue(mps.mFGPlayerBean.isPlaying());
		idle(30);
		act.mpvoForeground.mView.findViewById(R.id.mp_pause).performClick();
		// 30 s of play is 30000 ms, stored as 3000; 3000 / 100 gives 30.
		assertEquals(30, load(a.id).position / 100);

		play(load(a.id));
		// getPosition is in milliseconds: reopening a resumes at 30000 ms.
		assertEquals(30, mps.mFGPlayerBean.getPosition() / 1000);
		// a is 100 s long and resumed at 30 s, so 71 s more takes it past its end, and the
		// playlist moves on to b.
		idle(71);
		assertEquals(b.id, mps.mFGPlayerBean.file.id);
		assertTrue(mps.mFGPlayerBean.isPlaying());
		// a playback error flags the file and drops it from the playlist
		shadowOf(mps.mFGPlayerBean.mPlayer).invokeErrorListener(1, 2);
		assertTrue(load(b.id).getFlag(256));
		assertEquals("", prefs().getString("playlist.fg", null));
	}

	/** A skip that the player refuses leaves the player's other buttons working. */
	@Test
	public void refusedSkipKeepsPauseWorking() throws Exception {
		FileDb a = file("a.mp3");
		home();
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		mps.playMediaOnTrack(a, "local", "foreground");
		MediaPlayerActivity act = Robolectric.buildActivity(MediaPlayerActivity.class, new Intent("com.mypod.intent.INTENT_CONTINUE")).setup().get();
		Host.deliver();
		// a player that refuses the seek, as a device's does in its error state
		mps.mFGPlayerBean.mPlayer = new MediaPlayer() {
			public void seekTo(int msec) { throw new IllegalStateException("seekTo in error state"); }
		};
		mps.mFGPlayerBean.mPlayer.setDataSource(a.path);
		act.mpvoForeground.mView.findViewById(R.id.mp_skipf).performClick();
		act.mpvoForeground.mView.findViewById(R.id.mp_pause).performClick();
		assertTrue(mps.mFGPlayerBean.isPaused());
	}

	@Test
	public void streamServedUrl() throws Exception {
		String url = Host.serve("/ep.mp3", "audio");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(100000, 0));
		WelcomeActivity home = home();
		FileDb f = new FileDb();
		f.remoteUrl = url;
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		// The intent targets the service with source "stream"; the loop below waits in real time,
		// up to 100 polls of 100 ms (about 10 s), for the dialog's handoff to start the service.
		new StartStreamDialog(mps, home).start(playIntent(MediaPlayerService.class, f, "stream"));
		// the dialog buffers for 3 s before it hands the stream to the service
		for (int n = 0; n < 100 && shadowOf(home.getApplication()).peekNextStartedService() == null; n++)
			Thread.sleep(100);
		Host.deliver();
		assertTrue(mps.mFGPlayerBean.isPlaying());
		assertEquals(url, mps.mFGPlayerBean.file.remoteUrl);
		assertEquals("stream", mps.mFGPlayerBean.source);
	}

	@Test
	public void videoOpensInMovie() throws Exception {
		FileDb a = file("a.mp3"), v = file("v.mp4");
		WelcomeActivity home = home();
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		mps.playMediaOnTrack(a, "local", "foreground");
		// 4000 units is 40000 ms, the point the video must open at once prepared.
		v.position = 4000;
		assertTrue(MediaUtil.playVideo(v, mps, home));
		// Starting the video pauses the foreground audio.
		assertFalse(mps.mFGPlayerBean.isPlaying());
		Intent i = shadowOf(home).getNextStartedActivity();
		ActivityController<MovieActivity> c = Robolectric.buildActivity(MovieActivity.class, i).setup();
		VideoView vv = c.get().findViewById(R.id.mv_sv);
		assertEquals("file://" + v.path, shadowOf(vv).getVideoURIString());
		shadowOf(vv).setDuration(100000);
		// Calling the prepared listener directly runs the movie screen's seek to the stored
		// position.
		shadowOf(vv).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(40000, vv.getCurrentPosition());
		vv.seekTo(60000);
		// Pausing the screen writes 60000 ms as 6000 and sets flag 8 on the record.
		c.pause();
		FileDb saved = load(v.id);
		assertEquals(6000, saved.position);
		assertTrue(saved.getFlag(8));
	}

	/** Leaving the movie screen before the video is prepared keeps the stored resume point. */
	@Test
	public void movieLeftBeforePreparedKeepsPosition() throws Exception {
		FileDb v = file("v.mp4");
		v.position = 4000;
		FeedsDbAdapter db = new FeedsDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createOrUpdateFile(v);
		// The 4000 is stored before the video starts, and the record must still hold it after the
		// screen pauses without being prepared.
		db.close();
		WelcomeActivity home = home();
		MediaUtil.playVideo(v, Host.service(MediaPlayerService.class), home);
		Robolectric.buildActivity(MovieActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause();
		assertEquals(4000, load(v.id).position);
	}

	/** A restarted player service reloads both players' files. */
	@Test
	public void restartRestoresBothPlayers() throws Exception {
		FileDb a = file("a.mp3"), b = file("b.mp3");
		// The background player is enabled so the service accepts the "background" track.
		prefs().edit().putBoolean("player.bg.enabled", true).commit();
		home();
		MediaPlayerService mps = Host.service(MediaPlayerService.class);
		mps.playMediaOnTrack(a, "local", "foreground");
		mps.playMediaOnTrack(b, "local", "background");
		Host.services();
		MediaPlayerService again = Host.service(MediaPlayerService.class);
		// The background file is restored asynchronously, so the test waits for it before checking
		// both players.
		Host.waitFor(() -> again.mBGPlayerBean.file != null);
		assertEquals(a.id, again.mFGPlayerBean.file.id);
		assertEquals(b.id, again.mBGPlayerBean.file.id);
	}

	@Test
	public void playlistMovesAndRemoves() throws Exception {
		FileDb a = file("a.mp3"), b = file("b.mp3"), c = file("c.mp3");
		SharedPreferences prefs = prefs();
		// Three ids in order a, b, c, each followed by a comma.
		prefs.edit().putString("playlist.fg", a.id + "," + b.id + "," + c.id + ",").commit();
		WelcomeActivity home = home();
		home.findViewById(R.id.wel_playlist_ctnr).performClick();
		PlayListActivity pl = Robolectric.buildActivity(PlayListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = pl.findViewById(R.id.pv_list);
		assertEquals(3, list.getCount());
		// Moving row 0 down swaps a and b; removing row 2 then drops c, leaving "b,a," and two
		// rows.
		row(list, 0, R.id.pv_down);
		assertEquals(b.id + "," + a.id + "," + c.id + ",", prefs.getString("playlist.fg", ""));
		row(list, 2, R.id.pv_remove);
		assertEquals(b.id + "," + a.id + ",", prefs.getString("playlist.fg", ""));
		assertEquals(2, list.getCount());
	}

	/** Selects a playlist row and clicks one of its buttons. */
	static void row(ListView list, int pos, int button) {
		// getView builds a new row view for pos; it is selected through performItemClick before
		// its button is clicked.
		View v = list.getAdapter().getView(pos, null, list);
		list.performItemClick(v, pos, pos);
		v.findViewById(button).performClick();
	}
}

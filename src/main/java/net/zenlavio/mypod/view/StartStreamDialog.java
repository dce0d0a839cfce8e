/*
 * Shows a progress dialog while a playback intent starts the media service, then runs
 * afterStartListener. start reads the PLAY bundle, chooses the foreground or background player,
 * shows the dialog, starts the 500 ms updater and executes startTask. startTask waits, sets state
 * to 4 and starts the service on a background thread. The updater reads the shared state field to
 * choose its status text. Completion or cancel stops the updater and dismisses the dialog, and the
 * Play button jumps to MediaPlayerActivity instead of waiting.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.MediaPlayerActivity;
import net.zenlavio.mypod.MediaPlayerService;
import net.zenlavio.mypod.util.MediaPlayerWrapper;

import org.zalneno.mypod.R;

public class StartStreamDialog extends Dialog {
	
	private Intent intent;
	public Runnable afterStartListener = null;
	public static final int DIALOG_START_STREAM = 20;
	ProgressBar p;
	TextView statusText;
	TextView fileText;
	Button cancelBut;
	Button playBut;
	MediaPlayerService mps;
	Activity act;
	FileDb f = new FileDb();
	/**
	 * true selects the foreground player; start sets it from the bundle's "track" value.
	 */
	boolean fg=true;
	Handler updateHandler = new Handler();  
	/**
	 * Written by startTask's background thread and read by the updater on the UI thread; -1 shows
	 * "Starting ...".
	 */
	int state = -1;
	private MediaPlayerWrapper player;

	AsyncTask<Intent, Integer, String> startTask = new AsyncTask<Intent, Integer, String> () {

		@Override
		protected String doInBackground(Intent... i) {
			Intent intent = i[0];
			// fg was set in start before execute and picks which of the service's two players is
			// polled.
			player = fg ? mps.getMFGPlayerBean() : mps.getMBGPlayerBean();
			try {
				Thread.sleep(1000);
				// Timing only: the status shows "Starting ..." for one second, then "Buffering
				// ..." for two more before the service is started.
				state = 4;
				Thread.sleep(2000);
				act.startService(intent);
				// Polls while the state is 1 or 5, copying each reading into state for the
				// updater.
				while (state == 1 || state == 5) {
					state = player.getState();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			cancel(true);
			player.stop();
			updateHandler.removeCallbacks(updater);				
			dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			// Removing the callback stops the updater from reposting itself after the dialog
			// closes.
			dismiss();
			updateHandler.removeCallbacks(updater);
			if (afterStartListener != null) afterStartListener.run(); 
		}

		@Override
		protected void onPreExecute() {
		}
		
	};
	
	public StartStreamDialog(MediaPlayerService mps, Activity act) {
		super(act);
		if (mps != null) {
			this.mps = mps;
			this.act = act;
		}
	}
	
	public void start(Intent i) {
		intent = i;
		Bundle b  = intent.getBundleExtra("com.mypod.intent.PLAY");
		if (b != null) {
			// The bundle must contain "track"; any value other than "background" selects the
			// foreground player.
			fg = !b.getString("track").equals("background");
			f = (FileDb)b.getParcelable("file");
			// show() runs onCreate first, so p and statusText exist before the posted updater
			// touches them.
			show();
			updateHandler.post(updater);
			// An AsyncTask executes only once, so a second start on the same dialog throws
			// IllegalStateException.
			startTask.execute(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_stream);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.butt_stream_off_32);
		setTitle("Starting Stream");
		p = (ProgressBar)findViewById(R.id.ds_progress);
		statusText = (TextView)findViewById(R.id.ds_status_txt);
		fileText = (TextView)findViewById(R.id.ds_file_title);
		cancelBut = (Button)findViewById(R.id.ds_cancel_but);
		cancelBut.setOnClickListener(cancelClickListener);
		playBut = (Button)findViewById(R.id.ds_player_but);
		playBut.setOnClickListener(playClickListener);
		fileText.setText(f.getTitle());
	}

	// refreshes the status text every 500ms while the stream starts
	Runnable updater = new Runnable() {
		public void run() {
			p.setVisibility(View.VISIBLE);
			// States other than -1, 4, 1 and 5 leave the previous text in place.
			switch (state) {
				case -1:
					statusText.setText("Starting ...");
					break;
				case 4:
					statusText.setText("Buffering ...");
					break;
				case 1:
					statusText.setText("Playing ...");
					break;
				case 5:
					statusText.setText("Error ...");
					break;
			}
			// Reposts itself, so it repeats every 500 ms until removeCallbacks is called.
			updateHandler.postDelayed(updater, 500);
		}
	};
	
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Cancelling leads to onCancelled on the UI thread, which does the teardown.
			startTask.cancel(true);
		}
	};
	
	View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			dismiss();
			updateHandler.removeCallbacks(updater);
			Intent itemintent = new Intent(act, MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			// The reorder and single-top flags bring an existing MediaPlayerActivity to the front
			// instead of stacking a new one.
			itemintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			act.startActivity(itemintent);
		}
	};
}

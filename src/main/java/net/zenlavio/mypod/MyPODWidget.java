/*
 * Drives a home-screen widget that shows a foreground player and, when enabled, a background
 * player, all from values kept in shared preferences. A widget update starts UpdateService with no
 * action, and the service asks MediaPlayerService to write the current widget data. When
 * UpdateService is started with the widget-update action, buildUpdate reads those preferences into
 * RemoteViews and wires the buttons to MediaPlayerService actions. The service then pushes the
 * views to every instance of this provider.
 */
package net.zenlavio.mypod;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import org.zalneno.mypod.R;

public class MyPODWidget extends AppWidgetProvider {
	/**
	 * The given widget ids are not used; the service later updates all instances through one
	 * ComponentName.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateService.class));	
	}

	public static class UpdateService extends Service {
		@Override
		public void onStart(Intent intent, int startId) {
			// A restarted service can receive a null intent, and here that falls through to the
			// data-request branch rather than failing.
			String action = intent != null ? intent.getAction() : null;
			if ("com.mypod.intent.INTENT_ACT_WID_UPDATE".equals(action)) {
				RemoteViews updateViews = buildUpdate(UpdateService.this);
				if (updateViews != null) {
					try {
						// Updating by ComponentName replaces the views of every placed widget of
						// this provider at once.
						ComponentName thisWidget = new ComponentName(UpdateService.this, MyPODWidget.class);
						if (thisWidget != null) {
							AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
							if (manager != null && updateViews != null) {
								manager.updateAppWidget(thisWidget, updateViews);
							}
						}
					} catch (Exception e) {
					}
				}
			} else {
				// ask the player service to write the current widget data
				Intent smps = new Intent(this, MediaPlayerService.class);
				smps.setAction("com.mypod.intent.INTENT_ACT_WID_WRITEDATA");
				startService(smps);
			}
		}

		/**
		 * Picks a layout from the background-player flag, fills titles, progress and the play
		 * button image, then attaches click intents. Any exception is swallowed, so a partly
		 * filled view set is still returned.
		 */
		public RemoteViews buildUpdate(Context context) {
			SharedPreferences settings = context.getSharedPreferences("com.mypod.intent.PREFERENCES", MODE_PRIVATE);
			boolean bgEnabled = settings.getBoolean("player.bg.enabled", false);
			// The background text, progress and button ids are only set under this same flag, so
			// the single layout is never asked for them.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), bgEnabled ? R.layout.widget_dual : R.layout.widget_single);

			try {
				updateViews.setTextViewText(R.id.wid_fg_text, settings.getString("widget.fg.title", "No media"));
				// With a maximum of 100 the stored position acts as a percentage, so a stored 25
				// fills a quarter of the bar, and a missing key shows 0.
				updateViews.setProgressBar(R.id.wid_fg_progress, 100, settings.getInt("widget.fg.pos", 0), false);
				if (bgEnabled) {
					updateViews.setTextViewText(R.id.wid_bg_text, settings.getString("widget.bg.title", "No media"));
					updateViews.setProgressBar(R.id.wid_bg_progress, 100, settings.getInt("widget.bg.pos", 0), false);
				}
				
				// A missing key counts as true, which shows the play image.
				if (settings.getBoolean("widget.playing", true)) {
					updateViews.setImageViewResource(R.id.wid_butt_play, R.drawable.butt_play_wid);
				} else {
					updateViews.setImageViewResource(R.id.wid_butt_play, R.drawable.butt_pause_wid);	
				}
				
				Intent launchIntent = new Intent(context, MediaPlayerActivity.class);
		        launchIntent.setAction("com.mypod.intent.INTENT_CONTINUE");
		        // One launch PendingIntent is shared by the container and the title, so tapping
		        // either opens the player activity with the continue action.
		        PendingIntent pendinglaunchIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		        
		        Intent ppIntent = new Intent(context, MediaPlayerService.class);
				ppIntent.setAction("com.mypod.intent.INTENT_ACT_WID_PAUSEPLAY");
				// Every service PendingIntent here uses request code 0 and differs only by action.
				// PendingIntent matching compares actions, so each button keeps its own intent.
				PendingIntent pendingppIntent = PendingIntent.getService(context, 0, ppIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.wid_butt_play, pendingppIntent);
		        updateViews.setOnClickPendingIntent(R.id.wid_ctnr_f, pendinglaunchIntent);
				updateViews.setOnClickPendingIntent(R.id.wid_fg_text, pendinglaunchIntent);
				
				// The dual layout gets only a skip-forward button per player. The single layout
				// instead gets skip back, previous, next, skip forward and a playlist button.
				if (bgEnabled) {
					Intent skipfFgIntent = new Intent(context, MediaPlayerService.class);
			        skipfFgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_SKIPF_FG");
			        PendingIntent pendingskipfFgIntent = PendingIntent.getService(context, 0, skipfFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_skipf_f, pendingskipfFgIntent);
			        
			        Intent skipfBgIntent = new Intent(context, MediaPlayerService.class);
			        skipfBgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_SKIPF_BG");
			        PendingIntent pendingskipfBgIntent = PendingIntent.getService(context, 0, skipfBgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_skipf_b, pendingskipfBgIntent);
			        
			        updateViews.setOnClickPendingIntent(R.id.wid_ctnr_b, pendinglaunchIntent);
					updateViews.setOnClickPendingIntent(R.id.wid_bg_text, pendinglaunchIntent);
				} else {
					Intent skipbFgIntent = new Intent(context, MediaPlayerService.class);
			        skipbFgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_SKIPB_FG");
			        PendingIntent pendingskipbFgIntent = PendingIntent.getService(context, 0, skipbFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_sskipb_f, pendingskipbFgIntent);
			        
			        Intent prevFgIntent = new Intent(context, MediaPlayerService.class);
			        prevFgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_PREV_FG");
			        PendingIntent pendingprevFgIntent = PendingIntent.getService(context, 0, prevFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_sprev_f, pendingprevFgIntent);
			        
			        Intent nextbFgIntent = new Intent(context, MediaPlayerService.class);
			        nextbFgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_NEXT_FG");
			        PendingIntent pendingnextbFgIntent = PendingIntent.getService(context, 0, nextbFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_snext_f, pendingnextbFgIntent);
			        
			        Intent skipfFgIntent = new Intent(context, MediaPlayerService.class);
			        skipfFgIntent.setAction("com.mypod.intent.INTENT_ACT_WID_SKIPF_FG");
			        PendingIntent pendingskipfFgIntent = PendingIntent.getService(context, 0, skipfFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_sskipf_f, pendingskipfFgIntent);
			        
			        // The playlist intent has no action and opens PlayListActivity directly.
			        Intent plFgIntent = new Intent(context, PlayListActivity.class);
			        PendingIntent pendingplFgIntent = PendingIntent.getActivity(context, 0, plFgIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.wid_butt_spl_f, pendingplFgIntent);
				}		     
			} catch (Exception e) {
			}
			return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Null means clients cannot bind, so the service is only started through intents.
			return null;
		}
	}
}

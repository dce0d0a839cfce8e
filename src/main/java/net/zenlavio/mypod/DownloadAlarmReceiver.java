/*
 * Schedules a repeating wake-up alarm whose broadcast reaches this receiver, which then starts
 * DownloadService with a download-alarm action and a stopAfter flag.
 */
package net.zenlavio.mypod;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class DownloadAlarmReceiver extends BroadcastReceiver {

    /**
     * Repeat interval in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final int INTERVAL_ALARM = 1000 * 60 * 5;  //5 minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, DownloadService.class);
        i.setAction("com.mypod.intent.INTENT_DOWNLOAD_ALARM");
        i.putExtra("stopAfter", true);

        context.startService(i);
        Log.e("MyPOD", "Download alarm triggered:" + new Date());
    }

    public static void setAlarm(Context act) {
        Intent intent = new Intent(act, DownloadAlarmReceiver.class);
        //TODO what about non-receivers with another service intent filter?
        PendingIntent pendingIntent = PendingIntent.getBroadcast(act, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now, and RTC_WAKEUP wakes the device; inexact repeating lets the
        // system batch deliveries, so gaps may drift from five minutes.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL_ALARM, pendingIntent);
    }

    void cancalAlarm(Context act) {
        Intent intent = new Intent(act, DownloadAlarmReceiver.class);
        // Must match setAlarm's request code and intent, or cancel finds no alarm to remove.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(act, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}

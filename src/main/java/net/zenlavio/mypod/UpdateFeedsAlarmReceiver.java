/*
 * Runs feed updates on a repeating alarm. setAlarm schedules an inexact repeating wakeup broadcast
 * back to this receiver, and cancelAlarm removes it. On each broadcast, onReceive starts the
 * update service only when the stored power and wifi conditions are met.
 */
package net.zenlavio.mypod;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import net.zenlavio.mypod.util.ConnectivityUtil;

public class UpdateFeedsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("com.mypod.intent.PREFERENCES",
            Context.MODE_PRIVATE );
        boolean isPwrOnly = prefs.getBoolean("upd.auto.pwr", true);
        boolean hasPower = BatteryInfoReceiver.getPowerConnected(prefs);
        boolean isWifiOnly = prefs.getBoolean("upd.auto.wifi", true);
        boolean hasWifi = ConnectivityUtil.isWifiAvailable(context);

        // Each condition blocks only when it is enabled and unmet. Example: with wifi-only on and
        // no wifi the update is skipped, while with power-only off and no power it still runs.
        // Both preferences default to true.
        if (!(isPwrOnly && ! hasPower) && !(isWifiOnly && ! hasWifi)) {
            Intent serviceIntent = new Intent(context, UpdateFeedsService.class );
            serviceIntent.setAction("com.mypod.intent.INTENT_START_UPDATE");
            serviceIntent.putExtra("stopAfter", true);
            context.startService(serviceIntent);
            Log.e("MyPOD", "Update alarm triggered:"+new Date());

        }
    }

    private static final int INTERVAL_ALARM = 1800000; //30 minutes

    public static void setAlarm(Context context) {
        Intent intent = new Intent(context, UpdateFeedsAlarmReceiver.class);
        // Request code 2 and an identical intent are used here and in cancelAlarm, so cancelAlarm
        // builds a matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is due now, then roughly every 30 minutes. The inexact timing lets the
        // system batch alarms.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                                            INTERVAL_ALARM, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, UpdateFeedsAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}

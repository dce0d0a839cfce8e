/*
 * Sets the feed update alarm when the upd.auto preference is on, which is the default. It then
 * starts UpdateFeedsService with the battery-changed action and sets the download alarm. Any
 * exception is dropped without a log.
 */
package net.zenlavio.mypod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences settings = context.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
            boolean upAuto = settings.getBoolean("upd.auto", true);
            if (upAuto) {
                UpdateFeedsAlarmReceiver.setAlarm(context);

            }
            Intent bintent = new Intent(context, UpdateFeedsService.class);
            bintent.setAction(Intent.ACTION_BATTERY_CHANGED);
            context.startService(bintent);
            DownloadAlarmReceiver.setAlarm(context);
        } catch (Exception e) {
        }
    }
}

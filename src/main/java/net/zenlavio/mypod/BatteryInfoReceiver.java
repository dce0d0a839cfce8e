/*
 * Keeps the battery state in the shared preference file, so other code can check whether the
 * device is on power without waiting for a broadcast. onReceive writes battery.charging for three
 * actions, and battery.level only for battery-changed broadcasts. getPowerConnected reads the
 * charging value back.
 */
package net.zenlavio.mypod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryInfoReceiver extends BroadcastReceiver {

    /**
     * Compared against the incoming action; these are the platform's power-connected and
     * power-disconnected broadcast strings.
     */
    public final static String A_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";

    public final static String A_POWER_DISCONNECTED = "android.intent.action.ACTION_POWER_DISCONNECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.e("MyPOD", "Receive:" + intent.getAction());
            SharedPreferences settings = context.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Log.e("MyPOD", "Battery chnaged:");
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();

                    // Missing extras fall back to level 0 and to the unknown battery status.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    editor.putInt("battery.level", level);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    editor.putInt("battery.charging", status);

                    Log.e("MyPOD", "Batt level:" + level + ":" + status);
                    editor.commit();
                }
            } else if (A_POWER_CONNECTED.equals(action)) {
                Log.e("MyPOD", "ACTION_POWER_CONNECTED:");
                // Connect and disconnect broadcasts carry no status extra, so a fixed charging or
                // discharging value is written in its place.
                settings.edit().putInt("battery.charging", BatteryManager.BATTERY_STATUS_CHARGING).commit();
            } else if (A_POWER_DISCONNECTED.equals(action)) {
                Log.e("MyPOD", "ACTION_POWER_DISCONNECTED:");
                settings.edit().putInt("battery.charging", BatteryManager.BATTERY_STATUS_DISCHARGING).commit();
            }
        } catch (Exception e) {
            Log.e("MyPOD", "broadcastreceiver:ex:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the charging and full statuses count as powered. Any other status, or the default -2
     * when nothing was ever stored, returns false.
     */
    public static boolean getPowerConnected(SharedPreferences settings) {
        boolean powerConnected = false;
        int batStat = settings.getInt("battery.charging", -2);
        settings.getInt("battery.level", 0);
        if (batStat == BatteryManager.BATTERY_STATUS_CHARGING
                || batStat == BatteryManager.BATTERY_STATUS_FULL) {
            powerConnected = true;
        }

        return powerConnected;
    }

}

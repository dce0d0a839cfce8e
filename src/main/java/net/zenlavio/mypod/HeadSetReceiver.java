/*
 * Listens for headset plug broadcasts, records whether a headset is connected in the shared
 * preferences, then forwards the same action to MediaPlayerService. getHeadphonesConnected reads
 * that stored flag back.
 */
package net.zenlavio.mypod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class HeadSetReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String action=intent.getAction();
			Log.e(GlobalsParent.TAG,"Receive:"+intent.getAction());
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				SharedPreferences settings = context.getSharedPreferences(GlobalsParent.PREFS_NAME, 0);
				
				Log.d(GlobalsParent.TAG,"hsplug bir:"+intent.getIntExtra("state", -1));
				if(settings!=null){
					SharedPreferences.Editor edit=settings.edit();
					
					Log.e(GlobalsParent.TAG,"Headset:"+(intent.getIntExtra("state",0)!=0));
					// A missing state extra defaults to 0 and is stored as unplugged, while any
					// nonzero state stores true; commit writes synchronously, before the service
					// is started.
					edit.putBoolean(GlobalsParent.PREF_HEADSET,intent.getIntExtra("state",0)!=0);
					edit.commit();
				}
				Intent i=new Intent(context, MediaPlayerService.class);
				i.setAction(Intent.ACTION_HEADSET_PLUG);
				context.startService(i);
			}
		}
		catch(Exception e)
		{
			Log.e(GlobalsParent.TAG,"broadcastreceiver:ex:"+e.getMessage());
			e.printStackTrace();
		}

	}
	/**
	 * Returns the last headset state stored in the settings.
	 */
	public static boolean getHeadphonesConnected(SharedPreferences settings) {
		// Returns false when no plug event has ever been stored.
		boolean headSetConnected=settings.getBoolean(GlobalsParent.PREF_HEADSET,false);
		
		return headSetConnected;
	}
}

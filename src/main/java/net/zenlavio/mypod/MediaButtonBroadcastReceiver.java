/*
 * Receives media-button broadcasts for MediaPlayerService and turns each press into a
 * headsetButtonAction code. The constructor registers the receiver with the service as context,
 * and unregister uses the same service. counter counts key-down events since the last key-up. On
 * the second down it sends the held code (79→5, 87→1, 88→3). A key-up after at most one down sends
 * the released code (79→6, 87→2, 88→4).
 */
package net.zenlavio.mypod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonBroadcastReceiver extends BroadcastReceiver {

	private MediaPlayerService mpService;
	
	//buttons - key codes of the media buttons
	public static final int BUTT_PLAY = 79;
	public static final int BUTT_FWD = 87;//KeyEvent.KEYCODE_MEDIA_NEXT
	public static final int BUTT_REV = 88;//KeyEvent.KEYCODE_MEDIA_PREVIOUS
	
	//button action
	public static final int BUTT_ACT_DOWN = 0; //KeyEvent.ACTION_DOWN;
	public static final int BUTT_ACT_UP = 1; //KeyEvent.ACTION_UP;
	
	/**
	 * Number of key-down events since the last key-up; it is reset on every key-up.
	 */
	private int counter = 0;
	
	public MediaButtonBroadcastReceiver(MediaPlayerService mpService)
	{
		this.mpService = mpService;
		register();
	}
	
    public void onReceive(Context context, Intent intent) {
    	
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) 
        {
           KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
           Log.e("MyPOD", "Headset button: act:" +keyEvent.getAction() + 
        		   " chars:"+keyEvent.getCharacters() +
        		   " displbl:"+keyEvent.getDisplayLabel() +
        		   " dt:"+keyEvent.getDownTime() +
        		   " kc:"+keyEvent.getKeyCode() +
        		   " num:"+keyEvent.getNumber()
        		   );
          /* KeyEvent act: actions- 1 up and 0 down
	           KeyEvent kc:79 play/pause
	           KeyEvent kc:87 fwd 
	           KeyEvent kc:88 rew
	          */
        	
       		if (keyEvent.getAction() == 0)
       		{
       			counter++;
       			// Equal to 2, not at least 2, so further repeats while the key is held send
       			// nothing more.
       			if (counter==2)
       			{
		        	switch (keyEvent.getKeyCode())
		        	{
		        		case 79:
		        			mpService.headsetButtonAction(5);
		        			break;
		        		case (87):
		        			mpService.headsetButtonAction(1);
		        			break;
		        		case (88):
		        			mpService.headsetButtonAction(3);
		        			break;
		        	}
       			}
       		}
       		if (keyEvent.getAction() == 1)
       		{
	        	// A key-up after a single down is treated as a simple press; after a held key,
	        	// only the reset below happens.
	        	if (mpService != null && counter <= 1) //had to use 1 as last up counts as as it triggered 
	        	{
		        	switch (keyEvent.getKeyCode())
		        	{
		        		case 79:
		        			mpService.headsetButtonAction(6);
		        			break;
		        		case (87):
		        			mpService.headsetButtonAction(2);
		        			break;
		        		case (88):
		        			mpService.headsetButtonAction(4);
		        			break;
		        	}
		         }
	        	counter=0;
       		}
       		if (keyEvent.getAction() !=79)
        	{
        		// abortBroadcast stops receivers with lower priority from getting this ordered
        		// broadcast.
        		abortBroadcast();	
        	}
        }
    }

    public IBinder peekService(Context myContext, Intent service)
    {
    	return super.peekService(myContext,service);
    }
    
    public void register()
    {

       IntentFilter mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
       // A priority of 1000000 makes this receiver run ahead of receivers registered with lower
       // priority.
       mediaButtonFilter.setPriority(1000000); //set to 1000000 to be above everyone else...
       Intent i = mpService.registerReceiver(this, mediaButtonFilter );

    	// registerReceiver returns a matching sticky intent if one exists, otherwise null.
    	if (i != null)
    		Log.d("MyPOD","mediabut:"+i.getAction());
    }
    
    public void unregister()
    {
    	// Must follow register on the same service; unregistering a receiver that was never
    	// registered throws.
    	mpService.unregisterReceiver(this);
    }
    
}

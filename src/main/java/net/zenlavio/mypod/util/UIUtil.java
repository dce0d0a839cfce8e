package net.zenlavio.mypod.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;

/**
 * UI utility methods.
 *
 */
public class UIUtil {
	
	/**
	 * Hide the keyboard for a search view.
	 * One of act or d must be non-null so it is used to find the editText.
	 * @param act
	 * @param d
	 * @param id
	 */
	public static void hideKeyboardSearch(Activity act,Dialog d,int id){
		
        // act wins when both are given; when neither is given, nothing happens.
        EditText searchText=null;
        if (act!=null) searchText=(EditText)act.findViewById(id);
        else if (d!=null) searchText=(EditText)d.findViewById(id);
        if (searchText!=null) {
        	searchText.clearFocus();
            InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        } 
        
	}
	
	/**
	 * Hide the keyboard for a specific edit text field.
	 * @param act
	 * @param t
	 */
	public static void hideKeyboard(Activity act,EditText t){
		
        	t.clearFocus();
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
 
            // Uses the field's window token, so the field must be attached to a window.
            imm.hideSoftInputFromWindow(t.getWindowToken(), 0);
 
        
	}
	
	/**
	 * Show the keyboard for a specific edit text field.
	 * @param act
	 * @param t
	 */
	public static void showKeyboard(Activity act,EditText t){
		
			
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
 
            imm.showSoftInput(t,0);
 
        
	}
		

	/**
	 * Hide the Keyboard a brief time after this is called.
	 * @param act
	 * @param d
	 * @param id
	 */
    public static void delHideKeyboardSearch(Activity act,Dialog d,int id){
    	new DelThread(act,d,id).start();
    }
    
    
    /**
     * Store the installed version in the preferences as the version whose messages have been read.
     * @param c
     */
    public static void setMessagesPref(Context c){
		// Stored under "msg.read"; it is "Unknown" when the package lookup fails.
		String version = getInstalledVersion(c);		
		
		SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = settings.edit();
        edit.putString("msg.read", version);
        edit.commit();
	}
    public static String getInstalledVersion(Context c) {
		String ver = "Unknown";
		try {
			ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return ver;
	}
    
	
    /**
     * Shared by every call. Each call builds a new Timer and task, because a TimerTask can be
     * scheduled only once; earlier timers still fire.
     */
    static Timer timeoutTimer;
    static TimeoutTask timeoutTimerTask;
    
    static class TimeoutTask extends TimerTask{
    	EWRunnable r;
    	Activity act;
		public TimeoutTask() {
			
		}
		public EWRunnable getR() {
			return r;
		}
		public void setR(EWRunnable r) {
			this.r = r;
		}
		
		public Activity getAct() {
			return act;
		}
		public void setAct(Activity act) {
			this.act = act;
		}
		/**
		 * With no activity, r runs on the timer's own thread. Both references are cleared after
		 * the run.
		 */
		public void run() {
			if (act==null) r.run();
			else act.runOnUiThread(r);
			act=null;
			r=null;
			
		} 
    	
    }
    /**
     * A simple timeout.
     * @param r
     * @param msec
     */
    public static void setTimeout(EWRunnable r,int msec){
    	initTimeout();
    	timeoutTimerTask.setR(r);
    	timeoutTimer.schedule(timeoutTimerTask, msec);
    }
    
    /**
     * A simple timeout which runs the Runnable in the UI thread.
     * @param r
     * @param msec
     * @param act
     */
    public static void setTimeoutUI(EWRunnable r,int msec,Activity act){
    	initTimeout();
    	timeoutTimerTask.setR(r);
    	timeoutTimerTask.setAct(act);
    	timeoutTimer.schedule(timeoutTimerTask, msec);
    }
    
    
    /**
     * Initiate the timeout timers.
     */
    private static void initTimeout(){
    	timeoutTimer = new Timer();
    	timeoutTimerTask = new TimeoutTask();
    	
    }
    
    
    /**
     * Waits 500 ms, then hides the keyboard on the UI thread. act must be non-null here, even
     * though hideKeyboardSearch accepts a null act. An interrupt skips the hide silently.
     */
    static class DelThread extends EWThread{
    	Activity act;
    	Dialog d;
    	int id;
    	
    	public DelThread(Activity act, Dialog d, int id) {
    		super(act);
			this.act = act;
			this.d = d;
			this.id = id;
		}

		@Override
		public void doEWrun() {
			try{
				sleep(500);
				act.runOnUiThread(new HideKBRunnable(act,d,id));
			}catch(Exception e){
				
			}
			
			
		}
    	
    }
    
    /**
     * Posted to the UI thread because focus and keyboard calls touch views.
     */
    static class HideKBRunnable implements Runnable{
    	Activity act;
    	Dialog d;
    	int id;
    	
		public HideKBRunnable(Activity act, Dialog d, int id) {
			
			this.act = act;
			this.d = d;
			this.id = id;
		}
	
		public void run() {
			
			UIUtil.hideKeyboardSearch(act, d, id);
		}
    	
    }
	
}

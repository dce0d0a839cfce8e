/*
 * Static helpers that pass a FileDb to another activity for viewing, plus millisecond time
 * formatting. Both play methods pause the service's audio and mark the file listened in the feeds
 * database, inserting it when checkFilePresent finds no match. They then fire an ACTION_VIEW
 * intent and return whether audio was paused, so the caller can resume it. playVideo opens
 * MovieActivity with the file in a bundle; playFlash opens the stock browser at the remote URL.
 */
package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.MediaPlayerService;
import net.zenlavio.mypod.MovieActivity;

public class MediaUtil {

	
	public static boolean playVideo(FileDb file, MediaPlayerService mpService, Activity act) {
		String url;
        boolean wasPaused = true;
		if (mpService == null || !mpService.pausePlayBack()){
            wasPaused = false;
		}

        if (file.path != null && !"".equals(file.path)){
        	
            MimeTypeUtil.getFormat(file.path);
        	url = "file://" + file.path;
        } else {
        	MimeTypeUtil.getFormat(file.remoteUrl);
        	url = file.remoteUrl;
        }
        		
        FeedsDbAdapter mdbadapt = new FeedsDbAdapter(act);
       	try {
       		mdbadapt.open();
       		FileDb tstFile = mdbadapt.checkFilePresent(file);
       	
			if(tstFile == null) {
	       		file.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, true));
	       		if(file.path == null) file.path = "";
	       		if(file.name == null) file.name = "";

	        	mdbadapt.createOrUpdateFile(file);

			} else {
			
				if(!tstFile.getFlag(FileDb.FLAG_MASK_LISTENED)){
				        	tstFile.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, true));
				        	mdbadapt.createOrUpdateFile(tstFile);
			    }
			}
       	} catch (Exception e) {
       		Log.d("MyPOD","MediaUtil.playVideo: Counld not save video flags");
       	} finally {
       		mdbadapt.close();
       	}
        
		Intent myIntent = new Intent(act,MovieActivity.class);
		
        myIntent.setAction(android.content.Intent.ACTION_VIEW);
    	
    	myIntent.setData(Uri.parse(url));
        
    	Bundle b = new Bundle();
		// The receiving activity reads the parcelable FileDb back under key "file" inside the
		// "com.mypod.intent.PLAY" extra.
		b.putParcelable("file", file);
		myIntent.putExtra("com.mypod.intent.PLAY", b);
		act.startActivity(myIntent); 
        
        return wasPaused;
	 }
	
	/**
	 * mpService must be non-null here. Database exceptions are not caught, so they propagate and
	 * skip close. The browser always gets remoteUrl; the local URL is only logged.
	 */
	public static boolean playFlash(FileDb file, MediaPlayerService mpService, Activity act) {
        boolean wasPaused = mpService.pausePlayBack();
        if (file.path != null && !"".equals(file.path)){

            MimeTypeUtil.getFormat(file.path);
        	File localFile = new File (file.path);
        	String url = Uri.fromFile(localFile).toString();
        	Log.d("MyPOD", "Flash :"+ url);
        	
        } else { 	
        	MimeTypeUtil.getFormat(file.remoteUrl);
        	String url = file.remoteUrl;
        	Log.d("MyPOD", "Flash :"+ url);
        }
        
        FeedsDbAdapter mdbadapt = new FeedsDbAdapter(act);
        mdbadapt.open();
        FileDb tstFile = mdbadapt.checkFilePresent(file);
        
		if(tstFile == null) {
			
        	file.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, true));
        	if(file.path == null) file.path = "";
        	if(file.name == null) file.name = "";
        	
        	mdbadapt.createOrUpdateFile(file);
        	
		} else {
        	
			if(!tstFile.getFlag(FileDb.FLAG_MASK_LISTENED)){
			        	tstFile.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, true));
			        	mdbadapt.createOrUpdateFile(tstFile);
		    }
		}
        mdbadapt.close();
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        ComponentName toLaunch = new ComponentName("com.android.browser","com.android.browser.BrowserActivity");
        intent.setComponent(toLaunch);
        intent.setData(Uri.parse(file.remoteUrl));
        act.startActivity(intent);
        
        return wasPaused;
	 }    

	
	public static String lpad(long num){
		// Pads to two digits: 7 gives "07" and 12 gives "12".
		return (num < 10)?"0"+num:""+num;
	}
	
	/**
	 * time is in milliseconds. For example, 3725000 gives 1 hour, 62 % 60 = 2 minutes and 3725 %
	 * 60 = 5 seconds, so "01:02:05". Hours do not wrap.
	 */
	public static String formatHHMMSS(long time) {
		StringBuilder results =  new StringBuilder()
		.append(lpad( ( (time / 60) / 60) / 1000)).append(":")
		.append(lpad( ( (time / 60) / 1000) % 60)).append(":")
		.append(lpad( (time / 1000) % 60));
		return results.toString();
	}
	 
}

/*
 * Answers the "poll" command with a short plain-text device identifier and holds no resources, so
 * release has nothing to free.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;
import android.os.Build;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.DownloadService;
import net.zenlavio.mypod.util.FeedDbUtil;

public class PollCommandProcessor extends CommandProcessor {
	
	public static String command="poll";

	public PollCommandProcessor(Context act) {
		super(act);
	}

	FeedsDbAdapter mDBAdapter;

	FeedDbUtil feedutil=new FeedDbUtil();
	
	DownloadService dls=null;
		
	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public StringBuffer processCommand(RequestData req) {
		// Joins brand and model with a hyphen, so brand "x" and model "y" give "x-y".
		return new StringBuffer(Build.BRAND+"-"+Build.MODEL);
	}

	@Override
	public void release() {
		
	}	
	
}

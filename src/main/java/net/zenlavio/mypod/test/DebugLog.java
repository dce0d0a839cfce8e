/*
 * Writes timestamped, tab-separated lines to debugLog.log in the app directory, opening the file
 * lazily on first use and flushing after every write.
 */
package net.zenlavio.mypod.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenlavio.mypod.Globals;

public class DebugLog
{
	static File logFile = new File(Globals.getAppDirectory(),"debugLog.log"); 
	static FileWriter logWriter = null;
	/**
	 * hh is the 12-hour clock, so morning and evening entries print the same hour.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
	static Date d = new Date();
	
	static void open() throws IOException
	{
		// A FileWriter made without the append flag truncates any log left from an earlier run.
		logWriter = new FileWriter(logFile);
	}
	
	public static void log(String tag, String msg)
	{
		// A failed open is ignored and tried again on the next call. Write errors are dropped.
		if (logWriter == null) try {open();} catch (IOException e) {}
		if (logWriter != null)
		{
			try {
				d.setTime(System.currentTimeMillis());
				logWriter.write(tag + "\t:" + sdf.format(d) + ":" +  msg + "\n");
				logWriter.flush();
			} catch (IOException e) 
			{
			}
		}
	}
}

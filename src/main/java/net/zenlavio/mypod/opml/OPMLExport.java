/*
 * Writes every feed in the database to an OPML file by filling asset templates. The file-based
 * doExport picks the file name and directory, opens a PrintWriter and hands it to the Writer-based
 * doExport. That method renders one item template per cursor row, joins the results into a body,
 * substitutes the body and date into the header template, then writes and closes the writer. A
 * full backup uses the backup item template, which adds the per-feed settings that
 * OPMLBackupHandler reads back.
 */
package net.zenlavio.mypod.opml;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.util.WebViewUtil;

public class OPMLExport {
	
	public static boolean doExport (FeedsDbAdapter mDbHelper, Context act, boolean full_backup){
		
		String fileName  = "MyPOD_OPML_Export.opml";
		String directory = Globals.getAppDirectory();
		// A full backup goes to Globals.BACKUP_FILE_PATH under a fixed name; FileWriter without
		// append overwrites any earlier file.
		if ( full_backup ) {
			fileName = "MyPOD_Backup.opml";
			directory = Globals.BACKUP_FILE_PATH;
		}
		
	   boolean retVal = false;
	   try {
          PrintWriter fw = new PrintWriter(new FileWriter(new File(directory, fileName)));
          doExport(mDbHelper, act, full_backup, fw);
          // PrintWriter suppresses write failures, so checkError turns a recorded failure into an
          // IOException named after the file, which leads to a false return and an error toast.
          if (fw.checkError())
              throw new IOException(fileName);
         
	      // The toast is shown only when the context is an Activity; otherwise success is silent.
	      if ( act instanceof Activity)
	    	  Toast.makeText(act, "Wrote file : "+fileName, 400).show();
	      
	      retVal = true;
			
		  } catch (IOException e){
			 if ( act instanceof Activity)
		     Toast.makeText(act, "Error writing file : "+e.getMessage(), 500).show();
		     e.printStackTrace();		  
		  }
	   
	  return retVal;
	}
	
	
	/**
	 * This overload closes fw itself, so callers must not write to it afterwards.
	 */
	public static void doExport (FeedsDbAdapter mDbHelper, Context act, boolean full_backup, Writer fw){
	    WebViewUtil wvu = new WebViewUtil(act);		    
	    StringBuffer opmlHeaderTemplate = new StringBuffer(wvu.getAssetString("template/OPMLfile.xml"));
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("dateCreated", new Date().toLocaleString());
	    params.put("icon", "http://2.bp.blogspot.com/_wahtC0pRBFk/So32bWi1IfI/AAAAAAAABV8/3T5YHZvUlsc/s400/butt_help_off.png");
	    StringBuffer body = new StringBuffer();
	    
	    Cursor c = mDbHelper.fetchAllFeeds();
	    FeedDb feed = new FeedDb();
	      StringBuffer template = new StringBuffer(wvu.getAssetString(full_backup?"template/OPMLBackupItem.xml":"template/OPMLitem.xml"));
	      HashMap<String, Object> itemParams = new HashMap<String, Object>();
	      // Rows are visited by position from 0 to count-1. An empty cursor gives an empty body,
	      // but the header is still written.
	      for (int y = 0; y<c.getCount(); y++ ){
	    	  c.moveToPosition(y);
	    	  feed = mDbHelper.fillFeed(c);
	    	  itemParams.clear();
	    	  // '&' is escaped because these values are placed inside XML.
	    	  itemParams.put("title",feed.title.replaceAll("&","&amp;"));
	    	  itemParams.put("type",feed.type.replaceAll("&","&amp;"));
	    	  itemParams.put("imgUrl",xUrl(feed.imgUrl));
	    	  itemParams.put("feedURL",xUrl(feed.url));
	    	  itemParams.put("linkURL",xUrl(feed.link));

	    	  if ( full_backup ){
	    		  itemParams.put("updInterval", feed.updInterval);
	    		  itemParams.put("numKeep",feed.numKeep);
	    		  itemParams.put("maxItems",feed.maxItems);
	    		  itemParams.put("flags",feed.flags);       	 
	    		  // Null strings become empty, except directory, which stays null.
	    		  itemParams.put("lastURL",       (feed.getLatestURL()==null?"":feed.getLatestURL().replaceAll("&","&amp;")));
	    		  itemParams.put("username",      (feed.getUsername() ==null?"":feed.getUsername().replaceAll("&","&amp;")));
	    		  itemParams.put("password",      (feed.getPassword() ==null?"":feed.getPassword().replaceAll("&","&amp;")));
	    		  itemParams.put("rating",        feed.getRating());
	    		  itemParams.put("directory",     (feed.directory==null?null:feed.directory.replaceAll("&","&amp;")));
	    		  itemParams.put("type",          feed.type.replaceAll("&","&amp;"));
	    	  }
	    		    
		  try{
			  body.append(wvu.getTemplate(itemParams, template));
	      }catch (OutOfMemoryError oom){
		  	  try{	
		  		  System.gc();
		  	  body.append(wvu.getTemplate(itemParams, template));
		  	  }catch (OutOfMemoryError oom2){
		  		  Toast.makeText(act, "Could not export all feed due to memory problems - kill some apps and try again", 1000).show();
		  		  break;
		  	  }
	      }
	      }//for loop
	      c.close();
	      	      
	      //fill up the header
	      params.put("body", body);
		  try{
  	   	   fw.write(wvu.getTemplate(params, opmlHeaderTemplate).toString());
  	       fw.flush();
          fw.close();
		  }catch (IOException e){
		     e.printStackTrace();
		  }	   
	}	
	
	/**
	 * Null becomes "" and every '&' becomes "&amp;", so "a?x=1&y=2" becomes "a?x=1&amp;y=2".
	 */
	private static String xUrl (String str){
		// escape all the &'s
		str = str!=null?str:"";
        return str.replaceAll("&", "&amp;");
	}
} //OPMLExport

/*
 * Handles OPML backup and restore of the feed list, plus a full wipe of app data. backup and
 * checkAutoBackup write the database out through OPMLExport. restore and importFeeds parse OPML
 * from the fixed backup file or from a URL with OPMLBackupHandler. importAllFeeds inserts the
 * parsed feeds in one transaction under the free-tier limit and then starts UpdateFeedsService.
 * Each method opens and closes its own FeedsDbAdapter.
 */
package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.UpdateFeedsService;
import net.zenlavio.mypod.opml.OPMLBackupHandler;
import net.zenlavio.mypod.opml.OPMLExport;

import org.zalneno.mypod.R;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BackupRestoreUtil 
{
	
	/********************************************************
	 * Generate backup file from all active feeds.
	 * @param act
	 */
	public static void backup(Activity act)
	{
		FeedsDbAdapter mdb = new FeedsDbAdapter(act);
		mdb.open();
		OPMLExport.doExport(mdb,act,true);
		mdb.close();
	}
	
	
	/**********************************************************
	 * Save feeds to a backup file if the last backup is more than 24 hours old
	 * or no backup file is found
	 * @param c
	 */
	public static void checkAutoBackup(Context c)
	{
		SharedPreferences s = c.getSharedPreferences("com.mypod.intent.PREFERENCES",0);
		long lastBackup = s.getLong("backup.last", 0);
		// The threshold is 86,400,000 ms, which is one day. A missing backup file forces a backup
		// even when the last one was recent.
		if ((System.currentTimeMillis() - lastBackup > 1000 * 3600 * 24 )
				||
			!checkForBackupFile())
			{
 			  FeedsDbAdapter mdb = new FeedsDbAdapter(c);
			  try {
				  mdb.open();

				  int count = mdb.getFeedCount();
			      // With no feeds nothing is exported, but the time is still stored. An empty
			      // database therefore waits a day before it is tried again, unless the backup
			      // file is missing.
			      if (count > 0)
			      {
					  boolean result = OPMLExport.doExport(mdb,c,true);
					  // The time advances only when the export reports success, so a failed export
					  // is tried again on the next call.
					  if (result) s.edit().putLong("backup.last", System.currentTimeMillis()).commit();
			      } else
			      {
						  s.edit().putLong("backup.last", System.currentTimeMillis()).commit();
			      }
			  } catch (Exception e) {} finally
			  {
			       // Errors are swallowed above, and the adapter is closed here on every path.
			       mdb.close();
			  }
			}
	}
	
	

	
	
	/********************************************************************
	 * Get feeds from an OPML file at a URL
	 * @param act
	 * @param url
	 * @return Vector containing feeds found in OPML file
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 */
	public static Vector<FeedDb> importFeeds(Activity act,String url) throws IOException, SAXException, ParserConfigurationException, FactoryConfigurationError
	{
	    // The vector comes back empty when a general Error is caught below, because those errors
	    // are printed but not rethrown.
	    Vector<FeedDb> feeds = new Vector<FeedDb>();
		try
		   {
			  StringBuffer noSpaces = DownloadUtil.fixURL(url);
			  URL urlDownload = new URL(noSpaces.toString());
		      
		      URLConnection hurl = urlDownload.openConnection();
			  // Only the connect step is bounded, to five seconds.
			  hurl.setConnectTimeout(5000);
			 
				  InputSource inputSource = new InputSource(hurl.getInputStream());
		
			      SAXParserFactory factory = SAXParserFactory.newInstance();
			      SAXParser parser = factory.newSAXParser();
			      XMLReader xmlreader = parser.getXMLReader();
			      
			      OPMLBackupHandler opmlHandler = new OPMLBackupHandler();
			      xmlreader.setContentHandler(opmlHandler);
			      xmlreader.parse(inputSource);
			
			      feeds = opmlHandler.getFeeds();
		   } catch (IOException e) 
		   {
			   e.printStackTrace();
			   throw e;
		   } catch (SAXException e)
		   {
			   e.printStackTrace();
			    throw e;
		   } catch (ParserConfigurationException e)
		   {
			   e.printStackTrace();
			   throw e;
		   } catch (FactoryConfigurationError e)
		   {
			   e.printStackTrace();
			   throw e;
		   } catch (Error e)
		   {
			   e.printStackTrace();
		   }
		
		return feeds;
	}
	
	/*********************************************************
	 * Get feeds from backup file
	 * @param act
	 */
	public static void restore(Activity act)
	{
		try {
			  File f = backupFile();
			
			  // When the backup file is missing, restore does nothing and shows no message.
			  if (checkForBackupFile() )
			  {
				InputSource inputSource = new InputSource(new FileReader(f));
				
				
				  SAXParserFactory factory = SAXParserFactory.newInstance();
				  SAXParser parser = factory.newSAXParser();
				  XMLReader xmlreader = parser.getXMLReader();
				  OPMLBackupHandler opmlHandler = new OPMLBackupHandler();
				  xmlreader.setContentHandler(opmlHandler);
				  xmlreader.parse(inputSource);
				  Vector<FeedDb> feeds = opmlHandler.getFeeds();
				
				// With overwrite false, feeds whose URL already exists stay unchanged, and only
				// new ones are created.
				importAllFeeds(act,feeds,false);
			  } 
		  }  catch (Exception e)
		  {
			  Log.e("MyPOD","parsing Backup OPML",e);
			  Toast.makeText(act,R.string.unable_to_parse_opml_file,500).show();
		  } catch (FactoryConfigurationError e) {
			  Log.e("MyPOD","parsing Backup OPML",e);
			  Toast.makeText(act,R.string.unable_to_parse_opml_file,500).show();	
		  } catch (OutOfMemoryError e)
		  {
			  
		  }

	}
	
	/**************************************************************
	 * Add all feeds in vector and optionally override changes
	 * @param act
	 * @param feeds
	 * @param overwrite
	 */
	public static int importAllFeeds(Activity act,Vector<FeedDb> feeds,boolean overwrite)
	{
		FeedsDbAdapter mdb = new FeedsDbAdapter(act);
		mdb.open();
	    mdb.beginTranscation();
	   
		int count,added;
		// count starts at the feeds already stored, so the free limit covers existing and imported
		// feeds together.
		count=  mdb.getFeedCount();
		added = 0;
		EditUtil eu = new EditUtil();
		FeedDbUtil fdbu = new FeedDbUtil();
		for (FeedDb feed : feeds) //feeds do not have a directory created yet
		{
		     FeedDb checkFeedByURL = eu.checkFeedByURL(mdb,feed);
		  
		     // A feed that matches by URL is never added twice. With overwrite it takes the
		     // imported settings, and its tags are saved.
		     if (checkFeedByURL != null )
			 {
			    if (overwrite)
				{	
					//update the details of the feed that is already there
			    	fdbu.importSettings(feed, checkFeedByURL);
					mdb.updateTags(checkFeedByURL);
				}
			  } else 
			  {
 
			     //stop adding once the free feed limit is reached
				 if (!Globals.unlocked && (count >= 10))
				 {
					   // In a locked app the loop stops at ten feeds and skips the rest. For
					   // example, with 8 stored and 5 new, two are created, then this toast shows.
					   Toast.makeText(act, "Free limit exceeded (10)",500).show();
					   break;
				 }
			     count++;
 				 fdbu.createFeedAndDirectories(feed,act,mdb);
				 added++;
			  }
	   }
		// The database work is ended and closed before the update service is started with its
		// action string.
		mdb.endTransaction();
		mdb.close();
		Intent i = new Intent(act,UpdateFeedsService.class);
		i.setAction("com.mypod.intent.INTENT_START_UPDATE");
		act.startService(i);
		// Only newly created feeds are counted, not overwritten ones.
		return added;
	}
	

	/***************************************************************
	 * Delete all feeds, remove files flagged as deleted and remove
	 * the app directory
	 * @param act
	 */
	public static void clean(Activity act)
	{
		FeedDbUtil fdbu = new FeedDbUtil();
		
		FeedsDbAdapter mdb = new FeedsDbAdapter(act);
		mdb.open();
	    mdb.beginTranscation();
	    
	    Cursor c = mdb.fetchAllFeeds();
	    // Each feed row becomes a FeedDb and is removed through FeedDbUtil, inside the one
	    // transaction opened above.
	    for (int i = 0; i < c.getCount(); i++)
	    {
		      c.moveToPosition(i);
		      FeedDb f = mdb.fillFeed(c,null);
		      fdbu.deleteFeed(f,mdb);
	    }
	    c.close();
	    
	    //remove files and directories that have been deleted
	    c = mdb.fetchAllFiles(new FlagValue[]{new FlagValue(FileDb.FLAG_MASK_DOWNLOADED,true)});
	    for (int i = 0; i < c.getCount(); i++)
	    {
	    	c.moveToPosition(i);
	    	FileDb f = mdb.fillFile(c);
	    	mdb.removeFileAndObject(f);
	    }
	    c.close();
	    
	    mdb.endTransaction();
		mdb.close();
		
	  
	    // Disk cleanup follows the database work. The whole app directory, including the feed
	    // folders, is deleted recursively.
	    DiskUtil.cleanTmpDir(act);
	    //remove feed directories and files
	    File f = new File(Globals.getAppDirectory());
		DiskUtil.deleteRecursive(f);
		
		Toast.makeText(act, "All clean ...",500).show();
	}
	

	public static boolean checkForBackupFile()
	{
		File f = backupFile();
		return f.exists();
	}

	private static File backupFile()
	{
		// backup, checkAutoBackup and restore all use this one fixed file name under
		// Globals.BACKUP_FILE_PATH.
		return new File(Globals.BACKUP_FILE_PATH,"MyPOD_Backup.opml"); 
	}
}

package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.ViewFeedsActivity;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.dl.OnDownloadedListener;
import net.zenlavio.mypod.rss.RSSFeed;

import org.zalneno.mypod.R;

public class FeedDbUtil {

	/**
	 * Get the download directory for a feed
	 * 
	 * @param feed
	 * @return
	 */
	public static File getFeedDirectory(FeedDb feed) {
	    // If no feed id, means we can't attach a feed to it so download to the nofeed directory
	    if (feed.id == -2) {
            // An id of -2 marks a file with no feed; such files share the "nofeed" directory, and
            // callers build a temporary feed with this id to reach it.
            return new File(Globals.DL_LOCATION, "nofeed");            
	    }
	        return new File(Globals.DL_LOCATION, feed.directory);
	}
	
    public String getFeedImgPath(FeedDb feed) {
        File diskImgFile;
        String absolutePath = null;

        // Returns null when the feed has no image URL. Otherwise the path always points into the
        // hidden ".img" directory, even if the image is not on disk yet.
        if (feed.imgUrl != null && ! feed.imgUrl.equals("")) {
            String fileName = getFileName(feed.imgUrl);
            File oldDiskImgFile = new File(getFeedDirectory(feed) + File.separator + fileName);
            // Need to mask the file name so media scanner doesn't pick up and index image files
            String diskImgDirPath = getFeedDirectory(feed) + File.separator + ".img";
            File diskImgDir = new File(diskImgDirPath);
            if (! diskImgDir.exists()) {
                diskImgDir.mkdirs();
            }
            diskImgFile = new File(diskImgDirPath + File.separator + fileName);
            // An image stored directly in the feed directory is moved into ".img" the first time
            // its path is asked for.
            if (oldDiskImgFile.exists()) {
                oldDiskImgFile.renameTo(diskImgFile);
            }
            absolutePath = diskImgFile.getAbsolutePath();
        }
        return absolutePath;
    }

	/**
	 * Take a path and resize the image
	 * 
	 * @param path
	 * @param wid
	 * @param hgt
	 * @return
	 */
	public BitmapDrawable resizeImage(String path, int wid, int hgt) {
		Bitmap bitmap;
		BitmapDrawable img = null;
        
        // An undecodable file or an out-of-memory error during decoding returns null instead of
        // throwing.
        try {
        	bitmap=BitmapFactory.decodeFile(path);
    		if (bitmap != null) {    
    			img = resizeBitmap(bitmap, wid, hgt);
    		}
        } catch (java.lang.OutOfMemoryError oome) {
        }

		return img;
	}

	public BitmapDrawable resizeBitmap(Bitmap bitmap, int wid, int hgt) {
		Bitmap bitmapOrg;
		BitmapDrawable img = null;
		int width;
		int height;
		float newWidth;
		float newHeight;
		float aspect;
		float scaleWidth;
		float scaleHeight;
		Matrix matrix;
		Bitmap resizedBitmap;

	    // load the origial bitmap:
		bitmapOrg = bitmap;

	    // get the original size
	    width = bitmapOrg.getWidth();
	    height = bitmapOrg.getHeight();
	    
	    // work out the aspect ratio
	    aspect = (float)width/height;
	    
	    // w*h/aspect = h so, w/aspect = h
	    
	    // Start w/ width
	    newWidth = wid;
	    // Fit the width first, then shrink to the height limit if needed, keeping the aspect
	    // ratio. For example, 200x100 into 50x50 gives 50x25 (scale 0.25). 100x200 into 50x50
	    // first gives 50x100, then is refitted to 25x50.
	    newHeight = newWidth/aspect;
	    // if too big redo against length
	    if (newHeight > hgt) {
	    	newHeight = hgt;
	    	newWidth = newHeight*aspect;
	    }
	    
	    
	    // calculate the scale
	    scaleWidth = newWidth / width;
	    scaleHeight = newHeight / height;
	    
	    // createa a matrix for the manipulation
	    matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);

	    // recreate the new Bitmap
	    resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, 
	                      width, height, matrix, true); 
	    img = new BitmapDrawable(resizedBitmap);
		return img;
	}


	/**
	 * Take the url and work out what the file name will be when downloaded
	 * @param url
	 * @return
	 */
	public static String getFileName(String url) {
		String fileName = "";
		try {
		URL urlDownload = new URL(url);
		fileName = urlDownload.getFile();
    	int qpos = -1;
    	if (fileName.indexOf("/") > -1) {
    		fileName = urlDownload.getFile();
    		fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());
    		// Remove any parameters
    		qpos = fileName.indexOf("?");
    	   	if (qpos > -1) {
    	   		fileName = fileName.substring(0,qpos);
    	   	}
    	}

		} catch (MalformedURLException mue) {
		     int qpos = -1;
	    	try {
	    		fileName = url.substring(url.lastIndexOf("/")+1, url.length());
	    		qpos = fileName.indexOf("?");
	    	   	if (qpos > -1) {
	    	   		fileName = fileName.substring(0,qpos);
	    	   	}
	   		} catch (Exception e) {
	   			fileName="";
	 		}
		}
		return fileName;
	}


/**
 * Delete the feed, its tags, its directory and all files referenced within it
 * 
 * @param feedDbAdapter
 * @param mDbHelper
 */
	public void deleteFeed(FeedDb feedDbAdapter,
			FeedsDbAdapter mDbHelper) {

		// Database rows for the feed and its tags are removed before any files are touched.
		mDbHelper.deleteFeed(
				feedDbAdapter);

		mDbHelper.deleteTagsForFeed(
				feedDbAdapter);
		if (feedDbAdapter.directory != null) {
			File files[]=null;
			File f = new File(
					Globals.DL_LOCATION, feedDbAdapter.directory);
			File imgDir = new File(f,".img");
			if (!imgDir.exists()) {
				try {
					files = f.listFiles(); 
					for(File ch: files) { 
						ch.delete(); 
					}
					f.delete();					
				} catch (Exception e) { }
			}
			
			try {
				files = f.listFiles(); 
				for(File ch: files) { 
					ch.delete(); 
				}
				f.delete(); 
			} catch (Exception e) { } 
		}
		
		ArrayList<FeedDb> feeds = new ArrayList<FeedDb>();
		feeds.add(feedDbAdapter);
		
		// List all downloaded files and remove them individually
		FlagValue[] flagValues = {new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true), new FlagValue(FileDb.FLAG_MASK_DELETED, false)};
		// Downloaded files are first removed from disk along with their records; then every
		// remaining file row for the feed is deleted.
		Cursor c = mDbHelper.fetchFilesForFeeds(feeds, flagValues);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			FileDb file = mDbHelper.fillFile(c);
			mDbHelper.removeFileAndObject(file);
		}
		c.close();
		
		// Just delete row and relevant file objects
		c = mDbHelper.fetchFilesForFeeds(feeds, null);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			FileDb file = mDbHelper.fillFile(c);
			mDbHelper.deleteFile(file);
		}
		c.close();
	}

	/**
	 * Create a feed or update an existing feed
	 * 
	 * @param feedDbAdapter
	 * @param ctx
	 */
	public void createFeed(FeedDb feedDbAdapter, Context ctx) {
	   	File imgDir = createFeedAndDirectories(feedDbAdapter, ctx);
    	
		
    	// The image download is launched only when a file with the image's name is absent from the
    	// feed directory.
    	File checkImage = new File(getFeedDirectory(feedDbAdapter), getFileName(feedDbAdapter.imgUrl));
    	if (! checkImage.exists()) {
    	   	// Launch image download
    		if (feedDbAdapter.imgUrl != null) {
    			getImageForFeed(feedDbAdapter, imgDir, ctx);
    		}
    	}
	}
	
	
	private void getImageForFeed(final FeedDb feedDbAdapter,
			File imgDir,
			final Context ctx) {
		// The feed travels to the callbacks in extraData under "feed"; both callbacks read it back
		// from there.
		DownloadTask dtsk = new DownloadTask(
				feedDbAdapter.imgUrl, 1L, 
				"", "", imgDir, 
				new OnDownloadedListener() {
					public void onDownloadFailed(
							DownloadTask dtsk) {
						// If cannot get there then don't have image
						FeedDb feed = (FeedDb)dtsk.extraData.get("feed");
						// Clearing the URL and saving it stops later image lookups from trying
						// this feed's image again.
						feed.imgUrl = "";
						FeedsDbAdapter mDbHelper = new FeedsDbAdapter(ctx);
						try {
							mDbHelper.open();
							mDbHelper.createOrUpdateFeed(feed);
						} catch (Exception e) {
						} finally {
							mDbHelper.close();
						}
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onDownloaded(DownloadTask dtsk) {
						String s = dtsk.destination + "/" + dtsk.fileName;
						// Drop the cached image so the new one is loaded
						FeedDb feed = (FeedDb)dtsk.extraData.get("feed");
						// The cache is keyed by feed id, so removing the entry forces the new
						// image to be decoded on next display.
						HashMap<Long, SoftReference<Drawable>> cache = ViewFeedsActivity.imgCache;
						if (cache != null) {
							cache.remove(feed.id);
						}
					}
				}, ctx);
		dtsk.extraData.put("feed", feedDbAdapter);
		dtsk.start();
	}
	
	/**
	 * Create the feed and its directories
	 */
	public File createFeedAndDirectories(FeedDb feedDbAdapter, Context ctx) {
		// Instantiate the new DB helper
		FeedsDbAdapter mDbHelper;
		mDbHelper = new FeedsDbAdapter(ctx);
		File imgDir=null;
		// Any failure is swallowed and the result is then null. The helper is always closed.
		try {
			mDbHelper.open();
			imgDir = createFeedAndDirectories(feedDbAdapter, ctx, mDbHelper);
		} catch (Exception e) {
		} finally {
			mDbHelper.close();
		}
		return imgDir;
	}
	
	/**
	 * Create the feed and its directories
	 */
	public File createFeedAndDirectories(FeedDb feedDbAdapter, Context ctx, FeedsDbAdapter mDbHelper) {
		File imgDir;
		// The feed row and tags are saved before the directories are made, so a failed save leaves
		// no new directories.
		mDbHelper.createOrUpdateFeed(feedDbAdapter);
		mDbHelper.updateTags(feedDbAdapter);
		
		File f = new File(Globals.DL_LOCATION, feedDbAdapter.directory);
		if (!f.exists()) {
			f.mkdirs(); 
		} 
		// Need to create the hidden directory so media scanner doesn't pick up any images
		imgDir = new File(f,".img");
		if (!imgDir.exists()) {
			imgDir.mkdirs(); 
		} 
		return imgDir;
	}


	public int getDefaultImage(FeedDb feedDbAdapter, Activity act, int wid) {
		int img;

		// Only a width of exactly 50 picks the small icons; any other width gets the 128 versions.
		// Unknown or null types fall back to the RSS icon.
		if (wid==50) {
	    	img = R.drawable.rss_50;
	    	if ("atom".equals(feedDbAdapter.type)) {
	    		img = R.drawable.atom_50;
	    	}
	    	if ("html".equals(feedDbAdapter.type)) {
	    		img = R.drawable.world_50;
	    	}
	    	if ("stream".equals(feedDbAdapter.type)) {
	    		img = R.drawable.stream_50;
	    	}
	    	
		} else {

			img = R.drawable.rss_128;
	    	if ("atom".equals(feedDbAdapter.type)) {
	    		img = R.drawable.atom_128;
	    	}
	    	if ("html".equals(feedDbAdapter.type)) {
	    		img = R.drawable.world_128;
	    	}
	    	if ("stream".equals(feedDbAdapter.type)) {
	    		img = R.drawable.stream_128;
	    	}
		}
		return img;
	}

	public File getFeedFile(FeedDb feed, String fileName) {
		return new File(getFeedDirectory(feed) + File.separator + fileName);
	}

	public Drawable getCachedFeedImage(FeedDb feed, final String feedImgFile, int wid, int hgt) {
		Drawable img;
		File oldDiskResizedFile;
		try {

			img = null;
			if (feed.imgUrl != null && ! feed.imgUrl.equals("")) {
				
				// Check for old style feed image (singleton in feed dir)
	            oldDiskResizedFile = new File(getFeedDirectory(feed) + File.separator + feedImgFile);
				// Need to mask the file name so media scanner doesn't pick up and index image files
				File diskResizedFile = new File(getFeedDirectory(feed) + File.separator + ".img" + File.separator + feedImgFile);
				if (oldDiskResizedFile.exists()) {
					oldDiskResizedFile.renameTo(diskResizedFile);		
					// Double check no match in new directory and delete any old style resized images
					oldDiskResizedFile = new File(getFeedDirectory(feed) + File.separator + feedImgFile);
					if (oldDiskResizedFile.exists()) {
						oldDiskResizedFile.delete();
					}		
				}
				
				
	            // A zero-length file is treated as missing and the image is resized again from the
	            // full image.
	            if (diskResizedFile.exists()  && diskResizedFile.length() > 0) {
	    			img = new BitmapDrawable(BitmapFactory.decodeFile(diskResizedFile.getAbsolutePath()));
	            } else {
	                // Check to see if there is an image from the file system to resize
	                String filePath = getFeedImgPath(feed);
					File f = new File(filePath);
					if (! f.isDirectory()
			           	&& f.exists()) {
					    
					    // If resizing returns null, the cast below fails and the outer catch
					    // returns null. The resized image is written as PNG so later calls can
					    // load it directly.
					    img = resizeImage(filePath, wid, hgt);
					    try {
					    	FileOutputStream fout = new FileOutputStream(diskResizedFile);
					    	((BitmapDrawable)img).getBitmap()
					    		.compress(Bitmap.CompressFormat.PNG, 90, fout);
					    	fout.flush();
					    	fout.close();
					    } catch (java.lang.OutOfMemoryError oome) {
					    	// ignore
					    }
					}
	            }
	            
			}
		} catch (Exception e) {
		img = null;
	}

	return img;
	}

	public void processFeed(FeedDb feeddb, RSSFeed feed,
			FeedsDbAdapter mDbHelper) {
		if (feed != null) {
			feeddb.extractFeed(feed);

			if (mDbHelper != null) {					
				// Only feeds already stored (positive id) get their latest URL updated and are
				// saved here.
				if (feeddb.id > 0) {
						
					// If the feed is in the database then write the 
					// latest file update url
						
					updateLatest(feeddb, feed);
						
					mDbHelper.createOrUpdateFeed(feeddb);
				}
					
				for (int i = 0; i < feeddb.files.size(); i++) {
					FileDb file = feeddb.files.get(i);
					// Entries already in the database replace the parsed ones, so stored ids and
					// state are kept; only the description is taken from the fresh parse.
					FileDb fileDb = mDbHelper.checkFilePresent(file);
					if (fileDb != null) {
						fileDb.description=file.description;
						feeddb.files.set(i, fileDb);
						if (feeddb.id > 0 && feeddb.id != fileDb.feedId) {
							fileDb.feedId = feeddb.id;
							mDbHelper.createOrUpdateFile(fileDb);
						}
					}
				}
			}
		}
	}
	
	public void updateLatest(FeedDb feeddb, RSSFeed feed) {
		// Set the latest url base on the last RSS entry
		feeddb.latestURL = "";
		int ctr=0;
		// The first item with an enclosure URL wins. The link loop below starts again from the
		// first item.
		while("".equals(feeddb.latestURL) && ctr < feed.getItemCount()) {
			if (feed.getItem(ctr).enclosures != null
				&& feed.getItem(ctr).enclosures.size() > 0 
				&& feed.getItem(ctr).enclosures.get(0).url != null) {
				feeddb.setLatestURL(feed.getItem(ctr).enclosures.get(0).url);
				break;
			}
			ctr++;
		}
		ctr = 0;
		while("".equals(feeddb.latestURL) && ctr < feed.getItemCount()) {
			if (feed.getItem(ctr).link != null) {
				feeddb.latestURL = feed.getItem(ctr).link;
				break;
			}
			ctr++;
		}
		feeddb.setFlag(new FlagValue(FeedDb.FLAG_MASK_HASNEW, false));
		feeddb.newEntries = 0;
	}

	public void clearNewFlag(FeedDb feeddb,
	        FeedsDbAdapter mDbHelper) {
		feeddb.setFlag(new FlagValue(FeedDb.FLAG_MASK_HASNEW, false));	
		feeddb.newEntries = 0;
		feeddb.latestURL = feeddb.getLatestURLUpdate();
		mDbHelper.createOrUpdateFeed(feeddb);		
	}

	public void importSettings(FeedDb feeddbold, FeedDb feed) {
		feed.description = feeddbold.description;
		feed.title = feeddbold.title;					
		feed.updInterval = feeddbold.updInterval;
		feed.maxItems = feeddbold.maxItems;
		feed.flags = feeddbold.flags;
		feed.numKeep = feeddbold.numKeep;
		// Credentials are copied through their accessors, while the other settings are copied
		// field by field.
		feed.setUsername(feeddbold.getUsername());
		feed.setPassword(feeddbold.getPassword());
		feed.rating = feeddbold.rating;
	}

}

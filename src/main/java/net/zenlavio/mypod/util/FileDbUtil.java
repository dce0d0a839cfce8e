package net.zenlavio.mypod.util;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;

import org.zalneno.mypod.R;

public class FileDbUtil {
    /**
     * Delete the file referred to by this file object
     * as well as its media database entry, and update the metadata
     * 
     * @return
     */
    public boolean deleteFileAndMark(FileDb f, FeedsDbAdapter mDbAdapter) {
        boolean result = false;
        result = deleteFile(f);
        // A null path counts as nothing to delete, and the record is still marked. When a real
        // file fails to delete, the record is left unchanged.
        if (result || f.path == null) {
            if (f.path != null) {
                // Only the path is copied, because the media database lookup needs nothing but the
                // file name.
                FileDb f1 = new FileDb();
                f1.path = f.path;
                deleteFileFromMediaDatabase(mDbAdapter.getContext(), f1);
            }
            f.path = "";
            f.setFlag(new FlagValue(FileDb.FLAG_MASK_DELETED, true));
            f.setFlag(new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, false));
            f.description = null;
            mDbAdapter.createOrUpdateFile(f);
        } 
        return result;
    }

    
    /**
     * Delete the file from the file system
     */
    public boolean deleteFile(FileDb f) {
        File fl;
        boolean result = false;
        // Returns false only for a null path or a failed delete. A missing file or a directory
        // counts as deleted.
        if (f.path != null) {
            fl = new File(f.path);
            // A missing file or a non-file path counts as deleted
            result = true;
            if (fl.exists()) {
                if (fl.isFile()) {
                    result = fl.delete();                
                }
            }
        } 
        return result;
    }    

    /**
     * Setup the file type icon for a file based on its url
     * @param f
     * @param iconView
     */
    public void setFileTypeIcon(FileDb f, ImageView iconView) {
        String format[] = MimeTypeUtil.getFormat(f.remoteUrl);
        if (format != null) {
            // Element 2 of the format array holds the media kind: "a", "v" or "av".
            if (format[2].equals("a")) {
                iconView.setImageResource(R.drawable.audio_40);    
            } else if (format[2].equals("v")) {
                iconView.setImageResource(R.drawable.video_40);    
            } else if (format[2].equals("av")) {
                iconView.setImageResource(R.drawable.audio_video_40);
            } else {
                iconView.setImageResource(R.drawable.unknown_40);            
            }
        } else {
            iconView.setImageResource(R.drawable.unknown_40);            
        }
    }

    /**
     * Get the file type icon path for a file based on its url
     * @param f
     * @param size
     */
    public static String getFileTypeIcon(FileDb f, int size) {
        String ret;
        String format[] = MimeTypeUtil.getFormat(f.remoteUrl);
        if (format != null) {
            if (format[2].equals("a")) {
                // For example, size 40 gives "/drawable/audio_40.png".
                ret = "/drawable/audio_" + size + ".png";
            } else if (format[2].equals("v")) {
                ret = "/drawable/video_" + size + ".png";
            } else if (format[2].equals("av")) {
                ret = "/drawable/audio_video_" + size + ".png";
            } else {
                ret = "/drawable/unknown_" + size + ".png";        
            }
        } else {
            ret = "/drawable/unknown_" + size + ".png";    
        }
        return ret;
    }    
    /**
     * Need to bring in the feed and date derived offset so that files are not overwritten.  
     * Files could have the same name but not the same url.  Don't want them over writing and maybe causing
     * and OS security error if different file types on SDcard
     */
	public void setFilePathAndName(FileDb fileDb, FeedsDbAdapter mDbHelper)  {
		
		if (fileDb.name == null || "".equals(fileDb.path)) {
		    fileDb.name = FeedDbUtil.getFileName(fileDb.remoteUrl);

		}
		int pos = -1;
		if (fileDb.path == null || "".equals(fileDb.path)) {
		    FeedDbUtil fdu = new FeedDbUtil();		            
		    if (fileDb.feedId > 0) {			
		        FeedDb feed = mDbHelper.fetchFeed(fileDb.feedId);
		        fileDb.path = FeedDbUtil.getFeedDirectory(feed)
		            .getAbsolutePath();
		    } else {
		        // If no feed object then file is in the nofeed directory
		        FeedDb tmpFeed = new FeedDb();
		        tmpFeed.id = -2L;
		        fileDb.path = FeedDbUtil.getFeedDirectory(tmpFeed)
		            .getAbsolutePath();
		    }
		}
		
		// Names that already contain ".mYp" are left alone, so a second call does not stamp them
		// again. The timestamp goes in at the first dot, e.g. "show.ep1.mp3" becomes
		// "show.<millis>.mYp.ep1.mp3". A name with no dot only gets ".<millis>" appended, without
		// the marker.
		if (fileDb.name.indexOf(".mYp") == -1) {
		    pos = fileDb.name.indexOf(".");
	        if (pos > -1) {
			    fileDb.name = fileDb.name.substring(0,pos)+ "." + System.currentTimeMillis() + ".mYp" + fileDb.name.substring(pos,fileDb.name.length());
	        } else {
	            fileDb.name += "." + System.currentTimeMillis();
	        }
		}
		
	}
	

	
	
	/**
	 * Delete the File from the media database
	 */
	public boolean deleteFileFromMediaDatabase(Context context, FileDb f) {
		int i = 0;
		StringBuilder where = new StringBuilder();
		where.append(		
						MediaStore.MediaColumns.DISPLAY_NAME
		                    	+ " == '");
		File file = new File(f.path);
		where.append(file.getName()
	            .replaceAll("'", "''"));
		where.append("'");
		
		try {
		    i = context.getContentResolver().delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		     		where.toString(), null);
		    
		} catch (UnsupportedOperationException uoe) { }
		return (i > 0);
	}

    /**
     * Mark a file as listened and save to the database
     * @param fileDb
     * @param mDbHelper
     * @param state
     */
	public void markListened(FileDb fileDb, FeedsDbAdapter mDbHelper,
			boolean state) {
		fileDb.setFlag(new FlagValue(FileDb.FLAG_MASK_LISTENED, state));
		// Unmarking also resets the saved position, so playback starts from the beginning.
		if (! state) {
			fileDb.position = 0;
		}
		mDbHelper.createOrUpdateFile(fileDb);
	}

	static String[] aprojection = new String[] { MediaStore.Audio.Media._ID,
    	MediaStore.Audio.Media.ARTIST,
    	MediaStore.Audio.Media.TITLE,
    	MediaStore.Audio.Media.MIME_TYPE
    	};

	static String[] vprojection = new String[] { MediaStore.Video.Media._ID,
    	MediaStore.Audio.Media.ARTIST,
    	MediaStore.Audio.Media.TITLE,
    	MediaStore.Audio.Media.MIME_TYPE
    	};

	/**
	 * Scan the file's directory with the media scanner and update the file's details
	 * 
	 * @param c
	 * @param f
	 * @param del
	 */
	public static void scanFile(Context c, FileDb f, boolean del) {

		// Scanning is asynchronous. The scanner keeps itself alive through the connection
		// callbacks and updates the database when the scan ends.
		new FileScanner(c, f, del);
	}
	
	static class FileScanner {
		MediaScannerConnection msc = null;
		FileDb f;
		boolean del = false;
		Context c;
		public FileScanner(Context c, FileDb f, boolean del) {	
			this.f = f;
			this.del = del;
			this.c = c;
			msc = 
			new MediaScannerConnection(c.getApplicationContext(),
					new MediaScannerConnection.MediaScannerConnectionClient() {
					public void onMediaScannerConnected() {
					File file = new File(FileScanner.this.f.path);
					// The parent directory is scanned, not just the file itself.
					msc.scanFile(file.getParent(), null);

					} 
			public void onScanCompleted(String path, Uri uri) {
					Log.i("MyPOD","scanned:" + path);
		    	msc.disconnect();
		    	FeedsDbAdapter mDbAdapter = new FeedsDbAdapter(FileScanner.this.c);
		    	try {
		    	    mDbAdapter.open();
		    	    if (! FileScanner.this.del) {	
		    			    		String type = FileScanner.this.f.type;
		    			    	    boolean video = false;		    			    		
					    		String format[] = MimeTypeUtil.getFormatMime(type);
					    		if (format == null) {
					    			format = MimeTypeUtil.getFormat(FileScanner.this.f.remoteUrl);
					    		}
					    		if (format != null) {
					    			if (format[2].equals("v")) {
					    				video = true;
					    			}
					    		} 
				    	    	Cursor cursor = getCursor(video);
				    	    	// If the guessed media table has no match, the other table is
				    	    	// tried.
				    	    	if (cursor.getCount() == 0) {
				    	    		cursor.close();
				    	    		cursor = getCursor(video ? false : true);				    	    		
				    	    	}
				    			while (cursor.moveToNext()) {
				    				// Only the first matching row is used. A title that is already
				    				// set is kept.
				    				if (ValidationUtil.isBlank(FileScanner.this.f.title)) {
				    					FileScanner.this.f.title = cursor.getString(2) + " - " + cursor.getString(1);
				    				}
				    				String typ = cursor.getString(3);
				    				if (! ValidationUtil.isBlank(typ)) {
				    						FileScanner.this.f.type = typ;
				    				}
				    				break;
				    			}
				    			cursor.close();
				    			
				    			mDbAdapter.createOrUpdateFile(FileScanner.this.f); 
		    			}
					} catch (Exception e) {   	    
					} finally {
						mDbAdapter.close();
					}
		    	// References are dropped so the finished scanner holds no context or record.
		    	msc = null;
		    	FileScanner.this.f = null;
		    	
			}

			private Cursor getCursor(boolean video) {
				Uri media;
				if (video) {
					media = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else {
					media = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;						
				}
				String selection =  			
				 			           MediaStore.MediaColumns.DISPLAY_NAME
				 			        	+ " == '"
				 			 	+	FileScanner.this.f.name
				 	 	        .replaceAll("'", "''")
				 			+ "'";
				Cursor cursor = 
				((Service)FileScanner.this.c).getContentResolver().query(
					media, video ? vprojection : aprojection, selection, null, null);
				return cursor;
			}
		});
		msc.connect();
		}
	}
}

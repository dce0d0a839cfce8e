/*
 * Manages podcast files on external storage: it measures free space through a cached StatFs,
 * totals the space used by downloaded files, and deletes files to honour a per-feed keep count, a
 * free-space target or a usage cap. Each cleanup method opens its own FeedsDbAdapter and queries
 * file records by flag values, mostly oldest download first. It deletes each chosen file through
 * FileDbUtil.deleteFileAndMark and, when a MediaPlayerService is passed, takes the file off its
 * playlist. Every method that opens an adapter closes it on each normal return path. Helpers also
 * sweep orphaned files from the temporary download folder and remove directory trees.
 */
package net.zenlavio.mypod.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.MediaPlayerService;

public class DiskUtil {
	/**
	 * Cached StatFs shared by getSf and getFreeSpace; it stays null if construction failed, and
	 * construction is retried on the next getSf call.
	 */
	private static StatFs sf = null;
	
	/**
	 * Lazily creates the StatFs on the app directory; any exception is swallowed, so callers may
	 * receive null.
	 */
	public static StatFs getSf() {
		if (sf == null) {
			try{
				sf = new StatFs(Globals.getAppDirectory());
			}catch(Exception ex){
			}
		}
		return sf;
	}
	
	/**
	 * Do we have sd access
	 * @return
	 */
	public static boolean sdMounted() {
		// True only when the external storage state string is exactly "mounted", so read-only or
		// removed media count as unavailable.
		return Environment.getExternalStorageState().contentEquals("mounted");
	}
	
	/**
	 * Auto-clearup
	 * @param c
	 */
	public static void autoDownloadClear(Context c, FileDb f, MediaPlayerService mps) {
		// Only auto-downloaded files trigger the per-feed cleanup; other files return before any
		// database is opened.
		if (!f.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)){
			return;
		}
		
		FileDbUtil fu = new FileDbUtil();
		FeedsDbAdapter mdb = new FeedsDbAdapter(c);
		
		mdb.open();
				
		// Looks the feed up by id to read its numKeep limit; a value of -1 means no limit, and
		// then nothing is deleted.
		Cursor cur = mdb.fetchFeed(f.feedId, null);
		
		if (cur.getCount() > 0){
			FeedDb feed = mdb.fillFeed(cur);
			cur.close();
			if (feed.numKeep != -1){
				ArrayList<FeedDb> feeds = new ArrayList<FeedDb>();
				feeds.add(feed);
				
				// Candidates are downloaded, not deleted, auto-downloaded and not kept files,
				// ordered oldest download first, so each deletion pass below removes the oldest
				// ones first.
				FlagValue[] flagValues = new FlagValue[] {
						new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
						new FlagValue(FileDb.FLAG_MASK_DELETED, false),
						new FlagValue(FileDb.FLAG_MASK_AUTODOWNLOADED, true),
						new FlagValue(FileDb.FLAG_MASK_KEEP, false)};
					Cursor filesCursor = mdb.fetchFilesForFeeds(feeds, flagValues, null, -1, "downloadDate asc");
					ArrayList<FileDb> fList =  mdb.fillFiles(filesCursor);
					filesCursor.close();
				
				// Counted before the just-downloaded file is taken out of the list, e.g. 5 listed
				// files with numKeep 3 gives 3 deletions, one fewer if the new file was listed.
				int numToDel = (fList.size() - feed.numKeep) + 1;

				//remove the file just downloaded
				FileDb found = null;
					for(FileDb fdb : fList) {
						// Matches the new file by remoteUrl; if several entries match, the last
						// one is the one taken out of the list.
						if (fdb.remoteUrl != null && fdb.remoteUrl.equals(f.remoteUrl)){
							found = fdb;
						}
					}
					
					if (found != null && fList.remove(found))
						numToDel--;
					
					//oldest is now the first
					if (numToDel > 0){
						//remove the oldest files
						//first look at files already played
						for (int i = 0; i < fList.size(); i++) {
							// The first pass deletes only files already listened to; each
							// successful delete lowers numToDel, and the method closes the
							// database and returns once it reaches zero.
							FileDb tstFile = fList.get(i);
							if (tstFile.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED) && tstFile.getFlag(FileDb.FLAG_MASK_LISTENED)) {
								if(fu.deleteFileAndMark(tstFile, mdb)){
									numToDel--;
									if(mps!= null)
										mps.removeFromPlaylist(tstFile);
									if (numToDel == 0){
										mdb.close();
										return;
									}
								}
							}
						}
						
						//now look at the other flagged files
						for (int i = 0; i < fList.size(); i++) {
							// The second pass accepts any auto-downloaded file regardless of
							// listened state, still oldest first.
							FileDb tstFile = fList.get(i);
							if (tstFile.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED)) {
								if(fu.deleteFileAndMark(tstFile, mdb)){
									numToDel--;
									if(mps!= null)
										mps.removeFromPlaylist(tstFile);
									if (numToDel == 0){
										mdb.close();
										return;
									}
								}
							}
						}
						
						//now look at any files
						for (int i = 0; i < fList.size(); i++) {
							// The last pass accepts any file in the list; a file counts toward
							// numToDel only when deleteFileAndMark reports success, so failures
							// leave the count unchanged.
							FileDb tstFile = fList.get(i);
							if(fu.deleteFileAndMark(tstFile, mdb)){
								numToDel--;
								if(mps!= null)
									mps.removeFromPlaylist(tstFile);
								if (numToDel == 0){
									mdb.close();
									return;
								}
							}
						}
					}
				
					mdb.close();
			}else{
				mdb.close();
			}
		}else{
			cur.close();
			mdb.close();
		}
	}
	
	/**
	 * Clears up storage, using spaceSize and the size of the item being downloaded
	 * @param c
	 * @param spaceToDownloadInB size of the item being downloaded in bytes
	 * @param spaceSize space in MB
	 * @param use true to limit the space used by files, false to keep free space on the card
	 */
	public static void clearSpace(Context c, long spaceToDownloadInB, int spaceSize, boolean use, MediaPlayerService mps) {
		FeedsDbAdapter  mdb = new FeedsDbAdapter(c);
		FileDbUtil fu = new FileDbUtil();
		
		mdb.open();
		
		// Free-space mode works in KB: the target is spaceSize MB plus the download size, e.g.
		// spaceSize 100 and a 52,428,800-byte download give 102,400 + 51,200 = 153,600 KB that
		// must be free.
		if (!use){
			//keep spaceSize MB plus the download free on the card
			long spaceToClear = (spaceSize * 1024) +  (spaceToDownloadInB / 1024);
			
			// getFreeSpace returns MB or null; when storage cannot be measured, nothing is
			// deleted.
			Long freeSpace = getFreeSpace();
			
			if (freeSpace == null) {
				mdb.close();
				return;
			}
			
			long spaceFree = freeSpace * 1024;
			Cursor filesCursor;
			
			if (spaceFree < spaceToClear){
				FlagValue[] flagValues = new FlagValue[] {
						new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
						new FlagValue(FileDb.FLAG_MASK_DELETED, false),
						new FlagValue(FileDb.FLAG_MASK_LISTENED, true),
						new FlagValue(FileDb.FLAG_MASK_KEEP, false)};
				// Phase one considers listened, non-kept files oldest first; a file is deleted
				// only when its position is above 90 and delMostlyListened is set, which happens
				// in the j == 0 pass.
				filesCursor = mdb.fetchAllFiles(flagValues, null, "downloadDate asc");
				
				for(int j = 0; j < 2; j++) {
					boolean delMostlyListened = false;
					
					if (j == 0) {
						delMostlyListened = true;
					}
				
					for(int i = 0; i < filesCursor.getCount(); i++) {
						filesCursor.moveToPosition(i);
						FileDb f = mdb.fillFile(filesCursor);
						if (f.position > 90 && delMostlyListened){
							if(fu.deleteFileAndMark(f, mdb))
							{
								// Free space is re-measured from storage after each deletion
								// rather than adding the file size; if the measurement fails,
								// spaceFree keeps its old value and the loop carries on.
								Long nowFree = getFreeSpace();
								if (nowFree != null)
									spaceFree = nowFree * 1024;
								if(mps!= null)
									mps.removeFromPlaylist(f);
							}
							if (spaceFree > spaceToClear)
								break;
						}
					}
					
					if (spaceFree > spaceToClear)
						break;
				}
				filesCursor.close();
			}
			
			if (spaceFree < spaceToClear){
				FlagValue[] flagValues = new FlagValue[] {
						new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
						new FlagValue(FileDb.FLAG_MASK_DELETED, false),
						new FlagValue(FileDb.FLAG_MASK_KEEP, false)};
				// Phase two, reached only if the target is still missed, deletes any downloaded
				// non-kept file, listened or not, oldest first until free space exceeds the
				// target.
				filesCursor = mdb.fetchAllFiles(flagValues, null, "downloadDate asc");
				
				for(int i = 0; i < filesCursor.getCount(); i++) {
					filesCursor.moveToPosition(i);
					FileDb f = mdb.fillFile(filesCursor);
					if(fu.deleteFileAndMark(f, mdb))
					{
						Long nowFree = getFreeSpace();
						if (nowFree != null)
							spaceFree = nowFree * 1024;
						if(mps!= null)
							mps.removeFromPlaylist(f);
					}
					if (spaceFree > spaceToClear)
						break;
				}
				filesCursor.close();
			}
		}else{
			//limit the space used by downloaded files to spaceSize MB
			FlagValue[] flagValues = new FlagValue[] {
					new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
					new FlagValue(FileDb.FLAG_MASK_DELETED, false)};
			// Usage-cap mode totals sizes from the database records, kept files included, so kept
			// files count against the cap even though this mode never deletes them.
			Cursor filesCursor = mdb.fetchAllFiles(flagValues, null, "downloadDate asc");
			
			long downloadSize = 0;
			
			if (filesCursor.getCount() > 0){
				for(int i = 0; i < filesCursor.getCount(); i++) {
					filesCursor.moveToPosition(i);
					FileDb f = mdb.fillFile(filesCursor);
					
					downloadSize = downloadSize + (f.size / 1024);
				}
			}
			
			// Projected use in KB, e.g. records totalling 92,160 KB plus a 20,971,520-byte
			// download give 112,640 KB, which is over a 100 MB cap of 102,400 KB.
			long spaceAfterDownload = downloadSize + (spaceToDownloadInB / 1024);
			
			//if the limit would be exceeded, remove mostly listened files first
			
			if (spaceAfterDownload > (spaceSize * 1024)){
				long deletedSize = 0;
				
				int ctr = 0;
				boolean deleteNotListened = false;
				
				while (spaceAfterDownload - deletedSize > spaceSize * 1024 && filesCursor.getCount() > 0 && ctr < filesCursor.getCount()){
					filesCursor.moveToPosition(ctr);
					FileDb f = mdb.fillFile(filesCursor);
					
					// The first sweep deletes non-kept files that are listened with position above
					// 90; once deleteNotListened is set, non-kept files not yet listened also
					// qualify, while listened files at position 90 or below never do.
					if (!f.getFlag(FileDb.FLAG_MASK_KEEP) && ((f.getFlag(FileDb.FLAG_MASK_LISTENED) && f.position > 90) || (deleteNotListened && (!f.getFlag(FileDb.FLAG_MASK_LISTENED))))){
						if(fu.deleteFileAndMark(f, mdb)){
							// Freed space is taken from the recorded size, not re-measured on
							// disk.
							deletedSize = deletedSize + (f.size / 1024);
							if(mps!= null)
								mps.removeFromPlaylist(f);
						}
					}
					
					if ((spaceAfterDownload - deletedSize) < (spaceSize * 1024)){
						break;
					}
					
					ctr++;
					
					// After the first full sweep, if the projection is still over the cap, ctr
					// restarts at 0 for one more sweep that includes unlistened files; when that
					// sweep ends, the while condition stops the loop even if the cap is still
					// exceeded.
					if (ctr >= filesCursor.getCount()){
						//try deleting files that havent been listened to
						if (((spaceAfterDownload - deletedSize) > (spaceSize * 1024) && !deleteNotListened)){
							ctr = 0;
							deleteNotListened = true;
						}
					}
				}
				
			}
			filesCursor.close();
		}
		mdb.close();
	}
	
	/**
	 * Clear all files
	 * @param c
	 * @return
	 */
	public static boolean clearAllFiles(Context c, MediaPlayerService mps) {
		boolean allDeleted = true;
		
		FeedsDbAdapter mdb = new FeedsDbAdapter(c);
		FileDbUtil fu = new FileDbUtil();
		mdb.open();
		
		FlagValue[] flagValues = new FlagValue[] {
				new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
				new FlagValue(FileDb.FLAG_MASK_DELETED, false)};
		Cursor filesCursor = mdb.fetchAllFiles(flagValues, null, null);
		
		for(int i = 0; i < filesCursor.getCount(); i++) {
			filesCursor.moveToPosition(i);
			FileDb f = mdb.fillFile(filesCursor);
			// The non-short-circuit & keeps calling deleteFileAndMark for every file after a
			// failure, and makes the result false if any single deletion failed; kept files are
			// included because KEEP is not in the filter.
			allDeleted = allDeleted & fu.deleteFileAndMark(f, mdb);
			
			// The playlist entry is removed whether or not the deletion succeeded.
			if(mps!= null)
				mps.removeFromPlaylist(f);
		}
		
		filesCursor.close();
		
		mdb.close();
		
		return allDeleted;
	}
	
	/**
	 * Clear all files that have been listened to
	 * @param c
	 * @param type 2 = only files with less than 9000 missing
	 * @return
	 */
	public static boolean clearFilesListened(Context c, int type, MediaPlayerService mps) {
		boolean allDeleted = true;
		
		FeedsDbAdapter mdb = new FeedsDbAdapter(c);
		FileDbUtil fu = new FileDbUtil();
		mdb.open();
		
		HashMap<String, Object> whereData = new HashMap<String, Object>();
		
		// Type 2 adds a missing_low value of 9000 to the query's where data; any other type adds
		// no extra condition.
		if (type == 2){
			whereData.put("missing_low", 9000);
		}
		
		FlagValue[] flagValues = new FlagValue[] {
				new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
				new FlagValue(FileDb.FLAG_MASK_DELETED, false),
				new FlagValue(FileDb.FLAG_MASK_LISTENED, true),
				new FlagValue(FileDb.FLAG_MASK_KEEP, false)};
		// Only listened, downloaded, undeleted and non-kept files are fetched.
		Cursor filesCursor = mdb.fetchAllFiles(flagValues, whereData, null);
		
		for(int i = 0; i < filesCursor.getCount(); i++) {
			filesCursor.moveToPosition(i);
			FileDb f = mdb.fillFile(filesCursor);
			allDeleted = allDeleted & fu.deleteFileAndMark(f, mdb);
			
			if(mps!= null)
				mps.removeFromPlaylist(f);
		}
		
		filesCursor.close();
		
		mdb.close();
		
		return allDeleted;
	}
	
	/**
	 * Return the free space on the sdcard
	 * @return free space in MB
	 */
	public static Long getFreeSpace() {	
		Long freeSpace = null;
		
		if (sdMounted()){
			try{
				// The cached StatFs is re-pointed at the external storage root, so the figure
				// describes that volume rather than the app directory it was created on.
				getSf().restat(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Dividing the block count by 1024 first truncates, e.g. 2,048,000 blocks of 4096
				// bytes give 2000 × 4096 / 1024 = 8000 MB, and any remainder below 1024 blocks is
				// dropped; any exception, a null StatFs included, leaves the result null.
				long freeSpc = (getSf().getAvailableBlocks() / 1024) * sf.getBlockSize() / 1024;
				freeSpace = freeSpc;
			}catch(Exception ex){
			}
		}
		return freeSpace;
	}
	
	/**
	 * Return the space used to store files
	 * @param c
	 * @return size in MB
	 */
	public static long getSpaceUsed(Context c){
		FeedsDbAdapter mdb = new FeedsDbAdapter(c);
		
		mdb.open();
				
		FlagValue[] flagValues = new FlagValue[] {
				new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true),
				new FlagValue(FileDb.FLAG_MASK_DELETED, false)};
		Cursor filesCursor = mdb.fetchAllFiles(flagValues);
		
		ArrayList<FileDb> files = mdb.fillFiles(filesCursor);
		
		filesCursor.close();
		
		long selSpc = 0;
		for (int i = 0; i < files.size(); i++) {
			// Uses the real file length on disk, truncated to whole MB per file before summing, so
			// ten 1.5 MB files count as 10 MB and files under 1 MB add nothing; a missing file has
			// length 0.
			File f = new File(files.get(i).path);
			
			selSpc = selSpc + (f.length() / 1024 / 1024);
		}
		
		mdb.close();
		
		return selSpc;
	}
	
	public static String getSizeStr(long spaceLongMb) {
		String spaceStr = spaceLongMb + "Mb";
				
		// Switches to whole GB only above 1024 MB, truncating: 1536 gives "1Gb", while exactly
		// 1024 stays "1024Mb".
		if (spaceLongMb > 1024 ){
			spaceStr = (spaceLongMb / 1024) + "Gb"; 
		}
		
		return spaceStr;
	}

	public static void cleanTmpDir(Context c) {
		File dlTmpDir = new File(Globals.DL_LOCATION_TMP);
		
		// Plain files in the temp folder whose name matches no partially downloaded, undeleted
		// record are deleted; subdirectories are left alone.
		if (dlTmpDir.exists()){
			File[] list = dlTmpDir.listFiles();
			
			FeedsDbAdapter mdb = new FeedsDbAdapter(c);
			
			ArrayList<FileDb> filesdb;
			try{
				mdb.open();
				
				//files in the tmp dir that are not in the db get deleted
				FlagValue[] flagValues = new FlagValue[] {
						new FlagValue(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED, true),
						new FlagValue(FileDb.FLAG_MASK_DELETED, false)};
				Cursor filesCursor = mdb.fetchAllFiles(flagValues);
				
				filesdb = mdb.fillFiles(filesCursor);
				filesCursor.close();
				
				mdb.close();
			}catch(Exception ex) {
				if (mdb != null) {
					mdb.close();
				}
				return;
			}
			finally{
				if (mdb != null) {
					mdb.close();
				}
			}
					
			if (list != null && filesdb != null){
				for(File f : list) {
					if (f.isFile()){
						boolean found = false;
						for(FileDb filedb : filesdb) {
							if (filedb.name.equals(f.getName())){
								found = true;
								break;
							}
						}
						if (!found)
							f.delete();
					}
				}
			}
		}
		
	}
	
	public static void deleteRecursive(File root) {
		// Deletes depth first so each directory is emptied before its own delete; root is deleted
		// last even when it is a plain file, and individual delete failures are ignored.
		if (root.exists() && root.isDirectory()) {
			File[] list = root.listFiles();
			if (list != null) {
				for (File f : list) {
					if (f.isFile()) {
						f.delete();
					} else if (f.isDirectory()) {
						deleteRecursive(f);
					}
				}
			}
		}
		root.delete();
	}
}

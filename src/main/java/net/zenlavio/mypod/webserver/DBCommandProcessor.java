/*
 * Answers the web client's database requests, chosen by the action parameter, with a JSON reply
 * wrapped in parentheses. The constructor opens a FeedsDbAdapter and starts and binds
 * DownloadService. processCommand reads feeds, files and tags through the adapter, saves feeds and
 * tags, queues downloads by intent, and reports on or toggles the bound download service. Every
 * result and error goes into one map that is serialised at the end, and release closes the adapter
 * and unbinds the service.
 */
package net.zenlavio.mypod.webserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.DownloadService;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.OnAsyncListener;
import net.zenlavio.mypod.util.TagUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Allows the feed to be listed
 * commands:
 * 
 * allfeeds
 * allfiles
 * 
 */
public class DBCommandProcessor extends CommandProcessor {

	public static String command="db";
	
    FeedDbUtil feedutil=new FeedDbUtil();
    FeedsDbAdapter mDBAdapter;
    DownloadService dls=null;
    /**
     * Set by the download service's update callback and cleared when dlstat reports it, so each
     * update shows up in one dlstat reply only.
     */
    boolean dlUpdate=false;
    
    
    OnAsyncListener<Integer> updateListener=new OnAsyncListener<Integer>(){ 
		@Override
		public void onAsync(Integer param) {
			dlUpdate=true;
		}};
	
	/**
	 * dls stays null until the binding connects and again after a disconnect; dlstat and
	 * dlpauseresume answer Not connected while it is null.
	 */
	private ServiceConnection dlConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        dls = ((DownloadService.DownloadBinder)service).getService();
	        // Hooks updateListener into the service, so service updates set dlUpdate.
	        dls.onUpdateListener=updateListener;
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        dls = null;
	    }
	};
	
	public DBCommandProcessor(Context act) {
		super(act);
		if(mDBAdapter==null){
			this.mDBAdapter = new FeedsDbAdapter(act);
	        this.mDBAdapter.open();
		}
		if(dls==null){
			Intent intentBind=new Intent(act,DownloadService.class);
			// The bind below passes flags 0, which does not create the service, so the service is
			// started first to give the binding a running service to attach to.
			act.startService(new Intent(act,DownloadService.class));
			act.bindService(intentBind, dlConnection, 0);
		}
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public StringBuffer processCommand(RequestData req) {
		// Every action fills this one map, and the errors vector sits under the error key, so
		// errors appended later still appear in the reply.
		HashMap<Object,Object> dataObject=new HashMap<Object, Object>();
    	Vector<String>errors=new Vector<String>();
		dataObject.put("error", errors);
		StringBuffer buffer;
		try{
			HashMap<String, String> params = req.getParams();
			
			String action = params.get("action");
			// Stays -1 when id is missing or not a number, because parseInt throws in both cases
			// and the exception is ignored; getfile and getfeed then look up -1, and deleteFeed
			// rejects it.
			Integer id = new Integer(-1);
			try{
				id=Integer.parseInt(params.get("id"));
			}catch(Exception e){
			}
			
			if(action!=null){
				if(action.equals("allfiles")){//retrieve all files, but only downloaded, and not been deleted.
					// Only rows with the downloaded flag set and the deleted flag clear are
					// listed; descriptions are blanked before sending, and extra holds a 64-size
					// icon for each file at the same index as in files.
					Cursor c=this.mDBAdapter.fetchAllFiles(new FlagValue[]{new FlagValue(FileDb.FLAG_MASK_DOWNLOADED,true),new FlagValue(FileDb.FLAG_MASK_DELETED,false)});
					ArrayList<FileDb> files=new ArrayList<FileDb>();
					dataObject.put("files", files);
					ArrayList<HashMap<String,String>> extra=new ArrayList<HashMap<String,String>>();
					dataObject.put("extra", extra);
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						FileDb fillFile = this.mDBAdapter.fillFile(c);
						fillFile.description="";
						files.add(fillFile);
						
						HashMap<String,String> extradata=new HashMap<String,String>();
						extra.add(extradata);
						extradata.put("icon", FileDbUtil.getFileTypeIcon(fillFile, 64));
					}
					c.close();
				}else if(action.equals("getfile")){
					Cursor c=this.mDBAdapter.fetchFile(id, null);
					if(c.getCount()>0){
						c.moveToPosition(0);
						dataObject.put("file", this.mDBAdapter.fillFile(c));
					}else{
						errors.add("Could not get the file.");
					}
					c.close();
				}else if(action.equals("allfeeds")){
					Cursor c=this.mDBAdapter.fetchAllFeeds();
					ArrayList<FeedDb> feeds=new ArrayList<FeedDb>();
					dataObject.put("feeds", feeds);
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						FeedDb fillFeed = this.mDBAdapter.fillFeed(c);
						this.mDBAdapter.fillFeedTags(fillFeed);
						feeds.add(fillFeed);
					}
					c.close();
				}else if(action.equals("getfeed")){
					Cursor c=this.mDBAdapter.fetchFeed(id, null);
					if(c.getCount()>0){
						c.moveToPosition(0);
						FeedDb fillFeed = this.mDBAdapter.fillFeed(c);
						this.mDBAdapter.fillFeedTags(fillFeed);
						dataObject.put("feed", fillFeed);
					}else{
						errors.add("Could not get the feed");
					}
					c.close();
				}else if(action.equals("alltags")){
					Cursor c=this.mDBAdapter.fetchAllTags();
					ArrayList<TagDb> tags=new ArrayList<TagDb>();
					dataObject.put("tags", tags);
					for(int i=0;i<c.getCount();i++){
						c.moveToPosition(i);
						TagDb fillTag = this.mDBAdapter.fillTag(c);
						tags.add(fillTag);
					}
					c.close();
				}else if(action.equals("addtag")){
					// The duplicate check and the stored tag both use the value after TagUtil.cap.
					String value=TagUtil.cap(params.get("value"));
					TagDb newTag=new TagDb();
					newTag.tag=value;
                    TagDb ftag=this.mDBAdapter.checkTagPresent(newTag);
                    if(ftag!=null){
						errors.add("Tag already exists: "+value);
					}else{
						this.mDBAdapter.createOrUpdateTag(newTag);
						dataObject.put("result", "ok");
					}
				}else if(action.equals("saveFeed")){
					KeyUtil ku=new KeyUtil();
					// If the app is not unlocked, a save is refused once ten or more feeds exist:
					// feedCount 9 passes, while feedCount 10 adds the error and skips the save,
					// even for an edit of an existing feed.
					ku.checkForUnlockKey(act, true);
					boolean ok=true;
					if(!Globals.unlocked){
						int feedCount=mDBAdapter.getFeedCount();
						if(feedCount>9){
							errors.add("You have reached the maximum (10) for the free app.");
							ok=false;
						}
					}
					if(ok==true){
						// The feed parameter is a JSON object whose id selects a stored feed to
						// update; otherwise a new FeedDb is filled from the JSON and saved through
						// FeedDbUtil.
						JSONObject obj=new JSONObject(new JSONTokener(params.get("feed")));
						Long feedId = obj.getLong("id");
						Cursor c=this.mDBAdapter.fetchFeed(feedId, null);
						FeedDb feed;
						if(c.getCount()>0){
							feed=this.mDBAdapter.fillFeed(c);
						}else
							feed=new FeedDb();
						feed.extractFeed(obj,this.mDBAdapter);
						feedutil.createFeed(feed, act);
						dataObject.put("result", "ok");
						c.close();
					}
				}else if(action.equals("checkFeed")){
					EditUtil eu=new EditUtil();
					JSONObject obj=new JSONObject(new JSONTokener(params.get("feed")));
					Long feedId = obj.getLong("id");
					FeedDb feed=null;
					// Nothing is saved here: a known id returns the stored feed as it is, and
					// otherwise the JSON feed is matched by URL, with a match returned along with
					// its tags and a Feed already exists error.
					if(feedId!=null&&feedId>0){
						Cursor c=this.mDBAdapter.fetchFeed(feedId, null);
						if(c.getCount()>0){
							feed=this.mDBAdapter.fillFeed(c);
						}
						c.close();
					}
					if(feed==null){
						feed=new FeedDb();
						feed.extractFeed(obj,this.mDBAdapter);
						FeedDb resfeed=eu.checkFeedByURL(this.mDBAdapter, feed);
						if (resfeed!=null) {
							errors.add("Feed already exists.");
							feed=resfeed;
							this.mDBAdapter.fillFeedTags(feed);
						}else{
							// A blank directory is generated before the URL is checked; a blank
							// URL only adds an error and skips checkFeed.
							if(feed.directory==null || "".equals(feed.directory))
								eu.genFeedDirectory(feed);
							if(feed.url==null || "".equals(feed.url))
								errors.add("Please enter a URL");
							else
								eu.checkFeed(feed);
						}
					}
					// result is ok even when errors were added, so the error list is what tells a
					// client the check failed.
					dataObject.put("result", "ok");
					dataObject.put("feed", feed);
				}else if(action.equals("deleteFeed")){
					// Ids of zero or below, including the -1 default, are rejected before any
					// lookup.
					if(id<=0)
						errors.add("No feed selected:"+id);
					else{
						FeedDbUtil fu=new FeedDbUtil();
						FeedDb f=this.mDBAdapter.fetchFeed(id);
						if(f!=null){
							fu.deleteFeed(f,mDBAdapter);
							dataObject.put("result", "ok");
						}else
							errors.add("Feed doesnt exist:"+id);	
					}
				}else if(action.equals("queue")){
					// The file is rebuilt from JSON, flagged as queued and handed to
					// DownloadService in a Bundle, using the action string as the extra key; ok
					// means the intent was sent, not that the download finished.
					JSONObject obj=new JSONObject(new JSONTokener(params.get("file")));
					FileDb f=new FileDb();
					f.extractFile(obj);
					f.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED,true));

					Intent itemintent = new Intent(act,DownloadService.class);
					itemintent.setAction("com.mypod.intent.DOWNLOADFILE");//defined INTENT
				    Bundle b=new Bundle();
				    b.putParcelable("file",f);
				    itemintent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
				    act.startService(itemintent);
				    dataObject.put("result", "ok");
				}else if(action.equals("checkFile")){
					JSONObject obj=new JSONObject(new JSONTokener(params.get("file")));
					FileDb f=new FileDb();
					f.extractFile(obj);
					FileDb checkFileDb = this.mDBAdapter.checkFilePresent(f);
					dataObject.put("file", checkFileDb);
				}else if(action.equals("checkFeedEntries")){
					// urls is a JSON array of remote URLs, each checked on its own; only matches
					// are returned, so three URLs with one known file give a files list of one.
					JSONArray arr=new JSONArray(new JSONTokener(params.get("urls")));
					Vector<FileDb> foundFiles=new Vector<FileDb>();
					for(int j=0;j<arr.length();j++){
						FileDb testFile=new FileDb();
						testFile.remoteUrl=arr.getString(j);
						FileDb checkFileDb = this.mDBAdapter.checkFilePresent(testFile);
						if(checkFileDb!=null){
							foundFiles.add(checkFileDb);
						}
					}
					dataObject.put("files", foundFiles);
				}else if(action.equals("dlstat")){
					HashMap<String,Object> dlStuff=new HashMap<String, Object>();
					if(dls!=null){
						dlStuff.put("update", new Boolean(dlUpdate));
						dlUpdate=false;
						dlStuff.put("status", dls.status);
						dlStuff.put("paused", dls.paused);
						if(dls.currentDownload!=null){
							HashMap<String,Object> curDl=new HashMap<String, Object>();
							dlStuff.put("current", curDl);
							curDl.put("status", dls.currentDownload.status);
							curDl.put("title", dls.currentDownload.title);
							curDl.put("file", dls.currentDownload.downloadFile);
							curDl.put("progress", dls.currentDownload.progress);
						}
						dlStuff.put("queue", dls.queueFiles.size());
						dlStuff.put("finished", dls.finishedTasks.size());
						// Counts finished tasks whose success flag is set: 5 finished tasks with 2
						// failures give finished 5 and success 3.
						int countSuccess = 0;
						for (int i=0;i<dls.finishedTasks.size();i++){
							if (dls.finishedTasks.get(i).success)
								countSuccess++;
						}
						dlStuff.put("success", countSuccess);
					}else{
						dataObject.put("error", "Not connected");
					}
					dataObject.put("dlstat", dlStuff);
				}else if(action.equals("dlpauseresume")){
					if(dls!=null){
						// Toggles the state: a paused service resumes and a running one pauses,
						// and paused reports the state read right after the call.
						if(dls.paused){
							dls.resumeDownloading();
						}else{
							dls.pauseDownloading();
						}
						dataObject.put("result", "OK");
						dataObject.put("paused", dls.paused);
					}else{
						dataObject.put("error", "Not connected");
					}
				}				
			}
			// The whole map is serialised by JSONData and wrapped in parentheses.
			buffer=new StringBuffer("("+json.asJSON(dataObject)+")");
		}catch(Exception e){
			// Any exception lands here, such as malformed JSON in a parameter; its message joins
			// the errors and the same map is serialised again, keeping whatever the action had
			// already added.
			Log.e("MyPOD", "error processing", e);
			errors.add(e.getMessage());
			try{
				buffer=new StringBuffer("("+json.asJSON(dataObject)+")");
			}catch(Exception f){
				Log.e("MyPOD", "error processing", f);
				// Last fallback when serialisation also fails: a fixed parenthesised error text.
				buffer=new StringBuffer("(\"error\":\"Internal error.\")");
			}
		}
		return buffer;
	}

	@Override
	public void release() {
		if(mDBAdapter!=null)
			this.mDBAdapter.close();
		// Unbinding a connection that never bound throws, so the exception is ignored here.
		try{
			act.unbindService(dlConnection);
		}catch(Exception e){
		}
	}
}

/*
 * Handles the "player" web command by driving the foreground or background player of the media
 * player service and replying with a JSON object wrapped in parentheses. The constructor starts
 * and binds the service, but the bind completes later through mConnection, so processCommand
 * returns an error object until mpService is set. Each request picks a player from "prefix",
 * optionally loads a file row by the "file" id from the shared database adapter, then runs one
 * "action" and reports results and errors in the reply. release must be called to unbind the
 * service and close the adapter.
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

import java.util.HashMap;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.MediaPlayerService;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.MediaPlayerWrapper;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PlayerCommandProcessor extends CommandProcessor {
	
	/**
	 * Returned by getCommand as the name under which this processor handles requests.
	 */
	public static String command="player";
	/**
	 * Set and cleared only by the mConnection callbacks; null before the bind completes and after
	 * the service process dies.
	 */
	MediaPlayerService mpService;
	FileDbUtil fdbu;

	public PlayerCommandProcessor(Context act) {
		super(act);
		
		// Starting the service as well as binding keeps it running after release unbinds it.
		Intent intent = new Intent(act, MediaPlayerService.class);
		act.startService(intent);
		if(mpService==null) {
			Intent intentBind = new Intent(act, MediaPlayerService.class);
			// With flags 0 the bind does not create the service itself; it relies on the
			// startService call above.
			act.bindService(intentBind, mConnection, 0);
		}
		if(mDBAdapter==null) {
			mDBAdapter=new FeedsDbAdapter(act);
			mDBAdapter.open();
		}
		
		fdbu = new FileDbUtil();
		
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, getService returns
			// the MediaPlayerService object that is needed to call functions.
			mpService = ((MediaPlayerService.MediaBinder)service).getService();
		}

		@Override
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been unexpectedly disconnected,
	        // i.e. its process crashed.
	        mpService = null;
	    }
	};

	/**
	 * Opened once in the constructor, shared by every request on this processor and closed in
	 * release.
	 */
	FeedsDbAdapter mDBAdapter;

	@Override
	public StringBuffer processCommand(RequestData req) {
		
		StringBuffer ret = null;
		
		if(mpService!=null) {
			
			HashMap<String,String> params = req.getParams();
			// The error and messages vectors go into the map before any action runs, so they are
			// serialized even when an exception aborts the action.
			HashMap<String, Object> dataObject=new HashMap<String, Object>();
			Vector<String> errors=new Vector<String>();
			dataObject.put("error",errors);
			Vector<String> messages=new Vector<String>();
			dataObject.put("messages",messages);
			
			try {
				String prefix= params.get("prefix");
				dataObject.put("prefix", prefix);
				
				MediaPlayerWrapper selMPW;
				
				// Any prefix other than "fg", including a missing one, selects the background
				// player.
				if("fg".equals(prefix)) {
					selMPW=mpService.getMFGPlayerBean();
				} else {
					selMPW=mpService.getMBGPlayerBean();
				}
				
				String action = params.get("action");
				// Stays -1 when "value" is missing or not a number.
				Integer value = -1;
				try {
					value = Integer.parseInt(params.get("value"));
				} catch(Exception e) {
				}
				
				FileDb file = null;
				Integer fileid = -1;
				
				// Every exception here is swallowed; file is assigned only once fillFile returns,
				// so a missing or non-numeric id leaves it null and the actions below treat that
				// as no file given.
				try {
					fileid = Integer.parseInt(params.get("file"));
					Cursor c = mDBAdapter.fetchFile(fileid, null);
					c.moveToFirst();					
					file = mDBAdapter.fillFile(c);
					file.feedTitle=mDBAdapter.fetchFeedTitle(file.feedId);
					c.close();
				} catch(Exception e) {
				}
				
				// With no action the reply carries only prefix, error and messages.
				if(action!=null) {
					if(action.equals("info")) {
						// The whole wrapper object is serialized; the feed image and type are
						// added only while a file is loaded.
						dataObject.put("mpw", (selMPW));
						if(selMPW.file!=null){
							FeedDb feed=mDBAdapter.fetchFeed(selMPW.file.feedId);
							dataObject.put("feedImg", feed.imgUrl);
							dataObject.put("type", feed.type);
						}
					} else if(action.equals("time")) {
						// Returns the live playback figures of the selected player in one reply.
						dataObject.put("pos", selMPW.getPosition());
						dataObject.put("dur", selMPW.getDuration());
						dataObject.put("vol", selMPW.getVolume());
						dataObject.put("status", selMPW.getStatus());
						dataObject.put("state", selMPW.getState());
						dataObject.put("seeking", selMPW.isSeeking());
						dataObject.put("buffered", selMPW.getBuffered());
					} else if(action.equals("play")) {
						if(file!=null) {
							Log.e("MyPOD","file:"+file);
							selMPW.playMedia(file, "local");
							dataObject.put("result", "ok");
							Log.e("MyPOD","played");
						} else if(selMPW.file!=null) {
							selMPW.play();
							dataObject.put("result", "ok");
						} else {
							errors.add("couldn't play");
						}
					} else if(action.equals("pause")) {
						// Without a loaded file this adds no "result" key and no error; skipb and
						// skipf below behave the same.
						if(selMPW.file!=null)  {
							selMPW.pause();
							dataObject.put("result", "ok");
						}
					} else if(action.equals("skipb")) {
						if(selMPW.file!=null) {
							selMPW.jumpBack();
							dataObject.put("result", "ok");
						}
					} else if(action.equals("skipf")) {
						if(selMPW.file!=null)  {
							selMPW.jumpFwd();
							dataObject.put("result", "ok");
						}
					} else if(action.equals("vol")) {
						if(selMPW.file!=null) {
							if(value>=-1) {
								Log.e("MyPOD","Setting volume");
								// The value is a percentage divided by 100, so value=50 sets 0.5f.
								selMPW.setVolume(value/100.0f);
								dataObject.put("result", "ok");
							} else {
								dataObject.put("result", "fail");
							}
						}
					} else if(action.equals("pos")) {
						if(selMPW.file!=null) {
							if(value>=-1) {
								Log.e("MyPOD","Setting position");
								// The value is passed to seekToPC unchanged.
								selMPW.seekToPC(value);
								dataObject.put("result", "ok");
							} else {
								dataObject.put("result", "fail");
							}
						}
					} else if(action.equals("addplaylist")) {
						if(file!=null) {
							boolean downloaded=false;
							
							// The entry uses the "local" source only if the file is flagged
							// downloaded and not flagged deleted, otherwise "stream"; it goes to
							// the foreground list when prefix is "fg".
							if(file.getFlag(FileDb.FLAG_MASK_DOWNLOADED) && !file.getFlag(FileDb.FLAG_MASK_DELETED)) {
								downloaded=true;
							}
							
							MediaPlayerService.PlaylistEntry entry;
							mpService.addToPlayList(entry=new MediaPlayerService.PlaylistEntry(file, 1, -1, downloaded?"local":"stream"),prefix.equals("fg"));
						}
					} else if(action.equals("deleteFile")) {
						if(file!=null) {
							boolean fileDeleted;
							fileDeleted=fdbu.deleteFileAndMark(file,mDBAdapter); 
							// The file leaves the playlist even when the delete fails; the error
							// then carries its path.
							mpService.removeFromPlaylist(file);
							if(!fileDeleted) {
								errors.add("Could not delete file.:"+file.path);
							}
						}
					} else if(action.equals("next")) {
						// The entry returned by the service is played on the selected player with
						// the entry's own source type.
						MediaPlayerService.PlaylistEntry ple=mpService.getNext(prefix.equals("fg"));						
						if(ple!=null) {
							selMPW.playMedia(ple.file, ple.type);
						} else {
							errors.add("No files left in playlist");
						}						
					} else if(action.equals("last")) {
						MediaPlayerService.PlaylistEntry ple=mpService.getPrev(prefix.equals("fg"));
						if(ple!=null) {
							selMPW.playMedia(ple.file, ple.type);
						} else {
							errors.add("No files left in playlist");
						}
					} else if(action.equals("stream")) {
						if(mpService!=null) {
							// Here "file" holds a JSON description of the file rather than an id,
							// and playback is handed to the service through a PLAY intent whose
							// track follows the prefix.
							JSONObject obj=new JSONObject(new JSONTokener(params.get("file")));
							
							FileDb filedb=new FileDb();
							filedb.extractFile(obj);
							filedb.path="";
							filedb.name="";
							
							Bundle b=new Bundle();
							b.putParcelable("file",filedb);
							b.putString("source", "stream");
							
							if(prefix.equals("fg")) {
								b.putString("track", "foreground");
							} else {
								b.putString("track", "background");
							}
							
							Intent intent = new Intent(this.act, MediaPlayerService.class);
							intent.putExtra("com.mypod.intent.PLAY", b);
							intent.setAction("com.mypod.intent.PLAY");
							this.act.startService(intent);
							
						}
					}
				}
			} catch(Exception e) {
				// Any failure in an action is logged and its message is added to the error list of
				// the reply.
				Log.e("MyPOD",e.getMessage());
				errors.add(e.getMessage());
			}
			
			StringBuffer processedData=null;
			try {
				// Wraps the JSON in parentheses, so {"prefix":"fg",...} is returned as
				// ({"prefix":"fg",...}).
				processedData = new StringBuffer("("+json.asJSON(dataObject)+")");
			} catch(Exception e) {
				processedData = new StringBuffer("({\"error\":\"Internal error\"})");				
			}
			ret = processedData;
			
		} else {
			// Returned while the service is not yet bound or after its process has died.
			ret = new StringBuffer("({\"error\":\"Couldn't connect to media service\"})");
		}
		
		return ret;
	}

	@Override
	public void release() {
		// Unbinding throws when the connection is not registered; the exception is logged so the
		// adapter below is still closed.
		try {
			act.unbindService(mConnection);
		} catch(Exception e) {
			Log.e("MyPOD",""+e.getMessage());
		}
		
		if(mDBAdapter!=null)
			mDBAdapter.close();
	}

	@Override
	public String getCommand() {
		return command;
	}
	
}

package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.google_reader.GoogleLoginUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A synchronisation utility.
 * This class handles the main sync processes, encoding the DB to JSON and then sending the encoded data to the MyPOD server.
 *
 */
public class SyncUtil {
	/**
	 * When true, every feed is sent with remoteId -1 and every returned remote id is written back,
	 * whatever is stored locally.
	 */
	static boolean overWriteFeedIDS = false;
	Context c;
	/**
	 * Checked only while server results are applied. Setting it stops later results from being
	 * written.
	 */
	boolean cancelled=false;

	/**
	 * Create with the parent Context.
	 * @param c
	 */
	public SyncUtil(Context c){
		this.c=c;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Step through the DB, creating the data to send.  Then perform the remote call and process the result.
	 */
	public void doSync(){
		FeedsDbAdapter mdb=new FeedsDbAdapter(c);
		ArrayList<HashMap<String,Object>> arr = new ArrayList<HashMap<String,Object>>();
		try{
			mdb.open();
			Cursor cur = mdb.fetchAllFeeds();
			
			//send a detailed device entry
			HashMap<String,Object> d = new HashMap<String, Object>();
			KeyUtil ku = new KeyUtil();
			d.put("type","device");
			d.put("devId",ku.getDeviceId(c)); 
			d.put("brand", Build.BRAND);
			d.put("model", Build.MODEL);
			String decrypt = ku.getKey(c);
			// Unlock level sent to the server: 3, 2 or 1 for keys starting "Email", "PayPl" or
			// "Unlck"; 0 for no key or any other key.
			if (decrypt==null) d.put("unlocked",  0);
			else if (decrypt.indexOf("Email")==0) d.put("unlocked",  3);
			else if (decrypt.indexOf("PayPl")==0) d.put("unlocked",  2);
			else if (decrypt.indexOf("Unlck")==0) d.put("unlocked",  1);
			else  d.put("unlocked",  0);
			
			arr.add(d);
			
			//go through the DB locally, creating a new list of values to send.
			for (int i=0;i<cur.getCount();i++){
				cur.moveToPosition(i);
				FeedDb f = mdb.fillFeed(cur);
				HashMap<String,Object> fd = new HashMap<String, Object>();
				fd.put("type","feed");
				fd.put("url",f.url); 
				fd.put("flags", f.flags);
				fd.put("rating", f.rating);
				fd.put("localId", f.id);
				fd.put("remoteId", overWriteFeedIDS ? -1L :f.remoteID);
				arr.add(fd);
			}
			
			cur.close();
			
			mdb.close();
		} catch (Exception e){
			// Any failure while reading the DB abandons the sync before the server is contacted.
			if (mdb!=null) mdb.close();
			return;
		} finally{
			if (mdb!=null) mdb.close();
		}
		// Reached only after the device entry was added, so the list is never empty here.
		if (arr.size()>0){
			try{
			//get auth key for appengine
			GoogleLoginUtil glu = new GoogleLoginUtil(c);
			boolean isAuth=false;
			// Login is tried only when credentials are stored; otherwise the request goes out
			// without auth.
			if (glu.getLdu().checkPrefsSet()){
				isAuth = glu.getAuthKey();	
			} 
			if (!isAuth){
				//sync will work but ratings not saved.
				showMessage("Warning: login details not valid - synching anonymously (ratings not saved).");
			}
			
			//get the JSON
			JSONData json = new JSONData();
			json.setUseArrayObjects(false);
			
			//request setup
			ArrayList<BasicNameValuePair> vars = new ArrayList<BasicNameValuePair>();
			String requestJSON = json.asJSON(arr).toString();
			vars.add(new BasicNameValuePair("data",requestJSON));
			
			//remote call
			HashMap<String,String> headers = new HashMap<String, String>();
			String result = glu.appengineRequest("http://feedsync.example/sync", vars, headers, false);
			try{
				//returned JSON - process.
				mdb.open();
				// All remote-id updates go in one transaction, and the finally block ends it and
				// closes the DB even when parsing fails.
				mdb.beginTranscation();
				JSONObject resultObj = new JSONObject(new JSONTokener(result));
				
				String statusr = resultObj.getString("status");
				if ("OK".equals(statusr)){
					JSONArray resultList = resultObj.getJSONArray("result");
					
					for (int i=0;i<resultList.length() && !cancelled;i++){					
						
						JSONObject obj = resultList.getJSONObject(i);
						long locid = obj.getLong("localId");
						long remid = obj.getLong("remoteId");
						boolean replace =false;
						try{
							replace = obj.getBoolean("replace");
						}catch(Exception e){}
						FeedDb f = mdb.fetchFeed(locid);
						// The remote id is written only if the feed has none yet (below 1),
						// overwrite mode is on, or the server asked for a replace.
						if (f.remoteID<1 || overWriteFeedIDS || replace){
							f.remoteID = remid;
							mdb.createOrUpdateFeed(f);
						}
						
					}
					showMessage("Sync complete");
					// The last-sync time, in epoch milliseconds, is stored only after an "OK"
					// status.
					SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = settings.edit();
					edit.putLong("sync.last", System.currentTimeMillis());
					
					edit.commit();
				} else {
					showMessage("Sync failed");
				} 
			}finally{
				mdb.endTransaction();
				mdb.close();
			}
			} catch (Exception e){
				Log.d("MyPOD",""+e.getMessage());
				e.printStackTrace();
				showMessage("Sync failed:"+e.getMessage());
				
			}
		}
	}
	
	/**
	 * Display a message to the user.  If the context sent is just an app context, then log it rather than display it.
	 * @param msg
	 */
	private void showMessage(final String msg){
		// runOnUiThread lets this be called from the sync's worker thread.
		if (c instanceof Activity)
			((Activity)c).runOnUiThread(new EWRunnable(c){
				
				@Override
				public void doEWrun() {
					Toast.makeText(SyncUtil.this.c, msg, 500).show();
					
				}
				
				
			});
		else Log.d("MyPOD","sync: "+msg );
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
}

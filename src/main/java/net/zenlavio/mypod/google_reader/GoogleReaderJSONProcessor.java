/*
 * Builds a title-sorted FeedDb list from a JSON object whose subscriptions array gives each feed's
 * id and title. Category labels are prefixed to the title, and a leading feed/ is removed from the
 * id.
 */
package net.zenlavio.mypod.google_reader;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.zenlavio.db.FeedDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleReaderJSONProcessor {

	
	/**
	 * Returns an empty vector when the input is not a JSON object with subscriptions. A
	 * JSONException partway through stops the loop before the sort, so the feeds read so far come
	 * back unsorted.
	 */
	public Vector<FeedDb> process(String jsonInput){
		Vector <FeedDb> result = new Vector <FeedDb>();
		try {
			
					JSONObject obj = new JSONObject(new JSONTokener(jsonInput));
					
					JSONArray subs = obj.getJSONArray("subscriptions");
					for(int i=0; i < subs.length(); i++){
						FeedDb f = new FeedDb();
						JSONObject feedJson = subs.getJSONObject(i);
						f.url = feedJson.getString("id");
						f.title = feedJson.getString("title");
						JSONArray cats = feedJson.optJSONArray("categories");
						if(cats != null){
							for(int j=0; j <cats.length(); j++){
								// Each label is prepended in turn, so categories A then B give
								// "[B] [A] title".
								f.title = "[" + cats.getJSONObject(j).get("label")+ "] " + f.title;
							}
						}
						if(f.url != null){
							// Strips the prefix only when the id starts with feed/, so other ids
							// are kept whole.
							if(f.url.indexOf("feed/") == 0){
								f.url = f.url.substring("feed/".length());
							}
							if(f.title == null){
								f.title = "No Title";
							}
							result.add(f);
						}//else continue
							
					}
					// sort the feeds by title in ascending order
				      Collections.sort(result, new Comparator<FeedDb>() {
				        public int compare(FeedDb object1, FeedDb object2) {
				          // Compares titles case-sensitively, so upper-case titles sort before
				          // lower-case ones.
				          return object1.title.compareTo(object2.title);
				        }
				      });
			
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
		return result;
		
	}//process

}//class

/*
 * Wraps a Facebook client to fetch the user's friends sorted by name, and to publish a ShareInfo
 * either to someone's wall (stream.publish) or to the user's own links (links.post). Each method
 * builds its request parameters from ShareInfo fields and sends them through the client passed in
 * as an argument. Every response then goes through checkError, which parses the JSON and throws
 * the unchecked FaceBookException when an error_code is present. getFriends and
 * postLinkToSomeonesWall let that exception reach their callers, while postLinkToMyWall catches it
 * and returns null.
 */
package co.uk.cyvator.cards.fb;

import android.os.Bundle;
import android.util.Log;

import co.uk.cyvator.cards.fb.ShareInfo.NameAndId;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookOperations
{
	/**
	 * Gates logging of raw responses; getFriends and postLinkToMyWall log caught exceptions even
	 * when false.
	 */
	public boolean          _isDebug = false;
    Facebook                   fb;
    
    public FaceBookOperations(Facebook fb) {
    	this.fb=fb;
    }
    /*********************************** small data classes ************************************************************************/
    
    public class FaceBookException extends RuntimeException
    {
    	public int errorCode=0;
    	public String errorMessage="None";
    	public String errorReason="None";
    	/**
    	 * Fills the fields from an error response; error_msg and error_reason are optional and
    	 * keep "None" when absent.
    	 */
    	public FaceBookException(JSONObject json)
    	{
    		try
    		{
    			// getInt throws when error_code is missing or not numeric, which jumps to the
    			// fallback below; errorReason then stays "None".
    			errorCode=json.getInt("error_code");
    			if(json.has("error_msg"))
    			{
    				errorMessage=json.getString("error_msg");
    			}
    			if(json.has("error_reason"))
    			{
    				errorReason=json.getString("error_reason");
    			}
    		}
    		catch (JSONException je)
    		{
    			errorCode = -200;
    			errorMessage = "No message";
    		}
    	}
    }
    
    /*********************************** Friends ************************************************************************/
    
    /*
     * Get a list of the logged in users friends and return the data as
     *  NameAndId data structures sorted by name
     */
    public ArrayList<NameAndId> getFriends(Facebook fb)
    {
        try
        {
	    	ArrayList<NameAndId> friends = new ArrayList<NameAndId>();
	        String jsonString = fb.request("me/friends");
	        
	        if (_isDebug) { Log.d("MyPOD", "FaceBook.getFriends: response:" + jsonString); }
	        // A FaceBookException thrown here is not caught below, so it reaches the caller
	        // instead of producing null.
	        JSONObject json = checkError(jsonString);
	    
	        JSONArray jsonFriends = json.getJSONArray("data");
	        int count = 0;
					if(jsonFriends != null)
					{
						count = jsonFriends.length();
					}
	        for (int i = 0; i < count; i++)
	        {
	        	JSONObject jData = jsonFriends.getJSONObject(i);
	        	NameAndId friend = new NameAndId();
	        	// A friend entry without name or id throws JSONException, which discards the whole
	        	// list and returns null.
	        	friend._name=jData.getString("name");
	        	friend._id=jData.getString("id");
	        	friends.add(friend);
	        }
	        // String.compareTo is case-sensitive, so "bob" sorts after "Zoe".
	        Collections.sort(friends, new Comparator<NameAndId>(){
						@Override
						public int compare(NameAndId lhs, NameAndId rhs) {
							return lhs._name.compareTo(rhs._name);
						}     });
	        return friends;
	        
        }
        catch (MalformedURLException e)
        {
            Log.d("MyPOD", "FaceBook.getFriends: bad url : " , e);
        }
        catch (IOException e)
        {
        	  Log.d("MyPOD", "FaceBook.getFriends: io ex : " , e);
        }
        catch (JSONException e)
        {
        	  Log.d("MyPOD", "FaceBook.getFriends: json ex : " , e);
        }
        
        // Null means a request or parse failure, unlike an empty list for a user with no friends.
        return null;
    }
    
    /*********************************** Posting to Facebook ************************************************************************/
    
    /*
     * post a link to someones wall. If "to" is in the share data and has an entry at
     * targetIndex then post to that id.
     */
    public boolean postLinkToSomeonesWall(Facebook fb, ShareInfo s, int targetIndex) // s is the single item to be shared 
    {
    	boolean success=false;
    	Bundle params = new Bundle();
    	params.putString("method", "stream.publish");
    	String srcURL=s._uploadURL;
    	String linkURL=s._linkURL;
      String msg="";
    	// The message is a prefix only when non-empty: message "Hi" with link L gives "Hi:\n \nL",
    	// and no message gives " \nL".
    	if(s._message!=null && !"".equals(s._message))
    	{
    		msg = s._message+":\n";
    	}
    	params.putString("message", msg+" \n"+linkURL);
    	switch (s._shareType) 
    	{
				case IMAGE:
		    	// Values are escaped with JSONObject.quote inside a single-quoted JSON-like
		    	// string; the media name reuses the user message.
		    	params.putString("attachment", 
				        "{'media':[{" +
							"'name':"+JSONObject.quote(s._message)+"," +
							"'type':'image',"+
							"'src':"+JSONObject.quote(srcURL)+","+
							"'href':"+JSONObject.quote(linkURL)+"}]}");
					break;
				case LINK:
					params.putString("attachment", 
				        "{'href':"+JSONObject.quote(s._linkURL)+"}");
					break;
				default:
					break;
			}
    	// EVERYONE sends no privacy parameter.
    	switch(s._sharePrivacy)
    	{
    	case USER:
    		params.putString("privacy","USER");
    		break;
    	case FRIENDS:
    		params.putString("privacy","ALL_FRIENDS"); // not sure if "ALL_FRIENDS" or "FRIENDS_OF_FRIENDS" should be used
    		break;
    	default:
    		break;
    	}
    	// targetIndex must be non-negative: a negative value passes this size check and makes get
    	// throw. An index past the end sends no target_id.
    	if (s._to!=null && s._to.size()>targetIndex)
    	{
    		NameAndId n = s._to.get(targetIndex);
    		params.putString("target_id", n._id);
    		if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: target_id:" + n._id); }
    	}
        try 
        {
            String response = fb.request(params);
            if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: response:" + response); }
            
            try
            {
                // Called only for its throw: a FaceBookException leaves this method, while a
                // non-JSON response is just logged.
                JSONObject json = checkError(response);
            }
            catch(JSONException e)
            {
              if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: json ex : " , e); }
            }
            
            // Success means only that some response arrived, so a non-JSON reply still counts as
            // success.
            if(response!=null)
            {
                success=true;
            }
          } 
          catch (MalformedURLException e) 
          {
              if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: bad url : " , e); }
          } 
          catch (IOException e)
          {
              if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: io ex : " , e); }
          }

    	return success;
    }
    
    /*
     * post a link to my own wall and return the resulting link, or null on failure
     */
    public String postLinkToMyWall(Facebook fb, ShareInfo s) // s is the single item to be shared 
    {
        String resultURL=null;
    	try 
		{
            Bundle params = new Bundle();
            params.putString("method", "links.post");
            String msg = s._message;
    		if(msg!=null && !"".equals(msg))
    		{
    			// The comment is sent only for a non-empty message.
    			params.putString("comment", msg);
    		}
    		// IMAGE posts the upload URL and LINK posts the permanent link.
    		switch (s._shareType) 
    		{
    		case IMAGE:
    		  params.putString("url", s._uploadURL);
    		break;
    		case LINK:
    			params.putString("url", s._linkURL);
    			break;
    		default:
    			break;
    		}
    	    	
    		String response = fb.request(null, params, "POST" );
    		if (_isDebug) { Log.d("MyPOD", "FaceBook.postLinkToSomeonesWall: response:" + response); }
    		JSONObject json = checkError(response);
    		// The returned value is the response's "link"; its absence throws JSONException and
    		// yields null.
    		resultURL = json.getString("link");
		}
        catch (IOException e)
		{
			Log.d("MyPOD", "FaceBook.uploadToMyStream: io ex : " , e);
		}
        catch (JSONException e)
		{
			Log.d("MyPOD", "FaceBook.uploadToMyStream: json ex : " , e);
		}
        catch (Exception e)
		{
        	Log.d("MyPOD", "FaceBook.uploadToMyStream: ex : " , e);
		}
        return resultURL;
    }

    
    /*********************************** Utils ...****************************************/
    
    public JSONObject checkError(String response) throws JSONException
    {
        // Throws JSONException for text that is not a JSON object; for example {"error_code":5}
        // becomes a FaceBookException with errorCode 5.
        JSONObject errObj = new JSONObject(response);
        
        if(errObj.has("error_code")) 
        {
        	FaceBookException fbe =  new FaceBookException(errObj);
        	throw(fbe);
        	        	
        }
        return errObj;
        
    }
    


}

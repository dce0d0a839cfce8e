/*
 * Logs in to Google Reader's ClientLogin service with credentials stored in shared preferences,
 * then fetches the subscription list with the tokens it gets back, reporting every outcome through
 * an OnProcessListener. login() runs LoginTask in the background, and its onPostExecute parses
 * AUTH and SID from the response into public fields before calling onLoggedIn. getSubscriptions()
 * depends on that having happened, since SubscriptionsTask sends AUTH in an Authorization header
 * and SID as a cookie. LoginDialogUtil supplies the retry dialog: confirming it starts a new
 * login, and cancelling it forwards to onLoginCancelled. Task callbacks call the listener
 * directly, so it must be set before a task finishes.
 */
package net.zenlavio.mypod.google_reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.util.LoginDialogUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.zalneno.mypod.R;

public class GoogleReaderUtil {
	
	Context c;
	/**
	 * AUTH and SID stay null until a login response containing them is parsed, and they keep their
	 * values until a later response overwrites them.
	 */
	public String AUTH;
	public String SID;
	SharedPreferences prefs;
	LoginDialogUtil ldu;
	private OnProcessListener onProcessListener;
	
	public static final String URL_LOGIN =  "https://www.google.com/accounts/ClientLogin?";
	public static final String SID_COOKIE_PREFIX="SID=";
	public static final String URL_GET_SUBSCRIPTIONS = "http://www.google.com/reader/api/0/subscription/list?output=json&client=scroll";
	public final static String COOKIE_HEADER = "Cookie";
	
	public GoogleReaderUtil(Context c){
		
		this.c = c;
		// LoginTask reads the "guser" and "gpass" entries from this preferences file; mode 0 makes
		// it private to the app.
		prefs  = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		
		 ldu = new LoginDialogUtil(c, new LoginDialogUtil.LoginListener() {
	        	
			@Override
			public void onCancel() {
				if ( onProcessListener != null )onProcessListener.onLoginCancelled();
			}

			@Override
			public void onLogin() {
				// Each confirmed dialog starts a fresh LoginTask, which reads the credentials from
				// prefs again.
				login();
			}

	   }, false);
	}
	
	
	/**
	 * Despite its name, this listener receives all four callbacks, not only onFinished.
	 */
	public OnProcessListener getOnFinishedListener() {
		return onProcessListener;
	}

	public void setOnFinishedListener(OnProcessListener onFinishedListener) {
		this.onProcessListener = onFinishedListener;
	}
	
	public void login ()
	{
		LoginTask lt = new LoginTask();
        // An AsyncTask instance can execute only once, so each login creates a new task.
        lt.execute();
	}
	
	public Dialog getLoginDialog(){
		// errorHandle passes this same id to showDialog, so an Activity that builds its dialog for
		// that id through this method gets the login dialog back after an authentication failure.
		return ldu.getLoginDialog(3465437);
	}
	
	public void prepLoginDialog(Dialog dialog){
		ldu.prepLoginDialog(dialog);
	}

	/**
	 * doInBackground returns the response length, or 0 when credentials are missing or the request
	 * fails. onPostExecute ignores that value and decides using statusCode and output.
	 */
	private class LoginTask extends AsyncTask<URL, Integer, Long> {
       String output = null;
       public boolean finished = false;
       public boolean cancelled = false;
       public int statusCode = 0;
    
       protected Long doInBackground(URL... urls) {
        
        
        try {
		
        //Request the AUTH key and SID
        String username = prefs.getString("guser", null);
        String passwd   = prefs.getString("gpass", null);
        
        // -1 is a local marker rather than an HTTP code; onPostExecute turns it into onError("No
        // Details").
        if ( username  == null || passwd == null){
        	statusCode = -1;
        	return (long)0;//not logged in -- can't do this now
        }
        
        HttpClient httpclient = new DefaultHttpClient();

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("Email", username));
        // The stored password goes through decryptPassword before it is posted.
        nvps.add(new BasicNameValuePair("Passwd", ldu.decryptPassword(passwd)));
        nvps.add(new BasicNameValuePair("service", "reader"));
        nvps.add(new BasicNameValuePair("source", "my-pod"));
        nvps.add(new BasicNameValuePair("accountType", "GOOGLE"));
           
           HttpPost httpost = new HttpPost("https://www.google.com/accounts/ClientLogin");
           
           Log.d("MyPOD","getAuthKey:"+httpost.getURI());
           HttpEntity entity = new UrlEncodedFormEntity(
                   nvps, HTTP.UTF_8);
           httpost.setEntity(entity);
           HttpResponse response = httpclient.execute(httpost);
            // The status is recorded before the body is read, so the body of a 401 or 403 reply is
            // still kept in output for errorHandle.
            statusCode = response.getStatusLine().getStatusCode();
           HttpEntity respEntity = response.getEntity();
           
           ByteArrayOutputStream ostream = new ByteArrayOutputStream();
           respEntity.writeTo(ostream);

           output = ostream.toString();
           int length = output.length();

           return (long)length;
       } catch (UnsupportedEncodingException e) {
          Log.e("MyPOD","login()", e);
       } catch (ClientProtocolException e) {
    	Log.e("MyPOD","login()", e);
       } catch (IOException e) {
    	Log.e("MyPOD","login()", e);
       }
       // Reached after an exception has been logged; output is then null, which leads to
       // onError("Could not login") unless the status was 401 or 403.
       return (long)0;
    }
    
       protected void onProgressUpdate(Integer... progress) {
       
       }
       protected void onPostExecute(Long result) {
              
        finished = true;
        
        if ( statusCode == -1 ){
        	onProcessListener.onError("No Details");
        	
        	return;
        }
        
        // errorHandle already reports onError, so on 401 or 403 the listener receives both onError
        // and then onLoginCancelled.
        if ( statusCode == 401 ||
       		 statusCode == 403 ){
       	 errorHandle();
       	 onProcessListener.onLoginCancelled();
       	 return;
        }

		if ( output == null ){
			onProcessListener.onError("Could not login");
			return;
		}

		// Splitting on CR, LF and '=' gives alternating keys and values, and a matching key takes
		// the next token as its value. For example, "SID=abc\nLSID=def\nAuth=ghi" sets SID to
		// "abc" and AUTH to "ghi"; LSID is skipped because the match is exact.
		StringTokenizer st = new StringTokenizer(output,"\n\r=");
		while ( st.hasMoreTokens() ){
			String nextToken = st.nextToken();
			if ( nextToken.equalsIgnoreCase("auth") ){
				AUTH = st.nextToken();				
			}
			if ( nextToken.equalsIgnoreCase("SID") ){
				SID = st.nextToken();				
			}

		}

       	// Now that we have the SID - we know we're logged in
		if ( SID != null ){
       		onProcessListener.onLoggedIn();
       	} else {
       		onProcessListener.onError("Could not login");
       	}
       }
       
       /**
        * For a 403 it scans the body for Error, CaptchaToken and CaptchaUrl, and shows a toast
        * when a captcha token is present. It then reopens the login dialog when the context is an
        * Activity, or logs a warning otherwise, and always reports onError.
        */
       private void errorHandle()
       {
    	   // Determine the reason from the error response
    	   
    	   String error = "Couldnt login ...";
    	   if ( statusCode == 403 && output != null){
				StringTokenizer st = new StringTokenizer(output,"\n\r=");
				while ( st.hasMoreTokens() ){
					String nextToken = st.nextToken();
					String captchaToken = null;
					if ( nextToken.equalsIgnoreCase("Error")  ){
						error += st.nextToken();				
					}
					if ( nextToken.equalsIgnoreCase("CaptchaToken")  ){
						captchaToken = st.nextToken();
					}
					if ( nextToken.equalsIgnoreCase("CaptchaUrl")  ){
						// The CaptchaUrl value is consumed so that it is not tested as a key on
						// the next pass.
						st.nextToken();				
					}
		            if ( captchaToken != null ){
		    			Toast.makeText(c, "Captcha required but this is not handled yet - sorry .. you can complain in (preferences>feedback)", 500).show();
		            }
				}
       	   }
      	 // --- pop the login dialog for retry
			if ( c instanceof Activity ){
				((Activity)c).runOnUiThread(new EWThread(c) {
					@Override
					public void doEWrun() {
						((Activity)c).showDialog(3465437);
					}
				});	
			}else {
				  Log.w("MyPOD", c.getResources().getString(R.string.google_unable_to_login));
		       }
			onProcessListener.onError("Could not login");
       }
     }
  
	/**
	 * A prior successful login is required; if AUTH or SID are still null, the headers are sent
	 * containing the text "null".
	 */
	public void getSubscriptions() {
		SubscriptionsTask st = new SubscriptionsTask();
        st.execute();
	}
	
	 private class SubscriptionsTask extends AsyncTask<URL, Integer, Long> {
	       String output = null;
	       public boolean finished = false;
	       public boolean cancelled = false;
	       public int statusCode = 0;
	       
	       /**
	        * Always returns 0; the outcome is carried in output and statusCode.
	        */
	       protected Long doInBackground(URL... urls) {
	    	   
	    	   try {
		    	 
	    		    HttpClient httpclient = new DefaultHttpClient();
		    	    HttpGet httpget = new HttpGet();
	
		    	    httpget.setURI(new URI(URL_GET_SUBSCRIPTIONS));
		    	    Header header2 = new BasicHeader("Authorization",("GoogleLogin auth="+AUTH));
		    	    // Only the header name is logged, never the token.
		    	    Log.d("MyPOD","getSubscriptions() Authorization header: "+header2.getName());
		    	    httpget.addHeader(header2);

		    	    Header header = new BasicHeader(COOKIE_HEADER,(SID_COOKIE_PREFIX+SID));		    	    
		    	    httpget.addHeader(header);
		    	    
		    	    HttpResponse response = httpclient.execute(httpget);
		    	    statusCode = response.getStatusLine().getStatusCode();
		            HttpEntity respEntity = response.getEntity();
		            
		            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		            respEntity.writeTo(ostream);
	
		            output = ostream.toString();

	    	   } catch (ClientProtocolException e) {
		    	   Log.e("MyPOD","getSubscriptions()", e);
		    } catch (IOException e) {
		    	Log.e("MyPOD","getSubscriptions()", e);
		    }catch (URISyntaxException e) {
		    	Log.e("MyPOD","getSubscriptions()", e);
		    }
		     return (long)0;
		}
	    
	       protected void onProgressUpdate(Integer... progress) {
	       
	       }
	       protected void onPostExecute(Long result) {
	              
		        // Success needs both a body and HTTP 200; the raw JSON text is passed to
		        // onFinished without parsing.
		        if ( output != null && statusCode == 200 )
	 	         onProcessListener.onFinished(output);
		        else
		         onProcessListener.onError("Could not get subscriptions");
	       }
	       
	 }

	
	 	public static class OnLoginListener { 	
		    public void login() {};
	    }
	    
	 	
		/**
		 * A class with empty methods rather than an interface, so subclasses override only the
		 * callbacks they need.
		 */
		public static class OnProcessListener { 	
		    public void onFinished(String output) {};
		    public void onLoggedIn(){};
		    public void onLoginCancelled(){};
		    public void onError(String error){};
	    }
	 
	 
}

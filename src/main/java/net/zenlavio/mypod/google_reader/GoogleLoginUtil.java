/*
 * Signs in with a stored account, then makes POST requests that carry the resulting session
 * cookie. getAuthKey() posts the stored user name and decrypted password to the client-login
 * endpoint and keeps the token from the Auth line. It exchanges that token at the sync server's
 * login URL and keeps the ACSID cookie from the shared HTTP client. appengineRequest() then reuses
 * that client and cookie for form-encoded POSTs and returns the body as a string. The
 * LoginDialogUtil callback onLogin() calls getAuthKey(), which reads its credentials from the
 * preferences.
 */
package net.zenlavio.mypod.google_reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import net.zenlavio.mypod.util.LoginDialogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GoogleLoginUtil {
	
	public final static String G_CLIENT_LOGIN = "https://www.google.com/accounts/ClientLogin";


	/**
	 * getAuthKey() creates a new client on every login, and appengineRequest() creates one only
	 * when none exists; sharing one client keeps the login cookies in a single store.
	 */
	DefaultHttpClient httpclient;
	String url;
	/**
	 * Holds the token parsed from the login response and stays null until a login finds an Auth
	 * line; appengineRequest checks it when forceAuthorised is set.
	 */
	String authKey = null;
	/**
	 * Holds the session cookie from the last getAuthKey(); it is sent on each request while it is
	 * non-null.
	 */
	private Cookie authCookie = null;
	Context c;
	SharedPreferences prefs;
	LoginDialogUtil ldu;
	
	
	public GoogleLoginUtil(final Context c){
		this.c = c;
		// This preferences file supplies the guser and gpass values that getAuthKey() reads.
		prefs = c.getSharedPreferences("com.mypod.intent.PREFERENCES",0);
		
		ldu = new LoginDialogUtil(c, new LoginDialogUtil.LoginListener(){

			public void onCancel() {
			}

			// Ignores the boolean result of getAuthKey() and only prints exceptions, so a failed
			// login here leaves the previous cookie cleared or unchanged with no report to the
			// caller.
			public void onLogin() {
				try {
					getAuthKey();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			

			
		}, false);
		
		
	}

	/**
	 * Posts pairs as a UTF-8 form body with the session cookie and any extra headers and returns
	 * the response body as a string. It returns null on a protocol or I/O error. With
	 * forceAuthorised true it throws before any network work unless a token has been obtained.
	 */
	public String appengineRequest(String url, ArrayList<BasicNameValuePair> pairs, HashMap<String,String> headers, boolean forceAuthorised) throws Exception {

		this.url = url;
		
		if(forceAuthorised && authKey == null){
			throw new Exception("No Auth Key");
		}
		
		try {
			Log.d("MyPOD", "appengineRequest:" + url);
			HttpPost httppost = new HttpPost(url);
		    UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,"UTF-8");  
		    httppost.setEntity(p_entity);
		    if(authCookie != null){
		    	httppost.addHeader("Cookie",authCookie.getName() + "=" + authCookie.getValue());
		    }

		     // Adds one header per map entry, after the cookie header.
		     if(headers != null){
			     for(String header : headers.keySet()){
			    	 httppost.addHeader(header,headers.get(header));
			     }
		     }

			// Reuses the client from getAuthKey() so its cookie store is kept; a new client is
			// created only if none exists yet.
			if(httpclient==null){
				httpclient = new DefaultHttpClient();
			}

			   HttpResponse response = httpclient.execute(httppost);
		       HttpEntity entity = response.getEntity();
		       InputStream conteudo = entity.getContent();
		       return convertStreamToString(conteudo);
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean getAuthKey() throws UnsupportedEncodingException,
			IOException, ClientProtocolException {
		// Reads the credentials from the preferences opened in the constructor; the password is
		// stored in a form that the login dialog helper decrypts.
		String userName = prefs.getString("guser",null);
		String password = prefs.getString("gpass",null);
		
		// A fresh client for each login discards cookies from any earlier session.
		httpclient= new DefaultHttpClient();

		
		// Builds the client-login form fields; the password is decrypted by ldu before it is sent.
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("Email", userName));
		nvps.add(new BasicNameValuePair("Passwd", ldu.decryptPassword(password)));
		nvps.add(new BasicNameValuePair("service", "ah"));
		nvps.add(new BasicNameValuePair("source", "APP_SOURCE_ID"));
		nvps.add(new BasicNameValuePair("accountType", "GOOGLE"));
		
		HttpPost httpost = new HttpPost(G_CLIENT_LOGIN);
		Log.d("MyPOD", "getAuthKey:" + httpost.getURI());
		httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		HttpResponse response = httpclient.execute(httpost);
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(); 
		response.getEntity().writeTo(ostream);
		String strResponse = ostream.toString();
		// the response carries the auth tokens, so only its size is logged
		Log.d("MyPOD", "getAuthKey: response length " + strResponse.length());
		// The body is lines of key=value, so splitting on newlines, carriage returns and '=' gives
		// each key as a token followed by its value. For example, SID=a, LSID=b, Auth=c gives SID,
		// a, LSID, b, Auth, c, and authKey becomes c. If no Auth key appears, authKey keeps its
		// previous value.
		StringTokenizer st = new StringTokenizer(strResponse, "\n\r=");
		while(st.hasMoreTokens()) {
			String s = st.nextToken();
			if(s.equalsIgnoreCase("auth")){
				authKey = st.nextToken();
				break;
			}else{
				continue;
			}
		}
		
		
		
		
		
		// Exchanges the token at the sync server's login URL; the reply sets its cookies in the
		// client's store, and its body is only logged.
		String authUrl = "https://podcast-sync.example/_ah/login";
		authUrl += "?auth=" + authKey;
		authUrl += "&continue=/login.jsp";
		Log.d("MyPOD", "getAuthKey:" + url);
		HttpPost httpost1 = new HttpPost(authUrl);
		HttpResponse response1 = httpclient.execute(httpost1);
		ByteArrayOutputStream ostream1 = new ByteArrayOutputStream(); 
		response1.getEntity().writeTo(ostream1);
		Log.d("MyPOD",ostream1.toString());
		
		// Picks the cookie named ACSID by comparing upper-cased names; if several match, the last
		// one wins.
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		// Clearing first means a login that yields no such cookie leaves none from before.
		authCookie = null;
		for(Cookie cookie : cookies){
			if(cookie.getName().toUpperCase().equals("ACSID")){
				authCookie = cookie;
			}
		}
		
		
		// Returns true only when the session cookie was found; the token alone is not enough.
		return authCookie != null;
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1000-character chunks and always closes it; after a read error
	 * it returns what was read so far.
	 */
	public String convertStreamToString(InputStream is){
		String result = "";
	 
		int BUFFER_SIZE = 1000;
		StringWriter sw = new StringWriter();
		try {
			InputStreamReader reader = new InputStreamReader(is, "utf-8");
			char[] b = new char[BUFFER_SIZE];
			int bytesRead = 0;
			int pos = 0;
			while ((bytesRead = reader.read(b, 0, BUFFER_SIZE)) > -1) {
				sw.write(b, 0, bytesRead);
				pos += bytesRead;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		result = sw.toString();
		return result;
	 }

	/**
	 * The getter and setter let another LoginDialogUtil replace the one built in the constructor;
	 * getAuthKey() decrypts the password with whichever one is set.
	 */
	public LoginDialogUtil getLdu() {
		return ldu;
	}

	public void setLdu(LoginDialogUtil ldu) {
		this.ldu = ldu;
	}



}

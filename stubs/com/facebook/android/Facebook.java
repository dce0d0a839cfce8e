// Stand-in for com.facebook.android.Facebook of the Facebook Android SDK (a sign-in and posting
// service): login completes at once, requests answer fixed JSON locally; nothing is sent anywhere.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONObject;

public class Facebook {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/** The friends "me/friends" answers with, as {name, id} pairs; a test may set its own. */
	public static String[][] friends = { { "Ann Example", "1001" }, { "Bob Example", "1002" } };

	/** The parameters of the last post, for a test to read. */
	public static Bundle posted;

	private static int lastPostId = 0;

	private String accessToken = null;
	private long accessExpires = 0;

	/**
	 * The appId is ignored, even null, whereas the SDK's constructor rejects a null appId.
	 */
	public Facebook(String appId) {
	}

	/** Logs in at once: sets a session that never expires and hands its token to the listener. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Completes at once with a fixed token and no dialog, where the SDK shows its login dialog
		// or single sign-on.
		setAccessToken("stand-in-token");
		setAccessExpires(0);
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, "0");
		listener.onComplete(values);
	}

	/**
	 * Empty here; the SDK finishes single sign-on from this activity result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** An expiry of 0 means the session never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(Bundle parameters) throws IOException {
		return request(null, parameters, "GET");
	}

	/**
	 * "me/friends" answers {"data":[{"name":..,"id":..},..]} from friends; anything else is taken
	 * as a post and answers {"id":..}, plus "link" when the post carries a "url".
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		// Builds the answer locally; the SDK sends the request to the Graph API over HTTP.
		StringBuilder json = new StringBuilder();
		if ("me/friends".equals(graphPath)) {
			json.append("{\"data\":[");
			for (int i = 0; i < friends.length; i++) {
				json.append(i > 0 ? "," : "").append("{\"name\":").append(JSONObject.quote(friends[i][0]));
				json.append(",\"id\":").append(JSONObject.quote(friends[i][1])).append("}");
			}
			json.append("]}");
		} else {
			posted = params;
			json.append("{\"id\":\"").append(++lastPostId).append("\"");
			if (params.getString("url") != null) {
				json.append(",\"link\":").append(JSONObject.quote(params.getString("url")));
			}
			json.append("}");
		}
		return json.toString();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}

/*
 * Writes, reads back and wipes a Facebook session's access token and expiry in one private
 * preferences file. Call save after a login succeeds, restore to fill a new Facebook object, and
 * clear on logout.
 */
package co.uk.cyvator.cards.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and expiry time) in private SharedPreferences, so a
 * login outlives the activity.
 */
public class SessionStore
{

    private static final String PREFS = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";

    public static void save(Facebook session, Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        // commit writes synchronously, so a restore made right after this reads the new token and
        // expiry.
        editor.commit();
    }

    /**
     * Without a saved session the token becomes null, so the session is not valid.
     */
    public static void restore(Facebook session, Context context)
    {
        SharedPreferences saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        session.setAccessToken(saved.getString(TOKEN, null));
        // A missing expiry reads as 0, matching the null token of an unsaved session.
        session.setAccessExpires(saved.getLong(EXPIRES, 0));
    }

    public static void clear(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}

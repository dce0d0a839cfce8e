/*
 * Gives Facebook request listeners one shared handling of the three transport failures. Each
 * failure is written to the error log under one tag, with its message and stack trace, and the
 * request's state object is ignored, so a subclass only adds the completion and API-error
 * callbacks.
 */
package co.uk.cyvator.cards.fb;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Logs the request failures; subclasses implement onComplete and onFacebookError.
 */
public abstract class BaseRequestListener implements RequestListener
{

    private static final String TAG = "MyPOD";

    public void onIOException(IOException e, final Object state)
    {
        Log.e(TAG, "Facebook request: io ex : " + e.getMessage(), e);
    }

    public void onFileNotFoundException(FileNotFoundException e, final Object state)
    {
        Log.e(TAG, "Facebook request: not found : " + e.getMessage(), e);
    }

    public void onMalformedURLException(MalformedURLException e, final Object state)
    {
        Log.e(TAG, "Facebook request: bad url : " + e.getMessage(), e);
    }
}

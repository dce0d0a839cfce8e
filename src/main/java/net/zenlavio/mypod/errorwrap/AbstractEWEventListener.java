/*
 * Subclasses keep the Context given to the constructor in c and call performErrorProcessing from
 * their callback's catch block. The static methods are also called directly by the activity and
 * service bases. They log the failure, and when a Context exists they package the message and
 * stack into an intent for ErrorActivity.
 */
package net.zenlavio.mypod.errorwrap;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.zenlavio.mypod.ErrorActivity;
import net.zenlavio.mypod.Globals;

/**
 * Base of the error-wrapped listeners: an exception thrown by a listener's do* method is logged
 * and shown in ErrorActivity instead of closing the app.
 */
public abstract class AbstractEWEventListener {

	protected Context c;

	public AbstractEWEventListener(Context c){
		this.c = c;
	}

	public static void performErrorProcessing(Throwable e, Object source, Context c){
		performErrorProcessing(e, source, c, "");
	}

	/**
	 * Opens ErrorActivity with the bundle "com.example.mypod.ERROR" holding the message and the
	 * stack trace. extraData is added to the stack text.
	 */
	public static void performErrorProcessing(Throwable e, Object source, Context c, String extraData){
		Log.e(Globals.TAG, "Error in " + source, e);
		// Without a Context the error is only logged, and no screen opens.
		if (c == null) {
			return;
		}
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		if (extraData != null && extraData.length() > 0) {
			stack.append("\n---------------extra data ---------\n").append(extraData);
		}
		Bundle b = new Bundle();
		// The message is the exception's toString, its class name and message, while the stack
		// holds the full trace.
		b.putString("message", e.toString());
		b.putString("stack", stack.toString());
		Intent i = new Intent(c, ErrorActivity.class);
		i.putExtra("com.example.mypod.ERROR", b);
		// NEW_TASK lets a Service or other non-activity Context start the error screen.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}
}

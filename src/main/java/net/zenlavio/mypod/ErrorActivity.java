/*
 * Shows an error page whose message comes from a bundle in the launching intent. From it the user
 * can send a report by e-mail or return to the welcome screen. onCreate reads the app's version
 * name and wires the send button, and onStart later fills msg and stack, which the send click
 * reads when pressed. The report combines the message, device build fields, the version name and
 * the stack trace. onCreateDialog builds a horizontal progress dialog.
 */
package net.zenlavio.mypod;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenlavio.mypod.util.SendObject;

import org.zalneno.mypod.R;

public class ErrorActivity extends Activity {

	String stack, msg;
	String ver;

	int mProgress = 0;
	ProgressDialog mProgressDialog;
	Handler mProgressHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The version name is read once per creation and falls back to "Unknown" when the
			// package lookup fails.
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ver = "Unknown";
		}

		setContentView(R.layout.error_page);

		ImageView sendBtn = (ImageView) findViewById(R.id.error_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The report body is msg, a line of build fields, the version and then the stack
				// trace; if onStart found no bundle, msg and stack are null and appear as the text
				// "null".
				SendObject.launchSend(ErrorActivity.this, "Exception in MyPod", msg+"\n"+
								Build.BRAND + ":"+Build.MODEL +
								" inc:" + Build.VERSION.INCREMENTAL +
								" sdk:" + Build.VERSION.SDK + 
								" rel:" + Build.VERSION.RELEASE+"\n Version:"+ver+"\n---------------stacktrace ---------"+stack,"bugs@feedreader.example");
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets a fresh progress dialog, which also replaces the one held in
		// mProgressDialog.
		return createProgressDialog();
	}

	private Dialog createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIcon(R.drawable.butt_help_off_32);
		mProgressDialog.setTitle("Sending error report ...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress values run from 0 to 100.
		mProgressDialog.setMax(100);
		mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		mProgressDialog.setButton2("Background", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return mProgressDialog;
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.setTitle("MyPOD - Error :(");
		// msg, stack, the message text and the return button's listener are set only when this
		// bundle is present; otherwise the layout keeps its defaults.
		Bundle extras = getIntent().getBundleExtra("com.example.mypod.ERROR");

		if (extras != null) {
			msg = extras.getString("message");
			stack = extras.getString("stack");
			((TextView) findViewById(R.id.error_message)).setText(msg);

			ImageView returnButton = (ImageView) findViewById(R.id.error_return_but);
			returnButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starts the welcome screen on top; this activity is not finished here.
					Intent i = new Intent(ErrorActivity.this, WelcomeActivity.class);
					startActivity(i);
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

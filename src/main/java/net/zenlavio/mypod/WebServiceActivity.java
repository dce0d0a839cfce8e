/*
 * Gives the screen that starts, stops and shares the web server run by WebServerService. On create
 * it starts the service with INTENT_CONTINUE so that it exists, and then binds to it in onStart
 * and unbinds in onStop. All button actions go through the bound wService, which is null until the
 * connection callback fires. While the activity is resumed, a timer refreshes the buttons, port
 * field and status text every 5 seconds.
 */
package net.zenlavio.mypod;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;
import co.uk.cyvator.commonlibs.numscroll.NumberScroller;

import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.util.ConnectivityUtil;
import net.zenlavio.mypod.util.SendObject;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.WebViewUtil;
import net.zenlavio.mypod.view.BackGestureListener;

import org.zalneno.mypod.R;

public class WebServiceActivity extends AbstractEWActivity
{
	/**
	 * Milliseconds between UI refreshes, so 5 seconds.
	 */
	private static final int UI_TIMER_INTERVAL = 5000;
	SharedPreferences settings;
	WebViewUtil wvu;
	BackGestureListener bgl;
	KeyUtil ku;
	TitleBarUtil tu;
	NumberScroller port;
	Timer uiTimer;
	/**
	 * Set only by wConnection; it stays null before binding completes and after a disconnect, so
	 * every user checks it for null.
	 */
	WebServerService wService = null;
	HelpDialog helpDialog = null;

	@Override
	protected void onEWCreate(Bundle savedInstanceState)
	{
		ku = new KeyUtil();
		tu = new TitleBarUtil(this);
		tu.intitlaise(R.layout.web_service);
		tu.setTitle("Remote Service");
		wvu = new WebViewUtil(this);
		settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);

		// INTENT_CONTINUE makes the service only refresh its notification, but it keeps the
		// service started beyond the binding.
		Intent i = new Intent(this,WebServerService.class );
		i.setAction("com.mypod.intent.INTENT_CONTINUE");
		startService(i);

		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_WS, null);
		port = (NumberScroller)findViewById(R.id.ws_port);
		// The default of 4444 matches the service's port when nothing has been saved yet.
		port.setValue(settings.getInt("ws.port", 4444));

		Button start = (Button)findViewById(R.id.ws_connect);
		start.setOnClickListener(new OnEWClickListener(this){public void doClick(View v){
			// If the service is not yet bound, the click only refreshes the controls.
			if (wService!=null){
				if (wService.isRunning())
				{
					Toast.makeText(WebServiceActivity.this, "server already running ..", 1000).show();
					return;
				}
				else
				{
					// The port is written straight into the service field, and startServer then
					// saves it to preferences.
					wService.port =  port.getValue();
					wService.startServer();
					showWsUrl();
				}
			}
			updateComponents();
			Log.e("MyPOD","end start click..."+wService);
		}});

		Button stop = (Button)findViewById(R.id.ws_close);
		stop.setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v)
			{
				if (wService!=null)
				{
					wService.stopServer();
				}
				((TextView)findViewById(R.id.ws_url)).setText("");
				updateComponents();
				showWsUrl();				
			}
		});

		Button email = (Button)findViewById(R.id.ws_email);
		email.setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v)
			{
				if (wService!=null && wService.isRunning()){
					int port = wService.port;
					StringBuffer sb = new StringBuffer();
					sb.append("The MyPOD remote service is running on the following URL - please click the link below to start:\n");
					String wifiip = ConnectivityUtil.getWIFIIP(WebServiceActivity.this);
					sb.append("http://"+wifiip+":"+port+"/\n");
					sb.append("\n\n or use this url to import your feed to another device:\n");
					sb.append("http://www.podimport.example/import.php?host="+wifiip+"&port="+port+"\n");
					SendObject.launchSend(WebServiceActivity.this, "MyPOD Remote Server details", sb.toString(), null);
				}
				else
				{
					Toast.makeText(WebServiceActivity.this, "Service is not running - please start it first.", 500).show();
				}
			}
		});

		bgl = new BackGestureListener(this
				, findViewById(R.id.ws_ctnr)
				, findViewById(R.id.ws_ctnr));

	}

	@Override protected void onEWPostCreate(Bundle savedInstanceState) {}
	@Override protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {}
	@Override protected Dialog onEWCreateDialog(int id) {return null;	}
	@Override protected void onEWDestroy() {}
	/**
	 * The UI timer runs only between resume and pause.
	 */
	@Override protected void onEWPause(){cancelTimer();}	
	@Override protected void onEWPrepareDialog(int id, Dialog dialog) { }
	@Override protected void onEWRestart(){if (wService!=null) {updateComponents();}}
	@Override protected void onEWResume(){ startTimer(); if (wService!=null) {updateComponents();	} }

	private ServiceConnection wConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The cast holds because the service hands back its own WSBinder in the same process.
			wService = ((WebServerService.WSBinder)service).getService();
			updateComponents();
			showWsUrl();
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			wService = null;
		}

	};

	private void updateComponents()
	{
		boolean isWifi = ConnectivityUtil.isWifiAvailable(this);
		String wifiStatus = "";
		if (!isWifi)
		{	
			wifiStatus = "No WIFI connected";
		}
		Button start = (Button)findViewById(R.id.ws_connect);
		boolean isOn = wService !=null && wService.isRunning();
		Button stop = (Button)findViewById(R.id.ws_close);
		TextView status = (TextView)findViewById(R.id.ws_status);
		// Start is enabled only when the server is stopped and Wi-Fi is up, and stop only when the
		// server is running and Wi-Fi is up; the port field can be edited only while the server is
		// stopped.
		start.setEnabled(!isOn&&isWifi);
		stop.setEnabled(isOn&&isWifi);
		port.setEnabled(!isOn);		
		port.setFocusable(!isOn);	
		status.setText(isOn ? "WebServer running":"WebServer not running. " + wifiStatus);
	}

	private void showWsUrl()
	{
		TextView urlTxt = (TextView) findViewById(R.id.ws_url);
		if (wService !=null && wService.isRunning())
		{
			urlTxt.setText(ConnectivityUtil.getWIFIIP(this)+":"+wService.port);
		}
		else
		{
			urlTxt.setText("No URL");
		}
	}

	@Override protected void onEWStart()
	{
		ku.checkForUnlockKey(this);
		tu.onStart();
		if ( wService == null )
		{
			Intent intentBind = new Intent(this, WebServerService.class);
			// Flags of 0 mean the bind does not create the service, so it attaches to the one
			// started in onEWCreate.
			bindService(intentBind, wConnection, 0);
		}
	}

	@Override protected void onEWStop()
	{
		tu.onStop();
		try
		{
			// Any exception is ignored, for example when no binding was made.
			unbindService(wConnection);
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean onEWKeyDown(int keyCode, KeyEvent event)
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// The back key runs the gesture transition and is reported as handled.
			bgl.invokeTransition();
			return true;
		}
		return false;
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu)
	{
		// Item id 21 is the id that onEWMenuItemSelected matches to show help.
		menu.add(0, 21, 0, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);
		return true;
	}	

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item)
	{
		switch ( item.getItemId() )
		{
		case 21:
			helpDialog.showHelp();
			return true;
		}
		return false;
	}


	private class UpdateTask extends TimerTask
	{
		/**
		 * Timer tasks run off the UI thread, so the view update is posted to the UI thread.
		 */
		public void run(){runOnUiThread(new UiUpdater(WebServiceActivity.this));}
	}

	class UiUpdater extends EWRunnable
	{
		public UiUpdater(Context c)
		{
			super(c);
		}
		public void doEWrun(){	updateComponents();	}
	}

	private void startTimer()
	{
		// The null check keeps repeated resumes from creating a second timer.
		if ( uiTimer == null )
		{
			uiTimer = new Timer();
			uiTimer.scheduleAtFixedRate(new UpdateTask(), 0, UI_TIMER_INTERVAL);
		}
	}

	private void cancelTimer()
	{
		if ( uiTimer != null )
		{
			uiTimer.cancel();
			uiTimer = null;
		}
	}	
}

/*
 * Runs a TCP web server thread on a chosen port as an Android service, and keeps it running only
 * while Wi-Fi has an address. A start intent carries the port and password, which startServer
 * saves to preferences before it launches the TCPServer thread, shows a foreground notification,
 * takes a Wi-Fi lock and starts a timer that checks Wi-Fi. stopServer undoes all of these and
 * stops the service, whether it is called from an intent, from a bound client or from the timer
 * thread. The server thread is held in a static field, so isRunning reports the same server to
 * every caller in the process.
 */
package net.zenlavio.mypod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.mypod.util.ConnectivityUtil;
import net.zenlavio.mypod.util.NotificationUpdater;
import net.zenlavio.mypod.util.ValidationUtil;
import net.zenlavio.mypod.util.WebViewUtil;
import net.zenlavio.mypod.webserver.TCPServer;

import org.zalneno.mypod.R;

public class WebServerService extends AbstractEWService
{	
	public final static String SERVERIP = "192.168.1.4";
	/**
	 * Milliseconds between Wi-Fi checks, so the check runs every 10 seconds.
	 */
	private static final int CHECK_INTERVAL = 10000;

	int port = 4444;
	String password = "password";
	WebViewUtil wvu;

	private final IBinder wBinder = new WSBinder();
	SharedPreferences settings;

	static TCPServer serverThread;
	WifiManager.WifiLock wifiLock;
	Timer checkWIFITimer;
	NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) { return wBinder;  }

	public class WSBinder extends Binder 
	{
		public WebServerService getService(){ return WebServerService.this; }
	}

	@Override
	public void onEWCreate()
	{
		wvu = new WebViewUtil(this);
		settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onEWLowMemory() { }

	@Override
	public void onEWDestroy()
	{
		try
		{
			if (serverThread != null)
			{
				serverThread.interrupt();
				serverThread = null;
			}
		} catch (Exception e)
		{
			serverThread=null;
		}	
		cancelTimer();
	}


	@Override
	public void onEWStart(Intent intent, int startId)
	{
		// A sticky restart after the process was killed delivers a null intent.
		if (intent == null) return;
		// The start intent must carry a bundle under "com.mypod.intent.PLAY" holding "ws.port" and
		// "ws.passwd".
		if ("com.mypod.intent.INTENT_WEB_SERVICE_START".equals(intent.getAction()))
		{
			Bundle b = intent.getBundleExtra("com.mypod.intent.PLAY");
			port = b.getInt("ws.port");
			password = b.getString("ws.passwd");
			startServer();
		}		
		else if ("com.mypod.intent.INTENT_WEB_SERVICE_STOP".equals(intent.getAction()))
		{
			stopServer();
		}

		// Any other action, such as INTENT_CONTINUE sent by the activity, only refreshes the
		// notification.
		updateNotification();
	}

	public void stopServer()
	{
		Log.e("MyPOD", "Webservice stopping ...");

		try
		{		
			if (serverThread != null)
			{
				// try to get it to close gracefully
				serverThread.doRun = false;
				// One HTTP request to the server's own port lets a server thread that is waiting
				// for a connection wake up and see doRun cleared; any error, such as the 1000 ms
				// connect timeout, is ignored.
				try
				{
					URL url = new URL("http://localhost:"+port+"/");
					HttpURLConnection huc = (HttpURLConnection)url.openConnection();
					huc.setConnectTimeout(1000);
					InputStream is = huc.getInputStream();
					is.close();
				}
				catch (Exception e) {}

				// Every request worker is cancelled and interrupted before the listening thread is
				// interrupted.
				for (TCPServer.RequestProcessor rp : serverThread.requestThreads)
				{
					rp.cancel();
					rp.interrupt();
				}

				serverThread.interrupt();
				serverThread = null;			
			}
		} catch (Exception e)
		{
			serverThread=null;
		}	
		cancelTimer();
		// Uses notification id 4, the same id that updateNotification uses.
		NotificationUpdater.turnOffForeground(this, 4, mNotificationManager);
		if (wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		Log.e("MyPOD", "Webservice stopped ...");
		stopSelf();
	}

	private void cancelTimer()
	{
		if (checkWIFITimer != null)
		{
			checkWIFITimer.cancel();
			checkWIFITimer = null;
		}
	}

	public void startServer()
	{
		SharedPreferences.Editor e = settings.edit();

		if (port > 0)
		{
			e.putInt("ws.port", port);
		}

		// The password is saved only when it has more than 6 characters, so "secret1" (7) is
		// stored and "secret" (6) is not.
		if (password != null && !"".equals(password) && password.length() > 6)
		{
			e.putString("ws.passwd", password);
		}
		// commit writes at once, so the activity reads the new port from the same preferences
		// file.
		e.commit();

		Log.e("MyPOD","Webservice starting ...");

		if (this.isRunning())
		{
			Toast.makeText(this, "Service already running",5000 ).show();
		}
		else
		{
			// The first Wi-Fi check runs with no delay, so a server started without a Wi-Fi
			// address is stopped straight away.
			startTimer();
			serverThread = new TCPServer(this, port);
			serverThread.start();

			updateNotification();

			// The Wi-Fi lock is held until stopServer releases it.
			wifiLock = ConnectivityUtil.obtainLock(this);

			Log.e("MyPOD","Webservice started");
		}
	}

	private void startTimer()
	{
		checkWIFITimer = new Timer();
		checkWIFITimer.scheduleAtFixedRate(new CheckWIFITask(), 0, CHECK_INTERVAL);

	}

	public boolean isRunning()
	{
		// Clearing doRun makes this false at once, even before the thread has ended.
		return serverThread != null && serverThread.isAlive() && serverThread.doRun;
	}

	// stops the server once the WIFI connection is gone
	private class CheckWIFITask extends TimerTask
	{
		public void run()
		{
			// Runs on the Timer's own thread, so stopServer can be called from there.
			String ip = ConnectivityUtil.getWIFIIP(WebServerService.this);
			if (ip == null)
			{
				stopServer();
			}
		}
	};

	private void updateNotification()
	{
		if (isRunning())
		{
			Notification notification = new Notification(R.drawable.butt_ws_on_32, "Webserver running...",System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_paused);
			notification.contentView = contentView;
			contentView.setImageViewResource(R.id.dln_img, R.drawable.butt_ws_on);
			contentView.setTextViewText(R.id.dln_dlfile, "Web Service Running ...");
			contentView.setTextViewText(R.id.dln_dlstatus, "OK");
			contentView.setTextViewText(R.id.dln_dlnumber, "URL: "+ConnectivityUtil.getWIFIIP(this)+":"+port+"/");
			// Sets the text colours to white only on SDK levels above 10.
			if (ValidationUtil.getSDK() > 10)
			{
				contentView.setTextColor(R.id.updn_dlnumber, Color.WHITE);
				contentView.setTextColor(R.id.updn_dlstatus, Color.WHITE);
				contentView.setTextColor(R.id.dln_dlfile, Color.WHITE);
			}
			Intent notificationIntent = new Intent(this, WebServiceActivity.class);
			notificationIntent.setAction("com.mypod.intent.INTENT_CONTINUE");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Tapping the notification reopens WebServiceActivity with INTENT_CONTINUE, reusing
			// the activity if it is already on top.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			NotificationUpdater.turnOnForeground(this, 4, mNotificationManager, notification);
		}
		else
		{
			NotificationUpdater.turnOffForeground(this, 4, mNotificationManager);
		}
	}

	@Override public void onEWRebind(Intent intent) { }
}

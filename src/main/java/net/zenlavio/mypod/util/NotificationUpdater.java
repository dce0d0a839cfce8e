/*
 * Static helpers that pair startForeground with a notification and stopForeground with removal of
 * that notification; turnOffForeground should get the same id that turnOnForeground used.
 */
package net.zenlavio.mypod.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

public class NotificationUpdater {

	/**
	 * Posts the notification with the given id and keeps the service in the foreground while it
	 * shows.
	 */
	public static void turnOnForeground(Service s, int id, NotificationManager nm, Notification n)
	{
		s.startForeground(id, n);
	}

	/**
	 * Takes the service out of the foreground and removes notification id.
	 */
	public static void turnOffForeground(Service s, int id, NotificationManager nm)
	{
		s.stopForeground(true);
		nm.cancel(id);
	}
}

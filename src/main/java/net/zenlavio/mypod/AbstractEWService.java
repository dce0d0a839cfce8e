/*
 * Mirrors the activity base for services: each callback calls its onEW* hook inside try/catch and
 * hands any exception to AbstractEWEventListener, with the service as both source and Context. The
 * service keeps running after a caught exception.
 */
package net.zenlavio.mypod;

import android.app.Service;
import android.content.Intent;

import net.zenlavio.mypod.errorwrap.AbstractEWEventListener;

/**
 * Base of the app's services: routes the service callbacks to the onEW* hooks and sends an
 * exception thrown by one of them to the error screen.
 */
public abstract class AbstractEWService extends Service {

	@Override
	public void onCreate() {
		// super runs before the hook here, so the service is set up before subclass code runs.
		super.onCreate();
		try {
			onEWCreate();
		} catch (Exception e) {
			AbstractEWEventListener.performErrorProcessing(e, this, this);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			onEWStart(intent, startId);
		} catch (Exception e) {
			AbstractEWEventListener.performErrorProcessing(e, this, this);
		}
	}

	@Override
	public void onDestroy() {
		// On destroy the hook runs first and super last, so the subclass releases its resources
		// while the service is still whole, and super still runs if the hook throws.
		try {
			onEWDestroy();
		} catch (Exception e) {
			AbstractEWEventListener.performErrorProcessing(e, this, this);
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		try {
			onEWLowMemory();
		} catch (Exception e) {
			AbstractEWEventListener.performErrorProcessing(e, this, this);
		}
	}

	@Override
	public void onRebind(Intent intent) {
		try {
			onEWRebind(intent);
		} catch (Exception e) {
			AbstractEWEventListener.performErrorProcessing(e, this, this);
		}
	}

	public abstract void onEWCreate();

	public abstract void onEWStart(Intent intent, int startId);

	public abstract void onEWDestroy();

	protected abstract void onEWLowMemory();

	public abstract void onEWRebind(Intent intent);
}

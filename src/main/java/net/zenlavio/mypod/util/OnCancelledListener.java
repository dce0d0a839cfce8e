/*
 * A single volatile flag: setCancelled on one thread is seen by isCancelled on another without any
 * locking.
 */
package net.zenlavio.mypod.util;

/**
 * Shared flag that tells a running parse that the user cancelled it.
 */
public class OnCancelledListener {

	private volatile boolean cancelled = false;

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
}

package net.zenlavio.mypod.util;

/**
 * Subclasses receive the value passed back when a worker thread returns.
 */
public abstract class OnAsyncListener<Param> {
	
	/* This class is used to enforce a call when a worker 
	 * thread asyncreturn entry point is called 
	 * */
		
	abstract public void onAsync(Param param);
}

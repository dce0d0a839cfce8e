/*
 * Listener for the Slider's position callbacks: both entry points are final and forward to
 * doPositionChanged() and doPositionChangeCompleted().
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;

import org.openintents.widget.Slider;

public abstract class OnEWPositionChangedListener extends AbstractEWEventListener implements Slider.OnPositionChangedListener{

	public OnEWPositionChangedListener(Context c){
		super(c);
	}
	
	/**
	 * Each callback has its own try, so an exception while the slider moves is reported apart from
	 * the completion call.
	 */
	public final void onPositionChanged(Slider arg0, int arg1, int arg2) {
		try{
			doPositionChanged(arg0, arg1, arg2);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		
	}
	
	public final void onPositionChangeCompleted() {
		try{
			doPositionChangeCompleted();
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
		
	}

	
	/**
	 * Subclasses receive the Slider and both int arguments exactly as the Slider passes them.
	 */
	public abstract void doPositionChanged(Slider arg0, int arg1, int arg2);
	public abstract void doPositionChangeCompleted();


}

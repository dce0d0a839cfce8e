/*
 * The final onRatingChanged hands its arguments to doRatingChanged and passes any Exception from
 * it, with this listener and context c, to performErrorProcessing; an Error is not caught and
 * still propagates.
 */
package net.zenlavio.mypod.errorwrap;

import android.content.Context;
import android.widget.RatingBar;

public abstract class OnEWRatingBarChangeListener extends AbstractEWEventListener implements RatingBar.OnRatingBarChangeListener {

	public OnEWRatingBarChangeListener(Context c){
		super(c);
	}

	public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		try{
			doRatingChanged(ratingBar, rating, fromUser);
		}catch(Exception e){
			performErrorProcessing(e, this, c);
		}
	}

	public abstract void doRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);

}

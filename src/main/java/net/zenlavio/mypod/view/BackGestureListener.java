/*
 * Detects a left-to-right swipe on a view and treats it as a back gesture. It either slides a
 * given view out and finishes the activity, or calls a GestureListener. The constructor attaches
 * the listener to the view's touch events, and doTouch records where a drag starts and judges the
 * release against the two thresholds. Every event is still passed on to the view afterwards.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.zenlavio.mypod.errorwrap.OnEWTouchListener;

import org.zalneno.mypod.R;

public class BackGestureListener extends OnEWTouchListener
{

    public static final int BACK_Y_THRESHOLD = 45;
    public static final int BACK_X_THRESHOLD = 100;

    private int backXThreshold = BACK_X_THRESHOLD;

    /**
     * -1 means no drag start is recorded; it is set on the first move after a touch-down and
     * cleared again after a release that is not a back swipe.
     */
    float startXValue = -1;
    float startYValue = -1;

    Animation tanimation;
    View transitionView;
    View touchView;
    GestureListener onGestureListener;
    public BackGestureListener( Context context , View touchView , Object transitionOrList)
    {
        super( context );
        this.touchView = touchView;

        // The third argument picks the mode: a View gets the slide_out animation, a
        // GestureListener gets callbacks, and anything else leaves both null, so swipes are only
        // logged.
        if ( transitionOrList instanceof View )
        {
            transitionView = (View) transitionOrList;
            tanimation = AnimationUtils.loadAnimation( context, R.anim.slide_out );
        }
        else if ( transitionOrList instanceof GestureListener )
        {
            onGestureListener = (GestureListener) transitionOrList;
        }
        
        touchView.setOnTouchListener( this );
    }

    @Override
    public boolean doTouch( View view, MotionEvent mev )
    {
        switch ( mev.getAction() )
        {
            case MotionEvent.ACTION_DOWN: // start position is taken on the first move, not on down
                startXValue = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                if ( startXValue == -1 )
                {
                    startXValue = mev.getX();
                    startYValue = mev.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                float currentX = mev.getX();
                float currentY = mev.getY();

                Log.d(
                        "MyPOD",
                        "up:st:" + startXValue + ":" + startYValue + " up:" + currentX + ":" + currentY + " diff:"
                                + ( startXValue - currentX ) + ":" + ( startYValue - currentY ) );

                // A swipe counts only if a start was recorded, the vertical drift stays under 45
                // pixels and the finger moved right by more than backXThreshold. From (20,300) to
                // (150,320) the drift is 20 and the distance 130, so with the default of 100 it is
                // a back swipe. A leftward move gives a negative distance and never counts.
                if ( startXValue > -1 && Math.abs( startYValue - currentY ) < BACK_Y_THRESHOLD )
                {
                    if ( currentX - startXValue > backXThreshold )
                    {
                        if ( transitionView != null )
                        {
                            invokeTransition();
                        }
                        else if (onGestureListener!=null)
                        {
                            onGestureListener.onBackDetect();
                        }
                        Log.d( "MyPOD", "got backswipe" );
                    }
                    else
                    {
                        startXValue = -1;
                        startYValue = -1;
                    }
                }
                else
                {
                    startXValue = -1;
                    startYValue = -1;
                }
                break;
        }
        // Returning true from a touch listener skips the view's own onTouchEvent, so forwarding
        // here keeps the view's normal touch handling working.
        touchView.onTouchEvent( mev ); // pass on to the touched view
        return true; // eat hte event
    }

    /**
     * Works only after the View form of the constructor, since only that form loads tanimation.
     */
    public void invokeTransition()
    {
        // The activity is finished only when the animation ends, so the slide-out is seen in full;
        // fill-after keeps the view at its end position instead of snapping back before then.
        tanimation.setAnimationListener( new Animation.AnimationListener()
        {

            @Override
            public void onAnimationEnd( Animation animation )
            {
                ( (Activity) c ).finish();
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {}

            @Override
            public void onAnimationStart( Animation animation )
            {}

        } );
        tanimation.setFillAfter( true );
        transitionView.startAnimation( tanimation );
    }

    /**
     * Callback for the non-animated mode, called once per detected back swipe.
     */
    public static abstract class GestureListener 
    {
        public abstract void onBackDetect();
    }

    public int getBackXThreshold()
    {
        return backXThreshold;
    }

    public void setBackXThreshold( int backXThreshold )
    {
        this.backXThreshold = backXThreshold;
    }
}

/*
 * Touch listener that forwards to onEWTouch; any Throwable, errors included, goes to
 * performErrorProcessing and the touch is then reported as not consumed.
 */
package co.uk.cyvator.commonlibs.errorwrap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnEWTouchListener extends AbstractEWEventListener implements View.OnTouchListener {
    public OnEWTouchListener(Context c) {
        super(c);
    }

    public abstract boolean onEWTouch(View v, MotionEvent e);

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        boolean ret = false;
        try {
            ret = onEWTouch(v, e);
        } catch (Throwable e2) {
            performErrorProcessing(e2, this, c);
        }


        return ret;
    }
}

/*
 * A focusable, centred text view that holds an int kept inside min..max, taken from its XML
 * attributes. Taps and D-pad keys step it by one through setValue, which both clamps the number
 * and refreshes the shown text, so the value and the text never disagree.
 */
package co.uk.cyvator.commonlibs.numscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.zalneno.mypod.R;

/**
 * Shows a whole number between min and max (styleable NumberScroller). A tap on the upper half or
 * the up key adds one; a tap on the lower half or the down key takes one away.
 */
public class NumberScroller extends TextView {
    private int min;
    private int max;
    private int value;

    public NumberScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberScroller);
        // Unset attributes give a range of 0..Integer.MAX_VALUE, and the starting value defaults
        // to min.
        min = a.getInt(R.styleable.NumberScroller_min, 0);
        max = a.getInt(R.styleable.NumberScroller_max, Integer.MAX_VALUE);
        int v = a.getInt(R.styleable.NumberScroller_value, min);
        // recycle hands the TypedArray back to the framework, so it is not read after this line.
        a.recycle();
        setGravity(Gravity.CENTER);
        setFocusable(true);
        setValue(v);
    }

    /** Values outside min..max are clamped. */
    public void setValue(int v) {
        // Takes the smaller of max and v, then the larger of that and min: with min 1 and max 9, v
        // 12 gives 9 and v -3 gives 1.
        value = Math.max(min, Math.min(max, v));
        setText(Integer.toString(value));
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled scroller does not consume the touch.
        if (!isEnabled()) {
            return false;
        }
        // Only the finger lift counts, while the down and move events are still consumed by
        // returning true, so one tap gives one step. With a height of 80, a lift at y 30 is above
        // 40 and adds one.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setValue(event.getY() < getHeight() / 2 ? value + 1 : value - 1);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            setValue(value + 1);
            return true;
        }
        if (isEnabled() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            setValue(value - 1);
            return true;
        }
        // Other keys, and the arrow keys while disabled, go on to TextView.
        return super.onKeyDown(keyCode, event);
    }
}

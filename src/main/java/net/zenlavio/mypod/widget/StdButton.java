/*
 * Provides an image button that draws coloured ring or rounded-rectangle highlights for pressed,
 * long-pressed, on, active, long-clickable and focused states, and fires its own clicks from touch
 * and Enter-key events. A touch down on a long-clickable button schedules a 500 ms check that
 * fires a long click if the same press is still down; otherwise lifting the finger fires a normal
 * click. Each fired action starts a timer that clears the pressed highlight after timeout ms, and
 * a press sequence number stops stale timers from resetting a newer press. The context must be an
 * Activity, since timers and listeners cast it.
 */
package net.zenlavio.mypod.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.util.DispUtil;
import net.zenlavio.mypod.util.UIUtil;

public class StdButton extends ImageView {

	Paint cPaint, cPaint1, lPaint, lPaint1, fPaint, fPaint1, oPaint, oPaint1, aPaint, aPaint1, longPaint, longPaint1, fpaint;
	/**
	 * Milliseconds the pressed highlight stays after an action; zero or less schedules no release,
	 * so the highlight stays until resetButton or another setPressed(false).
	 */
	int timeout = 500;
	long lastTime = -1;
	boolean square = false;
	private int pressState = 0;
	/**
	 * Incremented on every touch down; timers capture it and act only if no newer press has
	 * started since.
	 */
	private int pressSeq = 0;
	private int focusState = 0;
	private boolean onState = false;
	private boolean activeState = false;
	/**
	 * Value returned from touch, key and forwarded long-click handlers after a listener was
	 * invoked, so the owner decides whether the event counts as consumed.
	 */
	private boolean actReturnVal = true;
	public final static int PRESS_STATE_NONE = 0;
	public final static int PRESS_STATE_DOWN = 1;
	public final static int PRESS_STATE_LONG = 2;
	public final static int FOCUS_STATE_NONE = 0;
	public final static int FOCUS_STATE_FOCUSSED = 1;
	
	public boolean isActReturnVal() {
		return actReturnVal;
	}

	public void setActReturnVal(boolean actReturnVal) {
		this.actReturnVal = actReturnVal;
	}

	public StdButton(Context context) {
		super(context);
		init(context);
		
	}

	public StdButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Shared by all instances and read from the display only on the first construction, with -1
	 * meaning not yet known.
	 */
	static float density = -1;
	
	private void init(Context context) {
		if (density == -1) {
			density = DispUtil.getDensity(context);
		}
		cPaint = new Paint();
		cPaint.setARGB(192, 255, 192, 0);
		cPaint.setStrokeWidth(2);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint1 = new Paint(cPaint);
		cPaint1.setARGB(128, 255, 192, 0);
		cPaint1.setStrokeWidth(6);
		lPaint = new Paint(cPaint);
		lPaint.setARGB(192, 255, 0, 0);
		lPaint1 = new Paint(cPaint1);
		lPaint1.setARGB(128, 255, 0, 0);
		fPaint = new Paint(cPaint);
		fPaint.setARGB(192, 0, 255, 0);
		fPaint1 = new Paint(cPaint1);
		fPaint1.setARGB(128, 0, 255, 0);

		oPaint = new Paint(cPaint);
		oPaint.setARGB(192, 255, 255, 0);
		oPaint1 = new Paint(cPaint1);
		oPaint1.setARGB(128, 255, 255, 0);

		aPaint = new Paint(cPaint);
		aPaint.setARGB(192, 0, 128, 255);
		aPaint1 = new Paint(cPaint1);
		aPaint1.setARGB(128, 0, 128, 255);

		longPaint = new Paint(cPaint);
		longPaint.setARGB(48, 210, 0, 0);
		longPaint1 = new Paint(cPaint1);
		longPaint1.setARGB(48, 210, 0, 0);

		fpaint = new Paint(cPaint);
		fpaint.setStrokeWidth(6);
		fpaint.setARGB(192, 64, 192, 64);

		// Tracks focus in focusState so onDraw can add the focus outline.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				focusState = hasFocus ? 1 :0;
			}
			
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Enter acts as a long press, not a click; if the button isn't long-clickable this returns
		// false rather than passing the key to the superclass.
		case KeyEvent.KEYCODE_ENTER:
			ret = triggerLongPress();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	private boolean triggerLongPress() {
		boolean ret = false;
		// Does nothing and reports unhandled unless the view is long-clickable.
		if (isLongClickable()) {
			this.setPressed(true);
			this.invalidate();
			this.performLongClick();
			setTimeout();
			ret = actReturnVal;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressSeq++;
			pressState = PRESS_STATE_DOWN;
			// Without long-click support the click fires on touch down rather than on release.
			if (!isLongClickable()) {
				ret = this.triggerButton();
			} else {
				final int seq = pressSeq;
				// TODO separate long press from normal
				UIUtil.setTimeoutUI(new EWRunnable(getContext()) {
					@Override
					public void doEWrun() {
						try {
							// Fires only if the finger hasn't lifted and no new press began; a
							// down at seq 3 followed by an up and a new down (seq 4) within 500 ms
							// makes this timer a no-op.
							if (pressState == PRESS_STATE_DOWN && seq == pressSeq) {
								if (triggerLongPress())
									pressState = PRESS_STATE_LONG;
							}
						} catch (Exception e) {
							// silent, view may have gone
						}
					}
				}, 500, (Activity) getContext());

				ret = isLongClickable() || isClickable();
			}
			break;
		case MotionEvent.ACTION_UP:
			ret = true;
			// A press that already became a long press, or a clickable button whose click fired on
			// down, is no longer DOWN here, so lifting doesn't fire a second action.
			if (pressState == PRESS_STATE_DOWN) {
				ret = triggerButton();
			}
			break;
		default:
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	private boolean triggerButton() {
		boolean ret;
		this.setPressed(true);
		this.invalidate();
		lastTime = System.currentTimeMillis();
		if (isClickable()) {
			// Clearing the state here is what stops the later ACTION_UP from clicking again.
			pressState = PRESS_STATE_NONE;
			this.performClick();
			setTimeout();
			ret = actReturnVal;
		} else {
			setTimeout();
			ret = true;
		}
		return ret;
	}

	private void setTimeout() {
		if (timeout > 0) {
			Log.d("MyPOD", "butt settimer");
			final int seq = pressSeq;
			UIUtil.setTimeoutUI(new EWRunnable(getContext()) {
				@Override
				public void doEWrun() {
					try {
						Log.d("MyPOD", "butt timer: start");
						// The highlight is always released, but pressState is reset only when no
						// newer press has started.
						StdButton.this.setPressed(false);
						if (seq == pressSeq)
							pressState = PRESS_STATE_NONE;
						StdButton.this.invalidate();
					} catch (Exception e) {
						Log.d("MyPOD", "butt timer: x", e);
						// silent, the view may have gone
					}
				}
			}, timeout, (Activity) getContext());
		}

	}

	/**
	 * Lets a companion TextView forward taps to this button; call it after the button's listeners
	 * are set, since it reads the clickable and long-clickable flags only at call time.
	 */
	public void setHandler(TextView t) {
		if (isClickable()) {
			t.setOnClickListener(new OnEWClickListener((Activity) getContext()) {
				@Override
				public void doClick(View v) {
					if (pressState == PRESS_STATE_NONE) {
						// Handle the case when both down and long are trig'd in sequence (some devices?)
						// locks false click
						pressState = PRESS_STATE_DOWN;
						triggerButton();
					}
				}
			});

		}
		if (isLongClickable()) {
			t.setOnLongClickListener(new OnEWLongClickListener((Activity) getContext()) {

				@Override
				public boolean doLongClick(View v) {
					pressState = PRESS_STATE_LONG;
					boolean trig = triggerLongPress();
					return trig;
				}
			});

		}
	}
	
	public boolean isOnState() {
		return onState;
	}

	public void setOnState(boolean onState) {
		this.onState = onState;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int halfstroke;
		// A plain idle button gets nothing drawn beyond its image.
		if (this.isPressed() || onState || activeState || isLongClickable() || focusState == FOCUS_STATE_FOCUSSED) {
			int paddingDiffH = this.getPaddingRight() - this.getPaddingLeft();
			int paddingDiffV = this.getPaddingTop() - this.getPaddingBottom();
			int paddingSumV = getPaddingTop() + getPaddingBottom();
			int paddingSumH = getPaddingRight() + getPaddingLeft();
			// Inset for the rings, e.g. a 64x48 view gives 48 / 16 = 3 px.
			halfstroke = Math.min(getMeasuredWidth(),getMeasuredHeight()) / 16;
			Paint p = null;
			Paint p1 = null;
			// Colour priority is pressed, then long press, on, active, and finally the faint
			// long-clickable hint; if only focus applies, p stays null and only the focus outline
			// is drawn.
			if (this.isPressed()) {
				p = cPaint;
				p1 = cPaint1;
			} else if (pressState == PRESS_STATE_LONG) {
				p = lPaint;
				p1 = lPaint1;
			} else if (onState) {
				p = oPaint;
				p1 = oPaint1;
			} else if (activeState) {
				p = aPaint;
				p1 = aPaint1;
			} else if (isLongClickable()) {
				p = longPaint;
				p1 = longPaint1;
			}
			if (!square) {
				// draw a bg circle
				int ctrH = (getMeasuredWidth() - paddingDiffH ) / 2;
				// Centre of the padded content area: width 100 with left padding 10 and right 20
				// gives (100 - 10) / 2 = 45, the middle of 10..80; height 100 with top 20 and
				// bottom 10 gives (100 + 10) / 2 = 55.
				int ctrV = (getMeasuredHeight() + paddingDiffV ) / 2;
				int rad =  (getMeasuredHeight() - Math.min(paddingSumV , paddingSumH)) / 2;
				if (focusState == FOCUS_STATE_FOCUSSED)
					canvas.drawCircle(ctrH, ctrV, rad, fpaint);
				if (p != null) {
					// The wide translucent stroke goes first so the thin opaque stroke sits on top
					// of it.
					canvas.drawCircle(ctrH, ctrV, rad - halfstroke , p1);
					canvas.drawCircle(ctrH, ctrV, rad - halfstroke , p);
				}
			} else {
				// needs to exclude x and buffer
				int left = (paddingDiffH / 2) + halfstroke ;
				int top = (paddingDiffV / 2) + halfstroke;
				int right = this.getMeasuredWidth() - paddingSumH - halfstroke;
				int bottom = this.getMeasuredHeight() - paddingSumV - halfstroke;
				RectF rect = new RectF(left, top , right, bottom);
				if (focusState == FOCUS_STATE_FOCUSSED)
				canvas.drawRoundRect(rect, 3, 3, fPaint);				if (p != null) {
					canvas.drawRoundRect(rect, 3, 3, p1);
					canvas.drawRoundRect(rect, 3, 3, p);
				}
			}
		}
	}

	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Setting a listener also marks the button clickable, which the touch and draw logic rely
		// on when deciding whether to perform a click.
		this.setClickable(true);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		// Marking it long-clickable switches touch handling to the delayed long-press path and
		// adds the faint idle hint in onDraw.
		this.setLongClickable(true);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isSquare() {
		return square;
	}

	public void setSquare(boolean square) {
		this.square = square;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Clears the highlight at once, which is the only release when timeout is zero or less.
	 */
	public void resetButton() {
		setPressed(false);
		invalidate();
	}

	public boolean isActiveState() {
		return activeState;
	}

	public void setActiveState(boolean act) {
		activeState = act;
		invalidate();
		
	}
}

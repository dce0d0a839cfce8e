// Stand-in for org.openintents.widget.Slider of the OpenIntents widget library (a slider view): a
// small working slider with a position of 0..100, moved by touch.
package org.openintents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

	/** The position, 0..100. */
	public int pos = 0;

	private Drawable knob;
	private Drawable backgroundProgress;
	private int defaultWidth = 0;
	private OnPositionChangedListener listener;

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Moves the knob without telling the listener. */
	public void setPosition(int position) {
		pos = Math.max(0, Math.min(100, position));
		invalidate();
	}

	public void setKnob(Drawable knob) {
		this.knob = knob;
		requestLayout();
		invalidate();
	}

	public void setBackgroundProgress(Drawable progress) {
		backgroundProgress = progress;
		invalidate();
	}

	/** The width in dp used when the layout does not fix one. */
	public void setDefaultWidth(int width) {
		defaultWidth = width;
		requestLayout();
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		this.listener = listener;
	}

	private int knobWidth() {
		return knob != null && knob.getIntrinsicWidth() > 0 ? knob.getIntrinsicWidth() : getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int height = knob != null && knob.getIntrinsicHeight() > 0 ? knob.getIntrinsicHeight() : (int) (20 * density);
		setMeasuredDimension(resolveSize((int) (defaultWidth * density), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int kw = knobWidth();
		int left = (getWidth() - kw) * pos / 100;
		if (backgroundProgress != null) {
			backgroundProgress.setBounds(0, 0, left + kw / 2, getHeight());
			backgroundProgress.draw(canvas);
		}
		if (knob != null) {
			knob.setBounds(left, 0, left + kw, getHeight());
			knob.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.onPositionChangeCompleted();
			}
			return true;
		}
		int kw = knobWidth();
		int travel = Math.max(1, getWidth() - kw);
		int newPos = Math.max(0, Math.min(100, (int) ((event.getX() - kw / 2) * 100 / travel)));
		if (newPos != pos) {
			int oldPos = pos;
			pos = newPos;
			invalidate();
			if (listener != null) {
				listener.onPositionChanged(this, oldPos, newPos);
			}
		}
		return true;
	}

	public static interface OnPositionChangedListener {
		public void onPositionChanged(Slider slider, int oldPos, int newPos);

		public void onPositionChangeCompleted();
	}
}

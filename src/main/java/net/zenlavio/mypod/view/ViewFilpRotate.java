/*
 * Flips between two views inside viewContainer with a 3D rotation done in two halves.
 * applyRotation turns the container from start to end. When that animation ends, DisplayNextView
 * posts SwapViews, which changes which view is visible and rotates the container back to face
 * front. position sets the direction: above -1 it shows view2 and turns from 270 to 360, otherwise
 * it shows view1 and turns from 90 to 0. Callers set view1, view2 and viewContainer first, and
 * onFinished, when set, is attached to the second half only.
 */
package net.zenlavio.mypod.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class ViewFilpRotate {

	public View view1;
	public View view2;
	public ViewGroup viewContainer;

	private static final int FLIP_DURATION = 250;
	public Animation.AnimationListener onFinished;
	
	public void applyRotation(int position, float start, float end) {
		// The rotation pivots on the container's centre, for example (160, 240) for a 320 x 480
		// container.
		final float centerX = viewContainer.getWidth()/2.0f;
		final float centerY = viewContainer.getHeight()/2.0f;

		Rotate3dAnimation rotation =
			new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(FLIP_DURATION);
		// fillAfter holds the container at the end angle until the second half starts.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		viewContainer.startAnimation(rotation);
	}
	

	public void setView(boolean info) {
		if (info) {
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.VISIBLE);
			view2.requestFocus();
		} else {
			view2.setVisibility(View.GONE);
			view1.setVisibility(View.VISIBLE);
			view1.requestFocus();
		}
	}
	
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = viewContainer.getWidth()/2.0f;
			final float centerY = viewContainer.getHeight()/2.0f;

			Rotate3dAnimation rotation;

			if (mPosition > -1) {
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.VISIBLE);
				view2.requestFocus();
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
			} else {
				view2.setVisibility(View.GONE);
				view1.setVisibility(View.VISIBLE);
				view1.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			// The second half lasts 500 ms, twice FLIP_DURATION, and decelerates where the first
			// half accelerated.
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			
			if (onFinished != null)
				rotation.setAnimationListener(onFinished);

			viewContainer.startAnimation(rotation);
		}
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting runs the swap after this callback returns, so the next animation is not
			// started from inside the finished one's listener.
			viewContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}
}

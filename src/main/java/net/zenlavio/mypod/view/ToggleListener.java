/*
 * Click listener that switches a target view between GONE and VISIBLE; any other state, including
 * INVISIBLE, becomes GONE.
 */
package net.zenlavio.mypod.view;

import android.view.View;
import android.view.animation.Animation;

public class ToggleListener implements View.OnClickListener {
	
	View toggleView = null;
	Animation upTrans;
	Animation downTrans;
	
	public ToggleListener(View v) {
		toggleView = v;
	}
	
	public void onClick(View v) {
		
		toggleView.setVisibility(toggleView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

}

// Stand-in for com.millennialmedia.android.MMAdView of the Millennial Media ad SDK (an ad service):
// shows a plain "Ad" placeholder and tells its listener an ad returned when attached; nothing is
// fetched.
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;

public class MMAdView extends TextView {

	private MMAdListener listener;

	/**
	 * Every argument but context is ignored; the SDK uses them to request and refresh ads.
	 */
	public MMAdView(Activity context, String apid, String adType, int refreshInterval, Hashtable<String, String> metaMap) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.MMAdReturned(this);
		}
	}

	public static interface MMAdListener {
		public void MMAdReturned(MMAdView adview);

		public void MMAdFailed(MMAdView adview);

		public void MMAdClickedToNewBrowser(MMAdView adview);

		public void MMAdClickedToOverlay(MMAdView adview);

		public void MMAdOverlayLaunched(MMAdView adview);

		public void MMAdRequestIsCaching(MMAdView adview);

		public void MMAdCachingCompleted(MMAdView adview, boolean success);
	}
}

/*
 * Builds an in-app browser screen: a WebView under a bottom toolbar (zoom, stop, info, add, exit),
 * plus a second panel that the ViewFilpRotate flips into view when info is tapped. The constructor
 * builds the whole view tree in one pass, so every other method assumes those views exist. The
 * host activity reports page loads through onPageStarted and onPageFinished, which swap the
 * loading animation for the extra buttons. Zoom is stored in SharedPreferences under a key built
 * from propPrefix and notInLocalView. The add button and the three-choice dialog turn the current
 * URL into a FeedDb and hand it to EditFeedActivity, or send it to FeedSelectorActivity for OPML.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import net.zenlavio.db.FeedDb;
import net.zenlavio.mypod.BatteryInfoReceiver;
import net.zenlavio.mypod.EditFeedActivity;
import net.zenlavio.mypod.FeedSelectorActivity;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

public class WebViewToolsDisplayUtil
{

	public static final int DIALOG_BUTT_SEL = 20;
	static BatteryInfoReceiver mBI = null;
	private View.OnClickListener addClickListener;
	StdButton addImage;
	BackGestureListener bgl;
	/**
	 * Dialog built from the four parallel buttSelector arrays; entry i of each array describes the
	 * same button.
	 */
	public ButtonListDialog bld;

	public View contentView;
	StdButton exitImage;
	RelativeLayout extraButtonsContainer;
	public boolean inWebInfoView;
	StdButton infoImage;
	public ImageView loadimgImage;

	public RelativeLayout masterlayout;
	public ViewGroup parentView;
	TextView scaleView;
	SharedPreferences settings;

	private View.OnClickListener stopClickListener;
	public ImageView stopLoadimgImage;
	ImageView toggleUpDownImage;

	RelativeLayout webLayout;
	public WebView webView;
	WebInfoGenerator wig;
	RelativeLayout zoomContainer;
	StdButton zoomInImage;
	StdButton zoomOutImage;
	public boolean embedInScroll = false;
	boolean dockZoomBottom = true;

	public boolean notInLocalView = false;

	public boolean clearHistoryFlag = false;

	private View.OnClickListener exitClickListener;

	public FeedDb currentFeed = null;

	public String propPrefix = "default";

	ViewFilpRotate vfr = new ViewFilpRotate();

	Handler defer = new Handler();

	String[] buttSelectorTexts = { "Add RSS feed", "Load OPML", "Add website" };

	String[] buttSelectorLongTexts = { null, null, null, };

	int[] buttSelectorIcons = { R.drawable.rss_32, R.drawable.opml_32, R.drawable.world_32 };

	View.OnClickListener[] buttSelectorActions = { new View.OnClickListener()
	{

		public void onClick(View v)
		{
			FeedDb feed = new FeedDb();
			feed.url = webView.getUrl();
			forwardToAddFeed(feed);
			act.removeDialog(DIALOG_BUTT_SEL);
		}
	}, new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if ((webView.getUrl() != null) && !"".equals(webView.getUrl()) && !"http://".equals(webView.getUrl())
					&& notInLocalView)
			{
				loadOPML(webView.getUrl());
			} else
			{
				Toast.makeText(act, "Please navigate to a URL", 500).show();
			}
			act.removeDialog(DIALOG_BUTT_SEL);
		}
	}, new View.OnClickListener()
	{
		public void onClick(View v)
		{
			FeedDb htmlFeed = new FeedDb();
			htmlFeed.url = webView.getUrl();
			htmlFeed.type = "html";
			forwardToAddFeed(htmlFeed);
			act.removeDialog(DIALOG_BUTT_SEL);
		}
	} };

	/**
	 * One null per dialog entry, so no entry has a long-click action.
	 */
	View.OnLongClickListener[] buttSelectorLongActions = { null, null, null,

	};

	// Saves the current web view scale as the zoom preference.
	Runnable scaleUpdate = new Runnable()
	{
		public void run()
		{
			saveZoomPref(webView.getScale());
		}
	};

	/**
	 * Owning activity; it supplies the content view and starts and finishes the intents sent from
	 * here.
	 */
	Activity act;

	public WebViewToolsDisplayUtil(Activity act, boolean embedInScroll)
	{
		this.act = act;
		this.embedInScroll = embedInScroll;

		initComponents();

	}

	private void initComponents()
	{
		bld = new ButtonListDialog(buttSelectorTexts, buttSelectorLongTexts, buttSelectorIcons, buttSelectorActions,
				buttSelectorLongActions, act);
		bld.setTitle("Add feed");

		// The same preference file holds zoom scales for every propPrefix, kept apart by
		// getZoomPrefPrefix.
		settings = act.getSharedPreferences("com.mypod.intent.PREFERENCES", Context.MODE_PRIVATE);

		masterlayout = new RelativeLayout(act);
		act.addContentView(masterlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		webLayout = new RelativeLayout(act);
		RelativeLayout.LayoutParams ml = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		masterlayout.addView(webLayout, ml);
		// An empty listener makes the layout clickable, so it takes touches over it instead of
		// passing them to the views beneath.
		masterlayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			}
		});
		webView = new WebView(act);

		webView.setFocusableInTouchMode(true);

		if (this.embedInScroll)
		{
			ScrollView sv = new ScrollView(act);
			webLayout.addView(sv, ml);
			// The bottom padding here and the 55 margin below keep the page clear of the toolbar
			// docked at the bottom.
			sv.setPadding(0, 0, 0, 50);
			sv.addView(webView);
			sv.setBackgroundColor(act.getResources().getColor(R.color.black));
		} else
		{
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.setMargins(0, 0, 0, 55);
			webLayout.addView(webView, rlp);

		}

		webView.getSettings().setBuiltInZoomControls(true);

		wig = new WebInfoGenerator();
		wig.init(act, this);
		vfr.view1 = webLayout;
		vfr.viewContainer = masterlayout;
		vfr.view2 = wig.masterView;

		this.zoomContainer = new RelativeLayout(act);
		// Has to run after webView is added to a parent, because getLayoutParams is null for a
		// view that has no parent.
		setWebViewHeight(act.getRequestedOrientation());
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

		webLayout.addView(zoomContainer, rl);
		RelativeLayout.inflate(act, R.layout.web_bar, zoomContainer);

		scaleView = (TextView) zoomContainer.findViewById(R.id.wb_scale);

		loadimgImage = (ImageView) zoomContainer.findViewById(R.id.wb_loading);

		stopLoadimgImage = (ImageView) zoomContainer.findViewById(R.id.wb_stop);

		zoomInImage = (StdButton) zoomContainer.findViewById(R.id.wb_zoomin);
		zoomInImage.setActReturnVal(true);

		zoomOutImage = (StdButton) zoomContainer.findViewById(R.id.wb_zoomout);
		zoomOutImage.setActReturnVal(true);

		// stopClickListener is still null at this point; setStopClickListener installs the real
		// listener later.
		stopLoadimgImage.setOnClickListener(stopClickListener);

		extraButtonsContainer = (RelativeLayout) zoomContainer.findViewById(R.id.wb_buttons_ctnr);

		exitImage = (StdButton) zoomContainer.findViewById(R.id.wb_exit);
		exitImage.setActReturnVal(true);

		addImage = (StdButton) zoomContainer.findViewById(R.id.wb_add);
		addImage.setActReturnVal(true);

		infoImage = (StdButton) zoomContainer.findViewById(R.id.wb_info);
		infoImage.setActReturnVal(true);

		// register listeners
		zoomInImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webView.zoomIn();
				saveZoomPref(webView.getScale());
			}
		});

		zoomOutImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webView.zoomOut();
				saveZoomPref(webView.getScale());
			}
		});
		infoImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				vfr.applyRotation(0, 0, 90);
				wig.setData();
				inWebInfoView = true;
			}
		});
		exitImage.setOnClickListener(exitClickListener);
		addImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The feed being edited wins. With no feed, a local view adds the current URL as a
				// feed, and a remote page opens the three-choice dialog instead.
				FeedDb feed = currentFeed;
				if ((feed == null) && !notInLocalView)
				{
					feed = new FeedDb();
					feed.url = webView.getUrl();
					forwardToAddFeed(feed);

				} else if (feed != null)
				{
					forwardToAddFeed(feed);
				} else
				{
					act.showDialog(DIALOG_BUTT_SEL);
				}

			}
		});
		// A back gesture on the info panel's touch view flips back to the page, the same as the
		// back key.
		bgl = new BackGestureListener(act, wig.getTouchView(), new BackGestureListener.GestureListener()
		{
			public void onBackDetect()
			{
				returnFromInfo();
			}
		});

	}

	/**
	 * Example: propPrefix "default" with notInLocalView false gives "default.false", so the stored
	 * key is "default.false.scale".
	 */
	String getZoomPrefPrefix()
	{
		return propPrefix + "." + notInLocalView;
	}

	void saveZoomPref(float scale)
	{
		setScaleText(scale);
		SharedPreferences.Editor se = settings.edit();
		se.putFloat(getZoomPrefPrefix() + ".scale", scale);
		se.commit();

	}

	/**
	 * Shows one decimal with half-even rounding on the exact float value; 1.25f gives "1.2".
	 */
	private void setScaleText(float scale)
	{
		scaleView.setText(new BigDecimal(scale).setScale(1, BigDecimal.ROUND_HALF_EVEN).toString());
	}

	public View.OnClickListener getStopClickListener()
	{
		return stopClickListener;
	}

	public void setStopClickListener(View.OnClickListener stopClickListener)
	{
		this.stopClickListener = stopClickListener;
		stopLoadimgImage.setOnClickListener(this.stopClickListener);
	}

	public void setExitClickListener(View.OnClickListener exitClickListener)
	{
		this.exitClickListener = exitClickListener;
		exitImage.setOnClickListener(this.exitClickListener);
	}

	/**
	 * If a load was started with clearHistoryFlag set, history is cleared only once the page
	 * finishes, then the flag is reset so later loads keep their history.
	 */
	public void onPageFinished()
	{
		AnimationDrawable loadingAnimation = (AnimationDrawable) loadimgImage.getDrawable();
		loadingAnimation.stop();
		loadimgImage.setVisibility(ImageView.GONE);
		stopLoadimgImage.setVisibility(ImageView.GONE);
		extraButtonsContainer.setVisibility(RelativeLayout.VISIBLE);
		if (clearHistoryFlag)
		{
			webView.clearHistory();
			clearHistoryFlag = false;
		}
	}

	/**
	 * Reapplies the saved zoom for each page: a stored scale of 1.5 becomes an initial scale of
	 * 150 percent. showStop is not read.
	 */
	public void onPageStarted(String url, boolean showStop)
	{
		loadimgImage.setVisibility(ImageView.VISIBLE);
		AnimationDrawable loadingAnimation = (AnimationDrawable) loadimgImage.getDrawable();
		loadingAnimation.start();
		extraButtonsContainer.setVisibility(RelativeLayout.GONE);
		stopLoadimgImage.setVisibility(ImageView.VISIBLE);
		float scale = settings.getFloat(getZoomPrefPrefix() + ".scale", 1f);
		setScaleText(scale);
		webView.setInitialScale(Math.round((100 * scale)));
	}

	/**
	 * Fixed pixel heights: 380 for portrait or undefined, 220 for landscape; other values leave
	 * the height unchanged.
	 */
	public void setWebViewHeight(int orientation)
	{
		if ((orientation == Configuration.ORIENTATION_PORTRAIT)
				|| (orientation == Configuration.ORIENTATION_UNDEFINED))
		{
			webView.getLayoutParams().height = 380;

		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			webView.getLayoutParams().height = 220;
		}
		if (inWebInfoView)
		{
			wig.setOrientation(orientation);
		}
	}

	/**
	 * Returning true tells the caller the back key was used to leave the info panel and should not
	 * go further.
	 */
	public boolean goBackIfInInfo(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && inWebInfoView)
		{
			returnFromInfo();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the info panel is showing, so navigation methods can call it
	 * unconditionally.
	 */
	private void returnFromInfo()
	{
		if (inWebInfoView)
		{
			vfr.applyRotation(-1, 360, 270);
			inWebInfoView = false;
		}
	}

	public void goToURL(String url)
	{
		webView.loadUrl(url);
		returnFromInfo();
	}

	public void goToHistory(int steps)
	{
		webView.goBackOrForward(steps);
		returnFromInfo();

	}

	/**
	 * Empties the feed's file list before putting it in the bundle, then finishes this activity so
	 * the add screen replaces it.
	 */
	private void forwardToAddFeed(FeedDb feed)
	{
		feed.files.clear();
		Intent addFeedIntent = new Intent(act, EditFeedActivity.class);
		addFeedIntent.setAction("com.mypod.intent.INTENT_ADD_FEED");
		Bundle b = new Bundle();
		b.putParcelable("feed", feed);
		addFeedIntent.putExtra("com.mypod.intent.INTENT_ADD_FEED", b);
		act.startActivity(addFeedIntent);
		act.finish();
	}

	/**
	 * Unlike forwardToAddFeed, this leaves the current activity running underneath the selector.
	 */
	private void loadOPML(String url)
	{
		Intent opmlIntent = new Intent(act, FeedSelectorActivity.class);
		opmlIntent.setAction("com.mypod.intent.INTENT_URL_OPML_SELECT_FEED");

		Bundle b = new Bundle();
		b.putString("url", url);
		opmlIntent.putExtra("com.mypod.intent.INTENT_URL_OPML_SELECT_FEED", b);
		act.startActivity(opmlIntent);

	}

	/**
	 * The URL field lives in the info panel's view tree, not in the toolbar.
	 */
	public void enableURLTextBox()
	{
		EditText urlText = (EditText) wig.masterView.findViewById(R.id.wbt_url_edit);
		urlText.setEnabled(true);
		urlText.setFocusable(true);
	}

	public void disableURLTextBox()
	{
		EditText urlText = (EditText) wig.masterView.findViewById(R.id.wbt_url_edit);
		urlText.setEnabled(false);
		urlText.setFocusable(false);
	}

	/**
	 * newScale is not read; after 100 ms scaleUpdate reads the WebView's current scale and saves
	 * that.
	 */
	public void updateScale(float newScale)
	{
		defer.postDelayed(scaleUpdate, 100);
	}

}

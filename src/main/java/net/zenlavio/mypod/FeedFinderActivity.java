/*
 * Searches a remote feed directory and lets the user add or open a feed it finds. Typing in the
 * search box fetches keyword suggestions for the last word and shows them in three columns.
 * Submitting runs a paged search, and its JSON results become rows in feedList. Tapping a row
 * loads that feed's details into one shared panel, whose buttons read from feedsLookup and
 * feedDetails. setDispState switches between the loading, options, keyword and list containers.
 * Each request runs in its own AsyncTask field, and the task's finished flag decides whether a new
 * one may start. The last query is saved to preferences in onEWStop and restored in onEWStart.
 */
package net.zenlavio.mypod;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWEditorActionListener;
import net.zenlavio.mypod.errorwrap.OnEWFocusChangeListener;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.util.WebSiteConstants;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.widget.StdButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.zalneno.mypod.R;

public class FeedFinderActivity extends AbstractEWActivity {

    /**
     * Page states passed to setDispState, which picks the visible containers from them.
     */
    private static final int    PG_STATE_LOADING=1;
    private static final int    PG_STATE_OPTS=2;
    private static final int    PG_STATE_KEYWORDS=3;
    private static final int    PG_STATE_FEEDLIST=4;

    /**
     * States for the detail panel's spinner; setLoadingFeedDesc swaps containers only for LOADING
     * and LOADED, and any other value just starts the animation.
     */
    private static final int    FD_STATE_LOADING=1;
    private static final int    FD_STATE_LOADED=2;
    private static final int    FD_STATE_ERROR=3;
    /**
     * Used both as the MAX page size and as the START step, so page 2 asks for results from offset
     * 62.
     */
    private static final int    PER_PAGE = 31;

    /**
     * The encoded word is appended after q= by getKeywords.
     */
    public static String FF_KEYWORDS_PATH="/keyword?c=j&q=";
    /**
     * feedSearch fills the QUERY, MAX, START, AUDIO, VIDEO, WEB and TEXT placeholders by plain
     * String.replace; each type flag becomes X when its checkbox is checked and empty otherwise.
     */
    public static String FF_SEARCH_PATH="/search?c=j&q=QUERY&x=Search&s=7&mx=MAX&st=START&a=AUDIO&v=VIDEO&w=WEB&t=TEXT&ct=-1&ft=-1";
    /**
     * feedDetails replaces FEEDID with the numeric id of the clicked row.
     */
    public static String FF_DETAILS_PATH="/feed?c=j&id=FEEDID";

    /**
     * Values for kwSortField, which sortAndDisplayKeywords uses to choose between comparing words
     * and comparing counts.
     */
    public static final int KW_SORT_ALPHA=0;
    public static final int KW_SORT_NUMF=1;

    EditText searchEditText=null;
    CheckBox audioChk=null;
    CheckBox videoChk=null;
    CheckBox webChk=null;
    CheckBox textChk=null;
    TextView kwTitleText = null;
    private LinearLayout feedlistCtnr;

    HelpDialog helpDialog;

    /**
     * Either 1 or -1; it multiplies the comparator result, so -1 reverses the keyword order.
     */
    int sortasc=1;
    int kwSortField=KW_SORT_ALPHA;

    /**
     * processKeyWordOutput replaces this list on each response, and sortAndDisplayKeywords then
     * sorts it in place.
     */
    ArrayList<KeyWord> keyWords = new ArrayList<KeyWord>();
    GetKeyWordsTask currentGetKeyWordsTask = null;
    /**
     * Set when the text changes while a keyword request is still running, so that
     * processKeyWordOutput runs one more lookup for the current last word once it finishes.
     */
    boolean searchKeywordsAgain=false;
    
    GetFeedsTask currentGetFeedsTask = null;
    /**
     * Stays null until the first non-empty search result; onEWStart checks it to decide whether to
     * show the list again.
     */
    ArrayList<JSONObject> feeds=null;
    /**
     * Maps each result's remote id to its JSON object; the add and view buttons find the selected
     * feed here, using the id held in the row's hidden text.
     */
    HashMap<Long,JSONObject> feedsLookup= new HashMap<Long, JSONObject>();

    /**
     * Query of the last search that was started; submitting the same text again only shows the
     * existing list. It is cleared by checkbox clicks, failed requests and busy rejections, so the
     * next submit sends a request.
     */
    String lastSearch=null;
    /**
     * Zero-based result page; next and previous change it before calling feedSearch(true).
     */
    int page=0;
    RelativeLayout nextCtnr = null;
    RelativeLayout prevCtnr = null;
    
    TitleBarUtil tu;
    SharedPreferences settings;
    
    TextView titleText = null;
    ScrollView feedScroll = null;
    LinearLayout feedList = null;
    FrameLayout feedDescLayout = null;
    /**
     * The description container of the expanded row, which currently holds feedDescLayout, and
     * that row's header; both are null when no row is expanded.
     */
    FrameLayout currentFeedDescCtnr = null;
    RelativeLayout currentFeedHdrCtnr=null;
    GetFeedDetailsTask currentFeedDetailsTask = null;
    GetImgTask currentGetImgTask = null;
    /**
     * The last parsed detail response; the view button and getFeedImg read title, imgUrl and link
     * from it.
     */
    JSONObject feedDetails=null;

    AdsDisplayer adsDisplayer = new AdsDisplayer();
    
	@Override
	protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {
    }
    @Override
    protected void onEWCreate(Bundle savedInstanceState) {
    	// Holds ff.last.search, the trimmed query written on stop and read back on start.
    	settings = getSharedPreferences("com.mypod.intent.PREFERENCES", MODE_PRIVATE);
    	
    	tu=new TitleBarUtil(this);
        tu.intitlaise(R.layout.feed_finder);
        tu.setTitle("Feed finder");
        helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_FEEDFINDER, null);

        RelativeLayout moreCtnr = (RelativeLayout) findViewById(R.id.ff_more_ctnr);
    	// The detail panel is inflated once and moved from row to row by feedItem_ocl, so its
    	// button listeners are wired here only once.
    	feedDescLayout = new FrameLayout(this);
    	View.inflate(this, R.layout.feed_finder_feed_det, feedDescLayout);
           
    	StdButton addBut = (StdButton)feedDescLayout.findViewById(R.id.fffd_add_but);
    	addBut.setOnClickListener(new OnEWClickListener(this){
            @Override
            public void doClick(View v) {
            	// Nothing happens unless a row is expanded. The add flow passes EditFeedActivity a
            	// FeedDb that carries only the feed URL, inside a Bundle stored under the action
            	// name; a missing url key raises JSONException and shows a toast.
            	if (currentFeedHdrCtnr != null){
            		TextView idTxt = (TextView)currentFeedHdrCtnr.findViewById(R.id.fff_feed_id);
            		Long id = Long.parseLong(idTxt.getText().toString());
            		try {
            			JSONObject feedJSON = feedsLookup.get(id);
            			FeedDb feed = new FeedDb();
            			feed.url = feedJSON.getString("url");
            			Intent intent = new Intent(FeedFinderActivity.this, EditFeedActivity.class);
            			intent.setAction("com.mypod.intent.INTENT_ADD_FEED");
            			Bundle b = new Bundle();
            			b.putParcelable("feed", feed);
            			intent.putExtra("com.mypod.intent.INTENT_ADD_FEED", b);
						startActivityForResult(intent,0);
					} catch (JSONException e) {
						Log.e("MyPOD", "Error adding feed", e);
						Toast.makeText(FeedFinderActivity.this, "Unable to get feed data", 500).show();
					}
            	}
            }
        });
    	addBut.setHandler((TextView)feedDescLayout.findViewById(R.id.fffd_add_text));
        StdButton viewBut = (StdButton)feedDescLayout.findViewById(R.id.fffd_load_but);
        viewBut.setOnClickListener(new OnEWClickListener(this){
            @Override
            public void doClick(View v) {
            	// Builds a FeedDb from two sources: the URL, type and remote id come from the list
            	// JSON, and the title and image come from the detail response. The numeric
            	// typeFeed is mapped to a type string through WebSiteConstants.feedTypeConvert.
            	if (currentFeedHdrCtnr != null){
            		TextView idTxt = (TextView)currentFeedHdrCtnr.findViewById(R.id.fff_feed_id);
            		Long id = Long.parseLong(idTxt.getText().toString());
            		try {
            			JSONObject feedJSON = feedsLookup.get(id);
            			FeedDb feed = new FeedDb();
            			feed.url = feedJSON.getString("url");
            			feed.title = feedDetails.getString("title");
            			feed.imgUrl = feedDetails.getString("imgUrl");
            			feed.id = -2L;
            			int type = feedJSON.getInt("typeFeed");
            			feed.type = WebSiteConstants.feedTypeConvert.get(type);
            			feed.remoteID = feedJSON.getLong("id");
            			// rss and atom feeds open GetFeedActivity with loadRemote set, and html
            			// feeds open ViewFeedActivity2; any other type string starts no activity.
            			if (feed.type.equals("rss") || feed.type.equals("atom")){
	    					Intent itemintent = new Intent(FeedFinderActivity.this,GetFeedActivity.class);
	    					Bundle b = new Bundle();
	    					b.putParcelable("feed", feed);
	    					b.putBoolean("loadRemote", true);
	    					itemintent.putExtra("com.mypod.intent.LOADFEED", b);
	    					startActivity(itemintent);
            			} else if (feed.type.equals("html")) {
    						Intent itemintent = new Intent(FeedFinderActivity.this,ViewFeedActivity2.class);
                            itemintent.setAction("html");
                            Bundle b = new Bundle();
                            b.putParcelable("feed", feed);
                            itemintent.putExtra("com.mypod.intent.LOADFEED", b);
                            startActivity(itemintent);
            			}
					} catch (JSONException e) {
						Log.e("MyPOD", "Error adding feed", e);
						Toast.makeText(FeedFinderActivity.this, "Unable to get feed data", 500).show();
					}
            	}
            }
        });
    	viewBut.setHandler((TextView)feedDescLayout.findViewById(R.id.fffd_load_txt));
    	TextView linkText = (TextView)feedDescLayout.findViewById(R.id.fffd_link_text);
    	linkText.setOnClickListener(new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
        		// The link label's own text is parsed as the URI for an ACTION_VIEW intent.
        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri .parse(((TextView)v).getText().toString()));
        		startActivity(myIntent);
            }
        });

    	
        moreCtnr.setOnClickListener(new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
				// The pressed background stays after the tap; onEWStart restores bg_header when
				// the activity comes back.
				v.setBackgroundResource(R.drawable.bg_listclick);
				Intent itemintent = new Intent(FeedFinderActivity.this,AddFeedActivity.class);
				startActivity(itemintent);
			}
        });

        searchEditText = (EditText)findViewById(R.id.ff_search_text);
        searchEditText.addTextChangedListener(searchTextWatcher);
        // Same path as the search button: a new submit starts again from page 0. Returning false
        // leaves the editor's default action handling in place.
        searchEditText.setOnEditorActionListener( new OnEWEditorActionListener(this) {
            @Override
            public boolean doEditorAction(TextView v, int actionId, KeyEvent event) {
            	FeedFinderActivity.this.page =0;
            	feedSearch(false);
            	dispAds(true);
                return false;
            }
        });
        // A tap on the field leaves the keyword or list view, returns to the search options and
        // hides ads.
        searchEditText.setOnClickListener(new OnEWClickListener(this){
            @Override
            public void doClick(View v) {
            	setDispState(PG_STATE_OPTS, null);
        		dispAds(false);
            }
        });

        kwTitleText = (TextView)findViewById(R.id.ff_kw_title_txt);
        
        ImageView alphaSort = (ImageView)findViewById(R.id.ff_kw_sort_alpha_but);
        alphaSort.setOnClickListener(new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	// A second tap on the active sort flips the direction, while switching to
            	// alphabetical order starts ascending.
            	if (kwSortField==KW_SORT_ALPHA){
            		sortasc = sortasc*-1;
            	} else {
            		sortasc = 1;
            		kwSortField=KW_SORT_ALPHA;
            	}
            	sortAndDisplayKeywords(kwSortField,sortasc);
            }
        });
        ImageView numSort = (ImageView)findViewById(R.id.ff_kw_sort_feed_but);
        numSort.setOnClickListener(new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	// Switching to count order starts at -1, so the keywords with the most feeds come
            	// first.
            	if (kwSortField==KW_SORT_NUMF){
            		sortasc = sortasc*-1;
            	} else {
            		sortasc = -1;
            		kwSortField=KW_SORT_NUMF;
            	}
            	sortAndDisplayKeywords(kwSortField,sortasc);
            }
        });
        ImageView cancelKw = (ImageView)findViewById(R.id.ff_kw_cancel_but);
        cancelKw.setOnClickListener(new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	setDispState(PG_STATE_OPTS, null);
            }
        });
        
        LinearLayout kwdsctnr = (LinearLayout)findViewById(R.id.ff_keywords_pnt_ctnr);
    	// The keyword panel stays hidden until a lookup returns at least one keyword.
    	kwdsctnr.setVisibility(LinearLayout.GONE);

        StdButton searchButton = (StdButton)findViewById(R.id.ff_search_but);
    	searchButton.setOnClickListener(new OnEWClickListener(this){
            @Override
            public void doClick(View v) {
    			FeedFinderActivity.this.page =0;
            	feedSearch(false);
            	dispAds(true);
            }
        });

        // Changing a content type clears lastSearch, so resubmitting the same text fetches new
        // results instead of showing the stale list.
        OnEWClickListener checkBoxClickListener = new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	FeedFinderActivity.this.lastSearch =null;
            }
        };

        audioChk = (CheckBox)findViewById(R.id.ff_chk_audio);
        // Audio and video start checked here; web and text keep whatever state the layout gives
        // them.
        audioChk.setChecked(true);
        audioChk.setOnClickListener(checkBoxClickListener);
        videoChk = (CheckBox)findViewById(R.id.ff_chk_video);
        videoChk.setChecked(true);
        videoChk.setOnClickListener(checkBoxClickListener);
        webChk = (CheckBox)findViewById(R.id.ff_chk_web);
        webChk.setOnClickListener(checkBoxClickListener);
        textChk = (CheckBox)findViewById(R.id.ff_chk_text);
        textChk.setOnClickListener(checkBoxClickListener);

        titleText = (TextView) findViewById(R.id.ff_feedlist_hdr_txt);
        
        feedScroll = (ScrollView)findViewById(R.id.ff_feedlist_scroll); 
        
        feedList = (LinearLayout)findViewById(R.id.ff_feedlist);

        nextCtnr = (RelativeLayout)findViewById(R.id.ff_next_ctnr);
        // pageChange=true skips the repeated-query check in feedSearch, so the same text still
        // fetches the next page.
        OnEWClickListener nextClickListener = new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	FeedFinderActivity.this.page++;
            	feedSearch(true);
            }
        };
        nextCtnr.setOnClickListener(nextClickListener);
        TextView nextText = (TextView)findViewById(R.id.ff_next_txt);
        nextText.setOnClickListener(nextClickListener);
        nextText.setText("Load next 30 results ...");

        prevCtnr = (RelativeLayout)findViewById(R.id.ff_prev_ctnr);
        OnEWClickListener prevClickListener = new OnEWClickListener(this) {
            @Override
            public void doClick(View v) {
            	// The guard keeps page from going below zero.
            	if (page>0){
            		FeedFinderActivity.this.page--;
            		feedSearch(true);
            	}
            }
        };
        prevCtnr.setOnClickListener(prevClickListener);
        TextView prevText = (TextView)findViewById(R.id.ff_prev_txt);
        prevText.setOnClickListener(prevClickListener);
        prevText.setText("Load previous 30 results ...");
        
        feedlistCtnr = (LinearLayout)findViewById(R.id.ff_feedlist_ctnr);

    	// The screen opens on the search options.
    	setDispState(PG_STATE_OPTS,null);
    }

    @Override
    protected Dialog onEWCreateDialog(int id) {
        return null;
    }

    
    @Override 
    public boolean onEWCreateOptionsMenu(Menu menu){
        // Item id 21 is the one onEWMenuItemSelected handles to show the help dialog.
        menu.add(0, 21, 4, R.string.menu_help)
                .setIcon(R.drawable.butt_help_off_32);
        return true;
    }

    @Override
    protected void onEWDestroy() {

    }

    @Override
    protected boolean onEWKeyDown(int event, KeyEvent kv) {
        boolean ret = false;
    	// Any key press while the result list is visible returns to the options and consumes the
    	// event; otherwise false lets the base class handle the key.
    	if (feedlistCtnr.getVisibility() == LinearLayout.VISIBLE){
    		setDispState(PG_STATE_OPTS,null);
    		ret=true;
    	}
        return ret;
    }

    @Override
    protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case 21:
                helpDialog.showHelp();
                ret = true;
            break;
        }
        return ret;
    }

    @Override
    protected void onEWPause() {

    }

    @Override
    protected void onEWPostCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onEWPrepareDialog(int id, Dialog dialog) {

    }

    @Override
    protected void onEWRestart() {
    }

    @Override
    protected void onEWResume() {
    }

    /**
     * Ads are hidden or shown inside the ff_ctnr and ff_list containers; hideAds also gets a
     * trailing 0.
     */
    private void dispAds(boolean show){
    	Log.d("MyPOD","disp ads:"+show);
    	
    	if (!show) {
    		adsDisplayer.hideAds(this, R.id.ff_ctnr, R.id.ff_list, 0);
    		Log.d("MyPOD","disp ads do:");
    	} else { 
    		adsDisplayer.showAdsIfNessecary(this, R.id.ff_ctnr, R.id.ff_list);
    	}
    }
    
    @Override
    protected void onEWStart() {
    	tu.onStart();
        RelativeLayout moreCtnr = (RelativeLayout) findViewById(R.id.ff_more_ctnr);
        moreCtnr.setBackgroundResource(R.drawable.bg_header);
        
        adsDisplayer.showAdsIfNessecary(this, R.id.ff_ctnr, R.id.ff_list);

        // The watcher is detached while the saved query is restored, so the setText call starts no
        // keyword lookup; it is attached again afterwards.
        searchEditText.removeTextChangedListener(searchTextWatcher);
    	searchEditText.setText(settings.getString("ff.last.search", ""));
    	searchEditText.addTextChangedListener(searchTextWatcher);
    	// A non-null feeds means this instance already holds results, so they are shown again with
    	// ads; otherwise the options view stays and ads are hidden.
    	if (feeds!=null){
    		setDispState(PG_STATE_FEEDLIST,null);
    		dispAds(true);
    	} else {
    		dispAds(false);
    	}

    }

    @Override
    protected void onEWStop() {
    	tu.onStop();

    	// Saves the trimmed query for the next onEWStart and hides the soft keyboard.
    	if (searchEditText.getText() != null){
    		settings.edit().putString("ff.last.search", searchEditText.getText().toString().trim()).commit();
    	}
    	UIUtil.hideKeyboard(this, searchEditText);
    }

	/**
	 * Looks up the containers on every call. LOADING hides the keyword and list containers, leaves
	 * the options container as it is, starts the spinner and shows, for example, "Loading feeds
	 * ...". Each other state shows exactly one of options, keywords or list and stops the spinner;
	 * an unknown state changes nothing.
	 */
	private void setDispState(int state, String loadtext){
		RelativeLayout optsCtnr = (RelativeLayout) findViewById(R.id.ff_search_opts);
		LinearLayout kwdsCtnr = (LinearLayout)findViewById(R.id.ff_keywords_pnt_ctnr);
	    RelativeLayout loadCtnr = (RelativeLayout)findViewById(R.id.ff_loading_ctnr);
        TextView loadText =  (TextView)findViewById(R.id.ff_loading_text);
        ImageView loadimgImage = (ImageView)findViewById(R.id.ff_loading_img);
		AnimationDrawable loadingAnimation = (AnimationDrawable)loadimgImage.getDrawable();
		
		if (state == PG_STATE_LOADING){
	    	loadCtnr.setVisibility(RelativeLayout.VISIBLE);
			kwdsCtnr.setVisibility(LinearLayout.GONE);
			feedlistCtnr.setVisibility(LinearLayout.GONE);

			loadingAnimation.start();
			if (loadText != null){
				loadText.setText("Loading "+loadtext+" ...");
			}
		} else if (state == PG_STATE_OPTS){
			loadCtnr.setVisibility(RelativeLayout.GONE);
			optsCtnr.setVisibility(LinearLayout.VISIBLE);
			kwdsCtnr.setVisibility(LinearLayout.GONE);
			feedlistCtnr.setVisibility(LinearLayout.GONE);

			loadingAnimation.stop();
		} else if (state == PG_STATE_KEYWORDS) {
	    	loadCtnr.setVisibility(RelativeLayout.GONE);
			optsCtnr.setVisibility(LinearLayout.GONE);
			kwdsCtnr.setVisibility(LinearLayout.VISIBLE);
			feedlistCtnr.setVisibility(LinearLayout.GONE);
			loadingAnimation.stop();
		} else if (state == PG_STATE_FEEDLIST) {
	    	loadCtnr.setVisibility(RelativeLayout.GONE);
			optsCtnr.setVisibility(LinearLayout.GONE);
			kwdsCtnr.setVisibility(LinearLayout.GONE);
			feedlistCtnr.setVisibility(LinearLayout.VISIBLE);

			loadingAnimation.stop();
		}
		

	}

    //--- Keyword list
	private class KeyWord {
		/**
		 * One keyword suggestion and the number of feeds for it, read from a JSON object's count
		 * and keyword fields.
		 */
		public int count;
		public String keyWord;
	}
    
    /**
     * Looks up keywords for the last word of the field's current text; processKeyWordOutput uses
     * it for the pending lookup.
     */
    private void searchLastWord(){
    	CharSequence s=searchEditText.getText();
    	searchLastWord(s);
    }
    
	/**
	 * Splits on runs of whitespace and looks up only a last word longer than one character: "jazz
	 * ro" queries "ro", and "jazz r" queries nothing.
	 */
	private void searchLastWord(CharSequence s){
        String[] words = s.toString().split("\\s+");
        if (words.length > 0
        		&& words[words.length-1].length()>1){
        	String searchStr = words[words.length-1];
        	getKeywords(searchStr);
        }
    	
    }
	
    /**
     * A new lookup starts only when no keyword task exists or the last one has finished. Otherwise
     * the request is dropped, and the watcher sets searchKeywordsAgain instead.
     */
    private void getKeywords(String searchStr) {   
    	String url = "http://feeds-directory.example"+FF_KEYWORDS_PATH+URLEncoder.encode(searchStr);
    	try {
			if (currentGetKeyWordsTask == null ||
					currentGetKeyWordsTask.finished){
				currentGetKeyWordsTask = new GetKeyWordsTask();
				currentGetKeyWordsTask.execute(new URL(url));
				setDispState(PG_STATE_LOADING,"keywords");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

    /**
     * Expects a JSON array of objects with keyword and count. The list is replaced and redrawn,
     * and the keyword panel is shown only when the array is non-empty; otherwise the options come
     * back. A parse error shows a toast, returns to the options and drops any pending lookup.
     */
    private void processKeyWordOutput(String output) {
    	boolean hideOpts=false;
    	try {
			JSONArray jsonKeywords = new JSONArray(output);
			keyWords = new ArrayList<KeyWord>();
			for (int index=0;index<jsonKeywords.length();index++){
				JSONObject j = jsonKeywords.getJSONObject(index);
				if (j != null){
					KeyWord k = new KeyWord();
					k.keyWord = j.getString("keyword");
					k.count = j.getInt("count");
					keyWords.add(k);
				}
			}
	        sortAndDisplayKeywords(kwSortField,sortasc);
	        if (jsonKeywords.length()>0){
	        	hideOpts=true;
	        }
		} catch (JSONException e) {
			Toast.makeText(this, "Problem loading data", 500).show();
			setDispState(PG_STATE_OPTS,null);
			searchKeywordsAgain=false;
			return;
		}
    	setDispState(hideOpts?PG_STATE_KEYWORDS:PG_STATE_OPTS,null);
    	// Runs the lookup deferred while this task was busy. This works here because onPostExecute
    	// marks the task finished before it calls this method.
    	if (searchKeywordsAgain){
    		searchLastWord();
    		searchKeywordsAgain=false;
    	}
    }

    /**
     * Called from the tasks' doInBackground, so the blocking GET runs off the UI thread. The body
     * is read as UTF-8 text. Each listed exception is logged and gives null, which the tasks
     * report as a communication error.
     */
    private String downloadUrl(URL url) {
	    try {
	    	HttpClient client = new DefaultHttpClient();
			URI uri = new URI(url.toString());
	    	HttpRequestBase hreq = new HttpGet(uri);
			HttpResponse execute = client.execute(hreq);
			InputStream is = execute.getEntity().getContent();
    		StringWriter sw = new StringWriter();
			InputStreamReader reader = new InputStreamReader(is, "utf-8");
			char buf[] = new char[1000];
    		int read;
    		// The response is decoded as UTF-8 in chunks of at most 1000 characters until read
    		// returns -1.
    		while ((read = reader.read(buf,0,1000)) > -1) {
				sw.write(buf,0,read);
    		}
    		return sw.toString();
		} catch (ClientProtocolException e) {
			Log.e("MyPOD", "downloadUrl:" + e.getMessage(), e);
        } catch (IllegalStateException e) {
			Log.e("MyPOD", "downloadUrl:" + e.getMessage(), e);
        } catch (IOException e) {
			Log.e("MyPOD", "downloadUrl:" + e.getMessage(), e);
        } catch (URISyntaxException e) {
			Log.e("MyPOD", "downloadUrl:" + e.getMessage(), e);
		}
        return null;
    }

    /**
     * Clears the three columns, sorts keyWords in place, then adds one label per keyword. Counts
     * are compared by subtraction, and strings by compareTo, each times asc.
     */
    private void sortAndDisplayKeywords(final int sortMode, final int asc) {
    	LinearLayout[] lcols = getKeyWordCols(true);

	    Collections.sort(keyWords,
	    		new Comparator<KeyWord>(){
					@Override
					public int compare(KeyWord object1, KeyWord object2) {
						return sortMode==KW_SORT_ALPHA?
								(object1.keyWord.compareTo(object2.keyWord))*asc
								:(object1.count - object2.count)*asc;
					}
	    });

	    for (int i=0;i<keyWords.size();i++){
	    	KeyWord keyWord = keyWords.get(i);
			TextView t = new TextView(this);
			t.setBackgroundResource(R.drawable.bg_header);
			t.setOnClickListener(keyWordClick);
			t.setTypeface(Typeface.DEFAULT, R.style.LabelText);
			// The "word (count)" label format matters, because keyWordClick recovers the word by
			// cutting the label at "(".
			t.setText(keyWord.keyWord + " ("+keyWord.count+")");
			t.setEllipsize(TextUtils.TruncateAt.END);
			// Labels go round-robin across the columns: indexes 0, 3 and 6 go to the first, and 1,
			// 4 and 7 go to the second.
			lcols[i%3].addView(t);
			((LinearLayout.LayoutParams)t.getLayoutParams()).setMargins(0,0,3,3);
	    }
	    
	    // Shows the mode and direction, for example "Keywords: feed count (desc)" after the first
	    // tap on the count sort.
	    kwTitleText.setText("Keywords: "+(sortMode==KW_SORT_ALPHA?"alpha":"feed count")+" ("+(asc==1?"asc":"desc")+")");

    }

	/**
	 * Returns the three keyword columns in display order, emptied first when clear is true.
	 */
	private LinearLayout[] getKeyWordCols(boolean clear) {
		LinearLayout[] lcols = {
	    		(LinearLayout)findViewById(R.id.ff_keywords_ctnr1),
	    		(LinearLayout)findViewById(R.id.ff_keywords_ctnr2),
	    		(LinearLayout)findViewById(R.id.ff_keywords_ctnr3)
	    };
        if (clear){
            for (int i=0;i<lcols.length;i++){
            	lcols[i].removeAllViews();
            }
        }
		return lcols;
	}

    /**
     * cancelled is set by feedSearch, so a keyword response that arrives after a search is not
     * shown. It is checked before downloading and again after the download.
     */
    private class GetKeyWordsTask extends AsyncTask<URL, Integer, Long> {
    	String output=null;
        public boolean finished = false;
        public boolean cancelled = false;
        
        @Override
        protected Long doInBackground(URL... urls) {
        	if (!cancelled){
        		output = downloadUrl(urls[0]);
        	}
        	return output != null?(long) output.length():0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
        	// finished must be set before processKeyWordOutput runs, because its deferred lookup
        	// goes through getKeywords, which starts a task only when this one is finished.
        	finished=true;
        	// A failed download shows the error and the options even when the task was cancelled.
        	if (output == null) {
        		Toast.makeText(FeedFinderActivity.this,"Communication error ...",300).show();
    			setDispState(PG_STATE_OPTS,null);
        	} else if (!cancelled) {
        		processKeyWordOutput(output);
        	}
        }

    }
    
    // Create a message handling object as an anonymous class.
	OnEWClickListener keyWordClick = new OnEWClickListener(this) {          
        // Replaces the last word in the field with the chosen keyword and moves the cursor to the
        // end. With "jazz ro" and the label "rock (12)", the cut gives "rock " and the rebuilt
        // text is "jazz rock  ", because a space follows each word. The setText call goes through
        // searchTextWatcher.
        public void doClick(View v) {            
        	if (searchEditText != null){
        		String editText = searchEditText.getText().toString();
        		String[] words = editText.toString().split("\\s+");
        		String selected = ((TextView)v).getText().toString();
        		selected = selected.substring(0, selected.indexOf("("));
        		if (words.length > 0) {
        			words[words.length-1] = selected;
        		} else {
        			words = new String[]{selected};
        		}
        		editText = "";
        		for	(int i=0;i<words.length;i++){
        			editText += words[i] + " ";
        		}
        		searchEditText.setText(editText);
        		Editable etext = searchEditText.getText();
        		int position = etext.length();
        		Selection.setSelection(etext, position);
	          	setDispState(PG_STATE_OPTS,null);
        	}
        }
	};

    //----- --Feed list--------
    
    private void feedSearch(boolean pageChange){
    	// Starting a search marks any keyword task cancelled and drops the pending lookup, so
    	// keyword results cannot replace the feed list.
    	String query = searchEditText.getText().toString();
    	searchKeywordsAgain=false;
    	if (currentGetKeyWordsTask != null){
    		currentGetKeyWordsTask.cancelled=true;
    	}
    	UIUtil.hideKeyboard(this, searchEditText);

    	// For a fresh submit, the same text as lastSearch only shows the list already loaded;
    	// paging skips this check.
    	if (!pageChange){
	    	if (lastSearch != null && lastSearch.equals(query)){
	        	setDispState(PG_STATE_FEEDLIST,null);
	        	return;
	        }
	        lastSearch = query;
    	}

    	String url = "http://feeds-directory.example"+FF_SEARCH_PATH;
    	url = url.replace("QUERY",URLEncoder.encode(query));
    	url = url.replace("AUDIO",audioChk.isChecked()?"X":"");
    	url = url.replace("VIDEO",videoChk.isChecked()?"X":"");
    	url = url.replace("WEB",webChk.isChecked()?"X":"");
    	url = url.replace("TEXT",textChk.isChecked()?"X":"").replace("MAX",""+PER_PAGE);
    	// START is page times PER_PAGE: page 0 gives 0 and page 1 gives 31.
    	url = url.replace("START", ""+(page*PER_PAGE));
    	
    	try {
			// Only one search runs at a time. A submit made while one is running is dropped, and
			// lastSearch is cleared so the same query can be sent again later.
			if (currentGetFeedsTask == null ||
					currentGetFeedsTask.finished){
				currentGetFeedsTask = new GetFeedsTask();
				currentGetFeedsTask.execute(new URL(url));
				setDispState(PG_STATE_LOADING,"feeds");
			} else {
				lastSearch = null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * An empty array shows "No results" and the options, and leaves feeds and feedsLookup as they
     * were. Otherwise both are rebuilt from the array, keyed by each object's id, and the list is
     * drawn. Any JSON error returns to the options.
     */
    private void processFeedsOutput(String output) {
    	try {
			JSONArray jsonKeywords = new JSONArray(output);
			if (jsonKeywords.length()==0){
				Toast.makeText(this, "No results", 300).show();
    			setDispState(PG_STATE_OPTS,null);
				return;
			}
			feeds = new ArrayList<JSONObject>();
			feedsLookup = new HashMap<Long, JSONObject>();
			for (int i=0;i<jsonKeywords.length();i++){
				JSONObject j = jsonKeywords.getJSONObject(i);
				if (j != null){
					feeds.add(j);
					feedsLookup.put(j.getLong("id"), j);
				}
			}
			displayFeeds();
		} catch (JSONException e) {
			Toast.makeText(this, "Problem loading data", 500).show();
			setDispState(PG_STATE_OPTS,null);
			return;
		}
    	setDispState(PG_STATE_FEEDLIST,null);
    }

    /**
     * Inflates one row per feed and stores the feed id in a hidden text view for the click
     * handlers. A JSON error in any row stops the loop and returns to the options, keeping the
     * rows already added.
     */
    private void displayFeeds() {
        feedList.removeAllViews();
    	for(JSONObject j:feeds){
	    	try {
		    	LinearLayout fl = new LinearLayout(this);
	    		View.inflate(this, R.layout.feed_finder_feed, fl);
	    		
	    		TextView title = (TextView)fl.findViewById(R.id.fff_title);
	    		title.setText(j.getString("title"));
	    		TextView id = (TextView)fl.findViewById(R.id.fff_feed_id);
	    		id.setText(j.getString("id"));
	    		TextView ratingTxt = (TextView)fl.findViewById(R.id.fff_rating_txt);
	    		// avgRating is rounded to two significant digits, so "4.267" shows as 4.3; the
	    		// rating and subscriber counts are rounded to whole numbers.
	    		BigDecimal rating = new BigDecimal(j.getString("avgRating"));
	    		ratingTxt.setText(rating.round(new MathContext(2))+" ("+Math.round(j.getDouble("numRatings"))+")");
	    		TextView peopleTxt = (TextView)fl.findViewById(R.id.fff_people_txt);
	    		peopleTxt.setText(""+Math.round(j.getDouble("numSubscribed")));
	    		int fi = j.getInt("typeContent");
	    		ImageView fimg = (ImageView)fl.findViewById(R.id.fff_img_ctnt);
	    		fimg.setImageResource(WebSiteConstants.contentIcons.get(fi));
		    	LinearLayout.LayoutParams detsLayoutParams = new LinearLayout.LayoutParams(
		                                            ViewGroup.LayoutParams.FILL_PARENT,
		                                            ViewGroup.LayoutParams.WRAP_CONTENT);
	    		fl.setLayoutParams(detsLayoutParams);
	    		
	    		((RelativeLayout)fl.findViewById(R.id.fff_header_ctnr)).setOnFocusChangeListener(feedItem_ofcl);
	    		((RelativeLayout)fl.findViewById(R.id.fff_header_ctnr)).setOnClickListener(feedItem_ocl);
	    		feedList.addView(fl);
	    	} catch (JSONException e) {
				Toast.makeText(this, "Problem loading data", 500).show();
    			setDispState(PG_STATE_OPTS,null);
	    		return;
			}
    	}
    	// Next is offered when at least 30 results came back, and previous on any page after the
    	// first.
    	nextCtnr.setVisibility(feeds.size()>=30?RelativeLayout.VISIBLE:RelativeLayout.GONE);
    	prevCtnr.setVisibility(page>0?RelativeLayout.VISIBLE:RelativeLayout.GONE);
    	// Joins the checked types with "/" and drops the last slash. With audio and video checked,
    	// query "jazz", 31 results and page 0, the title reads "Audio/Video jazz feeds (31
    	// results) page:1".
    	String titleString = (audioChk.isChecked()?"Audio/":"")
    		+(videoChk.isChecked()?"Video/":"")
    		+(webChk.isChecked()?"Web/":"")
    		+(textChk.isChecked()?"Text/":"");
    	if (titleString.length()>0)titleString= titleString.substring(0,titleString.length()-1);
    	titleString += " "+ (searchEditText.getText().toString().trim());
    	titleString += " feeds ("+feeds.size()+" results) page:"+(page+1);
    	titleText.setText(titleString);
	    feedScroll.scrollTo(0,0);
    }
    
    /**
     * Highlights the fff_ctnr inside a row header while the header has focus and clears it when
     * focus leaves.
     */
    View.OnFocusChangeListener feedItem_ofcl 
    = new OnEWFocusChangeListener(this){
        public void doFocusChange(View v, boolean hasFocus){
            RelativeLayout ll=(RelativeLayout)v.findViewById(R.id.fff_ctnr);
            if (hasFocus) {
                ll.setBackgroundResource(R.drawable.bg_listsel);
            } else {
                ll.setBackgroundResource(0);
            }
        }
    };

    /**
     * A click on a different row moves the shared detail panel out of the previous row and into
     * this row's fff_desc_ctnr, highlights the header, shows the spinner and requests the details.
     * A second click on the same row collapses it and clears both current fields.
     */
    View.OnClickListener feedItem_ocl 
    = new OnEWClickListener(this){
        public void doClick(View v){
        	RelativeLayout parent = ((RelativeLayout)v.getParent());
        	FrameLayout descCtnr = (FrameLayout)parent.findViewById(R.id.fff_desc_ctnr);
        	if (currentFeedDescCtnr  != descCtnr){
	        	if (currentFeedDescCtnr != null){
	        		currentFeedDescCtnr.removeView(feedDescLayout);
	        		currentFeedHdrCtnr.setBackgroundResource(0);
	        	}
	        	descCtnr.addView(feedDescLayout);
	        	currentFeedDescCtnr = descCtnr;
	        	currentFeedHdrCtnr = (RelativeLayout)v;
	        	TextView idTxt = (TextView)v.findViewById(R.id.fff_feed_id);
	        	Long id = Long.parseLong(idTxt.getText().toString());
	        	
	        	currentFeedHdrCtnr.setBackgroundResource(R.drawable.bg_header);
	        	setLoadingFeedDesc(FD_STATE_LOADING);
	        	feedDetails(id);
	        	
	        	// The row added to feedList is the header's grandparent, and its index sets the
	        	// scroll offset.
	        	View container = ((View)parent.getParent());
	        	int indexOfChild = feedList.indexOfChild(container);
	        	for (int i=0;i<feedList.getChildCount();i++){
	        		if (feedList.getChildAt(i)==container){
	        			indexOfChild=i;
	        			break;
	        		}
	        	}
				// Scrolls by a fixed 50 pixels per row, so the fifth row, index 4, scrolls to
				// y=200.
				feedScroll.scrollTo(0,indexOfChild*50);
        	} else {
        		currentFeedDescCtnr.removeAllViews();
        		currentFeedHdrCtnr.setBackgroundResource(0);
        		currentFeedDescCtnr=null;
        		currentFeedHdrCtnr=null;
        	}
        }
    };
    
    /**
     * Unlike the keyword task, this task has no cancel flag. finished is set only after the result
     * is handled, and feedSearch checks it before starting another search.
     */
    private class GetFeedsTask extends AsyncTask<URL, Integer, Long> {
    	String output=null;
        public boolean finished = false;
        
        @Override
        protected Long doInBackground(URL... urls) {
        	output = downloadUrl(urls[0]);
        	return output != null?(long) output.length():0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
        	// A failed download clears lastSearch, so resubmitting the same query retries it
        	// instead of showing a stale list.
        	if (output == null) {
        		Toast.makeText(FeedFinderActivity.this,"Communication error ...",300).show();
    			setDispState(PG_STATE_OPTS,null);
    			lastSearch = null;
        		finished=true;
        	} else {
        		processFeedsOutput(output);
        		finished=true;
        	}
        }
    }
    
    /**
     * Hides the keyboard and requests the detail JSON for one feed id.
     */
    private void feedDetails(Long id) {
    	UIUtil.hideKeyboard(this, searchEditText);
    	String url = "http://feeds-directory.example"+FF_DETAILS_PATH;
    	url = url.replace("FEEDID",""+id);
    	try {
			// A click on another row while a detail request runs cancels that request, so the
			// panel shows the details of the row it is under.
			if (currentFeedDetailsTask != null &&
					!currentFeedDetailsTask.finished){
				currentFeedDetailsTask.cancel(true);
			}
			currentFeedDetailsTask = new GetFeedDetailsTask();
			currentFeedDetailsTask.execute(new URL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

    /**
     * feedDetails cancels this task with cancel(true). A cancelled AsyncTask does not call
     * onPostExecute, so its output never reaches the panel.
     */
    private class GetFeedDetailsTask extends AsyncTask<URL, Integer, Long> {
    	String output=null;
        public boolean finished = false;
        
        @Override
        protected Long doInBackground(URL... urls) {
        	output = downloadUrl(urls[0]);
        	return output != null?(long) output.length():0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
        	if (output == null) {
        		Toast.makeText(FeedFinderActivity.this,"Communication error ...",300).show();
    			setDispState(PG_STATE_OPTS,null);
        		finished=true;
        	} else {
        		processFeedsDetailsOutput(output);
        		finished=true;
        	}
        }
    }
    
    /**
     * Fills the shared detail panel. typeFeed and typeContent are ints mapped to labels and icons
     * through WebSiteConstants. The large feed-type icon fills fffd_desc_img until GetImgTask
     * replaces it with the downloaded image. Any missing field shows a toast and returns to the
     * options.
     */
    void processFeedsDetailsOutput(String output){
    	try {
			feedDetails = new JSONObject(new JSONTokener(output));
    		TextView t = (TextView)feedDescLayout.findViewById(R.id.fffd_desc_txt);
    		t.setText(feedDetails.getString("descriptionText"));
    		int fi = feedDetails.getInt("typeFeed");
    		TextView ftxt = (TextView)feedDescLayout.findViewById(R.id.fffd_feedtype_txt);
    		ftxt.setText(WebSiteConstants.feedTexts.get(fi));
    		ImageView fimg = (ImageView)feedDescLayout.findViewById(R.id.fffd_feedtype_img);
    		fimg.setImageResource(WebSiteConstants.feedIcons.get(fi));
    		ImageView fimgl = (ImageView)feedDescLayout.findViewById(R.id.fffd_desc_img);
    		fimgl.setImageResource(WebSiteConstants.feedIconsLarge.get(fi));
    		
    		int ci = feedDetails.getInt("typeContent");
    		TextView ctxt = (TextView)feedDescLayout.findViewById(R.id.fffd_conttype_txt);
    		ctxt.setText(WebSiteConstants.contentTexts.get(ci));
    		ImageView cimg = (ImageView)feedDescLayout.findViewById(R.id.fffd_conttype_img);
    		cimg.setImageResource(WebSiteConstants.contentIcons.get(ci));
    		setLoadingFeedDesc(FD_STATE_LOADED);
       		TextView etxt = (TextView)feedDescLayout.findViewById(R.id.fffd_explicit);
       		etxt.setText("Explicit: "+(feedDetails.getBoolean("explicit")?"Yes":"No"));
       		
       		TextView linkText = (TextView)feedDescLayout.findViewById(R.id.fffd_link_text);
       		linkText.setText(feedDetails.getString("link"));
       		TextView urlText = (TextView)feedDescLayout.findViewById(R.id.fffd_url_text);
       		urlText.setText(feedDetails.getString("url"));
       		// The image request uses feedDetails, so it runs only after feedDetails has been
       		// assigned above.
       		getFeedImg();
		} catch (JSONException e) {
			Toast.makeText(this, "Problem loading data", 500).show();
			setDispState(PG_STATE_OPTS,null);
		}
    }
    
    /**
     * LOADING hides the info and shows the spinner, and LOADED does the reverse and stops the
     * spinner.
     */
    private void setLoadingFeedDesc(int state) {
    	final RelativeLayout infoCtnr = (RelativeLayout)feedDescLayout.findViewById(R.id.fffd_ctnr);
    	final RelativeLayout loadCtnr = (RelativeLayout)feedDescLayout.findViewById(R.id.fffd_loading_ctnr);
        final ImageView loadimgImage = (ImageView)feedDescLayout.findViewById(R.id.fffd_loading_img);
		AnimationDrawable loadingAnimation = (AnimationDrawable)loadimgImage.getDrawable();
		loadingAnimation.start();
		if (state==FD_STATE_LOADING){
			infoCtnr.setVisibility(RelativeLayout.GONE);
			loadCtnr.setVisibility(RelativeLayout.VISIBLE);
			loadingAnimation.start();
		} else if (state==FD_STATE_LOADED){
			loadCtnr.setVisibility(RelativeLayout.GONE);
			infoCtnr.setVisibility(RelativeLayout.VISIBLE);
			loadingAnimation.stop();
		}
    }

	/**
	 * Downloads the feed image into the panel. An unparsable imgUrl is skipped without a message.
	 * No request starts while an earlier image task is unfinished.
	 */
	private void getFeedImg(){
		URL imgUrl=null;
		try {
			String imgUrlText = feedDetails.getString("imgUrl");
			imgUrl = new URL(imgUrlText);
		} catch (Exception e) {
		}
		
		if (imgUrl != null) {
			if (currentGetImgTask == null ||
					currentGetImgTask.finished){
				Log.d("MyPOD", "Loading image:" + imgUrl.toString());
				// When the image URL has no host, its path and query are joined to the scheme and
				// host of the feed's link. Any failure while doing this abandons the image.
				if (imgUrl.getHost() == null) {
					String path = imgUrl.getPath();
					if (path==null){
						return;
					}
					try {
						// load the images host from the feed details page
						String link = feedDetails.getString("link");
						URL baseUrl = new URL(link);
						if (baseUrl !=null && baseUrl.getHost()==null){
							return;
						}
						String domain = link.substring(0,link.indexOf("/", link.indexOf("://")+3));
						imgUrl = new URL(domain+"/"+imgUrl.getPath()+"?"+imgUrl.getQuery());
					} catch (Exception e){
						return;
					}
				}
				showImgLoading(true);
				currentGetImgTask = new GetImgTask();
				currentGetImgTask.execute(imgUrl);
			}
		}
	}

	/**
	 * Shows or hides the image spinner overlay and starts or stops its animation to match.
	 */
	private void showImgLoading(boolean show) {
		final FrameLayout loadimgCtnr = (FrameLayout)feedDescLayout.findViewById(R.id.fffd_img_loading_ctnr);
    	loadimgCtnr.setVisibility(show?FrameLayout.VISIBLE:FrameLayout.GONE);
		final ImageView loadimgImage = (ImageView)feedDescLayout.findViewById(R.id.fffd_img_loading_img);
		AnimationDrawable loadingAnimation = (AnimationDrawable)loadimgImage.getDrawable();
		if (show) {
			loadingAnimation.start();
		} else {
			loadingAnimation.stop();
		}
	}
    
    /**
     * The download and resize run in doInBackground. onPostExecute puts the bitmap into
     * fffd_desc_img or shows a toast, then hides the spinner and marks the task finished so
     * getFeedImg can start the next one.
     */
    private class GetImgTask extends AsyncTask<URL, Integer, Long> {
    	String output=null;
        public boolean finished = false;
		BitmapDrawable bd=null;
        
        @Override
        protected Long doInBackground(URL... urls) {
        	bd = downloadBitmap(urls[0]);
        	return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
       		if (bd != null){
	    		ImageView fimg = (ImageView)feedDescLayout.findViewById(R.id.fffd_desc_img);
	    		fimg.setImageDrawable(bd);
       		} else {
       			Toast.makeText(FeedFinderActivity.this, "Problem loading ...", 300).show();
    			finished=true;
       		}
    		showImgLoading(false);
			finished=true;
        }
    }

    /**
     * Writes the response to a temp file, resizes it to 128 by 128 with FeedDbUtil, then deletes
     * the file. Each listed exception is logged and gives null.
     */
    private BitmapDrawable downloadBitmap(URL url) {
	    try {
	    	// Every download uses the same file name, and getFeedImg's finished check keeps image
	    	// tasks from overlapping.
	    	File tmpFile = new File(Globals.DL_LOCATION_TMP,"tmpImg");
	    	FileOutputStream fos = new FileOutputStream(tmpFile);	    	
	    	URI uri = new URI(url.toString());
	    	if (uri.getHost() == null) {
	    		return null;
	    	}
	    	HttpClient client = new DefaultHttpClient();
	    	HttpRequestBase hreq = new HttpGet(uri);
			HttpResponse execute = client.execute(hreq);
			InputStream is = execute.getEntity().getContent();
			byte buf[] = new byte[1000];
    		int read;
    		while ((read = is.read(buf,0,1000)) > -1) {
				fos.write(buf,0,read);
    		}
    		fos.close();
    		FeedDbUtil fdbu= new FeedDbUtil();
    		BitmapDrawable drawable = fdbu.resizeImage(tmpFile.getAbsolutePath(), 128, 128);
    		tmpFile.delete();
    		return drawable;
		} catch (ClientProtocolException e) {
			Log.e("MyPOD", "downloadBitmap:" + e.getMessage(), e);
        } catch (IllegalStateException e) {
			Log.e("MyPOD", "downloadBitmap:" + e.getMessage(), e);
        } catch (IOException e) {
			Log.e("MyPOD", "downloadBitmap:" + e.getMessage(), e);
        } catch (URISyntaxException e) {
			Log.e("MyPOD", "downloadBitmap:" + e.getMessage(), e);
		}
        return null;
    }
    
    /**
     * Decides from each text change whether to look up keywords or return to the options.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
  		@Override
  		public void afterTextChanged(Editable s) {
  		}
  		
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }
  		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// start is where the change begins. Typing a letter puts a non-space there and leads
			// to a lookup or a pending one. Typing a space, or deleting the last character so that
			// start equals the length, goes back to the options.
			if (s.length() > start &&
				s.toString().charAt(start) != ' ') {
					// While a keyword request runs, the change is only noted; processKeyWordOutput
					// repeats the lookup for the newest last word.
					if (currentGetKeyWordsTask != null &&
						! currentGetKeyWordsTask.finished){
						searchKeywordsAgain=true;
					} else {
		    			searchLastWord(s);
		    			searchKeywordsAgain=false;
					}
					dispAds(false);
			} else {
				setDispState(PG_STATE_OPTS,null);
			}
		}
	};
}

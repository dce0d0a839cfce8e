/*
 * Builds and fills a panel showing one feed's details: title, image, description, links, rating,
 * file counts, auto-update and auto-download settings. A caller sets the public button listeners
 * and then calls init, which inflates the layout into a hidden FrameLayout added to the container,
 * looks up the views and wires the buttons and click handlers. getData takes a feed and a
 * FeedsDbAdapter, puts images and counts into a FeedInfoBean, and posts setData to the UI thread
 * to copy feed and bean values into the views. setAfter fills the last-update date on its own. The
 * click and rating handlers read the feed field when they fire, so they act on whichever feed
 * getData loaded last.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWRatingBarChangeListener;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.SendObject;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

/**
 * Generates the feed info section view.
 */
public class FeedInfoGenerator {

	Activity act;
	TextView fi_title;
	TextView fi_desc_text;
	TextView fi_type_text;
	TextView fi_published_text;
	TextView fi_lastUpd_text;
	TextView fi_link_text;

	TextView fi_remid_text;
	TextView fi_numfiles_text;
	TextView fi_numfiles_listened_text;
	TextView fi_email_text;
	TextView fi_owner_text;
	TextView fi_url_text;
	TextView fi_autoupd_text;
	TextView fi_autodl_text;

	FeedsDbAdapter mDbHelper;
	/**
	 * Feed currently shown; getData replaces it only when handed a different object reference.
	 */
	private FeedDb feed;
	ImageView img;
	ImageView webImg;
	
	LinearLayout urlCtnr;
	RatingBar ratingBar;
	
	FeedDbUtil fu = new FeedDbUtil();

	
	/**
	 * Images and counts computed by getData for setData; null until the first getData, so setData
	 * must not run before it.
	 */
	FeedInfoBean fib = null;
	
	/**
	 * Root of the inflated panel, created hidden by init; callers decide when to show it.
	 */
	public ViewGroup masterView = null;
	
	/**
	 * These listeners are read only inside init, so they must be assigned before init is called;
	 * each one decides whether its button's container is shown.
	 */
	public View.OnClickListener delButListener = null;
	public View.OnLongClickListener delButLongListener = null;
	public View.OnClickListener editButListener = null;
	public View.OnLongClickListener editButLongListener = null;
	public View.OnClickListener reloadButListener = null;
	public View.OnLongClickListener reloadButLongListener = null;
	
	public int posIndex = -1;
	
	/**
	 * init replaces this pattern with the one from R.string.date_format, and setAfter formats with
	 * it.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

	public void init(Activity act,ViewGroup container){
		
		this.act = act;

		// The layout is inflated into a fresh FrameLayout so the whole panel can be shown, hidden
		// or scrolled as one view.
		masterView = new FrameLayout(act);

        ViewGroup.inflate(act,R.layout.feed_info,masterView);
        masterView.setVisibility(View.GONE);
        
        container.addView(masterView);

		// Must run before the handlers below are attached, since they use the view fields it
		// fills.
		initComponents();
        sdf = new SimpleDateFormat(act.getResources().getString(R.string.date_format));
        

		LinearLayout delCtnr = (LinearLayout) masterView.findViewById(R.id.fi_del_ctnr);
		StdButton delBut = (StdButton)masterView.findViewById(R.id.fi_delbut);

		// The delete button is wired and shown only when the long-click listener is set; the click
		// listener is attached as it is, even if null.
		if(this.delButLongListener!=null){
    		delBut.setOnClickListener(delButListener);
    		delBut.setOnLongClickListener(delButLongListener);
    		delCtnr.setVisibility(View.VISIBLE);
        } else {
        	delCtnr.setVisibility(View.GONE);
        }


		LinearLayout editCtnr = (LinearLayout) masterView.findViewById(R.id.fi_edit_ctnr);
		StdButton editBut = (StdButton)masterView.findViewById(R.id.fi_editbut);

		if(this.editButListener!=null){
    		editBut.setOnClickListener(editButListener);
    		// A long-click listener is optional here; the edit button is shown whenever the click
    		// listener exists.
    		if(this.editButLongListener!=null){
    			editBut.setOnLongClickListener(editButLongListener);
    		}
    		editCtnr.setVisibility(View.VISIBLE);
        } else {
        	editCtnr.setVisibility(View.GONE);
        }

		
		LinearLayout reloadCtnr = (LinearLayout) masterView.findViewById(R.id.fi_load_ctnr);
		StdButton reloadBut = (StdButton)masterView.findViewById(R.id.fi_loadbut);

		// The long-click listener is attached even when it is null, which leaves the button with
		// no long-click action.
		if(this.reloadButListener!=null){
        	reloadBut.setOnClickListener(reloadButListener);
        	reloadBut.setOnLongClickListener(reloadButLongListener);
        	
        	reloadCtnr.setVisibility(View.VISIBLE);
        }else {
        	reloadCtnr.setVisibility(View.GONE);
        }

		LinearLayout emCtnr = (LinearLayout) masterView.findViewById(R.id.fi_email_ctnr);
		StdButton imgEmail = (StdButton)masterView.findViewById(R.id.fi_emailbut);

		imgEmail.setOnClickListener(new OnEWClickListener(act){
			
			@Override
			public void doClick(View v) {
				SendObject.sendFeed(feed,FeedInfoGenerator.this.act);
			}
			
		});
		
		
		emCtnr.setVisibility(View.VISIBLE);
		

		/* attach listeners */
    	this.fi_email_text.setOnClickListener(new OnEWClickListener(act){
			@Override
			public void doClick(View v) {

				// Builds a send intent with a mailto URI and the feed's address as recipient,
				// typed message/rfc822 so mail apps can handle it.
				Intent myIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"+feed.email));
		        myIntent.putExtra(Intent.EXTRA_TEXT,"\n\n\n\nSent from MyPod.");
		        myIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{feed.email});
		        myIntent.putExtra(Intent.EXTRA_SUBJECT,"About " + feed.title);
		        myIntent.setType("message/rfc822");
		        FeedInfoGenerator.this.act.startActivity(myIntent);
				
			}
    		
    	});

    	
    	this.fi_link_text.setOnClickListener(new OnEWClickListener(act){
			@Override
			public void doClick(View v) {
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.link));
		        FeedInfoGenerator.this.act.startActivity(myIntent);
				
				
			}
    		
    	});
    	
    	
    	/*
    	 * add rating listener
    	 */
    	
    	this.ratingBar.setOnRatingBarChangeListener(new OnEWRatingBarChangeListener(act){
			@Override
			public void doRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				
				// Only user changes are saved; setData's setRating call also fires this listener,
				// with fromUser false, so it writes nothing.
				if(fromUser){
					// The rating is set on the shared feed object in place, so later setData calls
					// show the new value without reloading.
					FeedDb f = feed;
					f.rating = rating;
					mDbHelper.createOrUpdateFeed(f);
				}
				
			}
        });
    	
    	this.fi_numfiles_listened_text.setOnClickListener(new OnEWClickListener(act){

    		@Override
    		public void doClick(View v){
    			
    			// Same action as tapping the link text: opens feed.link in a viewer.
    			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.link));
    	        FeedInfoGenerator.this.act.startActivity(myIntent);
    			
    		}
    		
    	});
    	

	}
	
	
	/**
	 * Loads display data for newFeed and schedules setData; passing the same object again does
	 * nothing, so updated values in that object are not re-read.
	 */
	public void getData(FeedDb newFeed,FeedsDbAdapter mDbHelper){
		
		if(this.feed!=newFeed){
			this.feed = newFeed;
			this.mDbHelper = mDbHelper;

			fib = new FeedInfoBean();
			
			// get the feed image
			Drawable resizeImage=null;
       	
			// Non-html feeds use their cached image scaled to 280x200, or null so setData falls
			// back to a default; html feeds show the world icon as the main image and a 40x40
			// cached image, if present, as the small web image.
			if(!newFeed.type.equals("html")){
       		
				resizeImage = fu.getCachedFeedImage(newFeed,"resizedBig.png",280,200);

				if(resizeImage!=null){
					fib.theImg = resizeImage;
				}else{
					fib.theImg = null;
				}
       		
			}else{
       		
				resizeImage = fu.getCachedFeedImage(newFeed,"resizedBig.png",40,40);
			
				fib.theImg = act.getResources().getDrawable(R.drawable.world_128);
			
				if(resizeImage!=null){
					fib.webImg = resizeImage;
				}
       		
       		
			}
       	
			// get the files associated
			ArrayList<FeedDb> feedArr = new ArrayList<FeedDb>();
			// fetchFilesForFeeds takes a list, so the single feed is wrapped in one.
			feedArr.add(feed);
       	
			fib.filesCount = mDbHelper.getFileCountForFeed(feed);
       	
			// count the listened files
			FlagValue[] flagValues = new FlagValue[1];
			flagValues[0] = new FlagValue(FileDb.FLAG_MASK_LISTENED,true);
       	
			Cursor c = mDbHelper.fetchFilesForFeeds(feedArr, flagValues);
			fib.listenedCount = c.getCount();
       	
			c.close();
			
			// The view updates are posted through runOnUiThread, which runs them at once when
			// already on the UI thread.
			act.runOnUiThread(new EWRunnable(act){
				@Override
				public void doEWrun() {
					FeedInfoGenerator.this.setData();
				}
			});

		}
	
	}
	
	private void initComponents(){

		fi_title = (TextView)masterView.findViewById(R.id.fi_title);
		img = (ImageView)masterView.findViewById(R.id.fi_img);
		webImg = (ImageView)masterView.findViewById(R.id.fi_webimg);
    	fi_desc_text = (TextView)masterView.findViewById(R.id.fi_desc_text);
    	fi_type_text = (TextView)masterView.findViewById(R.id.fi_type_text);
    	fi_published_text = (TextView)masterView.findViewById(R.id.fi_published_text);
    	fi_lastUpd_text = (TextView)masterView.findViewById(R.id.fi_lastUpd_text);
    	fi_link_text = (TextView)masterView.findViewById(R.id.fi_link_text);
    	urlCtnr = (LinearLayout)masterView.findViewById(R.id.fi_url_ctnr);
    	ratingBar = (RatingBar)masterView.findViewById(R.id.fi_rating);
    	fi_numfiles_text = (TextView)masterView.findViewById(R.id.fi_numfiles_text);
    	fi_numfiles_listened_text = (TextView)masterView.findViewById(R.id.fi_numfiles_listened_text);
    	fi_email_text = (TextView)masterView.findViewById(R.id.fi_email_text);
    	fi_owner_text = (TextView)masterView.findViewById(R.id.fi_owner_text);
    	fi_url_text = (TextView)masterView.findViewById(R.id.fi_url_text);
    	fi_autoupd_text = (TextView)masterView.findViewById(R.id.fi_autoupd_text);
    	fi_autodl_text = (TextView)masterView.findViewById(R.id.fi_autodl_text);
    	fi_remid_text = (TextView)masterView.findViewById(R.id.fi_remid_text);
	}

	
	/**
	 * Copies the current feed and the bean from getData into the views; needs both to be set.
	 */
	public void setData(){
    	fi_title.setText(feed.title);
    	
		// fall back to the default image
    	if(fib.theImg!=null){
    		img.setImageDrawable(fib.theImg);
    		
    	}else{
    		img.setImageResource(fu.getDefaultImage(feed,act,128));
    	}
    	
    	if(fib.webImg!=null){
    		webImg.setImageDrawable(fib.webImg);
    		webImg.setVisibility(View.VISIBLE);
    	}else{
    		webImg.setVisibility(View.GONE);
    	}
    	
    	
    	
    	fi_desc_text.setText(feed.description);
    	fi_type_text.setText(feed.type);
    	fi_link_text.setText(feed.link);
    	fi_published_text.setText(feed.pubDate);

    	LinearLayout urlCtnr = (LinearLayout) masterView.findViewById(R.id.fi_url_ctnr);
    	
    	// The original URL row shows only when a link exists and differs from it, e.g. link "a"
    	// and url "b" shows "b"; equal values or a null link hide the row.
    	if(feed.link!=null && !feed.link.equals(feed.url)){
    		
    		fi_url_text.setText(feed.url);
    		urlCtnr.setVisibility(View.VISIBLE);
    		
    	}else{
    		urlCtnr.setVisibility(View.GONE);
    	}
    	
		RatingBar ratingBar = 	(RatingBar)masterView.findViewById(R.id.fi_rating);
    	
		ratingBar.setRating(feed.rating);

    	
        fi_numfiles_text.setText(fib.filesCount + "");
        fi_numfiles_listened_text.setText(fib.listenedCount + "");
        
        fi_email_text.setText(feed.email);
        
        // An interval of 6 gives "Yes (Every 6 Hrs)"; -1 or lower gives "No".
        fi_autoupd_text.setText(feed.updInterval > -1 ? "Yes (Every " + feed.updInterval + " Hrs)" : "No");
        // With auto-download, numKeep 3 and both power and wifi checks set, this reads "Yes
        // Number:3 (PWR) (WIFI)"; without the flag it reads "No".
        fi_autodl_text.setText(feed.getFlag(FeedDb.FLAG_MASK_DLAUTO) ? "Yes Number:" + feed.numKeep + (feed.getFlag(FeedDb.FLAG_MASK_DLPWRCHK) ? " (PWR)" : "") + (feed.getFlag(FeedDb.FLAG_MASK_DLWIFICHK) ? " (WIFI)" : "") : "No");
        fi_remid_text.setText(feed.remoteID + "");
        
	}
	
	/**
	 * Formats feed.updLast with the resource date pattern; needs a feed loaded by getData and is
	 * not called by setData.
	 */
	public void setAfter(){
    	fi_lastUpd_text.setText(sdf.format(feed.updLast));
	}
	
	/**
	 * Carries values from getData to setData so the database and image work happens before the UI
	 * update.
	 */
	private class FeedInfoBean {
		
		Drawable theImg;
		Drawable webImg;
        
        int filesCount;
        int listenedCount;
        
        boolean ready = false;
		
	}


	/**
	 * Puts the touch listener on the panel's ScrollView and returns that view to the caller.
	 */
	public View setTouchListener(View.OnTouchListener touchListener) {
		ScrollView s = (ScrollView)masterView.findViewById(R.id.fi_scroll);  
		s.setOnTouchListener(touchListener);
		
		return s;
	}
	
}

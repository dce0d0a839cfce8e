/*
 * Fills a panel with one file's details: title, type icon, URLs, rating, status, sizes, dates,
 * keep flag, parent feed title, path and flag icons. init inflates the layout into a hidden
 * FrameLayout added to the container; setData then fills the views and attaches the handlers, and
 * does nothing when given the same FileDb object again. setData opens its own FeedsDbAdapter on
 * first use and keeps it for the handlers, and cleanup closes it. The public button listeners are
 * read inside setData, so changes to them apply from the next new file on. updateFileFlags toggles
 * one icon per flag and runs again after the keep checkbox changes.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.ViewFeedActivity2;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWRatingBarChangeListener;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.SendObject;

import org.zalneno.mypod.R;

public class FileInfoGenerator {
	
	Activity act;
	
	/**
	 * File currently shown; the click and rating handlers read it when they fire.
	 */
	private FileDb file;
	/**
	 * Opened lazily by setData and owned here; cleanup closes it and sets it back to null.
	 */
	FeedsDbAdapter mDbHelper;
	
    FileDbUtil fdbu = new FileDbUtil();
    
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
    
    
	public ViewGroup masterView = null;
	/**
	 * Read by setData when a new file is set; each pair must be complete for its button to show.
	 */
	public View.OnClickListener delButListener = null;
	public View.OnLongClickListener delButLongListener = null;
	public View.OnClickListener relButListener = null;
	public View.OnLongClickListener relButLongListener = null;
	
	
	public void init(Activity act,ViewGroup container){
		
		this.act = act;

		masterView = new FrameLayout(act);

        ViewGroup.inflate(act,R.layout.file_info,masterView);
        masterView.setVisibility(View.GONE);
        
        container.addView(masterView);
		
	}

	/**
	 * Fills every view for newFile and replaces all handlers; skipped entirely when the same
	 * object is passed again.
	 */
	public void setData(FileDb newFile){
		
		 if(this.file!=newFile){
		
			this.file = newFile;
			// Used only to compare the file's recorded size with what is on disk.
			File diskFile = new File(this.file.path);
			
		    // Reopened after cleanup, so a later setData with a new file still has a database.
		    if(mDbHelper==null){
		    	mDbHelper = new FeedsDbAdapter(act);
		    	mDbHelper.open();
		    }
			
		    sdf = new SimpleDateFormat(act.getResources().getString(R.string.date_format));
		    
		    /*
		     * fill header details
		     */
		    TextView text;

		    text = (TextView)masterView.findViewById(R.id.fileinfo_title);
		    text.setText(file.title);
		    
		    ImageView img = (ImageView)masterView.findViewById(R.id.fileinfo_img);
            fdbu.setFileTypeIcon(file, img);

		    
		    text = (TextView)masterView.findViewById(R.id.fileinfo_type);
		    text.setText(file.type);
		    
		    text = (TextView)masterView.findViewById(R.id.fileinfo_url);
		    text.setText(file.remoteUrl);
		    
		    text = (TextView)masterView.findViewById(R.id.fileinfo_link);
            TextView linkLbl = (TextView)masterView.findViewById(R.id.fileinfo_link_lbl);
            
            // The link row is shown only for a non-empty link that differs from the remote URL.
            if(file.link!=null && !"".equals(file.link) && !file.link.equals(file.remoteUrl)){
                
                text = (TextView)masterView.findViewById(R.id.fileinfo_link);
                text.setText(file.link);
                
                linkLbl.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
            }else{
                linkLbl.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
            }
            
		    // text now refers to the link view, so this handler belongs to it and is attached even
		    // when the row is hidden.
		    text.setOnClickListener(new OnEWClickListener(act){

                @Override
                public void doClick(View v) {
                    
					// Loads the parent feed and swaps its url for the file's link, so the feed
					// screen opened with the "html" action loads that link; the cursor is closed
					// after the activity is started.
					Cursor c = mDbHelper.fetchFeed(file.feedId,"");
					FeedDb feed = mDbHelper.fillFeed(c);
					
					// change the url to the file link
					feed.url = file.link;
					
					/* open this feed's activity */
		            
		            Intent i = new Intent(FileInfoGenerator.this.act,ViewFeedActivity2.class);
		            i.setAction("html"); 
		            
		            Bundle b = new Bundle();
		            b.putParcelable("feed", feed);
		            
		            i.putExtra("com.mypod.intent.LOADFEED", b);
		            
		            FileInfoGenerator.this.act.startActivity(i);
		            
		            c.close();
		
		            
		                
                }
				
		    });
		    
		    
		    RatingBar ratingBar = (RatingBar)masterView.findViewById(R.id.fileinfo_rating);
		    ratingBar.setRating(file.rating);
		    ratingBar.setOnRatingBarChangeListener(new OnEWRatingBarChangeListener(act){

 					@Override
					public void doRatingChanged(RatingBar ratingBar, float rating,
							boolean fromUser) {
						
						// Programmatic setRating reports fromUser false, so only user changes are
						// written to the database.
						if(fromUser){
							FileDb f = file;
							f.rating = rating;
							mDbHelper.createOrUpdateFile(f);
						}
						
					}
			    
		        }
		    );
		    

		    text = (TextView)masterView.findViewById(R.id.fileinfo_status);
		    
	    	String statusText = "";
	    	
	    	// Flags add their words in order; a listened file with position 4550 that is also
	    	// downloaded shows "Listened(45%)  Downloaded  ".
	    	if(file.getFlag(FileDb.FLAG_MASK_LISTENED)){
	    		statusText += "Listened(" + (file.position / 100) + "%)  ";
	    		
	    	}
	    	if(file.getFlag(FileDb.FLAG_MASK_DOWNLOADED)){
	    		statusText += "Downloaded  ";
	    		
	    	}
	    	if(file.getFlag(FileDb.FLAG_MASK_DELETED)){
	    		statusText += "Deleted  ";
	    		
	    	}
	    	
		    text.setText(statusText);
		    
		    text = (TextView)masterView.findViewById(R.id.fileinfo_size);
		    // Sizes use integer division, so 5,242,880 bytes shows "5Mb" and anything under 1 MB
		    // shows "0Mb"; a missing disk file shows "Deleted!!" in brackets.
		    text.setText(file.size / 1024L / 1024L + "Mb" + "(" + (diskFile.exists() ? diskFile.length() / 1024L / 1024L + "Mb" :"Deleted!!") + ")");
		    
		    text = (TextView)masterView.findViewById(R.id.fileinfo_date_listened);
		    // A null date, or one at or before the epoch, counts as never listened.
		    if(file.listenedDate!=null && file.listenedDate.getTime() >0){
			    text.setText(sdf.format(file.listenedDate));
		    }else{
		    	text.setText("Not listened");
		    }

		    text = (TextView)masterView.findViewById(R.id.fileinfo_date_dl);
		    if(file.downloadDate!=null && file.downloadDate.getTime() >0){
			    text.setText(sdf.format(file.downloadDate));
		    }else{
		    	text.setText("Not downloaded");
		    }
		    
		    
		    CheckBox keepChk = (CheckBox)masterView.findViewById(R.id.fileinfo_keep_chk);
		    // A click reads the box's new state, saves it as the keep flag, then refreshes the
		    // flag icons.
		    keepChk.setOnClickListener(new OnEWClickListener(act){
	
	            @Override
	            public void doClick(View v) {
	               
	        	    boolean kept = ((CheckBox)v).isChecked();
	        	    
	        	    FileDb f = file;
	        	    f.setFlag(new FlagValue(FileDb.FLAG_MASK_KEEP,kept));
	        	    mDbHelper.createOrUpdateFile(f);
	        	    
	        	    updateFileFlags();
	        	    
	            }
			    	
			    	
		    });
		    
		    // setChecked does not fire the click listener, so setting the initial state writes
		    // nothing.
		    keepChk.setChecked(file.getFlag(FileDb.FLAG_MASK_KEEP));
		    
	        text = (TextView)masterView.findViewById(R.id.fileinfo_feed);
			Cursor c = mDbHelper.fetchFeed(file.feedId,null);
			// An empty cursor means the parent feed row is gone, shown as "Not found !!".
			if(c.moveToPosition(0)){
		        text.setText(mDbHelper.fillFeed(c).title);
			}else{
		        text.setText("Not found !!");
			}
			
			c.close();
			
		    text = (TextView)masterView.findViewById(R.id.fileinfo_path);
		    text.setText(file.getPath());
		    text.setOnClickListener(new OnEWClickListener(act){
	
	            @Override
	            public void doClick(View v) {
	            	Intent i = new Intent(android.content.Intent.ACTION_VIEW);
	                    
	            	i.setDataAndType(Uri.parse("file://" + file.path),file.type);
	            	FileInfoGenerator.this.act.startActivity(i);
	            }
			    	
		    });		    


		    LinearLayout delCtnr = (LinearLayout) masterView.findViewById(R.id.fileinfo_del_ctnr);
		    ImageView imgDel = (ImageView)masterView.findViewById(R.id.fileinfo_delbut);
	
	        // The delete button needs both listeners and a file not already marked deleted.
	        if(this.delButListener!=null && this.delButLongListener!=null && !file.getFlag(FileDb.FLAG_MASK_DELETED)){
	        	imgDel.setOnClickListener(delButListener);
	        	
	        	imgDel.setOnLongClickListener(delButLongListener);
	        	delCtnr.setVisibility(View.VISIBLE);
	        }else {
	        	delCtnr.setVisibility(View.GONE);
	        }
		    
			LinearLayout relCtnr = (LinearLayout) masterView.findViewById(R.id.fileinfo_reload_ctnr);
		    ImageView imgRel = (ImageView)masterView.findViewById(R.id.fileinfo_reloadbut);
	
	        // The reload button is shown only when both its listeners are set.
	        if(this.relButListener!=null && this.relButLongListener!=null){
	        	imgRel.setOnClickListener(relButListener);
	        	imgRel.setOnLongClickListener(relButLongListener);
	        	relCtnr.setVisibility(View.VISIBLE);
	        }else {
	        	relCtnr.setVisibility(View.GONE);
	        }
		    

			LinearLayout emCtnr = (LinearLayout) masterView.findViewById(R.id.fileinfo_email_ctnr);
		    ImageView imgEmail = (ImageView)masterView.findViewById(R.id.fileinfo_embut);

		    imgEmail.setOnClickListener(new OnEWClickListener(act){
			    	
            	@Override
            	public void doClick(View v){
        			
            		SendObject.sendFile(file, FileInfoGenerator.this.act);
        			
            	}
					
            });
        			
       			
		    emCtnr.setVisibility(View.VISIBLE);

	        
		    /*
		     * fill discrete area details
		     */
		    updateFileFlags();
		    
		 }
		
	}


	/**
	 * Shows or hides one icon container per file flag, reading the current flags of the shown
	 * file.
	 */
	private void updateFileFlags(){
        
    	View iconCtnr = masterView.findViewById(R.id.fileinfo_icons);

        LinearLayout dlIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_dl_ctnr);
        dlIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_DOWNLOADED) ? View.VISIBLE : View.GONE);
        
        LinearLayout plIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_ls_ctnr);
        plIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_LISTENED) ? View.VISIBLE : View.GONE);
        
        LinearLayout qIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_q_ctnr);
        qIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_QUEUED) ? View.VISIBLE : View.GONE);
        
        LinearLayout errIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_dlerr_ctnr);
        errIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_DL_ERROR) ? View.VISIBLE : View.GONE);
        
        LinearLayout perrIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_plerr_ctnr);
        perrIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_PLAY_ERROR) ? View.VISIBLE : View.GONE);
        
        LinearLayout delIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_del_ctnr);
        delIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_DELETED) ? View.VISIBLE : View.GONE);
        
        LinearLayout keepIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_keep_ctnr);
        keepIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_KEEP) ? View.VISIBLE : View.GONE);
        
        LinearLayout dlautoIcon = (LinearLayout)iconCtnr.findViewById(R.id.fileinfo_icon_dlauto_ctnr);
        dlautoIcon.setVisibility(file.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED) ? View.VISIBLE : View.GONE);
        
	}
	
	/**
	 * Closes the adapter opened by setData; safe to call more than once because of the null check.
	 */
	public void cleanup(){
		
		if(mDbHelper!=null){
			mDbHelper.close();
			mDbHelper = null;
		}
		
	}


	/**
	 * Puts the touch listener on the panel's ScrollView and returns that view to the caller.
	 */
	public View setTouchListener(View.OnTouchListener touchListener) {
		ScrollView s = (ScrollView)masterView.findViewById(R.id.file_info_scroll);  
		s.setOnTouchListener(touchListener);
		
		return s;
	}


}

package net.zenlavio.mypod.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.zenlavio.mypod.DownloadActivity;
import net.zenlavio.mypod.DownloadService;
import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.MediaPlayerActivity;
import net.zenlavio.mypod.MediaPlayerService;
import net.zenlavio.mypod.PlayListActivity;
import net.zenlavio.mypod.SelectFileActivity;
import net.zenlavio.mypod.WelcomeActivity;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

/**
 * Handle the title bar.
 *
 */
public class TitleBarUtil {
	/**
	 * One past the highest button id, so setButtonOn visits 0 to 5. A new button id must stay
	 * below this.
	 */
	private final static int NUM_BUTTONS = 6;
	public final static int BUTT_NONE = 0;
	public final static int BUTT_PL = 1;
	public final static int BUTT_HOME = 2;
	public final static int BUTT_DL = 3;
	public final static int BUTT_FILES = 4;
	public final static int BUTT_PLAYER = 5;
	
	StdButton pl;
	StdButton home;
	StdButton player;
	StdButton dl;
	StdButton files;
	TextView titleText;
	TextView titleExtraText;
	TextView paidText;
	
	/**
	 * Bound to the looper of the thread that builds this object, so build it on the UI thread;
	 * state changes are then applied there.
	 */
	Handler h = new Handler();
	
	private boolean dlStateValue=false,mpStateValue=false;
	
	/**
	 * Respond to changes in the download state by displaying some sort of
	 * download widget.
	 */
	Runnable dlStateRunnable = new Runnable(){

		@Override
		public void run() {
			dl.setActiveState(dlStateValue);
			
		}
		
	};
	
	/**
	 * Respond to changes in the media player state by displaying some sort of
	 * media player widget.
	 */
	Runnable mpStateRunnable = new Runnable(){

		@Override
		public void run() {
			player.setActiveState(mpStateValue);
			
		}
		
	};
	
	/**
	 * Listen for changes to the download service.
	 * The state is either active or not active.
	 */
	OnAsyncListener<Integer> dlstateListener = new OnAsyncListener<Integer>(){

		@Override
		public void onAsync(Integer request) {
			// Only 1 means active; any other value shows the button inactive. The view change is
			// posted so it runs on the handler's thread.
			dlStateValue = request==1;
			h.post(dlStateRunnable);
		
		}
		
	};
	
	/**
	 * Listen for changes to the media player.
	 * The state is either active or not active.
	 */
	OnAsyncListener<Integer> mpstateListener = new OnAsyncListener<Integer>(){

		@Override
		public void onAsync(Integer request) {
			mpStateValue = request==1;
			
			h.post(mpStateRunnable);
		
		}
		
	};
	

	Activity act;
	
	public TitleBarUtil(Activity act){
		this.act=act;
		
	}
	
	/**
	 * Call from onCreate.
	 */
	public void intitlaise(int layout){

        //required to show custom title.
        act.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);    
		                
		//set up the screen using a particular layout file 
		if (layout>-1){
        // The style is applied before the layout is inflated so the new views pick it up.
        act.getApplication().getTheme().
        applyStyle(R.style.TitleTipTheme, true);
        
        act.setContentView(layout);
        
        initComponents();
		}
        
	     

	}
	
	
    public void initComponents(){

        // Set after setContentView; the title bar views looked up below come from this layout.
        act.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar); 

        titleText= (TextView) act.findViewById(R.id.title_screen_txt);  
        
        titleExtraText= (TextView) act.findViewById(R.id.title_screen_extra_txt);  
        
        paidText= (TextView) act.findViewById(R.id.title_free_paid_txt);         
	     
        home=(StdButton)act.findViewById(R.id.title_home_button); 
        home.setSquare(true);
        OnEWClickListener homeClickListener = new OnEWClickListener(act){
			@Override
			public void doClick(View v) {   	
		     	Intent itemintent = new Intent(act, WelcomeActivity.class);
		     	// Returns to an existing Welcome screen, finishing activities above it, instead of
		     	// stacking a new one.
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     	act.startActivity(itemintent);
				
			}
        	
        };
        home.setOnClickListener (homeClickListener);
        home.setOnClickListener (homeClickListener);
        // Tapping the free/full label also goes home.
        paidText.setOnClickListener (homeClickListener);
        
        pl=(StdButton)act.findViewById(R.id.title_pl_button);
        
        
   	    
  	  
        pl.setOnClickListener (new OnEWClickListener(act){
			@Override
			public void doClick(View v) {
			   		
		     	Intent itemintent = new Intent(act, PlayListActivity.class);
		     	// Brings an existing playlist screen forward without clearing the activities above
		     	// it.
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     	act.startActivity(itemintent);
				
			}
        	
        });
   	    
        player=(StdButton)act.findViewById(R.id.title_player_button);
        player.setOnClickListener (new OnEWClickListener(act){
			@Override
			public void doClick(View v) {
					
		     	Intent itemintent = new Intent(act, MediaPlayerActivity.class);
		     	// The player is opened with the INTENT_CONTINUE action.
		     	itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     	act.startActivity(itemintent);
				
			}
        	
        });
        
        dl=(StdButton)act.findViewById(R.id.title_download_button);
        
        
  	    
  	  
        dl.setOnClickListener (new OnEWClickListener(act){
			@Override
			public void doClick(View v) {
	
		     	Intent itemintent = new Intent(act, DownloadActivity.class);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     	act.startActivity(itemintent);
				
			}
        	
        });
        
        files=(StdButton)act.findViewById(R.id.title_files_button);
        
        
  	    
  	  
        files.setOnClickListener (new OnEWClickListener(act){
			@Override
			public void doClick(View v) {
		
		     	Intent itemintent = new Intent(act, SelectFileActivity.class);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     	itemintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		     	act.startActivity(itemintent);
				
			}
        	
        });   
        setUnlocked();
        
        
    }
    
    /**
     * Show whether the full or the free version is in use.
     */
    public void setUnlocked() {
    	 if (Globals.unlocked) {
             paidText.setText("Full version");
     	 } else {
     		 paidText.setText("Free version");
     	 }   	
    }
    
    
    /**
     * Set the main title text.
     * @param title
     */
    public void setTitle(String title){
		this.titleText.setText(title);
	}
    
    public void setTitleExtra(String title){
		this.titleExtraText.setText(title);
	}
    
    /**
     * Toggle visibility of one of the buttons.
     * @param butId
     * @param vis
     */
    public void setButtonVisible(int butId,boolean vis){
    	// Only the playlist and home buttons respond here; other ids are ignored.
    	StdButton but=null;
    	
    	switch (butId){
    	case BUTT_PL: but=pl;break;
		case BUTT_HOME: but=home;break;
    	
    	}
    	if (but!=null) but.setVisibility(vis?View.VISIBLE:View.GONE);
    }
    
    /**
     * Set the current button so it's value persists.
     * All others are reset.
     * @param butId
     * @param on
     */
    public void setButtonOn(int butId,boolean on){
    	StdButton but=null;
    	
    	// Turns the given button's on state to the given value and every other button off;
    	// BUTT_NONE turns all off. For example, setButtonOn(BUTT_DL, true) lights only dl.
    	for (int i=0;i<NUM_BUTTONS;i++){
	    	switch (i){
	    	case BUTT_PL: but=pl;break;
			case BUTT_HOME: but=home;break;
			case BUTT_DL: but=dl;break;
			case BUTT_FILES: but=files;break;
			case BUTT_PLAYER: but=player;break;

	    	}
	    	if (but!=null) but.setOnState(butId==i?on:false);
    	}
    }
    
    /**
     * Activate a button on a one off basis (used with music player and download service)
     * @param butId
     * @param on
     */
    public void setButtonActive(int butId,boolean on){
    	StdButton but=null;

    			
    	switch (butId){
    	case BUTT_PL: but=pl;break;
		case BUTT_HOME: but=home;break;
		case BUTT_DL: but=dl;break;
		case BUTT_FILES: but=files;break;
		case BUTT_PLAYER: but=player;break;

    	}
    	// Active state is separate from the on state set by setButtonOn, and other buttons are
    	// left as they are.
    	if (but!=null) but.setActiveState(on);
    	
    }
    
    /**
     * Normally call in onStart to cleanup any buttons left on from previous use.
     */
    public void resetButtons(){
    	// Needs initComponents to have run, or the buttons are null.
    	home.resetButton();
    	player.resetButton();
    	dl.resetButton();
    	pl.resetButton();
    	files.resetButton();
    }
    
    public void onStart(){
    	setUnlocked();
    	// The current service states are read first so the bar is right at once. These listeners
    	// then replace whatever listener the services held, so the most recently started screen
    	// gets the updates.
    	dlstateListener.onAsync(DownloadService.state);
    	mpstateListener.onAsync(MediaPlayerService.state);
    	
    	DownloadService.stateListener=dlstateListener;
    	MediaPlayerService.stateListener=mpstateListener;
    	
    }
	
    public void onStop(){
    }

}

/*
 * Inflates the media player controls into a new frame inside a parent view and binds them to a
 * MediaPlayerWrapper and a MediaPlayerService for one playlist side, foreground or background.
 * Button and slider listeners call the wrapper directly, then ask the service to refresh its
 * widget. Display works in two steps: updateInfo copies the wrapper's state into a private
 * snapshot bean, and updateUI and updateFileDisp draw from that snapshot, so updateInfo must run
 * first for fresh values. setMediaPlayer(player, service) swaps the wrapper and service later,
 * which covers construction with a null wrapper.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.MediaPlayerActivity;
import net.zenlavio.mypod.MediaPlayerService;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWPositionChangedListener;
import net.zenlavio.mypod.util.DispUtil;
import net.zenlavio.mypod.util.MediaPlayerWrapper;
import net.zenlavio.mypod.util.MediaUtil;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;
import org.openintents.widget.Slider;

public class MediaPlayerViewObject {

	
	/**
	 * Snapshot of the wrapper's state taken by updateInfo; its defaults are what the view shows
	 * before the first update, and volume is held on the slider's 0 to 1 scale, not the wrapper's.
	 */
	private class MediaPlayerInfoBean{
	
		String fileTitle = "Waiting ...";
		String feedTitle = "Waiting ...";
		int state = 0;
		int duration = 0;
		int currentPosition = 0;
		float volume = 0.0f;
		String source = "local";
		FileDb file = null;
		int buffered = 0;
		boolean errorStatus = false;
		String skipLenFwd = "60";
		String skipLenBack = "60";
	} 
	
	MediaPlayerInfoBean mpib = null; 
	
	
	public MediaPlayerWrapper mpb;
	SharedPreferences settings;
	boolean fg;
	MediaPlayerService mps;
	
	Activity act;
	public View mView;
	
	/**
	 * Counts updateUI calls while state is 1, so the play button alternates images on each call.
	 */
	int flashTimer = 0;
	
	Slider posSlider;
	Slider volSlider = null;
	
	TextView bufTxtHdr = null;
	TextView bufTxt = null;

	TextView errTxt = null;
	
	StdButton play = null;
	private StdButton prev;
	private StdButton skipf;

	TextView skipfTxt = null;
	
	private StdButton next;
	private StdButton skipb;

	TextView skipbTxt = null;
	
	TextView posTxt = null;
	
	StdButton pause = null;

	TextView fileNameText = null;
	TextView titleText = null;
	
	/**
	 * The wrapper may be null here; the skip labels are then left unset until updateUI copies them
	 * from the snapshot. The parent must accept LinearLayout.LayoutParams, where -1 and -2 are
	 * match-parent width and wrap-content height.
	 */
	public MediaPlayerViewObject(MediaPlayerWrapper player, ViewGroup parent, boolean fg, MediaPlayerService mps, Activity act){
		this.mpb = player;
		this.fg = fg;
		this.mps = mps;
		this.act = act;
		mpib = new MediaPlayerInfoBean();
		FrameLayout mpMusic = new FrameLayout(parent.getContext());
		parent.addView(mpMusic, new LinearLayout.LayoutParams(-1, -2));
		setMediaPlayer(mpMusic, parent.getContext());		
		
		// Assigned after the listeners are set up, which works because only the volume listener
		// reads it, and only when a drag completes.
		settings = act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
		
	}

	private void setMediaPlayer(ViewGroup parent, final Context context){
		
		// Passing the frame as root attaches the layout to it and returns the frame, so the
		// lookups below search within it.
		mView = View.inflate(context, R.layout.media_player, parent);
		mView.setFocusable(true);
		volSlider = (Slider) mView.findViewById(R.id.mp_vol);
		posSlider = (Slider) mView.findViewById(R.id.mp_pos);
		
		bufTxtHdr = (TextView) mView.findViewById(R.id.mp_buf_text);
		bufTxt = (TextView) mView.findViewById(R.id.mp_buf_value_text);
		
		errTxt = (TextView) mView.findViewById(R.id.mp_error_text);
		
		play = (StdButton) mView.findViewById(R.id.mp_play);
		pause = (StdButton) mView.findViewById(R.id.mp_pause);
		
		skipfTxt = (TextView) mView.findViewById(R.id.mp_skipf_len_txt);
		skipbTxt = (TextView) mView.findViewById(R.id.mp_skipb_len_txt);
		
		posTxt = (TextView) mView.findViewById(R.id.mp_pos_value_text);
		
		fileNameText = (TextView) mView.findViewById(R.id.mp_filename);
		titleText = (TextView) mView.findViewById(R.id.mp_title);
		
		// Buffer and error texts start hidden; updateUI shows them for streams and for error
		// status.
		bufTxtHdr.setVisibility(View.GONE);
		bufTxt.setVisibility(View.GONE);

		errTxt.setVisibility(View.GONE);
			
		TextView fgbgLabel = (TextView) mView.findViewById(R.id.mp_fg_bg_label);
		fgbgLabel.setText(fg ? "Foreground" : "Background");
		ImageView fgind = (ImageView) mView.findViewById(R.id.mp_fbg_img);
		if(!fg)
			fgind.setImageResource(R.drawable.butt_bg_off_32);
		
		fgind.setOnClickListener(new OnEWClickListener(act){

			// Requires the activity to be a MediaPlayerActivity; the cast fails otherwise.
			public void doClick(View v) {
				((MediaPlayerActivity)MediaPlayerViewObject.this.act).showPlayList(fg);
			}
		});
		
		play.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				mpb.play();
				updateWidget();
			}
		});
			
		pause.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				mpb.pause();
				updateWidget();
			}
		});

		
		pause.setOnLongClickListener(new OnEWLongClickListener(act){

			// A long press stops playback instead of pausing, then redraws the title area from the
			// snapshot.
			public boolean doLongClick(View v) {
				mpb.stop();
				updateFileDisp();
				updateWidget();
				return true;
			}

		});

		prev = (StdButton) mView.findViewById(R.id.mp_previous);
		prev.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				MediaPlayerService.PlaylistEntry ple = mps.getPrev(fg);
				// A null entry from the service makes the button show a toast for this side's
				// playlist and play nothing.
				if(ple != null){
					mpb.playMedia(ple.file, ple.type);
					updateWidget();
				}else
					Toast.makeText(mps, "There are no entries in the "+
							(fg?"foreground":"background")+" playlist.", 
							Toast.LENGTH_SHORT).show();
			}
		});


		next = (StdButton) mView.findViewById(R.id.mp_next);
		next.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				MediaPlayerService.PlaylistEntry ple = mps.getNext(fg);
				if(ple != null){
					mpb.playMedia(ple.file, ple.type);
					updateWidget();
				}else
					Toast.makeText(mps, "There are no entries in the "+
							(fg?"foreground":"background")+" playlist.", 
							Toast.LENGTH_SHORT).show();
			}
		});
		
		skipf = (StdButton) mView.findViewById(R.id.mp_skipf);
		skipf.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				mpb.jumpFwd();
				updateWidget();
			}
		});

		
		skipf.setOnLongClickListener(new OnEWLongClickListener(act){

			public boolean doLongClick(View v) {
				// Dialog ids pair direction and side: 1 and 2 for forward skip, 3 and 4 for
				// backward, the lower of each for foreground.
				MediaPlayerViewObject.this.act.showDialog(fg?1:2);
				return true;
			}

		});

		skipfTxt = (TextView) mView.findViewById(R.id.mp_skipf_len_txt);
		// Skipped when no wrapper is bound yet; updateUI later writes the label from the snapshot.
		if(mpb != null)
			skipfTxt.setText(mpb.skipLengths[mpb.skipfLengthPos] + "s");

		skipb = (StdButton) mView.findViewById(R.id.mp_skipb);
		skipb.setOnClickListener(new OnEWClickListener(act){

			public void doClick(View v) {
				mpb.jumpBack();
				updateWidget();
			}
		});
			
		skipb.setOnLongClickListener(new OnEWLongClickListener(act){

			public boolean doLongClick(View v) {
				MediaPlayerViewObject.this.act.showDialog(fg?3:4);
				return true;
			}

		});
		
		skipbTxt = (TextView) mView.findViewById(R.id.mp_skipb_len_txt);
		if(mpb != null)
			skipbTxt.setText(mpb.skipLengths[mpb.skipbLengthPos] + "s");
		
		
		setupSlider(volSlider);
		// Screen width in density-independent units minus 90, e.g. 480 px at density 1.5 gives
		// (480 - 135) / 1.5 = 230.
		volSlider.setDefaultWidth((int) (((DispUtil.getWidth(context) - (90 * DispUtil.getDensity(context) )   ) / DispUtil.getDensity(context))));
		volSlider.setOnPositionChangedListener(new OnEWPositionChangedListener(act){

			public void doPositionChangeCompleted() {
				SharedPreferences.Editor editor = settings.edit();
				// The key is the wrapper's prefix plus ".vol", so each player keeps its own saved
				// volume in the shared preferences file.
				editor.putFloat(mpb.prefix+ ".vol", mpb.getVolume());
				editor.commit();
			}

			public void doPositionChanged(Slider slider, int oldPosition, int newPosition) {
				// Maps slider position 0..100 to 0..1, then applies exponent 1.3, e.g. 50 gives
				// 0.5^1.3 ≈ 0.406; updateInfo applies the inverse exponent, which puts the knob
				// back at 50.
				float volumedb = (float)newPosition / 100;
				float volume = (float)Math.pow(volumedb, 1.3);
				mpb.setVolume(volume);
			}
			
		});
				
		setupSlider(posSlider);
		// Full screen width in density-independent units, e.g. 480 px at density 1.5 gives 320.
		posSlider.setDefaultWidth((int) ((DispUtil.getWidth(context) / DispUtil.getDensity(context))));
		posSlider.setOnPositionChangedListener(new OnEWPositionChangedListener(act){

			public void doPositionChangeCompleted() {
				updateWidget();
			}


			public void doPositionChanged(Slider slider, int oldPosition, int newPosition) {
				if(mpb != null){
					// Positions that arrive while the wrapper reports a seek in progress are
					// dropped; the value passed on is a percentage of the track.
					if(!mpb.seeking){
						float pos = newPosition;
						mpb.seekToPC(pos);
					}
				}
			}
			
		});
	}
	

	/**
	 * Sets the wrapper's forward index, then redraws the label from the wrapper's own stored
	 * position, so the label shows whatever index the wrapper keeps. A wrapper must be bound.
	 */
	public void setSkipfIndex(int index){
		mpb.setSkipfIndex(index);
		TextView skipfTxt = (TextView) mView.findViewById(R.id.mp_skipf_len_txt);
		skipfTxt.setText(mpb.skipLengths[mpb.skipfLengthPos] + "s");

	}

	/**
	 * Same as setSkipfIndex, for the backward skip length.
	 */
	public void setSkipbIndex(int index){
		mpb.setSkipbIndex(index);
		TextView skipbTxt = (TextView) mView.findViewById(R.id.mp_skipb_len_txt);
		skipbTxt.setText(mpb.skipLengths[mpb.skipbLengthPos] + "s");
	}
	
	/**
	 * Gives a slider the shared background, progress and knob drawables; both sliders go through
	 * it before their widths are set.
	 */
	private void setupSlider(Slider slider) {
		slider.setBackground(slider.getContext().getResources().getDrawable(R.drawable.slider_back));
		slider.setBackgroundProgress(slider.getContext().getResources().getDrawable(R.drawable.slider_prog));
		slider.setKnob(slider.getContext().getResources().getDrawable(R.drawable.slider_knob_green_off_40));
	}
	

	/**
	 * Sets button images by state: 0 or 5 turns both off, 1 turns play on, 2 or 3 turns pause on;
	 * any other value leaves the images as they were.
	 */
	private void updatePlayPauseState(){
		if(mpib.state == 0 || mpib.state == 5){
			ImageView play = (ImageView) mView.findViewById(R.id.mp_play);
			play.setImageResource(R.drawable.butt_play_off);
			ImageView pause = (ImageView) mView.findViewById(R.id.mp_pause);
			pause.setImageResource(R.drawable.butt_pause_off);
		}else if(mpib.state == 1){
			ImageView play = (ImageView) mView.findViewById(R.id.mp_play);
			play.setImageResource(R.drawable.butt_play_on);
			ImageView pause = (ImageView) mView.findViewById(R.id.mp_pause);
			pause.setImageResource(R.drawable.butt_pause_off);			
		}else if(mpib.state == 2 || mpib.state == 3){
			ImageView play = (ImageView) mView.findViewById(R.id.mp_play);
			play.setImageResource(R.drawable.butt_play_off);
			ImageView pause = (ImageView) mView.findViewById(R.id.mp_pause);
			pause.setImageResource(R.drawable.butt_pause_on);			
		}			
	}
	
	/**
	 * Does nothing while no wrapper is bound; the titles keep the previous file's values when the
	 * wrapper has no file.
	 */
	public void updateInfo(){
		if(mpb != null){
			if(mpb.file != null){
				mpib.fileTitle = mpb.file.title;
				mpib.feedTitle = mpb.file.feedTitle;
			}
			
			mpib.state = mpb.getState();
			mpib.duration = mpb.getDuration();
			mpib.currentPosition = mpb.getPosition();
			mpib.volume = (float) Math.pow(mpb.volume, 0.7692307692307692);	// The inverse of this function is x^1.3 (used to go from pc to volume) 
			mpib.source = mpb.source;
			mpib.file = mpb.file;
			mpib.buffered = mpb.buffered;
			mpib.errorStatus = mpb.errorStatus;
			mpib.skipLenFwd = mpb.skipLengths[mpb.skipfLengthPos];
			mpib.skipLenBack = mpb.skipLengths[mpb.skipbLengthPos];
		}
	}
	
	public void updateUI(){
		if(mpb != null && mpib != null){
			updatePlayPauseState();
			if(mpb.file != null && mpib.file != null){
				if(mpib.duration > 0){
					// Integer percentage of progress, e.g. 30000 of 120000 gives 25; a zero or
					// negative duration resets the knob to 0.
					posSlider.setPosition(mpib.currentPosition * 100 / mpib.duration);
				}else
					posSlider.setPosition(0);
				volSlider.setPosition((int)(mpib.volume * 100));
				posTxt.setText(MediaUtil.formatHHMMSS(mpib.currentPosition) + "/" + MediaUtil.formatHHMMSS(mpib.duration));
				// Only the "stream" source shows the buffered percentage; any other source hides
				// both buffer texts.
				if("stream".equals(mpib.source)){
					bufTxt.setText(mpib.buffered + "%");
					bufTxt.setVisibility(View.VISIBLE);
					bufTxtHdr.setVisibility(View.VISIBLE);
				}else{
					bufTxt.setVisibility(View.GONE);
					bufTxtHdr.setVisibility(View.GONE);
				}
				if(mpib.errorStatus)
					errTxt.setVisibility(View.VISIBLE);
				else
					errTxt.setVisibility(View.GONE);
			}
		}
		
		
		
		// For state 1 this overrides the play image set by updatePlayPauseState with a blink: even
		// counts show it on, odd counts off. States other than 0, 1 and 2 leave the on-states
		// unchanged.
		if(mpib != null){
			if(mpib.state == 1){
				flashTimer++;
				if(flashTimer % 2 == 0) {
					play.setImageResource(R.drawable.butt_play_on);
					play.setOnState(true);
				}else{
					play.setImageResource(R.drawable.butt_play_off);
					play.setOnState(false);
				}
				
				pause.setOnState(false);
			}else if(mpib.state == 2){
				pause.setOnState(true);
				play.setOnState(false);
			}else if(mpib.state == 0){
				pause.setOnState(false);
				play.setOnState(false);				
			}
		}else{
			pause.setOnState(false);
			play.setOnState(false);				
		}
		
		// The labels come from the snapshot, so they lag the wrapper until updateInfo runs.
		if(mpib!= null)
			skipfTxt.setText(mpib.skipLenFwd + "s");

		if(mpib!= null)
			skipbTxt.setText(mpib.skipLenBack + "s");
	}
	
	/**
	 * With no file in the snapshot, shows "No media" and clears the second line, which otherwise
	 * holds the feed title.
	 */
	public void updateFileDisp(){
		if(mpib != null){
			if(mpib.file != null){
				titleText.setText(mpib.fileTitle);
				fileNameText.setText(mpib.feedTitle);
			}else{
				titleText.setText("No media");
				fileNameText.setText("");
			}
		}
	}

	/**
	 * Rebinds to another wrapper and service; updateUI draws the existing snapshot, so call
	 * updateInfo first to reflect the new player.
	 */
	public void setMediaPlayer(MediaPlayerWrapper player, MediaPlayerService mps) {
		this.mpb = player;
		this.mps = mps;
		
		updateUI();
	}

	/**
	 * Every button handler ends here, so a service must be bound before any control is used.
	 */
	public void updateWidget(){
		mps.updateWidget();
	}
	
}

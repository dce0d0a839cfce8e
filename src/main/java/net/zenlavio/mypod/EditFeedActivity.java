/*
 * Lets the user create or edit a feed's settings, then stores them. onEWStart builds the feed
 * object from the starting intent: an existing feed is loaded by id, a parcelled feed is added, or
 * a viewed URI is opened. updateUI copies that object into the form and updateFeed copies the form
 * back into it. A new feed must pass a background check before it can be saved: checkFeed starts a
 * FeedChecker thread, which fetches the feed, merges its details and, on the UI thread, sets
 * checkOK and enables the save button. saveAction validates and stores the feed, then plays the
 * back transition. The fields feed, checkOK, checkThread and rssFeed are shared between the UI
 * thread and the checker thread.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.io.IOException;
import java.nio.channels.InterruptibleChannel;
import java.util.ArrayList;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FlagValue;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWEditorActionListener;
import net.zenlavio.mypod.errorwrap.OnEWItemSelectedListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.rss.RSSFeed;
import net.zenlavio.mypod.rss.RSSUtil;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.MimeTypeUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

/**
 * Form screen for one feed; all edits build up in the feed field and reach the database only
 * through saveAction.
 */
public class EditFeedActivity extends AbstractEWActivity {
		
	/**
	 * Request code for TagsActivity; onEWActivityResult matches on it.
	 */
	protected static final int REQUEST_TAGS = 1;
	/**
	 * Dialog ids passed to showDialog and switched on in onEWCreateDialog; within this class only
	 * DIALOG_SAVE_CHECK is requested, from the back key.
	 */
	private static final int DIALOG_FEED_DATA = 0;
	private static final int DIALOG_EDIT_TITLE = 2;
	private static final int DIALOG_SAVE_CHECK = 4;
	BackGestureListener bgl;
	KeyUtil ku = new KeyUtil(); 
	/**
	 * Set true after a successful save, so the back key then skips the unsaved-changes dialog.
	 */
	boolean saveCheck = false;
	/**
	 * Written by the checker thread and read by the feed data dialog; onEWStart resets it to null.
	 */
	RSSFeed rssFeed;
	/**
	 * Enabled only in the add path for a feed without a stored id, so a saved feed's download
	 * directory cannot change.
	 */
	private EditText dirText;
	HelpDialog helpDialog;
	
	/**
	 * Builds helpers and wires every listener; the feed itself is loaded later, in onEWStart, so
	 * listeners that can fire early check feed for null.
	 */
	protected void onEWCreate(final Bundle savedInstanceState) {
		tu = new TitleBarUtil(this);
		tu.intitlaise(R.layout.edit_feed);
		eu = new EditUtil();
		rssFeed = null;
		fu = new FeedDbUtil();		
		helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_ADDFEEDS, null);
		
		// fill the update  interval spinner
		Spinner updateIntervalSpinner = (Spinner) findViewById(R.id.ef_updintvl_spinner);
		ArrayAdapter<CharSequence> uadapter = ArrayAdapter.createFromResource(
		    this, R.array.update_intvl_texts, android.R.layout.simple_spinner_item);
		uadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateIntervalSpinner.setAdapter(uadapter);
		updateIntervalSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
			public void doItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Spinner callbacks can arrive while feed is still null, so a selection is ignored
				// until a feed exists.
				if(feed != null) {					
					// The text array and the hours array are parallel: the text picked at position
					// pos maps to the same index in update_intvl_hours, which must parse as an
					// int.
					String value = getResources().getStringArray(R.array.update_intvl_hours)[pos];
					feed.updInterval = Integer.parseInt(value);
				}
			}
			public void doNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// fill the numKeep spinner
		Spinner numKeepSpinner = (Spinner) findViewById(R.id.ef_numkeep_spinner);
		ArrayAdapter<CharSequence> nkadapter = ArrayAdapter.createFromResource(
		    this, R.array.numkeep_texts,  android.R.layout.simple_spinner_item);
		nkadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		numKeepSpinner.setAdapter(nkadapter);
		numKeepSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
			public void doItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if(feed != null) {					
					// numkeep_texts and numkeep_values are parallel arrays indexed by the same
					// position.
					String value = getResources().getStringArray(R.array.numkeep_values)[pos];
					feed.numKeep = Integer.parseInt(value);
				}
			}
			public void doNothingSelected(AdapterView<?> parent) {
			}
		});		
		
		// fill the max items spinner
		Spinner maxItemsSpinner = (Spinner) findViewById(R.id.ef_maxitems_spinner);
		ArrayAdapter<CharSequence> miadapter = ArrayAdapter.createFromResource(
		    this, R.array.maxitems_texts,  android.R.layout.simple_spinner_item);
		miadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxItemsSpinner.setAdapter(miadapter);
		maxItemsSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
			public void doItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if(feed != null) {					
					// maxitems_texts and maxitems_values are parallel arrays indexed by the same
					// position.
					String value = getResources().getStringArray(R.array.maxitems_values)[pos];
					feed.maxItems = Integer.parseInt(value);
				}
			}
			public void doNothingSelected(AdapterView<?> parent) {
			}
		});				
		
	    // attach a click listener to the test button
	    StdButton testButton = (StdButton)findViewById(R.id.ef_testfeed_but);	
	    testButton.setActReturnVal(true);
	    testButton.setOnClickListener(new OnEWClickListener(this){		        
	        public void doClick(View v) {
	        	// Copies the form into feed first, so the check uses the URL just typed rather
	        	// than the one last loaded.
	        	updateFeed();
        		EditText urlText = (EditText) findViewById(R.id.ef_url_text);
        		String url = urlText.getText().toString();
        		// A directory is generated only once a URL is present; setFeedDirectory leaves a
        		// directory that is already filled in untouched.
        		if(url != null && !"".equals(url)){
    	        	setFeedDirectory();
        		}	        		
	        	// Clears checkOK and disables save until the background fetch succeeds.
	        	checkFeed(feed);
	        	Toast.makeText(EditFeedActivity.this, "Checking feed, you can add tags while this is in progess - long press the check button to cancel", 500).show();
	        }
	    });
	    // attach a long click listener to the test button to cancel the check
	    testButton.setOnLongClickListener(new OnEWLongClickListener(this){		        
	        public boolean doLongClick(View v) {
				// Only a live checker is interrupted. checkOK was already cleared by checkFeed, so
				// validate will not pass until another check succeeds.
				if(checkThread != null && checkThread.isAlive()) {
					checkThread.interrupt();
					Toast.makeText(EditFeedActivity.this, "Stopped checking feed ...", 500).show();
				}
				return true;
	        }
	    });
    
	    // attach a click listener to the save button
	    StdButton saveButton = (StdButton)findViewById(R.id.ef_save_but);	
	    saveButton.setActReturnVal(true);
	    saveButton.setOnClickListener(new OnEWClickListener(this){		        
	        public void doClick(View v) {
	        	saveAction();
	        }
	    });
	    
	    // attach a click listener to the cancel button and set it to finish
	    StdButton cancelButton = (StdButton)findViewById(R.id.ef_cancel_but);	
	    cancelButton.setActReturnVal(true);
	    cancelButton.setOnClickListener(new OnEWClickListener(this){		        
	        public void doClick(View v) {
	            // Finishes without the unsaved-changes dialog that the back key shows.
	            finish();	        
	        }
	    });
	    
	    // attach a click listener to the tag button
	    ImageView tagButton = (ImageView)findViewById(R.id.ef_set_tags_but);	    
	    tagButton.setOnClickListener(new OnEWClickListener(this){		        
	        public void doClick(View v) {
	        	// Captures unsaved edits before parcelling the feed, so the tags screen receives
	        	// the current values; the chosen tags come back in onEWActivityResult.
	        	updateFeed();
	            Intent intent = new Intent(EditFeedActivity.this, TagsActivity.class);
	            intent.setAction("com.mypod.intent.INTENT_TAG_FEED");
	    		Bundle bundle = new Bundle();
				bundle.putParcelable("feed", feed);
	    		intent.putExtra("com.mypod.intent.INTENT_TAG_FEED", bundle);
	    		startActivityForResult(intent,EditFeedActivity.REQUEST_TAGS);	    		
	        }
	    });
	    
	    // attach an editor action listener to the urlText to check the feed
	    EditText urlText = (EditText) findViewById(R.id.ef_url_text);
	    urlText.setOnEditorActionListener(new OnEWEditorActionListener(this){			
			public boolean doEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Runs before updateFeed so a generated directory is already in the directory box,
				// and updateFeed reads it back instead of overwriting feed.directory with an empty
				// field.
				setFeedDirectory(); 
				updateFeed();
				checkFeed(feed);
				// Returning false lets the default editor action still run.
				return false;
			}	    	
	    });
	    	    
	    dirText = (EditText) findViewById(R.id.ef_dir_text);
	    // Disabled by default; the add path in onEWStart enables it for unsaved feeds.
	    dirText.setEnabled(false);	
	    
	    ImageView editTitleBut = (ImageView)findViewById(R.id.ef_edit_title_but);
	    // Hidden, so the title-edit dialog has no button here that opens it.
	    editTitleBut.setVisibility(View.GONE);
	    	    
	    // fill the type spinner
		Spinner typeSpinner = (Spinner) findViewById(R.id.ef_type);
		ArrayAdapter<CharSequence> tadapter = ArrayAdapter.createFromResource(
		    this, R.array.feed_types,  android.R.layout.simple_spinner_item);
		tadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(tadapter);
		typeSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
			public void doItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {		
			   	// Captures the other fields first because updateUI rewrites every view from feed;
			   	// without this, anything typed but not yet copied would be lost.
			   	updateFeed();
				// get the type spinner
				Spinner typeSpinner = (Spinner) findViewById(R.id.ef_type);
				String[] stringArray = getResources().getStringArray(R.array.feed_types);				
				int selectedItemPosition = typeSpinner.getSelectedItemPosition();
				// getSelectedItemPosition gives -1 when nothing is selected, in which case the
				// type is left unchanged.
				if(selectedItemPosition>=0)
					feed.type = stringArray[selectedItemPosition];
				updateUI();
				
			}						
			public void doNothingSelected(AdapterView<?> parent) {}
		});
	    
	    // set up the back transition
	    bgl = new BackGestureListener(this,findViewById(R.id.ef_scroll_ctnr),findViewById(R.id.ef_ctnr));				
		
	}

	
	/**
	 * Replaces the feed's tags with the selection returned by TagsActivity; any other result code
	 * leaves the tags unchanged.
	 */
	protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_TAGS){
			if(resultCode == RESULT_OK){
				// replace the feed tags with the selected ones
				Bundle data2 = data.getBundleExtra("com.mypod.intent.INTENT_TAG_FEED");
				ArrayList<TagDb> tag2 = data2.getParcelableArrayList("selectedTags");
				ArrayList<TagDb> tags = tag2;
				// Clears and refills the existing list rather than swapping it, so any other
				// reference to feed.tags sees the new tags.
				feed.tags.clear();
				feed.tags.addAll(tags);				
				// Replaces the activity's intent, so the next onEWStart reads its action and
				// extras from this result intent.
				setIntent(data);
			}
		}
		
	}
	
	private boolean validate(){
		// Fills in a generated directory first, so a new feed with an empty box does not fail the
		// directory test.
		setFeedDirectory();
		boolean returnValue = true;
		String messages = "";
		if(feed.directory == null || feed.directory.equals("")){
			messages += "Please enter a directory name\n";
			EditText dirText = (EditText) findViewById(R.id.ef_dir_text);
			dirText.requestFocus();
			returnValue = false;
		}else if(feed.directory.indexOf("\n") > -1 || feed.directory.indexOf(" ") > -1 || feed.directory.indexOf("\t") > -1 ){
			messages += "Directory name should not contain whitespace\n";
			EditText dirText = (EditText) findViewById(R.id.ef_dir_text);
			dirText.requestFocus();
			returnValue = false;			
		}
		boolean urlCheckOK = feed.url != null && !"".equals(feed.url) && !"http://".equals(feed.url);
		if (!urlCheckOK) {
			messages += "Please enter a url\n";
			EditText urlText = (EditText) findViewById(R.id.ef_url_text);
			urlText.requestFocus();			
			returnValue = false;
		}
		
		if (feed.getUsername() != null && !"".equals(feed.getUsername()) && (feed.getPassword() == null || "".equals(feed.getPassword()))){
			messages += "Warning: Username but no password?\n";
		}		
		
		// An unchecked feed with a usable URL starts a check and still fails now; the user saves
		// again once the check has succeeded and set checkOK.
		if (!checkOK && urlCheckOK) {
			messages += "Feed needs to be checked - "+(urlCheckOK?"checking now":"enter URL first")+"\n";
			if(urlCheckOK) {
				checkFeed(feed);
			}
			returnValue =false;
		}	
		if(!"".equals(messages)) {
			Toast.makeText(this,messages, Toast.LENGTH_SHORT).show();
		}
		return returnValue;	
	}
	
	
	/**
	 * Generates a directory only when feed has none, and writes it into the box so that a later
	 * updateFeed keeps it.
	 */
	private void setFeedDirectory(){
		if(feed.directory == null || "".equals(feed.directory)){
			eu.genFeedDirectory(feed);					
    		EditText dirText = (EditText) findViewById(R.id.ef_dir_text);
    		dirText.setText(feed.directory);
		}	
	}
	
	
	/**
	 * Builds the managed dialog for an id. onEWPrepareDialog does nothing, so values captured when
	 * a dialog is built, such as feed data and title text, are not refreshed on later showings.
	 */
	protected Dialog onEWCreateDialog(int id) {
	    Dialog dialog = null;
	    if(id == DIALOG_FEED_DATA) {
		    // Reads rssFeed, so this dialog needs a finished check before it is shown.
		    dialog = new AlertDialog.Builder(EditFeedActivity.this)
		        .setTitle("feed data") 
		        .setMessage("Title:"+rssFeed.title+
		                "\ndescription:"+rssFeed.description+
		                "\nlink:"+rssFeed.link+
		                "\ndate:"+rssFeed.pubdate+
		                "\n")
		        .setPositiveButton("OK", new OnEWDialogClickListener(this){
		            public void doClick(DialogInterface dialog, int whichButton){}
		        })
		        .create();
	    }else if(id == DIALOG_EDIT_TITLE) {
			// get the root layout
			LinearLayout layout = new LinearLayout(getApplicationContext());
			// inflate the title dialog into the provided layout					
			LinearLayout.inflate(getApplicationContext(), 
						     	 R.layout.edit_feed_title, 
						     	 layout);
			((EditText)layout.findViewById(R.id.eft_title)).setText(feed.title);
			((EditText)layout.findViewById(R.id.eft_desc)).setText(feed.description);
		    dialog = new AlertDialog.Builder(EditFeedActivity.this)
	        .setTitle("Edit title..")			
	        .setIcon(R.drawable.butt_edit_32)
	        .setView(layout) 
	        .setPositiveButton("OK", new OnEWDialogClickListener(this){
	            public void doClick(DialogInterface dialog, int whichButton){
	            	// Reads the edited values back from the dialog's own views, not from the
	            	// layout variable built outside this listener.
	            	AlertDialog ad = (AlertDialog)dialog;
	            	EditText title = (EditText)ad.findViewById(R.id.eft_title);
	            	feed.title = title.getText().toString();
	            	EditText desc = (EditText)ad.findViewById(R.id.eft_desc);
	            	feed.description = desc.getText().toString();
	            	updateUI();
	            }
	        })
	        .setNegativeButton("Cancel", new OnEWDialogClickListener(this){
	            public void doClick(DialogInterface dialog, int whichButton){
	            	
	            }
	        })
	        .create();  
    
	    }else if(id == DIALOG_SAVE_CHECK){ 
		    dialog = new AlertDialog.Builder(EditFeedActivity.this)
	        .setTitle("Save check") 
	        .setIcon(R.drawable.butt_tick_off_32)
	        .setMessage("Feed not saved, are you sure you want to exit?")
	        .setPositiveButton("Save changes", new OnEWDialogClickListener(this){
	            public void doClick(DialogInterface dialog, int whichButton){
	            	// Saves from the dialog; if validation fails the activity stays open and shows
	            	// the messages.
	            	saveAction();	            	
	            }
	        })
	        .setNegativeButton("Discard changes", new OnEWDialogClickListener(this){
	            public void doClick(DialogInterface dialog, int whichButton){
	            	// Discards all edits by finishing without a save.
	            	finish();
	            }
	        })
	        .create();
	    }
	    return dialog;	    
	}
	
	protected void onEWPrepareDialog(int id, Dialog dialog) {
	}
	
	/**
	 * Holds at most one active checker; checkFeed interrupts the previous one and replaces it.
	 */
	EWThread checkThread;
	EditUtil eu;
	FeedDb feed;
	TitleBarUtil tu;
	FeedDbUtil fu;	
	
	/**
	 * Shows the reloading icon, starts a new checker and disables save; the checker's UI-thread
	 * callback re-enables save only on success.
	 */
	private void checkFeed(FeedDb feed){		
		
		ImageView testButton = (ImageView)findViewById(R.id.ef_testfeed_but);
		testButton.setImageResource(R.drawable.butt_reload_on);
		
		if(checkThread != null && checkThread.isAlive()) {
			checkThread.interrupt();
		}
		// Cleared before the new thread starts, so validate cannot pass on the result of an
		// earlier check.
		checkOK = false;
		checkThread = new FeedChecker(this, feed);
		checkThread.start();
		
		// grey out the save button
		ImageView saveButton = (ImageView)findViewById(R.id.ef_save_but);
		saveButton.setEnabled(false);
		
	}
	
	/**
	 * Background thread that fetches the feed and merges its details into the shared feed object.
	 * Every view change is posted with runOnUiThread, because views may only be touched on the
	 * main thread. Its InterruptibleChannel methods have empty bodies.
	 */
	class FeedChecker extends EWThread implements
			InterruptibleChannel {
		
		FeedDb feed;
		
		public FeedChecker(Context c, FeedDb feed) {
			super(c);
			this.feed = feed;
		}
		
		@Override
		public void doEWrun() {
			RSSUtil ru = new RSSUtil();
			ru.setMaxItems(0);
			ru.setFeed(new RSSFeed());
			try {
				// Assigns the shared rssFeed field from this background thread.
				rssFeed = ru.getFeed(feed);
				// A result with no title is treated as a failed load.
				if (rssFeed != null && rssFeed.title != null) {
					// Changes the shared feed object on this thread before the UI is refreshed
					// from it.
					eu.updateFeedFromRSS(feed, rssFeed);
					// next update the ui
					runOnUiThread(new EWRunnable(EditFeedActivity.this) {
						@Override
						public void doEWrun() {
							//update the ui on the main thread
							updateUI();
							
							ImageView testButton = (ImageView)findViewById(R.id.ef_testfeed_but);
							testButton.setImageResource(R.drawable.butt_reload_off);
							// now no longer greyed out the save button
							ImageView saveButton = (ImageView)findViewById(R.id.ef_save_but);
							saveButton.setEnabled(true);
							// Set on the UI thread after save has been re-enabled, so validate
							// sees it only after a successful load.
							checkOK = true;
							
						}
					});
				} else {
					runOnUiThread(new EWRunnable(EditFeedActivity.this) {
						@Override
						public void doEWrun() {
							reportError("Unable to load feed");
						}
					});
				}
			} catch (Exception e) {
				// Only an exception whose message is exactly "401" produces a toast; any other
				// exception leaves the icon and the save button as checkFeed set them.
				if ("401".equals(e.getMessage())) {
					runOnUiThread(new EWRunnable(EditFeedActivity.this) {
						@Override
						public void doEWrun() {
							reportError("The feed requires authorisation - please enter a username and password");
						}
					});
				}
			}
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public boolean isOpen() {
			return false;
		}

		/**
		 * Called only inside runOnUiThread, because it shows a toast and changes views.
		 */
		private void reportError(String msg){
			Toast.makeText(EditFeedActivity.this, msg, 500).show();
			// keep the save button greyed out
			ImageView saveButton = (ImageView)findViewById(R.id.ef_save_but);
			saveButton.setEnabled(false);
			ImageView testButton = (ImageView)findViewById(R.id.ef_testfeed_but);
			testButton.setImageResource(R.drawable.butt_reload_off);
		}		
	}
	
	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		
		// Item id 21 matches the help case in onEWMenuItemSelected.
		menu.add(0, 21, 4, R.string.menu_help)
		.setIcon(R.drawable.butt_help_off_32);	
								
		return false;
	}

	@Override
	protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		// Returns false for any id not listed, so the item is reported as not handled.
		switch (item.getItemId()) {
		case 5:
			Intent itemintent = new Intent(this, MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			startActivity(itemintent);
			break;
		case 8:
			itemintent = new Intent(this, WelcomeActivity.class);
			startActivity(itemintent);
			break;
		case 21:
			helpDialog.showHelp();
			break;
		default:
			handled = false;
		}
		return handled;		
	}
	
	protected void onEWPause() {
		
	}

	protected void onEWRestart() {		
		UIUtil.delHideKeyboardSearch(this,null,R.id.ef_url_text);		
	}

	/**
	 * Finishes when no feed was loaded, for example after a missing id or a database failure,
	 * because updateUI and the listeners need feed.
	 */
	protected void onEWResume() {
		EditText urlText = (EditText) findViewById(R.id.ef_url_text);
		if(urlText == null || feed == null){
			finish();
		}else{
			updateUI();
		}
		UIUtil.delHideKeyboardSearch(this,null,R.id.ef_url_text);
	}

	/**
	 * Runs on every start and rebuilds feed from the current intent's action. Each path leaves
	 * feed set, or finishes the activity, before the final decision to check the feed or enable
	 * save.
	 */
	protected void onEWStart() {		
		ku.checkForUnlockKey(this);		
		tu.setTitle("Edit feed");
		tu.onStart();
		rssFeed = null;
		Intent startingIntent = getIntent();
		
		if(startingIntent.getAction().equals("com.mypod.intent.EDITFEED")) {
			Bundle bundle = startingIntent.getBundleExtra("com.mypod.intent.EDITFEED");
			long id = 0;
			if(bundle!=null){
				id = bundle.getLong("id");
			}
			// A missing bundle or an id of 0 leaves feed as it was; onEWResume finishes the
			// activity if it is still null.
			if(id > 0){
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
				try{
					mDbHelper.open();
					Cursor feedCursor = mDbHelper.fetchFeed(id,null);
					this.feed = mDbHelper.fillFeed(feedCursor);
					mDbHelper.fillFeedTags(feed);
					feedCursor.close();
				}catch(Exception e){
					// unable to open database - don't fill the feed info
				}finally{
					mDbHelper.close();
				}
			}
			// A feed loaded for editing is treated as already checked.
			checkOK=true;
		}else if (startingIntent.getAction().equals("com.mypod.intent.INTENT_ADD_FEED")) {
			// check there aren't too many feeds
			checkUnLocked();
			
			Bundle bundle = startingIntent.getBundleExtra("com.mypod.intent.INTENT_ADD_FEED");
			// check the Db for a feed with the same URL - if it exists use the db values, otherwise set the defaults
			if(bundle != null){
				FeedDb feed = bundle.getParcelable("feed");			
				// check for existing with the same URL
				this.feed = feed;
				FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
				try{
					mDbHelper.open();
					// A stored feed with the same URL replaces the one from the intent, so its id
					// and settings are used.
					FeedDb testExist = eu.checkFeedByURL(mDbHelper, feed);
					if(testExist == null){
						eu.setFeedDefaults(feed);
					}else{
						FeedDb fromIntent = feed;
						this.feed = testExist;
						// is this a force overwrite?
						if(bundle.getBoolean("overwrite.feed")){
							// set the settings from the imported file
							FeedDbUtil fdbu = new FeedDbUtil();
							fdbu.importSettings(fromIntent, testExist);	
							Toast.makeText(this, "The feed settings have been overwritten", 500).show();
						}
						// A feed already stored is treated as checked, so save works without a new
						// fetch.
						checkOK = true;
					}					
				}catch(Exception e){
					// unable to open database - don't fill the feed info
				}finally{
					mDbHelper.close();
				}
			}
			// With no bundle, or a bundle without a feed, a fresh feed with default settings is
			// used.
			if(this.feed == null){
				this.feed = new FeedDb();
				eu.setFeedDefaults(feed);
			}
			if(this.feed.directory == null){
				eu.genFeedDirectory(feed);	
			}	
			TextView dirTitle = (TextView)findViewById(R.id.ef_dir_title);
			// A feed with a stored id keeps its directory read-only; an unsaved feed may set it
			// once.
			if(this.feed != null && this.feed.id > 0){
				dirText.setEnabled(false);
				dirTitle.setText("Download Directory");
			}else {
    			dirText.setEnabled(true);
    			dirTitle.setText("Download Directory - can only be edited before saving the first time");
    		}				
			
		}else if (startingIntent.getAction().equals(Intent.ACTION_VIEW)) {	
			// check there aren't too many feeds
			checkUnLocked();
			
			// fill in the feed details from the uri, then check the DB for an existing feed
			Uri uri = startingIntent.getData();
			
			feed = new FeedDb();
			// test the type
			String[] format = MimeTypeUtil.getFormat(uri.toString());
			String type = null;
			if(format != null){
				// Index 2 of the format array holds the kind code tested below; a null result
				// leaves type null and the URI is treated as a feed.
				type = format[2]; 
			}
			// Audio and video links are handed to their player activities and this screen
			// finishes.
			if(type != null && (type.equals("a") || type.equals("av"))){
				// if - an audio type - launch a player with this type and finish that activity
				Intent intent = new Intent(this, LaunchAudioActivity.class);
			    intent.setData(uri);
			    intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}else if(type != null && (type.equals("v"))){
				// if - a video type - launch a video player with this type and finish that activity
				Intent intent = new Intent(this, LaunchVideoActivity.class);
			    intent.setData(uri);
			    intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}else if(uri != null 
					&& uri.getPath() != null 
					&& uri.getPath().indexOf("/feed.php") == 0
					){
				String title = "Linked file :"+uri.getHost();
				String titleEncoded = uri.getQueryParameter("title");
				if(titleEncoded != null){
					title = titleEncoded;
				}
				feed.title = title;
				feed.url = uri.getQueryParameter("url");				
			}else{
				// Any other URI is itself the feed URL.
				feed.url = uri.toString();
			}
			// get any existing feed info
			FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
			try{
				mDbHelper.open();
				FeedDb testExist = eu.checkFeedByURL(mDbHelper, feed);
				if(testExist == null){
					eu.setFeedDefaults(feed);					
				}else{
					this.feed = testExist;
					checkOK = true;
				}
				// feed may now be the stored match, which normally already has a directory, so one
				// is generated only when it is missing.
				if(this.feed.directory == null){
					eu.genFeedDirectory(feed);	
				}
			}catch(Exception e){
				// unable to open database - don't fill the feed info
			}finally{
				mDbHelper.close();
			}
		}
		
		ImageView saveButton = (ImageView)findViewById(R.id.ef_save_but);
		// check the feed if it doesn't already have an id and isn't of type stream
		if(feed.id < 1 && feed.url != null && !("".equals(feed.url) || "http://".equals(feed.url)) && !"".equals(feed.title) && !"stream".equals(feed.type) ){
			checkFeed(feed);
			// grey out the save button
			saveButton.setEnabled(false);		
		}else{
			// enable the save button
			saveButton.setEnabled(true);					
		}
		updateUI();			
	}                                                                   
	                                                                    
	/**
	 * When not unlocked and 10 or more feeds are stored, opens GetPaidActivity and finishes. A
	 * database error returns silently and adding continues.
	 */
	private void checkUnLocked() {
		if (!Globals.unlocked) {
			FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
			try {
				mDbHelper.open();
				if (mDbHelper.getFeedCount() > 9) {
					Intent intent = new Intent(
							EditFeedActivity.this,
							GetPaidActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				return;
			} finally {
				mDbHelper.close();
			}
		}
	}

	/**
	 * Copies every feed value into the form; it is the reverse of updateFeed. Spinners are matched
	 * by the text of the value. If no entry matches, pos stays -1 and is passed to setSelection.
	 */
	private void updateUI() {
	    // get the url text
		EditText urlText = (EditText) findViewById(R.id.ef_url_text);
		urlText.setText(feed.url);
		
		// get the directory text
		EditText dirText = (EditText) findViewById(R.id.ef_dir_text);
		dirText.setText(feed.directory);
		
		// get the username text
		EditText uText = (EditText) findViewById(R.id.ef_user_text);
		uText.setText(feed.getUsername());
		
		// get the password text
		EditText pText = (EditText) findViewById(R.id.ef_pass_text);
		pText.setText(feed.getPassword());
		// update the type image
		ImageView typeImg = (ImageView) findViewById(R.id.ef_type_img);
		if ("rss".equals(feed.type)) {
			typeImg.setImageResource(R.drawable.rss_32);
		} else if ("atom".equals(feed.type)) {
			typeImg.setImageResource(R.drawable.atom_32);
		} else if ("html".equals(feed.type)) {
			typeImg.setImageResource(R.drawable.world_32);
		} else if ("stream".equals(feed.type)) {
			typeImg.setImageResource(R.drawable.stream_32);
		}
		 // check the auto download control correctly
		CheckBox auto = (CheckBox) findViewById(R.id.ef_autodownload_check);		
		auto.setChecked(feed.getFlag(FeedDb.FLAG_MASK_DLAUTO));
		 // check the auto add control correctly
		CheckBox autoAdd = (CheckBox) findViewById(R.id.ef_autoadd_check);		
		autoAdd.setChecked(feed.getFlag(FeedDb.FLAG_MASK_ADD_PLAYLIST));
		
		// check the power control
		CheckBox pwr = (CheckBox) findViewById(R.id.ef_pwr_check);
		pwr.setChecked(feed.getFlag(FeedDb.FLAG_MASK_DLPWRCHK));
		// check the wifi control
		CheckBox wifiChk = (CheckBox) findViewById(R.id.ef_wifi_check);
		wifiChk.setChecked(feed.getFlag(FeedDb.FLAG_MASK_DLWIFICHK));
		
		// set the rating value
		RatingBar ratingBar = (RatingBar)findViewById(R.id.ef_rating_ratingbar);
		ratingBar.setRating(feed.rating);
		
		// check the reverse control
		CheckBox reverse = (CheckBox) findViewById(R.id.ef_reverse_check);
		reverse.setChecked(feed.getFlag(FeedDb.FLAG_MASK_REVERSE_ORDER));

		// get the update interval spinner
		Spinner updateIntervalSpinner = (Spinner) findViewById(R.id.ef_updintvl_spinner);
		int pos = -1;
		String[] stringArrayHours = getResources().getStringArray(R.array.update_intvl_hours);
		for(int i = 0; i<stringArrayHours.length; i++){
			// Compares the int in string form; for example, updInterval 24 selects the entry whose
			// value is "24".
			if(stringArrayHours[i].equals(""+feed.updInterval)){
				pos = i;
				break;
			}
		}	
		updateIntervalSpinner.setSelection(pos);
		
		// get the numkeep spinner
		Spinner numKeepSpinner = (Spinner) findViewById(R.id.ef_numkeep_spinner);
		String[] stringnumKeep = getResources().getStringArray(R.array.numkeep_values);
		pos = -1;
		for(int i = 0;  i<stringnumKeep.length; i++){
			if(stringnumKeep[i].equals(""+feed.numKeep)){
				pos = i;
				break;
			}
		}	
		numKeepSpinner.setSelection(pos);
		
		// get the type spinner
		Spinner typeSpinner = (Spinner) findViewById(R.id.ef_type);
		pos = -1;
		String[] stringArray = getResources().getStringArray(R.array.feed_types);
		for(int i = 0; i<stringArray.length; i++){
			if(stringArray[i].equals(feed.type)){
				pos = i;
				break;
			}
		}	
		typeSpinner.setSelection(pos);
		
		// get the maxitems spinner
		Spinner maxItemsSpinner = (Spinner) findViewById(R.id.ef_maxitems_spinner);
		String[] stringArrayMaxItems = getResources().getStringArray(R.array.maxitems_values);
		pos = -1;
		for(int i = 0; i<stringArrayMaxItems.length; i++){
			if(stringArrayMaxItems[i].equals(""+feed.maxItems)){
				pos = i;
				break;
			}
		}	
		maxItemsSpinner.setSelection(pos);
		
		TextView titleText = (TextView)findViewById(R.id.ef_title);
		titleText.setText(feed.title);
		
		TextView descText = (TextView)findViewById(R.id.ef_description);
		String desc = feed.description;
		if(desc != null){
			// Shows at most the first 200 characters; a null description leaves the previous text
			// in place.
			if(desc.length() > 200){
				desc = desc.substring(0,200);
			}
			descText.setText(desc);
		}
		
		// display the tags
		String tagsStr = "";
		// Joins tag names with a space after each one, so the text ends with a space.
		for(TagDb t: feed.tags){
			tagsStr +=t.tag+" ";
		}
		TextView txt = (TextView)findViewById(R.id.ef_tag_disp);
		txt.setText(tagsStr);

	}

	/**
	 * Copies every form value into feed. Spinner positions map through the same parallel value
	 * arrays as updateUI. A position of -1 keeps the old value, and maxItems is parsed as a long.
	 */
	private void updateFeed() {

		// get the url text
		EditText urlText = (EditText) findViewById(R.id.ef_url_text);
		feed.url = urlText.getText().toString();

		// get the directory text
		EditText dirText = (EditText) findViewById(R.id.ef_dir_text);
		feed.directory = dirText.getText().toString();
		
		// get the username text
		EditText uText = (EditText) findViewById(R.id.ef_user_text);
		feed.setUsername(uText.getText().toString());
		
		// get the password text
		EditText pText = (EditText) findViewById(R.id.ef_pass_text);
		feed.setPassword(pText.getText().toString());
		
		// check the auto download control correctly
		CheckBox auto = (CheckBox) findViewById(R.id.ef_autodownload_check);
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_DLAUTO, auto.isChecked()));
		
		// check the power control
		CheckBox pwr = (CheckBox) findViewById(R.id.ef_pwr_check);
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_DLPWRCHK, pwr.isChecked()));
		
		// check the wifi control
		CheckBox wifiChk = (CheckBox) findViewById(R.id.ef_wifi_check);
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_DLWIFICHK, wifiChk.isChecked()));
		
		// check the auto add
		CheckBox autoAdd = (CheckBox) findViewById(R.id.ef_autoadd_check);
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_ADD_PLAYLIST, autoAdd.isChecked()));		
						
		// set the rating value
		RatingBar ratingBar = (RatingBar)findViewById(R.id.ef_rating_ratingbar);
		feed.rating = ratingBar.getRating();
		
		// check the reverse control
		CheckBox reverse = (CheckBox) findViewById(R.id.ef_reverse_check);
		feed.setFlag(new FlagValue(FeedDb.FLAG_MASK_REVERSE_ORDER, reverse.isChecked()));		
		
		// get the update interval spinner
		Spinner updateIntervalSpinner = (Spinner) findViewById(R.id.ef_updintvl_spinner);
		String[] stringArrayHrs = getResources().getStringArray(R.array.update_intvl_hours);
		int selectedItemPosition = updateIntervalSpinner.getSelectedItemPosition();
		if(selectedItemPosition>=0)
			feed.updInterval = Integer.parseInt(stringArrayHrs[selectedItemPosition]);
		
		// get the numKeep spinner
		Spinner numKeepSpinner = (Spinner) findViewById(R.id.ef_numkeep_spinner);
		String[] stringNumKeep = getResources().getStringArray(R.array.numkeep_values);
		selectedItemPosition = numKeepSpinner.getSelectedItemPosition();
		if(selectedItemPosition>=0)
			feed.numKeep = Integer.parseInt(stringNumKeep[selectedItemPosition]);
		
		// get the type spinner
		Spinner typeSpinner = (Spinner) findViewById(R.id.ef_type);		
		String[] stringType = getResources().getStringArray(R.array.feed_types);
		selectedItemPosition = typeSpinner.getSelectedItemPosition();
		if(selectedItemPosition>=0)
			feed.type = stringType[selectedItemPosition];
		
		// get the maxitems spinner
		Spinner maxItemsSpinner = (Spinner) findViewById(R.id.ef_maxitems_spinner);
		String[] stringArrayMaxItems = getResources().getStringArray(R.array.maxitems_values);
		selectedItemPosition = maxItemsSpinner.getSelectedItemPosition();
		if(selectedItemPosition>=0)
			feed.maxItems = Long.parseLong(stringArrayMaxItems[selectedItemPosition]);
		
				
	}

	/**
	 * Interrupts a running checker when the screen stops.
	 */
	protected void onEWStop() {
		tu.onStop();		
		if(checkThread != null && checkThread.isAlive()){
			checkThread.interrupt();
		}		
	}

	protected void onEWDestroy() {
	}
	
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}	

	/**
	 * True once the feed has been fetched successfully or loaded from the database. validate reads
	 * it, and it is written on the UI thread.
	 */
	boolean checkOK = false;

	
	/**
	 * Stores the feed through createFeed for both new and existing feeds. The id is captured
	 * before the call to tell which case applied, and the result code is the feed's id cast to
	 * int. Nothing is stored when validate fails.
	 */
	private void saveAction(){
		updateFeed();
		if(validate()){
			long id = feed.id;
			fu.createFeed(feed,this);
			if(id <= 0){
				Toast.makeText(this, "Feed created", 500).show();	
				setResult((int)feed.id);
				saveCheck = true;
				bgl.invokeTransition();
			}else{
				Toast.makeText(this, "Feed saved", 500).show();	
				setResult((int)feed.id);
				saveCheck = true;
				bgl.invokeTransition();				
			}				
		}
		
	}
	

	/**
	 * Consumes the back key and asks about unsaved changes until a save succeeds; after that it
	 * returns false so the default back handling runs.
	 */
	public boolean onEWKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
	    if(keyCode == KeyEvent.KEYCODE_BACK && !saveCheck){
	    	showDialog(DIALOG_SAVE_CHECK);    	    	
	    }else{
	        handled = false;
	    }    	    
	    return handled;
	}

}

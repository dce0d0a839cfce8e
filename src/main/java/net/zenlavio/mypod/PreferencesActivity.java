/*
 * Builds and drives the settings screen. onEWCreate lays out the page through the title-bar
 * helper, starts the media-player and feed-update services, and wires each checkbox, spinner and
 * button so that a user change is committed straight to one shared preferences file. Where needed,
 * the change is also passed on to a bound service or the update alarm. onEWStart then loads the
 * stored values back into the widgets each time the screen becomes visible. Sync, backup, restore,
 * clean and starter-OPML actions go through int dialog ids handled by onEWCreateDialog and
 * onEWPrepareDialog. The two ServiceConnection fields fill mpService and updService, and every use
 * of those services checks for null first, because binding completes later and may not have
 * happened yet.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemSelectedListener;
import net.zenlavio.mypod.util.BackupRestoreUtil;
import net.zenlavio.mypod.util.DiskUtil;
import net.zenlavio.mypod.util.DownloadOPMLs;
import net.zenlavio.mypod.util.LoginDialogUtil;
import net.zenlavio.mypod.util.SendObject;
import net.zenlavio.mypod.util.SyncUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.view.ToggleListener;

import org.zalneno.mypod.R;

 /**
  * Lifecycle hooks are the onEW variants supplied by AbstractEWActivity. Every listener here
  * subclasses one of the OnEW wrapper types and puts its work in a do method.
  */
 public class PreferencesActivity extends AbstractEWActivity {
     TitleBarUtil tu;
     HelpDialog helpDialog;
     /**
      * The single preferences store that every widget handler reads and writes. It is opened in
      * onEWCreate, before any handler can run.
      */
     SharedPreferences settings;
     
     /**
      * Ids passed to showDialog. They must stay distinct from each other and from the two literal
      * login dialog ids, because onEWCreateDialog and onEWPrepareDialog switch on the same int.
      */
     private static final int DIALOG_DL_OPML = 3;
     private static final int DIALOG_BACKUP = 4;
     private static final int DIALOG_RESTORE = 5;
     private static final int DIALOG_CLEAN = 6;
     
     BackGestureListener bgl;
     LoginDialogUtil ldu = null; 
     /**
      * Used only by syncingDisp, to turn the stored sync.last milliseconds into readable text.
      */
     SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
     /**
      * Set only by the ServiceConnection callbacks below and null until binding completes, so
      * every caller checks it first.
      */
     MediaPlayerService mpService;
     UpdateFeedsService updService;
     
     /**
      * Base message for the backup dialog. getBackupTextString appends a note to it when a backup
      * file already exists.
      */
     String backupText = "This will backup your feeds ONLY (preferences, downloaded file history, etc aren't backed up...) ?";
     /**
      * Base message for the clean dialog. getCleanTextString appends a warning when no backup file
      * exists.
      */
     String cleanText = "This will remove all files feed and the sdcard directory - MAKE SURE YOU HAVE BACKED UP FIRST IF YOU WANT TO KEEP ANYTHING!!";
     

	@Override
	protected void onEWCreate(Bundle savedInstanceState) {
        // The prefs layout goes to the title-bar helper first, and every findViewById call below
        // depends on those views being present.
        tu = new TitleBarUtil(this);
        tu.intitlaise(R.layout.prefs);
        helpDialog = new HelpDialog(this,-1,Globals.HELP_LINK_SETT,null);
        settings = getSharedPreferences("com.mypod.intent.PREFERENCES",0);
        // Both services are started explicitly. The bindService call below passes flag 0, which
        // does not create the service by itself, so it relies on the start issued here.
        startService(new Intent(PreferencesActivity.this,MediaPlayerService.class));
        startService(new Intent(PreferencesActivity.this,UpdateFeedsService.class));
        if (mpService==null){
        	Intent intentBind = new Intent(PreferencesActivity.this, MediaPlayerService.class);
        	bindService(intentBind, mConnection, 0);
        }        
        // set up the updates max spinner 
        Spinner updMaxSpinner = (Spinner) findViewById(R.id.pr_maxupd_sel);
        ArrayAdapter<CharSequence> umadapter = ArrayAdapter.createFromResource(this, R.array.maxupd_texts, android.R.layout.simple_spinner_item);
        umadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        updMaxSpinner.setAdapter(umadapter);
        // This fires for user picks and also when setSelection is called from setMaxUpdSpinner.
        // The position indexes the parallel maxupd_values array, so that array must line up with
        // maxupd_texts entry for entry, and each value must parse as an int or parseInt throws.
        updMaxSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
           public void doItemSelected(AdapterView<?> arg0,View arg1, int pos, long arg3) {
               Spinner updMaxSpinner = (Spinner) findViewById(R.id.pr_maxupd_sel);
               String[] stringArrayUpdMax = getResources().getStringArray(R.array.maxupd_values);
               int selectedItemPosition = updMaxSpinner.getSelectedItemPosition();
               // A negative position means nothing is selected, and upd.max is then left
               // untouched.
               if (selectedItemPosition>=0){
                   int sizeSelected = Integer.parseInt(stringArrayUpdMax[selectedItemPosition]);
                   SharedPreferences.Editor editor = settings.edit(); 
                   editor.putInt("upd.max",sizeSelected);
                   editor.commit();
               }
           }

           public void doNothingSelected(AdapterView<?> arg0) {}
       });  

        CheckBox autoUpdateChk = (CheckBox) findViewById(R.id.pr_updateauto_chk);
        // Besides storing upd.auto, this schedules or cancels the update alarm to match. The
        // getBoolean right after commit reads back the value just written, so its true default
        // does not come into play.
        autoUpdateChk.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putBoolean("upd.auto",((CheckBox)v).isChecked());
	            editor.commit();
	            if (settings.getBoolean("upd.auto", true)){
	                UpdateFeedsAlarmReceiver.setAlarm(PreferencesActivity.this);
	            }else{
	                UpdateFeedsAlarmReceiver.cancelAlarm(PreferencesActivity.this);
	            }					
			}            	
        });
        // The power and wifi conditions are plain boolean prefs with no side effect. onEWStart
        // sets their checked state again.
        checkBoxInit(R.id.pr_updateauto_pwr_chk,"upd.auto.pwr",true);
        checkBoxInit(R.id.pr_updateauto_wifi_chk,"upd.auto.wifi",true);
        
	    CheckBox spaceUseOrFreeChk = (CheckBox) findViewById(R.id.pr_space_keep_free_chk);
	    // Toggling between use and keep-free only changes fspace.useFree and the checkbox label
	    // through setSpaceText. fspace.min is unchanged.
	    spaceUseOrFreeChk.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            SharedPreferences.Editor editor = settings.edit();
	            boolean spaceUse = ((CheckBox)v).isChecked();
	            editor.putBoolean("fspace.useFree",spaceUse);
	            editor.commit();
	            setSpaceText();
			}
	    });

	    // set up the space max spinner
	    Spinner minFSpaceSpinner = (Spinner) findViewById(R.id.pr_fspace_sel);
	    ArrayAdapter<CharSequence> uadapter = ArrayAdapter.createFromResource(this, R.array.fspace_texts, android.R.layout.simple_spinner_item);
	    uadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    minFSpaceSpinner.setAdapter(uadapter);
	    // A size is accepted only if it is below the disk's free space plus the space this app
	    // already uses. Example: free 300 plus used 200 gives 500; picking 1000 fails 500 > 1000,
	    // so the toast shows the formatted 500 and setMinFSpaceSpinner moves the spinner back to
	    // the stored value.
	    minFSpaceSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
	        public void doItemSelected(AdapterView<?> arg0,View arg1, int pos, long arg3) {
	            Spinner minFSpaceSpinner = (Spinner) findViewById(R.id.pr_fspace_sel);
	            String[] stringArrayMb = getResources().getStringArray(R.array.fspace_mb);
	            int selectedItemPosition = minFSpaceSpinner.getSelectedItemPosition();
	            if (selectedItemPosition>=0){
	                int sizeSelected = Integer.parseInt(stringArrayMb[selectedItemPosition]);
	                Long freeSpace = DiskUtil.getFreeSpace();
	                // A null free-space reading counts as zero, leaving the app's own usage as the
	                // only bound.
	                if (freeSpace==null){
	                	freeSpace = 0L;
	                }
	                long spaceAvailable = freeSpace + DiskUtil.getSpaceUsed(PreferencesActivity.this);
	                if (spaceAvailable > sizeSelected){
		                SharedPreferences.Editor editor = settings.edit();
		                editor.putInt("fspace.min",Integer.parseInt(stringArrayMb[selectedItemPosition]));
		                editor.commit();	                	
	                }else{
	                	String spaceStr = DiskUtil.getSizeStr(spaceAvailable);
	                	Toast.makeText(PreferencesActivity.this,"There is not that much space available on the disk, "+spaceStr+" Available",500).show();
	                	// have to set the spinner back
			            setMinFSpaceSpinner();
	                }
	            }
	        }
	        public void doNothingSelected(AdapterView<?> arg0) {}
	    });  
        checkBoxInit(R.id.pr_throttle_chk,"dl.throttle",false);
        
        CheckBox pauseonRingChk = (CheckBox) findViewById(R.id.pr_phone_disable_pause_ring);
        // When ring.pause is true, the player's telephony listener is unregistered; when false, it
        // is registered. If mpService is not bound yet, only the pref changes.
        pauseonRingChk.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            SharedPreferences.Editor editor = settings.edit();
	            boolean ringPause = ((CheckBox)v).isChecked();
	            editor.putBoolean("ring.pause",ringPause);
	            editor.commit();
	            setSpaceText();
	            if (mpService!=null){
	            	if (!ringPause){
	            		mpService.regsterTelephony();
	            	}else{
	            		mpService.unregisterTelephony();
	            	}
	            }
			}
        });
        // The stored value is applied after the listener is attached. setChecked does not trigger
        // an OnClickListener, so nothing is written back here.
        pauseonRingChk.setChecked(settings.getBoolean("ring.pause",false));
        checkBoxInit(R.id.pr_resume_chk,"playback.resume",false); 

        Button b = (Button) findViewById(R.id.pr_upg_but);
        	        
        // startActivity throws when no activity can handle the URI; the catch turns that into a
        // toast instead of a crash.
        b.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
		        try {
		            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Globals.VENDOR_PAID));
		        	startActivity(myIntent);
		        }catch (Exception e){
		            Toast.makeText(PreferencesActivity.this,"Couldn't load market application.",500).show();
		        }
			}	        	
        });

        Button remBut = (Button) findViewById(R.id.pr_rem_but);
        remBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            // Removes the stored unlock key, asks KeyUtil to check for one again with the true
	            // flag, and resets the window title.
	            SharedPreferences.Editor edit = settings.edit();
	            edit.remove("unlock.key");
	            edit.commit();
	            KeyUtil ku = new KeyUtil();
	            ku.checkForUnlockKey(PreferencesActivity.this,true);
                setTitle(Globals.TITLE+" - Preferences");
			}            	
        }); 
        remBut.setVisibility(View.GONE);

        ((Button)findViewById(R.id.pr_fb_fb_but)).setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            // Opens a send chooser whose body holds phone details. The bug-report button below
	            // puts a prompt for reproduction steps in front of the same details.
	            SendObject.launchSend(PreferencesActivity.this,"Feedback:", 
	            		SendObject.getPhoneDetails(PreferencesActivity.this),"feedback@app.example");
			}            	
        });
        ((Button)findViewById(R.id.pr_fb_bug_but)).setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v) {
	            SendObject.launchSend(PreferencesActivity.this,"Bug report:", 
	            		"\n\n(Try to add as many details as you can think of (e.g: what buttons ui/elements " +
	            		"pressed, what screen,etc))\n"+SendObject.getPhoneDetails(PreferencesActivity.this),"feedback@app.example");
			}            	
        });
        
        ((Button) findViewById(R.id.pr_remote_but)).setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
		        try {
		            Intent myIntent = new Intent(PreferencesActivity.this, WebServiceActivity.class);
		        	startActivity(myIntent);
		        }catch (Exception e){
		            // The error text is chosen by the vendor constant: the market string for every
		            // vendor but one, and the app-store string for that one.
		            Toast.makeText(PreferencesActivity.this,getResources().getString((Globals.VENDOR!=Globals.Vendor.AMAZON) ? R.string.unable_to_load_market : R.string.unable_to_load_appstore),1000).show();
		        }
			}	        	
        });
		Button otherbutton = (Button) findViewById(R.id.pr_otherapp_but);
        otherbutton.setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v) {
		        try {
		            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
		            		Uri.parse("market://search?q=pub:\"Example%20Publisher\""));
		        	startActivity(myIntent);
		        }catch (Exception e){
		            Toast.makeText(PreferencesActivity.this,getResources().getString((Globals.VENDOR!=Globals.Vendor.AMAZON) ? R.string.unable_to_load_market : R.string.unable_to_load_appstore),1000).show();
		        }
			}
        });
        // The publisher search uses a market: URI, so that button is hidden for the one vendor
        // build that uses the app-store message.
        if (Globals.VENDOR==Globals.Vendor.AMAZON){
        	otherbutton.setVisibility(View.GONE);
        }
        
        TextView verText = (TextView)findViewById(R.id.pr_newver_text);
        // The version label is set once at creation and is not refreshed in onEWStart.
        verText.setText("Version:"+SendObject.getVersion(this));
        Button newVerBut = (Button) findViewById(R.id.pr_newver_but);
        newVerBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
		        try {
		            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Globals.VENDOR_FREE));
		        	startActivity(myIntent);
		        }catch (Exception e){
		            Toast.makeText(PreferencesActivity.this,getResources().getString((Globals.VENDOR!=Globals.Vendor.AMAZON) ? R.string.unable_to_load_market : R.string.unable_to_load_appstore),1000).show();
		        }        
			}            	
        });
        
        ((Button)findViewById(R.id.pr_fb_dl_but)).setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				showDialog(DIALOG_DL_OPML);
			}            	
        });
        ((Button)findViewById(R.id.pr_sync_now_but)).setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				// ldu is assigned further down in onEWCreate, but clicks only arrive after
				// creation returns, so it is set by then. With login prefs saved, the sync runs on
				// an EWThread worker and the button state is restored through runOnUiThread,
				// because views may only be touched on the UI thread. Otherwise the login dialog
				// opens.
				if (ldu.checkPrefsSet()){
					syncingDisp(true);
					new EWThread(PreferencesActivity.this){
						@Override
						public void doEWrun(){
							SyncUtil su = new SyncUtil(PreferencesActivity.this);
							su.doSync();
							runOnUiThread(new EWRunnable(PreferencesActivity.this){
								public void doEWrun(){
									syncingDisp(false);
								}
							});
						}							
					}.start();
				}else{
					// This literal id and the one used by the save-details button both map to
					// ldu.getLoginDialog and ldu.prepLoginDialog. The helper receives the id
					// itself.
					showDialog(3465437);
				}
			}            	
        });
        Button remLoginBut = ((Button)findViewById(R.id.pr_sync_remove_but));
        remLoginBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
	            // Removes only the saved user and password; sync.last and sync.enabled stay as
	            // they are.
	            SharedPreferences.Editor edit = settings.edit();
	            edit.remove("guser");
	            edit.remove("gpass");
	            edit.commit();
	            Toast.makeText(PreferencesActivity.this,"Login details deleted.",500).show();
			}            	
        });
        Button setLoginBut = (Button) findViewById(R.id.pr_sync_savedets);
        setLoginBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				showDialog(3465438);					
			}            	
        });	        
        checkBoxInit(R.id.pr_sync_enable,"sync.enabled",true);
        
        Button restoreBut = (Button) findViewById(R.id.pr_sync_restore);
        restoreBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				// The restore dialog is offered only when the backup file exists; otherwise a
				// toast is shown.
				if (BackupRestoreUtil.checkForBackupFile()){
					showDialog(DIALOG_RESTORE);
				}else{
					Toast.makeText(PreferencesActivity.this,"The restore file does not exist ...",500).show();
				}									
			}            	
        });
        Button backupBut = (Button) findViewById(R.id.pr_sync_backup);
        backupBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
                // The feed table is opened only to count rows, so backup is offered only when at
                // least one feed exists. The adapter is closed on both paths.
                FeedsDbAdapter mdb = new FeedsDbAdapter(PreferencesActivity.this);
                mdb.open();
                Cursor c = mdb.fetchAllFeeds();
                if (c.getCount()>0){
                	showDialog(DIALOG_BACKUP);
                }else{
                	Toast.makeText(PreferencesActivity.this,"There are no feeds to backup - have you just cleaned?",500).show();
                }
                mdb.close();									
			}            	
        });
        Button cleanBut = (Button) findViewById(R.id.pr_sync_clean);
        cleanBut.setOnClickListener(new OnEWClickListener(this){
			@Override
			public void doClick(View v) {
				showDialog(DIALOG_CLEAN);								
			}            	
        });
        
        // Fills the last-sync line and enables the sync button before any sync can start.
        syncingDisp(false);
        // onLogin starts the same background sync as the sync button, with the same disable and
        // re-enable of the button around it; onCancel does nothing.
        ldu = new LoginDialogUtil(this,new LoginDialogUtil.LoginListener(){
            @Override
            public void onCancel() {/* Nothing to do */}
            @Override
            public void onLogin() {
				syncingDisp(true);
				new EWThread(PreferencesActivity.this){
					@Override
					public void doEWrun(){
					SyncUtil su = new SyncUtil(PreferencesActivity.this);
					su.doSync();
					runOnUiThread(new EWRunnable(PreferencesActivity.this){
						public void doEWrun(){
							syncingDisp(false);
						}
					});	
					}
				}.start();	                	
            }
        },true);
        
        
		CheckBox useButsChk = (CheckBox) findViewById(R.id.pr_player_usebut_chk);
		useButsChk.setChecked(settings.getBoolean("mpbut.useBut",false));
		// Besides storing mpbut.useBut, this registers or unregisters the headset-button receiver
		// in the player service at once, if it is bound.
		useButsChk.setOnClickListener(new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
		        SharedPreferences.Editor edit = settings.edit();
		        boolean checked = ((CheckBox)v).isChecked();
		        edit.putBoolean("mpbut.useBut",checked);
		        edit.commit();	        
		        if (mpService!=null){
		        	if (!checked){
		        		mpService.unregReceiverHeadsetButt();
		        	}else{
		        		mpService.regReceiverHeadsetButt();
		        	}
		        }  			        
			}			
		});
		
		// The short and long arrow-button actions share one pair of label and value arrays. They
		// differ only in pref key and default, 1 and 2.
		setupSpinner(R.id.pr_player_short_spin,R.array.hs_arrowbut_opts_texts,R.array.hs_arrowbut_opts,"mpbut.arrowShort",1);
		setupSpinner(R.id.pr_player_long_spin,R.array.hs_arrowbut_opts_texts,R.array.hs_arrowbut_opts,"mpbut.arrowLong",2);

        ImageView saveButton = (ImageView)findViewById(R.id.pr_save_but);
        saveButton.setOnClickListener(new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
	    		// Save and cancel both just run the back transition. Every setting was already
	    		// committed when its widget changed, so there is nothing further to save or undo.
	    		bgl.invokeTransition();
			}        	
        });
        ImageView cancelButton = (ImageView)findViewById(R.id.pr_cancel_but);
        cancelButton.setOnClickListener(new OnEWClickListener(this) {
			@Override
			public void doClick(View v) {
	    		bgl.invokeTransition();
			}        	
        });	      
        
        
        
        CheckBox helpVidChk = (CheckBox) findViewById(R.id.pr_helpvid_chk);
        helpVidChk.setChecked(settings.getBoolean("help.hideVideo",false));
        helpVidChk.setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v) {
	            SharedPreferences.Editor edit = settings.edit();
	            edit.putBoolean("help.hideVideo",((CheckBox)v).isChecked());
	            edit.commit();
			}
		});

        // Each section title gets a ToggleListener built around its own container view.
        findViewById(R.id.pr_down_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_space_free_keep_ctnr)));
        findViewById(R.id.pr_upd_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_updateauto_ctnr)));
        findViewById(R.id.pr_sync_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_sync_ctnr)));
        findViewById(R.id.pr_fb_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_fb_ctnr)));
        findViewById(R.id.pr_phone_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_phone_ctnr)));
        findViewById(R.id.pr_help_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_help_ctnr)));
        findViewById(R.id.pr_player_title).setOnClickListener(new ToggleListener(findViewById(R.id.pr_player_ctnr)));
        // bgl is created last. Save, cancel and the back key use it, and none of them can run
        // before onEWCreate returns.
        bgl = new BackGestureListener(this,findViewById(R.id.pr_scroll_ctnr),findViewById(R.id.pr_ctnr));
     		    			
	}
	
	/**
	 * Shorthand for a checkbox with no extra action after the commit.
	 */
	private void checkBoxInit(int id,final String pref, final boolean defaultValue){
		checkBoxInit(id,pref,defaultValue,null);
	}
	/**
	 * Shows the stored value, or the default, and installs a listener that commits the new state
	 * under pref and then calls extra if one was given. Calling it again, as onEWStart does,
	 * reloads the value and replaces the listener.
	 */
	private void checkBoxInit(int id,final String pref, final boolean defaultValue, final OnEWClickListener extra){
        CheckBox enablePlayerChk = (CheckBox) findViewById(id);
        enablePlayerChk.setChecked(settings.getBoolean(pref,defaultValue));
        enablePlayerChk.setOnClickListener(new OnEWClickListener(this){

			@Override
			public void doClick(View v) {
	            SharedPreferences.Editor edit = settings.edit();
		        boolean checked = ((CheckBox)v).isChecked();
		        edit.putBoolean(pref,checked);
		        edit.commit();
		        if (extra!=null){
		        	extra.onClick(v);
		        }    			
			}
        });		
	}
	
	/**
	 * Passed as the extra action for the background-player checkbox, so the bound player refreshes
	 * its widget after player.bg.enabled changes. As a field initializer, it exists before
	 * onEWStart uses it.
	 */
	private OnEWClickListener enableBgExtra = new OnEWClickListener(this){
		@Override
		public void doClick(View v) {
	        if (mpService!=null){
	        	mpService.updateWidget();
	        }
		}    	
    };
	
	
	
	/**
	 * While syncing, the button is disabled and relabelled, and the last-sync line keeps its old
	 * text. When done, the button is re-enabled and the line is rebuilt from sync.last. Example:
	 * with nothing stored, getLong returns -1, and the line shows "Last synced: Never".
	 */
	private void syncingDisp(boolean isSyncing){
		Button syncBut = (Button) findViewById(R.id.pr_sync_now_but);
		TextView syncTxt = (TextView) findViewById(R.id.pr_sync_last_txt);
		long synctime = settings.getLong("sync.last", -1);
		String synchText = "Last synced: ";
		if (synctime>-1){
			synchText += sdf.format(new Date(synctime));
		}else{
			synchText += "Never";
		}
		if (isSyncing){
			syncBut.setText("Synchronising ...");
			syncBut.setEnabled(false);			
		}else{
			syncBut.setText("Sync now");
			syncBut.setEnabled(true);
			syncTxt.setText(synchText);
		}
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
        // Item id 21 is the id that onEWMenuItemSelected matches to open the help dialog.
        menu.add(0, 21, 4, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);        
        return true;
	}
	
	@Override
	protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        // Any other item returns false, leaving it to other handling.
        switch (item.getItemId()) {
                case 21:{
                    helpDialog.showHelp();
                    ret = true;
                }
                break;
        }
        return ret;
	}
	@Override
	protected void onEWPause() {}
	@Override
	protected void onEWRestart() {}
	@Override
	protected void onEWResume() {}
	@Override
	protected void onEWStart() {
        tu.setTitle("Settings");
        tu.onStart();
        // Spinner listeners also fire on setSelection. Restoring the stored value writes the same
        // value back, and for the space spinner the free-space check runs again.
        setMinFSpaceSpinner();
        checkBoxInit(R.id.pr_dl_notif_chk,"dl.notify",true);

        CheckBox spaceUseChk = (CheckBox) findViewById(R.id.pr_space_keep_free_chk);
	    spaceUseChk.setChecked(settings.getBoolean("fspace.useFree",true));
	    setSpaceText();


       	setMaxUpdSpinner();
        CheckBox autoUpdateChk = (CheckBox) findViewById(R.id.pr_updateauto_chk);
        autoUpdateChk.setChecked(settings.getBoolean("upd.auto",false));
        CheckBox autoUpdatePwrChk = (CheckBox) findViewById(R.id.pr_updateauto_pwr_chk);
        autoUpdatePwrChk.setChecked(settings.getBoolean("upd.auto.pwr",true));
        CheckBox autoUpdateWifiChk = (CheckBox) findViewById(R.id.pr_updateauto_wifi_chk);
        autoUpdateWifiChk.setChecked(settings.getBoolean("upd.auto.wifi",true));
        
    	checkBoxInit(R.id.pr_player_bg_enable_chk,"player.bg.enabled", false, enableBgExtra);
        checkBoxInit(R.id.pr_player_prv_hide_chk,"preview.hide", false);
        checkBoxInit(R.id.pr_player_pause_hs_remove,"headset.pause",true);
        checkBoxInit(R.id.pr_player_butrev_chk,"mpbut.revBut",false);
        
        // Once unlocked, both the upgrade title and its section are hidden.
        if (Globals.unlocked){
            TextView upgTitle = (TextView)findViewById(R.id.pr_upgrade_title);
        	upgTitle.setVisibility(View.GONE);
            LinearLayout upgLay = (LinearLayout)findViewById(R.id.pr_upgrade_ctnr);
            upgLay.setVisibility(View.GONE);
        }

        
		// Binds to the update service only while updService is null. cancelUpdateService needs
		// this binding to see an update that is in progress.
		if (updService==null){
			Intent intentBind = new Intent(PreferencesActivity.this, UpdateFeedsService.class);
			bindService(intentBind, updateConnection, 0);
		}        
	}
	/**
	 * Maps the stored int back to a spinner position by comparing its decimal string with each
	 * entry of maxupd_values. Example: stored 20 matches an entry "20" if there is one. With
	 * nothing stored, the default -1 is searched for, and with no match pos stays -1 and is passed
	 * to setSelection as is.
	 */
	private void setMaxUpdSpinner() {
        int pos = -1;
		Spinner maxUpdSpinner = (Spinner) findViewById(R.id.pr_maxupd_sel);
	    String[] stringArrayUpd = getResources().getStringArray(R.array.maxupd_values);
        int updMax = settings.getInt("upd.max",-1);
        for (int i=0;i<stringArrayUpd.length;i++){
	        if (stringArrayUpd[i].equals(""+updMax)){
	        	pos = i;
	        	break;
	        }
	   }
	   maxUpdSpinner.setSelection(pos);
	}
	/**
	 * Same lookup over fspace_mb, searching for 500 when fspace.min was never saved.
	 */
	private void setMinFSpaceSpinner() {
        int pos = -1;
		Spinner minFSpaceSpinner = (Spinner) findViewById(R.id.pr_fspace_sel);
	    String[] stringArrayMb = getResources().getStringArray(R.array.fspace_mb);
        int fspace = settings.getInt("fspace.min",500);
        for (int i=0;i<stringArrayMb.length;i++){
	        if (stringArrayMb[i].equals(""+fspace)){
	        	pos = i;
	        	break;
	        }
	   }
	   minFSpaceSpinner.setSelection(pos);
	}
	@Override
	protected void onEWStop() {
		tu.onStop();
		try{
			unbindService(mConnection);
		}catch (Exception e){}
		try{
			unbindService(updateConnection);
		}catch (Exception e){}
	}
	@Override
	protected void onEWDestroy() {}
	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {}
	
	
	private void setSpaceText(){
	    // Relabels the checkbox itself. It uses the same true default as onEWStart, so the label
	    // and the checked state agree.
	    TextView spaceUseOrFreeTxt = (TextView) findViewById(R.id.pr_space_keep_free_chk);
	    if (settings.getBoolean("fspace.useFree",true)){
	    	spaceUseOrFreeTxt.setText("Space to use");
	    }else{
	    	spaceUseOrFreeTxt.setText("Space to keep free");
	    }		
	}
	
	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	bgl.invokeTransition();
        	ret = true;
        }
        return ret; 
	}
	@Override
	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {}
	
    @Override
	protected Dialog onEWCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        	case DIALOG_DL_OPML:{
    			dialog = new AlertDialog.Builder(PreferencesActivity.this)
    			.setIcon(R.drawable.butt_dl_on_32)
    			.setTitle("Getting started")
    			.setMessage("Do you want to download some OPML files to get started?")
    			.setPositiveButton("Download", new OnEWDialogClickListener(this) {
    				public void doClick(DialogInterface dialog, int whichButton) {
    					DownloadOPMLs dlo = new DownloadOPMLs(PreferencesActivity.this);
    					dlo.downloadOPMLS();
    				}
    			})
    			.setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
    				public void doClick(DialogInterface dialog, int whichButton) {
    				}
    			}).create();     			
        	}break;
        	case 3465438:{
                dialog = ldu.getLoginDialog(id);                         
        	}break;
        	case 3465437:{
                dialog = ldu.getLoginDialog(id);                         
        	}break;
        	case DIALOG_BACKUP:{
                TextView t = new TextView(this);  
                // The view id lets onEWPrepareDialog find this TextView later and refresh its
                // message.
                t.setId(R.id.wel_prefs_txt);
                String s = getBackupTextString(backupText);
            	t.setText(s);
            	AlertDialog d = new AlertDialog.Builder(this)
            		.setTitle("Backup")
            		.setView(t)
            		.setPositiveButton("Backup", new OnEWDialogClickListener(this) {
            			public void doClick(DialogInterface dialog, int whichButton) {
            				BackupRestoreUtil.backup(PreferencesActivity.this);
            			}
            		})
            		.setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
            			public void doClick(DialogInterface dialog, int whichButton) {
            			}
           		}).create();
            	dialog = d;
        	}break;
        	case DIALOG_CLEAN:{
                TextView t = new TextView(this);  
                t.setId(R.id.wel_prefs_desc);
            	t.setText(getCleanTextString(cleanText));
            	AlertDialog d = new AlertDialog.Builder(this)
            		.setTitle("Clean")
            		.setView(t)
            		.setPositiveButton("Clean", new OnEWDialogClickListener(this) {
            			public void doClick(DialogInterface dialog, int whichButton) {
            				BackupRestoreUtil.clean(PreferencesActivity.this);
            			}
            		})
            		.setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
            			public void doClick(DialogInterface dialog, int whichButton) {
            			}
           		}).create();
            	dialog = d;
        	}break;
        	case DIALOG_RESTORE:{
        		AlertDialog d = new AlertDialog.Builder(this)
        			.setTitle("Restore")
        			.setMessage("Do you want to restore from the backup file?")
        			.setPositiveButton("Restore", new OnEWDialogClickListener(this) {
        				public void doClick(DialogInterface dialog, int whichButton) {
        					// Any update that is running is cancelled before the restore starts.
        					cancelUpdateService();
        					BackupRestoreUtil.restore(PreferencesActivity.this);
        				}
        			})
        			.setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
        				public void doClick(DialogInterface dialog, int whichButton) {
        				}
               		}).create();
        	dialog = d;
        	}break;
        }
        return dialog;
    }

    @Override
	protected void onEWPrepareDialog(int id,Dialog dialog) {
      // Runs before every show. The login dialogs are refreshed by the helper, and the backup and
      // clean messages are rebuilt from the current backup-file state.
      switch (id) {
      	case 3465438:{
            ldu.prepLoginDialog(dialog);            
      	}break;
      	case 3465437:{
            ldu.prepLoginDialog(dialog);
        }break;
      	case DIALOG_BACKUP:{
      		TextView t = (TextView)dialog.findViewById(R.id.wel_prefs_txt);
      		String s = getBackupTextString(backupText);
      		t.setText(s);
      	}break;
      	case DIALOG_CLEAN:{
      		TextView t = (TextView)dialog.findViewById(R.id.wel_prefs_desc);
      		t.setText(getCleanTextString(cleanText));
      	}break;
      }    	
    }
    /**
     * Adds a note when a backup file is already present. The clean text does the opposite and
     * warns when none exists.
     */
    private String getBackupTextString(String s){
    	if (BackupRestoreUtil.checkForBackupFile()){
    		s += "\n\nNOTE: Backup file already exists..";
    	}
    	return s;
    }
    private String getCleanTextString(String s){
    	if (!BackupRestoreUtil.checkForBackupFile()){
    		s += "\n\nNOTE: Backup file DOES NOT exist..";
    	}
    	return s;
    }
    
	/**
	 * Takes the player service from its binder. The cast requires the bound service to return a
	 * MediaPlayerService.MediaBinder.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	mpService = ((MediaPlayerService.MediaBinder)service).getService();
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    	// This is called when the connection with the service has been
	    	// unexpectedly disconnected -- that is, its process crashed.
	    	mpService = null;
	    }
	}; 	
	
	
	/**
	 * Takes the update service from its binder. The cast requires an
	 * UpdateFeedsService.UpdateFeedsBinder.
	 */
	private ServiceConnection updateConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	updService = ((UpdateFeedsService.UpdateFeedsBinder)service).getService();
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    	// This is called when the connection with the service has been
	    	// unexpectedly disconnected -- that is, its process crashed.
	    	updService = null;
	    }
	}; 	
	
	/**
	 * A general form of the spinner setup in onEWCreate. Labels come from textsArray, and the
	 * stored ints come from the parallel valuesArray under prefid. The spinner is then moved to
	 * the entry matching the stored value, or prefDefault if nothing is stored.
	 */
	private void setupSpinner(int spinnerid, int textsArray, int valuesArray, final String prefid, int prefDefault){
        // Final copies let the anonymous listener below capture the ids.
        final int spinnerid1 = spinnerid;
        final int textsArray1 = textsArray;
        final int valuesArray1 = valuesArray;
		// set up the spinner and store the selected value in prefid
        Spinner updMaxSpinner = (Spinner) findViewById(spinnerid1);
        ArrayAdapter<CharSequence> umadapter = ArrayAdapter.createFromResource(this, textsArray1, android.R.layout.simple_spinner_item);
        umadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        updMaxSpinner.setAdapter(umadapter);
        updMaxSpinner.setOnItemSelectedListener(new OnEWItemSelectedListener(this){
           public void doItemSelected(AdapterView<?> arg0,View arg1, int pos, long arg3) {
               Spinner updMaxSpinner = (Spinner) findViewById(spinnerid1);
               String[] stringArrayUpdMax = getResources().getStringArray(valuesArray1);
               int selectedItemPosition = updMaxSpinner.getSelectedItemPosition();
               if (selectedItemPosition>=0){
                   int sizeSelected = Integer.parseInt(stringArrayUpdMax[selectedItemPosition]);
                   SharedPreferences.Editor editor = settings.edit(); 
                   editor.putInt(prefid,sizeSelected);
                   editor.commit();
               }
           }
           public void doNothingSelected(AdapterView<?> arg0) {}
       });  
        
        int pos = -1;
        String[] stringArrayUpd = getResources().getStringArray(valuesArray1);
        int updMax = settings.getInt(prefid,prefDefault);
        for (int i=0;i<stringArrayUpd.length;i++){
	        if (stringArrayUpd[i].equals(""+updMax)){
	        	pos = i;
	        	break;
	        }
	   }
	   updMaxSpinner.setSelection(pos);
	}
	
	/**
	 * Sends the cancel action to the update service only when it is bound and its currentFeed is
	 * non-null; otherwise it does nothing and shows no toast.
	 */
	private void cancelUpdateService(){
		if (updService!=null){
			if (updService.currentFeed!=null){
				Intent intent = new Intent(this,UpdateFeedsService.class);
				intent.setAction("com.mypod.intent.INTENT_CANCEL_UPDATE");
				startService(intent);
				Toast.makeText(this, "Updating feeds cancelled",500).show();
			}
		}
	}
	
	
	
}

/*
 * Opens a media URI handed in by a VIEW intent and decides how to play it. setupFile builds a
 * FileDb record for the URI and merges it with any stored copy. It keeps the record in
 * selectedFile and the scheme test in local; every dialog and the subclass hooks playFile and
 * startPlaying read both fields afterwards. The dialogs chain through showDialog: audio/video
 * leads to stream/download, download opens the options, and the title editor returns to the
 * options. onEWCreate starts MediaPlayerService and loads settings, which the options dialog
 * needs; mConnection fills mpService once a subclass binds.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.FileDbUtil;
import net.zenlavio.mypod.util.MimeTypeUtil;
import net.zenlavio.mypod.util.UIUtil;

import org.zalneno.mypod.R;

public abstract class LaunchActivity extends AbstractEWActivity {

	/**
	 * Set by mConnection when the binding delivers MediaPlayerService and cleared on disconnect;
	 * it stays null until then, so code reading it must allow for no service.
	 */
	protected MediaPlayerService mpService;
	/**
	 * True when the intent URI has the file scheme. It decides whether the file plays at once or
	 * the user is offered stream or download, and whether selectedFile.path is filled.
	 */
	protected boolean local;
	/**
	 * Built by setupFile and possibly swapped for the stored record; the dialogs edit its title
	 * and flags in place before it is handed to playback or download.
	 */
	protected FileDb selectedFile;
	
	/**
	 * Player choice made in the foreground/background dialog; it stays true when that dialog is
	 * not shown.
	 */
	boolean fg = true;
	
	//dialogues
	protected static final int DIALOG_SELECT_DOWN_STREAM = 3;
	protected static final int DIALOG_SELECT_DL_OPTS = 5;
	protected static final int DIALOG_SELECT_DL_EDITTITLE = 6;
	/**
	 * Ids passed to showDialog and matched in onEWCreateDialog and onEWPrepareDialog, so each must
	 * stay distinct.
	 */
	protected static final int DIALOG_SELECT_FG_BG = 10;
	protected static final int DIALOG_SELECT_AV = 11;
	
	/**
	 * Holds the download defaults dl.power and dl.wifi; the options dialog shows them and writes
	 * them back.
	 */
	SharedPreferences settings;

	@Override
	protected void onEWCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		// Started, not only bound: the subclasses bind with flag 0, which does not create the
		// service, so this call is what brings it up.
		startService(new Intent(this, MediaPlayerService.class));
	}
	
	@Override
	protected void onEWStart() {
	}

	@Override
	protected void onEWRestart() {
	}

	@Override
	protected void onEWPause() {
	}

	@Override
	protected void onEWResume() {
	}

	@Override
	protected void onEWStop() {
		// Only unbinds once a connection has delivered the service; any exception from
		// unbindService is ignored so that stopping never fails here.
		if (mpService != null)
		{
			try  { 
				unbindService(mConnection);
			}catch (Exception ex) {}
		}
	}

	@Override
	protected void onEWDestroy() {
	}

    protected ServiceConnection mConnection = new ServiceConnection() {
        
    	
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is MediaPlayerService's own MediaBinder.
            mpService = ((MediaPlayerService.MediaBinder)service).getService();
        }
        
        public void onServiceDisconnected(ComponentName className) {
            mpService = null;
           
        }
    };

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	@Override
	protected Dialog onEWCreateDialog(int id) {
		// Stays null for ids not handled below, and that null is returned.
		Dialog dialog = null;		

		LayoutInflater factory; 

		final View textEntryView ;
		final View teView;

		switch (id) {
		// Returned directly; both buttons record fg and then call the subclass startPlaying.
		case DIALOG_SELECT_FG_BG:
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.butt_fg_32)
			.setTitle("Select player")
			.setMessage("Play in foreround or background?")
			.setPositiveButton("Foreground", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					fg=true;
					startPlaying();
				}
			})
			.setNegativeButton("Background", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					fg=false;
					startPlaying();
				}
			})
			.create();
		case DIALOG_SELECT_DOWN_STREAM:
			TextView txt = new TextView(this);
			txt.setText("Do you want to stream or download the media file " + selectedFile.title + "?");
			// The id lets onEWPrepareDialog find this label and refresh the title each time the
			// cached dialog is shown again.
			txt.setId(R.id.dp_title_lbl);
			dialog =  new AlertDialog.Builder(this)
			.setTitle("Select stream or download")
			.setView(txt)
			.setPositiveButton("Stream", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					playFile();
				}
			})
			.setNegativeButton("Download", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					showDialog(DIALOG_SELECT_DL_OPTS);
				}
			})
			.create();
			break;
		case DIALOG_SELECT_DL_OPTS:
				// The dialog is built once and then cached, so onEWPrepareDialog repeats this
				// seeding from settings and selectedFile whenever it reappears.
				factory = LayoutInflater.from(this);
				textEntryView = factory.inflate(
						R.layout.download_popup, null);
				CheckBox pwrChk = (CheckBox) textEntryView.findViewById(R.id.dp_opt_pwr_chk);
				CheckBox wifiChk = (CheckBox) textEntryView.findViewById(R.id.dp_opt_wifi_chk);
				pwrChk.setChecked(settings.getBoolean("dl.power", false));
				wifiChk.setChecked(settings.getBoolean("dl.wifi", false));
				EditText titleEdit = (EditText) textEntryView.findViewById(R.id.dp_title_edit);
				titleEdit.setText(selectedFile.title);
				// Not focusable, so a tap opens the separate edit-title dialog instead of typing
				// in place.
				titleEdit.setFocusable(false);
				titleEdit.setOnClickListener(new OnEWClickListener(this){
					public void doClick(View v)
					{
						showDialog(DIALOG_SELECT_DL_EDITTITLE);
							
					}
				});
				
				TextView fileText = (TextView) textEntryView.findViewById(R.id.dp_filename_view);
				if (selectedFile.name == null || "".equals(selectedFile.name))
				{
					Uri uri = Uri.parse(selectedFile.remoteUrl);
				    fileText.setText(uri.getLastPathSegment());
				}
				else
				{
					fileText.setText(selectedFile.name);
				}
				
				updateIcons(textEntryView.findViewById(R.id.dp_fctnr));
				
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.butt_dl_off_32)
				.setTitle("Download options ...")
				.setView(textEntryView)
				.setPositiveButton("Download", 
						new OnEWDialogClickListener(this) {
							public void doClick(DialogInterface dialog, int whichButton) {
								// The views are looked up again through the captured textEntryView
								// so the click reads their current state.
								CheckBox pwrChk = (CheckBox) textEntryView.findViewById(R.id.dp_opt_pwr_chk);
								CheckBox wifiChk = (CheckBox) textEntryView.findViewById(R.id.dp_opt_wifi_chk);
		
								// The checkbox state is saved as the new defaults first, then
								// copied into the file's power and wifi flags.
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("dl.power", pwrChk.isChecked());
								editor.putBoolean("dl.wifi", wifiChk.isChecked());
								editor.commit();
								EditText titleEdit = (EditText) textEntryView.findViewById(R.id.dp_title_edit);
								selectedFile.title = titleEdit.getText().toString();
								selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_POWER,pwrChk.isChecked()));
								selectedFile.setFlag(new FlagValue(FileDb.FLAG_MASK_DL_WIFI,wifiChk.isChecked()));
								// startDownload queues the file with DownloadService; the activity
								// then finishes because nothing is played.
								startDownload(selectedFile);
								finish();
								}
				})
				.create();						
					
				break;
			
			case DIALOG_SELECT_DL_EDITTITLE:
				
				EditText titleEditBox = new EditText(this);
				// Same id as the field in download_popup, so both this dialog and
				// onEWPrepareDialog can look the editor up.
				titleEditBox.setId(R.id.dp_title_edit);
				titleEditBox.setText(selectedFile.title);
				UIUtil.showKeyboard(this, titleEditBox);

				teView = titleEditBox;
				
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.butt_dl_off_32)
				.setTitle("Edit title ...")
				.setView(teView)
				.setPositiveButton("OK", 
						new OnEWDialogClickListener(this) {
							public void doClick(DialogInterface dialog, int whichButton) {
								EditText titleEdit = (EditText) teView.findViewById(R.id.dp_title_edit);
								// The edited title is stored on selectedFile; reopening the
								// options dialog runs its prepare step, which copies that title
								// back into its field.
								selectedFile.title = titleEdit.getText().toString();
								showDialog(DIALOG_SELECT_DL_OPTS);
								UIUtil.hideKeyboard(LaunchActivity.this, titleEdit);
								
								}
				})
				.create();
				break;
				
		case DIALOG_SELECT_AV:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Select Audio/Video")
			.setMessage("Play as ?")
			.setPositiveButton("Audio", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					// Audio: local files play at once, remote ones go on to the stream/download
					// choice.
					if (local)
					{
						playFile();
					}
					else
					{
						showDialog(DIALOG_SELECT_DOWN_STREAM);
					}
				}
			})
			.setNegativeButton("Video", new OnEWDialogClickListener(this) {
				public void doClick(DialogInterface dialog, int whichButton) {
					// Video: the same data and action go to LaunchVideoActivity, which runs
					// setupFile again with video columns.
					Intent i = new Intent(LaunchActivity.this, LaunchVideoActivity.class);
					i.setData(getIntent().getData());
					i.setAction(getIntent().getAction());
					startActivity(i);
				}
			})
			.create();
		}
		return dialog;
	}

	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
		// Cached dialogs keep their old contents, so each one is refreshed here from the current
		// selectedFile and settings before it is shown.
		if (id == DIALOG_SELECT_DL_OPTS)
		{
			CheckBox pwrChk = (CheckBox) dialog.findViewById(R.id.dp_opt_pwr_chk);
			CheckBox wifiChk = (CheckBox) dialog.findViewById(R.id.dp_opt_wifi_chk);
			pwrChk.setChecked(settings.getBoolean("dl.power", false));
			wifiChk.setChecked(settings.getBoolean("dl.wifi", false));
			EditText titleEdit = (EditText) dialog.findViewById(R.id.dp_title_edit);
			titleEdit.setText(selectedFile.title);
			
			TextView fileText = (TextView) dialog.findViewById(R.id.dp_filename_view);
			if (selectedFile.name == null || "".equals(selectedFile.name))
			{
				Uri uri = Uri.parse(selectedFile.remoteUrl);
				Log.i("MyPOD","popup:"+ uri.getLastPathSegment()); 
			    fileText.setText(uri.getLastPathSegment());
			}
			else
			{
			    fileText.setText(selectedFile.name);
			}
			
			updateIcons(dialog.findViewById(R.id.dp_fctnr));
			
			UIUtil.delHideKeyboardSearch(null,dialog,R.id.dp_title_edit);
		}
		else if (id == DIALOG_SELECT_DOWN_STREAM)
		{
			TextView txt;
			txt = (TextView) dialog.findViewById(R.id.dp_title_lbl);
			txt.setText("Do you want to stream or download the media file " + selectedFile.title + "?");

		}
		else if (id == DIALOG_SELECT_DL_EDITTITLE)
		{
			EditText titleEditBox;
			
			titleEditBox = (EditText) dialog.findViewById(R.id.dp_title_edit);
			titleEditBox.setText(selectedFile.title);
		}
		
		
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		// No options menu, keys or results are handled here; returning false leaves them to
		// default handling.
		return false;
	}

	@Override
	protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	/**
	 * The projection must have at least three columns: index 2 and index 1 are joined into the
	 * title, so the audio subclass's _ID, ARTIST, TITLE gives "TITLE - ARTIST". The video flag
	 * picks the MediaStore video or audio table.
	 */
	protected void setupFile(String[] projection, Boolean video)
	{
		Intent startingIntent = getIntent();
		
		// Figure out what to do based on the intent type
        if (Intent.ACTION_VIEW.equals(startingIntent.getAction())) {

            	Uri uri = startingIntent.getData();

            	// Only file: URIs count as local.
            	local = uri.getScheme().equals("file"); 
            	FileDb selFile = new FileDb();
            	
            	if (local)
            	{
            		
            		Log.d("MyPOD",uri.getPath());
            		File f = new File(uri.getPath());
					Uri extermalUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : 
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					
            		StringBuilder builder = new StringBuilder();
            		// Builds the selection _display_name == 'name' with single quotes doubled; for
            		// example, Bob's.mp3 becomes 'Bob''s.mp3'.
            		builder.append("_display_name").append(" == ").append("'").append(f.getName().replaceAll("'", "''")).append("'");
            		Cursor c = getContentResolver().query(extermalUri, projection, builder.toString(), null, null);
            		if (c != null)
            		{
	            		// Only the first matching row is used; with no match the title stays null.
	            		if (c.moveToNext())
	            		{
	            			selFile.title = c.getString(2)+" - "+c.getString(1);
	            		}
	            		c.close();
            		}
            		
            	}
            	else
            	{
            		if (uri.getPath().lastIndexOf("/") > -1)
            		{
                		selFile.title = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1) +" from "+uri.getHost();
            		}
            		else
            		{
                		selFile.title = "File from: " + uri.getHost()+ " - " + uri.getPath();
            		}
            	}
            	
				String u = uri.toString();
				// The format is looked up from the URL and, failing that, from the intent MIME
				// type. Index 1 becomes the stored type, and "av" at index 2 triggers the
				// audio/video choice.
				String[] format = MimeTypeUtil.getFormat(u);
				String type = startingIntent.getType();
				if (format == null)
				{
					format = MimeTypeUtil.getFormatMime(type);
				}
					
				selFile.remoteUrl = u;
				selFile.name = FeedDbUtil.getFileName(u);
				selFile.path = local ? uri.getPath() : null;
				selFile.type = (format != null) ? format[1] : type;
				selFile.size = -1;
				// A size of -1 and feedId -2 mark an unknown size and no feed; -2 matches the
				// placeholder feed id that startDownload uses.
				selFile.feedId = -2;
				selectedFile = selFile;
				
				//see if this exists already
				FeedsDbAdapter mdb = new FeedsDbAdapter(this);
				try
				{
					mdb.open();
					// A stored record replaces the new one so its id and flags, shown by
					// updateIcons, carry over. The record is saved either way; errors are ignored
					// and the adapter is closed in finally.
					FileDb existingFile = mdb.checkFilePresent(selectedFile);
					if (existingFile != null)
					{
						selectedFile = existingFile;
					}
					
					mdb.createOrUpdateFile(selectedFile);
				}
				catch (Exception e)
				{}
				finally
				{
					mdb.close();
				}
				
        	// Only the audio activity offers the audio/video choice, and only when the format is
        	// known and marked "av".
        	if (format != null && this instanceof LaunchAudioActivity && "av".equals(format[2])) 
             	showDialog(DIALOG_SELECT_AV);
        	else if (local)
        		playFile();
        	else
        	{
        		showDialog(DIALOG_SELECT_DOWN_STREAM);
        	}
        	
        }
        else
        {
        	// Intents other than VIEW are refused and the activity closes.
        	Toast.makeText(this, "Cannot handle this type of acion - sorry", 500).show();
        	finish();
        }
	}
	
	/**
	 * Attaches the file to its feed, or to an in-memory "No Feed" placeholder with id -2 whose
	 * title is copied onto the file. FileDbUtil then sets path and name using the open adapter.
	 * The file is flagged queued and sent to DownloadService as a parcel. Errors are ignored, and
	 * the adapter always closes.
	 */
	private void startDownload(FileDb filedb)
	{
		//check if the feed exists. if not create a default one.
		FeedsDbAdapter mDbHelper = new FeedsDbAdapter(this);
		try {
			mDbHelper.open();
		
			FeedDb feedDB = mDbHelper.fetchFeed(filedb.feedId);
			if (feedDB == null)
			{
				feedDB = new FeedDb();
				feedDB.id=-2;
				feedDB.title = "No Feed";
			}
			Intent itemintent = new Intent(this, DownloadService.class);
			itemintent.setAction("com.mypod.intent.DOWNLOADFILE");
			Bundle b = new Bundle();
			FeedDbUtil fdbu = new FeedDbUtil();
			if (feedDB != null)
			{
				filedb.feedId = feedDB.id;
			}
			if (feedDB != null && feedDB.id == -2)
			{
				filedb.setFeedTitle(feedDB.title);
			}
			FileDbUtil fdb = new FileDbUtil();
			fdb.setFilePathAndName(filedb, mDbHelper);
			filedb.setFlag(new FlagValue(FileDb.FLAG_MASK_QUEUED,true));
			b.putParcelable("file", filedb);
			itemintent.putExtra("com.mypod.intent.DOWNLOADFILE", b);
			this.startService(itemintent);
			Toast.makeText(this, "Added download: " + filedb.title + "(" + filedb.name + ")", 0).show();
		}
		catch (Exception e)
		{
			;
		}
		finally
		{
			mDbHelper.close();
		}
	}
	
	
	/**
	 * An id above zero means a stored record: the icon row is shown, with one icon for each status
	 * flag that is set. A new record hides the row and is labelled New URL.
	 */
	private void updateIcons(View textEntryView)
	{
		LinearLayout dpIcons = (LinearLayout) textEntryView.findViewById(R.id.dp_icons);
		TextView dpNewTxt = (TextView) textEntryView.findViewById(R.id.dp_new_text);
		if (selectedFile.id > 0)
		{
			dpIcons.setVisibility(LinearLayout.VISIBLE);
			dpNewTxt.setText("Existing URL");
			
				ImageView dlIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_dl);
				dlIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DOWNLOADED) ? 
						ImageView.VISIBLE : ImageView.GONE);
				ImageView plIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_pl);
				plIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_LISTENED) ? 
						ImageView.VISIBLE : ImageView.GONE);	
				ImageView qIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_q);
				qIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_QUEUED)
						? ImageView.VISIBLE : ImageView.GONE);	
				ImageView errIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_err);
				errIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DL_ERROR) ? 
						ImageView.VISIBLE : ImageView.GONE);		
				ImageView perrIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_pl_err);
				perrIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PLAY_ERROR) ? 
						ImageView.VISIBLE : ImageView.GONE);	
				ImageView delIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_del);
				delIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_DELETED) ? 
							ImageView.VISIBLE : ImageView.GONE);	
				ImageView keepIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_keep);
				keepIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_KEEP) ? 
						ImageView.VISIBLE : ImageView.GONE);	
				ImageView dlautoIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_dl_auto);
				dlautoIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_AUTODOWNLOADED) ? 
						ImageView.VISIBLE : ImageView.GONE);	
				ImageView dlpausedIcon = (ImageView)dpIcons.findViewById(R.id.dp_icn_dl_paused);
				dlpausedIcon.setVisibility(selectedFile.getFlag(FileDb.FLAG_MASK_PARTAILLYDOWNLOADED) ?
						ImageView.VISIBLE : ImageView.GONE);	
		}
		else
		{
			dpIcons.setVisibility(LinearLayout.GONE);
			dpNewTxt.setText("New URL");
		}
	}

	public abstract void playFile();
	
	public abstract void startPlaying();

}

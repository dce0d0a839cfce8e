/*
 * Hosts the media player screen: a foreground player, an optional background player on the second
 * page of a flipper, and details of the feed behind the foreground file. Creation starts
 * MediaPlayerService and binds to it. When the connection arrives, both MediaPlayerViewObject
 * instances are attached to the service's player beans, and a playlist listener keeps the feed
 * details current. While the screen is started, a Timer ticks once a second: it runs updateInfo on
 * the timer thread, then updateUI on the UI thread. Start and resume create the timer, pause and
 * stop cancel it, and stop also unbinds; the last page shown and whether the background player is
 * enabled are kept in shared preferences.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.util.Timer;
import java.util.TimerTask;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.view.MediaPlayerViewObject;

import org.zalneno.mypod.R;

public class MediaPlayerActivity extends AbstractEWActivity
{
    /**
     * Dialog ids for choosing a skip time. onEWCreateDialog maps each id to a title, an icon and
     * the view object whose skip index the chosen row sets: FG is the foreground view object, BG
     * the background one.
     */
    public static final int DIALOG_SKIPF_TIME_FG = 1;
    public static final int DIALOG_SKIPF_TIME_BG = 2;
    public static final int DIALOG_SKIPB_TIME_FG = 3;
    public static final int DIALOG_SKIPB_TIME_BG = 4;

    BackGestureListener bgl;

    // controls
    MediaPlayerService mpService;
    /**
     * The foreground object is refreshed on every tick; the background one only while flipper page
     * 1 is showing.
     */
    MediaPlayerViewObject mpvoBackground, mpvoForeground;

    // prefs
    SharedPreferences settings;

    // helpers
    KeyUtil ku;
    TitleBarUtil tu;
    HelpDialog helpDialog;
    /**
     * Fires every 1000 ms while the screen is started, and is null after pause or stop; makeTimer
     * cancels any earlier timer, so only one runs at a time.
     */
    Timer uiTimer;
    int flashTimer = 0;
    boolean dontUpdate = false;
    /**
     * Feed id whose record and image setFeedInfo last loaded; starting at -1 means the first file
     * from any feed with another id triggers a load.
     */
    long feedId = -1; // used for caching the details of the feed

    // multi bg player
    ViewFlipper flipper;
    /**
     * Toast text for each flipper page, indexed by getDisplayedChild: 0 is the feed info page, 1
     * the background player page.
     */
    String[] flipTexts = { "Feed info (foreground)", "Background player" };
    String[] flipTextsNoBg = { flipTexts[0] };
    /**
     * Becomes true on the first dobgcheck after the service is connected and is never reset, so
     * the automatic jump to the background page happens at most once per activity instance.
     */
    boolean bgChecked = false;
    AdsDisplayer adsDisplayer = new AdsDisplayer();

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWCreate(android.os.Bundle)
     */
    @Override
    protected void onEWCreate( Bundle savedInstanceState )
    {
        // Builds the screen in code, inflates the flipper layout into it, and starts the service
        // before binding. The bind passes flags 0, which does not create the service, so the
        // startService just before it is what brings the service up. mpService is set later by
        // mConnection, not during this call.
        this.ku = new KeyUtil();
        this.tu = new TitleBarUtil( this );
        this.tu.intitlaise( -1 );
        this.helpDialog = new HelpDialog( this, -1, Globals.HELP_LINK_PLAYER, null );

        // start the service for this activity
        Intent intent = new Intent( this, MediaPlayerService.class );
        this.startService( intent );
        if( this.mpService == null )
        {
            Intent intentBind = new Intent( this, MediaPlayerService.class );
            bindService( intentBind, this.mConnection, 0 );
        }

        // create the players --- experiment with two players

        // layout
        LinearLayout ll = new LinearLayout( this );
        ll.setOrientation( LinearLayout.VERTICAL );
        this.addContentView( ll, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
        this.tu.initComponents();
        this.tu.setButtonOn( 5, true );

        FrameLayout flipperHolder = new FrameLayout( this );
        ll.addView( flipperHolder );
        FrameLayout.inflate( this, R.layout.media_info_layout, flipperHolder );

        LinearLayout bgPlayerCtnr = (LinearLayout) flipperHolder.findViewById( R.id.mpi_bg_player );
        // Created without a player; onServiceConnected attaches the service's background bean with
        // setMediaPlayer.
        this.mpvoBackground = new MediaPlayerViewObject( null, bgPlayerCtnr, false, null, this );

        this.switcherImg = (ImageView) flipperHolder.findViewById( R.id.mpi_butt_flip );

        Animation inAnimation = AnimationUtils.loadAnimation( this, R.anim.slide_in );
        Animation outAnimation = AnimationUtils.loadAnimation( this, R.anim.slide_out );

        this.flipper = (ViewFlipper) flipperHolder.findViewById( R.id.mpi_flipper );
        this.flipper.setInAnimation( inAnimation );
        this.flipper.setOutAnimation( outAnimation );

        // Each tap advances the flipper, toasts the new page's name and stores its index under
        // mp.display, so the next visit reopens the same page. settings is assigned further down,
        // before any tap can reach this listener.
        this.switcherImg.setOnClickListener( new OnEWClickListener( this ) {
            @Override
            public void doClick( View v )
            {
                // Show the next screen...
                MediaPlayerActivity.this.flipper.showNext();
                Toast.makeText( MediaPlayerActivity.this,
                        MediaPlayerActivity.this.flipTexts[MediaPlayerActivity.this.flipper.getDisplayedChild()], 500 )
                        .show();

                // and save it last one shown
                SharedPreferences.Editor edit = MediaPlayerActivity.this.settings.edit();
                edit.putInt( "mp.display", MediaPlayerActivity.this.flipper.getDisplayedChild() );
                edit.commit();
            }
        } );

        // The foreground controls go directly into the outer layout below the flipper holder, so
        // they stay visible whichever page is shown.
        this.mpvoForeground = new MediaPlayerViewObject( null, ll, true, null, this );

        // this will cycle through the screens
        this.bgl = new BackGestureListener( this, ll, ll );

        // Mode 0 is Context.MODE_PRIVATE; this file holds both mp.display and player.bg.enabled.
        this.settings = this.getSharedPreferences( "com.mypod.intent.PREFERENCES", 0 );

        // and load last one displayed
        int displayChild = this.settings.getInt( "mp.display", 0 );
        // onServiceConnected repeats this restore, and enableDisableBgPlayer then forces page 0 if
        // the background player is disabled.
        if( displayChild != this.flipper.getDisplayedChild() )
        {
            this.flipper.setDisplayedChild( displayChild );
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.zenlavio.mypod.AbstractEWActivity#onEWDestroy()
     */
    @Override
    protected void onEWDestroy()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWPause()
     */
    @Override
    protected void onEWPause()
    {
        // stop the task that allows the updating of the players'
        // UI
        if( this.uiTimer != null )
        {
            // cancel stops further UpdateTask runs, purge drops the cancelled task, and nulling
            // the field lets onEWStop skip a second cancel.
            this.uiTimer.cancel();
            this.uiTimer.purge();
            this.uiTimer = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWRestart()
     */
    @Override
    protected void onEWRestart()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWResume()
     */
    @Override
    protected void onEWResume()
    {
        // start the task that allows the updating of the players'
        // UI
        this.makeTimer();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWStart()
     */
    @Override
    protected void onEWStart()
    {
        // set the titlebar text
        this.tu.setTitle( "Media Player" );

        // check for license
        this.ku.checkForUnlockKey( this );

        // set the titlebar icon
        this.tu.setButtonOn( 5, true );
        this.tu.onStart();

        this.adsDisplayer.showAdsIfNessecary( this, R.id.mpi_feed_img, 0, 1 );

        // check for intents
        Intent startingIntent = this.getIntent();
        // A PLAY intent carries the file to play in a bundle, which is forwarded to the service
        // through startService rather than handled here. The activity's intent is then replaced
        // with an INTENT_CONTINUE one, so a later onEWStart, for example after returning from the
        // playlist, does not send the same play request again.
        if( "com.mypod.intent.PLAY".equals( startingIntent.getAction() ) )
        {
            Bundle b = startingIntent.getBundleExtra( "com.mypod.intent.PLAY" );
            if( b != null )
            {
                // set up the new intent ...
                Intent intent = new Intent( this, MediaPlayerService.class );
                intent.putExtra( "com.mypod.intent.PLAY", b );
                this.startService( intent );
            }

            // new intent ...
            Intent i = new Intent();
            i.setAction( "com.mypod.intent.INTENT_CONTINUE" );
            this.setIntent( i );
        }

        // update the file display for the players
        if( this.mpService == null )
        {
            // Binds again when mpService is null. The service reference arrives asynchronously
            // through mConnection on the main thread, so on a fresh bind it is still null for the
            // rest of this call.
            Intent intentBind = new Intent( this, MediaPlayerService.class );
            bindService( intentBind, this.mConnection, 0 );
        }
        if( this.mpvoBackground != null )
        {
            this.mpvoBackground.updateFileDisp();
        }
        if( this.mpvoBackground != null )
        {
            this.mpvoForeground.updateFileDisp();
        }

        // start the timer again
        this.makeTimer();

        // Re-reads player.bg.enabled on every start, so a change made on another screen takes
        // effect when the user returns.
        this.enableDisableBgPlayer();

    }

    private ImageView switcherImg;

    /**
     * When the background player is disabled, hides the page switch button and moves the flipper
     * back to page 0, so page 1 is reachable only while the preference is true.
     */
    private void enableDisableBgPlayer()
    {
        boolean bgEnabled = this.settings.getBoolean( "player.bg.enabled", false );
        this.switcherImg.setVisibility( bgEnabled ? View.VISIBLE : View.GONE );
        if( !bgEnabled && this.flipper.getDisplayedChild() != 0 )
        {
            this.flipper.setDisplayedChild( 0 );
        }
    }

    /**
     * Starts UpdateTask with no initial delay and a 1000 ms period, after cancelling any running
     * timer. Both onEWStart and onEWResume call this method; without the cancel, the second call
     * would leave two timers firing.
     */
    private void makeTimer()
    {
        if( this.uiTimer != null )
        {
            this.uiTimer.cancel();
            this.uiTimer.purge();
        }
        this.uiTimer = new Timer();
        this.uiTimer.scheduleAtFixedRate( new UpdateTask(), 0,
                // frequency of player refresh
                1000 );
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWStop()
     */
    @Override
    protected void onEWStop()
    {
        // stop the task that allows the updating of the players'
        // UI
        if( this.uiTimer != null )
        {
            this.uiTimer.cancel();
            this.uiTimer.purge();
            this.uiTimer = null;
        }

        // unbindService throws IllegalArgumentException when the activity is not bound, for
        // example when the bind never succeeded, so the exception is swallowed.
        try
        {
            unbindService( this.mConnection );
        }
        catch( Exception e )
        {
        }

        this.tu.onStop();
    }

    /*
     * update the display of the players'
     */
    private void updateUI()
    {
        // Runs on the UI thread through UiUpdater, and the updating flag drops a call that arrives
        // while another is in progress. It refreshes the background player only while its page is
        // visible and always refreshes the foreground player. It then updates the feed details and
        // runs the one-off background check.
        if( !this.updating )
        {
            this.updating = true;

            // update the background player screen
            if( this.mpvoBackground != null && this.flipper.getDisplayedChild() == 1 )
            {
                this.mpvoBackground.updateFileDisp();
                this.mpvoBackground.updateUI();
            }

            // update the foreground player screen
            if( this.mpvoForeground != null )
            {
                this.mpvoForeground.updateFileDisp();
                this.mpvoForeground.updateUI();
            }

            this.setFeedInfo(); // should really check if this has changed

            this.dobgcheck();

            this.updating = false;
        }
    }

    /*
     * call updateinfo on the two players likely to be time consuming in
     * background
     */
    private void updateInfo()
    {
        // only do this if we've not been called already ...
        if( !this.updatingInfo )
        {
            // Runs on the Timer thread from UpdateTask, not on the UI thread; updatingInfo skips a
            // call while an earlier one is still running. Background info is fetched only while
            // page 1 is visible.
            this.updatingInfo = true;

            // update only the visible player -- not the other
            if( this.mpvoBackground != null && this.flipper.getDisplayedChild() == 1 )
            {
                this.mpvoBackground.updateInfo();
            }
            if( this.mpvoForeground != null )
            {
                this.mpvoForeground.updateInfo();
            }

            this.updatingInfo = false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.zenlavio.mypod.AbstractEWActivity#onEWMenuItemSelected(int,
     * android.view.MenuItem)
     */
    @Override
    public boolean onEWMenuItemSelected( int featureId, MenuItem item )
    {
        boolean ret = true;
        // Menu ids: 21 opens help; 3 goes to file selection and 8 to the welcome screen, both
        // finishing this screen; 7 opens the playlist with fg true and keeps this screen. Any
        // other id goes to the standard handler.
        switch( item.getItemId() )
        {
        case ( 21 ):

            this.helpDialog.showHelp();
            break;
        case ( 3 ):
            Intent itemintent = new Intent( this, SelectFileActivity.class );
            this.startActivity( itemintent );
            this.finish();
            break;
        case ( 7 ):
            this.showPlayList( true );
            break;
        case ( 8 ):
            itemintent = new Intent( this, WelcomeActivity.class );
            this.startActivity( itemintent );
            this.finish();
            break;
        default:
            ret = super.onMenuItemSelected( featureId, item );
            break;
        }
        return ret;
    }

    /*
     * show the playlist screen
     */
    public void showPlayList( boolean fg )
    {
        // Passes fg as the showFg extra; this activity stays on the back stack underneath.
        Intent itemintent = new Intent( this, PlayListActivity.class );
        itemintent.putExtra( "showFg", fg );
        this.startActivity( itemintent );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.zenlavio.mypod.AbstractEWActivity#onEWCreateDialog(int)
     */
    @Override
    protected Dialog onEWCreateDialog( int id )
    {
        // Returns null for any id other than the four skip dialogs. The title and icon start as
        // forward and FG, and the switch changes them: DIALOG_SKIPB_TIME_BG (4) gives the title
        // "Set BG skip back time" with the skip-back icon.
        AlertDialog alertDialog = null;
        if( id == DIALOG_SKIPF_TIME_FG || id == DIALOG_SKIPF_TIME_BG || id == DIALOG_SKIPB_TIME_FG
                || id == DIALOG_SKIPB_TIME_BG )
        {
            int icon = R.drawable.butt_skipf_on;
            String title = "FG skip fwd";
            switch( id )
            {
            case ( DIALOG_SKIPF_TIME_BG ):
                title = "BG skip fwd";
            break;
            case ( DIALOG_SKIPB_TIME_BG ):
                title = "BG skip back";
                icon = R.drawable.butt_skipb_on;

            break;
            case ( DIALOG_SKIPB_TIME_FG ):
                title = "FG skip back";
                icon = R.drawable.butt_skipb_on;

            break;
            }

            // Rows come from R.array.skip_times_texts, and the tapped row's index is passed
            // unchanged as the skip index. The nested conditional picks the listener by dialog id,
            // and its last branch covers DIALOG_SKIPB_TIME_BG.
            alertDialog = new AlertDialog.Builder( this ).setTitle( "Set " + title + " time" ).setIcon( icon )
                    .setItems( R.array.skip_times_texts,
                            (id == DIALOG_SKIPF_TIME_FG ? new OnEWDialogClickListener( this ) {
                                // click listener for skip forward
                                // FG
                                @Override
                                public void doClick( DialogInterface dialog, int whichButton )
                                {
                                    MediaPlayerActivity.this.mpvoForeground.mpb.setSkipfIndex( whichButton );
                                }
                            } : id == DIALOG_SKIPB_TIME_FG ? new OnEWDialogClickListener( this ) {
                                // click listener for skip back
                                // FG
                                @Override
                                public void doClick( DialogInterface dialog, int whichButton )
                                {
                                    MediaPlayerActivity.this.mpvoForeground.setSkipbIndex( whichButton );
                                }
                            } : id == DIALOG_SKIPF_TIME_BG ? new OnEWDialogClickListener( this ) {
                                // click listener for skip forward
                                // BG
                                @Override
                                public void doClick( DialogInterface dialog, int whichButton )
                                {
                                    MediaPlayerActivity.this.mpvoBackground.setSkipfIndex( whichButton );

                                }
                            } : new OnEWDialogClickListener( this ) {
                                // click listener for skip back
                                // BG
                                @Override
                                public void doClick( DialogInterface dialog, int whichButton )
                                {
                                    MediaPlayerActivity.this.mpvoBackground.setSkipbIndex( whichButton );

                                }
                            }) ).create();
        }
        return alertDialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onEWActivityResult( int requestCode, int resultCode, Intent data )
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWPrepareDialog(int,
     * android.app.Dialog)
     */
    @Override
    protected void onEWPrepareDialog( int id, Dialog dialog )
    {
    }

    /*
     * timer task
     */
    private class UpdateTask extends TimerTask
    {
        /**
         * One UiUpdater is created per task and posted again on every tick. run executes on the
         * Timer thread: the info refresh runs there, then the view refresh is posted to the UI
         * thread, because views may only be changed from that thread.
         */
        UiUpdater ui = new UiUpdater( MediaPlayerActivity.this );

        @Override
        public void run()
        {
            MediaPlayerActivity.this.updateInfo();
            MediaPlayerActivity.this.runOnUiThread( this.ui );
        }
    }

    /*
     * runnable updater
     */
    class UiUpdater extends EWRunnable
    {
        public UiUpdater( Context c )
        {
            super( c );
        }

        public void doEWrun()
        {
            MediaPlayerActivity.this.updateUI();
        }
    }

    /**
     * Adds only the help item, id 21, which onEWMenuItemSelected handles.
     */
    @Override
    public boolean onEWCreateOptionsMenu( Menu menu )
    {
        // set titles and add to the menu
        menu.add( 0, 21, 4, R.string.menu_help ).setIcon( R.drawable.butt_help_off_32 );
        return true;
    }

    @Override
    protected void onEWPostCreate( Bundle savedInstanceState )
    {
    }

    @Override
    public boolean onEWKeyDown( int keyCode, KeyEvent event )
    {
        boolean ret = false;

        // The back key is consumed and passed to invokeTransition instead of closing the screen;
        // other keys return false.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            this.bgl.invokeTransition();
            ret = true;
        }
        return ret;
    }

    /*
     * check the BG player is playing, this will assumes the FG is and it's safe
     * to turn on the BG
     */
    private void dobgcheck()
    {
        // Shows the background page when the service's background bean has a file and the
        // background player is enabled. bgChecked turns true as soon as a service is present, so
        // this runs only on the first update after connection, and the user can flip away without
        // being pulled back.
        if( !this.bgChecked && this.mpService != null && this.mpService.mBGPlayerBean.file != null && this.settings.getBoolean( "player.bg.enabled", false ) )
        {
            this.flipper.setDisplayedChild( 1 );
        }
        if( this.mpService != null )
        {
            this.bgChecked = true;
        }
    }

    /*
     * set the feeds details on the bottom screen
     */
    public void setFeedInfo()
    {
        // Called on every UI tick and from the playlist listener. The file title is refreshed on
        // every call, but the feed record and images are read only when the foreground file's feed
        // id differs from the cached feedId. For example, two files from feed 12 in a row load the
        // image once, and a file from feed 15 loads it again.
        if( this.mpService != null )
        {

            FileDb file = this.mpService.mFGPlayerBean.file;
            // the file title is shown for every file, even within the same feed
            if( file != null )
            {
                TextView fileTxt = (TextView) this.flipper.findViewById( R.id.mpi_file_txt );
                fileTxt.setText( file.getTitle() );
            }
            // check if the file has changed
            if( file != null && file.feedId != this.feedId )
            {
                FeedDb feed = null;

                // save the feed id
                this.feedId = file.feedId;

                // get the feed info
                FeedsDbAdapter mDbHelper = new FeedsDbAdapter( this );
                try
                {
                    mDbHelper.open();
                    feed = mDbHelper.fetchFeed( file.feedId );
                }
                catch( Exception e )
                {
                    Log.d( "MyPOD", "get feed info db ex", e );
                }
                finally
                {
                    // Runs whether open or fetchFeed succeeded or threw.
                    mDbHelper.close();
                }

                //feeds imgs
                ImageView feedImg = (ImageView) this.flipper.findViewById( R.id.mpi_fi_img );
                ImageView feedWImg = (ImageView) this.flipper.findViewById( R.id.mpi_fi_webimg );

                if( feed != null )
                {
                    FeedDbUtil fu = new FeedDbUtil();
                    Drawable theImg = null;
                    Drawable webImg = null;

                    // Non-html feeds use their cached image resized to 280x200 as the main
                    // picture. Html feeds use the world icon, plus their cached image at 40x40 in
                    // the small view, which is hidden when no cached image exists.
                    if( !feed.type.equals( "html" ) )
                    {
                        Drawable resizeImage = fu.getCachedFeedImage( feed, "resizedBig.png", 280, 200 );
                        if( resizeImage != null )
                        {
                            theImg = resizeImage;
                        }
                    }
                    else
                    {
                        Drawable resizeImage = fu.getCachedFeedImage( feed, "resizedBig.png", 40, 40 );
                        theImg = this.getResources().getDrawable( R.drawable.world_128 );
                        if( resizeImage != null )
                        {
                            webImg = resizeImage;
                        }
                    }
                    if( theImg != null )
                    {
                        feedImg.setImageDrawable( theImg );
                    }
                    else
                    {
                        // Fallback used when a non-html feed has no cached image.
                        feedImg.setImageResource( fu.getDefaultImage( feed, this, 128 ) );
                    }
                    if( webImg != null )
                    {
                        feedWImg.setImageDrawable( webImg );
                        feedWImg.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        feedWImg.setVisibility( View.GONE );
                    }

                }
            }
        }
    }

    /*
     * below is a list of connection objects for the activity and the service
     */
    private boolean updating = false;
    private boolean updatingInfo = false;
    /**
     * Called on the main thread when binding completes. It attaches each view object to the
     * matching player bean and registers a listener that refreshes the feed details when the
     * foreground playlist changes; if that refresh throws, the listener removes itself. Page
     * restore and the background setting are applied again here. A NullPointerException during
     * setup is reported with a toast and a log entry instead of ending the activity.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            /* this gets called when service is connected */
            MediaPlayerActivity.this.mpService = ( (MediaPlayerService.MediaBinder) service ).getService();
            try
            {
                // get the serice to set the media players'

                // has to be forground !
                MediaPlayerActivity.this.mpvoBackground.setMediaPlayer( MediaPlayerActivity.this.mpService.mBGPlayerBean, MediaPlayerActivity.this.mpService );
                MediaPlayerActivity.this.mpvoForeground.setMediaPlayer( MediaPlayerActivity.this.mpService.mFGPlayerBean, MediaPlayerActivity.this.mpService );

                MediaPlayerActivity.this.mpService.onPlayListChangeListener = new MediaPlayerService.OnPlayListChangeListener() {
                    @Override
                    public void onChange( MediaPlayerService.PlayList p, boolean fg )
                    {
                        if( MediaPlayerActivity.this.mpService != null && fg )
                        {
                            try
                            {
                                MediaPlayerActivity.this.setFeedInfo();
                            }
                            catch( Exception e )
                            {
                                MediaPlayerActivity.this.mpService.onPlayListChangeListener = null;
                            }
                        }
                    }
                };

                int displayChild = MediaPlayerActivity.this.settings.getInt( "mp.display", 0 );
                if( displayChild != MediaPlayerActivity.this.flipper.getDisplayedChild() )
                {
                    MediaPlayerActivity.this.flipper.setDisplayedChild( displayChild );
                }
                MediaPlayerActivity.this.enableDisableBgPlayer();

            }
            catch( NullPointerException e )
            {
                Toast.makeText( MediaPlayerActivity.this,
                        "error connecting to service ... please exit screen and re-enter", 500 ).show();
                Log.d( "MyPOD", "error connecting to service ...", e );
            }
        }

        // Clearing mpService makes the update methods skip service-dependent work, and lets
        // onEWStart bind again.
        public void onServiceDisconnected( ComponentName className )
        {
            /*
             * This is called when the connection with the service has been
             * unexpectedly disconnected -- that is, its process crashed.
             * Because it is running in our same process, we should never see
             * this happen.
             */
            MediaPlayerActivity.this.mpService = null;
        }
    };

}

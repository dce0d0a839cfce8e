/*
 * Plays a video full screen in a VideoView, started from a VIEW intent. When the intent's PLAY
 * bundle carries a FileDb record, playback resumes from that record's saved position and progress
 * is written back to the database. onEWCreate sets up the view with completion, error and prepared
 * listeners, onEWStart supplies the URI and starts playback, and onPrepared sizes the view and
 * seeks. The position is saved when the video ends or the activity pauses, and an error flag is
 * set when the player reports an error.
 */
package net.zenlavio.mypod;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.Date;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;

import org.zalneno.mypod.R;

public class MovieActivity extends AbstractEWActivity implements MediaController.MediaPlayerControl
{

    VideoView mVideoView = null;
    /**
     * Database record of the playing file; it stays null when the intent has no PLAY bundle, and
     * then nothing is saved.
     */
    FileDb playingFile = null;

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
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWCreate(android.os.Bundle)
     */
    @Override
    protected void onEWCreate( Bundle savedInstanceState )
    {
        // Window features must be requested before setContentView, otherwise requestWindowFeature
        // throws.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        this.setContentView( R.layout.movie );

        this.mVideoView = (VideoView) this.findViewById( R.id.mv_sv );

        WindowManager w = this.getWindowManager();
        Display d = w.getDefaultDisplay();
        // The initial size is the full screen width and 100 pixels less than the screen height;
        // onPrepared replaces it once the video's size is known.
        int width = d.getWidth();
        int height = d.getHeight();
        // TODO: get these from a key
        this.mVideoView.getLayoutParams().width = width;
        this.mVideoView.getLayoutParams().height = height - 100;

        this.mVideoView.setOnCompletionListener( new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp )
            {
                // Saves the final position and the listened flag before closing, so a finished
                // video is stored near 10000.
                if( MovieActivity.this.playingFile != null )
                {
                    MovieActivity.this.updatePosition();
                }
                Toast.makeText( MovieActivity.this.getApplicationContext(), "Finished video.", 500 ).show();
                MovieActivity.this.finish();
            }
        } );

        this.mVideoView.setOnErrorListener( new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError( MediaPlayer mp, int what, int extra )
            {
                // Marks the file with the play error flag, shows the player's what and extra
                // codes, and closes the screen. Returning false tells the player the error was not
                // handled here.
                if( MovieActivity.this.playingFile != null )
                {
                    MovieActivity.this.updateError();
                }

                Toast.makeText(
                        MovieActivity.this,
                        "There was an error playing the movie (code " + what + "," + extra + ")",
                        500 ).show();

                MovieActivity.this.finish();
                return false;
            }
        } );

        // fit the video to the screen aspect and resume from the saved position
        this.mVideoView.setOnPreparedListener( new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp )
            {
                ( (ProgressBar) MovieActivity.this.findViewById( R.id.mv_load ) ).setVisibility( View.GONE );

                // Sizes the view to the screen while keeping the video's aspect ratio: full width
                // first, then reduced to full height if too tall, with zero video dimensions
                // replaced by the screen's. For a 800x480 screen and a 320x240 video, the width
                // starts near 400 and is widened to 800, giving a height of about 600. That
                // exceeds 480, so the final size is 640x480.
                WindowManager w = MovieActivity.this.getWindowManager();
                Display d = w.getDefaultDisplay();
                int screenWidth = d.getWidth();
                int screenHeight = d.getHeight();
                float saspect = (float) screenWidth / screenHeight;
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                if( videoWidth == 0 )
                {
                    videoWidth = screenWidth;
                }
                if( videoHeight == 0 )
                {
                    videoHeight = screenHeight;
                }
                float vaspect = (float) videoWidth / videoHeight;

                int vheight = videoHeight;
                int vwidth = (int) ( videoHeight * saspect );

                if( vwidth > screenWidth )
                {
                    vwidth = screenWidth;
                    vheight = (int) ( screenWidth / vaspect );
                }
                if( vwidth < screenWidth )
                {
                    vwidth = screenWidth;
                    vheight = (int) ( screenWidth / vaspect );
                }
                if( vheight > screenHeight )
                {
                    vheight = screenHeight;
                    vwidth = (int) ( screenHeight * vaspect );
                }
                // TODO: get these from a key
                MovieActivity.this.mVideoView.getLayoutParams().width = vwidth;
                MovieActivity.this.mVideoView.getLayoutParams().height = vheight;
                MovieActivity.this.mVideoView.getHolder().setFixedSize( vwidth, vheight );

                if( MovieActivity.this.playingFile != null )
                {
                    // The stored position is in hundredths of a percent, so dividing by 100 gives
                    // a percentage: 4550 becomes 45.5. Positions of 99% or more are not resumed,
                    // so those files play from the start.
                    float pc = (float) MovieActivity.this.playingFile.position / 100;
                    if( pc < 99 )
                    {
                        MovieActivity.this.seekToPC( pc );
                    }
                }

            }
        } );
    }

    /**
     * Treats pc as a percentage of the duration in milliseconds: 45.5 on a 600000 ms video seeks
     * to 273000 ms. An IllegalStateException is logged and no seek happens.
     */
    public void seekToPC( float pc )
    {
        int duration;
        int newPos;
        if( this.mVideoView != null )
        {
            try
            {
                duration = this.mVideoView.getDuration();
                newPos = (int) Math.floor( duration * pc / 100 );
                this.mVideoView.seekTo( newPos );

            }
            catch( IllegalStateException e )
            {
                Log.e( "MyPOD", "movie:seekToPC:" + e.getMessage(), e );
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWCreateDialog(int)
     */
    @Override
    protected Dialog onEWCreateDialog( int id )
    {
        return null;
    }

    @Override
    public boolean onEWCreateOptionsMenu( Menu menu )
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWDestroy()
     */
    @Override
    protected void onEWDestroy()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.zenlavio.mypod.AbstractEWActivity#onEWMenuItemSelected(int,
     * android.view.MenuItem)
     */
    @Override
    protected boolean onEWMenuItemSelected( int featureId, MenuItem item )
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWPause()
     */
    @Override
    protected void onEWPause()
    {
        // Saves progress whenever the screen leaves the foreground, so the next play resumes from
        // here.
        if( this.playingFile != null )
        {
            this.updatePosition();
        }
    }

    /*
     * update the feed file position
     */
    private void updatePosition()
    {
        // Stores the current position over the duration times 10000, floored: 90000 ms into 600000
        // ms stores 1500, which onPrepared reads back as 15%. A zero or negative duration throws
        // before the record is touched, leaving it unchanged. Otherwise the file is also marked
        // listened with the current date; any failure is only logged.
        FileDb file;
        FeedsDbAdapter mdb = new FeedsDbAdapter( this );

        mdb.open();
        try
        {
            file = this.playingFile;
            int duration = this.mVideoView.getDuration();
            if( duration <= 0 )
            {
                throw new IllegalStateException( "no valid duration" );
            }
            file.setFlag( new FlagValue( FileDb.FLAG_MASK_LISTENED, true ) );
            file.position = (int) Math.round( Math.floor( ( (float) this.mVideoView.getCurrentPosition() / duration ) * 10000.0f ) );
            file.listenedDate = new Date();
            mdb.createOrUpdateFile( file );
        }
        catch( Exception e )
        {
            Log.e( "MyPOD", "Couldnt save position." );
        }
        // Reached after the catch, so the adapter is closed whether the save succeeded or not.
        mdb.close();

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.zenlavio.mypod.AbstractEWActivity#onEWPostCreate(android.os.Bundle)
     */
    @Override
    protected void onEWPostCreate( Bundle savedInstanceState )
    {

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

    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWStart()
     */
    @Override
    protected void onEWStart()
    {
        // Only VIEW intents load and start a video.
        if( this.getIntent().getAction().equals( "android.intent.action.VIEW" ) )
        {
            Uri uri = this.getIntent().getData();
            if( uri.getScheme().equals( "file" ) )
            {
                File file = new File( uri.toString().substring( 7 /*
                                                                   * start of
                                                                   * filepart
                                                                   */) );

                if( file.exists() )
                {
                    this.mVideoView.setVideoURI( uri );
                }
                else
                {
                    Toast.makeText( this, "The file does not exist", 1000 ).show();
                    this.finish();
                    return;
                }
            }
            else
            {
                this.mVideoView.setVideoURI( uri );
            }

            // just for this one
            Bundle b = this.getIntent().getBundleExtra( "com.mypod.intent.PLAY" );
            if( b != null )
            {
                // Only with this parcel are the resume seek and the database updates performed;
                // without it the video plays with nothing saved.
                FileDb theFile = (FileDb) b.getParcelable( "file" );
                this.playingFile = theFile;
            }

            // The controller is attached to the VideoView, which drives its play, pause and seek
            // controls.
            this.mVideoView.setMediaController( new MediaController( this ) );
            this.mVideoView.requestFocus();
            this.mVideoView.start();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWStop()
     */
    @Override
    protected void onEWStop()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#canPause()
     */
    public boolean canPause()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
     */
    public boolean canSeekBackward()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
     */
    public boolean canSeekForward()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
     */
    public int getBufferPercentage()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
     */
    public int getCurrentPosition()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#getDuration()
     */
    public int getDuration()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
     */
    public boolean isPlaying()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#pause()
     */
    public void pause()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#seekTo(int)
     */
    public void seekTo( int pos )
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#start()
     */
    public void start()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.MediaController.MediaPlayerControl#getAudioSessionId()
     */
    public int getAudioSessionId()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.zenlavio.mypod.AbstractEWActivity#onEWKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    protected boolean onEWKeyDown( int keyCode, KeyEvent event )
    {
        boolean ret = false;

        // Back finishes the screen and consumes the key; other keys return false.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            this.finish();
            ret = true;
        }
        return ret;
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
     * flag the feed file as having an error
     */
    private void updateError()
    {
        // Sets the play error flag on the record and saves it; any failure, including a null
        // playingFile, is only logged.
        FileDb file;
        FeedsDbAdapter mdb = new FeedsDbAdapter( this );

        mdb.open();
        try
        {
            file = this.playingFile;
            file.setFlag( new FlagValue( FileDb.FLAG_MASK_PLAY_ERROR, true ) );
            mdb.createOrUpdateFile( file );
        }
        catch( Exception e )
        {
            Log.e( "MyPOD", "Couldnt update file..." );
        }
        mdb.close();

    }
}

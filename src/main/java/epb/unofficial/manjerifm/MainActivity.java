/*
 * Binds to ForegroundService when created and, once connected, registers itself as the service's
 * listener and asks it to report its present state, so a screen opened during playback fills in
 * without waiting for a change. The Play button only sends start or stop intents. The button
 * label, status text and mIsStarted change only when the service reports a status back. Buffer and
 * metadata reports update the progress bar, texts, art and background. On destroy the listener is
 * cleared before the activity unbinds.
 */
package epb.unofficial.manjerifm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epb.manjerifm.R;

import epb.unofficial.manjerifm.Radio_utils.Info;
import epb.unofficial.manjerifm.service.ForegroundService;
import epb.unofficial.manjerifm.service.LogcatAsyncTask;

/**
 * Plays and stops the station through ForegroundService and shows what the player reports.
 */
public class MainActivity extends Activity implements ForegroundService.OnForegroundServiceListener
{
    private ForegroundService mService;
    /**
     * Mirrors the last reported status and is true only after FOREGROUND_SERVICE_PLAYER_STARTED,
     * so a tap made before that report still sends a start intent.
     */
    private boolean mIsStarted;
    private View mRoot;
    private ImageView mArt;
    private TextView mArtist, mTrack, mStatus;
    private ProgressBar mBuffer;
    private Button mPlay;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            mService    = ( (ForegroundService.LocalBinder) binder ).getService();
            mService.setOnForegroundServiceListener( MainActivity.this );
            // Without this call, an activity opened mid-playback would show empty views until the
            // player's next status or metadata report.
            mService.broadcastCurrentState();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Android calls this only when the connection is lost, not on unbind; onDestroy then
            // skips clearing the listener.
            mService    = null;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        mRoot   = findViewById( R.id.root );
        mArt    = findViewById( R.id.art );
        mArtist = findViewById( R.id.artist );
        mTrack  = findViewById( R.id.track );
        mBuffer = findViewById( R.id.buffer );
        mStatus = findViewById( R.id.status );
        mPlay   = findViewById( R.id.play );

        bindService( new Intent( this, ForegroundService.class ), mConnection, BIND_AUTO_CREATE );
    }

    @Override
    protected void onDestroy()
    {
        // Cleared first so the service stops calling into a destroyed activity; mService is still
        // null if the connection never came up.
        if ( mService != null ) mService.setOnForegroundServiceListener( null );
        unbindService( mConnection );
        super.onDestroy();
    }

    /**
     * While playing it sends the stop action, otherwise the start action with Info.StreamUrl;
     * startService hands the intent to the service's onStartCommand, and nothing on screen changes
     * here.
     */
    public void onPlayClicked( View view )
    {
        Intent intent   = new Intent( this, ForegroundService.class );

        if ( mIsStarted )
        {
            intent.setAction( "FOREGROUND_SERVICE_STOP_SERVICE" );
        }
        else {
            intent.setAction( "FOREGROUND_SERVICE_START_SERVICE" );
            intent.putExtra( "FOREGROUND_SERVICE_EXTRA_STREAM", Info.StreamUrl );
        }
        startService( intent );
    }

    public void onSendLogClicked( View view )
    {
        new LogcatAsyncTask( this ).execute();
    }

    // The player calls the listener on its own thread, so the views change on the UI thread.

    @Override
    public void onPlayerStatusChanged( final String newStatus )
    {
        runOnUiThread( () ->
        {
            // Any status other than STARTED, EXCEPTION included, counts as stopped, so the button
            // offers Play again after a failure.
            mIsStarted  = "FOREGROUND_SERVICE_PLAYER_STARTED".equals( newStatus );
            mStatus.setText( mIsStarted ? "Playing"
                    : "FOREGROUND_SERVICE_PLAYER_EXCEPTION".equals( newStatus ) ? "Error: the stream failed" : "Stopped" );
            mPlay.setText( mIsStarted ? "Stop" : "Play" );
        } );
    }

    @Override
    public void onPlayerPCMFeedBufferChanged( boolean isPlaying, final int audioBufferSizeMs, final int audioBufferCapacityMs )
    {
        runOnUiThread( () ->
        {
            // Max goes first because ProgressBar clamps progress to the current max: progress 8000
            // against an old max of 5000 would be cut to 5000.
            mBuffer.setMax( audioBufferCapacityMs );
            mBuffer.setProgress( audioBufferSizeMs );
        } );
    }

    @Override
    public void onPlayerMetadataChanged( final String artist, final String track, final Bitmap largeAlbumArtSong,
            final Bitmap blurLargeAlbumArtSong, final Bitmap largeAlbumArt, final Bitmap blurLargeAlbumArt )
    {
        runOnUiThread( () ->
        {
            // Song art wins over album art; when both are null the station logo is shown.
            Bitmap art  = largeAlbumArtSong != null ? largeAlbumArtSong : largeAlbumArt;
            Bitmap blur = blurLargeAlbumArtSong != null ? blurLargeAlbumArtSong : blurLargeAlbumArt;

            mArtist.setText( artist );
            mTrack.setText( track );
            if ( art != null ) mArt.setImageBitmap( art );
            else mArt.setImageResource( R.drawable.radio_logo );
            // A null background removes the blurred picture of the previous song.
            mRoot.setBackground( blur != null ? new BitmapDrawable( getResources(), blur ) : null );
        } );
    }
}

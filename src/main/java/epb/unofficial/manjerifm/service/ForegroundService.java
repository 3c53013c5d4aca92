package epb.unofficial.manjerifm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.epb.manjerifm.R;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import epb.unofficial.manjerifm.MainActivity;
import epb.unofficial.manjerifm.Radio_utils.Info;
import epb.unofficial.manjerifm.Radio_utils.MIFastBlur;
import epb.unofficial.manjerifm.Radio_utils.MIItunesScraper;

/**
 * Foreground service that owns the stream player and its ongoing notification (id 101). It
 * forwards player callbacks to at most one listener set through the binder; a null listener means
 * callbacks only update the fields kept here.
 */
public class ForegroundService extends Service implements PlayerCallback
{
    private final static String TAG  = ForegroundService.class.getSimpleName();

    private OnForegroundServiceListener mListener;
    private MultiPlayer mMultiPlayer;
    private boolean mIsRunning;
    private boolean mIsPlaying;
    private String mUrl;
    private String mKey;
    private String mValue;
    private String mArtist;
    private String mTrack;
    private Bitmap mLargeSongArt, mBlurLargeSongArt;
    private Bitmap mLargeAlbumArt, mBlurLargeAlbumArt;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    private int mAudioBufferSizeMs;
    private int mAudioBufferCapacityMs;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The player is created once per service instance and reused for every play and stop. The
        // two numbers are passed as the player's buffer sizes in milliseconds.
        mMultiPlayer = new MultiPlayer( this,
                                        2000,
                                        700 /*ms*/ );
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Intent notificationIntent;
        PendingIntent pendingIntent;
        PendingIntent playPendingIntent;
        Intent playIntent;
        Bitmap icon;

        notificationIntent  = new Intent( this, MainActivity.class );
        pendingIntent       = PendingIntent.getActivity( this, 0, notificationIntent, 0 );

        playIntent          = new Intent( this, ForegroundService.class );
        playIntent.setAction( "FOREGROUND_SERVICE_PLAYER_ACTION" );
        playPendingIntent   = PendingIntent.getService( this, 0, playIntent, 0 );

        icon                = BitmapFactory.decodeResource( getResources(), R.drawable.radio_logo);

        // A null intent or action (for example a sticky restart) changes nothing, and the service
        // just stays alive.
        if ( intent != null && intent.getAction() != null ) {
            switch ( intent.getAction() ) {
                case "FOREGROUND_SERVICE_START_SERVICE":
                    Log.i( TAG, "Received Start Foreground Intent ");

                    mUrl    = intent.getStringExtra( "FOREGROUND_SERVICE_EXTRA_STREAM" );

                    mNotificationBuilder = new NotificationCompat.Builder( this )
                            .setContentTitle( Info.StationName )
                            .setTicker( Info.StationName )
                            .setContentText( Info.StationName )
                            .setSmallIcon( R.drawable.ic_launcher )
                            .setLargeIcon( Bitmap.createScaledBitmap( icon, 128, 128, false) )
                            .setContentIntent( pendingIntent )
                            .setOngoing( true )
                            .addAction( android.R.drawable.ic_media_pause,
                                    "Pause",
                                    playPendingIntent );

                    // Notification id 101 is shared by startForeground, notify and cancel.
                    // Changing it in one place orphans the others.
                    startForeground( 101, mNotificationBuilder.build() );
                    // Playback starts after the notification exists. The metadata callback
                    // dereferences mNotificationBuilder, so the builder is assigned above before
                    // any metadata can arrive.
                    playMusic( mUrl );
                    break;

                case "FOREGROUND_SERVICE_STOP_SERVICE":
                    Log.i( TAG, "Received Stop Foreground Intent");

                    stopMusic();
                    // The notification is removed from the foreground first and then cancelled by
                    // id, so no ongoing notification stays behind after stopSelf.
                    stopForeground( true );
                    stopSelf();

                    mNotificationManager.cancel( 101 );
                    break;

                case "FOREGROUND_SERVICE_PLAYER_ACTION":
                    Log.i( TAG, "Clicked Play/Pause" );

                    // The decision uses mIsRunning, which is set as soon as playback is requested,
                    // not when audio is heard. A toggle during buffering therefore counts as a
                    // pause.
                    if ( mIsRunning )
                    {
                        stopMusic();
                        // change icon
                        mNotificationBuilder    = new NotificationCompat.Builder( this )
                                .setContentTitle( Info.StationName )
                                .setTicker( Info.StationName )
                                .setContentText( Info.StationName )
                                .setSmallIcon( R.drawable.ic_launcher )
                                .setLargeIcon( Bitmap.createScaledBitmap( icon, 128, 128, false) )
                                .setContentIntent( pendingIntent )
                                .setOngoing( true )
                                .addAction( android.R.drawable.ic_media_play,
                                        "Play",
                                        playPendingIntent );

                        mNotificationManager.notify( 101, mNotificationBuilder.build() );
                    }
                    else {
                        // Resumes with the URL stored by the start action. If the start action
                        // never ran, mUrl is null.
                        playMusic(mUrl);

                        mNotificationBuilder = new NotificationCompat.Builder(this)
                                .setContentTitle(Info.StationName)
                                .setTicker(Info.StationName)
                                .setContentText(Info.StationName)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction( android.R.drawable.ic_media_pause,
                                        "Pause",
                                        playPendingIntent);

                        mNotificationManager.notify(101, mNotificationBuilder.build());
                    }
                    break;
            }
        }

        // START_STICKY lets the system recreate the service with a null intent, which the null
        // check above tolerates.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i( TAG, "In onDestroy" );
        // Stop foreground service and notification
        stopForeground( true );
        // Stop player
        stopMusic();
        // Update UI
        if ( mListener != null ) mListener.onPlayerStatusChanged( "FOREGROUND_SERVICE_PLAYER_STOPPED" );
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void playerStarted()
    {
        Log.d( TAG, "playerStarted" );
        // Set again on confirmation. playMusic already set it optimistically.
        mIsRunning  = true;
        if ( mListener != null ) mListener.onPlayerStatusChanged( "FOREGROUND_SERVICE_PLAYER_STARTED" );
    }

    @Override
    public void playerPCMFeedBuffer( boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs )
    {
        Log.d(TAG, "playerPCMFeedBuffer");
        // These are cached so broadcastCurrentState can replay them to a listener that binds
        // later.
        mIsPlaying  = isPlaying;
        mAudioBufferSizeMs  = audioBufferSizeMs;
        mAudioBufferCapacityMs  = audioBufferCapacityMs;
        if ( mListener != null ) mListener.onPlayerPCMFeedBufferChanged( mIsPlaying, mAudioBufferSizeMs, mAudioBufferCapacityMs );
    }

    @Override
    public void playerStopped( int perf )
    {
        Log.d(TAG, "playerStopped");
        mIsRunning  = false;
        if ( mListener != null ) mListener.onPlayerStatusChanged( "FOREGROUND_SERVICE_PLAYER_STOPPED" );
    }

    @Override
    public void playerException( Throwable t )
    {
        Log.d( TAG, "playerException" );
        // A player error is treated like a stop, so the play/pause action restarts playback next
        // time.
        mIsRunning  = false;
        if ( mListener != null ) mListener.onPlayerStatusChanged( "FOREGROUND_SERVICE_PLAYER_EXCEPTION" );
    }

    @SuppressWarnings("deprecation")
    @Override
    public void playerMetadata( String key, String value )
    {
        Log.d( TAG, "playerMetadata: key = " + key + ", value = " + value );

        // Only these two keys update the display; all other metadata is only logged. The value is
        // expected to look like "Artist - Track".
        if ( "StreamTitle".equals( key ) || "icy-name".equals( key ) )
        {
            mKey    = key;
            mValue  = value;
            mArtist = getArtistFromAAC(value);
            mTrack  = getTrackFromAAC(value);

            Log.d( TAG, "playerMetadata: artist = " + mArtist + ", track = " + mTrack );

            // The search term is built as "artist track", e.g. "Foo - Bar (Live)" gives "Foo Bar".
            String searchTerm   = mArtist + " " + mTrack;
            // Find album art for song on iTunes
            MIItunesScraper itunesScraper   = new MIItunesScraper( searchTerm, "song" );
            // The iTunes lookup runs on the player's callback thread, so this callback waits for
            // the network.
            mLargeSongArt   = itunesScraper.getiTunesLargeAlbumArt();

            Log.d( TAG, "playerMetadata: largeAlbumArt song = " + mLargeSongArt);

            // If found artwork for song on iTunes
            if ( mLargeSongArt != null )
            {
                // Album art is not needed
                mLargeAlbumArt  = null;
                // Get blurred album art for background of lock screen
                mBlurLargeSongArt   = MIFastBlur.doBlur( mLargeSongArt, 40, false );
                // Resize bitmap to icon
                Bitmap resizedBitmap = Bitmap.createScaledBitmap( mLargeSongArt, 100, 100, false );
                // Set large icon
                mNotificationBuilder.setLargeIcon( resizedBitmap );
            }
            else {
                // Try to find artwork for album on iTunes
                itunesScraper   = new MIItunesScraper( searchTerm, "album" );
                // The album lookup runs only when no song art was found, so at most one of
                // mLargeSongArt and mLargeAlbumArt is non-null after this.
                mLargeAlbumArt  = itunesScraper.getiTunesLargeAlbumArt();

                Log.d( TAG, "playerMetadata: largeAlbumArt album = " + mLargeAlbumArt );

                // Set blurred song art could not be found
                mBlurLargeSongArt   = null;
            }

            // Set the content text
            mNotificationBuilder.setContentText( mArtist + " - " + mTrack );

            // If found a picture for album on iTunes
            if ( mLargeAlbumArt != null )
            {
                // Get blurred album art for background of lock screen
                mBlurLargeAlbumArt  = MIFastBlur.doBlur( mLargeAlbumArt, 40, false );
                // Resize bitmap to icon
                Bitmap resizedBitmap    = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false );
                // Set large icon
                mNotificationBuilder.setLargeIcon( resizedBitmap );
            }
            // If no artwork was found for song either, the default
            // logo is used as large icon in notification
            else if ( mLargeSongArt == null ) {
                // Neither lookup found art, so both blurred images are now null and the station
                // logo becomes the icon.
                mBlurLargeAlbumArt  = null;

                Bitmap icon = BitmapFactory.decodeResource( getResources(), R.drawable.radio_logo );
                Bitmap resizedBitmap    = Bitmap.createScaledBitmap( icon, 100, 100, false );
                mNotificationBuilder.setLargeIcon( resizedBitmap );
            }

            // This overwrites the "artist - track" text set above, so the raw metadata value is
            // what gets shown.
            mNotificationBuilder.setContentText( "Now playing: " +
                    value )
                    .setWhen( 0 );

            mNotificationManager.notify( 101, mNotificationBuilder.build() );

            if ( mListener != null ) mListener.onPlayerMetadataChanged( mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt );
        }
    }

    @Override
    public void playerAudioTrackCreated( AudioTrack audioTrack )
    {
        Log.d( TAG, "playerAudioTrackCreated" );
    }

    /**
     * Replays the cached state to a newly attached listener: the running status, then the buffer
     * state only while playing with non-zero figures, then metadata only if some has been
     * received.
     */
    public void broadcastCurrentState()
    {
        if ( mListener != null )
        {
            mListener.onPlayerStatusChanged( mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED" : "FOREGROUND_SERVICE_PLAYER_STOPPED" );
            if ( mIsRunning && mIsPlaying
                    && mAudioBufferSizeMs != 0 && mAudioBufferCapacityMs != 0 )
            {
                mListener.onPlayerPCMFeedBufferChanged( true, mAudioBufferSizeMs, mAudioBufferCapacityMs);
            }

            if ( !TextUtils.isEmpty( mKey ) && !TextUtils.isEmpty( mValue ) )
                mListener.onPlayerMetadataChanged( mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt );
        }
    }

    private void playMusic(String url)
    {
        // The flag is set before the async start, so a second toggle during connection is seen as
        // running.
        mIsRunning  = true;
        mMultiPlayer.playAsync(url);
    }

    private void stopMusic()
    {
        mIsRunning  = false;
        mMultiPlayer.stop();
    }

    /**
     * Returns the text before the first '-' or, failing that, the first ':', trimmed. An index of
     * 0 counts as not found, e.g. "-x" returns the whole title. A null title throws.
     */
    private String getArtistFromAAC( String streamTitle )
    {
        String artist;
        int firstIndex;

        // If stream title has the format "artist - track"
        // The first index of the character "-" in stream title
        firstIndex = streamTitle.indexOf( "-" );
        // If character "-" could not be found
        if ( firstIndex <= 0 )
        {
            // If stream title has the format "artist: track"
            // The first index of the character ":" in stream title
            firstIndex  = streamTitle.indexOf( ":" );
        }

        // When no separator is found, the whole title is used as the artist and also as the track.
        if ( firstIndex > 0 ) {
            // Get substring from 0 to first index to get artist
            artist  = streamTitle.substring( 0, firstIndex );
        }
        else {
            // If there is no character "-" or ":"
            // Then the whole stream title is used as artist.
            artist  = streamTitle;
        }

        return artist.trim();
    }

    /**
     * Returns the text after the first '-' or ':', cut at the first '(' or '[' and trimmed. For
     * example, "A - B (Remix)" gives "B". firstIndex is 0 when there is no separator.
     */
    private String getTrackFromAAC(String streamTitle)
    {
        String track;
        int firstIndex, endBracket;

        // If stream title has the format "artist - track"
        // Get the first index of the character "-" in stream title
        firstIndex  = streamTitle.indexOf( "-" ) + 1;
        // If character "-" could not be found in stream title
        if ( firstIndex <= 0 )
        {
            // If stream title has the format "artist : track"
            // Get the first index of the character ":" in stream title
            firstIndex  = streamTitle.indexOf( ":" ) + 1;
        }

        if ( firstIndex > 0 ) {
            // With first index now you can get the track
            track   = streamTitle.substring(firstIndex);
        }
        else {
            // This case, the stream title has simple format is track
            track   = streamTitle;
        }

        // Cut the track at the character "(" if it follows the first index
        endBracket  = streamTitle.indexOf( "(" );
        // The bracket must not come before the track start. Otherwise substring would throw for a
        // title like "(x) A - B".
        if ( endBracket > 0 && firstIndex <= endBracket )
            track   = streamTitle.substring( firstIndex, endBracket );

        // Then cut what is left at the character "[", so whichever bracket comes first ends it
        endBracket  = track.indexOf( "[" );
        if ( endBracket > 0 )
            track   = track.substring( 0, endBracket );

        return track.trim();
    }

    /**
     * Only copies the bitmap into a new ARGB_8888 bitmap of the same size; no blur is applied.
     */
    private Bitmap blurBitmap( Bitmap bitmap )
    {
        Bitmap blurBitmapTemp   = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( blurBitmapTemp );
        canvas.drawBitmap( bitmap, 0, 0, null );

        return blurBitmapTemp;
    }

    public class LocalBinder extends Binder
    {
        public ForegroundService getService()
        {
            // Return this instance of LocalService so clients can call public methods
            return ForegroundService.this;
        }
    }

    public interface OnForegroundServiceListener
    {
        void onPlayerStatusChanged( String newStatus );
        void onPlayerPCMFeedBufferChanged( boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs );
        void onPlayerMetadataChanged( String artist, String track, Bitmap largeAlbumArtSong, Bitmap blurLargeAlbumArtSong, Bitmap
                largeAlbumArt, Bitmap blurLargeAlbumArt );
    }

    public void setOnForegroundServiceListener( OnForegroundServiceListener listener )
    {
        mListener   = listener;
    }
}

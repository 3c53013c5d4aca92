/*
 * Tests ForegroundService by sending it intents as the app would and recording what it reports by
 * acting as its listener. Phone.start serves a local stream and iTunes search, and Phone.deliver
 * passes each started intent to onStartCommand. The player calls the listener from its own thread
 * while the test thread polls the volatile fields with Phone.await. Some tests call playerMetadata
 * directly to feed chosen titles instead of waiting for the stream to change.
 */
package epb.unofficial.manjerifm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epb.unofficial.manjerifm.Radio_utils.Info;
import stubs.Phone;

@RunWith( RobolectricTestRunner.class )
public class ForegroundServiceTest implements ForegroundService.OnForegroundServiceListener
{
    private ForegroundService mService;
    private volatile String mStatus, mArtist, mTrack;
    private volatile Bitmap mSongArt, mBlurSongArt, mAlbumArt, mBlurAlbumArt;

    @Before
    public void setUp() throws Exception
    {
        mService    = Phone.start();
        mService.setOnForegroundServiceListener( this );
    }

    @After
    public void tearDown()
    {
        Phone.stop();
    }

    private void send( String action, String stream )
    {
        // The application records the intent; Phone.deliver then passes it to the service that
        // Phone.start already created.
        RuntimeEnvironment.getApplication().startService( new Intent( mService, ForegroundService.class ).setAction( action )
                .putExtra( "FOREGROUND_SERVICE_EXTRA_STREAM", stream ) );
        Phone.deliver();
    }

    private void sendAndAwait( String action, String status ) throws InterruptedException
    {
        send( action, Info.StreamUrl );
        Phone.await( () -> status.equals( mStatus ) );
    }

    private String iconColour()
    {
        return Phone.colour( Phone.notification().getLargeIcon().loadDrawable( mService ) );
    }

    @Test
    public void startPlaysInTheForeground() throws Exception
    {
        sendAndAwait( "FOREGROUND_SERVICE_START_SERVICE", "FOREGROUND_SERVICE_PLAYER_STARTED" );

        // 101 is also the id that Phone.notification reads, so every notification check depends on
        // it.
        assertEquals( 101, shadowOf( mService ).getLastForegroundNotificationId() );
        assertEquals( Info.StationName, Phone.notification().extras.getString( Notification.EXTRA_TITLE ) );
        // The first action's title names what a tap would do: Pause while playing, Play while
        // stopped.
        assertEquals( "Pause", Phone.notification().actions[ 0 ].title );
    }

    @Test
    public void playerActionPausesThenResumes() throws Exception
    {
        sendAndAwait( "FOREGROUND_SERVICE_START_SERVICE", "FOREGROUND_SERVICE_PLAYER_STARTED" );
        // PLAYER_ACTION on a playing service stops the player yet keeps the notification, whose
        // action then reads Play.
        sendAndAwait( "FOREGROUND_SERVICE_PLAYER_ACTION", "FOREGROUND_SERVICE_PLAYER_STOPPED" );
        assertEquals( "Play", Phone.notification().actions[ 0 ].title );

        sendAndAwait( "FOREGROUND_SERVICE_PLAYER_ACTION", "FOREGROUND_SERVICE_PLAYER_STARTED" );
        assertEquals( "Pause", Phone.notification().actions[ 0 ].title );
    }

    @Test
    public void stopEndsPlayerServiceAndNotification() throws Exception
    {
        sendAndAwait( "FOREGROUND_SERVICE_START_SERVICE", "FOREGROUND_SERVICE_PLAYER_STARTED" );
        sendAndAwait( "FOREGROUND_SERVICE_STOP_SERVICE", "FOREGROUND_SERVICE_PLAYER_STOPPED" );

        assertTrue( shadowOf( mService ).isStoppedBySelf() );
        assertNull( Phone.notification() );
    }

    @Test
    public void streamTitleShowsWithTheSongsArt() throws Exception
    {
        // No status is awaited here; the test waits directly for the first StreamTitle to reach
        // the listener.
        send( "FOREGROUND_SERVICE_START_SERVICE", Info.StreamUrl );
        Phone.await( () -> "Artist One".equals( mArtist ) );

        assertEquals( "First Song", mTrack );
        // The notification shows the raw title, suffixes included, while artist and track come
        // without them.
        assertEquals( "Now playing: Artist One - First Song (Live) [HD]", Phone.notification().extras.getString( Notification.EXTRA_TEXT ) );
        // The icon's centre colour shows which art was used; #CC3333 is the art the Station gives
        // this song.
        assertEquals( "#CC3333", iconColour() );
        assertNotNull( mBlurSongArt );
    }

    @Test
    public void artFallsBackToTheAlbumThenTheLogo() throws Exception
    {
        // Without a stream only the calls below bring metadata
        send( "FOREGROUND_SERVICE_START_SERVICE", null );
        // The assertions follow at once, so the lookups and the listener call all finish within
        // this call.
        mService.playerMetadata( "StreamTitle", "Artist Two - Second Song" );
        // The song search finds nothing but the album search does, so only the album art and its
        // blur are set.
        assertNull( mSongArt );
        assertNull( mBlurSongArt );
        assertNotNull( mAlbumArt );
        assertNotNull( mBlurAlbumArt );
        assertEquals( "#33AA55", iconColour() );

        // The scraper finds nothing for either search
        mService.playerMetadata( "StreamTitle", "Nobody - Nothing" );
        assertNull( mSongArt );
        assertNull( mAlbumArt );
        assertNull( mBlurAlbumArt );
        // With neither art found, the icon falls back to the logo, whose centre colour is #2255CC.
        assertEquals( "#2255CC", iconColour() );
    }

    @Test
    public void titlesSplitIntoArtistAndTrack() throws Exception
    {
        // Without a stream only the calls below bring metadata
        send( "FOREGROUND_SERVICE_START_SERVICE", null );
        // Each case is title, expected artist, expected track: " - " and ": " both split, a title
        // without either fills both fields, and trailing (…) and […] parts go in either order.
        String[][] cases    = { { "A - B", "A", "B" }, { "A: B", "A", "B" }, { "Title", "Title", "Title" },
                                { "A - B (Live) [HD]", "A", "B" }, { "A - B [HD] (Live)", "A", "B" } };
        for ( String[] title : cases )
        {
            mService.playerMetadata( "StreamTitle", title[ 0 ] );
            // The title is the assertion's message, so a failure names its case.
            assertEquals( title[ 0 ], title[ 1 ] + "|" + title[ 2 ], mArtist + "|" + mTrack );
        }
    }

    @Override
    public void onPlayerStatusChanged( String newStatus )
    {
        mStatus = newStatus;
    }

    /**
     * Buffer reports are not checked here.
     */
    @Override
    public void onPlayerPCMFeedBufferChanged( boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs )
    {
    }

    @Override
    public void onPlayerMetadataChanged( String artist, String track, Bitmap largeAlbumArtSong, Bitmap blurLargeAlbumArtSong,
            Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt )
    {
        mArtist         = artist;
        mTrack          = track;
        mSongArt        = largeAlbumArtSong;
        mBlurSongArt    = blurLargeAlbumArtSong;
        mAlbumArt       = largeAlbumArt;
        mBlurAlbumArt   = blurLargeAlbumArt;
    }
}

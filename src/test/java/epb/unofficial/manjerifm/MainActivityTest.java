/*
 * Drives MainActivity under Robolectric against the local Station that Phone.start serves, with
 * Phone.deliver handing the activity's started intents to a real ForegroundService. Each test
 * opens the activity, taps its buttons and polls with Phone.await until the views show the
 * expected text, because status and metadata come from the player's own thread. tearDown destroys
 * the service and stops the Station after each test.
 */
package epb.unofficial.manjerifm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.epb.manjerifm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import epb.unofficial.manjerifm.service.ForegroundService;
import stubs.Phone;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
    private ForegroundService mService;

    @Before
    public void setUp() throws Exception
    {
        mService    = Phone.start();
    }

    @After
    public void tearDown()
    {
        Phone.stop();
    }

    /**
     * setup() runs onCreate, which makes the bind; deliver then runs the main thread's queued work
     * so the connection callback registers the listener before any tap.
     */
    private static MainActivity open()
    {
        MainActivity activity   = Robolectric.buildActivity( MainActivity.class ).setup().get();
        Phone.deliver();
        return activity;
    }

    /**
     * The click only sends an intent, and the status text changes after the player reports and the
     * update runs on the UI thread, so the helper polls.
     */
    private static void tapPlayAndAwait( MainActivity activity, String status ) throws InterruptedException
    {
        activity.findViewById( R.id.play ).performClick();
        Phone.await( () -> Phone.text( activity, R.id.status ).equals( status ) );
    }

    @Test
    public void playShowsTheStationThenStopEndsIt() throws Exception
    {
        MainActivity activity   = open();
        tapPlayAndAwait( activity, "Playing" );
        // The title arrives with a later metadata block than the started status, so it is awaited
        // on its own.
        Phone.await( () -> Phone.text( activity, R.id.track ).equals( "First Song" ) );
        assertEquals( "Artist One", Phone.text( activity, R.id.artist ) );
        assertEquals( "Stop", Phone.text( activity, R.id.play ) );

        tapPlayAndAwait( activity, "Stopped" );
        // Stopping ends the service and removes notification 101.
        assertTrue( shadowOf( mService ).isStoppedBySelf() );
        assertNull( Phone.notification() );
    }

    @Test
    public void openedAfterMetadataShowsItAtOnce() throws Exception
    {
        // The first activity is destroyed, which clears its listener and unbinds, while the
        // service keeps playing; the second is checked right after open with no await, so its
        // views must come from the state reported on connection.
        ActivityController<MainActivity> first  = Robolectric.buildActivity( MainActivity.class ).setup();
        tapPlayAndAwait( first.get(), "Playing" );
        Phone.await( () -> Phone.text( first.get(), R.id.track ).equals( "First Song" ) );
        first.pause().stop().destroy();

        MainActivity activity   = open();
        assertEquals( "Artist One", Phone.text( activity, R.id.artist ) );
        assertEquals( "First Song", Phone.text( activity, R.id.track ) );
        assertEquals( "Stop", Phone.text( activity, R.id.play ) );
        // The art's centre pixel must be the same #CC3333 that ForegroundServiceTest expects on
        // the notification's large icon for this song.
        assertEquals( "#CC3333", Phone.colour( ( (ImageView) activity.findViewById( R.id.art ) ).getDrawable() ) );
    }

    @Test
    public void sendLogOffersTheLogByEmail() throws Exception
    {
        MainActivity activity   = open();
        tapPlayAndAwait( activity, "Playing" );
        // Without external storage the log goes to a folder under the app's files dir.
        for ( String state : new String[] { Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED } )
        {
            // Each state is tried in turn, so a log must be written and attached either way.
            ShadowEnvironment.setExternalStorageState( state );
            activity.findViewById( R.id.send_log ).performClick();
            Intent[] chooser    = new Intent[ 1 ];
            // The chooser is started from a background task, so it is polled for; the one-element
            // array lets the lambda hand the intent out.
            Phone.await( () -> ( chooser[ 0 ] = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null );

            Intent email    = chooser[ 0 ].getParcelableExtra( Intent.EXTRA_INTENT );
            assertEquals( Intent.ACTION_CHOOSER, chooser[ 0 ].getAction() );
            assertEquals( Intent.ACTION_SEND_MULTIPLE, email.getAction() );
            assertArrayEquals( new String[] { "developer@example.com", "support@example.com" }, email.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
            assertEquals( "Feedback info", email.getStringExtra( Intent.EXTRA_SUBJECT ) );
            // A file URI attaches the log by path, so the test reads it from disk and looks for
            // the service's start message.
            Uri log = email.<Uri>getParcelableArrayListExtra( Intent.EXTRA_STREAM ).get( 0 );
            assertEquals( "file", log.getScheme() );
            assertTrue( new String( Files.readAllBytes( Paths.get( log.getPath() ) ) ).contains( "Received Start Foreground Intent" ) );
        }
    }
}

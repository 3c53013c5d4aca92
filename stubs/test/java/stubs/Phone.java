/*
 * Stand-in for the phone. It does the device's part: it builds ForegroundService, hands its binder
 * to binds and every intent that the app starts to it, and runs the main thread's queued work.
 * Run by `mvn -q test -Dtest=Phone`, it taps through MainActivity against the Station as a user
 * would and prints what the screen and the notification show.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epb.manjerifm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import epb.unofficial.manjerifm.MainActivity;
import epb.unofficial.manjerifm.Radio_utils.Info;
import epb.unofficial.manjerifm.Radio_utils.MIItunesScraper;
import epb.unofficial.manjerifm.service.ForegroundService;

@RunWith( RobolectricTestRunner.class )
public class Phone
{
    private static ServiceController<ForegroundService> sService;
    private static Station sStation;

    /** Starts the Station, points the app at it and builds the service. */
    public static ForegroundService start() throws Exception
    {
        Application application     = RuntimeEnvironment.getApplication();
        sStation                    = new Station();
        Info.StreamUrl              = sStation.mUrl + "/stream";
        MIItunesScraper.SearchUrl   = sStation.mUrl + "/search";
        sService                    = Robolectric.buildService( ForegroundService.class ).create();
        // Every bind gets this one binder, made by onBind with a null intent, whereas Android
        // passes onBind the binding intent.
        shadowOf( application ).setComponentNameAndServiceForBindService(
                new ComponentName( application, ForegroundService.class ), sService.get().onBind( null ) );
        return sService.get();
    }

    public static void stop()
    {
        sService.destroy();
        sStation.stop();
    }

    /** Hands every intent that the app started to the service, then runs the main thread's work. */
    public static void deliver()
    {
        // Each intent reaches onStartCommand with flags 0 and start id 0, whereas Android gives
        // every start a new id; intents reach the service only when deliver runs.
        for ( Intent intent; ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null; )
        {
            // Binds are recorded too; they carry no action
            if ( intent.getAction() != null ) sService.withIntent( intent ).startCommand( 0, 0 );
        }
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Delivers until the condition holds, for at most ten seconds. */
    public static void await( BooleanSupplier condition ) throws InterruptedException
    {
        long end    = System.currentTimeMillis() + 10000;
        for ( deliver(); !condition.getAsBoolean(); deliver() )
        {
            if ( System.currentTimeMillis() > end ) throw new AssertionError( "Timed out" );
            Thread.sleep( 20 );
        }
    }

    public static Notification notification()
    {
        return shadowOf( RuntimeEnvironment.getApplication().getSystemService( NotificationManager.class ) ).getNotification( 101 );
    }

    public static String text( Activity activity, int id )
    {
        return ( (TextView) activity.findViewById( id ) ).getText().toString();
    }

    /** The colour in the middle of the picture */
    public static String colour( Drawable drawable )
    {
        Bitmap bitmap   = drawable == null ? null : ( (BitmapDrawable) drawable ).getBitmap();
        return bitmap == null ? "none" : String.format( "#%06X", bitmap.getPixel( bitmap.getWidth() / 2, bitmap.getHeight() / 2 ) & 0xFFFFFF );
    }

    @Test
    public void run() throws Exception
    {
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        start();
        MainActivity activity   = Robolectric.buildActivity( MainActivity.class ).setup().get();
        tap( activity, R.id.play );
        for ( String title : sStation.mPlaylist )
        {
            await( () -> ( "Now playing: " + title ).equals( notification().extras.getString( Notification.EXTRA_TEXT ) )
                    && title.contains( text( activity, R.id.artist ) ) && title.contains( text( activity, R.id.track ) ) );
            show( activity, "title \"" + title + "\"" );
        }
        for ( String status : new String[] { "Stopped", "Playing" } )
        {
            notification().actions[ 0 ].actionIntent.send();
            await( () -> text( activity, R.id.status ).equals( status ) );
            show( activity, "the notification's action" );
        }

        tap( activity, R.id.send_log );
        Intent[] chooser    = new Intent[ 1 ];
        await( () -> ( chooser[ 0 ] = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null );
        Intent email    = chooser[ 0 ].getParcelableExtra( Intent.EXTRA_INTENT );
        Uri log         = email.<Uri>getParcelableArrayListExtra( Intent.EXTRA_STREAM ).get( 0 );
        System.out.println( "  chooser \"" + chooser[ 0 ].getStringExtra( Intent.EXTRA_TITLE ) + "\": " + email.getAction() + " to "
                + String.join( ", ", email.getStringArrayExtra( Intent.EXTRA_EMAIL ) ) + ", \"" + email.getStringExtra( Intent.EXTRA_SUBJECT ) + "\", " + log );
        Files.lines( Paths.get( log.getPath() ) ).limit( 4 ).forEach( line -> System.out.println( "    " + line ) );

        tap( activity, R.id.play );
        await( () -> text( activity, R.id.status ).equals( "Stopped" ) );
        show( activity, "stopped" );
        stop();
    }

    private static void tap( Activity activity, int id )
    {
        System.out.println( "tap \"" + text( activity, id ) + "\"" );
        activity.findViewById( id ).performClick();
        deliver();
    }

    private static void show( Activity activity, String when )
    {
        ProgressBar buffer  = activity.findViewById( R.id.buffer );
        Notification shown  = notification();
        System.out.println( when + ":\n  screen: status \"" + text( activity, R.id.status ) + "\", button \"" + text( activity, R.id.play )
                + "\", artist \"" + text( activity, R.id.artist ) + "\", track \"" + text( activity, R.id.track )
                + "\", art " + colour( ( (ImageView) activity.findViewById( R.id.art ) ).getDrawable() )
                + ", background " + colour( activity.findViewById( R.id.root ).getBackground() )
                + ", buffer " + buffer.getProgress() + " of " + buffer.getMax() + " ms\n  notification 101: " + ( shown == null ? "gone"
                : "title \"" + shown.extras.getString( Notification.EXTRA_TITLE ) + "\", text \"" + shown.extras.getString( Notification.EXTRA_TEXT )
                + "\", large icon " + colour( shown.getLargeIcon().loadDrawable( activity ) ) + ", action \"" + shown.actions[ 0 ].title + "\"" ) );
    }
}

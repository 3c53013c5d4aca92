package epb.unofficial.manjerifm.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dumps the current logcat to a timestamped file and opens an email chooser with that file
 * attached. The context is held weakly so the task does not keep an activity alive.
 */
public class LogcatAsyncTask extends AsyncTask
{
    /**
     * %s is filled with epoch seconds, e.g. logcat_1700000000.txt, so separate dumps do not
     * overwrite each other.
     */
    private final static String LOG_FILE_NAME   = "logcat_%s.txt";

    private final WeakReference<Context> mContext;
    private String mPath;

    public LogcatAsyncTask( Context context )
    {
        mContext    = new WeakReference<>( context );

        // Check whether external storage could be used or not
        boolean canUseExternalStorage   = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );

        // If external storage is available, the log is saved in the external storage root
        // Otherwise it is saved in "<files dir>/com.epb.manjerifm/"
        if ( canUseExternalStorage == true )
        {
            // Set path
            mPath   = Environment.getExternalStorageDirectory().toString();

        } else {
            // There is no external storage to save log. Then user needs to see log in internal storage.
            mPath   = context.getApplicationContext().getFilesDir().toString() + "/com.epb.manjerifm/";
        }
    }

    @Override
    protected Void doInBackground( Object[] params )
    {
        // Uses the path chosen at construction time, even if the storage state has changed since.
        File logcatFile = new File( mPath, String.format( LOG_FILE_NAME, System.currentTimeMillis() / 1000 ) );
        // The internal fallback folder does not exist until the first dump.
        logcatFile.getParentFile().mkdirs();
        try
        {
            // Waits for logcat to finish, so the file is complete when the email is sent.
            Runtime.getRuntime().exec( "logcat -v time -d -f " + logcatFile.getAbsolutePath() ).waitFor();
        }
        catch ( IOException | InterruptedException e )
        {
            // A failed dump is only printed; the email is still offered with a URI to a file that
            // may not exist.
            e.printStackTrace();
        }

        Intent emailIntent  = new Intent( android.content.Intent.ACTION_SEND_MULTIPLE );
        emailIntent.setType( "vnd.android.cursor.dir/email" );
        String to[] = { "developer@example.com", "support@example.com" };
        emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, to );
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add( Uri.parse( "file://" + logcatFile.getAbsolutePath() ) );
        emailIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
        // the mail subject
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, "Feedback info" );
        emailIntent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 32");

        Context context = mContext.get();
        // If the context has been collected, no chooser is shown and the dump is kept silently.
        if ( context != null )
        {
            context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }

        return null;
    }
}

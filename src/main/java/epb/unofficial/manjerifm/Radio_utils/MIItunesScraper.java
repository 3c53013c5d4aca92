package epb.unofficial.manjerifm.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Looks up the artwork of a song or an album with the iTunes Search API.
 */
public class MIItunesScraper
{
    private final static String TAG  = MIItunesScraper.class.getSimpleName();

    /** The search address; a run may point it at another server. */
    public static String SearchUrl  = "https://itunes.apple.com/search";

    private final String mSearchTerm;
    private final String mEntity;

    /**
     * @param entity "song" or "album"
     */
    public MIItunesScraper( String searchTerm, String entity )
    {
        mSearchTerm = searchTerm;
        mEntity     = entity;
    }

    /**
     * Returns the first result's artwork at 600x600, or null when there is no result or the lookup
     * fails.
     */
    public Bitmap getiTunesLargeAlbumArt()
    {
        try
        {
            // Only the term is URL-encoded; entity must already be a plain word.
            String url  = SearchUrl + "?term=" + URLEncoder.encode( mSearchTerm, "UTF-8" ) + "&entity=" + mEntity + "&limit=1";
            JSONArray results;

            try ( InputStream in = new URL( url ).openStream() )
            {
                // \A makes the whole body one token; an empty body throws, which lands in the
                // catch.
                results = new JSONObject( new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() ).getJSONArray( "results" );
            }
            // limit=1 asks for one result; only the first is used.
            if ( results.length() == 0 ) return null;

            // The 100x100 address answers at any size that it names
            url = results.getJSONObject( 0 ).getString( "artworkUrl100" ).replace( "100x100", "600x600" );
            try ( InputStream in = new URL( url ).openStream() )
            {
                // Null when the bytes are not an image.
                return BitmapFactory.decodeStream( in );
            }
        }
        catch ( Exception e )
        {
            // Network, JSON and missing-key failures all end as null, never as an exception.
            Log.w( TAG, "iTunes lookup failed for " + mSearchTerm, e );
            return null;
        }
    }
}

/*
 * Stand-in for the radio station's stream server and for the iTunes Search API, served from one
 * port on this machine. Its playlist and catalogue come from station.txt beside it, or from the
 * file that the system property "station.file" names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Station
{
    /** Bytes of audio between two metadata blocks: a tenth of a second at 128 kbit/s */
    private final static int META_INT       = 1600;
    private final static int TITLE_SECONDS  = 3;

    public final String mUrl;
    private final HttpServer mServer;
    private String mName;
    public final List<String> mPlaylist     = new ArrayList<>();
    private final List<String[]> mCatalogue = new ArrayList<>();

    public Station() throws IOException
    {
        for ( String line : Files.readAllLines( Paths.get( System.getProperty( "station.file", "stubs/test/java/stubs/station.txt" ) ) ) )
        {
            String value    = line.substring( line.indexOf( ' ' ) + 1 );
            if ( line.startsWith( "name " ) ) mName = value;
            if ( line.startsWith( "play " ) ) mPlaylist.add( value );
            if ( line.startsWith( "entry " ) ) mCatalogue.add( value.split( "\\|" ) );
        }
        mServer = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        mServer.setExecutor( Executors.newCachedThreadPool() );
        mServer.createContext( "/stream", this::stream );
        mServer.createContext( "/search", this::search );
        mServer.createContext( "/art/", this::art );
        mServer.start();
        mUrl    = "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop( 0 );
    }

    private void stream( HttpExchange exchange ) throws IOException
    {
        exchange.getResponseHeaders().add( "icy-name", mName );
        exchange.getResponseHeaders().add( "icy-br", "128" );
        exchange.getResponseHeaders().add( "icy-metaint", String.valueOf( META_INT ) );
        exchange.sendResponseHeaders( 200, 0 );
        long start  = System.currentTimeMillis();
        String sent = null;
        try ( OutputStream out = exchange.getResponseBody() )
        {
            while ( true )
            {
                Thread.sleep( 100 );
                // The audio parts are all zero bytes, where a station sends encoded sound.
                out.write( new byte[ META_INT ] );
                String title    = mPlaylist.get( (int) ( ( System.currentTimeMillis() - start ) / 1000 / TITLE_SECONDS % mPlaylist.size() ) );
                byte[] metadata = title.equals( sent ) ? new byte[ 0 ] : ( "StreamTitle='" + title + "';" ).getBytes( StandardCharsets.UTF_8 );
                sent            = title;
                out.write( ( metadata.length + 15 ) / 16 );
                out.write( Arrays.copyOf( metadata, ( metadata.length + 15 ) / 16 * 16 ) );
                out.flush();
            }
        }
        catch ( IOException | InterruptedException e )
        {
            // The listener hung up
        }
    }

    /** Answers term and entity as the iTunes Search API does */
    private void search( HttpExchange exchange ) throws IOException
    {
        String term     = "", entity = "song";
        // Only term and entity are used; limit is ignored, so every matching entry comes back,
        // while the iTunes Search API returns at most limit results.
        for ( String parameter : exchange.getRequestURI().getRawQuery().split( "&" ) )
        {
            String[] pair   = parameter.split( "=", 2 );
            String value    = URLDecoder.decode( pair[ 1 ], "UTF-8" );
            if ( pair[ 0 ].equals( "term" ) ) term = value;
            if ( pair[ 0 ].equals( "entity" ) ) entity = value;
        }
        List<String> results    = new ArrayList<>();
        for ( String[] entry : mCatalogue )
        {
            List<String> words  = Arrays.asList( ( entry[ 0 ] + " " + ( entity.equals( "album" ) ? entry[ 2 ] : entry[ 1 ] ) ).toLowerCase().split( " " ) );
            if ( Arrays.stream( term.toLowerCase().split( "\\s+" ) ).allMatch( words::contains ) )
                results.add( String.format( "{\"artistName\":\"%s\",\"trackName\":\"%s\",\"collectionName\":\"%s\",\"artworkUrl100\":\"%s/art/%s/100x100bb.png\"}",
                        entry[ 0 ], entry[ 1 ], entry[ 2 ], mUrl, entry[ 3 ] ) );
        }
        // Each result carries only four fields, far fewer than an iTunes result has.
        reply( exchange, ( "{\"resultCount\":" + results.size() + ",\"results\":[" + String.join( ",", results ) + "]}" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /** /art/RRGGBB/WIDTHxHEIGHTbb.png: a PNG of that size in that colour */
    private void art( HttpExchange exchange ) throws IOException
    {
        String[] path   = exchange.getRequestURI().getPath().split( "/" );
        String[] size   = path[ 3 ].replaceAll( "[^0-9x]", "" ).split( "x" );
        BufferedImage image = new BufferedImage( Integer.parseInt( size[ 0 ] ), Integer.parseInt( size[ 1 ] ), BufferedImage.TYPE_INT_RGB );
        java.awt.Graphics graphics  = image.getGraphics();
        graphics.setColor( new Color( Integer.parseInt( path[ 2 ], 16 ) ) );
        graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        ByteArrayOutputStream png   = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );
        reply( exchange, png.toByteArray() );
    }

    private static void reply( HttpExchange exchange, byte[] body ) throws IOException
    {
        exchange.sendResponseHeaders( 200, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }
}

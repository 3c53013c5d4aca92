/*
 * Stand-in for the AAC decoder library's MultiPlayer. It stands for a decoder and an audio device,
 * so it plays no sound; on its own thread it reads the ICY stream and reports its headers, its
 * StreamTitle metadata and how much audio has arrived.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MultiPlayer
{
    private final PlayerCallback mCallback;
    private final int mAudioBufferCapacityMs;
    private volatile Thread mThread;

    /**
     * decodeBufferCapacityMs is ignored in this stub, unlike the library, which sizes its decode
     * buffer with it.
     */
    public MultiPlayer( PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs )
    {
        mCallback               = callback;
        mAudioBufferCapacityMs  = audioBufferCapacityMs;
    }

    public void playAsync( final String url )
    {
        mThread = new Thread( () -> play( url ) );
        mThread.start();
    }

    /** Ends the playback and waits until its thread has reported playerStopped */
    public void stop()
    {
        Thread thread   = mThread;
        mThread         = null;
        try
        {
            if ( thread != null ) thread.join();
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
    }

    private void play( String url )
    {
        Thread thread   = Thread.currentThread();
        HttpURLConnection connection    = null;
        try
        {
            connection  = (HttpURLConnection) new URL( url ).openConnection();
            connection.setRequestProperty( "Icy-MetaData", "1" );
            connection.setReadTimeout( 10000 );
            DataInputStream in  = new DataInputStream( connection.getInputStream() );

            for ( Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet() )
            {
                String name = String.valueOf( header.getKey() ).toLowerCase();
                if ( name.startsWith( "icy-" ) ) mCallback.playerMetadata( name, header.getValue().get( 0 ) );
            }
            // A stream without icy-metaint or icy-br headers ends in playerException here, whereas
            // the library still plays it.
            int metaInt = Integer.parseInt( connection.getHeaderField( "icy-metaint" ) );
            int bitRate = Integer.parseInt( connection.getHeaderField( "icy-br" ) );
            mCallback.playerStarted();

            byte[] buffer   = new byte[ 4096 ];
            long received   = 0;
            while ( mThread == thread )
            {
                // The audio part between two metadata blocks
                for ( int left = metaInt; left > 0 && mThread == thread; )
                {
                    int count   = in.read( buffer, 0, Math.min( left, buffer.length ) );
                    if ( count < 0 ) throw new EOFException( "The stream ended" );
                    left        -= count;
                    received    += count;
                    // kbit/s is bits per millisecond
                    mCallback.playerPCMFeedBuffer( true, (int) Math.min( received * 8 / bitRate, mAudioBufferCapacityMs ), mAudioBufferCapacityMs );
                }
                if ( mThread != thread ) break;

                byte[] metadata = new byte[ in.readUnsignedByte() * 16 ];
                in.readFully( metadata );
                String text     = new String( metadata, StandardCharsets.UTF_8 );
                int start       = text.indexOf( "StreamTitle='" );
                if ( start >= 0 )
                {
                    start   += "StreamTitle='".length();
                    mCallback.playerMetadata( "StreamTitle", text.substring( start, text.indexOf( "';", start ) ) );
                }
            }
            // This stub always passes 0, while the library passes a measured performance figure.
            mCallback.playerStopped( 0 );
        }
        catch ( Exception e )
        {
            mCallback.playerException( e );
        }
        finally
        {
            if ( connection != null ) connection.disconnect();
        }
    }
}

package epb.unofficial.manjerifm.Radio_utils;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the average of the pixels within the radius, first along the rows,
 * then along the columns.
 */
public class MIFastBlur
{
    public static Bitmap doBlur( Bitmap sentBitmap, int radius, boolean canReuseInBitmap )
    {
        // With false the caller's bitmap stays unchanged; with true it must be mutable, or
        // setPixels throws.
        Bitmap bitmap   = canReuseInBitmap ? sentBitmap : sentBitmap.copy( sentBitmap.getConfig(), true );
        int width       = bitmap.getWidth();
        int height      = bitmap.getHeight();
        int[] pixels    = new int[ width * height ];

        bitmap.getPixels( pixels, 0, width, 0, 0, width, height );
        // Each pass writes its result transposed, so the second pass blurs the columns.
        pixels  = blurRows( blurRows( pixels, width, height, radius ), height, width, radius );
        bitmap.setPixels( pixels, 0, width, 0, 0, width, height );

        return bitmap;
    }

    private static int[] blurRows( int[] pixels, int width, int height, int radius )
    {
        int[] blurred   = new int[ width * height ];
        // Running sums of the alpha, red, green and blue channels along one row
        int[][] sums    = new int[ 4 ][ width + 1 ];

        // sums[c][0] is never written, so it stays 0 for every row, and sums[c][x] holds the first
        // x pixels.
        for ( int y = 0; y < height; y++ )
        {
            for ( int x = 0; x < width; x++ )
                for ( int c = 0; c < 4; c++ )
                    sums[ c ][ x + 1 ]  = sums[ c ][ x ] + ( ( pixels[ y * width + x ] >>> ( c * 8 ) ) & 0xFF );

            for ( int x = 0; x < width; x++ )
            {
                // The window is clipped at the edges and divided by its real size: radius 1 at x 0
                // averages 2 pixels.
                int from    = Math.max( x - radius, 0 );
                int to      = Math.min( x + radius + 1, width );
                int color   = 0;

                // Integer division truncates: a lone 255 among 3 gives 85.
                for ( int c = 0; c < 4; c++ )
                    color   |= ( sums[ c ][ to ] - sums[ c ][ from ] ) / ( to - from ) << ( c * 8 );
                blurred[ x * height + y ]   = color;
            }
        }

        return blurred;
    }
}

/*
 * Checks doBlur on a 9 by 7 black bitmap with one white pixel at (4, 3).
 */
package epb.unofficial.manjerifm.Radio_utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MIFastBlurTest
{
    @Test
    public void blurSpreadsALoneBrightPixel()
    {
        Bitmap bitmap   = Bitmap.createBitmap( 9, 7, Bitmap.Config.ARGB_8888 );
        bitmap.eraseColor( Color.BLACK );
        bitmap.setPixel( 4, 3, Color.WHITE );

        Bitmap blurred  = MIFastBlur.doBlur( bitmap, 1, false );
        assertEquals( 9, blurred.getWidth() );
        assertEquals( 7, blurred.getHeight() );
        // With radius 1 the row pass gives 255 / 3 = 85 beside the pixel and the column pass 85 /
        // 3 = 28 at (5, 4), by integer division.
        assertEquals( Color.rgb( 28, 28, 28 ), blurred.getPixel( 5, 4 ) );
        // Column 6 is two away, beyond the radius.
        assertEquals( Color.BLACK, blurred.getPixel( 6, 3 ) );
        // false makes doBlur work on a copy, so the input is unchanged.
        assertEquals( Color.WHITE, bitmap.getPixel( 4, 3 ) );
    }
}

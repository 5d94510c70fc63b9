package com.torletro.mdcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The photo-effects calls PhotoPlayer makes: each adjust type changes the pixels of the original,
 * and the adjusted image is saved as a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFxTest {

    @Test
    public void adjustmentsStartFromTheOriginalAndSaveAsJpeg() throws Exception {
        Bitmap original = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.rgb(100, 80, 60));
        int h = PhotoFx.createHandle(original);
        assertTrue(h > 0);

        Bitmap brighter = PhotoFx.autoAdjust(h, PhotoEx.AdjustType.eBrightness);
        assertEquals(8, brighter.getWidth());
        assertEquals(6, brighter.getHeight());
        assertTrue(Color.red(brighter.getPixel(3, 3)) > 100);
        // White balance on the same handle starts again from the original colours.
        Bitmap balanced = PhotoFx.autoAdjust(h, PhotoEx.AdjustType.eWhiteBalance);
        int p = balanced.getPixel(3, 3);
        assertTrue(Math.abs(Color.red(p) - Color.blue(p)) <= 2);

        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "adjusted.jpg");
        assertTrue(PhotoFx.saveAdjustedImage(h, "unused-source.jpg", out.getPath()));
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertNotNull(saved);
        assertEquals(8, saved.getWidth());
        PhotoFx.closeHandle(h);
        assertEquals(-1, PhotoFx.createHandle(null));
    }
}

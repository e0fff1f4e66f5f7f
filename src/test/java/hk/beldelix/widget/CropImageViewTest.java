/*
 * Checks that CropImageView, given a 400x400 red picture and a 200x200 output size through
 * setBitmapSize, crops real pixels after layout and one draw pass.
 */
package hk.beldelix.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The NATIVE graphics mode below gives Bitmaps real pixel storage, so eraseColor and getPixel work
 * on actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {
    /** A red picture set with an output size of 200x200 crops to red at its centre, not to an empty picture. */
    @Test
    public void sizeSetterCropsThePicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView view = new CropImageView(activity);
        activity.setContentView(view);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        view.setBitmapSize(picture, 200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // The host draws nothing by itself, so this draw onto a canvas the size of the view is the
        // only drawing pass before getCropImage; (100,100) is the centre of the 200x200 crop.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        Bitmap crop = view.getCropImage();
        assertEquals(Color.RED, crop.getPixel(100, 100));
    }
}

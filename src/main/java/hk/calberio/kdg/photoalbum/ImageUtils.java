/*
 * Holds picker state in static fields and decodes images. decodeScaled reads an image's bounds and
 * picks a power-of-two sample size so neither side exceeds 2000 pixels. It then decodes, rotates
 * by the EXIF angle from getExifRotation, and appends a Base64 JPEG of the result to
 * encodedThumbs.
 */
package hk.calberio.kdg.photoalbum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import com.prirario.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

    public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * PhotoAlbumChildActivity fills this with chosen paths and checks its size against
     * maxSelection, so earlier picks count toward the limit.
     */
    public static List<String> selectedPaths = new ArrayList<String>();
    public static List<String> encodedThumbs = new ArrayList<String>();
    public static boolean firstRun = true;
    public static int lastRotation = 0;
    public static int maxSelection = 10;

    public static int getExifRotation(String imgPath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imgPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotation values map to degrees; any other value, such as a
            // mirrored one, or a read failure gives 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    public static Bitmap decodeScaled(String file, boolean quality) throws IOException {
        int inSampleSize = 0;
        int scale = 0;
        int MAX = 2000;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(file)));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // returned. A fresh stream is opened below because this one has been consumed and closed.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
        in.close();
        // Halves both sides until each fits: 4000x3000 is too large at scale 0 and gives 2000x1500
        // at scale 1, so inSampleSize becomes 2.
        while (o.outWidth >> scale > MAX || o.outHeight >> scale > MAX)
            scale++;
        in = new BufferedInputStream(new FileInputStream(new File(file)));
        inSampleSize = (int) Math.pow(2, scale);
        o.inSampleSize = inSampleSize;
        o.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeStream(in, null, o);
        in.close();
        // 圖片旋轉
        int orientation = getExifRotation(file);
        if (orientation != 0) {
            Matrix m = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            m.setRotate(orientation);
            // Rotates the decoded pixels; at 90 or 270 degrees the width and height swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        String enc = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        String encP = StringUtils.encodeParam(enc);
        // Each call adds one entry: a JPEG at quality 70, Base64-encoded and then passed through
        // StringUtils.encodeParam.
        encodedThumbs.add(encP);

        return bitmap;
    }

}

package hk.calberio.kdg.takepictures;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bitmap as JPEG no larger than a byte limit: the quality is lowered in steps of 10
 * (down to 50), then the picture is halved in size until it fits.
 */
public class BitmapScaler {

    public static byte[] encodeScaled(Bitmap bitmap, int maxBytes, int quality) {
        Bitmap current = bitmap;
        int q = quality;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            current.compress(Bitmap.CompressFormat.JPEG, q, out);
            byte[] data = out.toByteArray();
            if (data.length <= maxBytes || (current.getWidth() <= 1 && current.getHeight() <= 1)) {
                return data;
            }
            if (q > 50) {
                q -= 10;
            } else {
                current = Bitmap.createScaledBitmap(current, Math.max(1, current.getWidth() / 2),
                        Math.max(1, current.getHeight() / 2), true);
            }
        }
    }
}

package hk.calberio.kdg.takepictures;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Writes JPEG bytes into the device gallery as a new image entry.
 */
public class ImageSaver {

    /** True when the gallery entry was created and the bytes written. */
    public static boolean saveToGallery(Context context, byte[] jpgData) {
        if (jpgData == null || jpgData.length == 0) return false;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return false;
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) return false;
            out.write(jpgData);
            return true;
        } catch (Exception e) {
            context.getContentResolver().delete(uri, null, null);
            return false;
        }
    }
}

/*
 * Loads previews for ImageView requests through one LruCache shared by every instance, keyed by
 * the source path or, when there is none, the thumbnail path. displayBitmap answers synchronously
 * on a cache hit. On a miss, one of two pooled worker threads decodes the thumbnail or, failing
 * that, a subsampled copy of the source. It then stores the result and posts the callback to the
 * main thread through the instance's Handler.
 */
package hk.calberio.kdg.photoalbum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes small previews of local photos off the main thread and keeps them in a memory cache
 * keyed by file path. The thumbnail file is used when it exists, else the photo itself is decoded
 * down to about 256 px. The callback runs on the main thread with the path as its first param.
 */
public class BitmapCache {

    public interface BitmapCallback {
        void onBitmapLoaded(ImageView image, Bitmap bmp, Object... params);
    }

    private static final int TARGET_SIZE = 256;
    /**
     * Bounded by bytes rather than entries: an eighth of the VM heap limit, each bitmap weighed by
     * getByteCount, so a 256×256 ARGB_8888 bitmap counts 262144 bytes.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void displayBitmap(final ImageView image, final String thumbPath, final String sourcePath,
                              final BitmapCallback callback) {
        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) return;
        final String key = TextUtils.isEmpty(sourcePath) ? thumbPath : sourcePath;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            // On a hit the callback runs on the caller's thread before displayBitmap returns, not
            // through the handler.
            if (callback != null) callback.onBitmapLoaded(image, cached, sourcePath);
            return;
        }
        executor.execute(() -> {
            Bitmap bmp = null;
            if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
                bmp = BitmapFactory.decodeFile(thumbPath);
            }
            if (bmp == null && !TextUtils.isEmpty(sourcePath)) {
                bmp = decodeSampled(sourcePath);
            }
            // A failed decode is not cached, so the next request for the key tries again; the
            // callback still runs, with a null bitmap.
            if (bmp != null) cache.put(key, bmp);
            final Bitmap result = bmp;
            handler.post(() -> {
                if (callback != null) callback.onBitmapLoaded(image, result, sourcePath);
            });
        });
    }

    private static Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least 256, so the shorter side ends
        // between 256 and 511 px. For 4000×3000 the sample goes 2, 4, 8, then 4000/16 = 250 stops
        // it at 8, decoding 500×375. Images under 512 px on a side, or whose bounds could not be
        // read, keep sample 1.
        while (options.outWidth / (sample * 2) >= TARGET_SIZE && options.outHeight / (sample * 2) >= TARGET_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

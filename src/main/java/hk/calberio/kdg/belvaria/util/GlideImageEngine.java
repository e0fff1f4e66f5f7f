/*
 * Implements PictureSelector's ImageEngine on top of Glide. createGlideEngine builds the instance
 * on first use. Each load method first checks the context with ActivityCompatHelper and returns
 * without loading if the check fails, then issues a Glide request sized for its purpose. The pause
 * and resume calls forward to Glide's request manager without that check.
 */
package hk.calberio.kdg.belvaria.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

/**
 * PictureSelector image engine that loads the picker's previews, album covers and grid cells
 * with Glide. One shared instance.
 */
public class GlideImageEngine implements ImageEngine {

    private static GlideImageEngine instance;

    private GlideImageEngine() {
    }

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static GlideImageEngine createGlideEngine() {
        if (instance == null) {
            instance = new GlideImageEngine();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // override caps the decoded size at the picker's bounds, so large originals are not
        // decoded at full size.
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // The cover is decoded at 180x180, then sizeMultiplier 0.5 halves it to 90x90 before the
        // center crop.
        Glide.with(context).asBitmap().load(url).override(180, 180).sizeMultiplier(0.5f).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) return;
        // Grid cells are decoded at 200x200 and cropped to fill the cell.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }
}

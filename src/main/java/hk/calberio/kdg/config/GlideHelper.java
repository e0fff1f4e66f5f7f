/*
 * Configures and wraps Glide image loading. setupGlideCache installs global memory and disk cache
 * sizes. The two loaders both bind requests to the application instance, so a load is not tied to
 * any activity's lifecycle. For these caches to apply, setupGlideCache has to run before any
 * loads.
 */
package hk.calberio.kdg.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.CalberioApp;
import hk.welrolor.FileHelper;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GlideHelper {

    public static void setupGlideCache(Context context){
        GlideBuilder glideBuilder = new GlideBuilder();
        // The 33554432-byte limit is 32 MiB of decoded images held in memory.
        glideBuilder.setMemoryCache(new LruResourceCache(33554432L));
        // Disk cache of 1048576000 bytes (1000 MiB) placed in the app's image directory, shared
        // with whatever else FileHelper stores there.
        glideBuilder.setDiskCache(new DiskLruCacheFactory(FileHelper.getImageDir(context).getPath(), 1048576000L));
        // Installs the builder as Glide's global setup, so later Glide.with calls use these
        // caches.
        Glide.init(context, glideBuilder);
    }


    /**
     * Caches both the original download and the resized result on disk, so a repeat load of the
     * same URL skips the network.
     */
    public static void loadImage(ImageView imageView, String url){
        Glide.with(CalberioApp.getInstance())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

    }

    /**
     * The passed drawable is used only on error. During loading a grey rounded shape is shown
     * instead. The corner value is treated as dp and converted to pixels for RoundedCorners.
     * CenterCrop runs first, so the corners are cut from the cropped frame.
     */
    public static void loadRoundedImage(ImageView imageView, String url, Drawable placeholder, int corner){
        Glide.with(CalberioApp.getInstance())
                .load(url)
                .placeholder(ShapeDrawables.createRoundedDrawable(CalberioApp.getInstance(), Color.parseColor("#DEDEDE"), corner))
                .error(placeholder)
                .apply(new RequestOptions().transform(new CenterCrop(),
                        new RoundedCorners(DensityUtils.dp2px(CalberioApp.getInstance(), corner))))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);

    }

}

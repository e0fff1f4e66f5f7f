package hk.calberio.kdg.config;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image loader's downloader: reads http(s), file, content, assets and drawable URIs with the
 * application context.
 */
public class AppImageDownloader extends BaseImageDownloader {

    public AppImageDownloader(Context context) {
        super(context.getApplicationContext());
    }
}

// Stand-in for MagicFilter's image save task (cannot be had here): its listener.
package com.seu.magicfilter.utils;

import android.graphics.Bitmap;

public class SaveTask {
    /** Told of the saved image and its file name. */
    public interface OnPictureSaveListener {
        void onSaved(Bitmap bitmap, String fileName);
    }
}

// Stand-in for the MagicFilter image renderer (cannot be had here, it renders with OpenGL): it keeps the image and the chosen filter but renders nothing, and saves the image unfiltered.
package com.seu.magicfilter.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.seu.magicfilter.utils.SaveTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MagicImageDisplay {
    private Bitmap bitmap;
    private int filterType;
    private int filterPercent = 50;

    public MagicImageDisplay(Context context, GLSurfaceView surfaceView) {
    }

    /** Sets the image to work on. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Chooses the filter. */
    public void setFilter(int filterType) {
        this.filterType = filterType;
    }

    /** Sets the filter's strength in percent. */
    public void adjustFilter(int percent, int filterType) {
        this.filterType = filterType;
        this.filterPercent = percent;
    }

    /** Writes the image as JPEG to file and hands it to the listener with the file's path (null, null on failure). */
    public void saveImage(File file, SaveTask.OnPictureSaveListener listener) {
        if (bitmap == null) {
            listener.onSaved(null, null);
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            listener.onSaved(null, null);
            return;
        }
        listener.onSaved(bitmap, file.getAbsolutePath());
    }
}

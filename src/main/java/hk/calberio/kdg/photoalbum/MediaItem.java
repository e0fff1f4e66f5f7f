/*
 * Holds one image or video row read from the MediaStore files table, with a toString that prints
 * every field for logs.
 */
package hk.calberio.kdg.photoalbum;

import android.net.Uri;

public class MediaItem {
    public String id;
    public String thumbnailPath;
    public String path;
    public String name;
    public Uri uri;
    /**
     * The MediaStore media type value; loadMediaFiles fills it only for image or video rows.
     */
    public int mediaType;
    /**
     * Taken from DATE_ADDED in loadMediaFiles, which MediaStore gives in seconds since the epoch.
     */
    public long dateTime;
    public long size;
    public boolean isSelected = false;

    @Override
    public String toString() {
        return "MediaItem{" +
                "id='" + id + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", uri=" + uri +
                ", mediaType=" + mediaType +
                ", dateTime=" + dateTime +
                ", size=" + size +
                ", isSelected=" + isSelected +
                '}';
    }
}

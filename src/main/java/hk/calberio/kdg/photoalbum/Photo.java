/*
 * One device image: media id, names, thumbnail and file paths, content Uri and selection flag.
 */
package hk.calberio.kdg.photoalbum;

import android.net.Uri;

import java.io.Serializable;

public class Photo implements Serializable {

    public String mediaId;
    public String displayName;
    public String thumbnailPath;
    public String filePath;
    public Uri uri;

    public boolean selected = false;
}

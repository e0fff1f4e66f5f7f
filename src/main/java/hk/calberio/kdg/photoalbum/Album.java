/*
 * Holds one media-store bucket's name, its photos and their count.
 */
package hk.calberio.kdg.photoalbum;

import java.util.List;

public class Album {
    public String bucketName;
    public List<Photo> photos;
    public int photoCount = 0;
}

/*
 * Builds an in-memory index of device images, grouped into albums by media-store bucket. The
 * single shared instance first needs a Context through attach, which supplies the ContentResolver.
 * getAlbums then runs loadImages. That call fills a map from image id to thumbnail path and groups
 * the image rows by bucket id. Results stay cached between calls, so getAlbums(false) returns the
 * previous scan.
 */
package hk.calberio.kdg.photoalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumLoader {
    private static AlbumLoader instance;
    Context context;
    ContentResolver resolver;
    /**
     * Keyed by image id as a string; it is never cleared, so each reload overwrites or adds
     * entries instead of starting over.
     */
    HashMap<String, String> thumbnailPaths = new HashMap<String, String>();
    HashMap<String, Album> albumsById = new HashMap<String, Album>();
    boolean loaded = false;

    private AlbumLoader() {
    }

    public static AlbumLoader getInstance() {
        if (instance == null) {
            instance = new AlbumLoader();
        }
        return instance;
    }

    /**
     * Rescans when refresh is true or no scan has run yet; the condition reduces to refresh ||
     * !loaded. It returns a new list, so clearing that list leaves the cached albums intact. The
     * list follows HashMap iteration order and is not sorted.
     */
    public List<Album> getAlbums(boolean refresh) {
        if (refresh || (!refresh && !loaded)) {
            loadImages();
        }

        List<Album> list = new ArrayList<Album>();
        // 构造相册索引
        for (Map.Entry<String, Album> entry : albumsById.entrySet()) {
            Album value = entry.getValue();
            list.add(value);
        }
        return list;
    }

    private void loadThumbnails() {
        String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor thumbnailCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
        readThumbnails(thumbnailCursor);
        thumbnailCursor.close();

    }

    private void readThumbnails(Cursor thumbnailCursor) {
        if (thumbnailCursor.moveToFirst()) {
            int idColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int pathColumn = thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            do {
                int imageId = thumbnailCursor.getInt(idColumn);
                String path = thumbnailCursor.getString(pathColumn);
                // imageId + "" turns the int into a string so the keys match the string _ID values
                // looked up in loadImages; a later row for the same image replaces an earlier one.
                thumbnailPaths.put(imageId + "", path);

            } while (thumbnailCursor.moveToNext());
        }
    }

    void loadImages() {
        // Albums are rebuilt from scratch on each scan. Thumbnails load before the image query so
        // each Photo can pick up its thumbnail path as it is created.
        albumsById.clear();
        loadThumbnails();
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor.moveToFirst()) {

            // 3.解析数据
            int imageIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);

            do {
                String id = cursor.getString(imageIdColumn);
                String displayName = cursor.getString(displayNameColumn);
                String filePath = cursor.getString(dataColumn);


                String albumName = cursor.getString(bucketDisplayNameColumn);
                String albumId = cursor.getString(bucketIdColumn);

                // Rows are grouped by bucket id; the first row seen for a bucket creates the album
                // and sets its name.
                Album album = (Album) albumsById.get(albumId);
                if (album == null) {
                    album = new Album();
                    albumsById.put(albumId, album);
                    album.photos = new ArrayList<Photo>();
                    album.bucketName = albumName;
                }

                // Rises once per row alongside photos.add, so it equals photos.size() after the
                // scan.
                album.photoCount++;
                Photo p = new Photo();
                p.mediaId = id;
                p.filePath = filePath;
                p.displayName = displayName;
                p.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, p.mediaId);
                // Null when the thumbnail table had no row for this image.
                p.thumbnailPath = thumbnailPaths.get(id);
                album.photos.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        loaded = true;

    }

    /**
     * Only the first Context is kept and later calls are ignored. This must run before getAlbums,
     * which needs the resolver.
     */
    public void attach(Context context2) {
        if (context == null) {
            this.context = context2;
            resolver = context2.getContentResolver();
        }
    }
}

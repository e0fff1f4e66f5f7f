/*
 * Reads the device's image and video records from MediaStore through one shared instance. init
 * must run first, since every query goes through the resolver it stores. loadThumbnails fills a
 * map from image id to thumbnail path. loadAlbums groups each image row by bucket into Album
 * objects, and their Photo entries take their thumbnail paths from that map, so thumbnails must be
 * loaded earlier (loadMediaFiles does this) for those paths to be set. getAlbums loads albums on
 * first use or when asked and returns them as a list, while loadMediaFiles builds a flat MediaItem
 * list of images and videos.
 */
package hk.calberio.kdg.photoalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaStoreManager {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MediaStoreManager instance;

    /**
     * Maps an image id, as a decimal string, to its thumbnail file path; later loads overwrite
     * entries, but none are removed.
     */
    HashMap<String, String> thumbnails = new HashMap<>();
    /**
     * Albums keyed by bucket id, rebuilt from scratch by each loadAlbums.
     */
    HashMap<String, Album> albums = new HashMap<>();

    /**
     * Set after the first loadAlbums, so getAlbums can skip querying again.
     */
    boolean loaded = false;
    private List<MediaItem> items;
    Context context;
    ContentResolver resolver;

    private MediaStoreManager() {
    }

    public static MediaStoreManager getInstance() {
        if (MediaStoreManager.instance == null) {
            MediaStoreManager.instance = new MediaStoreManager();

        }
        return MediaStoreManager.instance;
    }

    private void fillThumbnails(Cursor cursor) {

        if (cursor.moveToFirst()) {
            int image_id_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int data_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int imageId = cursor.getInt(image_id_index);
                String path = cursor.getString(data_index);
                thumbnails.put("" + imageId, path);
            } while (cursor.moveToNext());
        }
    }

    void loadAlbums() {
        albums.clear();
        reset();

        String[] columns = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null);

        // An empty result leaves albums empty but still marks them as loaded.
        if (cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // result.
            int image_id_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int data_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int display_name_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int bucket_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucket_id_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);

            do {
                String imageId = cursor.getString(image_id_index);
                String displayName = cursor.getString(display_name_index);
                String path = cursor.getString(data_index);
                String bucketName = cursor.getString(bucket_index);
                String bucketId = cursor.getString(bucket_id_index);

                // The first row of each bucket creates its Album, which takes the bucket's display
                // name from that row.
                Album album = albums.get(bucketId);
                if (album == null) {
                    album = new Album();
                    albums.put(bucketId, album);
                    album.photos = new ArrayList<Photo>();
                    album.bucketName = bucketName;
                }

                album.photoCount = album.photoCount + 1;

                Photo photo = new Photo();
                photo.mediaId = imageId;
                photo.filePath = path;
                photo.displayName = displayName;
                // Appends the id to the external images uri, so id 42 gives that uri followed by
                // /42.
                photo.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                // Null when no thumbnail for this id has been loaded into the map.
                photo.thumbnailPath = thumbnails.get(imageId);

                album.photos.add(photo);


            } while (cursor.moveToNext());
        }
        cursor.close();

        loaded = true;
    }

    /**
     * Refreshes thumbnails, then refills the reused items list with one MediaItem per image or
     * video row; uri, thumbnailPath and isSelected keep their defaults.
     */
    public void loadMediaFiles() {
        loadThumbnails();
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        Uri uri = MediaStore.Files.getContentUri("external");

        String[] columns = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.PARENT
        };

        // Keeps only rows whose media type is image or video, so audio files, plain files and
        // directories are left out.
        String selection =  MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        Cursor cursor = resolver.query(uri, columns, selection, null, null);
        // A new cursor sits before the first row, so moveToNext visits every row, and an empty
        // result skips the loop.
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));

            long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));

            MediaItem mi = new MediaItem();
            mi.id = id;
            mi.path = path;
            mi.name = name;
            mi.mediaType = mediaType;
            mi.dateTime = dateTime;
            mi.size = size;
            items.add(mi);

        }
        cursor.close();
    }

    public List<Album> getAlbums(boolean isForceReload) {
        // Loads when forced or when nothing has been loaded yet; the second clause reduces to
        // !loaded.
        if (isForceReload || !isForceReload && !loaded) {
            loadAlbums();
        }

        // Copies the Album values into a new list in HashMap order, which is unspecified; the
        // Album objects are shared with the map.
        List<Album> as = new ArrayList<>();
        Iterator it = albums.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            as.add((Album) pair.getValue());
        }

        return as;
    }

    public void loadThumbnails() {

        String[] columns = {MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};

        Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                columns, null, null, null);

        if (cursor.moveToFirst()) {
            int image_id_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int data_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int imageId = cursor.getInt(image_id_index);
                String path = cursor.getString(data_index);
                // The int id is turned into a string so it matches the string ids that loadAlbums
                // looks up.
                thumbnails.put("" + imageId, path);
            } while (cursor.moveToNext());
        }
        cursor.close();


    }

    private void reset() {

    }

    /**
     * Only the first context is kept; later calls do nothing, so the resolver stays tied to that
     * first context.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            this.resolver = context.getContentResolver();
        }
    }
}

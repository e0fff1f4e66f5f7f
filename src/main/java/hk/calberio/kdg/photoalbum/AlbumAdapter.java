/*
 * Binds each Album of the list to a recycled grid cell. It fills the name and count at once and
 * asks the adapter's BitmapCache for the cover in the background. The cover ImageView is tagged
 * with the file path of the album's first photo, and the load callback sets the bitmap only while
 * that tag still matches. That way a recycled cell never ends up showing a cover that was
 * requested for an earlier position.
 */
package hk.calberio.kdg.photoalbum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import hk.calberio.kdg.R;

/**
 * Grid of the device's photo buckets: the first photo as cover, the bucket name and its photo
 * count. Rows keep the order of the list, which PhotoAlbumActivity uses as the album index.
 */
public class AlbumAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Album> albums;
    private final BitmapCache bitmapCache = new BitmapCache();

    public AlbumAdapter(Activity activity, List<Album> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    @Override
    public int getCount() {
        // A null list yields an empty grid instead of an exception.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_photo_album_bucket, null);
        }
        Album album = albums.get(position);
        ImageView cover = convertView.findViewById(R.id.imageView);
        ((TextView) convertView.findViewById(R.id.name_tv)).setText(album.bucketName);
        ((TextView) convertView.findViewById(R.id.count_tv)).setText(String.valueOf(album.photoCount));
        // Clears the previous cover first, so a recycled cell does not keep the old bitmap while
        // the new load runs; albums without photos stay blank.
        cover.setImageBitmap(null);
        if (album.photos != null && !album.photos.isEmpty()) {
            Photo photo = album.photos.get(0);
            cover.setTag(photo.filePath);
            bitmapCache.displayBitmap(cover, photo.thumbnailPath, photo.filePath, (image, bmp, params) -> {
                // params[0] is the sourcePath that BitmapCache hands back; comparing it with the
                // tag drops results that arrive after the cell was reused for another album.
                if (bmp != null && params[0].equals(image.getTag())) image.setImageBitmap(bmp);
            });
        }
        return convertView;
    }
}

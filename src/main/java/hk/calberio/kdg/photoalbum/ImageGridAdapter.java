/*
 * Backs a photo grid where each cell shows a Photo and lets the user toggle its selection up to
 * ImageUtils.maxSelection. getView binds a new or recycled cell through ViewHolder and starts
 * image loading through BitmapCache (with bitmapCallback, which checks the view's tag) and through
 * ImageLoaderHelper. It also installs a click listener that flips Photo.selected and keeps
 * selectedCount and selectedItems in step. The listener reports the new count to the
 * SelectionListener, sends message 0 to the handler when a new selection would pass the limit, and
 * then refreshes the grid. Selection state lives on each Photo, so cells redrawn after scrolling
 * show the right tick.
 */
package hk.calberio.kdg.photoalbum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Receives the new count after each selection change; while null, no one is told.
     */
    private SelectionListener selectedAlbum = null;

    /**
     * Holds a cell's child views and is stored as the cell's tag, so findViewById runs only when a
     * cell is first inflated.
     */
    class ViewHolder {
        private ImageView image;
        private ImageView selectedIcon;
        private TextView text;


    }

    Activity activity;
    List<Photo> items;
    private Handler handler;
    BitmapCache bitmapCache;
    final String tag = getClass().getSimpleName();
    /**
     * Photos selected through this adapter, keyed by filePath; putting the same path again
     * replaces the entry.
     */
    Map<String, Photo> selectedItems = new HashMap<>();
    /**
     * Number of photos selected through this adapter, added to the app-wide count when checked
     * against ImageUtils.maxSelection.
     */
    private int selectedCount = 0;

    public ImageGridAdapter(Activity activity, List<Photo> items, Handler handler) {
        this.activity = activity;
        this.items = items;
        this.bitmapCache = new BitmapCache();
        this.handler = handler;
    }

    /**
     * Multiplies dp by the screen density and truncates; at density 1.5, 15dp gives 22.5 and
     * returns 22.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Maps the three plain EXIF rotation values to 90, 180 or 270 degrees; any other orientation
     * value, a missing tag or an unreadable file gives 0.
     */
    private int getExifRotation(String imgPath) {
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
                default:
                    break;
            }

            return rotationInDegrees;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Returns a new bitmap turned by angle degrees with filtering on; for 90 or 270 the width and
     * height swap, so 400x300 becomes 300x400.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmapSrc) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(),
                bitmapSrc.getHeight(), matrix, true);
    }

    /**
     * Returns 0 while items is null, so the grid shows no cells instead of failing.
     */
    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    /**
     * Always returns null; the Photo for a position is read from items directly.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        // A null convertView means a fresh cell must be inflated and its holder built; otherwise
        // the holder saved in the view's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            v = View.inflate(activity, R.layout.item_image_grid, null);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.selectedIcon = (ImageView) v.findViewById(R.id.isselected);
            holder.text = (TextView) v.findViewById(R.id.item_image_grid_text);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        final Photo photo = items.get(position);
        // The tag lets bitmapCallback drop a bitmap that arrives after this recycled view has
        // moved on to another photo.
        holder.image.setTag(photo.filePath);

        this.bitmapCache.displayBitmap(holder.image, photo.thumbnailPath, photo.filePath, this.bitmapCallback);

        ImageLoaderHelper.displayDefault(photo.uri.toString(),holder.image);

        // Restores the tick and highlight from photo.selected, because a recycled view may still
        // show the previous photo's state.
        if (photo.selected) {
            holder.selectedIcon.setImageResource(R.drawable.list_option_tick);
            holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
        } else {
            holder.selectedIcon.setImageResource(-1);
            holder.text.setBackgroundColor(0);
        }

        // A final copy, so the anonymous click listener can reach this cell's views.
        final ViewHolder holderCopy = holder;
        holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This path is the key used for selectedItems.
                String photoPath = items.get(position).filePath;

                // With pendingRestart set on the app, the limit counts the app's badgeCount plus
                // this adapter's selections.
                if (((CalberioApp) activity.getApplication()).pendingRestart) {
                    // Under the limit any tap toggles; e.g. maxSelection 9, badgeCount 3 and
                    // selectedCount 5 give 8 < 9, so a select is allowed and raises selectedCount
                    // to 6, after which the sum is 9 and only deselects get through.
                    if (((CalberioApp) activity.getApplication()).badgeCount + selectedCount < ImageUtils.maxSelection) {
                        photo.selected = !photo.selected;
                        if (photo.selected) {
                            holderCopy.selectedIcon.setImageResource(R.drawable.list_option_tick);
                            holderCopy.text.setBackgroundResource(R.drawable.bgd_relatly_line);
                            selectedCount++;
                            if (selectedAlbum != null)
                                selectedAlbum.onSelectedCountChanged(selectedCount);
                            selectedItems.put(photoPath, photo);
                        } else if (!photo.selected) {
                            holderCopy.selectedIcon.setImageResource(-1);
                            holderCopy.text.setBackgroundColor(0);
                            selectedCount--;
                            if (selectedAlbum != null)
                                selectedAlbum.onSelectedCountChanged(selectedCount);
                            selectedItems.remove(photoPath);
                        }
                    } else {
                        // At or over the limit a selected photo may still be deselected, but
                        // tapping an unselected one only sends message 0 to the handler and
                        // changes nothing.
                        if (((CalberioApp) activity.getApplication()).badgeCount + selectedCount >= ImageUtils.maxSelection) {
                            if (photo.selected) {
                                photo.selected = !photo.selected;
                                holderCopy.selectedIcon.setImageResource(-1);
                                selectedCount--;
                                if (selectedAlbum != null)
                                    selectedAlbum.onSelectedCountChanged(selectedCount);
                                selectedItems.remove(photoPath);
                            } else {
                                Message msg = Message.obtain(handler, 0);
                                msg.sendToTarget();
                            }
                        }
                    }
                } else {
                    // Same rule as the pendingRestart branch, with ImageUtils.selectedPaths.size()
                    // in place of badgeCount.
                    if (ImageUtils.selectedPaths.size() + selectedCount < ImageUtils.maxSelection) {
                        photo.selected = !photo.selected;
                        // Writes the toggled photo back into items at its position.
                        items.set(position,photo);
                        if (photo.selected) {
                            holderCopy.selectedIcon.setImageResource(R.drawable.list_option_tick);
                            holderCopy.text.setBackgroundResource(R.drawable.bgd_relatly_line);
                            selectedCount++;
                            if (selectedAlbum != null)
                                selectedAlbum.onSelectedCountChanged(selectedCount);
                            selectedItems.put(photoPath, photo);
                        } else if (!photo.selected) {
                            holderCopy.selectedIcon.setImageResource(-1);
                            holderCopy.text.setBackgroundColor(0);
                            selectedCount--;
                            if (selectedAlbum != null)
                                selectedAlbum.onSelectedCountChanged(selectedCount);
                            selectedItems.remove(photoPath);
                        }
                    } else {
                        if (ImageUtils.selectedPaths.size() + selectedCount >= ImageUtils.maxSelection) {
                            if (photo.selected) {
                                photo.selected = !photo.selected;
                                holderCopy.selectedIcon.setImageResource(-1);
                                selectedCount--;
                                if (selectedAlbum != null)
                                    selectedAlbum.onSelectedCountChanged(selectedCount);
                                selectedItems.remove(photoPath);
                            } else {
                                Message msg = Message.obtain(handler, 0);
                                msg.sendToTarget();
                            }
                        }
                    }
                }

                // Redraws the visible cells so the whole grid matches the new selection state.
                notifyDataSetChanged();


            }


        });

        return v;
    }


    /**
     * Shows a loaded bitmap only when params[0] equals the view's current tag; a mismatch, a null
     * view or a null bitmap is logged and the view is left as it is.
     */
    BitmapCache.BitmapCallback bitmapCallback = new BitmapCache.BitmapCallback() {

        @Override
        public void onBitmapLoaded(ImageView image, Bitmap bmp, Object... params) {
            if (image != null && bmp != null) {
                String url = (String) params[0];
                if (url != null && url.equals((String) image.getTag())) {
                    image.setImageBitmap(bmp);
                } else {
                    Log.e(tag, "callback, bmp not match");
                }
            } else {
                Log.e(tag, "callback, bmp null");
            }
        }

    };


    /**
     * Replaces any previous listener; passing null stops the notifications.
     */
    public void setSelectionListener(SelectionListener listener) {
        selectedAlbum = listener;
    }

    /**
     * Gets the new selectedCount after each toggle, including a deselect made at the limit.
     */
    public interface SelectionListener {
        void onSelectedCountChanged(int i);
    }

}

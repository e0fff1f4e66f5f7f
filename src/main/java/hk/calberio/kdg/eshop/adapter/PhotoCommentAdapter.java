/*
 * Shows the photos picked for a comment as a three-column grid, with a trailing add cell until the
 * selection limit is reached. Its state lives in static fields on ImageUtils. selectedPaths is the
 * input, bitmaps holds the decoded images, and lastRotation is the index of the next path to
 * process. loadImages decodes the unprocessed paths on a background thread, saves each bitmap
 * through FileUtils, and posts the bitmap to the list on the handler's thread. It then sends
 * message 1, and the handler answers it with notifyDataSetChanged. Tapping a photo or the add cell
 * reports its position to OnPhotoSelectListener.
 */
package hk.calberio.kdg.eshop.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.RoundCornerImageView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@SuppressLint("HandlerLeak")
public class PhotoCommentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Starts at -1 and, like multiSelect, is only stored and read through its accessors.
     */
    private int selectedIndex = -1;

    /**
     * A path equal to this one, ignoring case, is decoded with the defaultFile flag set to true.
     */
    private String folderPath;

    private boolean multiSelect;


    private int screenWidth;

    /**
     * Static, so two loads never walk selectedPaths at the same time, even across adapter
     * instances. The second load waits, then finds lastRotation already at the end and only sends
     * a refresh.
     */
    private static final Object LOAD_LOCK = new Object();

    public PhotoCommentAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The context must be an Activity, because it is cast to read the screen width.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
    }

    private OnPhotoSelectListener listener;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * For example, with a limit of 9 and 4 bitmaps there are 5 cells; with 9 bitmaps there are 9.
     */
    @Override
    public int getCount() {
        // an extra "add" cell is shown until the limit is reached
        if (ImageUtils.bitmaps.size() == ImageUtils.maxSelection)
            return ImageUtils.bitmaps.size();
        else
            return ImageUtils.bitmaps.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_photoalbum_cell, parent, false);
            // Cells are square. If 30dp converts to 90 px on a 1080 px screen, each cell is (1080
            // - 90) / 3 = 330 px wide.
            int width = (screenWidth - DensityUtils.dip2px(context, 30)) / 3;
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        }
        if (UserSession.isChineseLocale(context))
            convertView.findViewById(R.id.add_image).setBackgroundResource(R.drawable.comment_add_picture);
        else
            convertView.findViewById(R.id.add_image).setBackgroundResource(R.drawable.comment_add_picture_en);
        // Both icons are reset on every bind, because a recycled view may last have been the add
        // cell.
        convertView.findViewById(R.id.group_ico).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.addimage_ico).setVisibility(View.GONE);
        int rounds = DensityUtils.dip2px(context, 5);
        RoundCornerImageView imageView = (RoundCornerImageView) convertView.findViewById(R.id.imageView);
        imageView.setRounds(rounds);
        imageView.setLeftUp(true);
        imageView.setRightUp(true);
        imageView.setLeftDown(true);
        imageView.setRightDown(true);

        // At the limit there is no add cell, and no click listener is set on group_ico in this
        // branch.
        if (ImageUtils.bitmaps.size() == ImageUtils.maxSelection) {
            imageView.setImageBitmap(ImageUtils.bitmaps.get(position));
        } else {
            // A position equal to the bitmap count is the add cell; its image is cleared and the
            // add icon is shown.
            if (position == ImageUtils.bitmaps.size()) {
                imageView.setImageBitmap(null);
                convertView.findViewById(R.id.group_ico).setVisibility(View.GONE);
                convertView.findViewById(R.id.addimage_ico).setVisibility(View.VISIBLE);
            } else {
                imageView.setImageBitmap(ImageUtils.bitmaps.get(position));
            }

            convertView.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setListener must be called before any tap, because the listener is invoked
                    // without a null check.
                    listener.onPhotoSelect(position);
                }
            });
        }

        return convertView;
    }

    public void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOAD_LOCK) {
                try {
                    // lastRotation is static, so each run resumes where the previous one stopped,
                    // and a refresh decodes only newly added paths.
                    while (!(ImageUtils.lastRotation == ImageUtils.selectedPaths.size())) {
                        String path = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                        Bitmap bmp ;
                        if(TextUtils.isEmpty(path)){
                            // An empty path is filled with the bitmap from R.drawable.nulls.
                            bmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.nulls)).getBitmap();
                        }else{
                            boolean defaultFile = path.equalsIgnoreCase(folderPath);
                            bmp = ImageUtils.decodeScaled(path, defaultFile);
                        }

                        final Bitmap added = bmp;
                        // The Handler was built without a Looper, so it runs on the thread that
                        // created the adapter. The bitmap is posted before the refresh message
                        // sent below, and the two are handled in order, so the list already holds
                        // the bitmap when notifyDataSetChanged runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.bitmaps.add(added);
                            }
                        });
                        String fileName;
                        if(TextUtils.isEmpty(path)){
                            // placeholder image for an empty path
                            ImageUtils.encodedThumbs.add(toBase64(bmp));
                            // Placeholder files are named with the current time, since there is no
                            // path to name them after.
                            fileName = "null" + System.currentTimeMillis();
                        }else{
                            // Paths inside the app's image directory get a trailing "." so the
                            // whole last segment becomes the name, as ".../abc" gives "abc". Other
                            // paths lose their extension, as "/sdcard/p1.jpg" gives "p1".
                            if(path.contains(FileHelper.getImageDir(context).getPath()+ "/")){
                                path = path + ".";
                            }
                            fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                        }

                        FileUtils.saveBitmap(bmp, fileName);
                        // The index only advances after the bitmap is saved. An exception ends the
                        // loop at that index, and the next load starts again from it.
                        ImageUtils.lastRotation++;
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);

                    }

                    // This final message makes sure the grid refreshes even when there was nothing
                    // new to load.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            }
        }).start();
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setListener(OnPhotoSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Runs the same incremental load as loadImages.
     */
    public void refresh(){
        loadImages();
    }

    /**
     * Built during construction, so it is bound to the constructing thread's Looper. Message 1 is
     * the only refresh signal.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    };

    public interface OnPhotoSelectListener {
        void onPhotoSelect(int index);
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG in Base64.DEFAULT form, which includes line breaks.
     * A null bitmap gives null, and so does a failed flush or close.
     */
    private static String toBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // Reading the bytes after close still works, because closing a
                // ByteArrayOutputStream has no effect on its buffer.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

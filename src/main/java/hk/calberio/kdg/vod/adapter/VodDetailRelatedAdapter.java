/*
 * Shows a recycler list of JSON objects that are either related links or attached files, chosen
 * per item by its integer "type" field. getViewType reads that field, and OnCreateViewHolder maps
 * 2 to a file holder and every other value to a related-link holder. Link rows open their URL in
 * WebViewActivity. File rows preview image files in a popup and pass other files to the system
 * through a VIEW intent. When the hosting context is a SuperPlayerActivity, playback is paused
 * while an image preview is open and resumed when it is dismissed.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.qcloud.tuicore.util.FileUtil;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONObject;

/**
 * 详情页下面的列表
 */

public class VodDetailRelatedAdapter extends RecyclerArrayAdapter<JSONObject> {

    public VodDetailRelatedAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 and any unknown type, including 0 from items with no "type" field, use the
        // related layout.
        if (viewType == 1)
            return new RelatedViewHolder(parent, R.layout.item_vod_related);
        else if (viewType == 2) {
            return new FileViewHolder(parent, R.layout.item_vod_file);
        }
        return new RelatedViewHolder(parent, R.layout.item_vod_related);
    }


    /**
     * Binds the item's title, detail and image fields, and makes the whole row open the item's
     * link.
     */
    public class RelatedViewHolder extends BaseViewHolder<JSONObject> {
        ImageView thumbnail;
        TextView titleText;
        TextView detailText;

        public RelatedViewHolder(ViewGroup parent, int res) {
            super(parent, res);
            thumbnail = (ImageView) findViewById(R.id.imageView);
            titleText = (TextView) findViewById(R.id.title_tv);
            detailText = (TextView) findViewById(R.id.resume_tv);
        }

        @Override
        public void setData(final JSONObject data) {
            titleText.setText(data.optString("title"));
            detailText.setText(data.optString("detail"));
            // The bg_banner_null drawable shows while the image loads and also when loading fails.
            Glide.with(getContext()).load(data.optString("image")).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(thumbnail);
            // The background is rebuilt on every bind, with a 1dp stroke converted to pixels for
            // the screen density.
            itemView.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), 5, Color.WHITE, Color.parseColor("#55CCCCCC"), DensityUtils.dp2px(getContext(), 1.0F)));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // optString gives an empty string when "url" is absent, so the extra is never
                    // null.
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("url", data.optString("url"));
                    getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows an attachment's name and formatted size, with an icon chosen from the file extension.
     */
    public class FileViewHolder extends BaseViewHolder<JSONObject> {
        ImageView thumbnail;
        TextView titleText;
        TextView detailText;

        public FileViewHolder(ViewGroup parent, int res) {
            super(parent, res);
            thumbnail = (ImageView) findViewById(R.id.imageView);
            titleText = (TextView) findViewById(R.id.title_tv);
            detailText = (TextView) findViewById(R.id.resume_tv);
        }

        @Override
        public void setData(final JSONObject data) {
            final String fileName = data.optString("file_name");
            titleText.setText(fileName);
            // A missing "size" reads as 0 through optLong.
            detailText.setText(FileUtil.formatFileSize((data.optLong("size"))));
            // For example, "Scan.JPG" lowercases to "scan.jpg" and gets the image icon, while
            // "notes.pdf" gets the document icon.
            if (isImageFile(fileName)) {
                thumbnail.setImageResource(R.drawable.file_upload_jpg);
            } else {
                thumbnail.setImageResource(R.drawable.file_upload_doc);
            }
            itemView.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), 5, Color.WHITE, Color.parseColor("#55CCCCCC"), DensityUtils.dp2px(getContext(), 1.0F)));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same extension test decides between the in-app image popup and an
                    // outside viewer.
                    if (isImageFile(fileName)) {
                        PhotoViewPopup popup = new PhotoViewPopup(getContext(), 0);
                        popup.setUrl(data.optString("file_url"));
                        // Resumes the player only when the holder's context is the player screen,
                        // matching the pause below.
                        popup.setDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (getContext() instanceof SuperPlayerActivity) {
                                    SuperPlayerActivity activity = (SuperPlayerActivity) getContext();
                                    activity.resumePlayback();
                                }
                            }
                        });
                        popup.show(view);
                        // Pausing right after show stops the video while the image covers it.
                        if (getContext() instanceof SuperPlayerActivity) {
                            SuperPlayerActivity activity = (SuperPlayerActivity) getContext();
                            activity.pausePlayback();
                        }
                    } else {
                        // startActivity throws when no app can handle the URI, so the catch shows
                        // an invalid-address toast instead of crashing.
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(data.optString("file_url"));
                            intent.setData(content_url);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.showToastMessage(getContext().getString(R.string.url_invalid_address));
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Matches a substring anywhere in the name, ignoring case, so "photo.jpg.zip" also counts as
     * an image; an empty name returns false.
     */
    public boolean isImageFile(String fileName) {
        String lowcaseFileName = fileName.toLowerCase();
        return lowcaseFileName.contains(".png") || lowcaseFileName.contains(".jpg") || lowcaseFileName.contains(".jpeg");
    }

    @Override
    public int getViewType(int position) {
        // A null item reports type 0, which OnCreateViewHolder treats as a related-link row.
        JSONObject data = getItem(position);
        if (data != null) {
            return data.optInt("type");
        }
        return 0;
    }
}

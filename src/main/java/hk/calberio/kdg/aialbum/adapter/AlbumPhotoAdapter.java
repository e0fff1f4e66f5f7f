/*
 * Shows album media grouped by day: each list row is a date header over a grid of thumbnails for
 * that day's "photos" array. setData also flattens every photo into mediaList, in day order and
 * then photo order. That list and a photo's index in it are passed to PhotoViewerActivity when a
 * thumbnail is tapped, so setData must run before any tap. In check mode, selection is stored as
 * an "isCheck" flag written into the photo JSON objects themselves. With checkLimited set, the
 * total checked across all days is capped at maxCheck, and the listener hears about each accepted
 * toggle.
 */
package hk.calberio.kdg.aialbum.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.config.GlideHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotoAdapter extends BaseAdapter {
    private boolean checkMode;
    private int columns = 3;
    private boolean manageMode;
    /**
     * Appended to fileUrl to request an image thumbnail for grid cells and for the beans' cover
     * and thumbnail fields.
     */
    private String thumbnailSuffix = "?imageMogr2/thumbnail/480x480";
    /**
     * Null until setData runs; its order matches the order cells appear in, which indexOfMedia
     * relies on.
     */
    private ArrayList<DSMediaBean> mediaList;
    private OnCheckChangedListener checkListener;
    /**
     * When true, check mode cannot select more than maxCheck photos in total, and the deleteAuth
     * check further down no longer hides check icons.
     */
    private boolean checkLimited ;
    private int maxCheck=50;

    public AlbumPhotoAdapter(Context context) {
        super(context);
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * No refresh is triggered here, so the new mode only shows on the next bind.
     */
    public void setManageMode(boolean manageMode) {
        this.manageMode = manageMode;
    }

    public void setCheckLimited(boolean checkLimited) {
        this.checkLimited = checkLimited;
    }

    /**
     * Used both as the grid column count and as the divisor for cell width, so it must be
     * positive. Only a value of 3 allows the approval badge.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setCheckListener(OnCheckChangedListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Rebuilding here keeps the viewer's media list and indices in step with the rows just set.
     */
    @Override
    public void setData(JSONArray data) {
        super.setData(data);
        rebuildMediaList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_album_photo, null);
        }
        JSONObject day = data.optJSONObject(position);
        TextView timeTv = convertView.findViewById(R.id.create_time_tv);
        timeTv.setText(day.optString("createDate"));
        JSONArray photos = day.optJSONArray("photos");
        NoScrollGridView gridView = convertView.findViewById(R.id.gridView);
        gridView.setNumColumns(columns);
        // A fresh inner adapter is created on every bind, capturing this day's photos array.
        gridView.setAdapter(new android.widget.BaseAdapter() {
            @Override
            public int getCount() {
                return photos == null ? 0 : photos.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View converView, ViewGroup viewGroup) {
                // Cells are inflated anew each time; the recycled view argument is not used.
                View item = View.inflate(context, R.layout.item_album_photo_grid, null);
                JSONObject photo = photos.optJSONObject(i);
                // Each cell is a square of (screen width − 32dp) / columns. For example, on a
                // 1080px screen at density 3, (1080 − 96) / 3 gives 328px.
                int cardWidht = DisplayUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 16f * 2);
                cardWidht = cardWidht / columns;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardWidht, cardWidht);
                ImageView imageView = item.findViewById(R.id.imageView);
                item.setLayoutParams(layoutParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context,PhotoViewerActivity.class);
                        intent.putParcelableArrayListExtra("mediaList",mediaList);
                        // If the id is not found, indexOfMedia returns 0, so the viewer opens at
                        // the first item.
                        intent.putExtra("position",indexOfMedia(photo.optString("id")));
                        intent.putExtra("approvalState",photo.optInt("approvalState"));
                        intent.putExtra("isAiAlbum",true);
                        context.startActivity(intent);
                    }
                });
                TextView durationTv = item.findViewById(R.id.duration_tv);
                String imgUrl = "";
                // fileType 1 is drawn from fileUrl plus the thumbnail suffix with no duration
                // badge. Any other type uses the "thumbnail" field and shows videoDuration on a
                // translucent rounded badge.
                if (photo.optInt("fileType") == 1) {
                    imgUrl = photo.optString("fileUrl") + thumbnailSuffix;
                    durationTv.setVisibility(View.GONE);
                } else {
                    imgUrl = photo.optString("thumbnail");
                    durationTv.setText(photo.optString("videoDuration"));
                    durationTv.setVisibility(View.VISIBLE);
                    durationTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#50000000"), DensityUtils.dp2px(context, 2)));
                }
                GlideHelper.loadRoundedImage(imageView, imgUrl, null, 4);
                item.findViewById(R.id.dot_view).setBackground(ShapeDrawables.createStrokedDrawable(context, 6, Color.RED, Color.WHITE, 0));
                ImageView iv_check = item.findViewById(R.id.iv_check);
                if (checkMode) {
                    iv_check.setVisibility(View.VISIBLE);
                    // Icon state is read back from the photo's own flag, so selections survive
                    // rebinds and scrolling.
                    if (photo.optBoolean("isCheck", false)) {
                        iv_check.setImageResource(R.drawable.icon_ds_checked);
                    } else {
                        iv_check.setImageResource(R.drawable.icon_ds_check);
                    }
                    iv_check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // count already checked photos across all days before allowing another
                                if(checkLimited && !photo.optBoolean("isCheck",false)){
                                    int num=0;
                                    for(int i=0;i<data.length();i++){
                                        JSONObject photo=data.optJSONObject(i);
                                        JSONArray photos=photo.optJSONArray("photos");
                                        if(photos!=null){
                                            for(int j=0;j<photos.length();j++){
                                                JSONObject check=photos.optJSONObject(j);
                                                if(check.optBoolean("isCheck")){
                                                    num++;
                                                }
                                            }
                                        }
                                    }
                                    // For example, with 50 photos already checked, num is 50 ≥ 50,
                                    // so a toast shows the count and the tap is ignored without
                                    // toggling or notifying.
                                    if(num>=maxCheck){
                                        ToastUtils.showToastMessage(context.getString(R.string.album_check_max,""+num));
                                        return ;
                                    }
                                }
                                // The flag is written into the shared JSON object, so callers can
                                // collect the selection by scanning data.
                                photo.put("isCheck", !photo.optBoolean("isCheck", false));
                                if (photo.optBoolean("isCheck", false)) {
                                    iv_check.setImageResource(R.drawable.icon_ds_checked);
                                } else {
                                    iv_check.setImageResource(R.drawable.icon_ds_check);
                                }
                                // Fired only after an accepted toggle, never when the cap refuses
                                // the tap.
                                if(checkListener!=null){
                                    checkListener.onCheckChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    iv_check.setVisibility(View.GONE);
                }

                // Runs after the check-mode branch and can override it: unless manage mode or the
                // check limit is on, photos without deleteAuth lose their check icon even in check
                // mode.
                if (!(manageMode||checkLimited) && !photo.optBoolean("deleteAuth")) {
                    iv_check.setVisibility(View.GONE);
                }
                TextView approval_tv = item.findViewById(R.id.approval_tv);
                approval_tv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B55DCE"),
                        ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_RIGHT)));
                // The pending-approval badge and half-transparent image appear only for
                // approvalState 1, outside check mode, in the three-column layout; any other case
                // sets full opacity.
                if (photo.optInt("approvalState") == 1 && !checkMode&&columns==3) {
                    approval_tv.setVisibility(View.VISIBLE);
                    imageView.setAlpha(0.5f);
                } else {
                    approval_tv.setVisibility(View.GONE);
                    imageView.setAlpha(1.0f);
                }
                return item;
            }
        });
        return convertView;
    }

    /**
     * Linear search by id that returns the first match, or 0 when no photo matches. It requires
     * mediaList to have been built by setData.
     */
    public int indexOfMedia(String id) {
        int index = 0;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Each day is expected to carry a "photos" array here. Beans are added in the same
     * day-then-photo order the grids display.
     */
    public void rebuildMediaList() {
        mediaList = new ArrayList<>();
        if (data != null && data.length() != 0) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject day = data.optJSONObject(i);
                JSONArray photos = day.optJSONArray("photos");
                for (int j = 0; j < photos.length(); j++) {
                    JSONObject photo = photos.optJSONObject(j);
                    int type = photo.optInt("fileType");
                    DSMediaBean mediaBean = new DSMediaBean();
                    mediaBean.setId(photo.optString("id"));
                    // fileType 2 stores videoId as the url; other types store the thumbnail field.
                    // Cover and thumbnail both use fileUrl plus the suffix, while the download url
                    // keeps the bare fileUrl.
                    mediaBean.setUrl(photo.optString(type == 2 ? "videoId" : "thumbnail"));
                    mediaBean.setDataType(type);
                    mediaBean.setFileName(photo.optString("fileName"));
                    mediaBean.setDuration(photo.optString("videoDuration"));
                    mediaBean.setCoverImg(photo.optString("fileUrl") + thumbnailSuffix);
                    mediaBean.setThumbnail(photo.optString("fileUrl") + thumbnailSuffix);
                    mediaBean.setDownUrl(photo.optString("fileUrl"));
                    mediaBean.setCoverFlagNum(0);
                    mediaBean.setCover(false);
                    mediaBean.setCollected(false);
                    mediaList.add(mediaBean);
                }
            }
        }
    }
    /**
     * Called after each accepted check toggle so the owner can refresh counts or actions.
     */
    public interface OnCheckChangedListener{
        void onCheckChanged();
    }
}

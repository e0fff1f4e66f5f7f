/*
 * Lists related videos, each with a rounded cover, a duration badge, the author name in the
 * preferred language, a view count with relative time and small tag chips. Tapping a row opens
 * `SuperPlayerActivity` with that item's JSON. The tap clears the row's unread dot, then finishes
 * the hosting activity, so the list must be shown in an `Activity` context.
 */
package hk.calberio.kdg.vod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodVideoRelatedAdapter extends RecyclerArrayAdapter<JSONObject> {

    public VodVideoRelatedAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RelatedViewHolder(parent, R.layout.listcell_message_video);
    }

    /**
     * Takes seconds. Values from one hour up use "HH:mm:ss" and shorter values use "mm:ss"; for
     * example, 75 gives "01:15" and 3725 gives "01:02:05".
     */
    public static String formatDuration(int duration) {
        SimpleDateFormat formatter;
        if (duration >= 3600) {
            formatter = new SimpleDateFormat("HH:mm:ss");
        } else {
            formatter = new SimpleDateFormat("mm:ss");
        }
        // The formatter works in milliseconds since the epoch, so seconds are scaled by 1000.
        duration *= 1000;
        // UTC keeps the local time zone offset from being added to the duration.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return formatter.format(duration);
    }


    public class RelatedViewHolder extends BaseViewHolder<JSONObject> {

        LinearLayout contentLayout;
        LinearLayout topLayout;
        RoundCornerImageView coverImg;
        TextView titleTv;
        TextView descTv;
        TextView durationTv;
        LinearLayout tagLayout;
        View readDot;
        ImageView typeImg;
        TextView authorTv;

        public RelatedViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);

            contentLayout = getView(R.id.content_layout);
            topLayout = getView(R.id.top_layout);
            coverImg = getView(R.id.imageView);
            titleTv = getView(R.id.title_tv);
            descTv = getView(R.id.desc_tv);
            durationTv = getView(R.id.duration_tv);
            tagLayout = getView(R.id.tag_layout);
            readDot = getView(R.id.read_dot);
            typeImg = getView(R.id.type_img);
            authorTv = getView(R.id.author_tv);

        }

        @Override
        public void setData(final JSONObject item) {
            Context context = getContext();
            topLayout.setVisibility(View.GONE);
            contentLayout.setBackgroundColor(Color.WHITE);
            titleTv.setText(item.optString("fileName"));
            coverImg.setRounds(DensityUtils.dp2px(context, 8));
            coverImg.setAllRounds(true);
            ImageLoaderHelper.displayRoundedCorner(item.optString("coverUrl"), coverImg, DensityUtils.dp2px(context, 5), R.drawable.bg_topic_hor_null);
            durationTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#55000000"), 2));
            durationTv.setText(formatDuration(item.optInt("duration")));
            String name;
            // Picks the name in the device's language and falls back to the other language when it
            // is empty.
            if (UserSession.isChineseLocale(context)) {
                name = item.optString("createName_zh");
                if (TextUtils.isEmpty(name)) {
                    name = item.optString("createName_en");
                }
            } else {
                name = item.optString("createName_en");
                if (TextUtils.isEmpty(name)) {
                    name = item.optString("createName_zh");
                }
            }
            // Builds "<author> • <pvCount><seen label> • <relative time>".
            descTv.setText(name + " • " + item.optString("pvCount") + context.getString(R.string.vod_seen_num) + " • " + MiscUtils.formatRelativeTimestamp(context, item.optString("createTime")));
            // Only the value 1 shows the icon; other or missing values hide it.
            if (item.optInt("isPublicVideo") == 1) {
                typeImg.setVisibility(View.VISIBLE);
            } else {
                typeImg.setVisibility(View.GONE);
            }
            // A `play_status` of 1 shows the unread dot; the click handler below clears it.
            if (item.optInt("play_status") == 1) {
                readDot.setVisibility(View.VISIBLE);
            } else {
                readDot.setVisibility(View.GONE);
            }

            // Builds the tag chips. A non-empty `courseName` adds one chip, and one " ... " chip
            // is added if `categoryList` or `unitList` has entries. For example, course "Math"
            // plus two categories gives the chips "Math" and " ... ".
            JSONArray jsonArray = new JSONArray();
            try {
                if (!TextUtils.isEmpty(item.optString("courseName"))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", item.optString("courseName"));
                    jsonArray.put(jsonObject);
                }
                boolean hasOther = false;
                if (item.optJSONArray("categoryList") != null && item.optJSONArray("categoryList").length() > 0) {
                    hasOther = true;
                }
                if (item.optJSONArray("unitList") != null && item.optJSONArray("unitList").length() > 0) {
                    hasOther = true;
                }
                if (hasOther) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", " ... ");
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Clears chips left from a previous bind of this recycled holder before adding new
            // ones.
            tagLayout.removeAllViews();
            for (int i = 0; i < jsonArray.length(); i++) {
                TextView textView = new TextView(context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.setPadding(DensityUtils.dp2px(context, 5), DensityUtils.dp2px(context, 1), DensityUtils.dp2px(context, 5), DensityUtils.dp2px(context, 1));
                // Each chip gets a rounded, stroked background with 5dp right spacing, 12dp text
                // and grey text.
                textView.setBackground(ShapeDrawables.createStrokedDrawable(context, 25, Color.parseColor("#E4E8ED"), 0, 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, DensityUtils.dp2px(context, 5), 0);
                textView.setLayoutParams(params);
                textView.setTextColor(Color.parseColor("#949494"));
                textView.setText(jsonArray.optJSONObject(i).optString("name"));
                tagLayout.addView(textView);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "data" extra is serialised here, before the reset below, so it still
                    // carries the item's old `play_status`.
                    Intent intent = new Intent(getContext(), SuperPlayerActivity.class);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isBackOpenWindows", false);
                    // Clearing the flag on the shared object and redrawing hides the dot if this
                    // list is shown again.
                    if (item.optInt("play_status") == 1) {
                        try {
                            item.put("play_status", 0);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // After starting the player, the current screen is finished by casting the
                    // adapter's context to `Activity`.
                    getContext().startActivity(intent);
                    ((Activity) getContext()).finish();
                }
            });
        }
    }
}

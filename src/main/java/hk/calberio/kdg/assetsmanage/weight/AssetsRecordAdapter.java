/*
 * Holds one row of an asset application record list and binds a JSON record into it. bind draws
 * the cover, the name with its code, a status badge, the applicant, the applied count, a usage
 * time and a location. It reads the "tab" field both to choose some status texts and to pick the
 * screen opened on click. Each status code maps to a label and a text color, and the usage time
 * depends on assetType and useCycleType.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.AssetsDetailActivity;
import hk.calberio.kdg.assetsmanage.AssetsLostActivity;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsRecordAdapter extends ViewHolder {


    public AssetsRecordAdapter(Context context, int layoutId) {
        // A layoutId of 0 falls back to the default record row layout.
        super(context, layoutId == 0 ? R.layout.item_assets_record_list : layoutId);

    }

    public void bind(JSONObject object) {

        itemView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context, 8, Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dipToPx(context, 0.5f)));
        itemView.findViewById(R.id.cover_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FAFAFA"), 4));
        ImageView coverImg = (ImageView) itemView.findViewById(R.id.cover_img);
        // 封面图
        Glide.with(coverImg).load(object.optString("assetCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(context, 4f))))
                .placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FAFAFA"), 4))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);

        TextView nameTv = (TextView) itemView.findViewById(R.id.name_tv);
        // Name and code are joined as name(code); for example, "Projector" and "A001" give
        // "Projector(A001)".
        nameTv.setText(object.optString("assetName") + "(" + object.optString("assetCode") + ")");

        TextView statusTv = (TextView) itemView.findViewById(R.id.status_tv);
        statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FAFAFA"), 16));
        String status = "";
        // These defaults are kept by cases that set nothing of their own: an empty label and the
        // text color #646464.
        String color = "#646464";
        // optInt gives 0 when applicationStatus is missing or not a number, so such records fall
        // into the cancelled case.
        int s = object.optInt("applicationStatus");
        switch (s) {
            case 0:
                status = "• " + context.getString(R.string.assets_cancelled);
                break;
            case 1:
                status = "• " + context.getString(R.string.assets_pending);
                color = "#B55DCE";
                break;
            case 2:
                // With tab "application", status 2 shows the unreceived label; with any other tab
                // it shows the pass label. Both use #F38E26.
                status = "application".equals(object.optString("tab")) ? ("• " + context.getString(R.string.assets_unreceive)) : ("• " + context.getString(R.string.lib_pass_yes));
                color = "#F38E26";
                break;
            case 3:
                // Status 3 also splits by tab: "application" shows the received label in #03C2CA,
                // and any other tab shows the not-pass label in the default color.
                if ("application".equals(object.optString("tab"))) {
                    status = "• " + context.getString(R.string.assets_received);
                    color = "#03C2CA";
                } else {
                    status = "• " + context.getString(R.string.assets_not_pass);
                }
                break;
            case 4:
                status = "• " + context.getString(R.string.assets_not_pass);
                break;
            case 5:
                status = "• " + context.getString(R.string.assets_returned);
                break;
            default:
                // Unknown codes leave the label empty and blank the color, so the check below
                // skips setTextColor and the view keeps the color it already had.
                color = "";
                break;
        }
        statusTv.setText(status);
        if (!TextUtils.isEmpty(color)) {
            statusTv.setTextColor(Color.parseColor(color));
        }
        TextView userTv = (TextView) itemView.findViewById(R.id.apply_user_tv);
        userTv.setText(context.getString(R.string.assets_apply_user) + "：" + object.optString("borrower"));
        TextView countTv = (TextView) itemView.findViewById(R.id.apply_count_tv);
        countTv.setText(context.getString(R.string.assets_apply_count) + "：" + object.optString("applicationNum"));
        TextView timeTv = (TextView) itemView.findViewById(R.id.use_date_tv);
        TextView locationTv = (TextView) itemView.findViewById(R.id.apply_location_tv);
        // Usage time rules: assetType 3 always shows the "- - -" placeholder. useCycleType 0 shows
        // a start–end date range when borrowStartTime is present. Any other cycle type shows
        // useTime followed by the lesson range.
        if (object.optInt("assetType") == 3) {
            timeTv.setText(context.getString(R.string.assets_use_time) + "：" + "- - -");
        } else {
            if (object.optInt("useCycleType") == 0) {
                if (TextUtils.isEmpty(object.optString("borrowStartTime"))) {
                    timeTv.setText(context.getString(R.string.assets_use_time) + "：" + "- - -");
                } else {
                    timeTv.setText(context.getString(R.string.assets_use_time) + "：" + MiscUtils.toShortDateTime(object.optString("borrowStartTime")) + " - " + MiscUtils.toShortDateTime(object.optString("borrowEndTime")));
                }
            } else {
                int start = object.optInt("lessonStart");
                int end = object.optInt("lessonEnd");
                String useTime = object.optString("useTime");
                if (TextUtils.isEmpty(useTime)) {
                    timeTv.setText(context.getString(R.string.assets_use_time) + "：" + "- - -");
                } else {
                    // The lesson range goes to the assets_tang format as one argument. For
                    // example, lessonStart 2 and lessonEnd 4 give "2-4", and missing lessons read
                    // as 0 and give "0-0".
                    timeTv.setText(context.getString(R.string.assets_use_time) + "：" + useTime + " " + context.getString(R.string.assets_tang, start + "-" + end));
                }
            }
        }
        // Location is the position name, followed by " > " and the first child's name when
        // children exist. With no positionVo, or an empty name, the "- - -" placeholder is shown.
        JSONObject positionVo = object.optJSONObject("positionVo");
        String location = "";
        if (positionVo != null) {
            JSONArray array = positionVo.optJSONArray("children");
            if (array == null || array.length() == 0) {
                location = positionVo.optString("name");
            } else {
                location = positionVo.optString("name") + " > " + array.optJSONObject(0).optString("name");
            }
        }
        locationTv.setText(context.getString(R.string.assets_apply_location) + "：" + (TextUtils.isEmpty(location) ? "- - -" : location));

        itemView.setOnClickListener(v -> onItemClick(object, v));
    }

    /**
     * Only the exact tab value "application" opens the detail screen; any other or missing tab
     * opens the lost screen. Both screens receive the whole record as a JSON string under the
     * "data" extra.
     */
    private void onItemClick(JSONObject jsonObject, View v) {
        if ("application".equals(jsonObject.optString("tab"))) {
            Intent intent = new Intent(context, AssetsDetailActivity.class);
            intent.putExtra("data", jsonObject.toString());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AssetsLostActivity.class);
            intent.putExtra("data", jsonObject.toString());
            context.startActivity(intent);
        }
    }
}

/*
 * Holds one asset row for an apply list and binds a JSON asset record into it: cover image, name,
 * classification path, stock and available counts, and an apply button. bind draws the plain
 * style, and bindCard can also switch on a card style with a stroked background and margins. Both
 * the apply button and the whole row open the apply detail screen with the full record passed as a
 * JSON string under the "data" extra. That screen therefore receives the same data the row was
 * drawn from.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.AssetsApplyDetailActivity;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsApplyAdapter extends ViewHolder {

    private int padding;
    public AssetsApplyAdapter(Context context, int layoutId) {
        // A layoutId of 0 picks the default row layout, so callers pass 0 unless they supply a
        // layout of their own.
        super(context, layoutId == 0 ? R.layout.item_assets_apply_list : layoutId);

        // The 16dp margin is converted to pixels once here and reused by every card-style bind.
        padding = DensityUtils.dipToPx(context, 16f);
    }

    public void bind(JSONObject object) {
        bindCard(object, false);
    }

    public void bindCard(JSONObject object, boolean isCard) {
        ImageView coverImg = (ImageView) itemView.findViewById(R.id.cover_img);
        TextView nameTv = (TextView) itemView.findViewById(R.id.name_tv);
        TextView classTv = (TextView) itemView.findViewById(R.id.class_tv);
        TextView numberTv = (TextView) itemView.findViewById(R.id.number_tv);

        Glide.with(coverImg).load(object.optString("coverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(context, 4f))))
                .placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FAFAFA"), 4))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        // The class text is the parent name, followed by " > " and the first child's name when the
        // children array is non-empty. For example, name "Furniture" with a first child "Chairs"
        // gives "Furniture > Chairs". Later children are ignored, and without classificationVo the
        // class text is left as it was.
        JSONObject classificationVo = object.optJSONObject("classificationVo");
        if (classificationVo != null) {
            String parentName = classificationVo.optString("name");
            JSONArray childArray = classificationVo.optJSONArray("children");
            String childName = null;
            if (childArray != null && childArray.length() != 0) {
                childName = childArray.optJSONObject(0).optString("name");
            }
            classTv.setText(childName != null ? (parentName + " > " + childName) : parentName);
        }
        nameTv.setText(object.optString("name"));
        // The count string resource is formatted with stockNum as its first argument and
        // availableNum as its second.
        numberTv.setText(context.getString(R.string.assets_count_desc, object.optString("stockNum"), object.optString("availableNum")));
        itemView.findViewById(R.id.apply_tv).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFDB29"), 24));
        // These listeners capture this bind's record, so rebinding the holder replaces them with
        // listeners for the new record.
        itemView.findViewById(R.id.apply_tv).setOnClickListener(v -> onApplyClick(object, v));
        itemView.setOnClickListener(v -> onItemClick(object, v));

        // 卡片样式
        if (isCard) {
            LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
            contentLayout.setBackground(ShapeDrawables.createStrokedDrawable(context, 8, Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dipToPx(context, 0.5f)));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            // Card margins are 16dp on the top, left and right and none at the bottom, so stacked
            // cards are spaced by their top margins.
            layoutParams.topMargin = padding;
            layoutParams.bottomMargin = 0;
            layoutParams.rightMargin = padding;
            layoutParams.leftMargin = padding;
            contentLayout.setLayoutParams(layoutParams);
        }
    }

    private void onApplyClick(JSONObject jsonObject, View v) {
        Intent intent = new Intent(context, AssetsApplyDetailActivity.class);
        intent.putExtra("data", jsonObject.toString());
        context.startActivity(intent);
    }

    private void onItemClick(JSONObject jsonObject, View v) {
        Intent intent = new Intent(context, AssetsApplyDetailActivity.class);
        intent.putExtra("data", jsonObject.toString());
        context.startActivity(intent);
    }
}

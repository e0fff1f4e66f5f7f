/*
 * Binds one row per borrowed asset in a list adapter. getView reuses or inflates the row layout
 * and reads the JSON object at the row's position from the inherited data. It then fills in the
 * name, the stock code, a fixed count and a cover image. Glide loads the cover after getView
 * returns, and a rounded placeholder shows until the image arrives.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class AssetBorrowListAdapter extends BaseAdapter {

    public AssetBorrowListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows come back non-null and skip inflation, and every field below is rebound
        // each time, so no values from the previous position remain.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_asset_borrow_list, null);
        }
        JSONObject object = data.optJSONObject(i);

        // The stroked background is rebuilt on every bind, with corner radius 4 and stroke width 2
        // as passed to ShapeDrawables.
        view.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));
        TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
        ImageView coverImg = (ImageView) view.findViewById(R.id.cover_img);
        TextView codeTv = (TextView) view.findViewById(R.id.code_tv);
        TextView countTv = (TextView) view.findViewById(R.id.count_tv);

        nameTv.setText(object.optString("assetName"));
        codeTv.setText(context.getString(R.string.assets_item_code) + object.optString("stockCode"));
        // The count text is always the label followed by 1, whatever the record holds.
        countTv.setText(context.getString(R.string.notice_number_text) + "：1");
        // 封面图
        Glide.with(coverImg).load(object.optString("assetCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dipToPx(context, 4f))))
                .placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DEDEDE"), 4))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        return view;
    }
}

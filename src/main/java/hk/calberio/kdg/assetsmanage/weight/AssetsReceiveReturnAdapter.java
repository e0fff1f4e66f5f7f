/*
 * Binds rows of a list adapter for assets being received or returned. getView reuses or inflates
 * the row layout and takes the JSON object at the row's position from the inherited data. It then
 * fills in the asset name, a stock code line and a cover image. Glide fetches the cover after
 * getView returns, and a rounded placeholder shows until it arrives.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.graphics.Color;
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

public class AssetsReceiveReturnAdapter extends BaseAdapter {


    public AssetsReceiveReturnAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_assets_receive_return_list, null);
        }
        JSONObject object = data.optJSONObject(i);

        // The background is rebuilt on each bind, so recycled rows always get the stroked style
        // with radius 4 and stroke width 2.
        view.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));

        TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
        TextView codeTv = (TextView) view.findViewById(R.id.code_tv);
        ImageView coverImg = (ImageView) view.findViewById(R.id.cover_img);
        nameTv.setText(object.optString("assetName"));
        // The code line is the localized label with stockCode appended directly, so any separator
        // must be part of the label string.
        codeTv.setText(context.getString(R.string.assets_item_code) + object.optString("stockCode"));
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

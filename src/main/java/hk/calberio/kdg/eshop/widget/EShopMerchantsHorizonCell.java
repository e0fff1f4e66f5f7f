/*
 * Shows merchant categories as a horizontal strip of coloured, rounded tiles, each with an icon
 * and a name, built from a JSONArray. Tapping a tile opens the merchant list screen and passes
 * that tile's nested merchants array as a JSON string.
 */
package hk.calberio.kdg.eshop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.prirario.widget.HorizontalListView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.EShopMerchantActivity;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class EShopMerchantsHorizonCell extends ViewHolder {
    public EShopMerchantsHorizonCell(Context context, int layoutId) {
        // A layoutId of 0 selects the default horizontal layout; any other value is used as a
        // layout resource id.
        super(context, layoutId == 0? R.layout.listcell_merchants_horizon: layoutId);
    }

    public void bindMerchants(final JSONArray merchants) {
        // A null array returns before any adapter or click listener is set, so the list keeps
        // whatever it showed before.
        if (merchants == null) return;
        HorizontalListView listView = (HorizontalListView) itemView.findViewById(R.id.listView);
        listView.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                return merchants == null ? 0 : merchants.length();
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                View mView = View.inflate(context, R.layout.listcell_merchants_horizon_gallery, null);

                // The context must be an Activity, because it is cast here to read the display
                // width.
                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                JSONObject item = merchants.optJSONObject(position);

                LinearLayout item_layout = (LinearLayout) mView.findViewById(R.id.item_layout);
                // Each tile is half of the screen width minus 36 dp wide, and its height is fixed
                // at 60 dp.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dpToPx(context, 36)) / 2, DensityUtils.dpToPx(context, 60));
                // Every tile gets a 12 dp left margin; only the last one also gets a right margin
                // of 12 / length dp in integer division, e.g. 1 tile gives 12, 3 give 4, 5 give 2
                // and 13 or more give 0.
                if(merchants.length()-1 == position){
                    layoutParams.setMargins(DensityUtils.dpToPx(context, 12),0,DensityUtils.dpToPx(context, 12/merchants.length()),0);
                }else{
                    layoutParams.setMargins(DensityUtils.dpToPx(context, 12),0,0,0);
                }

                item_layout.setLayoutParams(layoutParams);

                // bgcolor must be a string that Color.parseColor accepts, such as #RRGGBB;
                // otherwise parseColor throws while the tile is built.
                item_layout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(item.optString("bgcolor")), 5));
                ((TextView) mView.findViewById(R.id.name_tv)).setText(item.optString("name"));
                ImageView icon_img = (ImageView) mView.findViewById(R.id.icon_img);
                Glide.with(CalberioApp.getInstance()).load(item.optString("icon")).error(R.drawable.bg_banner_null).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(icon_img);
                return mView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, EShopMerchantActivity.class);
                // Each entry must carry a nested merchants array; it is sent as its JSON text
                // rather than as an object, so the receiving screen has to parse it again.
                intent.putExtra("merchants", merchants.optJSONObject(position).optJSONArray("merchants").toString());
                context.startActivity(intent);
            }
        });
    }
}

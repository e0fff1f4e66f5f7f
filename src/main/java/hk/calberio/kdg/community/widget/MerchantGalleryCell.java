/*
 * Binds a horizontally scrolling gallery of merchant cards. bindMerchants sets an adapter that
 * shows each merchant's name, identity and head image, and posts an alignment pass on the gallery.
 * Tapping the store button or the head image opens CommunityMerchantsActivity with that merchant's
 * name and id.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.GalleryAlign;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class MerchantGalleryCell extends ViewHolder {

    public MerchantGalleryCell(Context context, int layoutResId) {
        super(context, layoutResId == 0 ? R.layout.listcell_community_horizon : layoutResId);
    }

    public void bindMerchants(final JSONArray merchants) {
        final GalleryAlign gallery = itemView.findViewById(R.id.gallery);
        // The alignment is posted to the gallery so it runs later on the UI thread rather than
        // during binding; it receives the cell's root view plus 165dp and 5dp converted to pixels.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.alignChild(itemView, DensityUtils.dp2px(context,165), DensityUtils.dp2px(context,5));
            }
        });
        gallery.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                // A null array gives zero items, so getView never reads merchants in that case.
                return merchants == null ? 0 : merchants.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // Recycled views are reused; text, image and listeners are set again on each call
                // so a reused view shows position i.
                if (view == null) {
                    view = View.inflate(context, R.layout.listcell_community_merchant_gallery, null);
                }
                final JSONObject object = merchants.optJSONObject(i);
                TextView nameView = view.findViewById(R.id.name_tv);
                TextView identityView = view.findViewById(R.id.identity_tv);
                ImageView headView = view.findViewById(R.id.head_img);
                nameView.setText(object.optString("name"));
                identityView.setText(object.optString("identity"));
                ImageLoaderHelper.displayByType(object.optString("head_img"), headView, 3);
                // The store button and the head image share one target: both start the merchant
                // screen with name and id extras taken from this position's object.
                view.findViewById(R.id.store_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("name", object.optString("name"));
                        intent.putExtra("id", object.optString("id"));
                        context.startActivity(intent);
                    }
                });
                view.findViewById(R.id.head_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("name", object.optString("name"));
                        intent.putExtra("id", object.optString("id"));
                        context.startActivity(intent);
                    }
                });
                return view;
            }
        });
    }

}

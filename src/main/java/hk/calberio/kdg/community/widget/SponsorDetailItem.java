/*
 * Builds a list cell whose grid shows one image tile per sponsor in a JSON array. bindSponsors
 * installs an adapter that reads the array on demand. Each tile loads a rounded image through
 * ImageLoaderHelper. Tapping a tile records a tracking event and opens ActivityListActivity
 * filtered by the sponsor group and the sponsor id. The click handler casts the context to
 * BaseActivity, so the holder must be created with one.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class SponsorDetailItem extends ViewHolder{

    public SponsorDetailItem(Context context, int resId) {
        // A resId of 0 selects the default sponsor-cell layout; any other value replaces it.
        super(context, resId==0?R.layout.listcell_sponsor_detail_item:resId);

    }

    public void bindSponsors(JSONArray sponsors, final String sponsorGroupId){
        NoScrollGridView gridView=(NoScrollGridView) itemView.findViewById(R.id.gridview);
        // With a null or empty array no adapter is set, so the grid keeps whatever adapter an
        // earlier call installed.
        if(sponsors!=null && sponsors.length()>0){
            gridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // The count is read from the captured array on each call, so the grid shows
                    // exactly one tile per array entry.
                    return sponsors.length();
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
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled tile view is reused, and only a new one is inflated; it is
                    // inflated without a parent so the grid can attach it.
                    if(convertView==null) convertView= LayoutInflater.from(context).inflate(R.layout.item_sponsor_class,null);
                    final JSONObject sponsor=sponsors.optJSONObject(position);
                    ImageView sponsors_class_img=(ImageView)convertView.findViewById(R.id.sponsors_class_img);
                    // The corner radius is 3 dp converted to pixels, and bg_article_null is shown
                    // when the URL is empty or the load fails.
                    ImageLoaderHelper.displayRoundedCorner(sponsor.optString("image_url"),sponsors_class_img, DensityUtils.dp2px(context,3),R.drawable.bg_article_null);
                    sponsors_class_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) context).trackEvent(CalberioApp.defaultTabKey,sponsorGroupId,"sponsor_content_view_id", sponsor.optString("id"));
                            // The intent carries the group id from bindSponsors and the id of the
                            // tapped sponsor, so each tile opens the list for its own sponsor.
                            Intent intent=ActivityListActivity.newIntentWithSponsorClass(context, context.getString(R.string.community_merchant), ActivityListActivity.CateType.SponsorMerchant,sponsorGroupId, sponsor.optString("id"));
                            context.startActivity(intent);
                        }
                    });
                    return convertView;
                }
            });
        }
    }

}

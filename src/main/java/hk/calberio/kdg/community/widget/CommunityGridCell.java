/*
 * Fills a grid inside a row with activity or course items from a JSON array, and adds a more
 * button whose visibility and target depend on the cell's settings. Callers configure the cell
 * with setType, setSponsorId, setCategoryId and setMoreThreshold. moreThreshold is read when
 * bindItems runs, so it must be set first; type, sponsorId and categoryId are read only when a
 * click happens. Tapping an item opens ActivityClassDetailActivity with the item's id, the whole
 * object and its type. For sponsor types, the tap first records a tracking event.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class CommunityGridCell extends ViewHolder {

    /**
     * Values for type; each one maps to one listing in the more button's switch.
     */
    public static final int TYPE_RECOMMEND      = 1;
    public static final int TYPE_NEW_ACTIVITY   = 2;
    public static final int TYPE_SPONSOR_ACTIVITY   = 3;
    public static final int TYPE_SPONSOR_CLASS   = 4;
    public static final int TYPE_ESHOP   = 5;


    /**
     * 0 means the default rule, where more shows once there are 4 or more items. Any other value
     * shows more only while the item count is below it.
     */
    private int moreThreshold;
    private String categoryId;
    private int type;
    private String sponsorId;

    public CommunityGridCell(Context context, int layoutResID) {
        super(context, layoutResID == 0 ? R.layout.listcell_community_item_grid : layoutResID);
        // A cell that never gets setType behaves as the recommend section.
        type = TYPE_RECOMMEND;
    }

    /**
     * A null array returns early and leaves the grid, adapter and listeners from the previous
     * bind.
     */
    public void bindItems(final JSONArray items) {
        if (items == null) {
            return;
        }
        GridView gridView = (GridView) itemView.findViewById(R.id.gridview);
        gridView.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Convert views are reused, so each call sets all texts and the image for the
                    // current position.
                    convertView = View.inflate(context, R.layout.item_activity_curriculum_grid, null);
                }
                JSONObject object = items.optJSONObject(position);
                if (object != null) {
                    ((TextView) convertView.findViewById(R.id.tv_title)).setText(object.optString("title"));
                    ((TextView) convertView.findViewById(R.id.tv_address)).setText(object.optString("area"));
                    ((TextView) convertView.findViewById(R.id.tv_age_range)).setText(object.optString("age_range"));
                    String amount = object.optString("specific_moyen");
                    if (amount.equals("null")) amount = "";
                    ((TextView) convertView.findViewById(R.id.tv_money_label)).setText(TextUtils.isEmpty(amount) ? context.getString(R.string.eshop_free) : ("HK$" + amount));
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    final int screenWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    // The image takes half of the screen width left after subtracting 30dp, with
                    // height = width / 1.3. For example, a 1080px screen at density 3: (1080 - 90)
                    // / 2 = 495px wide, and 495 / 1.3 = 380.77, truncated to 380px high.
                    layoutParams.width = (screenWidth-DensityUtils.dpToPx(context, 30.0F))/2;
                    layoutParams.height = (int)((screenWidth-DensityUtils.dpToPx(context, 30.0F))/2/1.3);
                    imageView.setLayoutParams(layoutParams);
                    ImageLoaderHelper.displayRoundedCorner(object.optString("img_url"), imageView, DensityUtils.dpToPx(context, 5.0F), R.drawable.bg_ac_cu_null);
                }
                return convertView;
            }
        });
        // Inside the adapter "items" is BaseAdapter's own field, which hides the parameter.
        ((BaseAdapter) gridView.getAdapter()).setData(items);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // context must be a BaseActivity for sponsor types, or the cast throws
                // ClassCastException. The event carries sponsorId and the tapped item's id.
                if (CommunityGridCell.this.type == TYPE_SPONSOR_ACTIVITY || CommunityGridCell.this.type == TYPE_SPONSOR_CLASS) {
                    ((BaseActivity) context).trackEvent(CalberioApp.defaultTabKey, CommunityGridCell.this.sponsorId, "sponsor_content_view_id", items.optJSONObject(position).optString("id"));
                }
                // The item is looked up again from items by the clicked position.
                final Intent intent = ActivityClassDetailActivity.createIntent(context, items.optJSONObject(position).optString("id"), items.optJSONObject(position),items.optJSONObject(position).optInt("type"));
                context.startActivity(intent);
            }
        });
        TextView moreButton = (TextView) itemView.findViewById(R.id.btn_more);
        // INVISIBLE rather than GONE keeps the button's space in the row. By default, 3 items hide
        // more and 4 show it.
        if (moreThreshold == 0){
            if (items != null && items.length() >= 4) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
        }else{
            // With a threshold, for example 6, a row of 5 items shows more, while 6 or more hide
            // it.
            if (items != null && items.length() < moreThreshold) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }

        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                // type is read at click time. A value outside 1–5 leaves intent null, and nothing
                // starts.
                switch (type) {
                    case TYPE_RECOMMEND:
                        intent = ActivityListActivity.newIntentWithArea(context, context.getString(R.string.community_activity_recommend), ActivityListActivity.CateType.RecommendActivity, categoryId);
                        break;
                    case TYPE_NEW_ACTIVITY:
                        intent = ActivityListActivity.newIntentWithArea(context, context.getString(R.string.community_activity_new), ActivityListActivity.CateType.ActivityNew, categoryId);
                        break;
                    case TYPE_SPONSOR_ACTIVITY:
                        intent =ActivityListActivity.newIntentWithSponsorClass(context, context.getString(R.string.community_activity_recommend), ActivityListActivity.CateType.SponsorActvityNew, sponsorId,"");
                        break;
                    case TYPE_SPONSOR_CLASS:
                        intent =ActivityListActivity.newIntentWithSponsorClass(context, context.getString(R.string.community_class_recommend), ActivityListActivity.CateType.SponsorClassRecommned, sponsorId,"");
                        break;
                    case TYPE_ESHOP:
                        intent =ActivityListActivity.newIntent(context, context.getString(R.string.community_related_activity), ActivityListActivity.CateType.EShop_Activity);
                        break;

                }
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        });

    }
    public void setSponsorId(String sponsorId)
    {
        this.sponsorId = sponsorId;
    }
    public void setMoreThreshold(int moreThreshold) {
        this.moreThreshold = moreThreshold;
    }

    /**
     * The value stored as categoryId is passed as the area argument of newIntentWithArea for the
     * recommend and new-activity listings.
     */
    public void setCategoryId(String areaCode) {
        this.categoryId = areaCode;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Shows a horizontally aligned gallery of activity or course items from a JSON array under a
 * header with a title and a more button. bindGallery takes the array and a section type. The type
 * sets the header title, the more button's label, the item count at which the button appears, and
 * the ActivityListActivity listing it opens. That listing receives the header's current text as
 * its title and, for every section except related courses, the categoryId from setCategoryId.
 * Tapping an item opens ActivityClassDetailActivity with the item's id, object and type.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.GalleryAlign;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class CommunityHorizonCell extends ViewHolder {

    /**
     * Section types for bindGallery. Hot activity and hot class share a title and label and differ
     * only in the listing that more opens.
     */
    public static final int TYPE_ACTIVITY_RECOMMEND = 1;
    public static final int TYPE_HOT_ACTIVITY = 2;

    public static final int TYPE_HOT_CLASS = 3;
    public static final int TYPE_NEW_COURSE = 4;

    /**
     * These constants have distinct values, so bindGallery can tell them apart.
     */
    public static final int TYPE_RELATED_COURSE = 5;
    public static final int TYPE_CLASS_RECOMMEND = 6;
    /**
     * categoryId is read inside the more listeners when they fire, so setting it after bindGallery
     * still affects later clicks.
     */
    private String categoryId;
    private String secondaryId;

    public CommunityHorizonCell(Context context, int layoutResID) {
        // A layoutResID of 0 selects the default horizontal section layout.
        super(context, layoutResID == 0 ? R.layout.listcell_community_horizon : layoutResID);
    }

    public void setCategoryId(String areaCode) {
        this.categoryId = areaCode;
    }

    public void setSecondaryId(String secondaryId){
        this.secondaryId = secondaryId;
    }

    /**
     * A null array returns early and leaves the previous gallery content in place. A type outside
     * 1–6 leaves the title, button label and listener from any earlier bind.
     */
    public void bindGallery(final JSONArray items, final int type) {
        if (items == null) {
            return;
        }
        final GalleryAlign gallery = (GalleryAlign) itemView.findViewById(R.id.gallery);
        // post queues the alignment on the view's message queue, so alignChild runs after bind
        // returns rather than during it. Its 165dp and 5dp arguments are converted to pixels
        // first.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.alignChild(itemView, DensityUtils.dpToPx(context, 165.0F), DensityUtils.dpToPx(context, 5.0F));
            }
        });
        gallery.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_activity_curriculum_horizon_gallery, null);
                }

                JSONObject object = items.optJSONObject(position);
                if (object != null) {
                    ((TextView) convertView.findViewById(R.id.tv_title)).setText(object.optString("title"));
                    ((TextView) convertView.findViewById(R.id.tv_address)).setText(object.optString("area"));
                    ((TextView) convertView.findViewById(R.id.tv_age_range)).setText(object.optString("age_range"));


                    TextView moneyLabel = (TextView) convertView.findViewById(R.id.tv_money_label);
                    // Items of type 2 are priced from isfree and amount; all others use
                    // specific_moyen. For example, type 2 with isfree 0 and amount "200" shows
                    // HK$200, and a type 1 item whose specific_moyen is "null" shows the free
                    // string.
                    if (object.optInt("type")==2){
                        if (object.optInt("isfree") == 1) {
                            moneyLabel.setText(R.string.eshop_free);
                        }else{
                            moneyLabel.setText("HK$"+object.optString("amount"));
                        }
                    }else{
                        String amount = object.optString("specific_moyen");
                        if (amount.equals("null")) amount = "";
                        moneyLabel.setText(TextUtils.isEmpty(amount) ? context.getString(R.string.eshop_free) : ("HK$" + amount));
                    }

                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    ImageLoaderHelper.displayRoundedCorner(object.optString("img_url"), imageView, DensityUtils.dpToPx(context, 5.0F), R.drawable.bg_ac_cu_null);
                }
                return convertView;
            }
        });
        // Inside the adapter "items" is BaseAdapter's own field, which hides the parameter.
        ((BaseAdapter) gallery.getAdapter()).setData(items);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item is taken from items by the clicked position, and its id, object and
                // type go to the detail screen.
                JSONObject object = items.optJSONObject(position);
                final Intent intent = ActivityClassDetailActivity.createIntent(context, object.optString("id"), object,object.optInt("type"));
                context.startActivity(intent);
            }
        });
        TextView moreButton = (TextView) itemView.findViewById(R.id.btn_more);
        final TextView titleView = ((TextView)itemView.findViewById(R.id.tv_title));
        // Each section block sets the title, label, button visibility and listener together, so
        // one bind fully replaces the previous section's header.
        if (type == TYPE_ACTIVITY_RECOMMEND){
            titleView.setText(R.string.activity_recommend);
            moreButton.setText(R.string.community_recommend_more);
            // 10 or more items show the button. INVISIBLE rather than GONE keeps its space in the
            // header, so 9 items leave a blank slot.
            if (items != null && items.length() >= 10) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title passed on is read from titleView when clicked, so it matches the
                    // resource set just above.
                    Intent intent = ActivityListActivity.newIntentWithArea(context, titleView.getText().toString(), ActivityListActivity.CateType.ActivityRecomend, categoryId);
                    context.startActivity(intent);
                }
            });
        }
        // Class recommend has its own type, so the related-course block below does not replace
        // what is set here.
        if (type == TYPE_CLASS_RECOMMEND){
            titleView.setText(R.string.community_class_recommned);
            moreButton.setText(R.string.community_recommend_more);
            if (items != null && items.length() >= 10) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityListActivity.newIntentWithArea(context, titleView.getText().toString(), ActivityListActivity.CateType.ClassRecomend, categoryId);
                    context.startActivity(intent);
                }
            });
        }
        if (type == TYPE_HOT_ACTIVITY){
            titleView.setText(R.string.hot);
            moreButton.setText(R.string.community_more_ZH);
            if (items != null && items.length() >= 10) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityListActivity.newIntentWithArea(context, titleView.getText().toString(), ActivityListActivity.CateType.ActivityHot, categoryId);
                    context.startActivity(intent);
                }
            });
        }
        if (type == TYPE_HOT_CLASS){
            titleView.setText(R.string.hot);
            moreButton.setText(R.string.community_more_ZH);
            if (items != null && items.length() >= 10) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityListActivity.newIntentWithArea(context, titleView.getText().toString(), ActivityListActivity.CateType.ClassHot, categoryId);
                    context.startActivity(intent);
                }
            });
        }
        if (type == TYPE_NEW_COURSE){
            titleView.setText(R.string.community_course_new);
            moreButton.setText(R.string.community_more_ZH);
            // The new-course section shows more from 8 items upward.
            if (items != null && items.length() >= 8) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityListActivity.newIntentWithArea(context, titleView.getText().toString(), ActivityListActivity.CateType.CurriculumNew, categoryId);
                    context.startActivity(intent);
                }
            });
        }
        if (type == TYPE_RELATED_COURSE){
            titleView.setText(R.string.community_related_curriculum);
            moreButton.setText(R.string.community_more_ZH);
            // Related courses need only 4 items to show more.
            if (items != null && items.length() >= 4) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This listing is opened without categoryId, so setCategoryId has no effect on
                    // it.
                    Intent intent = ActivityListActivity.newIntent(context, titleView.getText().toString(),ActivityListActivity.CateType.EShop_Class);
                    context.startActivity(intent);
                }
            });
        }

    }

}

/*
 * Fills a two-column, non-scrolling grid of recommended goods from a JSON array and manages a
 * bottom "more" link. Each cell is sized from the screen width and loads its image with Glide. It
 * also shows optional channel info, a price and label chips, and opens the goods detail screen on
 * tap. setDisplayLimit must run before bindTopicGoods to affect the more link, while moduleId is
 * read only when a cell is tapped. The context must be an Activity, and a BaseActivity when
 * tracking fires.
 */
package hk.calberio.kdg.community.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GoodsGridWidget extends ViewHolder {

    /**
     * Module id sent with the tracking event; it stays null if setModuleId is never called.
     */
    private String moduleId;
    /**
     * 0 means no limit has been set, which switches the rule used for the more link.
     */
    private int displayLimit ;
    public GoodsGridWidget(Context context, int res) {
        super(context, res == 0 ? R.layout.listcell_goods_grid : res);
    }

    public void bindTopicGoods(final JSONArray goods) {
        final NoScrollGridView gridView = (NoScrollGridView)itemView.findViewById(R.id.topic_gallery);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return goods == null ? 0 : goods.length();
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
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_recommend_goods, null);
                }
                final  JSONObject good = goods.optJSONObject(position);
                // The cast requires an Activity context; any other Context throws
                // ClassCastException here.
                Display display  =  ((Activity)context).getWindowManager().getDefaultDisplay();
                LinearLayout itemLayout = (LinearLayout)convertView.findViewById(R.id.item_layout);
                // Cell width is half of the screen width less 36dp. For example, a 1080px screen
                // where 36dp is 108px gives (1080 - 108) / 2 = 486px.
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(((display.getWidth()- DensityUtils.dipToPx(context,36))/2),
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                RoundCornerImageView imageView = (RoundCornerImageView)convertView.findViewById(R.id.imageView);
                imageView.setRightUp(true);
                imageView.setLeftUp(true);
                imageView.setRounds(DensityUtils.dipToPx(context,5));
                // Image height is three quarters of the cell width, so a 486px cell gives 486 * 3
                // / 4 = 364px after integer division.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        ,(((display.getWidth()- DensityUtils.dipToPx(context,36))/2)*3/4)));
                // Glide shows the banner placeholder if the load fails and the default background
                // for a null model.
                Glide.with(context)
                        .load(good.optString("img"))
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_default)
                        .into(imageView);

                if(good.optJSONObject("channel") != null){
                    convertView.findViewById(R.id.merchant_layout).setVisibility(View.VISIBLE);
                    ImageView mearImageView = (ImageView)convertView.findViewById(R.id.merchants_icon);
                    ImageLoaderHelper.displayByType(good.optJSONObject("channel").optString("head_img"), mearImageView,
                            R.drawable.bg_banner_null);
                    ((TextView)convertView.findViewById(R.id.merchants_name)).setText(good.optJSONObject("channel").optString("name"));
                }else{
                    // INVISIBLE rather than GONE keeps the channel row's space, so cells with and
                    // without a channel keep the same height.
                    convertView.findViewById(R.id.merchant_layout).setVisibility(View.INVISIBLE);
                }
                TextView name = (TextView)convertView.findViewById(R.id.name_tv);
                name.setSingleLine(true);
                name.setText(good.optString("name"));
                ((TextView)convertView.findViewById(R.id.price_tv)).setText("HK$"+good.optString("prices"));
                convertView.findViewById(R.id.labels_content_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(context,20)));
                LinearLayout labelLayout = (LinearLayout)convertView.findViewById(R.id.labels_layout);
                // Clearing first stops a recycled cell from keeping label chips from the item it
                // showed before.
                labelLayout.removeAllViews();
                JSONArray labels = good.optJSONArray("labels");
                if(labels != null){
                    for(int i = 0; i < labels.length(); i++){
                        TextView textView = new TextView(context);
                        textView.setText(labels.optString(i));
                        textView.setTextColor(Color.parseColor("#ff7900"));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                        int paddingLR = DensityUtils.dipToPx(context,2);
                        int paddingTB = DensityUtils.dipToPx(context,4);
                        // Gives each chip 4dp of padding left and right and 2dp top and bottom.
                        textView.setPadding(paddingTB,paddingLR,paddingTB,paddingLR);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = DensityUtils.dipToPx(context,4);
                        textView.setLayoutParams(layoutParams);
                        textView.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#22ffb74c"),4));
                        labelLayout.addView(textView);
                    }
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tracking event is sent only when the default tab key is
                        // "community_sponsor", using the module id and the tapped goods id.
                        if(CalberioApp.defaultTabKey.equals("community_sponsor")){
                            ((BaseActivity)context).trackEvent(CalberioApp.defaultTabKey, moduleId, "sponsor_content_view_id", goods.optJSONObject(position).optString("id"));
                        }
                        Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", good.optString("id"));
                        intent.putExtra("name", good.optString("name"));
                        intent.putExtra("price", good.optString("prices"));
                        context.startActivity(intent);

                    }
                });
                return convertView;
            }
        });

        TextView bottomMore = (TextView)itemView.findViewById(R.id.bottom_more);
        if(displayLimit ==0){
            if (goods!=null && goods.length()>=4){//未设置上限时，满四个即显示更多
                bottomMore.setVisibility(View.VISIBLE);
            }else{
                bottomMore.setVisibility(View.GONE);
            }
        }else{
            // With a limit set, the link shows only when the array holds fewer goods than the
            // limit. For example, limit 6 with 4 goods shows it, and 6 goods hides it. A null
            // array always hides it.
            if (goods!=null && goods.length()<displayLimit){
                bottomMore.setVisibility(View.VISIBLE);
            }else{
                bottomMore.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Read only at click time, so it can be set before or after binding.
     */
    public void setModuleId(String moduleId){
        this.moduleId = moduleId;
    }

    public void setDisplayLimit(int displayLimit){
        this.displayLimit = displayLimit;
    }

}

/*
 * Renders a JSON array of goods as a paged carousel inside a list cell, two goods per page, with a
 * row of dot indicators under it. bindGoods sizes the pager from the window's display and inflates
 * one page view per pair of goods. It then hands those views to an inline PagerAdapter, which
 * fills each page lazily in instantiateItem from the array indices position*2 and position*2+1.
 * Tapping a card sets CalberioApp.defaultTabKey and opens EShopGoodsDetailActivity with that
 * item's id, name and price, and a page-change listener redraws the dots. The cell's context must
 * be an Activity, because bindGoods casts it to reach the window manager.
 */
package hk.calberio.kdg.community.growth.weight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollViewPage;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GrowthGoodsCell extends ViewHolder {

    public GrowthGoodsCell(Context context, int resId) {
        // A resId of 0 selects the default listcell_growth_goods_item layout; any other value is
        // passed through unchanged.
        super(context, resId == 0 ? R.layout.listcell_growth_goods_item : resId);
    }

    /**
     * Each element is read as an object with img, name, prices and id, plus an optional channel
     * object (head_img, name) and an optional labels string array. Every call builds a new page
     * list and a new adapter, so a recycled cell shows only the goods passed last.
     */
    public void bindGoods(JSONArray goodsArray) {
        //图片高度 = (屏幕宽度 - 70dp) / 2 / 1.1

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int widthPixels = display.getWidth();
        int heightPixels = display.getHeight();
        // Image height is derived from screen width. Example: a 1080px screen at density 3 gives
        // 70dp = 210px, 870 / 2 = 435 using integer division, and 435 / 1.1 = 395.45, which is
        // truncated to 395px.
        int imageWidth = (int) ((widthPixels - DensityUtils.dpToPx(this.context, 70)) / 2 / 1.1);


        NoScrollViewPage viewPage = (NoScrollViewPage) itemView.findViewById(R.id.viewPage);
        // The pager height is fixed at screen height / 2.9 whatever the content needs; a 1920px
        // tall display gives 662px.
        viewPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (heightPixels / 2.9)));
        LayoutInflater inflater = LayoutInflater.from(context);
        //初始化页卡
        List<View> pageViews = new ArrayList<View>();

        //计算需要创建的页卡数
        int pageCount = goodsArray.length() % 2 == 0 ? goodsArray.length() / 2 : (goodsArray.length() - 1) / 2 + 1;
        // pageCount is the ceiling of length / 2. For example, 5 goods give (5 - 1) / 2 + 1 = 3
        // pages, 4 goods give 2 pages, and an empty array gives 0 pages.
        for (int i = 0; i < pageCount; i++) {
            // Every page view is inflated once, up front. instantiateItem therefore fills the same
            // View object each time a position is requested, and destroyItem only detaches it.
            pageViews.add(inflater.inflate(R.layout.layout_growth_goods_item, null));

        }
        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews == null ? 0 : pageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The objects returned by instantiateItem are the page views themselves, so an
                // identity check is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {

                // radius (2dp) rounds the white card backgrounds, and radius2 (5dp) rounds the
                // product image corners.
                int radius = DensityUtils.dpToPx(context, 2);
                int radius2 = DensityUtils.dpToPx(context, 5);

                View itemViw = pageViews.get(position);
                // The left card of page p uses even index 2p, so page 1 shows goods 2 and 3.
                final JSONObject goods = goodsArray.optJSONObject(position * 2);
                LinearLayout appOneLayout = (LinearLayout) itemViw.findViewById(R.id.one_layout);
                appOneLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, radius));
                RoundCornerImageView ivOne = (RoundCornerImageView) itemViw.findViewById(R.id.one_image);
                // Only the top-left and top-right image corners are rounded.
                ivOne.setLeftUp(true);
                ivOne.setRightUp(true);
                ivOne.setRounds(radius2);
                ivOne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth));
                Glide.with(context)
                        .load(goods.optString("img"))
                        .placeholder(R.drawable.bg_banner_null)
                        .error(R.drawable.bg_default)
                        .into(ivOne);
                // Without a channel object, the merchant row is made INVISIBLE rather than GONE,
                // so it still occupies its space in the card.
                if (goods.optJSONObject("channel") != null) {
                    itemViw.findViewById(R.id.one_merchant_layout).setVisibility(View.VISIBLE);

                    ImageView ivOneMerchants = (ImageView) itemViw.findViewById(R.id.one_merchants_icon);
                    ImageLoaderHelper.displayByType(goods.optJSONObject("channel").optString("head_img"), ivOneMerchants, R.drawable.bg_banner_null);
                    TextView tvOneMerchant = (TextView) itemViw.findViewById(R.id.one_merchants_name);
                    tvOneMerchant.setText(goods.optJSONObject("channel").optString("name"));

                } else {
                    itemViw.findViewById(R.id.one_merchant_layout).setVisibility(View.INVISIBLE);
                }
                TextView tvOneTitle = (TextView) itemViw.findViewById(R.id.one_name_tv);
                tvOneTitle.setSingleLine(true);
                tvOneTitle.setText(goods.optString("name"));
                TextView tvOnePrice = (TextView) itemViw.findViewById(R.id.one_price_tv);
                tvOnePrice.setText("HK$" + goods.optString("prices"));

                // The label row's height is forced to 20dp, however many labels are added.
                itemViw.findViewById(R.id.one_labels_content_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 20)));
                LinearLayout oneLabelsLayout = (LinearLayout) itemViw.findViewById(R.id.one_labels_layout);
                // Labels must be cleared first because this page view is reused on every
                // instantiateItem for the position; otherwise each re-instantiation would append
                // the same labels again.
                oneLabelsLayout.removeAllViews();
                JSONArray oneLabels = goods.optJSONArray("labels");
                if (oneLabels != null) {
                    for (int i = 0; i < oneLabels.length(); i++) {
                        TextView textView = new TextView(context);
                        textView.setText(oneLabels.optString(i));
                        textView.setTextColor(Color.parseColor("#ff7900"));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        int pad = DensityUtils.dpToPx(context, 2);
                        int pad2 = DensityUtils.dpToPx(context, 4);
                        textView.setPadding(pad2, pad, pad2, pad);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = pad2;
                        textView.setLayoutParams(layoutParams);
                        // This corner radius is passed as a raw 4, not through dpToPx as the card
                        // radius is.
                        textView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#22ffb74c"), 4));
                        oneLabelsLayout.addView(textView);
                    }
                }

                appOneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stores growth_path_detail in the app-wide CalberioApp.defaultTabKey
                        // before opening the detail screen. The price extra is taken from the
                        // item's prices field.
                        CalberioApp.defaultTabKey = "growth_path_detail";
                        Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", goods.optString("id"));
                        intent.putExtra("name", goods.optString("name"));
                        intent.putExtra("price", goods.optString("prices"));
                        context.startActivity(intent);

                    }
                });
                LinearLayout appTwoLayout = (LinearLayout) itemViw.findViewById(R.id.two_layout);
                // The right card exists only if index 2p + 1 is within the array. Example: with 3
                // goods, page 1 checks 3 > 2, so its right card is hidden, and INVISIBLE keeps its
                // layout space.
                if (position * 2 + 1 > goodsArray.length() - 1) {
                    appTwoLayout.setVisibility(View.INVISIBLE);
                } else {
                    final JSONObject goods2 = goodsArray.optJSONObject(position * 2 + 1);

                    appTwoLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, radius));
                    RoundCornerImageView ivTwo = (RoundCornerImageView) itemViw.findViewById(R.id.two_image);
                    ivTwo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth));
                    ivTwo.setLeftUp(true);
                    ivTwo.setRightUp(true);
                    ivTwo.setRounds(radius2);
                    ivTwo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth));
                    Glide.with(context)
                            .load(goods2.optString("img"))
                            .placeholder(R.drawable.bg_banner_null)
                            .error(R.drawable.bg_default)
                            .into(ivTwo);
                    if (goods2.optJSONObject("channel") != null) {
                        itemViw.findViewById(R.id.two_merchant_layout).setVisibility(View.VISIBLE);

                        ImageView ivOneMerchants = (ImageView) itemViw.findViewById(R.id.two_merchants_icon);
                        ImageLoaderHelper.displayByType(goods2.optJSONObject("channel").optString("head_img"), ivOneMerchants, R.drawable.bg_banner_null);
                        TextView tvOneMerchant = (TextView) itemViw.findViewById(R.id.two_merchants_name);
                        tvOneMerchant.setText(goods2.optJSONObject("channel").optString("name"));
                    } else {
                        itemViw.findViewById(R.id.two_merchant_layout).setVisibility(View.INVISIBLE);
                    }
                    TextView tvTwoTitle = (TextView) itemViw.findViewById(R.id.two_name_tv);
                    tvTwoTitle.setSingleLine(true);
                    tvTwoTitle.setText(goods2.optString("name"));
                    TextView tvTwoPrice = (TextView) itemViw.findViewById(R.id.two_price_tv);
                    tvTwoPrice.setText("HK$" + goods2.optString("prices"));

                    itemViw.findViewById(R.id.two_labels_content_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 20)));
                    LinearLayout twoLabelsLayout = (LinearLayout) itemViw.findViewById(R.id.two_labels_layout);
                    twoLabelsLayout.removeAllViews();
                    JSONArray twoLabels = goods2.optJSONArray("labels");
                    if (twoLabels != null) {
                        for (int i = 0; i < twoLabels.length(); i++) {
                            TextView textView = new TextView(context);
                            textView.setText(twoLabels.optString(i));
                            textView.setTextColor(Color.parseColor("#ff7900"));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            int pad = DensityUtils.dpToPx(context, 2);
                            int pad2 = DensityUtils.dpToPx(context, 4);
                            textView.setPadding(pad2, pad, pad2, pad);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.rightMargin = pad2;
                            textView.setLayoutParams(layoutParams);
                            textView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#22ffb74c"), 4));
                            twoLabelsLayout.addView(textView);
                        }
                    }
                    appTwoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CalberioApp.defaultTabKey = "growth_path_detail";
                            Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", goods2.optString("id"));
                            intent.putExtra("name", goods2.optString("name"));
                            intent.putExtra("price", goods2.optString("prices"));
                            context.startActivity(intent);
                        }
                    });
                }


                // The view is attached on every instantiation. destroyItem must detach it first,
                // because a View can have only one parent.
                container.addView(itemViw);
                return itemViw;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        final LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.circleIndicator);

        // A single page gets no dots, and the method returns before the page-change listener is
        // attached. Zero pages fall through, and the loop below then adds no dots.
        if (pageViews.size() == 1) {
            layout.removeAllViews();
            return;
        } else {
            layout.removeAllViews();

        }
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams layoutParams = null;
            // The active dot takes WRAP_CONTENT width, so it uses the drawable's own width;
            // inactive dots are fixed at 4x4dp.
            if (i == 0) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(context, 4));
                imageView.setImageResource(R.drawable.banner_dot_on);
            } else {
                layoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 4), DensityUtils.dpToPx(context, 4));
                imageView.setImageResource(R.drawable.banner_dot_off);
            }

            layoutParams.leftMargin = DensityUtils.dpToPx(context, 2);
            layoutParams.rightMargin = DensityUtils.dpToPx(context, 2);
            layout.addView(imageView, layoutParams);
        }
        // On each page selection the whole indicator row is rebuilt, with the same sizing as the
        // initial build but marking the selected position instead of 0.
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                layout.removeAllViews();

                for (int i = 0; i < pageViews.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams layoutParams = null;
                    if (i == position) {
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(context, 4));
                        imageView.setImageResource(R.drawable.banner_dot_on);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 4), DensityUtils.dpToPx(context, 4));
                        imageView.setImageResource(R.drawable.banner_dot_off);
                    }

                    layoutParams.leftMargin = DensityUtils.dpToPx(context, 2);
                    layoutParams.rightMargin = DensityUtils.dpToPx(context, 2);
                    layout.addView(imageView, layoutParams);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
}

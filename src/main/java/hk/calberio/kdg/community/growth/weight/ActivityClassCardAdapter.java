/*
 * Binds a JSON array of activity and class items into a horizontal pager where each page holds two
 * cards side by side, and draws a row of page dots beneath it. bindCards measures the display to
 * size the card images and the pager, pre-inflates one page view per pair of items, and hands them
 * to an anonymous PagerAdapter that fills both card slots from the array each time a page is
 * instantiated. Tapping a card sets the app's default tab key and opens the detail screen for that
 * item. setTitle must be called before bindCards, since the title is read during binding.
 */
package hk.calberio.kdg.community.growth.weight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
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

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollViewPage;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.prirario.widget.ViewHolder;

public class ActivityClassCardAdapter extends ViewHolder {
    /**
     * Read only inside bindCards, so a change made after binding appears only on the next bind.
     */
    private String title;

    /**
     * A layout of 0 selects the default row layout; any other id is used as given.
     */
    public ActivityClassCardAdapter(Context context, int layout) {
        super(context, layout == 0 ? R.layout.listcell_growth_activity_class_item
                : layout);
    }

    public void bindCards(final JSONArray array) {
        // The context must be an Activity or this cast fails; the raw display size drives all card
        // dimensions below.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Two images share the width left after 70dp of margins: on a 1080px-wide screen at
        // density 3 that is (1080 - 210) / 2 = 435px, and the height is 435 / 1.2, truncated to
        // 362px.
        final int cardImageWidth = (width - DensityUtils.dp2px(context, 70)) / 2;
        final int cardImageHeight = (int) (cardImageWidth / 1.2);
        ((TextView) itemView.findViewById(R.id.title_tv)).setText(title);
        final NoScrollViewPage viewPage = (NoScrollViewPage) itemView.findViewById(R.id.viewPage);
        // The pager height is a fixed fraction of the display height; for example, 1920 / 3.35
        // truncates to 573px.
        viewPage.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (height / 3.35)
        ));
        final LayoutInflater inflater = LayoutInflater.from(context);
        final List<View> cardViews = new ArrayList<>();
        int size = array.length();
        // two cards per page
        int cardSize;
        // This is the ceiling of size / 2: 4 items give 2 pages, 5 items give (5 - 1) / 2 + 1 = 3
        // pages, and an empty array gives none.
        if (size % 2 == 0) {
            cardSize = size / 2;
        } else {
            cardSize = ((size - 1) / 2) + 1;
        }
        // Each page view is inflated once here and reused by position, so instantiateItem rebinds
        // the same view whenever the pager asks for that page.
        for (int i = 0; i < cardSize; i++) {
            View view = inflater.inflate(R.layout.layout_growth_activity_class_item, null);
            cardViews.add(view);
        }
        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only the container loses the view; it stays in cardViews for the next
                // instantiation.
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return cardViews == null ? 0 : cardViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check
                // pairs them.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                int padding2 = DensityUtils.dp2px(context, 2);
                int padding5 = DensityUtils.dp2px(context, 5);
                View cardView = cardViews.get(position);
                // Page p shows items 2p and 2p + 1; the first slot always has an index inside the
                // array, because every page index is below the ceiling computed above.
                final JSONObject item = array.optJSONObject(position * 2);
                LinearLayout layout = cardView.findViewById(R.id.one_layout);
                layout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, padding2));
                ImageView imageView = cardView.findViewById(R.id.one_image);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(cardImageWidth, cardImageHeight));
                TextView titleTv = cardView.findViewById(R.id.one_title_tv);
                TextView moneyTv = cardView.findViewById(R.id.one_money_tv);
                TextView addressTv = cardView.findViewById(R.id.one_address_tv);
                TextView ageTv = cardView.findViewById(R.id.one_age_tv);
                // Type 2 items are priced by the isfree flag and the amount field; any other type
                // uses specific_moyen, where an empty value or the text "null" shows the free
                // label instead of a price.
                if (item.optInt("type") == 2) {
                    if (item.optInt("isfree") == 1) {
                        moneyTv.setText(R.string.eshop_free);
                    } else {
                        moneyTv.setText("HK$" + item.optString("amount"));
                    }
                } else {
                    String money = item.optString("specific_moyen");
                    // optString renders a JSON null as the text "null", so that text is treated as
                    // no price.
                    if (money.equals("null")) money = "";
                    if (TextUtils.isEmpty(money)) {
                        moneyTv.setText(context.getString(R.string.eshop_free));
                    } else {
                        moneyTv.setText("HK$" + money);
                    }
                }
                addressTv.setText(item.optString("area"));
                ageTv.setText(item.optString("age_range"));
                ImageLoaderHelper.displayRoundedCorner(item.optString("img_url"), imageView,
                        padding5, R.drawable.bg_article_null);
                titleTv.setText(item.optString("title"));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tab key is set on the app class before the detail screen starts; the
                        // intent carries the item's id, the whole item and its type.
                        CalberioApp.defaultTabKey = "growth_path_detail";
                        Intent intent = hk.calberio.kdg.community.ActivityClassDetailActivity.createIntent(
                                context,
                                item.optString("id"),
                                item,
                                item.optInt("type"));
                        context.startActivity(intent);
                    }
                });

                LinearLayout layoutTwo = cardView.findViewById(R.id.two_layout);
                // With 5 items, page 2 gives second = 5, which is past the last index 4, so the
                // right slot is hidden; INVISIBLE keeps the slot's space in the layout.
                int second = position * 2 + 1;
                if (second > array.length() - 1) {
                    layoutTwo.setVisibility(View.INVISIBLE);
                } else {
                    final JSONObject objectTwo = array.optJSONObject(second);
                    layoutTwo.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, padding2));
                    ImageView imageViewTwo = cardView.findViewById(R.id.two_image);
                    imageViewTwo.setLayoutParams(new LinearLayout.LayoutParams(cardImageWidth, cardImageHeight));
                    TextView titleTvTwo = cardView.findViewById(R.id.two_title_tv);
                    ImageLoaderHelper.displayRoundedCorner(objectTwo.optString("img_url"), imageViewTwo, padding5,
                            R.drawable.bg_article_null);
                    titleTvTwo.setText(objectTwo.optString("title"));
                    TextView moneyTvTwo = cardView.findViewById(R.id.two_money_tv);
                    TextView addressTvTwo = cardView.findViewById(R.id.two_address_tv);
                    TextView ageTvTwo = cardView.findViewById(R.id.two_age_tv);
                    if (objectTwo.optInt("type") == 2) {
                        if (objectTwo.optInt("isfree") == 1) {
                            moneyTvTwo.setText(R.string.eshop_free);
                        } else {
                            moneyTvTwo.setText("HK$" + objectTwo.optString("amount"));
                        }
                    } else {
                        // The same price rules as the first slot apply here.
                        String money = objectTwo.optString("specific_moyen");
                        if (money.equals("null")) money = "";
                        if (TextUtils.isEmpty(money)) {
                            moneyTvTwo.setText(context.getString(R.string.eshop_free));
                        } else {
                            moneyTvTwo.setText("HK$" + money);
                        }
                    }
                    addressTvTwo.setText(objectTwo.optString("area"));
                    ageTvTwo.setText(objectTwo.optString("age_range"));
                    layoutTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CalberioApp.defaultTabKey = "growth_path_detail";
                            Intent intent = hk.calberio.kdg.community.ActivityClassDetailActivity.createIntent(
                                    context,
                                    objectTwo.optString("id"),
                                    objectTwo,
                                    objectTwo.optInt("type"));
                            context.startActivity(intent);
                        }
                    });
                }
                // The page view is added to the container on each instantiation and removed again
                // in destroyItem.
                container.addView(cardView);
                return cardView;
            }

        });
        final LinearLayout layout = itemView.findViewById(R.id.circleIndicator);
        // A single page gets no dots, and an empty array also ends with an empty row because the
        // loop below runs zero times; otherwise there is one dot per page, with the first marked
        // as current.
        if (cardViews.size() == 1) {
            layout.removeAllViews();
        } else {
            layout.removeAllViews();
            for (int i = 0; i < cardViews.size(); i++) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params;
                if (i == 0) {
                    // The current dot takes its drawable's own width at 4dp height, while the
                    // other dots are fixed 4dp squares, each with 2dp side margins.
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DensityUtils.dp2px(context, 4));
                    imageView.setImageResource(R.drawable.banner_dot_on);
                } else {
                    params = new LinearLayout.LayoutParams(
                            DensityUtils.dp2px(context, 4),
                            DensityUtils.dp2px(context, 4));
                    imageView.setImageResource(R.drawable.banner_dot_off);
                }
                params.leftMargin = DensityUtils.dp2px(context, 2);
                params.rightMargin = DensityUtils.dp2px(context, 2);

                layout.addView(imageView, params);
            }

            // The page listener is attached only on this branch, where there are dots to update.
            viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // On every page change the whole dot row is rebuilt, marking the dot whose
                    // index equals the selected page.
                    layout.removeAllViews();
                    for (int i = 0; i < cardViews.size(); i++) {
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams params;
                        if (i == position) {
                            params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    DensityUtils.dp2px(context, 4));
                            imageView.setImageResource(R.drawable.banner_dot_on);
                        } else {
                            params = new LinearLayout.LayoutParams(
                                    DensityUtils.dp2px(context, 4),
                                    DensityUtils.dp2px(context, 4));
                            imageView.setImageResource(R.drawable.banner_dot_off);
                        }
                        params.leftMargin = DensityUtils.dp2px(context, 2);
                        params.rightMargin = DensityUtils.dp2px(context, 2);
                        layout.addView(imageView, params);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    public void setTitle(String str) {
        title = str;
    }
}

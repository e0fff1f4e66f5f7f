/*
 * Shows sponsors two per page in a ViewPager with a row of indicator dots. bindSponsors picks the
 * locale logo, inflates one page view per pair of sponsors, and sets a pager adapter that fills
 * each page's two halves from the array, with up to three article links per sponsor. Sponsor
 * headers go through sponsorClickListener to the sponsor detail screen, and article views go
 * through articleClickListener, which picks a screen by the article's code; both read the
 * JSONObject stored as the clicked view's tag. The dot row is built for page 0 and rebuilt on
 * every page change.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.X5WebViewActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.SponsorDetailActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class SponsorCell extends ViewHolder {

    /**
     * A layoutResId of 0 falls back to the default sponsor cell layout.
     */
    public SponsorCell(Context context, int layoutResId) {
        super(context, layoutResId == 0 ? R.layout.listcell_sponsor_item : layoutResId);
    }

    /**
     * Shared by every article image and title, each of which carries its article object as its
     * tag. The code field selects the screen: 401 a daily article, 403 a web view with title and
     * jump_url, 404 and 405 ActivityClassDetailActivity with a final argument of 1 or 2, 406 a
     * shop goods page and 407 sponsor detail, all but 403 keyed by data_id. Any other code leaves
     * intent null, so the tap starts nothing.
     */
    View.OnClickListener articleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast relies on the article object set as the tag in instantiateItem; only views
            // given such a tag there get this listener.
            JSONObject object = (JSONObject) view.getTag();
            Intent intent = null;
            switch (object.optInt("code")){
                case 401:
                    intent = DailyArticleDetailActivity.createIntent(context, object, object.optString("data_id"));
                    break;
                case 404:
                    intent = ActivityClassDetailActivity.createIntent(context, object.optString("data_id"), null, 1);
                    break;
                case 405:
                    intent = ActivityClassDetailActivity.createIntent(context, object.optString("data_id"), null, 2);
                    break;
                case 403:
                    intent = X5WebViewActivity.createIntent(context, object.optString("title"), object.optString("jump_url"), null);
                    break;
                case 407:
                    intent = new Intent(context, SponsorDetailActivity.class);
                    intent.putExtra("id", object.optString("data_id"));
                    break;
                case 406:
                    intent = new Intent(context, EShopGoodsDetailActivity.class);
                    intent.putExtra("id", object.optString("data_id"));
                    break;
            }
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    };

    /**
     * Opens the sponsor detail screen for the sponsor object stored on a page half's header, using
     * the sponsor's id key rather than data_id.
     */
    View.OnClickListener sponsorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject object = (JSONObject) view.getTag();
            Intent intent = new Intent(context, SponsorDetailActivity.class);
            intent.putExtra("id", object.optString("id"));
            context.startActivity(intent);
        }
    };

    public void bindSponsors(final JSONArray sponsors) {
        ImageView logoImg = itemView.findViewById(R.id.logo_img);
        // The logo drawable follows the locale: the Chinese variant under a Chinese locale and the
        // _en variant otherwise.
        if (TaskParams.isChineseLocale(context)) {
            logoImg.setImageResource(R.drawable.icon_sponor_logo);
        } else {
            logoImg.setImageResource(R.drawable.icon_sponor_logo_en);
        }
        NoScrollViewPage viewPage = itemView.findViewById(R.id.viewPage);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Page views are inflated up front and kept in this list; the adapter hands out these same
        // instances instead of inflating in instantiateItem.
        List<View> pageViews = new ArrayList<>();
        int count = sponsors.length();
        int pages = 0;
        // sponsors must be non-null. pages is the count divided by two, rounded up: 4 sponsors
        // give 2 pages, 5 give (5-1)/2+1 = 3, and 0 gives none, which leaves the pager and the dot
        // row empty.
        if (count % 2 == 0) {
            pages = count / 2;
        } else {
            pages = (count - 1) / 2 + 1;
        }
        for (int i = 0; i < pages; i++) {
            View pageView = inflater.inflate(R.layout.layout_sponsor_item, null);
            pageViews.add(pageView);
        }

        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews == null ? 0 : pageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // instantiateItem returns the page view itself as the key, so an identity check
                // matches a page to its view.
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // smellPadding, 2dp in pixels, is the rounding value passed to every
                // createRoundedDrawable call on this page.
                int smellPadding = DensityUtils.dp2px(context, 2);
                View pageView = pageViews.get(position);
                // Page p shows sponsors 2p and 2p+1; the first half always exists because pages is
                // the count halved and rounded up. A page destroyed and instantiated again is
                // refilled from the same data.
                JSONObject sponsor = sponsors.optJSONObject(position * 2);
                // one
                LinearLayout oneLayout = pageView.findViewById(R.id.one_layout);
                LinearLayout one_sponsor_layout = pageView.findViewById(R.id.one_sponsor_layout);
                TextView one_name_tv = pageView.findViewById(R.id.one_name_tv);
                TextView one_new_tv = pageView.findViewById(R.id.one_new_tv);
                ImageView one_head_img = pageView.findViewById(R.id.one_head_img);
                ImageView one_article1_img = pageView.findViewById(R.id.one_article1_img);
                TextView one_article1_tv = pageView.findViewById(R.id.one_article1_tv);
                TextView one_article2_tv = pageView.findViewById(R.id.one_article2_tv);
                TextView one_article3_tv = pageView.findViewById(R.id.one_article3_tv);
                // The whole first-half header carries the sponsor object as its tag for
                // sponsorClickListener.
                one_sponsor_layout.setTag(sponsor);
                one_sponsor_layout.setOnClickListener(sponsorClickListener);
                oneLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, smellPadding));
                one_new_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#ff6542"), smellPadding));
                one_name_tv.setText(sponsor.optString("name"));
                ImageLoaderHelper.displayByType(sponsor.optString("head_img"), one_head_img, 2);
                JSONArray articles = sponsor.optJSONArray("sponsorHomeVos");
                // Only the first three articles are shown. Index 0 fills the image and the first
                // title, 1 and 2 fill the second and third titles, and later entries fall through
                // the switch. A null entry is skipped but keeps its slot, so slots follow array
                // positions, and slots with no article keep the inflated content and get no
                // listener.
                if (articles != null && articles.length() > 0) {
                    for (int i = 0; i < articles.length(); i++) {
                        JSONObject child = articles.optJSONObject(i);
                        if (child != null) {
                            switch (i) {
                                case 0:
                                    ImageLoaderHelper.displayRoundedCorner(child.optString("img_url"), one_article1_img, 0, R.drawable.bg_banner_null);
                                    one_article1_img.setTag(child);
                                    one_article1_img.setOnClickListener(articleClickListener);
                                    one_article1_tv.setText(child.optString("title"));
                                    one_article1_tv.setTag(child);
                                    one_article1_tv.setOnClickListener(articleClickListener);
                                    break;
                                case 1:
                                    one_article2_tv.setText(child.optString("title"));
                                    one_article2_tv.setTag(child);
                                    one_article2_tv.setOnClickListener(articleClickListener);
                                    break;
                                case 2:
                                    one_article3_tv.setText(child.optString("title"));
                                    one_article3_tv.setTag(child);
                                    one_article3_tv.setOnClickListener(articleClickListener);
                                    break;
                            }
                        }
                    }
                }
                // two
                LinearLayout twoLayout = pageView.findViewById(R.id.two_layout);
                // The second half exists only if index 2p+1 is inside the array. On the last page
                // of an odd count, e.g. page 2 of 5 sponsors where index 5 > 4, it becomes
                // INVISIBLE rather than GONE, so it still takes up its space.
                if (position * 2 + 1 > sponsors.length() -1) {
                    twoLayout.setVisibility(View.INVISIBLE);
                } else {
                    JSONObject sponsorNext = sponsors.optJSONObject(position * 2 + 1);
                    LinearLayout two_sponsor_layout = pageView.findViewById(R.id.two_sponsor_layout);
                    TextView two_name_tv = pageView.findViewById(R.id.two_name_tv);
                    TextView two_new_tv = pageView.findViewById(R.id.two_new_tv);
                    ImageView two_head_img = pageView.findViewById(R.id.two_head_img);
                    ImageView two_article1_img = pageView.findViewById(R.id.two_article1_img);
                    TextView two_article1_tv = pageView.findViewById(R.id.two_article1_tv);
                    TextView two_article2_tv = pageView.findViewById(R.id.two_article2_tv);
                    TextView two_article3_tv = pageView.findViewById(R.id.two_article3_tv);
                    two_sponsor_layout.setTag(sponsorNext);
                    two_sponsor_layout.setOnClickListener(sponsorClickListener);
                    twoLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, smellPadding));
                    two_new_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#ff6542"), smellPadding));
                    two_name_tv.setText(sponsorNext.optString("name"));
                    ImageLoaderHelper.displayByType(sponsorNext.optString("head_img"), two_head_img, 2);
                    // Same three-slot article fill as the first half, with null entries skipped by
                    // continue.
                    JSONArray articlesNext = sponsorNext.optJSONArray("sponsorHomeVos");
                    if (articlesNext != null && articlesNext.length() > 0) {
                        for (int i = 0; i < articlesNext.length(); i++) {
                            JSONObject child = articlesNext.optJSONObject(i);
                            if (child == null) {
                                continue;
                            }
                            switch (i) {
                                case 0:
                                    ImageLoaderHelper.displayRoundedCorner(child.optString("img_url"), two_article1_img, 0, R.drawable.bg_banner_null);
                                    two_article1_img.setTag(child);
                                    two_article1_img.setOnClickListener(articleClickListener);
                                    two_article1_tv.setText(child.optString("title"));
                                    two_article1_tv.setTag(child);
                                    two_article1_tv.setOnClickListener(articleClickListener);
                                    break;
                                case 1:
                                    two_article2_tv.setText(child.optString("title"));
                                    two_article2_tv.setTag(child);
                                    two_article2_tv.setOnClickListener(articleClickListener);
                                    break;
                                case 2:
                                    two_article3_tv.setText(child.optString("title"));
                                    two_article3_tv.setTag(child);
                                    two_article3_tv.setOnClickListener(articleClickListener);
                                    break;
                            }
                        }
                    }
                }
                // The page view is added to the container on each instantiation; destroyItem
                // removes it, which lets the same view be added again later.
                container.addView(pageView);
                return pageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Detaches the page view only; it stays in pageViews for the next instantiateItem
                // at this position.
                container.removeView((View) object);
            }
        });
        LinearLayout layout = itemView.findViewById(R.id.circleIndicator);
        // Clears dots from an earlier bind of this cell before adding one per page.
        layout.removeAllViews();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams ll = null;
            // The active dot is WRAP_CONTENT wide and 5dp tall with the on image, the others are
            // 4dp squares with the off image, and each gets 2dp margins on both sides.
            if (i == 0) {
                ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 5));
                imageView.setImageResource(R.drawable.icon_sponor_dot_on);
            } else {
                ll = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 4), DensityUtils.dp2px(context, 4));
                imageView.setImageResource(R.drawable.banner_dot_off);
            }
            ll.leftMargin = DensityUtils.dp2px(context, 2);
            ll.rightMargin = DensityUtils.dp2px(context, 2);
            layout.addView(imageView, ll);
        }
        // setOnPageChangeListener replaces any listener from an earlier bind, so only this bind's
        // dot row and page list get updated.
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Rebuilds the whole dot row on each selection, marking index i active with the
                // same sizes as the initial row; with 3 pages and page 1 selected the row reads
                // off, on, off.
                layout.removeAllViews();
                for (int index = 0; index < pageViews.size(); index++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams ll = null;
                    if (index == i) {
                        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(context, 5));
                        imageView.setImageResource(R.drawable.icon_sponor_dot_on);
                    } else {
                        ll = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 4), DensityUtils.dp2px(context, 4));
                        imageView.setImageResource(R.drawable.banner_dot_off);
                    }
                    ll.leftMargin = DensityUtils.dp2px(context, 2);
                    ll.rightMargin = DensityUtils.dp2px(context, 2);
                    layout.addView(imageView, ll);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
}

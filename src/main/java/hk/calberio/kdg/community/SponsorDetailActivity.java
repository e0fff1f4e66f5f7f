/*
 * Shows one sponsor's page. The sponsor id comes from the intent, or from a deep link. onCreate
 * asks for the sponsor detail, and onTaskResult sends each server reply to code that fills the
 * header, banner, like counter, class tabs and a flat content list. Filter state lives as
 * "isCheck" flags written into the tagsArray and sponsorClasses JSON objects;
 * requestFilteredArticles reads them to build a find request whose reply replaces the list rows.
 * The class tabs and the chosen-tag chip exist twice, once in the list header and once in a sticky
 * bar the scroll listener reveals, so each update writes both copies.
 */
package hk.calberio.kdg.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.coupon.PaymentCouponMastercardActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.X5WebViewActivity;
import hk.calberio.kdg.community.adapter.SponsorDetailAdapter;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.specsdialog.FlowLayout;
import hk.calberio.kdg.share.ShareMenu;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for clicks on the fixed bar views and also takes API replies, because every
 * request passes this to executeTask.
 */
public class SponsorDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView headImage;
    private ImageView logoImage;
    private TextView nameText;

    private ListView listView;
    private SponsorDetailAdapter contentAdapter;

    /**
     * Sticky copy of the class bar that sits outside the list; the scroll listener shows or hides
     * it depending on how far the header has scrolled.
     */
    private LinearLayout classBar;

    private String sponsorId;
    /**
     * The whole detail reply. Its "sponsor" object holds name, images, resume and like_count,
     * while the top-level "like" flag and the content arrays sit beside it. Like replies edit it
     * in place.
     */
    private JSONObject sponsorData;

    /**
     * Tags from the detail reply, later replaced by the confirmed popup copy; a tag whose
     * "isCheck" is true takes part in the filter request.
     */
    private JSONArray tagsArray;
    /**
     * Classes from the detail reply; the tab handlers leave at most one with "isCheck" true, and
     * that one becomes the class filter.
     */
    private JSONArray sponsorClasses;

    //收藏
    private LinearLayout collectLayout;
    private ImageView collectImage;
    private TextView collectText;
    private LinearLayout channelLayout;
    private ImageView likeImage;
    private TextView likeText;
    private LinearLayout likeLayout;
    private LinearLayout watchLayout;
    private TextView watchText;
    private LinearLayout shareLayout;

    private LinearLayout classLayout;
    private TextView checkTagText;
    private ImageView checkTagCloseImage;
    private LinearLayout checkTagLayout;
    private ImageView classArrowImage;
    private ImageView closeImage;
    private View classLine;

    private HorizontalScrollView classScrollView;
    private LinearLayout classContainer;

    private TextView confirmChangeText;
    private FlowLayout tagFlowLayout;
    /**
     * Adapter of the popup's flow layout, built anew each time the popup opens; tag clicks call
     * notifyDataSetChanged on it to redraw the chips.
     */
    private BaseAdapter tagAdapter;


    /**
     * Header copies of the class-bar controls, looked up inside headView so they scroll with the
     * list.
     */
    private LinearLayout headClassLayout;
    private LinearLayout headCheckTagLayout;
    private TextView headCheckTagText;
    private ImageView headCheckTagCloseImage;
    private LinearLayout headClassContainer;
    private ImageView headClassArrowImage;
    private ImageView headCloseImage;
    private View headClassLine;
    private HorizontalScrollView headClassScrollView;

    /**
     * Created anew on each showClassFilterPopup call; resetCheckedTags and onTagsConfirmed dismiss
     * whichever popup was shown last.
     */
    private CustomPopupWindow filterPopup;

    /**
     * List header holding the banner, resume, class grid and header class bar; kept hidden until
     * bindBanner runs.
     */
    private View headView;

    /**
     * Clears the flag on every tag in the live tagsArray, empties and hides both chips, and
     * dismisses filterPopup, which is only set once showClassFilterPopup has run. It sends no
     * request itself, so the close-chip click follows it with requestFilteredArticles.
     */
    private void resetCheckedTags() {
        try {
            for (int i = 0; i < tagsArray.length(); i++) {
                tagsArray.optJSONObject(i).put("isCheck", false);
            }
            checkTagText.setText("");
            headCheckTagText.setText("");
            headCheckTagLayout.setVisibility(View.GONE);
            checkTagLayout.setVisibility(View.GONE);
            filterPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel, collect and watch are hidden here, so only like and share stay visible on the
     * bottom bar; onClick has cases for just those two.
     */
    private void initCollectViews() {
        channelLayout = (LinearLayout) findViewById(R.id.channel_layout);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        watchLayout = (LinearLayout) findViewById(R.id.watch_layout);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        channelLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        watchLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

        collectText = (TextView) findViewById(R.id.collect_tv);
        collectImage = (ImageView) findViewById(R.id.collect_img);
        watchText = (TextView) findViewById(R.id.watch_tv);
        likeText = (TextView) findViewById(R.id.like_tv);
        likeImage = (ImageView) findViewById(R.id.like_img);
        channelLayout.setVisibility(View.GONE);
        collectLayout.setVisibility(View.GONE);
        watchLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up each bar control twice, first in the activity layout and then in headView, so
     * headView must already be inflated (initView does that before calling here). Both copies
     * share one listener, and onClick tells them apart by view id.
     */
    private void initClassViews() {
        classLayout = (LinearLayout) findViewById(R.id.class_layout);
        classLayout.setOnClickListener(this);
        classArrowImage = (ImageView) findViewById(R.id.class_arrow_img);
        closeImage = (ImageView) findViewById(R.id.close_img);
        closeImage.setOnClickListener(this);
        classLine = findViewById(R.id.class_line);
        checkTagLayout = (LinearLayout) findViewById(R.id.check_tag_layout);
        checkTagText = (TextView) findViewById(R.id.check_tag_tv);
        checkTagText.setOnClickListener(this);
        checkTagCloseImage = (ImageView) findViewById(R.id.check_tag_close);
        checkTagCloseImage.setOnClickListener(this);
        classScrollView = (HorizontalScrollView) findViewById(R.id.sponsor_class_scrollView);
        classContainer = (LinearLayout) findViewById(R.id.sponsor_class_linearLayout);


        headClassLayout = (LinearLayout) headView.findViewById(R.id.head_class_layout);
        headClassLayout.setOnClickListener(this);
        headClassArrowImage = (ImageView) headView.findViewById(R.id.head_class_arrow_img);
        headCloseImage = (ImageView) headView.findViewById(R.id.head_close_img);
        headCloseImage.setOnClickListener(this);
        headClassLine = headView.findViewById(R.id.head_class_line);
        headCheckTagLayout = (LinearLayout) headView.findViewById(R.id.head_check_tag_layout);
        headCheckTagText = (TextView) headView.findViewById(R.id.head_check_tag_tv);
        headCheckTagText.setOnClickListener(this);
        headCheckTagCloseImage = (ImageView) headView.findViewById(R.id.head_check_tag_close);
        headCheckTagCloseImage.setOnClickListener(this);
        headClassScrollView = (HorizontalScrollView) headView.findViewById(R.id.head_sponsor_class_scrollView);
        headClassContainer = (LinearLayout) headView.findViewById(R.id.head_sponsor_class_linearLayout);
    }

    //深链接处理
    private void parseDeepLink() {
        // Only a URI whose host is "sponsordetail" is handled; its sponsorId query parameter is
        // copied into the "id" extra, so onCreate reads the same key for links and normal intents.
        // Example: a link with sponsorId=42 leaves extra id "42".
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("sponsordetail")) {
            Uri uri = getIntent().getData();
            getIntent().putExtra("id", uri.getQueryParameter("sponsorId"));
        }
    }

    //赞助方点赞
    private void requestLikeSponsor() {
        // The reply arrives in onTaskResult as TaskType_Sponsor_liked, which flips the local flag
        // and count instead of reloading the page.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.sponsorLikedParams(sponsorId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestSponsorDetail() {
        // The reply becomes sponsorData and drives bindSponsorData; the loading dialog is removed
        // in onTaskResult.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.sponsorDetailParams(sponsorId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestFilteredArticles() {
        showLoadingDialog(DIALOG_LOADING);

        // Collects the ids of checked tags joined by commas. Example: ids 3 and 7 checked give
        // "3,7," and the trim below leaves "3,7"; with none checked the string stays empty and the
        // trim is skipped, so substring never runs on length zero.
        String scIds = "";
        if (tagsArray != null) {
            for (int i = 0; i < tagsArray.length(); i++) {
                if (tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                    scIds = scIds + tagsArray.optJSONObject(i).optString("id") + ",";
                }
            }
        }
        if (!TextUtils.isEmpty(scIds)) {
            scIds = scIds.substring(0, scIds.length() - 1);
        }

        String sscId = "";
        // If several classes were checked, the last one would win; the tab handlers keep at most
        // one checked, so this picks that one or leaves the empty string.
        for (int i = 0; sponsorClasses != null && i < sponsorClasses.length(); i++) {
            if (sponsorClasses.optJSONObject(i).optBoolean("isCheck")) {
                sscId = sponsorClasses.optJSONObject(i).optString("id");
            }
        }

        // The reply comes back as TaskType_Sponsor_Find, which onTaskResult passes to
        // buildContentList to replace the list rows.
        HashMap<String, Object> params = UserSession.sponsorFindParams(sponsorId, "0", scIds, sscId, "1", "4");
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {

        nameText = (TextView) findViewById(R.id.name_tv);
        headImage = (ImageView) findViewById(R.id.head_img);
        logoImage = (ImageView) findViewById(R.id.logo_img);
        // Picks the Chinese or the English logo drawable from the locale check.
        if (UserSession.isChineseLocale(this)) {
            logoImage.setImageResource(R.drawable.icon_sponsor_logo);
        } else {
            logoImage.setImageResource(R.drawable.icon_sponsor_logo_en);
        }

        listView = (ListView) findViewById(R.id.listview);
        classBar = (LinearLayout) findViewById(R.id.class_bar);
        // Inflated without a parent; it is added as a list header below, and initClassViews later
        // looks up its children.
        headView = LayoutInflater.from(this).inflate(R.layout.layout_sponsor_list_head, null);


        //headView显示需要依据后台返回数据
        headView.setVisibility(View.GONE);
        // INVISIBLE keeps the bottom bar's space while hiding it; bindSponsorData makes it visible
        // once data exists.
        findViewById(R.id.bottom_layout).setVisibility(View.INVISIBLE);
        listView.addHeaderView(headView);
        // Shows the sticky class bar once the header has scrolled almost out of view, so the
        // filter controls stay reachable.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The first attached child is the top visible row; with no rows there is nothing
                // to measure.
                View c = listView.getChildAt(0);
                if (c == null) {
                    return;
                }
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                // Estimates the scroll offset as if every row had the height of the top one. This
                // is exact while the header is the top row, which is when the threshold matters.
                int y = -c.getTop() + firstVisiblePosition * c.getHeight();

                final float scale = getApplication().getResources().getDisplayMetrics().density;
                // 40dp converted to pixels and rounded: at density 2.0 this is (int) 80.5, which
                // is 80.
                int dp = (int) (40 * scale + 0.5f);
                // Example at density 2.0 with a 600px header: a top of -500 gives y=500, below
                // 520, so the bar stays hidden; a top of -530 gives y=530 and the bar shows. Once
                // a later row is first, y is at least that row's height, so the bar stays visible.
                if (y < c.getHeight() - dp) {
                    classBar.setVisibility(View.GONE);
                } else {
                    classBar.setVisibility(View.VISIBLE);
                }
            }
        });

        contentAdapter = new SponsorDetailAdapter(this);
        // The adapter takes sponsorId here, so onCreate must read the id before it calls initView.
        contentAdapter.setSponsorId(sponsorId);
        listView.setAdapter(contentAdapter);

        // Both helpers need headView to be inflated and the content view to be set, so they run
        // last.
        initClassViews();
        initCollectViews();
    }


    /**
     * Adopts the popup's edited copy as the live tag list, shows the chosen names in both chips,
     * closes the popup and sends a new request. Example: checked names A and B build "A、B、", which
     * is trimmed to "A、B".
     */
    private void onTagsConfirmed(JSONArray tags) {
        tagsArray = tags;

        String cTags = "";
        if (tagsArray != null) {
            for (int i = 0; i < tagsArray.length(); i++) {
                if (tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                    cTags = cTags + tagsArray.optJSONObject(i).optString("name") + "、";
                }
            }
        }

        if (!TextUtils.isEmpty(cTags)) {
            cTags = cTags.substring(0, cTags.length() - 1);
            checkTagText.setText(cTags);

            headCheckTagText.setText(cTags);
            headCheckTagLayout.setVisibility(View.VISIBLE);
            checkTagLayout.setVisibility(View.VISIBLE);
        } else {
            // With nothing checked both chips hide, and the request below still runs so the list
            // loses its tag filter.
            headCheckTagLayout.setVisibility(View.GONE);
            checkTagLayout.setVisibility(View.GONE);
        }
        filterPopup.dismiss();

        requestFilteredArticles();
    }

    private void bindSponsorData() {
        // A reply that was not a JSONObject leaves sponsorData null, and the screen stays as it
        // was.
        if (sponsorData == null) {
            return;
        }
        JSONObject sponsor = sponsorData.optJSONObject("sponsor");

        nameText.setText(sponsor.optString("name"));
        ImageLoaderHelper.displayByType(sponsor.optString("head_img"), headImage, 3);

        updateLikeState();

        // Takes fresh arrays from the reply, so any earlier selection flags are replaced by
        // whatever the server sent.
        tagsArray = sponsorData.optJSONArray("tags");
        sponsorClasses = sponsorData.optJSONArray("sponsor_class");
        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

        // sponsorClasses must already be set, because bindBanner reads it for the class grid and
        // bindClassTabs builds tabs from it.
        bindBanner();
        buildContentList(sponsorData);

        bindClassTabs();
    }

    private void bindBanner() {
        // Shows the header and fills its banner, resume text and class grid from sponsorData.
        headView.setVisibility(View.VISIBLE);
        Banner banner = (Banner) headView.findViewById(R.id.banner);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        int mScreenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // Height follows a 375:170 ratio of the screen width plus 24dp: a 1080px screen gives
        // 1080*170/375 = 489 in integer math, then adds 24dp in pixels.
        layoutParams.height = mScreenWidth * 170 / 375 + hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 24);
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(layoutParams);
        banner.setAutoPlay(true);
        banner.setDelayTime(5000);
        banner.setBannerStyle(5);



        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Skips loading once CalberioApp reports the activity invalid, because Glide
                // refuses loads for a destroyed activity.
                if(CalberioApp.isActivityInvalid(SponsorDetailActivity.this)){
                    return;
                }
                Glide.with(SponsorDetailActivity.this).load((String) path)
                        .error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null).into(imageView);
            }
        });

        // Final so the click listener can index the same array the images came from; click
        // positions match because imgUrls is built in array order.
        final JSONArray banners = sponsorData.optJSONArray("banners");
        //设置点击监听事件
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {

                // Each banner's "type" picks the screen to open; a type with no case leaves i
                // null, so nothing starts and nothing is tracked.
                if (banners != null && banners.length() > 0) {
                    String contentId = "";
                    JSONObject banner = banners.optJSONObject(position);
                    if (banner == null) {
                        return;
                    }
                    Intent i = null;
                    int type = banner.optInt("type");

                    switch (type) {
                        case 1:
                            //文章
                            contentId = banner.optString("data_id");
                            trackEvent("banner", banner.optString("id"), "click_article", contentId);
                            i = DailyArticleDetailActivity.createIntent(SponsorDetailActivity.this, banner, contentId);
                            break;
                        case 2:
                            //话题
                            contentId = banner.optString("data_id");
                            i = DailyTopicDetailActivity.createIntentWithId(SponsorDetailActivity.this, banner.toString(), contentId);
                            break;

                        case 3:
                            //链接
                            i = X5WebViewActivity.createIntent(SponsorDetailActivity.this, banner.optString("title"), banner.optString("url"), null);
                            break;
                        case 4:
                            //活动
                            contentId = banner.optString("data_id");
                            trackEvent("banner", banner.optString("id"), "click_activity", contentId);
                            i = ActivityClassDetailActivity.createIntent(SponsorDetailActivity.this, contentId, null, 1);
                            break;
                        case 5:
                            //课程
                            contentId = banner.optString("data_id");
                            trackEvent("banner", banner.optString("id"), "click_curriculum", contentId);
                            i = ActivityClassDetailActivity.createIntent(SponsorDetailActivity.this, contentId, null, 2);
                            break;
                        case 6:
                            //商品
                            contentId = banner.optJSONObject("data").optString("id");
                            trackEvent("banner", banner.optString("id"), "click_goods", contentId);
                            i = new Intent(SponsorDetailActivity.this, EShopGoodsDetailActivity.class);
                            i.putExtra("id", contentId);
                            i.putExtra("name", banner.optJSONObject("data").optString("name"));
                            i.putExtra("price", banner.optJSONObject("data").optString("prices"));
                            break;
                        case 7:
                            //商家
                            contentId = banner.optString("data_id");
                            i = new Intent(SponsorDetailActivity.this, CommunityMerchantsActivity.class);
                            i.putExtra("id", contentId);
                            break;
                        case 10:
                            i = new Intent(SponsorDetailActivity.this, PaymentCouponMastercardActivity.class);
                            i.putExtra("url", banner.optString("url"));
                            break;
                        case 11:
                            // Opens another instance of this screen for the sponsor in data_id,
                            // with source "banner" passed on for the enter event.
                            i = new Intent(SponsorDetailActivity.this, SponsorDetailActivity.class);
                            i.putExtra("source", "banner");
                            i.putExtra("id", banner.optString("data_id"));
                            break;
                        case 12: {
                            i = new Intent(SponsorDetailActivity.this, PaymentCouponMastercardActivity.class);
                            // Adds the current session token to the url as a token query
                            // parameter.
                            i.putExtra("url", banner.optString("url") + "?token=" + UserSession.getInstance(SponsorDetailActivity.this).getToken());
                            break;
                        }

                    }

                    // Logs two more events for every banner that produced an intent; contentId
                    // stays empty for types 3, 10, 11 and 12, which never assign it.
                    if (i != null) {
                        //统计
                        trackEvent("", "", "click_sponsor_banner", sponsorId);
                        trackEvent(CalberioApp.defaultTabKey, sponsorId, "sponsor_content_view_id", contentId);
                        startActivity(i);
                    }
                }
            }
        });

        //设置图片数据
        if (banners != null && banners.length() > 0) {
            // Image urls and titles are set and the banner started only when the banners array is
            // not empty.
            List<String> imgUrls = new ArrayList<String>();
            List<String> bannerTitles = new ArrayList<String>();
            for (int i = 0; i < banners.length(); i++) {
                imgUrls.add(banners.optJSONObject(i).optString("img_url"));
                bannerTitles.add(banners.optJSONObject(i).optString("title"));
            }

            banner.setImages(imgUrls);
            banner.setBannerTitles(bannerTitles);
            banner.start();
            banner.setVisibility(View.VISIBLE);
        }

        TextView resumeView = (TextView) headView.findViewById(R.id.resume_tv);
        // An empty or missing resume hides the text view.
        if (TextUtils.isEmpty(sponsorData.optJSONObject("sponsor").optString("resume"))) {
            resumeView.setVisibility(View.GONE);
        } else {
            resumeView.setText(sponsorData.optJSONObject("sponsor").optString("resume"));
        }

        NoScrollGridView classGridView = (NoScrollGridView) headView.findViewById(R.id.sponsor_class_grid);
        // The grid is the last part of the header, so this early return skips only the grid.
        if (sponsorClasses == null || sponsorClasses.length() <= 0) {
            classGridView.setVisibility(View.GONE);
            return;
        }
        classGridView.setVisibility(View.VISIBLE);

        // Rows are read straight from sponsorClasses by position; getItem and getItemId return
        // fixed values.
        classGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return sponsorClasses.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(SponsorDetailActivity.this).inflate(R.layout.item_sponsor_class, null);
                }

                final JSONObject sponsorClass = sponsorClasses.optJSONObject(i);


                ImageView typeImage = (ImageView) convertView.findViewById(R.id.sponsors_class_img);
                // 3dp corner radius, in pixels, for the class image.
                int imageSize = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(SponsorDetailActivity.this, 3);
                ImageLoaderHelper.displayRoundedCorner(sponsorClass.optString("image_url"), typeImage,
                        imageSize, R.drawable.bg_article_null);

                // Tapping a class image logs the class id and opens the merchant list for this
                // sponsor, narrowed to that class.
                typeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity) activityContext).trackEvent(CalberioApp.defaultTabKey, sponsorId, "sponsor_content_view_id", sponsorClass.optString("id"));
                        Intent intent = ActivityListActivity.newIntentWithSponsorClass(activityContext,
                                getString(R.string.community_merchant), ActivityListActivity.CateType.SponsorMerchant, sponsorId, sponsorClass.optString("id"));
                        activityContext.startActivity(intent);
                    }
                });

                return convertView;
            }
        });


    }

    /**
     * like_count comes from the "sponsor" object and the heart icon from the top-level "like"
     * flag; onTaskResult calls this again after a like reply changes both.
     */
    private void updateLikeState() {
        if (sponsorData == null) {
            return;
        }
        likeText.setText("" + sponsorData.optJSONObject("sponsor").optInt("like_count"));

        if (sponsorData.optBoolean("like")) {
            likeImage.setImageResource(R.drawable.icon_mini_heart_on);
        } else {
            likeImage.setImageResource(R.drawable.icon_mini_heart_off);
        }
    }

    /**
     * Flattens a reply into one JSONArray of rows in a fixed order: new articles, recommended
     * articles, activities, goods, curriculums, merchant classes. setData then replaces all
     * earlier rows. The parameter shadows the field, so for a find reply the find reply's arrays
     * are used, and marker keys are written into that reply's own objects.
     */
    private void buildContentList(JSONObject sponsorData) {
        if (sponsorData == null) {
            return;
        }
        JSONArray itemsAll = new JSONArray();

        JSONArray newArticle = null;
        JSONArray recArticle = null;
        JSONArray activities = null;
        JSONArray products = null;
        JSONArray curriculums = null;
        JSONArray merchant = null;

        // optJSONArray gives null for a missing or non-array key, so absent sections are skipped
        // below.
        if (sponsorData.optJSONArray("articles_new") != null) {
            newArticle = sponsorData.optJSONArray("articles_new");
        }
        if (sponsorData.optJSONArray("articles") != null) {
            recArticle = sponsorData.optJSONArray("articles");
        }
        if (sponsorData.optJSONArray("activitys") != null) {
            activities = sponsorData.optJSONArray("activitys");
        }
        if (sponsorData.optJSONArray("goodsListVos") != null) {
            products = sponsorData.optJSONArray("goodsListVos");
        }
        if (sponsorData.optJSONArray("curriculums") != null) {
            curriculums = sponsorData.optJSONArray("curriculums");
        }
        if (sponsorData.optJSONArray("sponsor_class") != null) {
            merchant = sponsorData.optJSONArray("sponsor_class");
        }

        //最新文章
        if (newArticle != null && newArticle.length() > 0) {
            JSONObject item = null;
            int count = newArticle.length();
            for (int i = 0; i < count; i++) {
                item = newArticle.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    // Article rows carry section id 10 here and 11 in the next section; only the
                    // first row gets the title. The last row gets "line", plus CATE_BOTTOM_DIVIDER
                    // when fewer came than all_articles_num. Example: 4 of 9 gives both keys, 4 of
                    // 4 gives only "line".
                    item.put("CATE_TITLE_TAG_ID", 10);
                    item.put("sponsorId", sponsorId);
                    if (i == 0) {
                        item.put("CATE_TITLE_TAG", getResources().getString(R.string.community_new_artcle));
                    }
                    if (i == count - 1) {
                        if (count < sponsorData.optInt("all_articles_num")) {
                            item.put("line", true);
                            item.put("CATE_BOTTOM_DIVIDER", true);
                        } else {
                            item.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                itemsAll.put(item);

            }
        }

        //编辑推荐
        if (recArticle != null && recArticle.length() > 0) {
            JSONObject item = null;
            int count = recArticle.length();
            for (int i = 0; i < count; i++) {
                item = recArticle.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    item.put("CATE_TITLE_TAG_ID", 11);
                    item.put("sponsorId", sponsorId);
                    if (i == 0) {
                        item.put("CATE_TITLE_TAG", getString(R.string.community_article_recommend));
                    }
                    if (i == count - 1) {
                        // Recommended articles are also compared with all_articles_num, the same
                        // total the newest section uses.
                        if (count < sponsorData.optInt("all_articles_num")) {
                            item.put("line", true);
                            item.put("CATE_BOTTOM_DIVIDER", true);
                        } else {
                            item.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                itemsAll.put(item);

            }
        }

        //活动
        if (activities != null && activities.length() > 0) {
            int count = activities.length();
            // Activities collapse into one row of CellViewType 2 that holds every item together
            // with the total from all_activitys_num.
            JSONObject rowItem = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                for (int i = 0; i < count; i++) {
                    items.put(activities.optJSONObject(i));
                }
                rowItem.put("CellViewType", 2);
                rowItem.put("items", items);
                rowItem.put("id", sponsorId);
                rowItem.put("total_num", sponsorData.optInt("all_activitys_num"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            itemsAll.put(rowItem);
        }

        //商品
        if (products != null && products.length() > 0) {
            // Goods become one CellViewType 3 row that wraps the reply's array directly, not a
            // copy of its items.
            JSONObject item = new JSONObject();
            try {
                item.put("CellViewType", 3);
                item.put("items", products);
                item.put("items_title", getString(R.string.community_goods_recommend));
                item.put("id", sponsorId);
                item.put("total_num", sponsorData.optInt("all_goods_num"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            itemsAll.put(item);
        }

        //课程
        if (curriculums != null && curriculums.length() > 0) {

            JSONObject item = null;
            for (int i = 0; i < curriculums.length(); i++) {
                item = curriculums.optJSONObject(i);
                try {
                    // Curriculums are added as one row each with CellViewType 5; unlike the
                    // article sections, this loop does not skip null entries.
                    item.put("CellViewType", 5);
                    item.put("listTitle", getString(R.string.community_class_recommend));
                    item.put("sponsorId", sponsorId);
                    if (i == 0) {
                        item.put("CATE_TITLE_TAG", getString(R.string.community_class_recommend));
                    }
                    // The last curriculum gets either the divider (more exist than
                    // all_curriculums_num reports shown) or "line", never both.
                    if (i == curriculums.length() - 1) {
                        if (curriculums.length() < sponsorData.optInt("all_curriculums_num")) {
                            item.put("CATE_BOTTOM_DIVIDER", true);
                        } else {
                            item.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                itemsAll.put(item);
            }
        }

        //商家
        if (merchant != null && merchant.length() > 0) {
            // Merchant classes reuse the sponsor_class array as a single CellViewType 4 row.
            JSONObject item = new JSONObject();
            try {
                item.put("CellViewType", 4);
                item.put("items", merchant);
                item.put("items_title", getString(R.string.community_merchant));
                item.put("id", sponsorId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            itemsAll.put(item);
        }



        contentAdapter.setData(itemsAll);
    }

    /**
     * Rebuilds both tab rows from sponsorClasses on every call; a change of selection calls this
     * again instead of restyling the existing views.
     */
    private void bindClassTabs() {

        // Clearing is keyed on the sticky row alone; the header row is cleared with it because the
        // two are always filled together.
        if (classContainer.getChildAt(0) != null) {
            classContainer.removeAllViews();
            headClassContainer.removeAllViews();
        }

        // A spacer with weight 1 goes first in each row and takes any spare width ahead of the
        // tabs.
        View spacer = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        spacer.setLayoutParams(params);
        classContainer.addView(spacer);

        View headSpacer = new View(this);
        LinearLayout.LayoutParams headViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        headSpacer.setLayoutParams(headViewParams);
        headClassContainer.addView(headSpacer);


        int padLR = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 8);
        int padTB = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 4);
        int borderRadius = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 10);

        for (int i = 0; sponsorClasses != null && i < sponsorClasses.length(); i++) {
            final int position = i;
            JSONObject obj = sponsorClasses.optJSONObject(i);
            TextView tab = new TextView(this);
            tab.setText(obj.optString("name"));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tab.setPadding(padLR, padTB, padLR, padTB);
            tab.setGravity(Gravity.CENTER);
            // A checked tab gets a stroked rounded border and matching text color; an unchecked
            // one gets no background and grey text.
            if (obj.optBoolean("isCheck")) {
                tab.setBackground(ShapeDrawables.createStrokedDrawable(this, borderRadius, 0, Color.parseColor("#e99d3d"), 1));
                tab.setTextColor(Color.parseColor("#e99d3d"));
            } else {
                tab.setBackground(null);
                tab.setTextColor(Color.parseColor("#646464"));
            }

            // Single-choice toggle. Tapping the checked tab unchecks every class, and tapping
            // another checks it and unchecks the rest. Example: [A on, B off] with B tapped gives
            // [A off, B on]; tapping B again leaves both off.
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        for (int j = 0; j < sponsorClasses.length(); j++) {
                            if (position == j) {
                                if (sponsorClasses.optJSONObject(j).optBoolean("isCheck")) {
                                    sponsorClasses.optJSONObject(j).put("isCheck", false);
                                } else {
                                    sponsorClasses.optJSONObject(j).put("isCheck", true);
                                }
                            } else {
                                sponsorClasses.optJSONObject(j).put("isCheck", false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rebuilding drops this tab and its listener; the captured position stays
                    // valid because it indexes the same sponsorClasses array.
                    bindClassTabs();

                    requestFilteredArticles();
                }
            });
            classContainer.addView(tab);


            // The header copy shows the same state and runs the same toggle, so either row changes
            // the same flags.
            final TextView headTab = new TextView(this);
            headTab.setText(obj.optString("name"));
            headTab.setGravity(Gravity.CENTER);
            headTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            headTab.setPadding(padLR, padTB, padLR, padTB);
            if (obj.optBoolean("isCheck")) {
                headTab.setBackground(ShapeDrawables.createStrokedDrawable(this, borderRadius, 0, Color.parseColor("#e99d3d"), 1));
                headTab.setTextColor(Color.parseColor("#e99d3d"));
            } else {
                headTab.setBackground(null);
                headTab.setTextColor(Color.parseColor("#646464"));
            }

            headTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        for (int j = 0; j < sponsorClasses.length(); j++) {
                            if (position == j) {
                                if (sponsorClasses.optJSONObject(j).optBoolean("isCheck")) {
                                    sponsorClasses.optJSONObject(j).put("isCheck", false);
                                } else {
                                    sponsorClasses.optJSONObject(j).put("isCheck", true);
                                }
                            } else {
                                sponsorClasses.optJSONObject(j).put("isCheck", false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bindClassTabs();
                    requestFilteredArticles();
                }
            });
            headClassContainer.addView(headTab);
        }
    }

    private void showClassFilterPopup(View locationView) {

        // Works on a deep copy made by serializing and parsing again, so popup toggles reach
        // tagsArray only when confirmed; closing the popup any other way discards them.
        JSONArray tags = null;
        try {
            if (tagsArray != null) {
                tags = new JSONArray(tagsArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout popupLayout = (LinearLayout) View.inflate(this, R.layout.function_sponsor_class, null);
        final JSONArray finalTags = tags;
        confirmChangeText = (TextView) popupLayout.findViewById(R.id.confirm_change_tv);
        confirmChangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the edited copy to onTagsConfirmed, which adopts it, updates the chips and
                // requests filtered content.
                onTagsConfirmed(finalTags);
            }
        });

        tagFlowLayout = (FlowLayout) popupLayout.findViewById(R.id.fl_container);
        tagFlowLayout.setHorizontalSpacing(hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 7));
        tagFlowLayout.setVerticalSpacing(hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(this, 7));

        tagAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return finalTags == null ? 0 : finalTags.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(SponsorDetailActivity.this).inflate(R.layout.item_sponsor_class_tag, null);
                }

                // Chips come from the copy, never from tagsArray, so the live filter is untouched
                // while the user edits.
                final JSONObject tag = finalTags.optJSONObject(position);


                final TextView tagText = (TextView) convertView.findViewById(R.id.tag_tv);

                int borderRadius = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(SponsorDetailActivity.this, 2);
                tagText.setText(tag.optString("name"));
                if (tag.optBoolean("isCheck")) {
                    tagText.setBackground(ShapeDrawables.createStrokedDrawable(SponsorDetailActivity.this,
                            borderRadius, Color.parseColor("#fff6e1"), Color.parseColor("#e2841a"), 1));
                    tagText.setTextColor(Color.parseColor("#e2841a"));
                } else {
                    tagText.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ededed"), borderRadius));
                    tagText.setTextColor(Color.parseColor("#282828"));
                }

                tagText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Flips the flag in the copy only, then redraws every chip so the
                            // checked style follows.
                            if (finalTags.optJSONObject(position).optBoolean("isCheck")) {
                                finalTags.optJSONObject(position).put("isCheck", false);
                            } else {
                                finalTags.optJSONObject(position).put("isCheck", true);
                            }
                            tagAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return convertView;
            }
        };
        tagFlowLayout.setAdapter(tagAdapter);


        // Full width, height wrapping the content, shown under the anchor view.
        filterPopup = new CustomPopupWindow(popupLayout,
                WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //使其聚集
        filterPopup.setFocusable(true);
        //设置允许在外点击消失
        filterPopup.setBackgroundDrawable(new ColorDrawable(0));
        //设置允许在外点击消失
        filterPopup.setOutsideTouchable(true);


        // A tap on view_null also closes the popup without confirming.
        popupLayout.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPopup.dismiss();
            }
        });

        // Any dismissal, whether confirm, reset or outside tap, turns the arrows back to the right
        // after showing set them down.
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                classArrowImage.setImageResource(R.drawable.arrow_right_b);
                classArrowImage.setImageResource(R.drawable.arrow_right_b);
                headClassArrowImage.setImageResource(R.drawable.arrow_right_b);
            }
        });

        // The anchor is classLine or headClassLine, depending on which bar was tapped.
        filterPopup.showAsDropDown(locationView);

        classArrowImage.setImageResource(R.drawable.arrow_down_b);
        headClassArrowImage.setImageResource(R.drawable.arrow_down_b);
    }


    private void shareSponsor(JSONObject shareData) {
        // Maps the sponsor's name to the share content, resume to the title, head_img to the image
        // and share_url to the link.
        ShareMenu shareMenu = new ShareMenu(this);
        shareMenu.setContent(shareData.optString("name"));
        shareMenu.setTitle(shareData.optString("resume"));
        shareMenu.setImageUrl(shareData.optString("head_img"));
        shareMenu.setUrl(shareData.optString("share_url"));
        shareMenu.showNameMenu();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog is removed for every reply before any checks; an Error result shows
        // its message and stops.
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject jsonObject = null;
        // A result that is not a JSONObject leaves jsonObject null: detail binding returns early,
        // the like case does nothing, and buildContentList returns at once.
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_Sponsor_Detail:
                this.sponsorData = jsonObject;
                bindSponsorData();
                break;
            case TaskType_Sponsor_liked:
                if (jsonObject != null) {
                    try {
                        // Flips the flag first and then reads it back. An unliked sponsor becomes
                        // liked and gains 1; a liked one loses 1.
                        sponsorData.put("like", !sponsorData.optBoolean("like"));
                        int tempLikeCount = sponsorData.optJSONObject("sponsor").optInt("like_count") + (sponsorData.optBoolean("like") ? 1 : -1);
                        sponsorData.optJSONObject("sponsor").put("like_count", tempLikeCount);
                        updateLikeState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TaskType_Sponsor_Find:
                buildContentList(jsonObject);
                break;
            default:
                break;
        }

    }

    @Override
    public void onBtnBackClick(View v) {
        // Only passes the click on to the base class.
        super.onBtnBackClick(v);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.like_layout:
                // A userRole of 0 gets the login dialog instead of a like request.
                if (userRole == 0) {
                    showLoginDialog();
                } else {
                    requestLikeSponsor();
                }
                break;
            case R.id.share_layout:
                // Shares the "sponsor" object from the last detail reply.
                shareSponsor(sponsorData.optJSONObject("sponsor"));
                break;
            case R.id.class_layout:
                showClassFilterPopup(classLine);
                break;
            case R.id.head_class_layout:
                showClassFilterPopup(headClassLine);
                break;
            case R.id.check_tag_close:
            case R.id.head_check_tag_close:
                // Clears only the tag filter and then refetches; a selected class tab stays
                // selected and is still sent as sscId.
                resetCheckedTags();
                requestFilteredArticles();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor_detail);
        // Must run before the extra is read, because it writes the deep-link id into the "id"
        // extra.
        parseDeepLink();
        sponsorId = getIntent().getStringExtra("id");

        // initView hands sponsorId to the adapter, so the id has to be set before this call.
        initView();

        requestSponsorDetail();
        trackEvent(getIntent().getStringExtra("source"), "", "enter_sponsor", sponsorId);
        // Set after the enter event is logged; banner and class-grid clicks later log this key as
        // their category.
        CalberioApp.defaultTabKey = "community_sponsor";
    }
}

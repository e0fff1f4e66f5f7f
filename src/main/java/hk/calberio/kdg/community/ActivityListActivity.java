/*
 * Shows one paged, pull-to-refresh list of community items (authors, articles, activities,
 * classes, links or merchants). A CateType from the launching intent, or from a channellist deep
 * link, picks both the request and the row adapter. onCreate reads the extras and initListView
 * picks the adapter. Each refresh or load-more goes through loadListData, which builds request
 * parameters for UserSession. onTaskResult receives the reply and, guided by isRefresh, replaces
 * or extends dataList. For sponsor-filtered types, the first reply also fills a class strip and a
 * tag popup, and their selections feed back into later requests as selectedClassId and
 * selectedTagIds.
 */
package hk.calberio.kdg.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.adapter.DailyAuthorAdapter;
import hk.calberio.kdg.community.adapter.ActivityClassListAdapter;
import hk.calberio.kdg.community.merchants.MerchantCommunityFragment;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyCateListActivity;
import hk.calberio.kdg.eshop.specsdialog.FlowLayout;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import com.prirario.widget.CustomPopupWindow;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared by three paths: the list listener callbacks, loadListData, and
 * onTaskResult. page and isRefresh are written before each request and read when its reply
 * arrives, so a second request started before the first returns will see the newer values.
 */
public class ActivityListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra keys written by the newIntent factories and read back in onCreate and loadListData.
     * The tag factory also writes four more extras under literal keys, which onCreate reads with
     * the same literals.
     */
    public static final String EXTRA_AREA_CODE = "areaCode";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_TOPIC_ID = "topicId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CATE_TYPE = "cateType";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_SPONSOR_ID = "sponsorId";
    public static final String EXTRA_CLASS_ID = "classId";
    /**
     * Created in initListView before any request is made. It is the target of resetState and
     * setRemoreable in every reply.
     */
    FullListView listView;
    BaseAdapter adapter;
    /**
     * Items currently shown. A refresh reply replaces it and a load-more reply merges the new page
     * after it. It can be null when a reply lacks its list array.
     */
    JSONArray dataList;
    CateType cateType;
    /**
     * True while the outstanding list request is for the first page. onTaskResult uses it to
     * choose replace versus merge and to decide whether a failed page number is rolled back.
     */
    boolean isRefresh;
    /**
     * Index in dataList of the row whose follow request is in flight. The reply handler flips that
     * row's followed value, so the index must still point at the same row when the reply returns.
     */
    int clickedPosition;
    private LinearLayout classBar;
    private LinearLayout classLayout;
    private ImageView classArrowImg;
    private ImageView closeImg;
    private View classLine;
    private LinearLayout checkTagLayout;
    private TextView checkTagText;
    private ImageView checkTagClose;
    private HorizontalScrollView sponsorClassScroll;
    private LinearLayout sponsorClassContainer;
    /**
     * Class entries from the first sponsor reply. Each carries an isCheck flag that the strip's
     * click handler sets, and renderSponsorClasses draws from it.
     */
    private JSONArray sponsorClasses;
    /**
     * Code sent to sponsorFindParams. onCreate sets it only for the four sponsor-find types and
     * leaves it null otherwise.
     */
    private String sponsorType;
    private String sponsorId;
    /**
     * Class filter for SponsorMerchant and sponsor-find requests. It starts from the classId extra
     * and is recomputed from the strip's isCheck flags after every render, so it becomes the empty
     * string once no class is checked.
     */
    private String selectedClassId;
    /**
     * Comma-joined ids of the checked tags, for example "3,7". It starts empty and is rebuilt only
     * by collectSelectedTagIds or cleared by clearTagSelection.
     */
    private String selectedTagIds;
    private String tagClassGroupId;
    private String tagClassId;
    private String levelId;
    private String tagDirectoryId;
    /**
     * Rebuilt on each showTagPopup call. clearTagSelection and applyTagSelection dismiss whichever
     * instance was built last.
     */
    private CustomPopupWindow tagPopup;
    private FlowLayout tagFlowLayout;
    private android.widget.BaseAdapter tagAdapter;
    private TextView confirmTagButton;
    /**
     * Null until a sponsor reply supplies a "tags" array. The null check in onTaskResult uses it
     * as the marker that the filter bar has not been set up yet.
     */
    private JSONArray tagList;
    /**
     * One-based page number. onRefresh resets it to 1 and onLoadMore advances it. pageSize is also
     * the threshold that decides whether more pages are offered.
     */
    int page = 1;
    int pageSize = 10;

    /**
     * Builds the minimal launch intent, for types whose request needs nothing beyond the CateType
     * itself.
     */
    public static Intent newIntent(Context c, String title, CateType t) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        return it;

    }

    /**
     * Adds the area code read by the recommend, hot, new and curriculum requests in loadListData.
     */
    public static Intent newIntentWithArea(Context c, String title, CateType t, String areaCode) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra(EXTRA_AREA_CODE, areaCode);
        return it;

    }

    /**
     * Stores type as an int. loadListData reads it with getIntExtra for ActivityCurriculum, with a
     * default of 0 when it is absent.
     */
    public static Intent newIntentWithType(Context c, String title, CateType t, String areaCode, int type) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra(EXTRA_AREA_CODE, areaCode);
        it.putExtra(EXTRA_TYPE, type);
        return it;
    }

    /**
     * Supplies the sponsor and class ids. The Sponsor request reads them straight from the intent
     * each time, while onCreate also copies them into sponsorId and selectedClassId for the
     * filterable types.
     */
    public static Intent newIntentWithSponsorClass(Context c, String title, CateType t, String sponsorId, String classId) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra(EXTRA_SPONSOR_ID, sponsorId);
        it.putExtra(EXTRA_CLASS_ID, classId);
        return it;

    }

    /**
     * Stores the given id under EXTRA_CHANNEL_ID alongside the title and CateType.
     */
    public static Intent newIntentWithChannel(Context c, String title, CateType t, String channalId) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra(EXTRA_CHANNEL_ID, channalId);
        return it;

    }

    /**
     * Unlike newIntentWithType, this stores type as a String. The four tag ids are read into
     * fields in onCreate and passed to the Growth requests together with a literal code chosen per
     * CateType.
     */
    public static Intent newIntentWithTags(Context c, String title, CateType t, String tagClassGroupId, String tagClassId,
                                           String levelId, String tagDirectoryId, String type) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra("tagClassGroupId", tagClassGroupId);
        it.putExtra("tagClassId", tagClassId);
        it.putExtra("levelId", levelId);
        it.putExtra("tagDirectoryId", tagDirectoryId);
        it.putExtra(EXTRA_TYPE, type);
        return it;

    }

    /**
     * Supplies the topic id read by the four Topic_ requests on every page.
     */
    public static Intent newIntentWithTopic(Context c, String title, CateType t, String topicId) {
        Intent it = new Intent(c, ActivityListActivity.class);
        it.putExtra(EXTRA_TITLE, title);
        it.putExtra(EXTRA_CATE_TYPE, t);
        it.putExtra(EXTRA_TOPIC_ID, topicId);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_list);
        // On devices below API level 29, a channellist deep link carries its parameters in the URI
        // query. They are copied into the intent extras under the keys the factories use, so the
        // rest of onCreate handles both entry paths the same way.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("channellist") && Build.VERSION.SDK_INT < 29) {
            checkLockScreen();
            Uri uri = getIntent().getData();
            // sponsorId is copied for every channellist link, whether or not a type parameter is
            // present.
            getIntent().putExtra("sponsorId", uri.getQueryParameter("sponsorId"));
            String type = uri.getQueryParameter("type");
            // With no type parameter, the screen becomes a Sponsor list titled with the query
            // title plus a fixed suffix, filtered by the query classId.
            if (type == null) {
                getIntent().putExtra("title", uri.getQueryParameter("title") + "-商户列表");
                getIntent().putExtra("cateType", CateType.Sponsor);
                getIntent().putExtra("classId", uri.getQueryParameter("classId"));
            } else {
                // Each listed type value selects a title and a CateType. A value not listed adds
                // no cateType extra, so onCreate stops at the null check below unless the intent
                // already carried one.
                switch (type) {
                    case "2":
                        getIntent().putExtra("title", getString(R.string.community_activity_recommend));
                        getIntent().putExtra("cateType", CateType.SponsorActvityNew);
                        break;
                    case "5":
                        getIntent().putExtra("title",getResources().getString(R.string.community_merchant));
                        getIntent().putExtra("cateType", CateType.SponsorMerchant);
                        // For this type the class filter comes from the categoryID query
                        // parameter, not classId.
                        getIntent().putExtra("classId",uri.getQueryParameter("categoryID"));
                        break;
                    case "6":
                        getIntent().putExtra("title", getString(R.string.community_class_recommend));
                        getIntent().putExtra("cateType", CateType.SponsorClassRecommned);
                        break;
                    case "1":
                        getIntent().putExtra("title", getString(R.string.community_article_recommend));
                        getIntent().putExtra("cateType", CateType.SponsorArticleRecommend);
                        break;
                    case "4":
                        getIntent().putExtra("title", getResources().getString(R.string.community_new_artcle));
                        getIntent().putExtra("cateType", CateType.SponsorArticleNew);
                        break;
                }
            }
        }
        ((TextView)findViewById(R.id.nav_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        cateType = (CateType) getIntent().getSerializableExtra(EXTRA_CATE_TYPE);
        // Without a CateType there is no request or adapter to choose, so setup ends after the
        // title is set. listView is then never created.
        if (cateType == null) return;
        // Only the four sponsor-find types get a sponsorType, and the codes are passed on as they
        // stand. SponsorMerchant and every other type leave it null.
        switch (cateType) {
            case SponsorArticleRecommend:
                sponsorType = "1";
                break;
            case SponsorArticleNew:
                sponsorType = "4";
                break;
            case SponsorActvityNew:
                sponsorType = "2";
                break;
            case SponsorClassRecommned:
                sponsorType = "5";
                break;
        }
        sponsorId = (getIntent().getStringExtra(EXTRA_SPONSOR_ID));
        selectedClassId = (getIntent().getStringExtra(EXTRA_CLASS_ID));
        // Starting empty means the first sponsor request carries no tag filter.
        selectedTagIds = "";
        tagClassGroupId = (getIntent().getStringExtra("tagClassGroupId"));
        tagClassId = (getIntent().getStringExtra("tagClassId"));
        levelId = (getIntent().getStringExtra("levelId"));
        tagDirectoryId = (getIntent().getStringExtra("tagDirectoryId"));
        // initListView must run first because it creates listView and the adapter, which both the
        // refresh and the reply handler use. isRefresh is set before startRefresh so the first
        // reply replaces dataList instead of merging into it.
        initListView();
        bindSponsorViews();
        isRefresh = true;
        listView.startRefresh();
    }

    /**
     * Looks up the class bar, class strip and tag chip views only for the five sponsor-filtered
     * types. For every other type these fields stay null. onClick only receives clicks from the
     * listeners registered here, so these fields are set whenever onClick runs.
     */
    private void bindSponsorViews() {
        if (cateType == CateType.SponsorMerchant || cateType == CateType.SponsorArticleNew
                || cateType == CateType.SponsorArticleRecommend || cateType == CateType.SponsorActvityNew
                || cateType == CateType.SponsorClassRecommned){
            classBar= findViewById(R.id.class_bar);
            classLayout= findViewById(R.id.class_layout);
            classLayout.setOnClickListener(this);
            classArrowImg= findViewById(R.id.class_arrow_img);
            closeImg= findViewById(R.id.close_img);
            closeImg.setOnClickListener(this);
            classLine = findViewById(R.id.class_line);
            checkTagLayout= findViewById(R.id.check_tag_layout);
            checkTagText= findViewById(R.id.check_tag_tv);
            checkTagText.setOnClickListener(this);
            checkTagClose= findViewById(R.id.check_tag_close);
            checkTagClose.setOnClickListener(this);
            sponsorClassScroll= findViewById(R.id.sponsor_class_scrollView);
            sponsorClassContainer= findViewById(R.id.sponsor_class_linearLayout);
        }

    }

    @Override
    public void onClick(View v) {
        // A tap on the class row opens the tag popup. A tap on the chip's close icon clears every
        // tag and then starts a new refresh with the empty tag filter.
        switch (v.getId()) {
            case R.id.class_layout:
                showTagPopup();
                break;
            case R.id.check_tag_close:
                clearTagSelection();
                listView.startRefresh();
                break;
        }
    }

    /**
     * Unchecks the tags in tagList itself, not a popup copy, so the next popup opens with nothing
     * checked. It also empties the id filter and hides the chip. The caller starts the refresh
     * afterwards, so the request sees the cleared selectedTagIds.
     */
    private void clearTagSelection() {
        try {
            for (int i = 0; i < tagList.length(); i++) {
                tagList.optJSONObject(i).put("isCheck", false);
            }
            selectedTagIds = "";
            checkTagText.setText("");
            checkTagLayout.setVisibility(View.GONE);
            tagPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void initListView() {

        // Read-more text and animation are set before the listener and adapter. The same
        // FullListView then drives both refresh and paging.
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);


        // onRefresh and onLoadMore set page and isRefresh before calling loadListData, which reads
        // both. onItemClick does nothing here; row taps are handled inside the adapters.
        listView.setOnListener(new FullListView.FullListListener() {


            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                isRefresh = true;
                // Resetting to page 1 makes the request start over. The reply then replaces
                // dataList because isRefresh is true.
                page = 1;
                loadListData();


            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // page is advanced before the request so that loadListData sends the next page
                // number. onTaskResult moves it back if the reply is not a JSONObject.
                page++;
                loadListData();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Chooses the row adapter by what a CateType returns: author or channel rows, article
        // rows, activity or class rows, or an inline link adapter for Topic_Link. Every CateType
        // is covered by one case, so adapter is never left null here.
        switch (cateType) {
            case FAVORITE_CHANNEL:
            case Merchants:
            case AuthorNew:
            case AuthorHot:
            case Topic_Author:
            case Sponsor:
            case SponsorMerchant:
                adapter = new DailyAuthorAdapter(activityContext);
                // Merchant mode is switched on only for Merchants and Sponsor. SponsorMerchant
                // uses the same adapter without it.
                if (cateType == CateType.Merchants || cateType == CateType.Sponsor)
                    ((DailyAuthorAdapter) adapter).setMerchantMode(true);
                ((DailyAuthorAdapter) adapter).setItemClickListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        // When the inherited userRole is 0, the login dialog is shown and no
                        // request is sent.
                        if (userRole == 0) {
                            showLoginDialog();
                            return;
                        }
                        // Guards against a tap arriving before any page has loaded, or for a
                        // position with no JSON object.
                        if (dataList == null || dataList.length() == 0)
                            return;
                        JSONObject item = dataList.optJSONObject(position);
                        if (item == null)
                            return;
                        // The row's id goes to requestItemDetail. clickedPosition records which
                        // row to update when the reply arrives in onTaskResult.
                        String articleId = item.optString("id");
                        clickedPosition = position;
                        requestItemDetail(articleId);
                    }
                });
                break;
            case FAVORITE_NEW_ARTICLE:
            case SponsorArticleRecommend:
            case SponsorArticleNew:
            case ArticleHot:
            case ArticleNew:
            case UserArticle:
            case EShop_Article: {
                // Article rows use their own adapter with load-more display enabled. Paging itself
                // is still controlled by setRemoreable in onTaskResult.
                adapter = new DailyArticleAdapter(activityContext);
                ((DailyArticleAdapter) adapter).setLoadMoreEnabled(true);
            }
            break;
            case RecommendActivity:
            case ActivityRecomend:
            case ActivityHot:
            case ActivityCurriculum:
            case LocalHot:
            case UserActivity:
            case FAVORITE_NEW_CLASS:
            case SponsorActvityNew:
            case SponsorClassRecommned:
            case FAVORITE_NEW_ACTIVITY:
            case ClassRecomend:
            case EShop_Class: case EShop_Activity:
            case ClassHot:
            case UserCurriculum:
            case CurriculumNew:
            case Growth_Class:
            case CouponActivity:
            case Growth_Activity:
            case ActivityNew:
            case Topic_Activity:
            case Topic_Curriculum:
                // A single adapter serves every activity and class list, including the sponsor and
                // Growth variants.
                adapter = new ActivityClassListAdapter(activityContext);
                break;
            case Topic_Link: {
                // Inline adapter for link rows. Each row shows the item's url, title and image,
                // and a tap opens the url in WebViewActivity.
                adapter = new BaseAdapter(this) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The cell layout is inflated only when there is no view to reuse. The
                        // texts, image and click listener are reset on every bind, so a reused
                        // cell never keeps the previous item's url.
                        if (convertView == null) {
                            convertView = View.inflate(activityContext, R.layout.listcell_daily_article_link,
                                    null);
                        }
                        final JSONObject item = listData.optJSONObject(position);
                        if (item != null) {
                            ((TextView) convertView.findViewById(R.id.tv_link_url)).setText(item.optString("url"));
                            ((TextView) convertView.findViewById(R.id.tv_link_name)).setText(item.optString("title"));
                            ImageView linkImage = (ImageView) convertView.findViewById(R.id.image_link);
                            ImageLoaderHelper.displayDefault(item.optString("img"),linkImage);
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activityContext, WebViewActivity.class);
                                    intent.putExtra("url", item.optString("url"));
                                    startActivity(intent);
                                }
                            });
                        }
                        return convertView;
                    }
                };
                break;
            }
        }
        listView.setAdapter(adapter);

    }

    /**
     * Maps cateType to a parameter builder and passes the current page to it. Every CateType has a
     * case, so p is set before executeTask. The reply comes back to this activity's onTaskResult
     * override.
     */
    private void loadListData() {
        HashMap<String, Object> p = null;

        switch (cateType) {
            case FAVORITE_CHANNEL:
                p = UserSession.buildChannelListParams(page, pageSize);
                break;

            case FAVORITE_NEW_CLASS:
                p = UserSession.buildFavoriteCancelCurriculumParams(page, pageSize);
                break;
            case FAVORITE_NEW_ACTIVITY:
                p = UserSession.buildFavoriteCancelActivityParams(page, pageSize);
                break;
            case FAVORITE_NEW_ARTICLE:
                p = UserSession.buildFavoriteCancelArticlesParams(page, pageSize);
                break;
            case AuthorNew:
                p = UserSession.buildChannelNewParams(page, pageSize);
                break;
            case ArticleHot:
                p = UserSession.communityArticleHotParams(page, pageSize);
                break;
            case ArticleNew:
                p = UserSession.communityArticleNewParams(page, pageSize);
                break;
            case AuthorHot:
                p = UserSession.communityAuthorHotParams(page, pageSize);
                break;
            case RecommendActivity:
                // RecommendActivity and ActivityRecomend build identical parameters. ClassRecomend
                // differs only in its last argument, 2 instead of 1.
                p = UserSession.activityRecommendParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 1);
                break;
            case ClassRecomend:
                p = UserSession.activityRecommendParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 2);
                break;
            case ActivityRecomend: {
                p = UserSession.activityRecommendParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 1);
                break;
            }
            case LocalHot: {
                // The hot lists follow the same pattern. LocalHot and ActivityHot are identical
                // and ClassHot passes 2.
                p = UserSession.buildCommunityHotParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 1);
                break;
            }
            case ClassHot: {
                p = UserSession.buildCommunityHotParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 2);
                break;
            }
            case ActivityHot: {
                p = UserSession.buildCommunityHotParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE), 1);
                break;
            }
            case ActivityCurriculum: {
                // This request sends no pageSize. Its type comes from the int extra, so only
                // newIntentWithType supplies a value other than 0.
                p = UserSession.buildActivityCurriculumParams(page, getIntent().getStringExtra(EXTRA_AREA_CODE), getIntent().getIntExtra(EXTRA_TYPE, 0));
                break;
            }
            case UserArticle:
                // The three User types take their channel id from the static field on
                // MerchantCommunityFragment, not from this intent.
                p = UserSession.dailyFavArticleListParams(page, null, MerchantCommunityFragment.channelId, DailyCateListActivity.CateType.Author.name(), false);
                break;
            case UserActivity: {
                p = UserSession.activityUserPageParams(page, MerchantCommunityFragment.channelId);
                break;
            }
            case UserCurriculum: {
                p = UserSession.buildCommunityUserPageListParams(page, MerchantCommunityFragment.channelId);
                break;
            }
            case CurriculumNew:
                p = UserSession.buildCurriculumNewParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE));
                break;
            case ActivityNew:
                p = UserSession.buildNewActivityParams(page, pageSize, getIntent().getStringExtra(EXTRA_AREA_CODE));
                break;
            case Sponsor:
                // Sponsor reads its class and sponsor ids from the intent on every page and sends
                // an empty tag filter. SponsorMerchant, next, uses the fields that the class strip
                // and tag popup update.
                p = UserSession.buildUserFindSubAccountParams(getIntent().getStringExtra(EXTRA_CLASS_ID),
                        getIntent().getStringExtra(EXTRA_SPONSOR_ID), "", page, pageSize);
                break;
            case SponsorMerchant:
                p = UserSession.buildUserFindSubAccountParams(selectedClassId,
                        sponsorId, selectedTagIds, page, pageSize);
                break;
            case CouponActivity: {
                // The id comes from a "coupon_id" extra that none of the factories in this class
                // write. page and pageSize are sent as strings.
                String userid = getIntent().getStringExtra("coupon_id");
                p = UserSession.buildCouponActivityListParams(page + "", pageSize + "", userid);
                break;
            }
            case Merchants: {
                // The merchants channel request takes only the page number. onTaskResult still
                // compares the reply length against pageSize.
                p = UserSession.getEShopChannelsParams(page);
                break;
            }
            case Topic_Author: {
                String topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);
                p = UserSession.topicAuthorPageParams(topicId, page, pageSize);
                break;
            }
            case Topic_Activity: {
                String topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);
                p = UserSession.getTopicActivityPageParams(topicId, page, pageSize);
                break;
            }
            case Topic_Curriculum: {
                String topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);
                p = UserSession.buildTopicCurriculumPageParams(topicId, page, pageSize);
                break;
            }
            case Topic_Link: {
                String topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);
                p = UserSession.buildTopicPageParams(topicId, page, pageSize);
                break;
            }
            case SponsorArticleRecommend:
            case SponsorArticleNew:
            case SponsorActvityNew:
            case SponsorClassRecommned:
                // The four sponsor-find types share one builder and differ only by the sponsorType
                // set in onCreate. All of them carry the current tag and class filters.
                p = UserSession.sponsorFindParams(sponsorId, sponsorType, selectedTagIds,
                        selectedClassId, page + "", pageSize + "");
                break;
            case Growth_Activity:
                // The two Growth types send the same four tag ids and differ only by the literal
                // code, "4" or "5".
                p = UserSession.buildTagDataListParams(tagClassId, tagClassGroupId, levelId,
                        tagDirectoryId, "4", page, pageSize);
                break;
            case Growth_Class:
                p = UserSession.buildTagDataListParams(tagClassId, tagClassGroupId, levelId,
                        tagDirectoryId, "5", page, pageSize);
                break;
            case EShop_Article:
                // The three EShop types differ only by the first numeric argument. The second
                // argument is 1 for all of them.
                p = UserSession.buildEShopMoreParams(12,1, page, pageSize);
                break;
            case EShop_Activity:
                p = UserSession.buildEShopMoreParams(13,1, page, pageSize);
                break;
            case EShop_Class:
                p = UserSession.buildEShopMoreParams(14,1, page, pageSize);
                break;
        }

        UserSession.getInstance(this).executeTask(p, this);
    }

    /**
     * Sends a request for the tapped row and shows a loading dialog. onTaskResult removes the
     * dialog for any reply, including an error.
     */
    private void requestItemDetail(String articleId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> p = UserSession.dailyFavSubmitUserParams(articleId);
        UserSession.getInstance(activityContext).executeTask(p, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        JSONObject data = null;
        JSONArray channels = null, classList = null;
        // Every reply, success or failure, ends the list's refresh or load-more state and closes
        // the loading dialog before any data is handled.
        listView.resetState();
        removeDialog(DIALOG_LOADING);
        // A load-more reply that is not a JSONObject rolls page back, so the next load-more asks
        // for the same page again. For example, if page 3 fails, page returns to 2 and the next
        // onLoadMore requests 3 again. Follow replies are excluded because they never advanced
        // page.
        if (!(result instanceof JSONObject) && !isRefresh && type != ApiTask.TaskType.TaskType_GetDailySubmitFavUserParams)
            page--;
        // An Error result only shows its message. dataList, paging and the empty views are left as
        // they were.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
        } else {
            if (result instanceof JSONObject) {
                data = (JSONObject) result;
            }
            switch (type) {
                case TaskType_GetDailySubmitFavUserParams:
                    if (data == null || adapter == null)
                        break;
                    // The follow reply needs the list that the tapped row came from. With no data
                    // loaded there is no row to update.
                    if (dataList == null || dataList.length() <= 0) {
                        break;
                    }
                    JSONObject object = dataList.optJSONObject(clickedPosition);
                    if (object != null) {
                        try {
                            String followed = object.optString("followed");
                            // followed is toggled locally as a two-state string: "1" becomes "2",
                            // and anything else, including a missing value, becomes "1".
                            if (followed.equalsIgnoreCase("1")) {
                                followed = "2";
                            } else {
                                followed = "1";
                            }
                            object.put("followed", followed);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Passing the same array back to the adapter redraws the row with its new
                    // followed value. The reply's msg is then shown as a toast.
                    adapter.setData(dataList);

                    showToast(data.optString("msg"));
                    break;
                case TaskType_GetCommunityArtcleHot:
                case TaskType_GetCommunityArtcleNew:
                case TaskOrMethod_Activity_Activity_Curriculum:
                case TaskOrMethod_Activity_Recommend_Activity:
                case TaskType_GetCommunityLocalHot:
                case TaskType_Channel_New:
                case TaskType_GetCommunityAuthorHOT:
                case TaskOrMethod_Activity_User_Page_List:
                case TaskType_Activity_New:
                case TaskType_Curriculum_New:
                case TaskType_GetCommunityUserPageList:
                case TaskType_GetDailyFavArticleListParams:
                case TaskType_V3_Favorite_Cannel_Curriculum:
                case TaskType_V3_Favorite_Cannel_Activity:
                case TaskType_V3_Favorite_Cannel_Articles:
                case TaskType_EShop_MORE:

                case TaskType_Find_Topic_Author_Page:
                case TaskType_Find_Topic_Url_Page:
                case TaskType_Coupon_Activity_List:
                case TaskType_User_Find_SubAccount:
                case TaskType_Topic_Find_Topic_Curriculm_Page:
                case TaskType_Topic_Find_Topic_Activity_Page:
                    // All the listed request types share the generic "list" handling below. A
                    // reply that is not a JSONObject leaves the list untouched.
                    if (data == null)
                        break;
                    // The first SponsorMerchant response also carries the filter data. tagList
                    // being null marks "not yet set up". After setup it stays non-null, so later
                    // pages and refreshes do not rebuild the class strip or overwrite the user's
                    // tag choices. If a response has no "tags" array, tagList stays null and the
                    // setup runs again on the next response. One with no "sponsor_class" array
                    // leaves the class strip empty.
                    if (type == ApiTask.TaskType.TaskType_User_Find_SubAccount){
                        if (cateType == CateType.SponsorMerchant && tagList == null){
                            classBar.setVisibility(View.VISIBLE);
                            tagList = data.optJSONArray("tags");
                            sponsorClasses = data.optJSONArray("sponsor_class");
                            if (sponsorClasses == null) sponsorClasses = new JSONArray();
                            for (int i = 0; i < sponsorClasses.length();i++) {
                                if (sponsorClasses.optJSONObject(i).optString("id").equals(selectedClassId)) {
                                    try {
                                        sponsorClasses.optJSONObject(i).put("isCheck",true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            renderSponsorClasses();
                        }
                    }
                    // The reply's "list" replaces dataList on refresh or is merged after it on
                    // load-more. A missing list on refresh leaves dataList null, which then shows
                    // the empty view.
                    classList = data.optJSONArray("list");
                    if (isRefresh)
                        dataList = classList;
                    else
                        dataList = MiscUtils.mergeJsonArrays(dataList, classList);
                    // A page shorter than pageSize turns load-more off. With pageSize 10, a reply
                    // of 7 items ends paging and a reply of 10 keeps it on, even if the next page
                    // turns out to be empty.
                    if (classList == null || classList.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    adapter.setData(dataList);
                    // The empty view reflects the whole accumulated list, not the last page. A
                    // short last page after earlier pages keeps it hidden.
                    if (dataList == null || dataList.length() <= 0)
                        findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.content_null).setVisibility(View.GONE);
                    break;
                case TaskType_Tags_Tag_Data_List:
                    // Tag data replies carry their items under "results". Otherwise they follow
                    // the same replace-or-merge, paging and empty-view rules as the generic
                    // branch.
                    classList = data.optJSONArray("results");
                    if (isRefresh)
                        dataList = classList;
                    else
                        dataList = MiscUtils.mergeJsonArrays(dataList, classList);
                    if (classList == null || classList.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    adapter.setData(dataList);
                    if (dataList == null || dataList.length() <= 0)
                        findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.content_null).setVisibility(View.GONE);
                    break;
                case TaskType_Sponsor_Find:
                    if (data != null) {
                        // The same one-time filter setup as for merchant replies. Here it is
                        // guarded only by tagList being null, since only the sponsor-find types
                        // send this request.
                        if (tagList == null){
                            classBar.setVisibility(View.VISIBLE);
                            tagList = data.optJSONArray("tags");
                            sponsorClasses = data.optJSONArray("sponsor_class");
                            if (sponsorClasses == null) sponsorClasses = new JSONArray();
                            // Marks the class whose id matches the current filter as checked
                            // before the strip is drawn. renderSponsorClasses then recomputes
                            // selectedClassId from these flags.
                            for (int i = 0; i < sponsorClasses.length();i++) {
                                if (sponsorClasses.optJSONObject(i).optString("id").equals(selectedClassId)) {
                                    try {
                                        sponsorClasses.optJSONObject(i).put("isCheck",true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            renderSponsorClasses();
                        }
                        // Each sponsor type reads its items from a different key in the same
                        // reply. Any other cateType would leave classList null.
                        switch (cateType){
                            case SponsorArticleRecommend:
                                classList = data.optJSONArray("articles");
                                break;
                            case SponsorArticleNew:
                                classList = data.optJSONArray("articles_new");
                                break;
                            case SponsorActvityNew:
                                classList = data.optJSONArray("activitys");
                                break;
                            case SponsorClassRecommned:
                                classList = data.optJSONArray("curriculums");
                                break;
                        }
                        if (isRefresh)
                            dataList = classList;
                        else
                            dataList = MiscUtils.mergeJsonArrays(dataList, classList);
                        if (classList == null || classList.length() < pageSize) {
                            listView.setRemoreable(false);
                        } else {
                            listView.setRemoreable(true);
                        }
                        adapter.setData(dataList);
                        if (dataList == null || dataList.length() <= 0)
                            findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.content_null).setVisibility(View.GONE);
                    }
                    break;
                case TaskType_V3_EShop_Channels:
                    if (data != null) {
                        // Merchant channel replies carry "channels". Load-more stays on only when
                        // exactly pageSize items arrive; 9 or 11 both end paging.
                        classList = data.optJSONArray("channels");
                        if (isRefresh)
                            dataList = classList;
                        else
                            dataList = MiscUtils.mergeJsonArrays(dataList, classList);

                        if (classList != null && classList.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                    }
                    // The empty view is updated even when data is null, based on whatever dataList
                    // already holds.
                    if (dataList == null || dataList.length() <= 0)
                        findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.content_null).setVisibility(View.GONE);
                    break;
                case TaskType_Channel_List:
                    if (data != null) {

                        // Channel replies carry recommended channels in "list" and followed
                        // channels in "follow_users".
                        classList = data.optJSONArray("list");
                        channels = data.optJSONArray("follow_users");

                        // On refresh, the first followed channel and the first recommended channel
                        // are given the two title keys, and followed channels are placed ahead of
                        // recommended ones. For example, 2 followed plus 10 recommended gives 12
                        // rows, with the title keys on rows 0 and 2.
                        if (isRefresh) {
                            if (classList != null && classList.length() > 0) {
                                try {
                                    classList.optJSONObject(0).put("CATE_TITLE_TAG", getString(R.string.community_recommend_channel_more));
                                    classList.optJSONObject(0).put("CATE_SMALL_TITLE", getString(R.string.community_recommend_channel_more));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (channels != null && channels.length() > 0) {
                                try {
                                    channels.optJSONObject(0).put("CATE_TITLE_TAG", getString(R.string.community_followed_channel));
                                    channels.optJSONObject(0).put("CATE_SMALL_TITLE", getString(R.string.community_recommend_channel_more));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (channels != null && channels.length() > 0)
                                dataList = MiscUtils.mergeJsonArrays(channels, classList);
                            else
                                dataList = classList;
                        } else {
                            // Later pages append only "list". Any "follow_users" in those replies
                            // is ignored.
                            if (dataList != null && dataList.length() > 0)
                                dataList = MiscUtils.mergeJsonArrays(dataList, classList);
                            else
                                dataList = classList;
                        }

                        // Paging is judged only on the recommended list. Followed channels never
                        // count toward pageSize.
                        if (classList == null || classList.length() < pageSize) {
                            listView.setRemoreable(false);
                        } else {
                            listView.setRemoreable(true);
                        }
                        adapter.setData(dataList);
                        // This list uses its own empty view, channel_null, rather than
                        // content_null.
                        if (dataList != null && dataList.length() > 0)
                            findViewById(R.id.channel_null).setVisibility(View.GONE);
                        else
                            findViewById(R.id.channel_null).setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Receives the popup's edited copy, which becomes tagList, so a popup closed without
     * confirming leaves tagList unchanged. If the popup had no tags, tagList becomes null and the
     * next sponsor reply runs the filter setup again.
     */
    private void applyTagSelection(JSONArray tagData) {
        tagList = tagData;
        String tagText = "";
        if (tagList != null) {
            for (int i = 0; i < tagList.length(); i++) {
                if (tagList.optJSONObject(i).optBoolean("isCheck")) {
                    // Checked tag names are joined with "、" for the chip. Names A and C give "A、C"
                    // once the trailing separator is cut off below.
                    tagText = tagText + tagList.optJSONObject(i).optString("name") + "、";
                }
            }
        }
        if (!TextUtils.isEmpty(tagText)) tagText = tagText.substring(0,tagText.length()-1);
        if (!TextUtils.isEmpty(tagText)){
            checkTagText.setText(tagText);
            checkTagLayout.setVisibility(View.VISIBLE);
        } else {
            checkTagLayout.setVisibility(View.GONE);
        }
        // The popup closes before the id filter is rebuilt, and the refresh starts last so the
        // request carries the new selectedTagIds.
        tagPopup.dismiss();
        collectSelectedTagIds();
        listView.startRefresh();
    }
    /**
     * Rebuilds selectedClassId from the isCheck flags. The strip's click handler keeps at most one
     * class checked; if several were checked, the last one would win. With none checked the filter
     * becomes the empty string. Before sponsorClasses exists, the value taken from the intent is
     * kept.
     */
    private void collectSelectedClassId() {
        if (sponsorClasses == null) return;
        selectedClassId = "";
        for (int i = 0; i < sponsorClasses.length(); i++) {
            if (sponsorClasses.optJSONObject(i).optBoolean("isCheck")) {
                selectedClassId = sponsorClasses.optJSONObject(i).optString("id");
            }
        }
    }

    /**
     * Rebuilds the whole class strip from sponsorClasses, so the same call both draws the strip at
     * setup and redraws it after a tap. It ends by recomputing selectedClassId so the strip and
     * the request filter match.
     */
    private void renderSponsorClasses() {
        // Old chips are removed first, so repeated renders do not stack duplicates.
        if (sponsorClassContainer.getChildAt(0) != null) {
            sponsorClassContainer.removeAllViews();
        }
        // Weighted spacer ahead of the class tags
        View spacerLeft = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0F
        );
        spacerLeft.setLayoutParams(spacerParams);
        sponsorClassContainer.addView(spacerLeft);

        // The dp sizes are converted once per render and shared by all chips.
        int paddingH = DensityUtils.dpToPx(this, 8.0F);
        int paddingV = DensityUtils.dpToPx(this, 4.0F);
        int cornerRadius = DensityUtils.dpToPx(this, 10.0F);

        for (int i = 0; i < sponsorClasses.length(); i++) {
            JSONObject sponsorClass = sponsorClasses.optJSONObject(i);
            TextView tv = new TextView(this);
            tv.setText(sponsorClass.optString("name"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            tv.setPadding(paddingH, paddingV, paddingH, paddingV);
            tv.setGravity(android.view.Gravity.CENTER);
            // pos keeps this entry's index for the listener, because the anonymous class cannot
            // capture the changing loop variable.
            int pos = i;
            // Only the checked class gets the stroked background and accent text. Others have no
            // background.
            if (sponsorClass.optBoolean("isCheck")) {
                tv.setBackground(ShapeDrawables.createStrokedDrawable(this, cornerRadius, Color.TRANSPARENT, Color.parseColor("#e99d3d"), 1));
                tv.setTextColor(Color.parseColor("#e99d3d"));
            } else {
                tv.setBackground(null);
                tv.setTextColor(Color.parseColor("#646464"));
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A tap flips the tapped entry and unchecks all others, so at most one
                        // class is selected. Tapping the selected class clears the class filter.
                        for (int i = 0; i < sponsorClasses.length(); i++) {
                            if (pos == i){
                                if (sponsorClasses.optJSONObject(i).optBoolean("isCheck")) {
                                    sponsorClasses.optJSONObject(i).put("isCheck", false);
                                } else {
                                    sponsorClasses.optJSONObject(i).put("isCheck", true);
                                }
                            } else {
                                sponsorClasses.optJSONObject(i).put("isCheck", false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The strip is re-rendered before the refresh so that collectSelectedClassId
                    // has updated the filter the request will read.
                    renderSponsorClasses();
                    listView.startRefresh();
                }
            });
            sponsorClassContainer.addView(tv);
        }
        collectSelectedClassId();
    }

    /**
     * Joins the ids of the checked tags with commas. Checked ids 3 and 7 give "3,7", and none
     * gives the empty string. If tagList is null, the previous value is left as it is.
     */
    private void collectSelectedTagIds() {
        if (tagList == null) return;
        selectedTagIds = "";
        for (int i = 0; i < tagList.length(); i++) {
            if (tagList.optJSONObject(i).optBoolean("isCheck")) {
                selectedTagIds = selectedTagIds + tagList.optJSONObject(i).optString("id") + ",";
            }
        }
        if (!TextUtils.isEmpty(selectedTagIds)) selectedTagIds = selectedTagIds.substring(0,selectedTagIds.length()-1);
    }
    // Popup that shows all merchant tags in a flow layout, allowing multi-select toggle
    private void showTagPopup() {
        // The popup edits a copy of tagList made by serialising and reparsing it. Toggles inside
        // the popup change only the copy until confirm hands it to applyTagSelection; dismissing
        // the popup any other way discards them. A new popup, flow layout and adapter are built on
        // every call.
        JSONArray tagData = null;
        try {
            tagData = tagList != null ? new JSONArray(tagList.toString()) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout popupView = (LinearLayout) View.inflate(this, R.layout.function_sponsor_class, null);

        tagFlowLayout = popupView.findViewById(R.id.fl_container);
        tagFlowLayout.setHorizontalSpacing(DensityUtils.dpToPx(this, 7.0F));
        tagFlowLayout.setVerticalSpacing(DensityUtils.dpToPx(this, 7.0F));

        confirmTagButton = popupView.findViewById(R.id.confirm_change_tv);
        // Both finals alias the same copy, so the confirm button receives exactly the array the
        // cells toggled.
        final JSONArray tagData2 = tagData;
        confirmTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTagSelection(tagData2);
            }
        });
        final JSONArray localTagData = tagData;
        tagAdapter = new android.widget.BaseAdapter() {
            @Override
            public int getCount() {
                // With no tags the flow layout gets zero cells, and confirming passes null to
                // applyTagSelection.
                return localTagData == null ? 0 : localTagData.length();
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
                    convertView = LayoutInflater.from(ActivityListActivity.this).inflate(R.layout.item_sponsor_class_tag, null);
                }
                // Each bind reads the checked state from the copy, so a redraw after a toggle
                // shows the current selection.
                final JSONObject info = localTagData.optJSONObject(position);
                TextView tv = convertView.findViewById(R.id.tag_tv);
                tv.setText(info.optString("name"));
                // The corner radius is converted per cell; the colours then depend only on
                // isCheck.
                int cornerRadius = DensityUtils.dpToPx(ActivityListActivity.this, 2.0F);
                int fillColor;
                int textColor;

                if (info.optBoolean("isCheck")) {
                    // Checked state: light orange bg + orange border
                    fillColor = Color.parseColor("#fff6e1");
                    int strokeColor = Color.parseColor("#e2841a");
                    tv.setBackground(ShapeDrawables.createStrokedDrawable(ActivityListActivity.this, cornerRadius, fillColor, strokeColor, 1));
                    textColor = Color.parseColor("#e2841a");
                } else {
                    // Unchecked state: gray bg
                    fillColor = Color.parseColor("#ededed");
                    tv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, fillColor, cornerRadius));
                    textColor = Color.parseColor("#282828");
                }
                tv.setTextColor(textColor);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Several tags may be checked at once. Each tap flips one tag, then
                            // notifyDataSetChanged redraws every cell in its new style.
                            if (localTagData.optJSONObject(position).optBoolean("isCheck")) {
                                localTagData.optJSONObject(position).put("isCheck", false);
                            } else {
                                localTagData.optJSONObject(position).put("isCheck", true);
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

        // Focusable with a transparent background and outside touch enabled, so a tap outside the
        // window closes it, as a tap on view_null does.
        tagPopup = new CustomPopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPopup.setFocusable(true);
        tagPopup.setBackgroundDrawable(new ColorDrawable(0));
        tagPopup.setOutsideTouchable(true);

        popupView.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagPopup.dismiss();
            }
        });
        // Closing the popup, whether by confirm, the chip's close icon, or an outside tap, resets
        // the arrow image.
        tagPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                classArrowImg.setImageResource(R.drawable.arrow_right_b);
            }
        });
        // The popup drops below the class line, and the arrow turns down only once it is shown.
        tagPopup.showAsDropDown(classLine);
        classArrowImg.setImageResource(R.drawable.arrow_down_b);
    }

    /**
     * Chooses both the request in loadListData and the row adapter in initListView. It travels in
     * the intent as a Serializable extra, which every Java enum is. The names are used as they
     * stand.
     */
    public enum CateType {
        AuthorNew,
        AuthorHot,
        ArticleHot,
        ArticleNew,
        RecommendActivity,
        ActivityNew,
        LocalHot,
        ActivityRecomend,
        ActivityHot,
        ActivityCurriculum,
        UserArticle,
        UserActivity,
        UserCurriculum,
        FAVORITE_NEW_CLASS,
        FAVORITE_NEW_ACTIVITY,
        FAVORITE_NEW_ARTICLE,
        FAVORITE_CHANNEL,
        Merchants,
        ClassRecomend,
        ClassHot,
        CurriculumNew,
        Topic_Author,
        Topic_Link,
        Topic_Activity,
        Topic_Curriculum,
        CouponActivity,
        Sponsor,
        SponsorMerchant,
        SponsorArticleNew,
        SponsorArticleRecommend,
        SponsorActvityNew,
        SponsorClassRecommned,
        Growth_Activity,
        Growth_Class,
        EShop_Article,
        EShop_Activity,
        EShop_Class
    }
}

/*
 * Shows one topic: a header with its image, title, intro, follower avatars and follow button, a
 * bottom action bar, and a list that mixes the topic's articles with related authors, goods,
 * activities, curriculum, links and classes. The topic id comes from a deep link, an "id" extra or
 * the "id" inside a "jsonData" extra. The first refresh calls reloadTopicData, and onTaskResult
 * stores the reply in topicData and the section arrays. bindTopicInfo then fills the header, and
 * bindArticleData tags and merges the sections into one array for the adapter. Like and follow
 * requests change local flags in topicData when they succeed and redraw from it.
 */
package hk.calberio.kdg.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.share.ShareMenu;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.widget.daily.DailyAuthorCell;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyTopicDetailActivity extends BaseActivity
        implements View.OnClickListener
{

    /**
     * Carries only the raw JSON string; onCreate parses it for its "id" field, and only when no
     * "id" extra is present.
     */
    public static Intent createIntent(Context context, String initialData)
    {
        Intent intent = new Intent(context, DailyTopicDetailActivity.class);
        intent.putExtra("jsonData", initialData);
        return intent;
    }

    /**
     * When both extras are given, onCreate takes the "id" extra and never parses the JSON string.
     */
    public static Intent createIntentWithId(Context context, String initialData, String topicId)
    {
        Intent intent = new Intent(context, DailyTopicDetailActivity.class);
        intent.putExtra("jsonData", initialData);
        intent.putExtra("id", topicId);
        return intent;
    }


    /**
     * Reset to 1 on every pull refresh and sent as the page number of the article list request.
     */
    int page = 1;

    /**
     * Set true by pull refresh and false by load-more.
     */
    boolean isRefreshing;
    //bind data
    String topicId;
    /**
     * Parsed from the "jsonData" extra only when the intent has no "id" extra, and used only to
     * read the topic id.
     */
    JSONObject initialData;
    /**
     * The whole topic detail response: it supplies the header text, counts and like/collect flags,
     * and is changed in place when a like or collect request succeeds.
     */
    JSONObject topicData;
    /**
     * Taken from "articles_list" of whichever response is passed to bindArticleData, then tagged
     * as view type 0.
     */
    JSONArray   articlesList;
    JSONArray users;
    /**
     * Number from "new_articles_num"; markSectionTags compares it with the article count to decide
     * whether the last article gets the "more" flag.
     */
    private int newArticlesNum=0;
    /**
     * These section arrays are filled from the topic detail response and tagged in place by
     * markSectionTags every time bindArticleData runs.
     */
    JSONArray authorList;
    JSONArray urlList;
    JSONArray goodsList;
    JSONArray curriculumList;
    JSONArray activityList;
    JSONArray classList;
    JSONArray articles; // all sections merged into one list for the adapter

    //view
    FullListView listView;
    /**
     * Added to the list as its header; bindTopicInfo and updateFollowState look up its child views
     * later.
     */
    View headerView;
    /**
     * Sized in updateFollowState to one 31dp column per avatar.
     */
    StaticGridView userGrid;
    /**
     * Reads the users field, which stays null until the first topic detail response arrives, so
     * the grid starts empty.
     */
    BaseAdapter userAdapter;

    //adapter
    BaseAdapter articleAdapter;


    //action layout
    private LinearLayout channelLayout, collectLayout, watchLayout, likeLayout, shareLayout,followLayout;

    //collect
    private TextView favCountText;
    private ImageView collectImage;
    private ImageView followImage;
    private TextView followText;

    //watch
    private TextView readCountText;

    //like
    private TextView likeCountText;
    private ImageView likeImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_article_topic_detail);

        // For a deep link whose host is "topicdetail", the "topicid" query parameter is copied
        // into the "id" extra, so the lookup below handles it like an explicit id.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("topicdetail"))
        {
            Uri uri = getIntent().getData();
            getIntent().putExtra("id", uri.getQueryParameter("topicid"));
            checkLockScreen();
        }

        try {
            // Without an "id" extra the id is read from the JSON extra; a malformed string is only
            // logged and leaves topicId null.
            if (getIntent().getStringExtra("id") == null) {
                initialData = new JSONObject(getIntent().getStringExtra("jsonData"));
                topicId = initialData.optString("id");
            }else {
                topicId = getIntent().getStringExtra("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // initView must run first, because it assigns listView and its refresh listener before
        // startRefresh is called on it.
        initView();
        listView.startRefresh();


        trackEvent("","","specialtopic",topicId);
    }


    /**
     * Must run before initListView, which adds headerView to the list; the header stays blank
     * until bindTopicInfo fills it.
     */
    private void initHeaderView()
    {
        headerView = View.inflate(this, R.layout.head_daily_topic_detail, null);
        followLayout= (LinearLayout)headerView.findViewById(R.id.follow_btn);
        followLayout.setOnClickListener(this);
        followImage= (ImageView)headerView.findViewById(R.id.follow_img);
        followText= (TextView)headerView.findViewById(R.id.follow_tv);
        userGrid = (StaticGridView)headerView.findViewById(R.id.grid_load);
        // Draws one avatar per entry of users, and reports zero items while users is null.
        userAdapter = new BaseAdapter(this) {
            @Override
            public int getCount() {
                return users==null?0: users.length();
            }

            @Override
            public Object getItem(int i) {
                return users==null?0: users.optJSONObject(i);
            }

            @Override
            public View getView(final int position,  View convertView, ViewGroup parent) {

                // Inflates a cell only when there is no recycled view to reuse.
                if (convertView == null) {
                    convertView = View.inflate(DailyTopicDetailActivity.this, R.layout.cell_daily_detail_watch_head, null);
                }
                String url = users.optJSONObject(position).optString("head_img");
                ImageLoaderHelper.displayByType(url, (ImageView) convertView.findViewById(R.id.iv_head_item), 3);

                return convertView;
            }
        };
        userGrid.setAdapter(userAdapter);
    }


    private void initListView()
    {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.addHeader(headerView);


        // A pull refresh reloads the whole topic, which also rebuilds the article section, while
        // load-more asks only for the article page.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh()
            {
                page = 1;
                isRefreshing = true;
                reloadTopicData();
            }

            @Override
            public void onLoadMore()
            {
                isRefreshing = false;
                loadArticlePage();
            }

            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

            }

        });

        // One holder is shared by every article cell and is reset to -1 before each bind.
        DailyArticleCell.PositionHolder holder = new DailyArticleCell.PositionHolder();
        // Cases 0, 4, 6 and 7 bind from the adapter's inherited items array; the other cases read
        // articles directly.
        articleAdapter = new DailyArticleAdapter(activityContext) {

            @Override
            public int getCount() {
                return articles==null?0: articles.length();
            }

            @Override
            public int getViewTypeCount() {
                // Covers the values 0 to 8 of CellViewType; types without a case below go to the
                // default branch.
                return 9;
            }

            @Override
            public int getItemViewType(int position) {
                // Reads the CellViewType tag written by markSectionTags or by bindArticleData for
                // the goods block. A missing object or tag maps to 0, the article cell; for
                // example an entry from "classVos" carries 8 and is drawn by case 8.
                JSONObject jsonObject = articles.optJSONObject(position);
                if (jsonObject == null) {
                    return 0;
                }
                if (jsonObject.has("CellViewType")) {

                    return jsonObject.optInt("CellViewType");
                }
                return 0;
            }

            @Override
            public View getView(final int position,  View convertView, ViewGroup parent) {

                int type = getItemViewType(position);
                final JSONObject data = articles.optJSONObject(position);
                switch (type){
                    case 0:
                    {
                        if (convertView == null) {
                            // The cell object is stored as the view's tag, and the next line reads
                            // it back so recycled views reuse it.
                            convertView = new DailyArticleCell(context, 0).getItemView();
                        }
                        DailyArticleCell cell = (DailyArticleCell) convertView.getTag();
                        holder.position = -1;

                        cell.bindArticle(items, position, holder);
                        // The item is read again by position when clicked, and the click does
                        // nothing if that slot no longer holds an object.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject item = articles.optJSONObject(position);
                                if (item == null) {
                                    return;
                                }
                                trackEvent("","","specialtopic_view_artical","");
                                Intent intent = DailyArticleDetailActivity.createIntent(activityContext, item, item.optString("id"));
                                startActivity(intent);
                            }
                        });

                        // Only the btn_more_article id opens the full article list of this topic,
                        // titled with the topic title.
                        cell.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
                            @Override
                            public void onMoreClick(final int position_cate, int viewId) {
                                if(viewId== R.id.btn_more_article){
                                    Intent intent= DailyCateListActivity.buildIntentWithTopic(activityContext, topicData.optString("title"),topicData.optString("id"), DailyCateListActivity.CateType.TopicAll);
                                    startActivity(intent);
                                }
                            }
                        });

                        return convertView;
                    }
                    case 2:{
                        if (convertView == null) {
                            convertView = new DailyAuthorCell(context, 0).getItemView();
                        }
                        DailyAuthorCell cell = (DailyAuthorCell)convertView.getTag();
                        cell.bindAuthor(articles,position,new DailyAuthorCell.AuthorPlaceholder());

                        // A guest (userRole 0) gets the login dialog. Otherwise the clicked view's
                        // tag is sent as the author id, and the result case in onTaskResult shows
                        // a toast and refreshes the page.
                        cell.setFollowListener(new DailyAuthorCell.OnFollowClickListener() {
                            @Override
                            public void onFollowClick(int position ,View v) {

                                if (userRole == 0) {
                                    showLoginDialog();
                                    return;
                                }
                                showLoadingDialog(DIALOG_LOADING);

                                HashMap<String, Object> params = UserSession.getDailySubmitFavUserParams((String) v.getTag());
                                UserSession.getInstance(DailyTopicDetailActivity.this).executeTask(params,DailyTopicDetailActivity.this);
                            }
                        });
                        TextView tvTopTag=(TextView)convertView.findViewById(R.id.tv_top_title);
                        LinearLayout  top_layout=(LinearLayout)convertView.findViewById(R.id.top_layout);
                        // markSectionTags sets CATE_TITLE_TAG only on the first author, so only
                        // that row shows the section heading.
                        if(data.has("CATE_TITLE_TAG")){
                            top_layout.setVisibility(View.VISIBLE);
                            tvTopTag.setText(data.optString("CATE_TITLE_TAG"));
                        }else{
                            top_layout.setVisibility(View.GONE);
                        }
                        // Opens the merchant page using the row's name and id.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (data == null) {
                                    return;
                                } else {
                                    Intent intent = new Intent(activityContext, CommunityMerchantsActivity.class);
                                    intent.putExtra("name", data.optString("name"));
                                    intent.putExtra("id", data.optString("id"));
                                    activityContext.startActivity(intent);
                                }
                            }
                        });

                        // Opens the related-channel list filtered by this topic's id.
                        convertView.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent= ActivityListActivity.newIntent(activityContext,getString(R.string.community_related_channel), ActivityListActivity.CateType.Topic_Author);
                                intent.putExtra("topicId",topicId);
                                startActivity(intent);
                            }
                        });
                        return convertView;
                    }
                    case 3:
                    {
                        if (convertView == null) {
                            convertView =   View.inflate(activityContext, R.layout.listcell_daily_article_link, null);
                        }
                        // A null entry leaves the recycled or new view unbound.
                        if (data != null) {
                            ((TextView) convertView.findViewById(R.id.tv_link_url)).setText(data.optString("url"));
                            ((TextView) convertView.findViewById(R.id.tv_link_name)).setText(data.optString("title"));
                            ImageView image = (ImageView) convertView.findViewById(R.id.image_link);
                            ImageLoaderHelper.displayDefault(data.optString("img"), image);
                            TextView tvTopTag=(TextView)convertView.findViewById(R.id.tv_top_title);
                            if(data.has("CATE_TITLE_TAG")){
                                tvTopTag.setVisibility(View.VISIBLE);
                                tvTopTag.setText(data.optString("CATE_TITLE_TAG"));
                            }else{
                                tvTopTag.setVisibility(View.GONE);
                            }

                            // CATE_BOTTOM_DIVIDER is set only on the last link of a section with
                            // four or more links, so only that row shows "more".
                            if(data.optBoolean("CATE_BOTTOM_DIVIDER")){
                                convertView.findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
                            }else{
                                convertView.findViewById(R.id.tv_more).setVisibility(View.GONE);
                            }
                            // markSectionTags sets "line" on the last link of every non-empty
                            // section, so the bottom divider shows only there.
                            if(data.optBoolean("line")){
                                convertView.findViewById(R.id.bottom_more_divider).setVisibility(View.VISIBLE);
                            }else{
                                convertView.findViewById(R.id.bottom_more_divider).setVisibility(View.GONE);
                            }
                            convertView.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent= ActivityListActivity.newIntent(activityContext,getString(R.string.community_related_link), ActivityListActivity.CateType.Topic_Link);
                                    intent.putExtra("topicId",topicId);
                                    startActivity(intent);
                                }
                            });


                            // Opens the link's "url" in the in-app web view.
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent= new Intent(activityContext, WebViewActivity.class);
                                    intent.putExtra("url", data.optString("url"));
                                    startActivity(intent);
                                }
                            });
                        }
                        return convertView;
                    }
                    case 4:
                    {
                        // Builds a new goods widget on every call instead of reusing convertView.
                        convertView = new GoodsGridWidget(context, 0).getItemView();
                        GoodsGridWidget cell = (GoodsGridWidget) convertView.getTag();
                        TextView title_tv=(TextView) convertView.findViewById(R.id.tv_title);
                        // Overrides the widget's title style with a dark colour at 20dp.
                        title_tv.setTextColor(Color.parseColor("#282828"));
                        title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

                        // This is the single block built in bindArticleData, whose "items" holds
                        // the whole goods list.
                        final JSONObject goodsData=items.optJSONObject(position);
                        ((TextView)convertView.findViewById(R.id.tv_title)).setText(R.string.community_related_goods);
                        // Opens the goods list screen with the topic flag set and this topic's id.
                        convertView.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, GoodsListActivity.class);
                                intent.putExtra("title",getString(R.string.community_related_goods));
                                intent.putExtra("isTopic",true);
                                intent.putExtra("topic_id",topicId);
                                context.startActivity(intent);
                            }
                        });

                        cell.bindTopicGoods(goodsData.optJSONArray("items"));

                        return convertView;
                    }
                    // Curriculum (6) and activity (7) rows share one cell, and setType tells the
                    // cell which kind it is drawing.
                    case 6:
                    case 7:
                    {

                        if (convertView == null) {
                            convertView = new ActivityItemCell(context,R.layout.listcell_activity_item).getItemView();
                        }

                        ActivityItemCell cell = (ActivityItemCell) convertView.getTag();
                        cell.setType(type);
                        cell.bind(items, position);


                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // Opens the detail screen with the item's id, the item itself and
                                // its "type" value.
                                Intent intent = ActivityClassDetailActivity.createIntent(context, items.optJSONObject(position).optString("id"),items.optJSONObject(position),items.optJSONObject(position).optInt("type"));
                                context.startActivity(intent);
                            }

                        });

                        return convertView;
                    }
                    case 8:
                    {
                        if(convertView==null){
                            convertView= LayoutInflater.from(activityContext).inflate( R.layout.listcell_daily_topic_sp,null);
                        }
                        // This checks whether "line" is present, not its value; markSectionTags
                        // adds it only to the last class entry.
                        if(data.has("line")){
                            convertView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
                        }else{
                            convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                        }
                        ImageView imageView=(ImageView)convertView.findViewById(R.id.image);
                        // The image, address and count views are each hidden when their field is
                        // empty, so a recycled row shows nothing from a former entry.
                        if(!TextUtils.isEmpty(data.optString("head_img"))){
                            imageView.setVisibility(View.VISIBLE);
                            ImageLoaderHelper.displayByType(data.optString("head_img"),imageView,2);
                        }else{
                            imageView.setVisibility(View.GONE);
                        }
                        TextView addressTV=(TextView)convertView.findViewById(R.id.address_tv);
                        if(!TextUtils.isEmpty(data.optString("address"))){
                            addressTV.setVisibility(View.VISIBLE);
                            addressTV.setText(data.optString("address"));
                        }else{
                            addressTV.setVisibility(View.GONE);
                        }
                        TextView numTV=(TextView)convertView.findViewById(R.id.num_tv);
                        if(!TextUtils.isEmpty(data.optString("num"))){
                            numTV.setVisibility(View.VISIBLE);
                            numTV.setText(data.optString("num"));
                        }else{
                            numTV.setVisibility(View.GONE);
                        }
                        TextView nameTV=(TextView)convertView.findViewById(R.id.name_tv);
                        // The name is 16sp when an address or count is shown and 20sp otherwise;
                        // for example an entry with only a name gets 20sp.
                        if(!TextUtils.isEmpty(data.optString("num"))||!TextUtils.isEmpty(data.optString("address"))){
                            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                        }else{
                            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                        }
                        ((TextView)convertView.findViewById(R.id.name_tv)).setText(data.optString("name"));

                        // Opens a sponsor list titled with the entry's name and a fixed suffix,
                        // passing its id as classId and its user_id.
                        convertView.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent= ActivityListActivity.newIntent(DailyTopicDetailActivity.this,data.optString("name")+"-商戶列表", ActivityListActivity.CateType.Sponsor);
                                intent.putExtra("classId",data.optString("id"));
                                intent.putExtra("user_id",data.optString("user_id"));
                                startActivity(intent);
                            }
                        });

                        return convertView;
                    }
                    default:
                    {
                        return convertView;
                    }
                }
            }
        };
        listView.setAdapter(articleAdapter);

    }

    /**
     * Requests the topic's article list for the current page; the reply goes through the
     * TaskType_GetDailyFavArticleListParams case, which rebuilds the whole merged list.
     */
    private void loadArticlePage()
    {
        HashMap<String, Object> params = UserSession.getDailyFavArticleListParams(page, null, topicId, DailyCateListActivity.CateType.Topic.name(), false);

        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * The reply goes through the TaskType_GetDailyTopicDetailParams case, which replaces topicData
     * and every section array.
     */
    private void reloadTopicData()
    {

        HashMap<String, Object> params = UserSession.getDailyTopicDetailParams(topicId);

        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Guests get the login dialog; for others the reply toggles the "collected" flag in
     * onTaskResult.
     */
    private void followTopic()
    {
        if (userRole == 0) {
            showLoginDialog();
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.getDailyTopicCollectParams(topicId), this);
    }

    /**
     * Guests get the login dialog; for others the reply toggles the "liked" flag in onTaskResult.
     */
    private void likeTopic()
    {
        if (userRole == 0) {
            showLoginDialog();
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.getDailyTopicHeartParams(topicId), this);
    }

    /**
     * Rebuilds articles from scratch in a fixed order: articles, authors, one goods block,
     * activities, curriculum, links, then classes. For example 3 articles, 2 authors, any goods,
     * no activities or curriculum and 1 link give 3+2+1+1 = 7 rows. Empty or missing sections add
     * nothing.
     */
    private void bindArticleData(JSONObject jsonObject)
    {

        newArticlesNum=jsonObject.optInt("new_articles_num");
        articlesList = jsonObject.optJSONArray("articles_list");
        // Tagging the articles needs topicData, because their items copy the topic title and id,
        // so a detail response must have been stored first.
        articlesList = markSectionTags(articlesList,0,"CellViewType");

        // The other sections are tagged again on each call; since put overwrites keys, repeating
        // it gives the same result.
        authorList = markSectionTags(authorList,2,"CellViewType");
        urlList = markSectionTags(urlList,3,"CellViewType");
        curriculumList = markSectionTags(curriculumList,6,"CellViewType");
        activityList = markSectionTags(activityList,7,"CellViewType");

        classList= markSectionTags(classList,8,"CellViewType");

        articles = new JSONArray();
        int i;
        if (articlesList != null) {
            for (i = 0; i < articlesList.length(); i++) {
                articles.put(articlesList.optJSONObject(i));
            }
        }
        if (authorList != null) {
            for (i = 0; i < authorList.length(); i++) {
                articles.put(authorList.optJSONObject(i));
            }
        }


        // All goods collapse into one row of view type 4, added only when the goods list is
        // non-empty.
        if(goodsList!=null&&goodsList.length()>0)
        {
            JSONObject goodsData=new JSONObject();
            try {
                goodsData.put("CellViewType",4);
                goodsData.put("items",goodsList);
                articles.put(goodsData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (activityList != null) {
            for (i = 0; i < activityList.length(); i++) {
                articles.put(activityList.optJSONObject(i));
            }
        }

        if (curriculumList != null) {
            for (i = 0; i < curriculumList.length(); i++) {
                articles.put(curriculumList.optJSONObject(i));
            }
        }
        if (urlList != null) {
            for (i = 0; i < urlList.length(); i++) {
                articles.put(urlList.optJSONObject(i));
            }
        }

        if (classList != null) {

            for (i = 0; i < classList.length(); i++) {

                articles.put(classList.optJSONObject(i));
            }
        }
    }

    /**
     * Action bar views are wired first, and the header is built before the list so initListView
     * can attach it; the watch and channel buttons start hidden.
     */
    private void initView()
    {
        //action bar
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
        watchLayout.setVisibility(View.GONE);
        channelLayout.setVisibility(View.GONE);

        favCountText = (TextView) findViewById(R.id.collect_tv);
        collectImage = (ImageView) findViewById(R.id.collect_img);

        readCountText= (TextView) findViewById(R.id.watch_tv);

        likeCountText= (TextView) findViewById(R.id.like_tv);
        likeImage = (ImageView) findViewById(R.id.like_img);


        initHeaderView();
        initListView();

    }

    /**
     * Does nothing until a topic detail response is stored. A missing "users" array becomes an
     * empty one, so the avatar adapter and grid width count zero.
     */
    private void updateFollowState()
    {

            if (topicData == null) {
                return;
            }
        users=topicData.optJSONArray("users");
        if(users==null){
            users=new JSONArray();
        }
        userAdapter.notifyDataSetChanged();
        View view_more_user= findViewById(R.id.view_more_user);

        // The extra-users indicator shows only when more than 6 people follow, e.g. fav_count 7
        // shows it and 6 hides it.
        if(topicData.optInt("fav_count")>6){
            view_more_user.setVisibility(View.VISIBLE);
        }else{
            view_more_user.setVisibility(View.GONE);
        }

            // An empty count is shown as "0", and the same string goes to the action bar and into
            // the header's follower text.
            String count = topicData.optString("fav_count");
            if(TextUtils.isEmpty(count)){
                count = "0";
            }
            favCountText.setText(count);

        ((TextView)headerView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.community_follow_topic_text),count));
        if(users!=null) {
            // Width is 31dp per avatar and height 26dp, with one column per avatar; for example 5
            // users give a 155dp grid with 5 columns.
            userGrid.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dp2px(this, 31F) * users.length(), DensityUtils.dp2px(this, 26F)));
            userGrid.setNumColumns(users.length());
        }else{
            userGrid.setLayoutParams(new LinearLayout.LayoutParams(0, DensityUtils.dp2px(this, 26F)));
            userGrid.setNumColumns(1);
        }
            // optString turns the int 1 written by the collect handler into "1", so a local toggle
            // matches here just as the server value does.
            if (topicData.optString("collected").equalsIgnoreCase("1")) {
                collectImage.setImageResource(R.drawable.icon_bookmark_collect_on);
                followText.setText(R.string.community_followed);
                followImage.setImageResource(R.drawable.icon_follow_mer_on);
                followText.setTextColor(Color.parseColor("#E99D3D"));
                // A followed topic gets an outlined button with accent-coloured text; otherwise
                // the button is filled with the accent colour and the text is white.
                followLayout.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,50,0,Color.parseColor("#E99D3D"),1));
            } else {
                collectImage.setImageResource(R.drawable.icon_bookmark_collect_off);
                followText.setText(R.string.community_follow);
                followImage.setImageResource(R.drawable.icon_follow_mer_off);
                followText.setTextColor(Color.WHITE);
                followLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.parseColor("#E99D3D"),50));
            }

    }

    /**
     * Tags every item with its cell view type and marks section headers, "more" buttons and bottom lines.
     */
    private JSONArray markSectionTags(JSONArray array, int cellViewType, String cellViewTypeName)
    {
        // A null or empty array is returned unchanged, so callers can still get null back.
        if (array == null || array.length() == 0) {
            return array;
        }


        for (int i = 0; i < array.length(); i++)
        {
            // Entries that are not objects are skipped without a tag.
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            try
            {
                // Objects are changed in place, so the returned array is the same one that was
                // passed in.
                jsonObject.put(cellViewTypeName, cellViewType);

                // Articles copy the topic title and id. The last article always gets "line", and
                // also the "more" flag when the count is at least newArticlesNum - 1: with
                // newArticlesNum 10, 9 articles get the flag and 8 do not. With newArticlesNum 0,
                // any non-empty list gets it.
                if(cellViewType==0) {
                    jsonObject.put("listTitle",topicData.optString("title"));
                    jsonObject.put("topicid",topicData.optString("id"));
                    jsonObject.put("CATE_TITLE_TAG_ID",8);
                    if( i == array.length() -1 ){
                        if(array.length()>=newArticlesNum-1){
                            jsonObject.put("CATE_BOTTOM_DIVIDER", true);
                            jsonObject.put("line",true);
                        }else{
                            jsonObject.put("line", true);
                        }
                    }
                }
                // Authors: the first gets the section heading, and the last gets "line" plus the
                // "more" flag only when there are four or more; 3 authors get only "line".
                if(cellViewType==2){
                    if(i==0){
                        jsonObject.put("CATE_TITLE_TAG", getString(R.string.community_related_channel));
                    }
                    if(i==array.length()-1){
                        if(array.length()>=4){
                            jsonObject.put("CATE_BOTTOM_DIVIDER", true);
                            jsonObject.put("line",true);
                        }else{
                            jsonObject.put("line", true);
                        }
                    }
                }
                if(cellViewType==3){
                    if(i==0){
                        jsonObject.put("CATE_TITLE_TAG", getString(R.string.community_related_link));
                    }
                    if(i==array.length()-1){
                        if(array.length()>=4){
                            jsonObject.put("CATE_BOTTOM_DIVIDER", true);
                            jsonObject.put("line",true);
                        }else{
                            jsonObject.put("line", true);
                        }
                    }
                }
                // Curriculum follows the same rules, and a flagged last item also carries the
                // section title and topic id as "topicId".
                if(cellViewType==6){
                    if(i==0){
                        jsonObject.put("CATE_TITLE_TAG", getString(R.string.community_related_curriculum));
                    }
                    if(i==array.length()-1){
                        if(array.length()>=4){
                            jsonObject.put("CATE_BOTTOM_DIVIDER", true);
                            jsonObject.put("listTitle",getString(R.string.community_related_curriculum));
                            jsonObject.put("topicId",topicData.optString("id"));
                            jsonObject.put("line",true);
                        }else{
                            jsonObject.put("line", true);
                        }
                    }
                }
                if(cellViewType==7){
                    if(i==0){
                        jsonObject.put("CATE_TITLE_TAG", getString(R.string.community_related_activity));
                    }
                    if(i==array.length()-1){
                        if(array.length()>=4){
                            jsonObject.put("CATE_BOTTOM_DIVIDER", true);
                            jsonObject.put("listTitle", getString(R.string.community_related_activity));
                            jsonObject.put("topicId",topicData.optString("id"));
                            jsonObject.put("line",true);
                        }else{
                            jsonObject.put("line", true);
                        }
                    }
                }
                // Classes get no heading or "more" flag; only the last one is marked with "line".
                if(cellViewType==8){

                    if( i == array.length() -1 ){

                        jsonObject.put("line",true);
                    }
                }

            }
            catch (JSONException e)
            {
                // A failed put is logged and the loop goes on to the next item.
                e.printStackTrace();
            }
        }

        return array;
    }

    /**
     * Runs only after a topic detail response; the header's topic block stays hidden until then.
     */
    private void bindTopicInfo()
    {
        if (topicData == null || headerView == null) {
            return;
        }
        headerView.findViewById(R.id.rl_topic_view).setVisibility(View.VISIBLE);
        ImageLoaderHelper.displayByType(topicData.optString("imgs"),(ImageView) headerView.findViewById(R.id.iv_top_head),0);
        ((TextView)headerView.findViewById(R.id.tv_title)).setText(topicData.optString("title"));
        ((TextView)headerView.findViewById(R.id.tv_introduce)).setText(topicData.optString("resume"));
        ((TextView)findViewById(R.id.navbar_top_title)).setText(topicData.optString("title"));

        // The read count is set even though the watch button was hidden in initView.
        readCountText.setText(topicData.optString("read_count"));


        // Both action states are drawn from the same topicData just stored.
        updateFollowState();
        updateLikeState();

    }

    /**
     * 点赞状态更新
     */
    private void updateLikeState()
    {
        // A missing like_count shows as 0, and only "liked" equal to 1 counts as liked, so the
        // value 2 written by an unlike shows the off icon.
        if (topicData == null) {
            return;
        }
        likeCountText.setText(""+topicData.optInt("like_count"));
        if (topicData.optInt("liked") == 1)
        {
            likeImage.setImageResource(R.drawable.icon_mini_heart_on);
        }
        else
        {
            likeImage.setImageResource(R.drawable.icon_mini_heart_off);
        }
    }


    private void shareTopic(JSONObject topic)
    {

        // Nothing happens until the topic detail has loaded, because onClick passes topicData,
        // which is null before that.
        if(topic==null) return;
        ShareMenu menu = new ShareMenu(this);
        menu.setContent(topic.optString("title"));
        menu.setTitle(topic.optString("resume"));
        menu.setImageUrl(topic.optString("imgs"));

        // The shared link is the topic's "share_url".
        menu.setUrl(topic.optString("share_url"));

        menu.showNavbarMenu();
    }

    /**
     * Every request sent with this activity as callback ends here; the loading dialog is dismissed
     * first, and an Error result shows its message and resets the list instead of changing any
     * state.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result)
    {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error)
        {
            showSimpleMessage(((Error) result).getMessage());

            listView.resetState();
            return;
        }

        JSONObject jsonObject = null;

        // A result that is not a JSON object leaves jsonObject null, which the null-checked cases
        // below ignore.
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        switch (type)
        {
            case TaskType_GetDailyTopicDetailParams:
            {
                if (jsonObject != null)
                {
                    // Fields must be stored before bindTopicInfo and bindArticleData, since both
                    // read topicData and the section arrays.
                    topicData = jsonObject;
                    urlList= jsonObject.optJSONArray("url_list");
                    authorList = jsonObject.optJSONArray("author_list");
                    goodsList=jsonObject.optJSONArray("goods_list");
                    curriculumList = jsonObject.optJSONArray("curriculum_list");
                    activityList = jsonObject.optJSONArray("activity_list");
                    classList = jsonObject.optJSONArray("classVos");
                    bindTopicInfo();
                    bindArticleData(jsonObject);
                    articleAdapter.setData(articles);
                    // Load-more is switched off after every full topic load, and the bottom action
                    // bar is shown only once data has arrived.
                    listView.setRemoreable(false);
                    listView.resetState();
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                }
            }
            break;

            case TaskType_GetDailyFavArticleListParams:
            {
                if (jsonObject != null)
                {
                    // Rebuilds the merged list from this response's "articles_list" together with
                    // the section arrays kept from the last topic load.
                    bindArticleData(jsonObject);
                    articleAdapter.setData(articles);
                    listView.setRemoreable(false);
                }
                listView.resetState();
            }
            break;
            case TaskType_GetDailySubmitFavUserParams:
            {
                // Shows the server's message and refreshes the whole topic so the author rows and
                // counts update.
                showToast(jsonObject.optString("msg"));
                listView.startRefresh();
            }
            break;
            case TaskType_GetDailyTopicHeart:
            {
                if (jsonObject != null) {
                    try {
                        // Toggles between 1 (liked) and 2 (unliked), then adjusts the count from
                        // the new value. For example liked 0 with count 5 becomes 1 and 6, and
                        // liked 1 with count 6 becomes 2 and 5.
                        topicData.put("liked", topicData.optInt("liked") != 1 ? 1 : 2);
                        topicData.put("like_count", topicData.optInt("like_count") + (topicData.optInt("liked") != 1 ? -1 : 1));
                        updateLikeState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case TaskType_GetDailyTopicCollect:
            {
                if (jsonObject != null) {
                    try {

                        // Same toggle for "collected" and fav_count: 1 becomes 2 with one fewer
                        // follower, and any other value becomes 1 with one more.
                        topicData.put("collected", topicData.optInt("collected") != 1 ? 1 : 2);
                        topicData.put("fav_count", topicData.optInt("fav_count") + (topicData.optInt("collected") != 1 ? -1 : 1));

                        updateFollowState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            default:
            break;
        }
    }

    @Override
    public void onClick(View view)
    {
        // The header follow button and the bar's collect button do the same thing; taps on the
        // channel and watch buttons fall through without effect.
        switch (view.getId())
        {
            case R.id.like_layout:
            {
                likeTopic();
            }
            break;
            case R.id.follow_btn:
            case R.id.collect_layout:
            {
                followTopic();
            }
            break;
            case R.id.share_layout:
            {
                shareTopic(topicData);
            }
            break;
            default:
            {

            }
        }
    }
}

/*
 * Shows one merchant channel's community page: a header with rotating banners, the channel's head
 * image, identity and resume text, a follow control and up to three follower avatars, above a list
 * of hot goods, courses, activities and articles. onCreate builds the header and the list, then
 * starts the list's refresh. The list's refresh and load-more callbacks request the channel by the
 * id kept in the fragment arguments, and onTaskResult hands the response to showChannel, which
 * rebinds the header and rebuilds the list cells. Tapping follow sends a follow request; its
 * result flips the cached followed flag and count, then reloads the channel.
 */
package hk.calberio.kdg.community.merchants;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.AutoPlayGallery;
import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.X5WebViewActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.adapter.CommunityServiceAdapter;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.share.ShareMenu;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class MerchantCommunityFragment extends BaseFragment2 {
    /**
     * Static, so it holds the id of whichever instance ran onCreate last and is shared by every
     * instance; the instance methods read the id from their own arguments instead.
     */
    public static String channelId;
    /**
     * Set true once the resume text is clamped to six lines, meaning the next read-more tap shows
     * the whole text; each tap flips it.
     */
    boolean expanded = false;
    /**
     * Channel object from the latest channel response; the follow result handler edits its
     * followed and follower_count values in place before reloading.
     */
    JSONObject channel;
    JSONArray banners;
    private View headerView; //headerview
    private CommunityServiceAdapter serviceAdapter;;
    /**
     * Rows handed to the service adapter, rebuilt from scratch on every channel response; each
     * row's CellViewType picks its layout.
     */
    private JSONArray cells;
    /**
     * Set to 1 on pull-to-refresh and incremented on load-more.
     */
    private int page;
    private boolean isRefresh;

    private FullListView listView;

    StaticGridView avatarGrid;
    BaseAdapter avatarAdapter;
    JSONArray users;

    /**
     * Stores the id under channel_id in the arguments, where onCreate, loadChannel and
     * toggleFollow read it back, so the fragment should be created through this method.
     */
    public static MerchantCommunityFragment newInstance(String channelId) {
        MerchantCommunityFragment fragment = new MerchantCommunityFragment();
        Bundle args = new Bundle();
        args.putString("channel_id", channelId);
        // Bestow to fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after channel is set. Exactly one of the follow button and the followed view is
     * shown: followed equal to 1, in any letter case, shows the followed view, and any other
     * value, including a missing one, shows the button. Both views call toggleFollow, so tapping
     * either sends the same request.
     */
    private void bindFollowButton() {
        final View btn = headerView.findViewById(R.id.btn_watch_follow);
        final View followed = headerView.findViewById(R.id.view_watch_followed);
        followed.setBackground(ShapeDrawables.createStrokedDrawable(activity, 50, 0, Color.parseColor("#E99D3D"), 1));
        btn.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#E99D3D"),50));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        followed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        if (this.channel.optString("followed").equalsIgnoreCase("1")) {
            btn.setVisibility(View.GONE);
            followed.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.VISIBLE);
            followed.setVisibility(View.GONE);
        }
        ((TextView) headerView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.community_follow_author_text), this.channel.optString("follower_count")));
        // The more-author view appears only when follower_count exceeds 3, matching the three
        // avatars bindHeaderData keeps; a count of 3 or fewer, or a missing count read as 0, hides
        // it.
        if (this.channel.optInt("follower_count") > 3) {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the header once and wires the share button and avatar grid; it runs before
     * initListView, which adds this header to the list, and before any data arrives, so the avatar
     * adapter starts with users null and a count of 0.
     */
    private void initHeaderView() {
        headerView = View.inflate(activity, R.layout.list_header_merchants_community, null);
        headerView.findViewById(R.id.btn_share).setBackground(ShapeDrawables.createStrokedDrawable(activity, 50, 0, Color.parseColor("#E99D3D"), 1));
        headerView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChannel();
            }
        });
        avatarGrid = (StaticGridView) headerView.findViewById(R.id.grid_load);
        avatarAdapter = new BaseAdapter(activity) {
            @Override
            public int getCount() {
                return users == null ? 0 : users.length();
            }

            @Override
            public Object getItem(int position) {
                return users == null ? 0 : users.optJSONObject(position);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.cell_daily_detail_watch_head, null);
                }
                // Avatars are read from users on every call, so a recycled view only has its image
                // replaced.
                ImageLoaderHelper.displayByType(users.optJSONObject(position).optString("head_img"),(ImageView) convertView.findViewById(R.id.iv_head_item), 3);
                return convertView;
            }
        };
        avatarGrid.setAdapter(avatarAdapter);
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.addHeader(headerView);
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {
            }

            @Override
            public void onLoadMore() {
                // Load-more and refresh both call loadChannel, whose request carries only the
                // channel id; page and isRefresh record which gesture started it.
                page++;
                isRefresh = false;
                loadChannel();
            }

            @Override
            public void onRefresh() {
                page = 1;
                isRefresh = true;
                loadChannel();
            }

            @Override
            public void onStateChanged(int state) {

            }

        });

        serviceAdapter = new CommunityServiceAdapter(activity);
        listView.setAdapter(serviceAdapter);
    }

    /**
     * An accountState of 0 shows the login dialog and sends nothing. Otherwise the loading dialog
     * stays up until onTaskResult dismisses it, and that handler, not this method, updates the
     * followed state.
     */
    private void toggleFollow() {
        if (accountState == 0) {
            showLoginDialog();
            return;
        }
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.dailySubmitFavUserParams(getArguments().getString("channel_id"));
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Called from showChannel on each channel response, so it replaces the banner adapter, the
     * click listeners and the avatar list every time; channel, banners and avatarAdapter must
     * already be set.
     */
    private void bindHeaderData() {
        AutoPlayGallery banner = (AutoPlayGallery) headerView.findViewById(R.id.gallery_banner);

        BaseAdapter bannerAdapter = new BaseAdapter(activity) {
            @Override
            public int getCount() {
                // An empty or missing banner array gives no pages; otherwise the count is
                // Integer.MAX_VALUE so the gallery can keep scrolling one way, with getItem
                // wrapping positions back onto the real array.
                if (banners == null || banners.length() == 0 ) {
                    return 0;
                }
                return Integer.MAX_VALUE;
            }

            @Override
            public Object getItem(int pos) {
                JSONObject data;
                if (pos < banners.length()) {
                    data = banners.optJSONObject(pos);
                } else {
                    // Positions past the array wrap by remainder: with 4 banners, position 9 maps
                    // to 9 % 4 = 1.
                    int index = pos % banners.length();
                    data = banners.optJSONObject(index);
                }
                return data;
            }

            @Override
            @TargetApi(21) public View getView(int position, View convertView, ViewGroup parent) {
                // With no attached activity there is no context to inflate from, so the base
                // adapter's view is returned.
                if (activity == null) {
                    return super.getView(position, convertView, parent);
                }

                if (convertView == null) {
                    convertView = View.inflate(activity,
                            R.layout.daily_banner_item, null);
                    LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.banner_ll);
                }
                JSONObject item = (JSONObject) getItem(position);
                if (item != null) {

                    ImageView iv = (ImageView) convertView.findViewById(R.id.banner_iv);
                    int addW = 0;
                    ImageLoaderHelper.displayRoundedCorner(item.optString("img_url"), iv, DensityUtils.dp2px(activity, addW), R.drawable.bg_banner_null);

                }
                // The background view is hidden on each bind, whether the view is new or recycled.
                convertView.findViewById(R.id.banner_bgv).setVisibility(View.GONE);

                return convertView;
            }
        };
        banner.setAdapter(bannerAdapter);
        banner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
                // The item comes from the same wrapping getItem, so any gallery position maps to a
                // real banner.
                JSONObject data = (JSONObject) bannerAdapter.getItem(positon);
                if (data == null) {
                    return;
                }
                Intent intent = null;
                // The type field picks the destination: 1 article, 2 topic, 3 web page, 4
                // activity, 5 curriculum, 6 goods; types 1, 4, 5 and 6 also log a tracking event,
                // and any other value leaves intent null so the tap does nothing.
                int type = data.optInt("type");
                switch (type) {

                    case 1: {// article
                        ((BaseActivity) activity).trackEvent("banner", data.optString("id"),"click_article", data.optString("data_id"));
                        intent = DailyArticleDetailActivity.createIntent(activity, data, data.optString("data_id"));
                    }
                    break;
                    case 2: {// topic
                        intent = DailyTopicDetailActivity.createIntentWithId(activity, data.toString(), data.optString("data_id"));
                    }
                    break;
                    case 3: {// webview
                        intent = X5WebViewActivity.createIntent(activity, data.optString("title"), data.optString("url"), null);
                    }
                    break;
                    case 4: {// activity
                        ((BaseActivity) activity).trackEvent("banner", data.optString("id"), "click_activity", data.optString("data_id"));
                        intent = ActivityClassDetailActivity.createIntent(activity, data.optString("data_id"), null, 1);
                    }
                    break;
                    case 5: {// curriculum
                        ((BaseActivity) activity).trackEvent("banner", data.optString("id"), "click_curriculum", data.optString("data_id"));
                        intent = ActivityClassDetailActivity.createIntent(activity, data.optString("data_id"), null, 2);
                    }
                    break;
                    case 6: {// goods
                        ((BaseActivity) activity).trackEvent("banner", data.optString("id"), "click_goods", data.optJSONObject("data").optString("id"));
                        intent = new Intent(activity, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", data.optJSONObject("data").optString("id"));
                        intent.putExtra("name", data.optJSONObject("data").optString("name"));
                        intent.putExtra("price", data.optJSONObject("data").optString("prices"));
                    }
                    break;
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        });

        if (banners != null) {
            // The start is a random banner in the second cycle: with 4 banners and Math.random()
            // returning 0.6, (int) 2.4 is 2, plus 4 gives position 6, which getItem maps to banner
            // 2.
            banner.setSelection((int) (Math.random() * banners.length())
                    + 0
                    + banners.length());
            banner.start();
        }

        ImageView headImg = (ImageView) headerView.findViewById(R.id.head_img);
        ImageLoaderHelper.displayByType(channel.optString("head_img"), headImg, 3);

        TextView titleTV1 = (TextView) headerView.findViewById(R.id.title1_tv);
        TextView titleTV2 = (TextView) headerView.findViewById(R.id.title2_tv);
        titleTV1.setText(channel.optString("identity"));
        titleTV2.setText(channel.optString("resume"));
        bindFollowButton();
        final TextView readMore = (TextView) headerView.findViewById(R.id.introduce_author_more);
        final View arrow = headerView.findViewById(R.id.view_arrow);
        // With expanded true the tap lifts the line limit and offers retract; otherwise it clamps
        // back to six lines and offers read more. Either branch flips the flag, so taps alternate.
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    titleTV2.setMaxLines(Integer.MAX_VALUE);
                    readMore.setText(getResources().getString(R.string.retract));
                    arrow.setBackgroundResource(R.drawable.icon_read_more_up);
                    expanded = !expanded;
                } else {
                    titleTV2.setMaxLines(6);
                    readMore.setText(getResources().getString(R.string.read_more));
                    arrow.setBackgroundResource(R.drawable.icon_read_more_down);
                    expanded = !expanded;
                }
            }
        });
        titleTV2.setText(channel.optString("resume"));
        // The line count is known only after layout, so the check is posted to run after the text
        // view is measured; text of six lines or fewer leaves the read-more controls as they were.
        titleTV2.post(new Runnable() {
            @Override
            public void run() {
                if (titleTV2.getLineCount() > 6) {
                    readMore.setVisibility(View.VISIBLE);
                    arrow.setVisibility(View.VISIBLE);
                    titleTV2.setMaxLines(6);
                    readMore.setText(getResources().getString(R.string.read_more));
                    readMore.setVisibility(View.VISIBLE);
                    expanded = true;
                }
            }
        });

        // Keeps only the first three channel users; a missing users array leaves an empty list.
        users = new JSONArray();
        JSONArray channelUsers = channel.optJSONArray("users");
        for (int i = 0; channelUsers != null && i < channelUsers.length(); i++) {
            if (i < 3) {
                users.put(channelUsers.optJSONObject(i));
            }
        }

        if (users != null) {
            avatarAdapter.notifyDataSetChanged();
        }

        // The grid is sized to its avatars, 31dp wide per avatar and 26dp tall with one column
        // each, so three users give a 93dp-wide, three-column grid and no users give zero width.
        int gridwidth = DensityUtils.dp2px(activity, 31) * users.length();
        avatarGrid.setLayoutParams(new LinearLayout.LayoutParams(gridwidth, DensityUtils.dp2px(activity, 26)));
        avatarGrid.setNumColumns(users.length());
    }

    /**
     * The result arrives in onTaskResult as TaskType_V3_EShop_Channel, since this fragment is
     * passed as the task callback.
     */
    private void loadChannel() {
        HashMap<String, Object> params = TaskParams.eShopChannelParams(getArguments().getString("channel_id"));
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void showChannel(JSONObject data) {
        // Load-more is turned off on every response, so the list shows only what this one response
        // holds.
        listView.setRemoreable(false);
        cells = new JSONArray();
        channel = data.optJSONObject("channel");
        banners = data.optJSONArray("banners");
        bindHeaderData();

        JSONArray hotGoods = null;
        if (data.optJSONArray("hot_goods") != null) {
            hotGoods = data.optJSONArray("hot_goods");
        }

        JSONArray hotCourses = null;
        if (data.optJSONArray("hot_curriculums") != null) {
            hotCourses = data.optJSONArray("hot_curriculums");
        }
        JSONArray hotActivities = null;
        if (data.optJSONArray("activity_list") != null) {
            hotActivities = data.optJSONArray("activity_list");
        }
        JSONArray hotArticles = null;
        if (data.optJSONArray("hot_article") != null) {
            hotArticles = data.optJSONArray("hot_article");
        }
        if (hotGoods != null && hotGoods.length() > 0) {
            // All hot goods go into a single cell of type 20 carrying the whole array, the channel
            // id and a section title.
            JSONObject cell = new JSONObject();
            try {
                cell.put("CellViewType", 20);
                cell.put("items", hotGoods);
                cell.put("channel_id", getArguments().getString("channel_id"));
                cell.put("items_title", getString(R.string.community_goods_hot));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cells.put(cell);
        }

        if (hotCourses != null && hotCourses.length() > 0) {
            // Courses, activities and articles each become one cell per item, written into the
            // response objects themselves. The first cell of a section carries CATE_TITLE_TAG for
            // the heading, and the last carries line when the section has fewer than 3 items or
            // CATE_BOTTOM_DIVIDER otherwise: 2 courses mark the second with line, while 5 courses
            // mark the fifth with the divider.
            for (int i = 0; i < hotCourses.length(); i++) {
                JSONObject cell = hotCourses.optJSONObject(i);

                try {
                    cell.put("CellViewType", 18);
                    cell.put("listTitle", getString(R.string.community_course_hot));
                    if (i == 0) {
                        cell.put("CATE_TITLE_TAG", getString(R.string.community_course_hot));
                    }
                    if (i == hotCourses.length() - 1) {

                        if (hotCourses.length() < 3) {
                            cell.put("line", true);
                        } else {
                            cell.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cells.put(cell);
            }
        }

        if (hotActivities != null && hotActivities.length() > 0) {
            for (int i = 0; i < hotActivities.length(); i++) {
                JSONObject cell = hotActivities.optJSONObject(i);
                try {
                    cell.put("CellViewType", 21);
                    cell.put("listTitle", getString(R.string.community_activity_hot));
                    if (i == 0) {
                        cell.put("CATE_TITLE_TAG", getString(R.string.community_activity_hot));
                    }
                    if (i == hotActivities.length() - 1) {
                        if (hotActivities.length() < 3) {
                            cell.put("line", true);
                        } else {
                            cell.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cells.put(cell);
            }
        }
        if (hotArticles != null && hotArticles.length() > 0) {
            for (int i = 0, j = hotArticles.length(); i < j; i++) {
                JSONObject cell = hotArticles.optJSONObject(i);
                // Null article entries are skipped and add no cell.
                if (cell != null) {
                    try {
                        cell.put("CellViewType", 12);
                        // Only article cells carry CATE_TITLE_TAG_ID, fixed at 7.
                        cell.put("CATE_TITLE_TAG_ID", 7);
                        cell.put("listTitle", activity.getResources().getString(R.string.community_hot_artcle));
                        if (i == 0) {
                            cell.put("CATE_TITLE_TAG", activity.getResources().getString(R.string.community_hot_artcle));
                        }
                        if (i == hotArticles.length() - 1) {
                            if (hotArticles.length() < 3) {
                                cell.put("line", true);
                            } else {
                                cell.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cells.put(cell);
                }
            }
        }

        // Sections reach the adapter in the order goods, courses, activities, articles, replacing
        // the previous rows.
        serviceAdapter.setData(cells);

    }

    /**
     * Uses the channel from the latest response: name becomes the share content and resume the
     * title.
     */
    private void shareChannel() {
        ShareMenu view = new ShareMenu(activity);
        view.setContent(channel.optString("name"));
        view.setTitle(channel.optString("resume"));
        view.setImageUrl(channel.optString("head_img"));
        view.setUrl(channel.optString("share_url"));
        view.showNavbarMenu();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // A result that arrives after the fragment lost its activity or was detached is dropped
        // before any view is touched, which also leaves the loading dialog alone.
        if (activity == null) {
            return;
        }
        if (isAdded() == false) {
            return;
        }
        dismissDialog(BaseActivity.DIALOG_LOADING);
        // The list's refresh or load-more state is reset for every result, success or error.
        listView.resetState();
        // Failures arrive as an Error object whose message is shown, and the switch is not
        // reached.
        if (result instanceof Error) {
            Error err = (Error) result;
            showMessage(err.getMessage());
        } else {
            JSONObject data = null;
            // A result that is not a JSONObject leaves data null, which the channel case ignores.
            if (result instanceof JSONObject) {
                data = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_V3_EShop_Channel: {
                    if (data != null) {
                        showChannel(data);
                    }
                }
                break;

                case TaskType_GetDailySubmitFavUserParams: {
                    // The follow reply body is not read: the cached flag flips between 1 and 2 and
                    // follower_count moves by one, then the channel is reloaded, which replaces
                    // channel with the server's copy.
                    try {
                        if (channel.optString("followed").equalsIgnoreCase("1")) {
                            channel.put("followed", "2");
                            channel.put("follower_count", channel.optInt("follower_count") - 1);

                        } else {
                            channel.put("followed", "1");
                            channel.put("follower_count", channel.optInt("follower_count") + 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loadChannel();
                }
                break;
            } // switch taskType
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_index, null);

        channelId = getArguments().getString("channel_id");
        initHeaderView();
        initListView();
        listView.startRefresh();
    }
}

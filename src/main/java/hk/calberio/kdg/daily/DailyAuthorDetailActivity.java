/*
 * Shows one author's profile as a list header, content related to that author below it, and a
 * follow toggle. The launching intent carries the author as a JSON string, plus a classId and a
 * CateType. onCreate parses the author, builds the header from it, then starts a refresh that goes
 * through loadData to UserSession. Every response comes back through onTaskResult, which routes by
 * task type to fillList, to the paged article merge, or to flipping the follow state and redrawing
 * the header through updateFollowView. Follow results change the author object in place, so the
 * header redraws from it.
 */
package hk.calberio.kdg.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.AuthorCollectAdapter;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyCateListActivity.CateType;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyAuthorDetailActivity extends BaseActivity {
    
    FullListView listView;
    View headerView;
    BaseAdapter adapter, userAdapter;
    GridView gridView;

    /**
     * dataList is what the list adapter shows: a refresh or fillList replaces it, and a load-more
     * merges into it. users is the author's users array, which feeds the avatar grid.
     */
    JSONArray dataList, users;
    JSONObject author;
    /**
     * Set by the list listener before each load; onTaskResult reads it to decide whether a page of
     * articles replaces or extends dataList.
     */
    boolean refreshing;
    /**
     * The page to request next. It is reset to 1 on refresh and advanced only after a response
     * leaves dataList shorter than the server's total.
     */
    int page = 1;
    /**
     * Static, so one value is shared by every instance of this screen; loadData overwrites it from
     * the intent before each request.
     */
    public static String classId;
    /**
     * True means the intro is currently clamped to six lines, so the next tap on the more view
     * expands it.
     */
    boolean introExpanded = false;
    /**
     * Static copy of the author's name, set each time fillHeader runs.
     */
    public static String authorName;
    CateType cateType;

    
    public static Intent buildIntent(Context ctx, String classId, CateType cateType, String jsonObject) {
        Intent intent = new Intent(ctx, DailyAuthorDetailActivity.class);
        intent.putExtra("classId", classId);
        intent.putExtra("cateType", cateType);
        intent.putExtra("jsonData", jsonObject);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_article_aut_detail);

        cateType = (CateType) getIntent().getSerializableExtra("cateType");
        classId = getIntent().getStringExtra("classId");
        
        // If the JSON cannot be parsed, author stays null, and the header fill and follow toggle
        // then return without doing anything.
        try {
            author = new JSONObject(getIntent().getStringExtra("jsonData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The header must exist before initListView, which adds it to the list.
        initHeader();
        initListView();

        // Starts the first load through the list's refresh mechanism.
        listView.startRefresh();
    }
    
    private void initHeader() {
        headerView = View.inflate(this, R.layout.header_daily_author_detail_head, null);
        
        gridView = (StaticGridView) headerView.findViewById(R.id.grid_load);
        // Adapter for the row of follower avatars; each cell shows one entry's head_img.
        userAdapter = new BaseAdapter(this) {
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
                // A cell is inflated only when there is none to reuse; only the image is rebound.
                if (convertView == null) {
                    convertView = View.inflate(DailyAuthorDetailActivity.this, R.layout.cell_daily_detail_watch_head, null);
                }
                ImageLoaderHelper.displayByType(users.optJSONObject(position).optString("head_img"), (ImageView) convertView.findViewById(R.id.iv_head_item), 3);
                return convertView;
            }
        };
        
        gridView.setAdapter(userAdapter);
        
        // Called only after the grid adapter exists, because fillHeader notifies it.
        fillHeader();
    }
    
    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.addHeader(headerView);
        // Load-more starts off; onTaskResult turns it on only when the article total shows that
        // more pages remain.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                loadData();
            }
            
            @Override
            public void onLoadMore() {
                // page is not advanced here; the previous successful response already moved it to
                // the next page.
                refreshing = false;
                loadData();
            }
            
            @Override
            public void onStateChanged(int arg0) {
            }
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View widget, int arg2, long arg3) {

            }
        });
        adapter = new AuthorCollectAdapter(activityContext);
        listView.setAdapter(adapter);
    }
    
    /**
     * Builds request params from cateType and sends them; the task type of the response decides
     * how onTaskResult handles it. Topic and Article send a paged request that is always tagged as
     * Topic, and Author sends the related-content request without a page.
     */
    private void loadData() {
        // Reread before every request; an empty string is treated as no class filter.
        classId = getIntent().getStringExtra("classId");
        if (classId == null || classId.equalsIgnoreCase("")) {
            classId = null;
        }
        
        HashMap<String, Object> params = null;
        switch (cateType) {
            case Topic:
            case Article:
                params = UserSession.dailyFavArticleListParams(page, null, classId, CateType.Topic.name(), false);
                break;
            case Author:
                params = UserSession.buildActivityAuthorRelatedListParams(classId);
                break;
            default:
                break;
        }
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 关注/取消关注
     */
    private void toggleFollow() {
        // Without parsed author data there is no id to submit.
        if(author == null)
            return;
        
        // When userRole is 0, the login dialog is shown instead of sending a request.
        if (userRole == 0) {
            showLoginDialog();
        } else {
            // The same request is sent to follow and to unfollow; onTaskResult flips the local
            // state once a response arrives.
            showLoadingDialog(DIALOG_LOADING);
            HashMap<String, Object> params = UserSession.dailyFavSubmitUserParams(author.optString("id"));
            UserSession.getInstance(this).executeTask(params, this);
        }
    }
    
    private void fillHeader() {
        // Returns early when there is no author or no header yet.
        if (author == null || headerView == null) {
            return;
        }

        headerView.findViewById(R.id.rl_author_view).setVisibility(View.VISIBLE);
        
        updateFollowView();
        
        ImageLoaderHelper.displayByType(author.optString("head_img"), (ImageView) headerView.findViewById(R.id.iv_head), 2);
        ((TextView) headerView.findViewById(R.id.tv_author_name)).setText(author.optString("name"));
        ((TextView) headerView.findViewById(R.id.tv_signature)).setText(author.optString("identity"));
        authorName = author.optString("name");
        
        // 加载介绍和查看更多箭头
        final TextView introView = ((TextView) headerView.findViewById(R.id.tv_introduce_author));
        final TextView moreView = ((TextView) headerView.findViewById(R.id.introduce_author_more));
        final View arrowView = headerView.findViewById(R.id.view_arrow);
        // Switches between the full intro and six lines; the flag flips on every tap, so taps
        // alternate between the two branches.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(introExpanded) {
                    introView.setMaxLines(Integer.MAX_VALUE);
                    moreView.setText(activityContext.getResources().getString(R.string.retract));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_up);
                    introExpanded = !introExpanded;
                }else {
                    introView.setMaxLines(6);
                    moreView.setText(activityContext.getResources().getString(R.string.read_more));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_down);
                    introExpanded = !introExpanded;
                }
            }
        });
        introView.setText(author.optString("resume"));
        // Posted so it runs after layout, when getLineCount reflects the wrapped text. Only intros
        // longer than six lines get the more view and the arrow; they start clamped, with the flag
        // set so that the first tap expands them.
        introView.post(new Runnable() {
            @Override
            public void run() {
                if (introView.getLineCount() > 6) {
                    moreView.setVisibility(View.VISIBLE);
                    arrowView.setVisibility(View.VISIBLE);
                    introView.setMaxLines(6);
                    moreView.setText(getResources().getString(R.string.read_more));
                    moreView.setVisibility(View.VISIBLE);
                    introExpanded = true;
                }
            }
        });
        
        // 加载列表
        users = author.optJSONArray("users");
        if(users != null) {
            userAdapter.notifyDataSetChanged();
        }
        
        if (users != null) {
            // Sizes the grid to one 31dp column per avatar and 26dp of height. For example, 5
            // users give a grid 155dp wide with 5 columns.
            int width = DensityUtils.dpToPx(this, 31.0F) * users.length();
            gridView.setLayoutParams(new LinearLayout.LayoutParams(width, DensityUtils.dpToPx(this, 26.0F)));
            gridView.setNumColumns(users.length());
        }
    }

    /**
     * Redraws the follow button and follower count from author; called on the first fill and after
     * each follow response. Each call sets the click listeners again, replacing the earlier ones.
     */
    private void updateFollowView() {
        View followBtn = headerView.findViewById(R.id.btn_watch_follow);
        View followSucceedView = headerView.findViewById(R.id.view_watch_followed);
        
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        followSucceedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleFollow();
            }
        });
        
        // followed equal to 1 shows the followed view; any other value shows the follow button.
        if (author.optString("followed").equalsIgnoreCase("1")) {
            followBtn.setVisibility(View.GONE);
            ((Button)followBtn).setText(getString(R.string.community_follow));
            followSucceedView.setVisibility(View.VISIBLE);
        } else {
            followBtn.setVisibility(View.VISIBLE);
            followSucceedView.setVisibility(View.GONE);
        }
        
        ((TextView) headerView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.community_follow_author_text), author.optString("follower_count")));
        // The extra view appears only when follower_count exceeds 6: 7 shows it, 6 hides it.
        if (author.optInt("follower_count") > 6) {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.GONE);
        }
    }
    
    /**
     * 填充数据列表
     */
    private void fillList(JSONObject data) {
        // Load-more stays off, because this response is shown in one go.
        listView.setRemoreable(false);
        if (data == null) {
            return;
        }
        
        // A new array each time, so this response replaces whatever was listed before.
        dataList = new JSONArray();

        JSONArray newArticleJsons = null, newActivityJsons = null, newCourseJsons = null;
        
        if(data.optJSONArray("list") != null)
            newArticleJsons = data.optJSONArray("list");
        if(data.optJSONArray("activity_list") != null)
            newActivityJsons = data.optJSONArray("activity_list");
        if(data.optJSONArray("curriculum_list") != null)
            newCourseJsons = data.optJSONArray("curriculum_list");
        
        // course
        if (newCourseJsons != null && newCourseJsons.length() > 0) {
            // Courses, then activities, then articles go into one list, each group capped at 10
            // items. In a group, index 0 gets the group title, index 9 gets a bottom divider when
            // there are 10 or more, and the last item gets line when there are fewer than 10. For
            // example, 3 courses put the title on 0 and line on 2; 15 courses put the title on 0
            // and the divider on 9.
            int count = newCourseJsons.length();
            for (int i = 0; i < (count > 10 ? 10 : count); i++) {
                JSONObject obj = newCourseJsons.optJSONObject(i);
                try {
                    // CellViewType marks the group: 30 for courses here, 20 for activities below.
                    obj.put("CellViewType", 30);
                    if (i == 0)
                        obj.put("CATE_TITLE_TAG", getString(R.string.community_course_new));
                    if (i == 9 && count >= 10)
                        obj.put("CATE_BOTTOM_DIVIDER", true);
                    if (i == count - 1 && count < 10)
                        obj.put("line", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.put(obj);
            }
        }
        // activity
        if (newActivityJsons != null && newActivityJsons.length() > 0) {
            int count = newActivityJsons.length();
            for (int i = 0; i < (count > 10 ? 10 : count); i++) {
                JSONObject obj = newActivityJsons.optJSONObject(i);
                try {
                    obj.put("CellViewType", 20);
                    if (i == 0)
                        obj.put("CATE_TITLE_TAG", getString(R.string.community_activity_new));
                    if (i == 9 && count >= 10)
                        obj.put("CATE_BOTTOM_DIVIDER", true);
                    if (i == count - 1 && count < 10)
                        obj.put("line", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.put(obj);
            }
        }
        // articles
        if (newArticleJsons != null && newArticleJsons.length() > 0) {
            int count = newArticleJsons.length();
            for (int i = 0; i < (count > 10 ? 10 : count); i++) {
                JSONObject obj = newArticleJsons.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                try {
                    // Articles are marked by CATE_TITLE_TAG_ID 5 instead of a CellViewType, and
                    // entries that are not objects are skipped.
                    obj.put("CATE_TITLE_TAG_ID", 5);
                    if (i == 0)
                        obj.put("CATE_TITLE_TAG", "最新文章");
                    if (i == 9 && count >= 10)
                        obj.put("CATE_BOTTOM_DIVIDER", true);
                    if (i == count - 1 && count < 10)
                        obj.put("line", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.put(obj);
            }
        }

        adapter.setData(dataList);
    }
    
    public void onClick(View view) {
        if (view.getId() == R.id.btn_watch_follow) {
            toggleFollow();
        }
    }
    
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);

        // The loading dialog and the list's refresh state are cleared for every result, success or
        // error, before it is dispatched.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            // A result that is not a JSONObject leaves json null; the list branches below then
            // change nothing.
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }

            switch (type) {
                case TaskOrMethod_Activity_Author_Related_List:
                    fillList(json);
                    break;
                case TaskType_GetDailyFavArticleListParams:
                    if (json != null) {
                        JSONArray newDataList = json.optJSONArray("list");
                        // A refresh replaces the list; a load-more merges the new page onto it.
                        if (refreshing) {
                            dataList = newDataList;
                        } else {
                            dataList = MiscUtils.mergeJsonArrays(dataList, newDataList);
                        }
                        // More pages remain while fewer items are held than total. For example, 10
                        // of 25 enables load-more and moves page to 2 for the next onLoadMore.
                        if (dataList != null && dataList.length() < json.optInt("total")) {
                            listView.setRemoreable(true);
                            page++;
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                    }
                    break;
                case TaskType_GetDailySubmitFavUserParams:
                    try {
                        // Flips the local follow state and moves follower_count by one. For
                        // example, followed 1 with 8 followers becomes followed 2 with 7.
                        if (author.optString("followed").equalsIgnoreCase("1")) {
                            author.put("followed", "2");
                            author.put("follower_count", author.optInt("follower_count") - 1);
                        } else {
                            author.put("followed", "1");
                            author.put("follower_count", author.optInt("follower_count") + 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateFollowView();
                    break;
                default:
                    break;
            }
        }
    }
}

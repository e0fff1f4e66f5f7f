/*
 * Shows the dynamic posts of the activity held in LessonStore, grouped by lesson, together with a
 * row of lesson chips and an add-dynamic entry. onCreate reads the stored activity, then initView
 * picks a current lesson and builds the chips and bottom bar. Next it creates the list with an add
 * header and starts a refresh. Each refresh requests every dynamic for the activity id in one
 * call. onTaskResult sets the comment count and passes the returned lesson groups to showDynamics,
 * which flattens them into one flagged array and decides whether the add header is visible.
 * Tapping a chip scrolls to that lesson's first item, and dynamic or comment edit events refresh
 * after a two-second delay.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.belvaria.BelvaRiaEditMediaActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.belvaria.weight.BelvaRiaDynamicCell;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelvaRiaDynamicFragment extends BaseFragment2 {
    private FullListView listView;
    private BaseAdapter adapter;

    /**
     * Holds the activity object from LessonStore, or an empty object, so later opt calls return
     * defaults instead of failing on null.
     */
    private JSONObject dynamicInfo;
    /**
     * Set once in initView. showDynamics uses it to decide whether the add header shows, and the
     * chip row highlights it.
     */
    JSONObject currentLesson = null;

    private View addDynamicView;
    private LinearLayout addLayout;
    private LinearLayout lessonListLayout;
    private TextView addDynamicTv;
    private TextView commentTv;

    private CommonBottomMenuDialog bottomMenuDialog;

    private void initData() {
        // If the store holds nothing, the request is sent with an empty id and addDynamicAuth
        // reads as 0, which hides both add entries.
        dynamicInfo = LessonStore.lessonData;
        if (dynamicInfo == null) {
            dynamicInfo = new JSONObject();
        }
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // There is no paging: each refresh reloads the whole list, and onLoadMore does
                // nothing.
                fetchDynamics();
            }

            @Override
            public void onLoadMore() {

            }
        });

        adapter = new BaseAdapter(activity) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    BelvaRiaDynamicCell holder = new BelvaRiaDynamicCell(activity, R.layout.llistcell_belvaria_dynamic_group);
                    convertView = holder.getItemView();
                }

                // Like new rows, recycled rows read their BelvaRiaDynamicCell back through getTag,
                // so the cell's item view must carry it as its tag.
                BelvaRiaDynamicCell holder = (BelvaRiaDynamicCell) convertView.getTag();
                holder.bindItem(data, position);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        // The add header becomes list position 0, which is why a chip click selects index + 1.
        listView.addHeader(addDynamicView);
    }

    private void fetchDynamics() {
        HashMap<String, Object> params = TaskParams.buildDslaActivityDynamicsParams(dynamicInfo.optString("id"));
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void showDynamics(JSONArray dynamics) {
        // A null array, meaning the response had no data array, leaves the list, the empty hint
        // and the add header as they were.
        if (dynamics == null) {
            return;
        }

        if (dynamics.length() == 0) {
            rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
        }

        // Flattens the groups into one list. Every item is marked isGroup, and isDraft is added
        // when its lesson is a draft. The first item of each lesson gets items_title and its last
        // item gets isLast. For example, lesson A with two dynamics and lesson B with one give
        // A0{title A}, A1{isLast}, B0{title B, isLast}. The response's own objects are changed in
        // place.
        JSONArray array = new JSONArray();
        for (int i = 0; i < dynamics.length(); i++) {
            JSONObject lesson = dynamics.optJSONObject(i);
            // A lesson with no dynamics array adds nothing and gets no title row.
            JSONArray items = lesson.optJSONArray("dynamics");
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    try {
                        item.put("isGroup", true);
                        if (lesson.optInt("isDraft") == 1) {
                            item.put("isDraft", true);
                        }
                        // A lesson with a single dynamic gets both items_title and isLast on that
                        // one item.
                        if (j == 0) {
                            item.put("items_title", lesson.optString("lessonName"));
                        }
                        if (j == items.length() - 1) {
                            item.put("isLast", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    array.put(item);
                }
            }
        }

        try {
            if (array.length() > 0) {
                // Only the final item of the whole flattened list gets isEnd.
                array.optJSONObject(array.length() - 1).put("isEnd", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.setData(array);
        // Shows the empty hint again when groups were returned but none held any items, because
        // the earlier check counted groups, not items.
        if (array.length() == 0) {
            rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
        }

        // The add header shows only when all of these hold: the user may add dynamics, a current
        // lesson with an id exists, that lesson is not finished (status 2), and no returned group
        // carries its lessonId.
        if (dynamicInfo.optInt("addDynamicAuth") == 1) {
            //有权限
            String currentId = null;
            if (currentLesson != null) {
                currentId = currentLesson.optString("id");
            }
            // TextUtils.isEmpty covers both a missing current lesson (null) and a lesson whose id
            // is missing or empty.
            if (TextUtils.isEmpty(currentId)) {
                addLayout.setVisibility(View.GONE);
            } else {
                if (currentLesson.optInt("lessonStatus") == 2) {
                    //这节课已经结束
                    addLayout.setVisibility(View.GONE);
                } else {
                    boolean canAdd = true;
                    for (int i = 0; i < dynamics.length(); i++) {
                        JSONObject dynamic = dynamics.optJSONObject(i);
                        // Every group is checked, drafts included, so any group for the current
                        // lesson blocks a second dynamic.
                        if (currentId.equals(dynamic.optString("lessonId"))) {
                            canAdd = false;
                        }
                    }
                    if (!canAdd) {
                        //这节课已经有动态
                        addLayout.setVisibility(View.GONE);
                    } else {
                        //这节课还没有动态
                        addLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            addLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used by both the header and the bottom button, and started with startActivity, so no result
     * comes back here.
     */
    private void openEditMedia() {
        Intent intent = new Intent(activity, BelvaRiaEditMediaActivity.class);
        intent.putExtra("startType", 3);
        startActivity(intent);
    }

    private void initView() {
        // The add header is inflated here and attached in initListView, so initView must run
        // first.
        addDynamicView = View.inflate(activity, R.layout.layout_ds_dy_add, null);
        addLayout = (LinearLayout) addDynamicView.findViewById(R.id.add_layout);
        addLayout.setBackground(ShapeDrawables.createStrokedDrawable(activity, 8, Color.parseColor("#E5F3FB"), Color.parseColor("#B3EAFF"), 4));
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditMedia();
            }
        });

        lessonListLayout = (LinearLayout) rootView.findViewById(R.id.lesson_list_layout);
        // Status 1 is ongoing, 2 finished, 3 upcoming. unfinishedLessons keeps the ongoing and
        // upcoming lessons in list order.
        JSONArray lessons = dynamicInfo.optJSONArray("lessonList");
        // A null or empty lessonList leaves currentLesson null. The tips text then keeps its
        // layout value, no chip is highlighted, the add header stays hidden and the bottom button
        // stays active.
        if (lessons != null && lessons.length() > 0) {
            JSONArray unfinishedLessons = new JSONArray();

            boolean hasFinished = false;        //上完
            boolean isClassing = false;         //正在上
            boolean isWillClassed = false;      //将要上
            // Statuses other than 1, 2 and 3 set no flag and are not counted as unfinished.
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lesson = lessons.optJSONObject(i);
                int lessonStatus = lesson.optInt("lessonStatus");
                switch (lessonStatus) {
                    case 1: {
                        //正在上
                        isClassing = true;
                        unfinishedLessons.put(lesson);
                        break;
                    }
                    case 2: {
                        //上完
                        hasFinished = true;
                        break;
                    }
                    case 3: {
                        //将要上课
                        isWillClassed = true;
                        unfinishedLessons.put(lesson);
                        break;
                    }
                }
            }

            // With no finished lesson, the last lesson in the list is current. With some finished,
            // the last ongoing or upcoming lesson is current, and if none of those exist, the
            // first lesson. For example, statuses [2,1,3] pick the third lesson, and [2,2] pick
            // the first.
            if (!hasFinished) {
                currentLesson =  lessons.optJSONObject(lessons.length() - 1);
            } else {
                if (isWillClassed || isClassing) {
                    currentLesson = unfinishedLessons.optJSONObject(unfinishedLessons.length() - 1);
                } else {
                    currentLesson = lessons.optJSONObject(0);
                }
            }
        }

        // The tips line shows the current lesson's name and its start and end times.
        if (currentLesson != null) {
            ((TextView) rootView.findViewById(R.id.tips_tv)).setText(getString(R.string.ds_progress_rate) + "："
                    + currentLesson.optString("lessonName") + " " + currentLesson.optString("startTime") + "-" + currentLesson.optString("endTime"));
        }

        if (lessons != null) {
            // Adds one chip per lesson, in list order.
            for (int i = 0; i < lessons.length(); i++) {
                // lesson is final so the click listener below can capture this chip's lesson.
                final JSONObject lesson = lessons.optJSONObject(i);

                TextView tv = new TextView(activity);
                tv.setText(lesson.optString("lessonName"));
                int px16dp = DensityUtils.dipToPx(activity, 16);
                int px8dp = DensityUtils.dipToPx(activity, 8);
                tv.setPadding(px16dp, px8dp, px16dp, px8dp);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the first non-draft item whose items_title equals this lesson's
                        // name. Only the first item of each lesson carries items_title, so the
                        // match is the start of that lesson's group. Because matching is by name,
                        // lessons that share a name all jump to the first of them.
                        boolean isFound = false;
                        int index = 0;
                        if (adapter != null && adapter.getData() != null) {
                            for (int i = 0; i < adapter.getData().length(); i++) {
                                JSONObject item = adapter.getData().optJSONObject(i);
                                if (!item.optBoolean("isDraft")) {
                                    if (lesson.optString("lessonName").equals(item.optString("items_title"))) {
                                        isFound = true;
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }

                        if (isFound) {
                            // The offset of one accounts for the header added in initListView. If
                            // no item matches, nothing scrolls.
                            listView.getPrototype().setSelection(index + 1);
                        }
                    }
                });

                // Ongoing and upcoming chips are white with a right arrow. Finished chips are grey
                // and lose their click listener, so tapping them does not scroll. Any other status
                // gives a white chip without an arrow.
                switch (lesson.optInt("lessonStatus")) {
                    case 1:     //正在上
                    case 3: {   //将要上
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#FFFFFF"), 4));
                        tv.setTextColor(Color.parseColor("#282828"));

                        Drawable right = activity.getDrawable(R.drawable.arrow_right_b);
                        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                        tv.setCompoundDrawablePadding(DensityUtils.dipToPx(activity, 6));
                        // Right padding drops to 8dp next to the arrow.
                        tv.setPadding(px16dp, px8dp, px8dp, px8dp);
                        break;
                    }
                    case 2: {   //已经完成
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#10000000"), 4));
                        tv.setTextColor(Color.parseColor("#646464"));
                        tv.setOnClickListener(null);
                        break;
                    }
                    default: {
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#FFFFFF"), 4));
                        tv.setTextColor(Color.parseColor("#282828"));
                        break;
                    }
                }

                // The current lesson, unless it is finished, is drawn green, loses its arrow and
                // gets back equal padding on both sides, but keeps its click listener.
                if (currentLesson != null && currentLesson.optString("id").equals(lesson.optString("id"))) {
                    if (currentLesson.optInt("lessonStatus") != 2) {
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#E1F4B7"), 4));
                        tv.setTextColor(Color.parseColor("#609400"));
                        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        tv.setPadding(px16dp, px8dp, px16dp, px8dp);
                    }
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = px8dp;
                // Every chip has 8dp on its right, and only the first also has 8dp on its left, so
                // the gap between chips is 8dp.
                if (i == 0) {
                    params.leftMargin = px8dp;
                }
                tv.setLayoutParams(params);

                lessonListLayout.addView(tv);
            }
        }

        commentTv = (TextView) rootView.findViewById(R.id.comment_tv);
        addDynamicTv = (TextView) rootView.findViewById(R.id.add_dynamic_tv);
        View bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
        // The bottom bar follows the same addDynamicAuth flag that showDynamics checks for the
        // header.
        if (dynamicInfo.optInt("addDynamicAuth") == 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            //无权限
            bottomLayout.setVisibility(View.GONE);
        }

        // A finished current lesson turns the add button grey and removes its click listener.
        // Otherwise, including when there is no current lesson, the button is blue and opens the
        // editor.
        if (currentLesson != null && currentLesson.optInt("lessonStatus") == 2) {
            addDynamicTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#666666"), 50));
            addDynamicTv.setOnClickListener(null);
        } else {
            addDynamicTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#00B3F5"), 50));
            addDynamicTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditMedia();
                }
            });
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object ret) {
        super.onTaskResult(taskType, ret);

        listView.resetState();

        // Load-more is turned off on every result, before the error check, because this list loads
        // everything at once.
        listView.setRemoreable(false);

        if (ret instanceof Error) {
            showMessage(((Error) ret).getMessage());
            return;
        }

        JSONObject json = null;
        if (ret instanceof JSONObject) {
            json = (JSONObject) ret;
        }

        switch (taskType) {
            // The response's ret object carries allCommentNum, and its data array carries the
            // lesson groups.
            case TaskType_DSLA_Activity_Dynamics: {
                //评论数
                commentTv.setText("" + json.optJSONObject("ret").optString("allCommentNum"));
                //动态列表
                JSONArray dynamics = json.optJSONArray("data");
                showDynamics(dynamics);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria_detail_dynamic, null);

        // initData must come first because initView reads dynamicInfo. initView must come before
        // initListView because it inflates the header that initListView adds.
        initData();
        initView();
        initListView();

        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        switch ((EventType) msg.type) {
            case Event_DS_Dynamic_Edit:
            case Event_DS_Comment_Edit: {
                // The refresh runs two seconds after the event. The Handler is bound to the looper
                // of the thread that creates it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.startRefresh();
                    }
                }, 2000);
                break;
            }
        }
    }
}

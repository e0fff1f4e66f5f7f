/*
 * Shows one day's check-in screen: a date bar with previous and next buttons, a header with total,
 * checked-in and not-checked-in counts, and a list of entries grouped by session. The `date` field
 * is the shared state: formatDate renders it into dateTv, and loadList and loadOverview send it
 * formatted to UserSession. A refresh of the FullListView calls onRefresh, which fires both
 * requests, and onTaskResult routes each answer by task type to showOverview or showSessions.
 * onCreate must run initHeader before initList, because initList attaches headerView to the list.
 */
package hk.calberio.kdg.interview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.interview.adapter.InterViewAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterViewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView menuQrcode;
    private ImageView menuMsg;
    private ImageView menuSearch;

    private ImageView lastBtn;
    private ImageView nextBtn;
    private TextView dateTv;

    /**
     * Day being viewed; it starts as the current moment and moves only in 24-hour steps through
     * prevDay and nextDay.
     */
    private Date date;

    private FullListView listView;
    private InterViewAdapter adapter;
    private View headerView;
    private TextView allNumTv;
    private TextView yesNumTv;
    private TextView noNumTv;
    private TextView webDetailTv;

    /**
     * Compares formatted strings rather than Date values, so any time on the same calendar day as
     * now gets the today label appended; a date one day back returns just the formatted date.
     */
    private String formatDate() {
        if (MiscUtils.formatDate(date).equals(MiscUtils.formatDate(new Date()))) {
            return MiscUtils.formatDate(date) + this.getString(R.string.iv_today);
        }
        return MiscUtils.formatDate(date);
    }

    private void initDate() {
        date = new Date();
    }

    private void initHeader() {
        // Inflated without a parent because it is handed to listView.addHeader in initList rather
        // than placed in a layout here.
        headerView = LayoutInflater.from(activityContext).inflate(R.layout.layout_interview_head, null);
        headerView.findViewById(R.id.all_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));
        headerView.findViewById(R.id.yes_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));
        // The not-checked-in card gets a pink fill to set it apart from the two white cards.
        headerView.findViewById(R.id.no_num_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FFEAF1"), 8));
        allNumTv = (TextView) headerView.findViewById(R.id.all_num_tv);
        yesNumTv = (TextView) headerView.findViewById(R.id.yes_num_tv);
        noNumTv = (TextView) headerView.findViewById(R.id.no_num_tv);
    }

    private void initList() {
        listView = (FullListView)findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(this.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        // Only onRefresh does work here; a whole day loads in one request, so load-more has
        // nothing to fetch and onTaskResult switches it off.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                // Both requests go out together, and their answers are handled independently in
                // onTaskResult, one updating the header and the other the list.
                refreshOverview(InterViewActivity.this);
                refreshList(InterViewActivity.this);
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter = new InterViewAdapter(activityContext);
        listView.setAdapter(adapter);

        // headerView must already exist at this point, which is why onCreate calls initHeader
        // before initList.
        listView.addHeader(headerView);
    }

    /**
     * 取每天报名点名列表
     */
    private void loadList() {
        // Uses the same formatted date as the overview request, so the header and the list
        // describe one day.
        HashMap<String,Object> param = UserSession.signInListParams(MiscUtils.formatDate(date));
        UserSession.getInstance(this).request(param, this);
    }

    /**
     * 取总览
     */
    private void loadOverview() {
        HashMap<String,Object> param = UserSession.signInOverviewParams("", MiscUtils.formatDate(date));
        UserSession.getInstance(this).request(param, this);
    }

    /**
     * 按场次分组后显示列表
     */
    private void showSessions(JSONArray data) {
        // A missing data array leaves the current list as it is rather than clearing it.
        if(null == data) {
            return;
        }

        // First pass: build one bucket per distinct sessionId, in the order each id is first seen,
        // each bucket holding its items under groups.
        JSONArray newData = new JSONArray();
        for(int i = 0;i < data.length();i++) {
            JSONObject item = data.optJSONObject(i);
            String sessionId = item.optString("sessionId");
            String sessionName = item.optString("sessionName");
            boolean found = false;
            int foundIndex = 0;
            // Linear scan of the buckets built so far for one with a matching sessionId.
            for(int j = 0; j < newData.length(); j++) {
                JSONObject session = newData.optJSONObject(j);
                if(session.has("sessionId") && session.optString("sessionId").equals(sessionId)) {
                    found = true;
                    foundIndex = j;
                    break;
                }
            }
            if (found) {
                JSONObject obj = newData.optJSONObject(foundIndex);
                JSONArray dates = obj.optJSONArray("groups");
                dates.put(item);
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("sessionId", sessionId);
                    obj.put("sessionName", sessionName);

                    JSONArray groups = new JSONArray();
                    // Only the first item of each session is tagged with title, marking where that
                    // session starts once the buckets are flattened; later items of the session
                    // are added untagged.
                    item.put("title", sessionName);
                    groups.put(item);
                    obj.put("groups", groups);
                    newData.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Second pass flattens the buckets back into one array. Example: items A(s1), B(s2), C(s1)
        // become buckets s1=[A,C] and s2=[B], then the list A, C, B, with title set on A and B.
        JSONArray dateNewData = new JSONArray();
        for (int i=0; i<newData.length(); i++) {
            JSONArray dates = newData.optJSONObject(i).optJSONArray("groups");
            for (int j=0; j<dates.length(); j++) {
                dateNewData.put(dates.optJSONObject(j));
            }
        }
        // The adapter gets the shown date text, which carries the today label when it applies.
        adapter.setDateStr(dateTv.getText().toString());
        adapter.setData(dateNewData);
    }

    private void prevDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Steps back a fixed 86,400,000 ms (the int product fits without overflow), keeping the
        // time of day.
        c.setTimeInMillis(c.getTime().getTime() - 1000 * 60 * 60 * 24);
        date = c.getTime();
        // The label is updated before the refresh, so when showSessions later reads dateTv it
        // passes the new day to the adapter.
        dateTv.setText(formatDate());
        syncCalendar();
        // Restarts the list refresh so the screen reloads for the new date.
        listView.startRefresh();
    }

    private void syncCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
    }

    private void nextDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Same step forward; there is no upper bound, so future days can be opened.
        c.setTimeInMillis(c.getTime().getTime() + 1000 * 60 * 60 * 24);
        date = c.getTime();
        dateTv.setText(formatDate());
        syncCalendar();
        listView.startRefresh();
    }

    private void showOverview(JSONObject data) {
        if(null == data) {
            return;
        }

        try {
            // optInt yields 0 for a missing or non-numeric key, so absent counts show as 0 instead
            // of failing.
            allNumTv.setText("" + data.optInt("count"));
            yesNumTv.setText("" + data.optInt("signInCount"));
            noNumTv.setText("" + data.optInt("notSignInCount"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        TextView titleTv = (TextView)findViewById(R.id.title_tv);
        titleTv.setText(R.string.iv_check_in);
        findViewById(R.id.back_btn).setOnClickListener(this);

        menuQrcode = (ImageView) findViewById(R.id.menu_qrcode);
        menuMsg = (ImageView) findViewById(R.id.menu_msg);
        menuSearch = (ImageView) findViewById(R.id.menu_search);
        menuQrcode.setVisibility(View.VISIBLE);
        menuMsg.setVisibility(View.VISIBLE);
        menuSearch.setVisibility(View.VISIBLE);
        menuQrcode.setOnClickListener(this);
        menuMsg.setOnClickListener(this);
        menuSearch.setOnClickListener(this);

        lastBtn = (ImageView) findViewById(R.id.last_btn);
        lastBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
        lastBtn.setOnClickListener(this);
        nextBtn = (ImageView) findViewById(R.id.next_btn);
        nextBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
        nextBtn.setOnClickListener(this);
        dateTv = (TextView) findViewById(R.id.date_tv);
        // Sets the initial label from date, so initDate must run before initView.
        dateTv.setText(formatDate());

        webDetailTv = (TextView) findViewById(R.id.web_detail_tv);
        webDetailTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FEF8DD"), 4));
        webDetailTv.setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        // The loading dialog and the list's refresh state are cleared first, so error and non-JSON
        // answers also end the spinner.
        this.removeDialog(DIALOG_LOADING);
        listView.resetState();
        // Failures arrive as an Error object in data; its message is shown and no view is updated.
        if (data instanceof Error) {
            this.showErrorDialog(((Error) data).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        // Any other non-JSON result is ignored.
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Admissions_Sign_In_Overview: {
                showOverview(jsonObject);
            }
            break;
            case TaskType_Admissions_Sign_In_List: {
                JSONArray array = jsonObject.optJSONArray("data");
                showSessions(array);
                // The whole day's list comes in one response, so load-more is switched off after
                // every list load.
                listView.setRemoreable(false);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_qrcode:
                // Opens the QR scanner; its result comes back under request code 1005.
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice",true);
                startActivityForResult(intent, 1005);
                break;
            case R.id.menu_msg:
                Intent msgIntent = new Intent(this, InterViewMsgActivity.class);
                msgIntent.putExtra("isHome", true);
                this.startActivity(msgIntent);
                break;
            case R.id.menu_search:
                this.startActivity(new Intent(this, InterViewSearchActivity.class));
                break;
            case R.id.last_btn:
                prevDay();
                break;
            case R.id.next_btn:
                nextDay();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_view);

        initDate();
        initView();
        initHeader();
        initList();
        // Initial load, sent only after every view and the header exist.
        listView.startRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen returns to the foreground, so changes made on the screens it
        // opens show up; Android also calls onResume right after onCreate, so the first display
        // requests a refresh from both places.
        listView.startRefresh();
    }

    /**
     * Static forwarders that let the anonymous list listener reach the private loaders.
     */
    static void refreshOverview(InterViewActivity activity) {
        activity.loadOverview();
    }

    static void refreshList(InterViewActivity activity) {
        activity.loadList();
    }
}

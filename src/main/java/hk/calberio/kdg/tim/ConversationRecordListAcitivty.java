/*
 * Shows a searchable, paged list of conversation records loaded from the server. The list's
 * refresh and load-more callbacks set page and refreshing and then call loadRecords. loadRecords
 * sends a request with this activity as the receiver, and the result comes back through
 * onTaskResult. A refresh replaces the records, while load-more appends to them. A failed
 * load-more steps page back. Tapping a row opens ConversationRecordDetailActivity with that
 * record's JSON.
 */
package hk.calberio.kdg.tim;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天记录列表
 */
public class ConversationRecordListAcitivty extends BaseActivity {

    private int page = 1;// 列表页码
    private int pageSize = 20;// 每页条目数
    private boolean refreshing;// 是否刷新[获取最新的数据]

    private FullListView listView;
    private BaseAdapter adapter;
    /**
     * All records shown so far, merged across pages; null until the first successful response.
     */
    private JSONArray records;
    private TextView nullTv;
    private View searchHeader;
    private EditText searchEdit;
    private TextView searchBtn;
    /**
     * Search text sent with every page request; stays null until the user first searches, and may
     * be an empty string after trimming.
     */
    private String keyword;

    /**
     * Must run after initListView, because it attaches the header to listView.
     */
    private void initSearchHeader() {
        searchHeader = LayoutInflater.from(activityContext).inflate(R.layout.layout_search_im_head, null);
        searchEdit = searchHeader.findViewById(R.id.search_edit);
        searchEdit.setHint(R.string.im_search_user);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AndroidUtils.hideSoftInput(ConversationRecordListAcitivty.this);
                    keyword = searchEdit.getText().toString().trim();
                    // Starts a new refresh so results begin again from page 1 with the new
                    // keyword.
                    listView.startRefresh();
                    return true;
                }
                return false;
            }
        });

        searchBtn = searchHeader.findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 20));
        // The button repeats the keyboard search path in onSearchClick.
        searchBtn.setOnClickListener(v->onSearchClick(v));

        listView.addHeader(searchHeader);
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {


            @Override
            public void onStateChanged(int arg0) {

            }


            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                loadRecords();
            }


            @Override
            public void onLoadMore() {
                // refreshing false tells onTaskResult to append this page and to undo the page
                // increment if the request fails.
                refreshing = false;
                page++;
                loadRecords();
            }


            @Override
            public void onItemClick(AdapterView<?> arg0, View item, int arg2, long arg3) {
            }

        });

        adapter = new BaseAdapter(this) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if(convertView == null) {
                    convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_convertsation_record_list, null);
                }

                // data is the array last passed to adapter.setData, which is records.
                JSONObject item = data.optJSONObject(position);
                TextView titleTv = convertView.findViewById(R.id.title_tv);
                TextView dateTv = convertView.findViewById(R.id.date_tv);
                titleTv.setText(getString(R.string.im_chat_to_chat, item.optString("sendUserName"), item.optString("userName")));
                dateTv.setText(getString(R.string.im_chat_lasttime, item.optString("createTime")));


                // A new listener is set on every bind, so a recycled row opens the record now at
                // this position, not the one it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(activityContext, ConversationRecordDetailActivity.class);
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                    }
                });
                return convertView;
            }

        };

        listView.setAdapter(adapter);
    }

    private void onSearchClick(View v) {
        AndroidUtils.hideSoftInput(this);
        keyword = searchEdit.getText().toString().trim();
        listView.startRefresh();
    }

    private void loadRecords() {
        // Request parameters come from the current page, pageSize and keyword fields, so the
        // callbacks must set page before calling this.
        HashMap<String, Object> params = TaskParams.buildImMuserContextGroupParams(page, pageSize, keyword);
        TaskParams.getInstance(ConversationRecordListAcitivty.this).executeTask(params, ConversationRecordListAcitivty.this);
    }

    private void initView() {
        nullTv = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object o) {
        super.onTaskResult(type, o);
        // The dialog and the list's loading state are cleared before any branching, so they are
        // reset even on errors or empty results.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // Undoes onLoadMore's page++ for any non-JSON result; for example, a failed request for
        // page 3 sets page back to 2, so the next load-more asks for page 3 again.
        if (!(o instanceof JSONObject) && !refreshing) {
            page--;
        }
        if (o instanceof Error) {
            showSimpleMessage(((Error) o).getMessage());
        } else {
            JSONObject data = null;
            if (o instanceof JSONObject) {
                data = (JSONObject) o;
            }

            // Results that are neither an Error nor a JSONObject stop here without touching the
            // list.
            if (data == null) {
                return;
            }
            switch (type) {
                case TaskType_IM_Muser_Context_Group:
                    JSONArray children = data.optJSONArray("list");
                    if (refreshing) {
                        records = children;
                    } else {
                        // After a refresh, records already holds page 1, so each load-more adds
                        // its page to the end.
                        records = MiscUtils.mergeJsonArrays(records, children);
                    }

                    // Load-more stays on only when a full page arrived; for example, 20 items
                    // keeps it on, while 13 items, or no "list" key at all, turns it off.
                    if (children == null || children.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }

                    if (records == null || records.length() <= 0) {
                        nullTv.setVisibility(View.VISIBLE);
                    } else {
                        nullTv.setVisibility(View.GONE);
                    }

                    adapter.setData(records);

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_record_list);
        initView();
        initListView();
        // Runs after initListView because the header is added to listView.
        initSearchHeader();
        // Loads the first page as soon as the screen opens.
        listView.startRefresh();
    }
}

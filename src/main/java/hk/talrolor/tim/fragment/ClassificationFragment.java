/*
 * Shows a list of user categories or groups tied to one message, with a search header, and opens a
 * conversation screen for the tapped row. newInstance stores messageId, pageType, replyEndDate and
 * replyConfigJson as arguments. onCreate reads them back, builds the list, adapter and search
 * header in initView, then starts a refresh. The list's refresh callback calls refresh, which
 * sends a request with this fragment as the callback, and onTaskResult puts the returned "list"
 * array into the adapter. Every screen opened from here, search or conversation, receives the same
 * message context fields.
 */
package hk.talrolor.tim.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.tim.GroupConversationActivity;
import hk.calberio.kdg.tim.ImSearchActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassificationFragment extends BaseFragment2 {
    /**
     * openGroupConversation checks pageType only against TYPE_USER, so any other value, TYPE_GROUP
     * included, is handled as a group page.
     */
    public static final int TYPE_USER=1,TYPE_GROUP=2;
    private FullListView listView;
    private BaseAdapter adapter;
    private JSONArray groupJsonList;
    private boolean isRefresh;
    private String messageId,replyConfigJson,replyEndDate;
    /**
     * pageNum goes back to 1 on refresh; pageType is fixed for the fragment's lifetime once
     * onCreate reads it.
     */
    private int pageNum = 1, pageSize = 20,pageType;
    private View searchHeadView;
    private EditText searchEdit;
    private TextView searchBtn;
    private String keyword;
    private TextView nullTv;

    /**
     * The values go into the arguments Bundle, not fields, so they survive fragment recreation;
     * the keys must match the ones onCreate reads.
     */
    public static ClassificationFragment newInstance(String messageId,int pageType,String replyEndDate,String replyConfigJson) {
        ClassificationFragment classificationFragment = new ClassificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("messageId",messageId);
        bundle.putInt("pageType",pageType);
        bundle.putString("replyEndDate",replyEndDate);
        bundle.putString("replyConfigJson",replyConfigJson);
        classificationFragment.setArguments(bundle);
        return classificationFragment;
    }
    /**
     * Must run after listView is assigned, because the header is added to it at the end; initView
     * calls it last for that reason.
     */
    private void initSearchHead(){
        searchHeadView = LayoutInflater.from(activity).inflate(R.layout.layout_search_im_head, null);
        searchEdit = (EditText) searchHeadView.findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#ECECEC"), 20));
        // 3 is the value of EditorInfo.IME_ACTION_SEARCH, so the keyboard offers the search action
        // that the listener below checks for.
        searchEdit.setImeOptions(3);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Returning true consumes the search action even when the text is empty, so the keyboard
        // only hides; other actions return false and keep their default handling.
        searchEdit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                AndroidUtils.hideSoftInput(activity);
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    return true;
                }
                // The text is trimmed, so "  abc " searches for "abc"; the search runs in
                // ImSearchActivity instead of filtering this list.
                String keyword = searchEdit.getText().toString().trim();
                Intent intent=new Intent(activity, ImSearchActivity.class);
                intent.putExtra("keyword",keyword);
                intent.putExtra("messageId",messageId);
                intent.putExtra("replyConfigJson",replyConfigJson);
                intent.putExtra("replyEndDate",replyEndDate);
                startActivity(intent);
                return true;
            }
            return false;
        });
        searchBtn = (TextView) searchHeadView.findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 20));
        // Same steps as the keyboard search action: hide the keyboard, ignore blank text,
        // otherwise open ImSearchActivity with the trimmed keyword.
        searchBtn.setOnClickListener(v -> {
            AndroidUtils.hideSoftInput(activity);
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                return;
            }
            String keyword = searchEdit.getText().toString().trim();
            Intent intent=new Intent(activity, ImSearchActivity.class);
            intent.putExtra("keyword",keyword);
            intent.putExtra("messageId",messageId);
            intent.putExtra("replyConfigJson",replyConfigJson);
            intent.putExtra("replyEndDate",replyEndDate);
            startActivity(intent);
        });
        listView.addHeader(searchHeadView);
    }

    private void requestData() {
        // Passing this as the callback sends the response to onTaskResult, which handles the
        // TaskType_IM_Group_List case.
        HashMap<String, Object> smsMap = TaskParams.buildImGroupListParams(messageId, pageType, keyword);
        TaskParams.getInstance(activity).executeTask(smsMap, this);
    }

    /**
     * Sets page 1 and marks the request as a refresh before sending it.
     */
    private void refresh() {
        pageNum = 1;
        isRefresh = true;
        requestData();
    }

    private void loadMore() {
        pageNum++;
        isRefresh = false;
        requestData();
    }

    private void initView() {
        // rootView must already be inflated, which onCreate does before calling initView.
        nullTv=rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onStateChanged(int scrollState) {
            }

            // A pull to refresh reloads the data from page 1 through refresh.
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
            }

        });
        // The adapter is kept in a field so onTaskResult can replace its data.
        listView.setAdapter(adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when there is no recycled view; the click listener is set
                // again on every bind, so a reused row opens its current item rather than the old
                // one.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_classification_list, null);
                }
                JSONObject jsonObject=data.optJSONObject(position);
                TextView nameTv=convertView.findViewById(R.id.name_tv);
                TextView numTv=convertView.findViewById(R.id.num_tv);
                nameTv.setText(jsonObject.optString("name"));
                // memberCount is read with optString, so a number is shown as text and a missing
                // key shows an empty string.
                numTv.setText(jsonObject.optString("memberCount"));
                convertView.setOnClickListener(v->openGroupConversation(jsonObject,v));
                return convertView;
            }

            // Group pages pass groupId; user pages pass userType instead, which optInt turns into
            // 0 when the key is missing.
            private void openGroupConversation(JSONObject jsonObject, View v) {
                Intent intent=new Intent(activity, GroupConversationActivity.class);
                intent.putExtra("title",jsonObject.optString("name"));
                intent.putExtra("memberCount",jsonObject.optString("memberCount"));
                intent.putExtra("messageId",messageId);
                intent.putExtra("replyEndDate",replyEndDate);
                intent.putExtra("replyConfigJson",replyConfigJson);
                if(pageType==TYPE_USER){
                    intent.putExtra("userType",jsonObject.optInt("userType"));
                }else{
                    intent.putExtra("groupId",jsonObject.optString("groupId"));
                }
                // The qualified reference makes the call go to the fragment's startActivity from
                // inside the anonymous adapter.
                ClassificationFragment.this.startActivity(intent);
            }
        });
        initSearchHead();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object arg) {
        super.onTaskResult(type, arg);
        // The list state is reset on every callback, before any early return, so errors and
        // non-JSON results still end the list's loading state.
        listView.resetState();
        listView.setRemoreable(false);
        // On an Error only its message is shown; the adapter keeps its previous rows.
        if (arg instanceof Error) {
            showMessage(((Error) arg).getMessage());
            return;
        }

        JSONObject resulJson = null;
        if (arg instanceof JSONObject) {
            resulJson = (JSONObject) arg;
        }
        if (resulJson == null) {
            return;
        }
        switch (type) {
            case TaskType_IM_Group_List:
                // The whole array is replaced instead of appended; a missing "list" key gives
                // null, which shows the empty text the same way an empty array does.
                adapter.setData(resulJson.optJSONArray("list"));
                if(adapter.getData()==null||adapter.getData().length()==0){
                    nullTv.setVisibility(View.VISIBLE);
                }else{
                    nullTv.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_classification, null);
        // The arguments are read before initView, because the search header and row clicks forward
        // these values.
        messageId=getArguments().getString("messageId");
        pageType=getArguments().getInt("pageType");
        replyConfigJson=getArguments().getString("replyConfigJson");
        replyEndDate=getArguments().getString("replyEndDate");
        initView();
        // Called only after initView has set up the adapter, which onTaskResult fills when the
        // data arrives.
        listView.startRefresh();
    }
}

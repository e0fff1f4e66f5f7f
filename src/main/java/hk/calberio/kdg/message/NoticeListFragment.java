/*
 * Shows one category of notices, chosen by pageType, in a list with pull-to-refresh, load-more and
 * keyword search. A refresh sets refreshing and restarts at the first page, and load-more clears
 * it. loadData builds request parameters from pageType, the keyword, an optional group extra and
 * the id of the last loaded notice. onTaskResult replaces or appends notices to match. The search
 * box, search button and clear button change keyword and start a refresh, and so do onResume and
 * becoming visible. On refresh replies, the unreplied count goes to the optional
 * UnreadCountListener.
 */
package hk.calberio.kdg.message;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.MessageCell;
import hk.calberio.kdg.widget.StudentMessageCell;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListFragment extends BaseFragment2 {

    /**
     * Values stored in pageType; TYPE_ALL and any unlisted value fall into loadData's default
     * branch.
     */
    public static final int TYPE_PENDING = 0x02;
    public static final int TYPE_DONE = 0x03;
    public static final int TYPE_UNREPLIED = 0x04;
    public static final int TYPE_ALL = 0x01;
	public int pageType;
    private FullListView listView;
    private NoticeAdapter adapter;
    private JSONArray notices;
    /**
     * Set by the list's refresh and load-more callbacks; loadData and onTaskResult both read it,
     * to choose the lastId and to choose replace or merge, so it must match the request in flight.
     */
    private boolean refreshing;
    private int pageIndex = 1;
    /**
     * A page shorter than this means no further page exists; see onTaskResult.
     */
    private int pageSize = 20;
    private EditText searchEdit;
    private TextView searchButton;
    private String keyword;
    /**
     * Paging cursor: 0 for a refresh, otherwise the id of the last loaded notice.
     */
    private int lastId;
    private ImageView clearButton;
    private RelativeLayout noneLayout;
    private UnreadCountListener unreadListener;

    /**
     * pageType travels in the fragment arguments, and onCreate reads it back.
     */
    public static NoticeListFragment newInstance(int type) {
        NoticeListFragment fragment = new NoticeListFragment();
        Bundle b = new Bundle();
        b.putInt("pageType", type);
        fragment.setArguments(b);
        return fragment;
    }

    private void initList() {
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
            public void onRefresh() {
                refreshing = true;
                pageIndex = 1;
                loadData();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                pageIndex++;
                loadData();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {

            }
        });
        adapter = new NoticeAdapter(activity);
        listView.setAdapter(adapter);
    }

    private void loadData() {
        String types;
        // TYPE_PENDING sends "0,1" and TYPE_DONE sends "3", while TYPE_ALL and unknown values send
        // "2". TYPE_UNREPLIED sends an empty types string and adds params_is_unreply 1 below.
        switch (pageType) {
            case TYPE_PENDING:
                types = "0,1";
                break;
            case TYPE_DONE:
                types = "3";
                break;
            case TYPE_UNREPLIED:
                types = "";
                break;
            default:
                types = "2";
                break;
        }
        // A refresh starts from 0. Load-more takes the last item's id, e.g. a last notice with id
        // 57 gives lastId 57; with no notices loaded, the previous lastId is kept.
        if (refreshing) {
        	lastId=0;
        } else {
            JSONArray list = notices;
            if (list != null && list.length() > 0) {
                lastId = list.optJSONObject(list.length() - 1).optInt("id");
            }
        }
        String groupsId = null;
        // The group id comes from the host activity's groupsId extra only when accountState is not
        // 1; the int is turned into text, e.g. 12 becomes "12".
        if(accountState != 1){
        	groupsId = activity.getIntent().hasExtra("groupsId") ? activity.getIntent().getIntExtra("groupsId", 0) + "" : null;
        }
        HashMap<String, Object> params = UserSession.buildNoticeParams(types, groupsId, lastId);
        // keyword is null until the first search or clear, and it is sent as it stands.
        params.put("params_keyword", keyword);
        if(pageType == TYPE_UNREPLIED){
            params.put("params_is_unreply", 1);
        }
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void initSearch() {
        searchEdit.setText("");

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the box holds text.
                if (searchEdit.getText().toString().equalsIgnoreCase("")) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {

                        boolean handled = false;

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // Searching from the keyboard trims the text, while the search button
                            // below sends it untrimmed.
                            keyword = searchEdit.getText().toString().trim();
                            MiscUtils.hideKeyboard(activity);
                            listView.startRefresh();

                            handled = true;
                        }

                        return handled;
                    }

                });
    }

    private void initView() {
        noneLayout = (RelativeLayout) rootView.findViewById(R.id.layout_none);
        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        // The box gets a light grey background with corners rounded to 4.
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#F8F8F8"), 4));
        searchButton = (TextView) rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keyword = searchEdit.getText().toString();
                MiscUtils.hideKeyboard(activity);
                listView.startRefresh();
            }
        });

        clearButton = (ImageView) rootView.findViewById(R.id.clear_edit);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing empties both the box and keyword before reloading, so the next request
                // has no filter text.
                searchEdit.setText("");
                keyword = "";
                listView.startRefresh();
            }
        });
        initSearch();
    }

    public void setUnreadListener(UnreadCountListener listener) {
        unreadListener = listener;
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) {
            return;
        }
        // The loading state is reset before the error check, so the indicator stops on failures
        // too.
        listView.resetState();
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        switch (taskType) {
            case TaskType_Notice:
                if (result instanceof JSONObject) {
                    JSONObject json = (JSONObject) result;
                    JSONArray items = json.optJSONArray("list");
                    // The unreplied count is reported only with first-page replies, not with
                    // load-more pages.
                    if (refreshing) {
                        if (unreadListener != null) {
                            unreadListener.onUnreadCountChanged(pageType,
                                    json.optInt("unReplyNum"));
                        }
                        notices = items;
                    } else {
                        notices = MiscUtils.mergeJsonArrays(notices, items);
                    }
                    // A page shorter than pageSize turns load-more off. A full page of exactly 20
                    // keeps it on, even if the next request returns nothing.
                    if (items == null || items.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    adapter.setData(notices);
                    if (notices == null || notices.length() <= 0) {
                        noneLayout.setVisibility(View.VISIBLE);
                    } else {
                        noneLayout.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_notice_new_child, null);
        // The type must be read before initView and initList; getArguments() holds it only for
        // instances made by newInstance.
        pageType = getArguments().getInt("pageType");
        initView();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the first page; listView is null only before onCreate has run.
        if (listView != null) {
            listView.startRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming the visible page also triggers a refresh, so switching tabs reloads the list.
        if (isVisibleToUser) {
            if (listView != null) {
                listView.startRefresh();
            }
        }
    }

    /**
     * Builds cells by user type: type 1 gets TeacherMsgCell, others get StudentMessageCell, both
     * from the same row layout.
     */
    private class NoticeAdapter extends BaseAdapter {

        public NoticeAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.length();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (UserSession.getInstance(activity)
                        .getUserType() == 1) {
                    convertView = new TeacherMsgCell(activity, null,
                            NoticeListFragment.this,
                            R.layout.listcell_msg_type1, null).getItemView();
                } else {
                        convertView = new StudentMessageCell(activity, null,
                                NoticeListFragment.this,
                                R.layout.listcell_msg_type1, null).getItemView();
                }
            }
            // The cell object is read back from the view's tag and binds the row together with the
            // item before it, or null for the first row.
            MessageCell cell = (MessageCell) convertView.getTag();
            cell.bindData(data.optJSONObject(position),
                    position > 0 ? data.optJSONObject(position - 1) : null,
                    position, true, true);
            return convertView;
        }

    }

    /**
     * Receives the page type and the unReplyNum value from each refresh reply.
     */
    public interface UnreadCountListener {
        public void onUnreadCountChanged(int type, int count);
    }
}

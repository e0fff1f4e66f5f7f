/*
 * Lists campaigns fetched through UserSession, under a header that holds a banner scaled to the
 * screen width and a search box shown only to teachers. showLoadingDeferred builds the request
 * from a class id (teachers) or the user's own id (others), plus the current keyword. onTaskResult
 * stores the returned "list" array in listData, which the adapter reads for every row. A load runs
 * on create, on pull-to-refresh and on the keyboard's search action. Tapping a row opens
 * CampaignDetailActivity with that item's JSON.
 */
package hk.calberio.kdg.campaign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignListActivity extends BaseActivity {

    private FullListView listView;
    private BaseListAdapter adapter;
    private View headerView;
    private EditText searchEdit;
    private RelativeLayout searchBg;
    /**
     * classId is rewritten before every request. keyword stays empty until a search is submitted
     * and is then kept, so later refreshes reuse it.
     */
    private String classId = "", keyword = "";
    /**
     * Null until the first successful result, then replaced by each new result; getView and
     * onItemClick read it directly.
     */
    private JSONArray listData;

    private void initHeader() {
        headerView = View.inflate(this, R.layout.item_head_campaign_list, null);
        View topBg = headerView.findViewById(R.id.top_bg);
        LinearLayout.LayoutParams paramTop = (LinearLayout.LayoutParams) topBg.getLayoutParams();
        // keep the header image at a 375:184 ratio of the screen width
        paramTop.height = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 184 / 375;
        // With integer maths, a 1080-pixel-wide screen gives 1080*184/375 = 529 pixels (529.92
        // truncated).
        topBg.setLayoutParams(paramTop);
        searchEdit = (EditText) headerView.findViewById(R.id.et_search);
        searchBg = (RelativeLayout) headerView.findViewById(R.id.rl_bg_search);
        // user type 1 is a teacher
        if (UserSession.getInstance(this).getUserType() == 1) {
            headerView.findViewById(R.id.rl_search).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.rl_search).setVisibility(View.GONE);
        }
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
                // Any non-blank text hides the overlay and makes the field focusable. Clearing the
                // field, or leaving only spaces, brings the overlay back and turns focus off, so
                // the overlay becomes the tap target again.
                if (s.toString().trim().length() > 0) {
                    searchBg.setVisibility(View.GONE);
                    setSearchFocusable(true);
                } else {
                    searchBg.setVisibility(View.VISIBLE);
                    setSearchFocusable(false);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the search action stores the trimmed keyword and reloads. The method
                // returns true for every action, so all of them count as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString().trim();
                    showLoadingDeferred();
                    toggleKeyboard(false);
                }
                return true;
            }
        });
        // Tapping the overlay is the way into an empty search box: it hides itself, allows focus
        // and raises the keyboard.
        searchBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBg.setVisibility(View.GONE);
                setSearchFocusable(true);
                toggleKeyboard(true);
            }
        });
    }

    private void initList() {
        initHeader();
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                showLoadingDeferred();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CampaignListActivity.this, CampaignDetailActivity.class);
                // position 0 is the list header
                intent.putExtra("jsonObjectData", listData.optJSONObject(position - 1).toString());
                // The activity_id extra is added only for teachers; the detail screen passes it to
                // its member pages.
                if (UserSession.getInstance(CampaignListActivity.this).getUserType() == 1) {
                    intent.putExtra("activity_id", listData.optJSONObject(position - 1).optString("id"));
                }
                startActivity(intent);
            }

        });
        adapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return listData == null ? 0 : listData.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each branch below sets text and visibility on every call
                // rather than relying on what the row held before.
                if (convertView == null) {
                    convertView = View.inflate(CampaignListActivity.this, R.layout.item_campaign_list, null);
                }
                JSONObject itemData = listData.optJSONObject(position);
                ((TextView) convertView.findViewById(R.id.tv_camp_name)).setText(itemData.optString("name"));
                ((TextView) convertView.findViewById(R.id.tv_camp_num)).setText(itemData.optString("student_count"));
                // The date line shows only when both start_date and end_date are non-empty.
                // Otherwise it is made INVISIBLE, which keeps its layout space.
                if (!TextUtils.isEmpty(itemData.optString("start_date")) && !TextUtils.isEmpty(itemData.optString("end_date"))) {
                    ((TextView) convertView.findViewById(R.id.tv_camp_date)).setText(String.format(getString(R.string.campaignlist_start_end_date), itemData.optString("start_date"), itemData.optString("end_date")));
                    convertView.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
                }
                TextView state = (TextView) convertView.findViewById(R.id.tv_camp_status);
                // optInt returns 0 for a missing or unparsable state, so such an item shows as
                // ongoing; any non-zero state shows as ended.
                if (itemData.optInt("state") == 0) {
                    state.setText(getString(R.string.camp_Ongoing));
                    state.setBackgroundResource(R.drawable.shape_bg_rect_blue);
                    state.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    state.setText(getString(R.string.camp_ended));
                    state.setBackgroundResource(R.drawable.shape_bg_rect_grey);
                    state.setTextColor(Color.parseColor("#A0A0A0"));
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        // The header goes in as list position 0, which is why onItemClick subtracts one.
        listView.addHeader(headerView);
        // First load, which runs as soon as the list is built.
        showLoadingDeferred();
    }

    private void initNavBar() {
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
        // An empty or missing "title" extra falls back to the default title string.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
        } else {
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
        }
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both focus flags are switched together so the field cannot take focus by touch while its
     * overlay is showing. Focus is requested only when enabling. The null check guards calls made
     * before initHeader.
     */
    private void setSearchFocusable(boolean isFocusable) {
        if (searchEdit != null) {
            searchEdit.setFocusable(isFocusable);
            searchEdit.setFocusableInTouchMode(isFocusable);
            if (isFocusable) {
                searchEdit.requestFocus();
            }
        }
    }

    private void initView() {
        initNavBar();
        initList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_list);
        initView();
    }

    public void toggleKeyboard(boolean show) {
        if (searchEdit != null) {
            if (show) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, 0);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding uses the decor view's window token rather than the search field, so the
                // keyboard closes whichever view holds focus.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void showLoadingDeferred() {
        // Puts the list into its refreshing state; onTaskResult calls resetState to end it.
        listView.startRefresh();
        // Teachers query by class id taken from the intent; everyone else sends their own user id
        // under "user_id".
        String param_name = "class_id";
        // teachers query by class, everyone else by their own user id
        if (UserSession.getInstance(this).getUserType() == 1) {
            classId = getIntent().getStringExtra("class_id");
        } else {
            classId = UserSession.getInstance(this).getUserId();
            param_name = "user_id";
        }
        // This activity is passed to executeTask, and onTaskResult below handles the
        // TaskType_CompaignList result.
        UserSession.getInstance(this).executeTask(UserSession.buildCompaignListParams(classId, keyword, param_name), this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object object) {
        super.onTaskResult(task, object);
        // The refresh state and loading dialog are cleared before any checks, so an error also
        // ends the spinner.
        listView.resetState();
        removeDialog(DIALOG_LOADING);
        // On an error the message is shown and listData keeps its previous rows.
        if (object instanceof Error) {
            showSimpleMessage(((Error) object).getMessage());
            return;
        }
        JSONObject result = null;
        // Any result that is neither an Error nor a JSONObject leaves result null, so the list is
        // left unchanged.
        if (object instanceof JSONObject) {
            result = (JSONObject) object;
        }
        switch (task) {

            case TaskType_CompaignList:
                if (result != null) {
                    listData = result.optJSONArray("list");
                    // A missing or empty "list" installs a centred placeholder text and shows it.
                    // listData may then be null, which getCount reports as zero rows.
                    if (listData == null || listData.length() == 0) {
                        TextView noneTextView = new TextView(this);
                        noneTextView.setText(getString(R.string.isempty_activity_tip));
                        noneTextView.setGravity(Gravity.CENTER);
                        noneTextView.setLineSpacing(10, 1.0F);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                        noneTextView.setPadding(75, 328, 75, 0);
                        noneTextView.setLayoutParams(param);
                        listView.setNoneView(noneTextView);
                        listView.getNoneView().setVisibility(View.VISIBLE);
                    }
                    // The list is redrawn from the new listData, whether it is empty or not.
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }

    }

}

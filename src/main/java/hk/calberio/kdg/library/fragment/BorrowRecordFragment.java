/*
 * Lists the current user's library records in a paged list, with a stats header and two filter
 * pickers. buildCategories makes a fixed tree of four record kinds, each with three sub-filters.
 * The parent picker sets parentType, which chooses the loader, and the child picker sets
 * childType, which is sent as the filter. Every request goes through TaskParams.execute with this
 * fragment as the callback. onTaskResult either fills the header counts or replaces or appends a
 * page of records, depending on refreshing.
 */
package hk.calberio.kdg.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.BookListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowRecordFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView borrowingTv;
    private TextView reserveTv;
    private TextView expiredTv;
    private TextView borrowableTv;
    private TextView reserveReadyTv;
    private TextView lostTv;
    private LinearLayout filterLayout;

    private TextView parentTagTv;
    /**
     * Sub-filters of the chosen parent category. They are swapped when the parent changes and are
     * indexed by the child picker.
     */
    private JSONArray childTags;
    private TextView childTagTv;

    /**
     * Filled once by buildCategories. Each entry has a name, a type from 0 to 3 and a childs
     * array.
     */
    private JSONArray parentCategories;

    private FullListView listView;
    private View headView;
    private BookListAdapter adapter;

    /**
     * All records loaded so far across pages. A refresh replaces them and a load-more extends
     * them.
     */
    private JSONArray records;
    /**
     * Starts at 1 and is reset to 1 on every refresh.
     */
    int pageNum = 1;
    /**
     * Also the test for more pages: only a reply with exactly this many records keeps load-more
     * enabled.
     */
    int pageSize = 10;
    /**
     * True when the last list request came from a refresh. onTaskResult uses it to replace rather
     * than append, and to decide whether to roll back pageNum.
     */
    boolean refreshing;

    /**
     * Chooses the loader in the list listener: 0 borrow, 1 reserve, 2 renew, 3 lost. It starts at
     * 0, matching the first parent label shown.
     */
    private int parentType;
    /**
     * The sub-filter 0, 1 or 2 passed to each page request. It starts at 0, matching the first
     * child label shown.
     */
    private int childType;

    /**
     * The current user's id from the session, set in onCreate. Sent with every request and passed
     * to the scanner screen.
     */
    private String userId = "";

    /**
     * Each parent's type equals its index in parentCategories, and each child's type equals its
     * index in its childs array. A picker index and the type it yields are therefore the same
     * number, e.g. index 3 is the lost record kind with type 3.
     */
    private void buildCategories() {
        try {
            parentCategories = new JSONArray();

            //borrow record
            JSONObject borrowAll = new JSONObject();
            borrowAll.put("name", getString(R.string.lib_all));
            borrowAll.put("type", 0);

            JSONObject borrowing = new JSONObject();
            borrowing.put("name", getString(R.string.lib_borrow_ing));
            borrowing.put("type", 1);

            JSONObject otherBorrow = new JSONObject();
            otherBorrow.put("name", getString(R.string.lib_other_record));
            otherBorrow.put("type", 2);

            JSONArray borrowChilds = new JSONArray();
            borrowChilds.put(borrowAll);
            borrowChilds.put(borrowing);
            borrowChilds.put(otherBorrow);

            JSONObject borrowRecord = new JSONObject();
            borrowRecord.put("name", getString(R.string.lib_borrow_record));
            borrowRecord.put("type", 0);
            borrowRecord.put("childs", borrowChilds);

            //reserve record
            JSONObject reserveAll = new JSONObject();
            reserveAll.put("name", getString(R.string.lib_all));
            reserveAll.put("type", 0);

            JSONObject reserving = new JSONObject();
            reserving.put("name", getString(R.string.lib_reserve_ing));
            reserving.put("type", 1);

            JSONObject otherReserve = new JSONObject();
            otherReserve.put("name", getString(R.string.lib_other_record));
            otherReserve.put("type", 2);

            JSONArray reserveChilds = new JSONArray();
            reserveChilds.put(reserveAll);
            reserveChilds.put(reserving);
            reserveChilds.put(otherReserve);

            JSONObject reserveRecord = new JSONObject();
            reserveRecord.put("name", getString(R.string.lib_reserve_record));
            reserveRecord.put("type", 1);
            reserveRecord.put("childs", reserveChilds);

            // renew record
            JSONObject renewAll = new JSONObject();
            renewAll.put("name", getString(R.string.lib_all));
            renewAll.put("type", 0);

            JSONObject renewing = new JSONObject();
            renewing.put("name", getString(R.string.lib_apply_ing));
            renewing.put("type", 1);

            JSONObject renewRecord = new JSONObject();
            renewRecord.put("name", getString(R.string.lib_apply_result));
            renewRecord.put("type", 2);

            JSONArray renewChilds = new JSONArray();
            renewChilds.put(renewAll);
            renewChilds.put(renewing);
            renewChilds.put(renewRecord);

            JSONObject renewjo = new JSONObject();
            renewjo.put("name", getString(R.string.lib_renew_record));
            renewjo.put("type", 2);
            renewjo.put("childs", renewChilds);

            //lost record
            JSONObject lostAll = new JSONObject();
            lostAll.put("name", getString(R.string.lib_all));
            lostAll.put("type", 0);

            JSONObject losting = new JSONObject();
            losting.put("name", getString(R.string.lib_lost_ing));
            losting.put("type", 1);

            JSONObject processRecord = new JSONObject();
            processRecord.put("name", getString(R.string.lib_process_record));
            processRecord.put("type", 2);

            JSONArray lostChilds = new JSONArray();
            lostChilds.put(lostAll);
            lostChilds.put(losting);
            lostChilds.put(processRecord);

            JSONObject lostRecord = new JSONObject();
            lostRecord.put("name", getString(R.string.lib_lost_record));
            lostRecord.put("type", 3);
            lostRecord.put("childs", lostChilds);

            parentCategories.put(borrowRecord);
            parentCategories.put(reserveRecord);
            parentCategories.put(renewjo);
            parentCategories.put(lostRecord);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after initListView, because the header is added to listView. It must also run after
     * buildCategories, because the first parent and its first child label the two filter views.
     */
    private void initHeadView() {
        headView = View.inflate(activity, R.layout.layout_lib_borrow_record_head, null);
        headView.findViewById(R.id.bottom_layout).setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#F5FCE8"), 8));
        headView.findViewById(R.id.borrowing_layout).setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.reserve_layout).setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8));
        headView.findViewById(R.id.expired_layout).setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8));

        borrowingTv = (TextView) headView.findViewById(R.id.borrowing_tv);
        reserveTv = (TextView) headView.findViewById(R.id.reserve_tv);
        expiredTv = (TextView) headView.findViewById(R.id.expired_tv);
        borrowableTv = (TextView) headView.findViewById(R.id.borrowable_tv);
        reserveReadyTv = (TextView) headView.findViewById(R.id.reserve_ready_tv);
        lostTv = (TextView) headView.findViewById(R.id.lost_tv);
        filterLayout = (LinearLayout) headView.findViewById(R.id.filter_layout);
        parentTagTv = (TextView) headView.findViewById(R.id.parent_tag_tv);
        parentTagTv.setOnClickListener(this);
        childTagTv = (TextView) headView.findViewById(R.id.child_tag_tv);
        childTagTv.setOnClickListener(this);

        // The starting labels match the defaults parentType 0 and childType 0.
        parentTagTv.setText(parentCategories.optJSONObject(0).optString("name"));
        childTags = parentCategories.optJSONObject(0).optJSONArray("childs");
        childTagTv.setText(childTags.optJSONObject(0).optString("name"));

        listView.addHeader(headView);
    }

    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
            }

            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 and also reloads the header stats. A parentType
                // outside 0 to 3 sends no list request.
                pageNum = 1;
                refreshing = true;

                loadStats();
                switch (parentType) {
                    case 0:
                        loadBorrowRecords();
                        break;
                    case 1:
                        loadReserveRecords();
                        break;
                    case 2:
                        loadRenewRecords();
                        break;
                    case 3:
                        loadLostRecords();
                        break;
                }
            }

            @Override
            public void onLoadMore() {
                // The page advances before the request. If that request fails, onTaskResult steps
                // pageNum back so the next try asks for the same page. Stats are not reloaded
                // here.
                pageNum++;
                refreshing = false;

                switch (parentType) {
                    case 0:
                        loadBorrowRecords();
                        break;
                    case 1:
                        loadReserveRecords();
                        break;
                    case 2:
                        loadRenewRecords();
                        break;
                    case 3:
                        loadLostRecords();
                        break;
                }
            }

            @Override
            public void onStateChanged(int state) {
            }
        });

        adapter = new BookListAdapter(activity);
        listView.setAdapter(adapter);
    }

    private void loadStats() {
        // The reply comes back to onTaskResult as TaskType_Library_My_Stats and fills the header
        // counts.
        HashMap<String, Object> parames = TaskParams.buildLibraryMyStatsParams(userId);
        TaskParams.getInstance(activity).execute(parames, this);
    }

    private void showChildPicker() {
        com.bigkoo.pickerview.view.OptionsPickerView childPicker = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {

            // options1 is an index into childTags, in the same order the labels were added below.
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject jsonObject = childTags.optJSONObject(options1);
                childTagTv.setText(jsonObject.optString("name"));
                // parentType is kept, so only the sub-filter changes before the list is asked to
                // refresh.
                childType = jsonObject.optInt("type");
                listView.startRefresh();
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        // Labels are added in childTags order so the picked index maps back to the same entry.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < childTags.length(); i++) {
            list.add(childTags.optJSONObject(i).optString("name"));
        }
        childPicker.setPicker(list);
        childPicker.show();
    }

    private void showParentPicker() {
        com.bigkoo.pickerview.view.OptionsPickerView parentPicker = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject jsonObject = parentCategories.optJSONObject(options1);
                parentTagTv.setText(jsonObject.optString("name"));
                // Switching parent swaps in that parent's childs and resets the child filter to
                // its first entry, type 0. Picking the lost record kind, for example, shows its
                // "all" label and requests with childType 0.
                parentType = jsonObject.optInt("type");
                childTags = jsonObject.optJSONArray("childs");
                childType = 0;
                childTagTv.setText(childTags.optJSONObject(0).optString("name"));
                listView.startRefresh();
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        // Names are added in parentCategories order, so options1 in the listener above maps back
        // to the same entry.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < parentCategories.length(); i++) {
            list.add(parentCategories.optJSONObject(i).optString("name"));
        }
        parentPicker.setPicker(list);
        parentPicker.show();
    }

    private void initView() {
        // The list must exist before the header, since initHeadView adds itself to listView.
        initListView();
        initHeadView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_borrow_record, null);
        // Read before the views are built, so the first refresh below already carries the user id.
        userId = TaskParams.getInstance(activity).getUserId();
        buildCategories();
        initView();
        // Starts the first load as soon as the views exist.
        listView.startRefresh();
    }

    /**
     * The four loaders differ only in the params builder. Each sends userId, childType, pageNum
     * and pageSize and leaves the reply to onTaskResult.
     */
    public void loadBorrowRecords() {
        HashMap<String, Object> parames = TaskParams.buildBorrowPageParams(userId, childType, pageNum, pageSize);
        TaskParams.getInstance(activity).execute(parames, this);
    }

    public void loadLostRecords() {
        HashMap<String, Object> parames = TaskParams.buildLostPageParams(userId, childType, pageNum, pageSize);
        TaskParams.getInstance(activity).execute(parames, this);
    }

    public void loadRenewRecords() {
        HashMap<String, Object> parames = TaskParams.buildRenewPageParams(userId, childType, pageNum, pageSize);
        TaskParams.getInstance(activity).execute(parames, this);
    }

    public void loadReserveRecords() {
        HashMap<String, Object> parames = TaskParams.buildReservePageParams(userId, childType, pageNum, pageSize);
        TaskParams.getInstance(activity).execute(parames, this);
    }

    public void updateStats(JSONObject jo) {
        // Counts are taken as strings from the stats reply; a missing key blanks its field.
        borrowingTv.setText(jo.optString("borrowNum"));
        reserveTv.setText(jo.optString("reserveNum"));
        expiredTv.setText(jo.optString("overdueNum"));
        borrowableTv.setText(jo.optString("borrowableNum"));
        reserveReadyTv.setText(jo.optString("preparationNum"));
        lostTv.setText(jo.optString("lostNum"));
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Every reply, success or failure, first clears the loading dialog and the list's refresh
        // or load-more state.
        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();

        // Only a failed load-more is rolled back. If a load-more raised pageNum to 3 and the reply
        // is not JSON, pageNum returns to 2 and the next load-more asks for page 3 again. Stats
        // replies and refreshes, where pageNum is already 1, are left alone.
        if (!(result instanceof JSONObject) && taskType != ApiTask.TaskType.TaskType_Library_My_Stats && !refreshing)
            pageNum--;
        // An Error is shown as a message after the rollback. Any other non-JSON result is dropped
        // without a message.
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject jo = null;
        if (result instanceof JSONObject) {
            jo = (JSONObject) result;
        }

        if (jo == null) {
            return;
        }

        switch (taskType) {
            //请求借阅记录
            case TaskType_Library_Page_Borrow:
                //请求预约记录
            case TaskType_Library_Page_Reserve:
                //请求续借记录
            case TaskType_Library_Page_Renew:
                //请求挂失记录
            case TaskType_Library_Page_Lost:
                // The adapter's list type follows the reply's task type, not parentType: 0 borrow,
                // 1 reserve, 2 renew, 3 lost.
                switch (taskType) {
                    case TaskType_Library_Page_Borrow:
                        adapter.setListType(0);
                        break;
                    case TaskType_Library_Page_Reserve:
                        adapter.setListType(1);
                        break;
                    case TaskType_Library_Page_Renew:
                        adapter.setListType(2);
                        break;
                    case TaskType_Library_Page_Lost:
                        adapter.setListType(3);
                        break;
                }
                JSONArray array = jo.optJSONArray("records");
                // A refresh replaces the list with this page. A load-more appends this page to the
                // earlier ones through MiscUtils.concatArrays.
                if (refreshing)
                    records = array;
                else
                    records = MiscUtils.concatArrays(records, array);
                // With pageSize 10, a page of 10 allows another load-more. A page of 7, or a
                // missing records array, ends paging.
                if (array != null && array.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }

                // The adapter always gets the full accumulated list, not just the new page.
                adapter.setData(records);
                break;
            //请求统计数据
            case TaskType_Library_My_Stats:
                updateStats(jo);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The borrow and return scan entries share one branch and send identical extras: the
        // QR-books flag and the user id.
        switch (v.getId()) {
            //借阅扫码
            case R.id.book_borrow_layout:
                //归还扫码
            case R.id.book_return_layout:
                Intent intent = new Intent(activity, MipcaActivityCapture.class);
                intent.putExtra("getIsQrBooks", true);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            //选择父类型
            case R.id.parent_tag_tv:
                showParentPicker();
                break;
            //选择子类型
            case R.id.child_tag_tv:
                showChildPicker();
                break;
        }
    }
}

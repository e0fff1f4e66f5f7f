/*
 * Shows the logged-in library user's stats in a list header, with paged records of one of four
 * kinds below it. onResume reads the login id and then either shows the logged-out state or shows
 * the header and starts a list refresh. The list listener sends the stats request and one record
 * request, and onTaskResult handles each reply according to its task type. The two pickers set
 * parentType (record kind 0-3) and childType (sub-status 0-2), which the request methods read.
 * pageNo, pageSize and refreshing are shared between the requests and the reply handling.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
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

/**
 * Shows a library user's stats and paged borrow, reserve, renew or lost records, filtered by two
 * pickers. Login state comes only from LibraryConstants.loginUserId. Borrowing and returning both
 * go through the scanner screen.
 */
public class BorrowManageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Inflated once in initHeadView and added to listView as a header, so it scrolls with the
     * records. The fields from userImg to childTagTv are found inside it.
     */
    private View headView;
    private ImageView userImg;
    private TextView nameTv;
    private TextView borrowCountTv;
    private TextView overdueTv;
    private TextView reserveTv;
    private LinearLayout bookBorrowLayout;
    private LinearLayout bookReturnLayout;
    private RelativeLayout userLayout;
    private RelativeLayout nullLayout;
    private LinearLayout scanLayout;
    private LinearLayout filterLayout;
    /**
     * Rows shown so far. A refresh replaces it with the first page, and each later page is merged
     * onto it.
     */
    private JSONArray bookList;
    private BookListAdapter bookAdapter;
    private String userId;
    private FullListView listView;
    /**
     * Four parent tags built by buildFilterData. Each has a name, a type 0-3 and a childs array of
     * three sub-tags typed 0-2.
     */
    private JSONArray parentTags;
    /**
     * The childs array of the selected parent tag. showChildPicker lists it, so it is swapped
     * whenever the parent changes.
     */
    private JSONArray childTags;
    private TextView parentTagTv;
    private TextView childTagTv;
    /**
     * Type of the selected parent tag. The list listener switches on it: 0 borrow, 1 reserve, 2
     * renew, 3 lost request methods.
     */
    private int parentType;
    /**
     * Type of the selected child tag, 0-2. It is passed to every record request builder and reset
     * to 0 when the parent changes.
     */
    private int childType;
    private TextView loginText;
    /**
     * Set from loginUserId by refreshLoginState. While it is false, the list callbacks only reset
     * the list and send no request.
     */
    private boolean loggedIn = false;
    /**
     * True when the last list action was a refresh. onTaskResult uses it to replace rows instead
     * of merging them, and to skip undoing pageNo.
     */
    boolean refreshing;
    /**
     * Page to request, starting at 1. Load more raises it before its request, and a failed load
     * more lowers it again.
     */
    int pageNo = 1;
    /**
     * Rows asked for per page. A reply with exactly this many rows is taken to mean more pages may
     * follow.
     */
    int pageSize = 10;

    /**
     * Builds the fixed filter tree from string resources. Each tag's type matches the case numbers
     * in the list listener and in onTaskResult's setListType, so changing a type means changing
     * those switches too.
     */
    private void buildFilterData() {
        try {
            this.parentTags = new JSONArray();
            JSONObject borrowSub0 = new JSONObject();
            borrowSub0.put("name", this.getString(R.string.lib_all));
            borrowSub0.put("type", 0);
            JSONObject borrowSub1 = new JSONObject();
            borrowSub1.put("name", this.getString(R.string.lib_borrow_ing));
            borrowSub1.put("type", 1);
            JSONObject borrowSub2 = new JSONObject();
            borrowSub2.put("name", this.getString(R.string.lib_other_record));
            borrowSub2.put("type", 2);
            JSONArray borrowChilds = new JSONArray();
            borrowChilds.put(borrowSub0);
            borrowChilds.put(borrowSub1);
            borrowChilds.put(borrowSub2);
            JSONObject borrowTag = new JSONObject();
            borrowTag.put("name", this.getString(R.string.lib_borrow_record));
            borrowTag.put("type", 0);
            borrowTag.put("childs", borrowChilds);

            JSONObject reserveSub0 = new JSONObject();
            reserveSub0.put("name", this.getString(R.string.lib_all));
            reserveSub0.put("type", 0);
            JSONObject reserveSub1 = new JSONObject();
            reserveSub1.put("name", this.getString(R.string.lib_reserve_ing));
            reserveSub1.put("type", 1);
            JSONObject reserveSub2 = new JSONObject();
            reserveSub2.put("name", this.getString(R.string.lib_other_record));
            reserveSub2.put("type", 2);
            JSONArray reserveChilds = new JSONArray();
            reserveChilds.put(reserveSub0);
            reserveChilds.put(reserveSub1);
            reserveChilds.put(reserveSub2);
            JSONObject reserveTag = new JSONObject();
            reserveTag.put("name", this.getString(R.string.lib_reserve_record));
            reserveTag.put("type", 1);
            reserveTag.put("childs", reserveChilds);

            JSONObject renewSub0 = new JSONObject();
            renewSub0.put("name", this.getString(R.string.lib_all));
            renewSub0.put("type", 0);
            JSONObject renewSub1 = new JSONObject();
            renewSub1.put("name", this.getString(R.string.lib_apply_ing));
            renewSub1.put("type", 1);
            JSONObject renewSub2 = new JSONObject();
            renewSub2.put("name", this.getString(R.string.lib_apply_result));
            renewSub2.put("type", 2);
            JSONArray renewChilds = new JSONArray();
            renewChilds.put(renewSub0);
            renewChilds.put(renewSub1);
            renewChilds.put(renewSub2);
            JSONObject renewTag = new JSONObject();
            renewTag.put("name", this.getString(R.string.lib_renew_record));
            renewTag.put("type", 2);
            renewTag.put("childs", renewChilds);

            JSONObject lostChild0 = new JSONObject();
            lostChild0.put("name", this.getString(R.string.lib_all));
            lostChild0.put("type", 0);
            JSONObject lostChild1 = new JSONObject();
            lostChild1.put("name", this.getString(R.string.lib_lost_ing));
            lostChild1.put("type", 1);
            JSONObject lostChild2 = new JSONObject();
            lostChild2.put("name", this.getString(R.string.lib_process_record));
            lostChild2.put("type", 2);
            JSONArray lostChilds = new JSONArray();
            lostChilds.put(lostChild0);
            lostChilds.put(lostChild1);
            lostChilds.put(lostChild2);
            JSONObject lostTag = new JSONObject();
            lostTag.put("name", this.getString(R.string.lib_lost_record));
            lostTag.put("type", 3);
            lostTag.put("childs", lostChilds);


            // Picker index equals the position in this array. For example, index 2 picks renewTag,
            // whose type 2 makes the listener call requestRenewRecords.
            this.parentTags.put(borrowTag);
            this.parentTags.put(reserveTag);
            this.parentTags.put(renewTag);
            this.parentTags.put(lostTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs parentTags already built and listView already found, because it reads the first parent
     * tag and calls listView.addHeader. Run earlier, either call meets a null field.
     */
    private void initHeadView() {
        headView = View.inflate(activityContext, R.layout.layout_lib_borrow_manage_head, null);
        View headBottomView = headView.findViewById(R.id.bottom_layout);
        headBottomView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F5FCE8"), 8));
        this.userImg = headView.findViewById(R.id.user_img);
        this.nameTv = headView.findViewById(R.id.name_tv);
        this.borrowCountTv = headView.findViewById(R.id.borrow_count_tv);
        this.overdueTv = headView.findViewById(R.id.overdue_tv);
        this.reserveTv = headView.findViewById(R.id.reserve_tv);
        this.bookBorrowLayout = headView.findViewById(R.id.book_borrow_layout);
        this.bookReturnLayout = headView.findViewById(R.id.book_return_layout);
        this.bookBorrowLayout.setOnClickListener(this);
        this.bookReturnLayout.setOnClickListener(this);
        this.bookBorrowLayout.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,
                8, Color.parseColor("#F5FCE8"), Color.parseColor("#EDEDED"), 2));
        this.bookReturnLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E9ECEF"), 8));
        this.userLayout = headView.findViewById(R.id.user_layout);
        this.nullLayout = headView.findViewById(R.id.null_layout);
        this.scanLayout = headView.findViewById(R.id.scan_layout);
        this.filterLayout = headView.findViewById(R.id.filter_layout);
        this.parentTagTv = headView.findViewById(R.id.parent_tag_tv);
        this.parentTagTv.setOnClickListener(this);
        this.childTagTv = headView.findViewById(R.id.child_tag_tv);
        this.childTagTv.setOnClickListener(this);
        // The labels start at the first parent tag and its first child, which matches the field
        // defaults parentType 0 and childType 0.
        this.parentTagTv.setText(this.parentTags.optJSONObject(0).optString("name"));
        this.childTags = this.parentTags.optJSONObject(0).optJSONArray("childs");
        this.childTagTv.setText(this.childTags.optJSONObject(0).optString("name"));
        this.listView.addHeader(this.headView);
    }

    /**
     * Finds the list and gives it an empty adapter. Every record request is sent from the listener
     * set here.
     */
    private void initListView() {
        this.listView = this.findViewById(R.id.listView);
        this.listView.setScrollbarFadingEnabled(false);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setReadmoreText(this.getString(R.string.refresh_more));
        this.listView.setReadmoreResource(R.drawable.refresh_animation_list);
        this.listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 and requests the stats as well as the first page of
                // the selected kind, so one refresh brings two replies.
                pageNo = 1;
                refreshing = true;
                // Without a login there is no userId to send, so the list state is reset and
                // nothing is requested.
                if (!loggedIn) {
                    listView.resetState();
                    return;
                }
                BorrowManageActivity.this.requestUserInfo();
                switch (parentType) {
                    case 0:
                        BorrowManageActivity.this.requestBorrowRecords();
                        break;
                    case 1:
                        BorrowManageActivity.this.requestReserveRecords();
                        break;
                    case 2:
                        BorrowManageActivity.this.requestRenewRecords();
                        break;
                    case 3:
                        BorrowManageActivity.this.requestLostRecords();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoadMore() {
                pageNo++;
                refreshing = false;
                if (!loggedIn) {
                    listView.resetState();
                    return;
                }
                // Load more does not request the stats again; only the next page of the current
                // kind is fetched.
                switch (parentType) {
                    case 0:
                        BorrowManageActivity.this.requestBorrowRecords();
                        break;
                    case 1:
                        BorrowManageActivity.this.requestReserveRecords();
                        break;
                    case 2:
                        BorrowManageActivity.this.requestRenewRecords();
                        break;
                    case 3:
                        BorrowManageActivity.this.requestLostRecords();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // onTaskResult fills this adapter and sets its list type on each record reply.
        this.bookAdapter = new BookListAdapter(activityContext);
        this.listView.setAdapter(this.bookAdapter);
    }

    /**
     * Logged in means loginUserId is neither null nor empty. userId is re-read on each call, so a
     * value set while another screen was open is picked up on resume.
     */
    private void refreshLoginState() {
        this.userId = LibraryConstants.loginUserId;
        this.loggedIn = !TextUtils.isEmpty(userId);
    }

    private void requestUserInfo() {
        // Uses the userId read by the last refreshLoginState call.
        HashMap<String, Object> params = TaskParams.buildLibraryMyStatsParams(userId);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Hides the header's user, scan and filter parts and shows the empty-state layout. It also
     * switches the button to the login label and gives the adapter null data.
     */
    private void showLoggedOut() {
        loginText.setText(R.string.lib_login);
        bookAdapter.setData(null);
        userLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        nullLayout.setVisibility(View.VISIBLE);
    }

    /**
     * initListView must run before initHeadView, because initHeadView adds the header to the list.
     */
    private void initView() {
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        this.loginText = this.findViewById(R.id.login_tv);
        this.loginText.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C7E06D"), 50));
        this.loginText.setOnClickListener(this);
        this.initListView();
        this.initHeadView();
    }

    /**
     * The reverse of showLoggedOut, followed by a list refresh. onResume calls it while logged in,
     * so the data is loaded again on each return to this screen, including from the scanner.
     */
    private void showLoggedIn() {
        loginText.setText(R.string.lib_logout);
        userLayout.setVisibility(View.VISIBLE);
        scanLayout.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        nullLayout.setVisibility(View.GONE);
        listView.startRefresh();
    }


    /**
     * Lists the current parent's child names. Picking index i sets childType from childTags[i] and
     * starts a refresh; for example, index 1 under the reserve parent gives childType 1.
     * parentType is left unchanged.
     */
    private void showChildPicker() {
        com.bigkoo.pickerview.view.OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                JSONObject tag = childTags.optJSONObject(options1);
                childTagTv.setText(tag.optString("name"));
                childType = tag.optInt("type");
                listView.startRefresh();
            }
        }).setCancelText(this.getString(R.string.cancel)).setSubmitText(this.getString(R.string.confirm)).build();
        List<String> pickerOptions = new ArrayList<>();
        for (int i = 0; i < this.childTags.length(); i++) {
            pickerOptions.add(this.childTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(pickerOptions);
        pvOptions.show();

    }

    /**
     * Picking a parent also swaps childTags and resets the child label and childType to that
     * parent's first child. This way a child filter chosen for the old kind is not sent with the
     * new kind.
     */
    private void showParentPicker() {
        com.bigkoo.pickerview.view.OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activityContext, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                JSONObject tag = parentTags.optJSONObject(options1);
                parentTagTv.setText(tag.optString("name"));
                parentType = tag.optInt("type");
                childTags = tag.optJSONArray("childs");
                childType = 0;
                childTagTv.setText(BorrowManageActivity.this.childTags.optJSONObject(0).optString("name"));
                listView.startRefresh();
            }
        }).setCancelText(this.getString(R.string.cancel)).setSubmitText(this.getString(R.string.confirm)).build();
        List<String> pickerOptions = new ArrayList<>();
        for (int i = 0; i < this.parentTags.length(); i++) {
            pickerOptions.add(this.parentTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(pickerOptions);
        pvOptions.show();
    }

    /**
     * Record requests read userId, childType, pageNo and pageSize when called, so the listener
     * sets pageNo and refreshing before calling them.
     */
    public void requestBorrowRecords() {
        HashMap<String, Object> params = TaskParams.buildLibraryBorrowPageParams(this.userId, this.childType, this.pageNo, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    public void requestLostRecords() {
        HashMap<String, Object> params = TaskParams.getLibraryLostParams(userId, this.childType, this.pageNo, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Handles the stats reply and the four kinds of record reply.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultUnit) {
        super.onTaskResult(taskType, resultUnit);
        // The loading dialog and the list state are cleared for every reply, whether it succeeded
        // or not, before the reply is checked.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // A failed page load undoes the increment made in onLoadMore; for example, pageNo 3 goes
        // back to 2, so the next load more asks for page 3 again. Refreshes are skipped because
        // pageNo is already 1, and the stats reply is skipped because it is not paged.
        if (!(resultUnit instanceof JSONObject) && taskType != ApiTask.TaskType.TaskType_Library_My_Stats && !refreshing) {
            pageNo--;
        }
        // An Error reply shows its message. Any other reply that is not JSON is dropped without a
        // message below.
        if (resultUnit instanceof Error) {
            showSimpleMessage(((Error) resultUnit).getMessage());
            return;
        }
        JSONObject result = null;
        if (resultUnit instanceof JSONObject) {
            result = (JSONObject) resultUnit;
        }
        if (result == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Library_Page_Borrow:
            case TaskType_Library_Page_Reserve:
            case TaskType_Library_Page_Renew:
            case TaskType_Library_Page_Lost:
                // Tells the adapter which kind of records the rows hold, using the same 0-3
                // numbers as the parent tag types.
                switch (taskType) {
                    case TaskType_Library_Page_Borrow:
                        this.bookAdapter.setListType(0);
                        break;
                    case TaskType_Library_Page_Reserve:
                        this.bookAdapter.setListType(1);
                        break;
                    case TaskType_Library_Page_Renew:
                        this.bookAdapter.setListType(2);
                        break;
                    case TaskType_Library_Page_Lost:
                        this.bookAdapter.setListType(3);
                        break;
                }

                // On refresh this page replaces bookList. On load more it is merged onto the rows
                // already held.
                JSONArray logArray = result.optJSONArray("records");
                if (refreshing) {
                    bookList = logArray;
                } else {
                    bookList = MiscUtils.mergeJsonArrays(bookList, logArray);
                }
                // Exactly pageSize rows leaves load more on. With pageSize 10, a page of 10 allows
                // another request, while a page of 7 or a missing records array ends paging. A
                // total that is an exact multiple of 10 takes one more request, which returns no
                // rows.
                if (logArray != null && logArray.length() == this.pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                bookAdapter.setData(bookList);
                break;
            case TaskType_Library_My_Stats:
                this.showUserInfo(result);
                break;
        }
    }

    public void requestRenewRecords() {
        HashMap<String, Object> params = TaskParams.getLibraryRenewParams(this.userId, this.childType, this.pageNo, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    public void requestReserveRecords() {
        HashMap<String, Object> params = TaskParams.getLibraryReserveStatusParams(this.userId, this.childType, this.pageNo, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Fills the header from the stats JSON. optString gives empty text for missing keys, so
     * missing counts show blank. The class name is added in brackets only when present; for
     * example, name N and class C give N(C).
     */
    public void showUserInfo(JSONObject obj) {
        if (TextUtils.isEmpty(obj.optString("stuClassName"))) {
            this.nameTv.setText(obj.optString("name"));
        } else {
            this.nameTv.setText(obj.optString("name") + "(" + obj.optString("stuClassName") + ")");
        }
        ImageLoaderHelper.displayByType(obj.optString("head_img"), this.userImg, 3);
        // borrowNum is put into a formatted string resource, while the overdue and reserve counts
        // are shown as raw text.
        this.borrowCountTv.setText(this.getString(R.string.lib_borrow_booked, obj.optString("borrowNum")));
        this.overdueTv.setText(obj.optString("overdueNum"));
        this.reserveTv.setText(obj.optString("reserveNum"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.login_tv:
                // Logged out: open the scanner in login mode. Logged in: clearing loginUserId logs
                // out, so later refreshLoginState calls also find no user.
                if (!loggedIn) {
                    Intent intent = new Intent(activityContext, MipcaActivityCapture.class);
                    intent.putExtra("getLibLogin", true);
                    this.startActivity(intent);
                } else {
                    LibraryConstants.loginUserId = "";
                    this.loggedIn = false;
                    this.showLoggedOut();
                }
                break;
            // Borrow and return open the same scanner screen with the current userId. Only
            // scanType differs: 0 here and 1 for return.
            case R.id.book_borrow_layout:
                Intent intent = new Intent(activityContext, MipcaActivityCapture.class);
                intent.putExtra("getIsQrBooks", true);
                intent.putExtra("userId", this.userId);
                intent.putExtra("scanType", 0);
                this.startActivity(intent);
                break;
            case R.id.book_return_layout:
                Intent it = new Intent(activityContext, MipcaActivityCapture.class);
                it.putExtra("getIsQrBooks", true);
                it.putExtra("userId", this.userId);
                it.putExtra("scanType", 1);
                this.startActivity(it);
                break;
            // Both pickers read parentTags or childTags, which buildFilterData and initHeadView
            // set before any click can arrive.
            case R.id.parent_tag_tv:
                this.showParentPicker();
                break;
            case R.id.child_tag_tv:
                this.showChildPicker();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_manage);
        // loginUserId is cleared each time the screen is created. The screen therefore starts
        // logged out until loginUserId is set again before onResume.
        LibraryConstants.loginUserId = "";
        // The filter data comes first because initView builds the header, which reads parentTags.
        // Here refreshLoginState finds no user, since loginUserId was just cleared.
        this.buildFilterData();
        this.refreshLoginState();
        this.initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login id is read again on each resume, and the whole screen switches between the two
        // states. After the screen is created, or after a return to it, data is only loaded from
        // here.
        this.refreshLoginState();
        if (loggedIn) {
            this.showLoggedIn();
        } else {
            this.showLoggedOut();
        }
    }

}

/*
 * Shows the signed-in user's coupons in a paged pull-to-refresh list. Both list callbacks build a
 * coupon-list request for the current user with page size 10 and the current pageIndex. They pass
 * this activity as the receiver of the reply, and the reply is handled in onTaskResult. The
 * refreshing flag is set before each request and tells onTaskResult whether to replace the list or
 * append a page. pageIndex advances only after a page arrives and the server still reports more
 * items.
 */
package hk.calberio.kdg.Payment.coupon;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponAdapter;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentCouponActivity extends BaseActivity implements View.OnClickListener {
    private FullListView listView;
    private LinearLayout emptyLayout;
    private TextView emptyTipView;
    private CouponAdapter adapter;
    private JSONArray couponList;
    /**
     * Next page to request, counting from 1; reset to 1 on refresh and incremented in onTaskResult
     * after each page that still leaves items on the server.
     */
    int pageIndex =1;
    /**
     * True while the latest request is a refresh and false while it is a load-more; onTaskResult
     * reads it to choose between replacing and appending, so it must be set before executeTask.
     */
    private boolean refreshing;


    private void initListView(){
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts from the first page, and its result replaces couponList
                // instead of merging into it.
                pageIndex = 1;
                refreshing = true;
                HashMap<String, Object> params = UserSession.buildCouponListNewParams(UserSession.getInstance(PaymentCouponActivity.this).getUserId(), 2,pageIndex, 10);
                UserSession.getInstance(PaymentCouponActivity.this).executeTask(params,PaymentCouponActivity.this);
            }

            @Override
            public void onLoadMore() {
                // Load-more reuses pageIndex as already advanced by the previous result, so the
                // page number is not changed here.
                refreshing = false;
                HashMap<String, Object> params = UserSession.buildCouponListNewParams(UserSession.getInstance(PaymentCouponActivity.this).getUserId(), 2,pageIndex, 10);
                UserSession.getInstance(PaymentCouponActivity.this).executeTask(params,PaymentCouponActivity.this);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onStateChanged(int state) {

            }
        });
        adapter = new CouponAdapter(this);
        adapter.setMode(0);
        listView.setAdapter(adapter);
        listView.startRefresh();
    }

    private void initView(){
        findViewById(R.id.btn_left).setOnClickListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.null_layout);
        emptyTipView = (TextView) findViewById(R.id.null_tip);
        initListView();
    }

    @Override
    public void onTaskResult(final ApiTask.TaskType taskType, final Object result) {
        super.onTaskResult(taskType, result);
        // The list's loading state is reset for every reply, including errors and other task
        // types.
        listView.resetState();
        if (result instanceof Error) {
            // After a failed load-more, load-more is turned back on so the user can retry;
            // pageIndex was not advanced, so the retry asks for the same page.
            if (!refreshing){
                listView.setRemoreable(true);
            }
            return;
        }
        JSONObject root = result instanceof JSONObject ? (JSONObject)result : null;
        switch (taskType){
            case TaskType_Coupon_User_Coupon_List_New: {
                if (!refreshing){
                    final JSONArray list = root.optJSONArray("list");
                    couponList = MiscUtils.mergeJsonArrays(couponList, list);
                    // Here the accumulated length is compared with total: with total 25 and pages
                    // of 10, after pages 1 and 2 the list holds 20 < 25, so pageIndex becomes 3
                    // and load-more stays on; the third page brings it to 25 and load-more is
                    // turned off.
                    if (couponList != null && couponList.length() < root.optInt("total")){
                        pageIndex++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setData(couponList);
                } else {
                    final JSONArray list = root.optJSONArray("list");
                    couponList = MiscUtils.mergeJsonArrays(null, list);
                    // On refresh only the first page is held, so its own length is compared with
                    // total; e.g. 10 items of 25 move pageIndex from 1 to 2 for the next
                    // load-more.
                    if (list != null && list.length() < root.optInt("total")){
                        pageIndex++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setData(couponList);
                }
            }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_coupon);
        initView();

    }
}

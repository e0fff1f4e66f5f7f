/*
 * Lists the goods of one order that can be reviewed, using the dataType and orderNumber extras of
 * the launching intent as request parameters. onCreate wires the views and starts the list's
 * refresh; refreshData runs from the list's onRefresh callback, and the server reply comes back
 * through onTaskResult, which hands the "data" array to GoodsCommentAdapter. Each row shows add,
 * view or edit buttons according to the item's status. Add and edit open CommentAddActivity for a
 * result, and a RESULT_OK return reloads the list; view opens CommentWebActivity on a comment
 * detail URL.
 */
package hk.calberio.kdg.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity {

    /**
     * Shared by the refresh callback and onTaskResult, which resets its refreshing state after
     * every reply, whether it is an error or not.
     */
    private FullListView listView;

    private int dataType;
    private String orderNumber;

    private GoodsCommentAdapter adapter;
    /**
     * Used for both the add and the edit screens; onActivityResult checks only the result code, so
     * either screen returning RESULT_OK reloads the list.
     */
    private final static int REQUEST_CODE_COMMENT = 101;

    /**
     * Read once and sent unchanged with every refresh; dataType falls back to 0 when the extra is
     * absent, and orderNumber is then null.
     */
    private void initIntentData() {
        dataType = getIntent().getIntExtra("dataType", 0);
        orderNumber = getIntent().getStringExtra("orderNumber");
    }

    /**
     * Runs the request with this activity as the callback, so the reply arrives in onTaskResult
     * rather than here.
     */
    private void refreshData() {

        HashMap<String, Object> formDatas = UserSession.buildCommentGoodListParams(dataType, orderNumber);
        UserSession.getInstance(this).executeTask(formDatas, this);
    }

    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initListView();
    }

    private void initListView() {

        // Load-more is switched off here and again after each result, and onLoadMore and
        // onItemClick are empty, so rows react only through their own buttons.
        listView   = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setRemoreable(false);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Created once; later results replace its rows through setData instead of building a new
        // adapter.
        adapter = new GoodsCommentAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultObj) {
        super.onTaskResult(taskType, resultObj);
        // Runs before the error check so the list leaves its refreshing state even when the
        // request fails; removeDialog also clears the loading dialog that onActivityResult shows.
        listView.resetState();
        listView.setRemoreable(false);
        removeDialog(DIALOG_LOADING);
        if (resultObj instanceof Error) {
            showMsgDialog(((Error) resultObj).getMessage(), null, null);
        } else {
            JSONObject response = null;
            if (resultObj instanceof JSONObject) {
                response = (JSONObject) resultObj;
            }
            // Only the goods-list task is handled; other task types pass through with no effect
            // here.
            switch (taskType) {
                case TaskType_Comment_Good_List:
                    JSONArray goodListArr = response.optJSONArray("data");
                    // The "data" array replaces the adapter's rows in one call.
                    adapter.setData(goodListArr);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads behind a loading dialog, which onTaskResult removes when the reply
        // comes.
        if (resultCode == Activity.RESULT_OK) {
            showLoadingDialog(DIALOG_LOADING);
            refreshData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before startRefresh, since listView is only assigned inside
        // initListView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        initIntentData();
        initView();
        listView.startRefresh();
    }

    /**
     * Binds one row per element of the inherited dataArray, reading each item's fields by
     * position.
     */
    private class GoodsCommentAdapter extends BaseAdapter {

        public GoodsCommentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Rows are recycled, so every bind sets all texts, backgrounds, visibilities and
            // listeners again, overwriting what the previous item left.
            if (convertView == null) {
                convertView = LayoutInflater.from(CommentListActivity.this).inflate(R.layout.item_goods_commment_list, null);
            }

            ImageView goods_imgIV = convertView.findViewById(R.id.goods_img);
            TextView goods_name_tv = convertView.findViewById(R.id.goods_name_tv);
            TextView goods_specif_tv = convertView.findViewById(R.id.goods_specif_tv);
            TextView goods_price_tv = convertView.findViewById(R.id.goods_price_tv);
            TextView goods_number_tv = convertView.findViewById(R.id.goods_number_tv);
            // Final so the click listeners below capture this row's item; a recycled row gets new
            // listeners bound to its new item.
            final JSONObject item = dataArray.optJSONObject(position);
            ImageLoaderHelper.displayDefault(item.optString("img"), goods_imgIV);
            goods_name_tv.setText(item.optString("goodsName"));
            goods_specif_tv.setText(item.optString("specificationsName"));
            goods_price_tv.setText(item.optString("amount"));
            // A number of 3 shows as "x3".
            goods_number_tv.setText("x" + item.optString("number"));

            TextView comment_tips_tv = convertView.findViewById(R.id.comment_tips_tv);
            TextView comment_go_tv = convertView.findViewById(R.id.comment_go_tv);
            TextView comment_check_tv = convertView.findViewById(R.id.comment_check_tv);
            TextView comment_update_tv = convertView.findViewById(R.id.comment_update_tv);
            // Button backgrounds are rebuilt on each bind with radius 20; the check button gets a
            // stroked shape, the other two a filled one.
            comment_go_tv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F7598F"), 20));
            comment_check_tv.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 20, 0, Color.parseColor("#1677ff"), 2));
            comment_update_tv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1677ff"), 20));

            comment_tips_tv.setText(item.optString("commentTips"));

            // 1: not yet commented, 2: commented and editable, 3: commented only
            switch (item.optInt("status")) {
                case 1:
                    comment_go_tv.setVisibility(View.VISIBLE);
                    comment_check_tv.setVisibility(View.GONE);
                    comment_update_tv.setVisibility(View.GONE);
                    break;
                case 2:
                    comment_go_tv.setVisibility(View.GONE);
                    comment_check_tv.setVisibility(View.VISIBLE);
                    comment_update_tv.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    comment_go_tv.setVisibility(View.GONE);
                    comment_check_tv.setVisibility(View.VISIBLE);
                    comment_update_tv.setVisibility(View.GONE);
                    break;
                // Any other status, including a missing one that optInt reads as 0, hides all
                // three buttons.
                default:
                    comment_go_tv.setVisibility(View.GONE);
                    comment_check_tv.setVisibility(View.GONE);
                    comment_update_tv.setVisibility(View.GONE);
                    break;
            }
            comment_go_tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The whole item goes over as a JSON string, and the request code lets
                    // onActivityResult reload when this screen returns RESULT_OK.
                    Intent intent = new Intent(activityContext, CommentAddActivity.class);
                    intent.putExtra("pageType", CommentAddActivity.PAGE_TYPE_ADD);
                    intent.putExtra("data", item.toString());
                    startActivityForResult(intent, REQUEST_CODE_COMMENT);
                }
            });

            comment_check_tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // For an item with dataId 12, comment id 5 and dataType 1 the URL ends in
                    // detail.html?dataId=12&parentId=5&token=<token>&dataType=1;
                    // CommentWebActivity then appends the language with an ampersand.
                    Intent intent = new Intent(activityContext, CommentWebActivity.class);
                    intent.putExtra("url", AppConfig.currentBaseUrl +
                            "front/page/daily/comment/detail/star_comment_detail.html?dataId="
                            + item.optString("dataId")+"&parentId="+item.optJSONObject("comment").optInt("id") + "&token="
                            + UserSession.getInstance(activityContext).getToken() + "&dataType="
                            +item.optInt("dataType"));
                    intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                    startActivity(intent);
                }
            });

            comment_update_tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Same hand-off as the add button but in edit mode, reachable only when status
                    // is 2.
                    Intent intent = new Intent(activityContext, CommentAddActivity.class);
                    intent.putExtra("pageType", CommentAddActivity.PAGE_TYPE_EDIT);
                    intent.putExtra("data", item.toString());
                    startActivityForResult(intent, REQUEST_CODE_COMMENT);
                }
            });
            if (item.optInt("status") == 2) {
                ImageView comment_goodIV = new ImageView(context);
                    JSONArray goodArrayArr = item.optJSONObject("comment").optJSONArray("imgList");
                    if (goodArrayArr != null) {
                        for (int i = 0; i < goodArrayArr.length(); i++) {
                            ImageLoaderHelper.displayDefault(goodArrayArr.optString(i), comment_goodIV);
                        }
                    }
            }
            return convertView;
        }
    }
}

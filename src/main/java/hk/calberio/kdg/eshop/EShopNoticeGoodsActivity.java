/*
 * Lists goods grouped by type for the ids in the "goods_ids" intent extra, with a button that
 * opens the shopping cart. The only request is sent from the list's onRefresh callback through
 * reloadNoticeGoods. The response's goods_types array becomes the adapter data, and each row binds
 * one group's goods and name to a grid cell.
 */
package hk.calberio.kdg.eshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.widget.EShopGoodsGridCell;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONObject;

public class EShopNoticeGoodsActivity extends BaseActivity implements View.OnClickListener {

    private FullListView listView;
    private EShopNoticeGoodsActivity.NoticeGoodsAdapter adapter;
    private LinearLayout buyLayout;
    private TextView buyButton;

    private void initList() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more is off and is switched off again after every response, so the list only
        // refreshes.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                reloadNoticeGoods(EShopNoticeGoodsActivity.this);
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        adapter = new EShopNoticeGoodsActivity.NoticeGoodsAdapter(this);
        listView.setAdapter(adapter);
    }

    private void loadNoticeGoods() {
        // The goods_ids extra is passed on as it stands to build the request.
        HashMap<String, Object> params = UserSession.buildNoticeGoodsParams(getIntent().getStringExtra("goods_ids"));
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        TextView textView = findViewById(R.id.navbar_top_title);
        textView.setText(getString(R.string.eshop_choose_goods));
        buyLayout = findViewById(R.id.buy_layout);
        buyButton = findViewById(R.id.buy_btn);
        buyButton.setText(R.string.eshop_go_cart);
        buyButton.setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultObject) {
        super.onTaskResult(taskType, resultObject);
        // The reset runs before the error check, so both failures and successes stop the refresh
        // indicator.
        listView.resetState();
        listView.setRemoreable(false);
        if (resultObject instanceof Error) {
            showSimpleMessage(((Error) resultObject).getMessage());
            return;
        }
        JSONObject object = null;
        if (resultObject instanceof JSONObject) {
            object = (JSONObject) resultObject;
        }
        switch (taskType) {
            case TaskType_Notice_Goods:
                // Each element of goods_types becomes one row in the adapter.
                adapter.setData(object.optJSONArray("goods_types"));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_btn:
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_notice_goods);
        initView();
        initList();
        // loadNoticeGoods is reached only through onRefresh, so the first load depends on this
        // refresh reaching that callback.
        listView.startRefresh();
    }

    /**
     * Static bridge that lets the list listener call the private loader.
     */
    static void reloadNoticeGoods(EShopNoticeGoodsActivity activity) {
        activity.loadNoticeGoods();
    }

    private class NoticeGoodsAdapter extends hk.beldelix.widget.BaseAdapter {

        public NoticeGoodsAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Returns 0 until the first response has set data.
            return data == null ? 0 : data.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built for every row; getTag on its view returns the cell object, which
            // the bind call below uses.
            View view = new EShopGoodsGridCell(context, 0).getItemView();
            EShopGoodsGridCell cell = (EShopGoodsGridCell) view.getTag();
            //bind data
            JSONObject item = data.optJSONObject(position);
            // Binds the group's goods array, or null if the row has no JSON object, together with
            // the group's name.
            cell.bindGoodsWithTitle(item == null ? null : item.optJSONArray("goods"), item.optString("name"));
            return view;
        }
    }
}

/*
 * Shows the content related to one coupon, with its goods grouped into one grid row followed by
 * its activities, one row each. onCreate reads the coupon id from the launching intent, sets up
 * the title bar and list, and then starts a refresh. The refresh calls loadData, which sends the
 * coupon-use-list request with this activity as the callback. onTaskResult hands the JSON to
 * bindData, which flattens the "goods" and "activity" arrays into tagged rows for the inner
 * adapter. The adapter's getView picks a goods grid or an activity cell from each row's tag.
 */
package hk.calberio.kdg.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponAboutActivity extends BaseActivity implements View.OnClickListener {
	private FullListView listView;
	private int page = 1;
	/**
	 * Page size sent with every request, so the server returns up to four items per page.
	 */
	private int pageSize = 4;
	private CouponAdapter2 adapter;
	private boolean refreshing;
	/**
	 * Set from the "coupon_id" intent extra in onCreate. It is sent with each request, copied into
	 * every activity row, and passed on by the goods "more" button.
	 */
	private String couponId="";
	
	private void initList() {
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onRefresh() {
				// A pull-to-refresh starts again from the first page. The refreshing flag is
				// stored here, but the binding below always replaces every row.
				page = 1;
				refreshing = true;
				loadData();
			}

			@Override
			public void onLoadMore() {
				refreshing = false;
				loadData();
			}

			@Override
			public void onStateChanged(int arg0) {

			}
		});
		adapter = new CouponAdapter2(this);
		listView.setAdapter(adapter);
	}
	
	private void loadData() {
		// The request runs asynchronously, and its result comes back through onTaskResult because
		// this activity is passed as the task listener.
		HashMap<String, Object> params = UserSession.getCouponUseListParams(couponId,page, pageSize);
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}
	
	private void bindData(JSONObject json) {
		if (json == null){
			return;
		}
		// Builds one flat row list. The goods group, if present, becomes the first row, and each
		// activity follows as a row of its own.
		JSONArray array = new JSONArray();
		JSONArray goodsArray = null;
		JSONArray activityArray = null;
		if (json.optJSONArray("goods")!=null){
			goodsArray = json.optJSONArray("goods");
		}
		if (json.optJSONArray("activity")!=null){
			activityArray = json.optJSONArray("activity");
		}
		
		// All goods are collapsed into one row that carries the whole array plus a section title,
		// so the adapter can draw them as a single grid.
		if (goodsArray !=null && goodsArray.length() > 0){
			JSONObject goodsObject = new JSONObject();
			try {
				goodsObject.put(CouponAdapter2.KEY_CELL_VIEW_TYPE, CouponAdapter2.TYPE_GOODS);
				goodsObject.put(CouponAdapter2.KEY_ITEMS, goodsArray);
				goodsObject.put(CouponAdapter2.KEY_ITEMS_TITLE, getString(R.string.community_related_goods));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(goodsObject);
		}
		if (activityArray!=null && activityArray.length() >0){
			for (int i = 0; i < activityArray.length(); i++) {
				JSONObject obj = activityArray.optJSONObject(i);
				try {
					obj.put(CouponAdapter2.KEY_CELL_VIEW_TYPE, CouponAdapter2.TYPE_ACTIVITY);
					obj.put("listTitle", getString(R.string.community_related_activity));
					obj.put("coupon_id",couponId);
					// Only the first activity row carries the section header text, so the header
					// appears once above the group.
					if (i == 0) {
						obj.put("CATE_TITLE_TAG", getString(R.string.community_related_activity));
					}
					// Only the last activity row gets a bottom marker. For example, with 3
					// activities the third row gets "line", and with 5 activities the fifth row
					// gets "CATE_BOTTOM_DIVIDER".
					if (i == activityArray.length() - 1) {
						if (activityArray.length() < 4) {
							obj.put("line", true);
						} else {
							obj.put("CATE_BOTTOM_DIVIDER", true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}

		}
		// Replaces the adapter contents with the rows from this response.
		adapter.setData(array);
	}
	
	private void initView(){
		TextView nav_title = (TextView) findViewById(R.id.nav_title);
		nav_title.setText(R.string.related_content);
		findViewById(R.id.btn_left).setOnClickListener(this);
	}
	
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object result) {
		super.onTaskResult(type, result);
		removeDialog(DIALOG_LOADING);
		// Each response ends the list's refresh state and turns load-more off, so only the first
		// response's rows are ever shown.
		listView.resetState();
		listView.setRemoreable(false);
		// On an error the message is shown and the rows already in the list stay as they were.
		if (result instanceof Error) {
			showSimpleMessage(((Error) result).getMessage());
			return;
		}
		JSONObject json = null;
		if (result instanceof JSONObject){
			json = (JSONObject) result;
		}
		
		switch (type) {
		case TaskType_Coupon_Use_List:
			bindData(json);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_about);
		
		// The id must be read before startRefresh below, because the refresh goes straight to
		// loadData, which sends it.
		couponId = getIntent().getStringExtra("coupon_id");
		
		initView();
		initList();
		// Triggers the list's onRefresh callback, which performs the first load.
		listView.startRefresh();
	}

	private class CouponAdapter2 extends BaseAdapter {
		public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
		public static final String KEY_ITEMS = "items";
		public static final String KEY_ITEMS_TITLE = "items_title";
		public static final int TYPE_GOODS = 1;
		public static final int TYPE_ACTIVITY = 2;
		
		
		public CouponAdapter2(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// The row type comes from the tag written in bindData. A row without the tag reads as
			// 0, matches neither branch, and the incoming view is returned unchanged.
			JSONObject obj = dataArray.optJSONObject(position);
			int cellViewType = obj.optInt(KEY_CELL_VIEW_TYPE, 0);
			// 商品
			if (cellViewType == TYPE_GOODS) {
				if (view == null) {
					view = new GoodsGridWidget(context, 0).getItemView();
				}
				// The widget that built the view is kept in the view's tag, so a recycled view can
				// be bound again without being rebuilt.
				GoodsGridWidget gridWidget = (GoodsGridWidget) view.getTag();
				TextView title = (TextView) view.findViewById(R.id.tv_title);
				title.setTextColor(Color.parseColor("#282828"));
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.f);
				JSONObject itemObj = dataArray.optJSONObject(position);
				((TextView) view.findViewById(R.id.tv_title)).setText(itemObj.optString(KEY_ITEMS_TITLE));
				View bottomMore = view.findViewById(R.id.bottom_more);
				bottomMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CouponAboutActivity.this.activityContext, GoodsListActivity.class);
						intent.putExtra("coupon_id", couponId);
						// The goods list opens filtered by this coupon and is titled with the
						// third entry of the goods detail tab names.
						intent.putExtra("title", CouponAboutActivity.this.activityContext.getResources().getStringArray(R.array.goods_detail_tab)[2]);
						CouponAboutActivity.this.activityContext.startActivity(intent);
					}
				});
				gridWidget.bindTopicGoods(itemObj.optJSONArray(KEY_ITEMS));
			}
			
			if (cellViewType == TYPE_ACTIVITY) {
				if (view == null) {
					view = new ActivityItemCell(context, R.layout.listcell_activity_item).getItemView();
				}
				ActivityItemCell cell = (ActivityItemCell) view.getTag();
				cell.setType(23);
				// The cell receives the whole row array and this position, so it can read the
				// header and divider flags that bindData set.
				cell.bind(dataArray, position);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the activity detail with the row's id, the full row object and its
						// "type" value, all read again from the adapter data at the time of the
						// click.
						Intent intent = ActivityClassDetailActivity.createIntent(context, dataArray.optJSONObject(position).optString("id"),
								dataArray.optJSONObject(position), dataArray.optJSONObject(position).optInt("type"));
						context.startActivity(intent);
					}
				});
			}

			return view;
		}

	}
}

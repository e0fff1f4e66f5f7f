/*
 * Lists activities, or e-shop goods, that match a set of filter groups passed in as a JSON string
 * extra. onCreate builds the list and then reads the filters, area and mode from the intent, and
 * draws the selected filters as tags before starting the first refresh. Each refresh or load-more
 * calls loadGoods, which rebuilds the request parameters from the "selected" flags in the filter
 * groups. onTaskResult then either replaces or appends the results, depending on the refreshing
 * flag. The filter dialog can swap in new filters and a new area, and this redraws the tags and
 * reloads from page 1.
 */
package hk.calberio.kdg.community;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.ActivityClassListAdapter;
import hk.calberio.kdg.widget.AddressSelectDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterContentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The goods field holds every row loaded so far. It is replaced on a refresh and extended on a
	 * load-more.
	 */
	FullListView listView;
	BaseAdapter adapter;
	boolean refreshing;
	JSONArray goods;
	private int page = 1;
	private String priceTypeId;
	/**
	 * These comma-joined id strings are derived from the filters by loadGoods on every load.
	 * resetFilters clears them first, so no value from an earlier load remains.
	 */
	private String dateIds="";
	private String ageIds;
	private String classIds="";
	private String characterIds;
	private JSONArray filters;
	private String areaCode;
	private String area;
	private LinearLayout tagLayout;
	
	// 商品頻道需要的字段
	private boolean isGoodsClass;
	private JSONArray goodsClassCodes;
	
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
				refreshing = true;
				page = 1;
				loadGoods();
			}

			@Override
			public void onLoadMore() {
				refreshing = false;
				// Advances to the next page before loading. onTaskResult steps it back if that
				// load fails, so the next load-more asks for the same page again.
				page=page+1;
				loadGoods();
			}

			@Override
			public void onStateChanged(int arg0) {

			}
		});
		adapter = new ActivityClassListAdapter(activityContext);
		listView.setAdapter(adapter);
	}
	
	private void showTags(){
		tagLayout.removeAllViews();
		List<String> ret = new ArrayList<>();
		// In activity mode the area name comes first, followed by every selected item from all
		// groups. In goods mode only the selected items of the "goodsclass" group are shown.
		if (!isGoodsClass){
			ret.add(area);
			for (int i=0;i<filters.length();i++){
				JSONArray jsonArray = filters.optJSONObject(i).optJSONArray("items");
				for (int j=0;j<jsonArray.length();j++){
					JSONObject json = jsonArray.optJSONObject(j);
					if (json.optBoolean("selected")){
						ret.add(json.optString("name"));
					}
				}
			}
		}else {
			for (int i=0;i<filters.length();i++){
				if (filters.optJSONObject(i).optString("type").equals("goodsclass")){
					JSONArray jsonArray = filters.optJSONObject(i).optJSONArray("items");
					for (int j=0;j<jsonArray.length();j++){
						JSONObject json = jsonArray.optJSONObject(j);
						if (json.optBoolean("selected")){
							ret.add(json.optString("name"));
						}
					}
				}
			}
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 0, 0, 0);
		for (int i=0; i<ret.size();i++){
			TextView tv = new TextView(this);
			tv.setText(ret.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0F);
			tv.setTextColor(Color.parseColor("#DB8526"));
			tv.setBackgroundResource(R.drawable.bg_filter_tag);
			tv.setPadding(dpToPx(10),dpToPx(5),dpToPx(10),dpToPx(5));
			// The same LayoutParams object is shared by every tag, and this call replaces the
			// margins set before the loop. Every tag therefore gets 5px above and below and 7dp on
			// the right.
			lp.setMargins(0, 5, dpToPx(7), 5);
			tagLayout.addView(tv, lp);
		}
		
	}

	private int dpToPx(float valueInDp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The 0.5 offset rounds to the nearest pixel instead of truncating. For example, 7dp at
		// density 1.5 gives 10.5 + 0.5 = 11.
		return (int) (valueInDp * metrics.density + 0.5f);
	}
	
	private void loadGoods(){
		// The filter strings are cleared first because the loop below appends to them.
		resetFilters();
		for (int i=0;i<filters.length();i++){
			JSONArray jsonArray = filters.optJSONObject(i).optJSONArray("items");
			for (int j=0;j<jsonArray.length();j++){
				JSONObject json = jsonArray.optJSONObject(j);
				// Only the price type keeps a single value, so if several price items are
				// selected, the last one wins.
				if (filters.optJSONObject(i).optString("type").equals("price_type") && json.optBoolean("selected")){
					priceTypeId = json.optString("id");
				}
				if (filters.optJSONObject(i).optString("type").equals("date") && json.optBoolean("selected")){
					// Selected ids are appended with a trailing comma, which is trimmed after the
					// loop. For example, ids 3 and 7 build "3,7," and the request sends "3,7".
					dateIds = dateIds + json.optString("id") + ",";
				}
				if (filters.optJSONObject(i).optString("type").equals("ages") && json.optBoolean("selected")){
					ageIds = ageIds + json.optString("id") + ",";
				}
				if (filters.optJSONObject(i).optString("type").equals("class_list") && json.optBoolean("selected")){
					classIds = classIds + json.optString("id") + ",";
				}
				if (filters.optJSONObject(i).optString("type").equals("character") && json.optBoolean("selected")){
					characterIds = characterIds + json.optString("id") + ",";
				}
				if (filters.optJSONObject(i).optString("type").equals("goodsclass")&& json.optBoolean("selected")){
					goodsClassCodes.put(json.optString("code"));
				}
			}
		}
		if (!TextUtils.isEmpty(dateIds)){
			dateIds = dateIds.substring(0, dateIds.length()-1);
		}
		if (!TextUtils.isEmpty(classIds)){
			classIds = classIds.substring(0, classIds.length()-1);
		}
		if (!TextUtils.isEmpty(characterIds)){
			characterIds = characterIds.substring(0, characterIds.length()-1);
		}
		if (!TextUtils.isEmpty(ageIds)){
			ageIds = ageIds.substring(0, ageIds.length()-1);
		}
		UserSession session;
		HashMap<String, Object> params;
		if (isGoodsClass){
			// Goods mode sends the selected class codes as a JSON array string and asks for pages
			// of 10. The result handler relies on that 10 to decide whether more pages exist.
			params = UserSession.buildEShopGoodsListParams("",goodsClassCodes.toString(),"","","", page, 10);
			session = UserSession.getInstance(this);
			session.executeTask(params, this);
		}else {
			params = UserSession.activitySearchParams(page, priceTypeId,areaCode,dateIds,ageIds,classIds,characterIds);
			session = UserSession.getInstance(this);
			session.executeTask(params, this);
		}
		
		
	}
	
	private void resetFilters(){
		priceTypeId = "";
		dateIds = "";
		ageIds = "";
		classIds = "";
		characterIds = "";
		goodsClassCodes = new JSONArray();
	}

	private void initView() {
		try {
			filters = new JSONArray(getIntent().getStringExtra("datas"));
			areaCode = getIntent().getStringExtra("areaCode");
			area = getIntent().getStringExtra("area");
			isGoodsClass = getIntent().getBooleanExtra("isGoodsClass",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.lv_select).setOnClickListener(this);
		tagLayout = (LinearLayout) findViewById(R.id.lv_tag);
		showTags();
	}

	@Override
	public void onTaskResult(ApiTask.TaskType type, Object result) {
		super.onTaskResult(type, result);
		listView.resetState();
		// A failed page beyond the first is undone here, so that the page counter matches the rows
		// actually loaded.
		if (result == null && page != 1){
			page--;
		}
		if (result instanceof Error) {
			if (page != 1){
				page--;
			}
			showSimpleMessage(((Error) result).getMessage());
			return;
		}
		JSONObject json = null;
		if (result instanceof JSONObject) {
			json = (JSONObject) result;
		}
		if (type == ApiTask.TaskType.TaskOrMethod_Activity_Search && json != null) {
			JSONArray array = json.optJSONArray("list");
			// A refresh replaces the rows, while a load-more merges the new page after the rows
			// already shown.
			if (refreshing) {
				goods = array;
			}else {
				goods = MiscUtils.mergeJsonArrays(goods, array);
			}
			// Activity search reports its page count, so load-more stays on while the current page
			// is below "total_page".
			if (page < json.optInt("total_page")){
				listView.setRemoreable(true);
			}else {
				listView.setRemoreable(false);
			}
			adapter.setData(goods);
		}
		if (type == ApiTask.TaskType.TaskType_V3_EShop_GoodsList && json != null){
			JSONArray array = json.optJSONArray("goods");
			if (refreshing) {
				goods = array;
			}else {
				goods = MiscUtils.mergeJsonArrays(goods, array);
			}
			// The goods list gives no page count, so a full page of exactly 10 items is taken to
			// mean that another page may follow.
			if (array.length() == 10){
				listView.setRemoreable(true);
			}else {
				listView.setRemoreable(false);
			}
			adapter.setData(goods);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		}
		if (v.getId() == R.id.lv_select){
			AddressSelectDialog dialog = AddressSelectDialog.newInstance(filters,areaCode,area);
			dialog.setListener(new AddressSelectDialog.OnConfirmListener() {
				@Override
				public void onConfirm(JSONArray filters, String areaCode, String area) {
					// The dialog's choices replace the current filters and area. The tags are
					// redrawn and the refresh starts again from page 1 with the new selection.
					FilterContentActivity.this.filters = filters;
					FilterContentActivity.this.area = area;
					FilterContentActivity.this.areaCode = areaCode;
					showTags();
					listView.startRefresh();
				}
			});
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			dialog.show(ft, "df");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_content);
		// initList must run before initView, and both must run before startRefresh. The refresh
		// calls loadGoods, which needs the list and the filters parsed in initView.
		initList();
		initView();
		listView.startRefresh();
	}

}

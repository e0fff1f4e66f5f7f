/*
 * Lets the user pick a shipping address from their saved list. The picked address is either
 * returned to the caller as JSON (isChoose) or used to submit an order, after which the payment
 * screen opens. With isManage the title changes and the buy bar is hidden. onCreate runs initView,
 * which reads the intent flags and builds the list. A list refresh calls requestAddressList, and
 * onTaskResult fills the adapter with entries that carry an "ischeck" flag, which the buy-bar
 * click in onClick later scans. An empty list opens the add-address screen, and a RESULT_OK return
 * from it reloads the list.
 */
package hk.calberio.kdg.eshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.adapter.ShipAddressListAdapter;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WrongViewCast")
public class ShipSelectAddressActivity extends BaseActivity implements View.OnClickListener{


	/**
	 * Request code for the add-address screen, whether the user opened it or an empty list did;
	 * onActivityResult reloads only when it comes back with RESULT_OK.
	 */
	public static final int REQUEST_ADD_ADDRESS = 101;

	private FullListView listView;
	private ShipAddressListAdapter adapter;

	/**
	 * Both flags come from intent extras in initView and default to false.
	 */
	private boolean isManage = false;
	private boolean isChoose = false;

	private TextView nullText;

	/**
	 * Called from the anonymous list listener so that refresh and load-more both reload the full
	 * address list.
	 */
	private static void refreshAddressList(ShipSelectAddressActivity activity) {
		activity.requestAddressList();
	}
	
	/**
	 * Intent extra "type" 1 closes the notice detail, goods detail and this page; 2 closes goods
	 * detail and this page; any other value, including the default 0, leaves every page open, this
	 * one too.
	 */
	private void closeRelatedPages(){
		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			CalberioApp.getInstance().finishActivityByName(NoticeDetailActivity.class.getName());
			CalberioApp.getInstance().finishActivityByName(GoodsDetailActivity.class.getName());
			finish();
		}
		if(type == 2){
			CalberioApp.getInstance().finishActivityByName(GoodsDetailActivity.class.getName());
			finish();
		}
	}

	private void setupListView() {

		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onStateChanged(int state) {

			}

			@Override
			public void onLoadMore() {
				refreshAddressList(ShipSelectAddressActivity.this);

			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

			}

			@Override
			public void onRefresh() {
				refreshAddressList(ShipSelectAddressActivity.this);
			}
		});


		adapter = new ShipAddressListAdapter(this);
		// isManage has already been read from the intent in initView before this runs, so the
		// check boxes are hidden in manage mode.
		adapter.setHideCheck(isManage);
		listView.setAdapter(adapter);
		listView.startRefresh();
	}

	private void requestAddressList() {
		// Hides the empty-state text while the request runs; onTaskResult shows it again if the
		// result has no addresses.
		nullText.setVisibility(View.GONE);
		HashMap<String, Object> urlParams = UserSession.buildUserAddressPageParams();
		UserSession.getInstance(this).executeTask(urlParams, this);

	}

	private void submitOrder(String buy_noticeId, String snapup_code, String address_id){
		// The loading dialog is removed in onTaskResult, which handles both success and Error
		// results.
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession.buildSubmitOrderParams(buy_noticeId, snapup_code, address_id);
		UserSession.getInstance(this).executeTask(params, this);
	}

	private void initView() {
		nullText = (TextView) findViewById(R.id.null_text);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.buy_layout).setOnClickListener(this);
		((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_select_address));

		TextView addAddressText = ((TextView)findViewById(R.id.navbar_top_right_text));

		addAddressText.setVisibility(View.VISIBLE);
		addAddressText.setText(getString(R.string.addnew));
		addAddressText.setOnClickListener(this);

		findViewById(R.id.bottom_driver_line).setBackgroundColor(Color.parseColor("#e5e5e5"));
		findViewById(R.id.bottom_driver_line).setVisibility(View.VISIBLE);


		isManage = getIntent().getBooleanExtra("isManage", false);
		if (isManage) {
			((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_address_manage));
			findViewById(R.id.buy_layout).setVisibility(View.GONE);
		}

		isChoose = getIntent().getBooleanExtra("isChoose", false);

		setupListView();
	}


	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// Runs for every task type and outcome, so the dialog and the list's refresh state are
		// cleared even on error; load-more stays off because the whole list comes in one request.
		removeDialog(DIALOG_LOADING);
		listView.resetState();
		listView.setRemoreable(false);

		if (result instanceof Error) {
			showSimpleMessage(((Error) result).getMessage());
			return;
		}

		JSONObject resultJson = null;
		if (result instanceof JSONObject)
			resultJson = (JSONObject) result;

		switch (taskType) {

			case TaskType_Query_User_Address_Page: {

				// A non-JSON result for the address query is ignored, and the list keeps its old
				// contents.
				if (resultJson == null)
				 return;

				JSONArray listJson;
				if (resultJson.optJSONArray("list") != null) {
					listJson = resultJson.optJSONArray("list");
					// An empty list shows the empty text and opens the add-address screen right
					// away.
					if(listJson.length()==0){
						nullText.setVisibility(View.VISIBLE);
						Intent intent = new Intent(this, ShipAddAddressActivity.class);
						intent.putExtra("type", ShipAddAddressActivity.TYPE_ADD);
						startActivityForResult(intent, REQUEST_ADD_ADDRESS);
					}else {

						nullText.setVisibility(View.GONE);
						// Pre-select the default address, or the first one if none is default
						boolean isDefaultAddress = false;
						// Example: is_default values [0,1,0] give ischeck [false,true,false];
						// [0,0] give [false,false], and the block below then checks index 0. If
						// several entries have is_default 1, each one is checked.
						for (int i=0;i<listJson.length();i++) {
							if (listJson.optJSONObject(i).optInt("is_default") == 1) {
								try {
									listJson.optJSONObject(i).put("ischeck", true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								isDefaultAddress = true;
							}else{
								try {
									listJson.optJSONObject(i).put("ischeck", false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						if(listJson.length()>0 && !isDefaultAddress){
							try {
								listJson.optJSONObject(0).put("ischeck", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}


						adapter.setData(listJson);
					}
				}else{
					nullText.setVisibility(View.VISIBLE);
					Intent intent = new Intent(this, ShipAddAddressActivity.class);
					intent.putExtra("type", ShipAddAddressActivity.TYPE_ADD);
					startActivityForResult(intent, REQUEST_ADD_ADDRESS);
				}
			}
				break;

			case TaskType_Submit_Order:
				Intent intent = new Intent(this,PaymentActivity.class);
				intent.putExtra("currentItem",3);
				startActivity(intent);
				// Runs after the payment screen is started, so the pages closed here are not shown
				// again on the way back.
				closeRelatedPages();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ADD_ADDRESS) {
			if (resultCode == RESULT_OK)
				listView.startRefresh();

		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:{
			finish();
		}
		break;
		case R.id.navbar_top_right_text:{
			Intent intent = new Intent(this, ShipAddAddressActivity.class);
			intent.putExtra("type", ShipAddAddressActivity.TYPE_ADD);
			startActivityForResult(intent, REQUEST_ADD_ADDRESS);
		}
			break;
		case R.id.buy_layout:{
			boolean isAddress = false;
			// Choose mode returns the first checked entry as a JSON string under "data" and
			// finishes; if the adapter has no data, nothing happens and no toast is shown.
			if(isChoose){
				JSONArray listJson = adapter.getData();
				if(null != listJson){
					for (int i=0;i<listJson.length();i++) {
						if (listJson.optJSONObject(i).optBoolean("ischeck") == true) {
							isAddress = true;
							Intent intent = new Intent();
							intent.putExtra("data", listJson.optJSONObject(i).toString());
								setResult(RESULT_OK, intent);
							finish();
							break;
						}
					}
					if(!isAddress){
						ToastUtils.showToastMessage(getString(R.string.eshop_tip1));
					}
				}
			}else{
				JSONArray listJson = adapter.getData();
				// Takes the "id" of the last checked entry; no checked entry, or one with no id,
				// leaves the string empty, and the tip toast is shown.
				String address_id = "";
				if(null != listJson){
					for (int i=0;i<listJson.length();i++) {
						if (listJson.optJSONObject(i).optBoolean("ischeck") == true) {
							address_id = listJson.optJSONObject(i).optString("id");
						}
					}
				}

				if(TextUtils.isEmpty(address_id)){
					ToastUtils.showToastMessage(getString(R.string.eshop_tip1));
				}else{
					// noticeId and code come from the intent that launched this screen; the reply
					// arrives as TaskType_Submit_Order in onTaskResult.
					submitOrder(
							getIntent().getStringExtra("noticeId")
							,getIntent().getStringExtra("code")
							,address_id);
				}

			}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ship_address);
		initView();
	}

}

/*
 * Shows the user's shopping cart as groups, each holding a "goods" array, with invalid goods
 * appended as one last group. Every group and item starts checked. The adapter's cell callbacks
 * lead to checkout, item editing, removal after confirmation, or a coupon dialog. onCreate builds
 * the list and starts a refresh, which calls requestCartList; onTaskResult passes the cart to
 * showCart, which fills the adapter. After a deletion the new cart count is posted through
 * EventBus as Event_Cart_Count, and onEventMainThread handles that type by refreshing the list.
 * Edits return through onActivityResult, which refreshes on RESULT_OK.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponDialog;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.adapter.ShoppingCartAdapter;
import hk.calberio.kdg.eshop.widget.ShoppingCartCell;
import hk.calberio.kdg.widget.dialog.AdvertiseDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends BaseActivity{


	/**
	 * Request code for the goods-detail screen opened in update mode from a cart cell.
	 */
	private static final int REQUEST_EDIT_CART = 101;

	private FullListView listView;
	private ShoppingCartAdapter adapter;

	/**
	 * Static accessors let the adapter and list callbacks reach this activity's adapter and
	 * request methods.
	 */
	private static ShoppingCartAdapter getAdapter(ShoppingCartActivity activity) {
		return activity.adapter;
	}

	private static void reloadCart(ShoppingCartActivity activity) {
		activity.requestCartList();
	}

	private static void deleteCartItem(ShoppingCartActivity activity, String cartId) {
		activity.deleteCart(cartId);
	}

	private String cartSummary;
	/**
	 * Rebuilt from scratch on each showCart call, so entries from an earlier load never carry
	 * over.
	 */
	private JSONArray cartItems;

	private TextView nullText;

	/**
	 * Example: carts [A,B] and invalid_goods [x] give cartItems [A,B,{goods:[x],isInvalid:true}],
	 * and then A, B, the invalid group and all their goods get isCheck true.
	 */
	private void showCart(JSONObject param){
		cartItems = new JSONArray();
		JSONArray carts = param.optJSONArray("carts");
		JSONArray invalid_goods = param.optJSONArray("invalid_goods");
		JSONObject data = new JSONObject();
		if (invalid_goods != null && invalid_goods.length() > 0) {
			try {
				data.put("goods", invalid_goods);
				data.put("isInvalid",true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (carts != null && carts.length() > 0) {
			for (int i=0;i<carts.length();i++){
				cartItems.put(carts.optJSONObject(i));
			}
		}
		if (data.has("goods")) {
			cartItems.put(data);
		}

		if (cartItems != null && cartItems.length() > 0) {
			nullText.setVisibility(View.GONE);
			try {
				for (int i = 0; i < cartItems.length(); i++) {
					JSONObject obj = cartItems.optJSONObject(i);
					if (obj != null) {
						obj.put("isCheck", true);
						JSONArray goods_list = obj.optJSONArray("goods");
						if (goods_list != null) {
							for (int j = 0; j < goods_list.length(); j++) {
								JSONObject goods = goods_list.optJSONObject(j);
								goods.put("isCheck", true);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			nullText.setVisibility(View.VISIBLE);
		}

		// Runs for an empty cart too, so rows from an earlier load are replaced by an empty list.
		adapter.setData(cartItems);
	}

	private void setupListView() {

		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		// Load-more is off because the cart comes in one request; onTaskResult turns it off again
		// after each response.
		listView.setRemoreable(false);
		listView.setOnListener(new FullListView.FullListListener() {
			@Override
			public void onStateChanged(int state) {

			}

			@Override
			public void onLoadMore() {

			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onRefresh() {
				reloadCart(ShoppingCartActivity.this);
			}
		});

		adapter = new ShoppingCartAdapter(this);
		adapter.setListener(new ShoppingCartCell.ShoppingCartListener() {
			@Override
			public void onCheckChanged() {
				// Only redraws: the check state lives in the JSON objects the adapter holds.
				getAdapter(ShoppingCartActivity.this).notifyDataSetChanged();
			}

			@Override
			public void onPayClick(JSONObject param) {
				Intent intent;
				JSONArray array = new JSONArray();
				JSONArray goods = param.optJSONArray("goods");
				if (goods != null) {
					for (int i=0;i<goods.length();i++) {
						JSONObject cartItem = goods.optJSONObject(i);
						if (cartItem.optBoolean("isCheck")) {
							array.put(cartItem);
						}
					}
				}

				JSONObject obj = null;
				try {
					obj = new JSONObject(param.toString());
					obj.put("goods",array);
					if (array.length() > 0) {
						intent = new Intent(ShoppingCartActivity.this, SubmitOrderActivity.class);
						intent.putExtra("cart", obj.toString());
						startActivity(intent);
					} else {
						showMsgDialog(getString(R.string.eshop_add_cart_tips), null ,null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onUpdateGoods(String goods_id, String goods_specifications_id, String cart_id, String number) {
				Intent intent;
				intent = new Intent(ShoppingCartActivity.this,EShopGoodsDetailActivity.class);
				intent.putExtra("isUpdate", true);
				intent.putExtra("goods_specifications_id", goods_specifications_id);
				intent.putExtra("id", goods_id);
				intent.putExtra("cart_id", cart_id);
				intent.putExtra("number", number);
				startActivityForResult(intent, REQUEST_EDIT_CART);
			}

			@Override
			public void onRemoveGoods(final String cart_id, String tipText) {
				showMsgDialog(tipText,new MsgDialog.ConfirmCallback() {
					@Override
					public void onClick() {
						deleteCartItem(ShoppingCartActivity.this, cart_id);
					}
				},new MsgDialog.CancelCallback() {
					@Override
					public void onClick() {

					}
				});
			}

			@Override
			public void onCouponClick(JSONObject data) {
				// Builds a comma-joined id list: ids "a","b" give "a,b," and then "a,b"; the
				// trailing comma is trimmed only when the string is not empty.
				JSONArray goods = data.optJSONArray("goods");

				String goods_id="";
				if(goods != null){
					for(int i=0; i<goods.length();i++){
						goods_id += goods.optJSONObject(i).optString("id")+",";
					}
				}

				if(!TextUtils.isEmpty(goods_id))
					goods_id = goods_id.substring(0,goods_id.length()-1);

				CouponDialog.newInstance(data.optString("merch_code"),goods_id).show(ShoppingCartActivity.this.getSupportFragmentManager(),"CouponDialog");
			}
		});
		listView.setAdapter(adapter);


	}

	private void requestCartList() {
		HashMap<String, Object> urlParams = UserSession.buildCartParams();
		UserSession.getInstance(this).executeTask(urlParams, this);

	}

	/**
	 * The loading dialog opened here is closed in onTaskResult.
	 */
	private void deleteCart(String cart_id) {
		showLoadingDialog(DIALOG_LOADING);

		HashMap<String, Object> urlParams = UserSession.getDeleteCartParams(cart_id);
		UserSession.getInstance(this).executeTask(urlParams, this);

	}

	private void initView() {
		((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.eshop_shopping_cart));
		nullText = (TextView) findViewById(R.id.cart_null);

	}

	/**
	 * Called from onCreate, so it runs each time the activity is created.
	 */
	public void showGuideDialog(){
	    AdvertiseDialog advertiseDialog = new AdvertiseDialog(this,AdvertiseDialog.TYPE_SHOP_CART);
	    advertiseDialog.showAdvertise();
    }

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// Pairs with showLoadingDialog(DIALOG_LOADING) in deleteCart.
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

			// A non-JSON cart result is ignored and the list keeps its old contents.
			case TaskType_Cart: {

				if (resultJson != null) {
					showCart(resultJson);
				}
			}
				break;
			case TaskType_Del_Cart:{
				// Posts the cart_count from the delete response; onEventMainThread below handles
				// this type by refreshing, which reloads the cart without the removed item.
				EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count, resultJson.optString("cart_count")));
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refreshes only when the edit screen reports success; any other request code or result is
		// ignored.
		if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_CART)
			listView.startRefresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);

		initView();
		setupListView();
		// Must come after setupListView, which creates listView and its refresh listener.
		listView.startRefresh();
		showGuideDialog();
	}

	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);

		switch ((EventType) event.type) {
			case Event_Cart_Count: {
				// Any Event_Cart_Count event, including the one posted after a deletion here,
				// reloads the cart list.
				listView.startRefresh();
			}
			break;
			default:
				break;
		}
	}
}

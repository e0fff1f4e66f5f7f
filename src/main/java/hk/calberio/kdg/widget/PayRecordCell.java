/*
 * Binds one month of payment records into a list cell. bindData reads the month's JSON object at
 * the given index, shows its month label, and fills a nested StaticListView with one row per
 * order; each order row holds a further StaticListView of that order's line items. Order rows
 * change their header, status text, colors, refund and service sections according to the order's
 * data_type and status fields, and open merchant, notice or order-detail screens when tapped.
 * detailEnabled is read while rows are being built, so set it before binding; the two listeners
 * are read only when a tap happens.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticListView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.MerchantIndexActivity;
import hk.calberio.kdg.eshop.OrderDetailActivity;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 按月分组的支付记录列表项
 */
public class PayRecordCell extends ViewHolder {

	/**
	 * Receives tracking taps from orders whose express_status is 13; while it is null, those taps
	 * do nothing.
	 */
	private ExpressStatusListener expressStatusListener;
	
	/**
	 * Called with the order's tradeno and data_type when the delivery link of a shipped order is
	 * tapped.
	 */
	public interface ExpressStatusListener {
		void onExpressStatusClick(String tradeNo, int dataType);
	}

	/**
	 * When false, rows of data_type 3, 4 and 5 hide the detail link as INVISIBLE, so its space is
	 * kept, and hide the delivery link as GONE; read each time a row view is built.
	 */
	private boolean detailEnabled = true;

	public void setExpressStatusListener(ExpressStatusListener listener) {
		expressStatusListener = listener;
	}

	public void setDetailEnabled(boolean detailEnabled) {
		this.detailEnabled = detailEnabled;
	}

	private RecordClickListener recordClickListener;

	/**
	 * Index last passed to bindData; the click handlers read it at tap time, so they report the
	 * most recently bound index.
	 */
	private int position = 0;

	public void setRecordClickListener(RecordClickListener recordClickListener) {
		this.recordClickListener = recordClickListener;
	}

	/**
	 * Callback for taps on the cell root or on any of its order rows, given the bound index and
	 * the cell's root view.
	 */
	public interface RecordClickListener {
		void onRecordClick(int position, View view);
	}

	public PayRecordCell(Context context, int type) {
		super(context, R.layout.listcell_pay_record);
	}

	public static class RecordHolder {

	}

	/**
	 * Expects list[pos] to hold a "month" label and an "orders" array. A missing or non-object
	 * entry stops binding right after pos is recorded. Each call installs a fresh outer adapter,
	 * so the rows always reflect the current orders array.
	 */
	@SuppressWarnings("deprecation")
	public void bindData(final JSONArray list, int pos) {
		final JSONObject data = list.optJSONObject(pos);
		// Stored before the null check, so listeners attached by an earlier bind report this pos
		// even when the entry is missing.
		this.position = pos;
		if (data == null) {
			return;
		}
		((TextView) itemView.findViewById(R.id.tv_year)).setText(data.optString("month"));
		// May be null; getCount then returns 0 and no order rows are built.
		final JSONArray orders = data.optJSONArray("orders");

		StaticListView order_item = (StaticListView) itemView.findViewById(R.id.lv_order_item);
		order_item.setAdapter(new BaseAdapter() {

			@Override
			public View getView(final int prosiont, View arg1, ViewGroup arg2) {
				// This local shadows the cell's itemView field; inside this method itemView is the
				// order row.
				View itemView = null;
				if (arg1 == null) {
					itemView = View.inflate(context, R.layout.item_order_payment, null);
				} else {
					itemView = arg1;
				}
				TextView title = (TextView) itemView.findViewById(R.id.order_title);
				LinearLayout merchant_layout = (LinearLayout) itemView.findViewById(R.id.order_merchant_layout);
				TextView merchant_title = (TextView) itemView.findViewById(R.id.order_merchant_title);
				ImageView merchant_head = (ImageView) itemView.findViewById(R.id.order_merchant_head);
				final JSONObject order = orders.optJSONObject(prosiont);
				((TextView) itemView.findViewById(R.id.order_cetent)).setText(order.optString("log_time"));
				((TextView) itemView.findViewById(R.id.order_num)).setText("$" + order.optString("amount"));
				// 3校园，4社团
				if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
					title.setVisibility(View.GONE);
					merchant_layout.setVisibility(View.VISIBLE);
					merchant_title.setText(order.optString("name"));
					ImageLoaderHelper.displayRoundedCorner(order.optString("supplier_image"), merchant_head,
							DensityUtils.dipToPx(context, 10f), R.drawable.bg_head_default);

					merchant_layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Type 3 opens the merchant index keyed by merchants_code; types 4 and
							// 5 open the community merchant page keyed by daily_channel_id.
							if (order.optInt("data_type") == 3) {
								Intent intent = new Intent(context, MerchantIndexActivity.class);
								intent.putExtra("name", order.optString("supplier_name"));
								intent.putExtra("merchants_code", order.optString("merchants_code"));
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context, CommunityMerchantsActivity.class);
								intent.putExtra("name", order.optString("supplier_name"));
								intent.putExtra("id", order.optString("daily_channel_id"));
								context.startActivity(intent);
							}
						}
					});
					// Clears the row-wide detail listener that a recycled row may still carry from
					// a non-merchant order.
					itemView.setOnClickListener(null);
				} else {
					title.setVisibility(View.VISIBLE);
					merchant_layout.setVisibility(View.GONE);
					title.setText(order.optString("name"));
					// The title tap opens the notice screen only when the order carries a notice
					// object, which is handed over through TaskParams rather than in the intent.
					title.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (order.optJSONObject("notice") != null) {
								TaskParams.getInstance(context).setNotice(order.optJSONObject("notice"));
								Intent intent = new Intent(context, NoticeDetailActivity.class);
								intent.putExtra("isPayRecord", true);
								context.startActivity(intent);
							}
						}
					});
					// A tap anywhere else on a non-merchant row opens the order detail with
					// pageType 2 and the whole order serialized as JSON.
					itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, OrderDetailActivity.class);
							intent.putExtra("pageType", 2);
							intent.putExtra("data", order.toString());
							context.startActivity(intent);
						}
					});
				}

				// 支付方式
				if (order.optString("status").equals("3")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#64A5F4"));
					((TextView) itemView.findViewById(R.id.order_statu))
							.setText(String.format(context.getString(R.string.payment_pay_with), order.optString("pay_type_name")));
					((TextView) itemView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#64A5F4"));
				}
				// Each status check is a separate if on the same string, so at most one of them
				// matches. Only statuses 3, 31 and 32 also make order_statu VISIBLE, and status 3
				// is the only one colored blue.
				if (order.optString("status").equals("31")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText(R.string.payment_process);
					((TextView) itemView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
				}
				if (order.optString("status").equals("32")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText("支付失败");
					((TextView) itemView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
				}

				if (order.optString("status").equals("4")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
				}

				// Statuses 6 and 9 share the expired text; status 9 also shows expired_status
				// further down.
				if (order.optString("status").equals("6") || order.optString("status").equals("9")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));

					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText(context.getString(R.string.payment_expired));
				}

				if (order.optString("status").equals("7")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText(R.string.payment_school_process);
				}

				if (order.optString("status").equals("5")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText("退款完成");
				}

				if (order.optString("status").equals("51")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText("申請退款");
				}
				if (order.optString("status").equals("52")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText("退款通过");
				}
				if (order.optString("status").equals("53")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText("退款不通过");
				}
				// Status 8 reuses the cancelled text of status 4; both statuses also override the
				// refund badge further down.
				if (order.optString("status").equals("8")) {
					((TextView) itemView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
					((TextView) itemView.findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
				}

				// The item border shows only when items is a non-empty array.
				if (order.optJSONArray("items") == null || order.optJSONArray("items").length() == 0) {
					itemView.findViewById(R.id.payment_broder).setVisibility(View.GONE);
				} else {
					itemView.findViewById(R.id.payment_broder).setVisibility(View.VISIBLE);
				}
				final JSONArray items = order.optJSONArray("items");
				// A second local order_item, separate from bindData's lv_order_item list; it lists
				// this order's line items.
				StaticListView order_item = (StaticListView) itemView.findViewById(R.id.order_item);
				final JSONObject coupon=order.optJSONObject("coupon");
				// With a coupon, the item list gets a flat background and a coupon row showing the
				// name and "-$" plus the amount, so an amount of "5" shows "-$5". Without one, the
				// list uses the rounded bottom drawable and the coupon row is hidden.
				if (coupon != null) {
					order_item.setBackgroundColor(Color.parseColor("#f4f7fa"));
					itemView.findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
					((TextView) itemView.findViewById(R.id.payment_item_tv)).setText(coupon.optString("name"));
					((TextView) itemView.findViewById(R.id.payment_item_price)).setText("-$"+coupon.optString("amount"));
				} else {
					order_item.setBackgroundResource(R.drawable.bg_payment_item_bottom);
					itemView.findViewById(R.id.coupon_layout).setVisibility(View.GONE);
				}

				// 社团、校园展示的数据
				if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 || order.optInt("data_type") == 5) {
					TextView delivery_tv = (TextView) itemView.findViewById(R.id.delivery_tv);
					TextView order_number_tv = (TextView) itemView.findViewById(R.id.order_number_tv);
					TextView supplier_name_tv = (TextView) itemView.findViewById(R.id.supplier_name_tv);
					TextView express_status_tv = (TextView) itemView.findViewById(R.id.express_status_tv);

					itemView.findViewById(R.id.service_layout).setVisibility(View.VISIBLE);
					order_number_tv.setText(": " + order.optString("tradeno"));
					supplier_name_tv.setText(order.optString("supplier_name"));
					// Hidden before the switch so that only express_status 13 makes it visible.
					// The other codes from 10 to 15 only set the status text, and any other value
					// leaves express_status_tv unchanged.
					delivery_tv.setVisibility(View.GONE);
					switch (order.optInt("express_status")) {
					case 10:
						express_status_tv.setText(context.getString(R.string.eshop_status_0));
						break;
					case 11:
						express_status_tv.setText(context.getString(R.string.eshop_status_1));
						break;
					case 12:
						express_status_tv.setText(context.getString(R.string.eshop_status_2));
						break;
					case 13:
						express_status_tv.setText(context.getString(R.string.eshop_status_3));
						delivery_tv.setVisibility(View.VISIBLE);
						// Reports tradeno and data_type to expressStatusListener; nothing happens
						// when no listener is set.
						delivery_tv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(expressStatusListener != null) {
									expressStatusListener.onExpressStatusClick(order.optString("tradeno"), order.optInt("data_type"));
								}
							}
						});
						break;
					case 14:
						express_status_tv.setText(context.getString(R.string.eshop_status_4));
						break;
					case 15:
						express_status_tv.setText(context.getString(R.string.eshop_status_5));
						break;
					default:
						break;
					}
					TextView detail_tv = (TextView) itemView.findViewById(R.id.detail_tv);
					if(detailEnabled) {
						detail_tv.setVisibility(View.VISIBLE);
						detail_tv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, OrderDetailActivity.class);
								intent.putExtra("pageType", 2);
								intent.putExtra("data", order.toString());
								context.startActivity(intent);
							}
						});
					}else {
						// Hiding the detail link also hides the delivery link, overriding what
						// case 13 set.
						detail_tv.setVisibility(View.INVISIBLE);
						delivery_tv.setVisibility(View.GONE);
					}
				} else {
					itemView.findViewById(R.id.service_layout).setVisibility(View.GONE);
				}

				// 退款状态
				TextView refund_status = (TextView) itemView.findViewById(R.id.refund_status);
				// Only types 3 and 4 get the flat pink refund background; type 5 uses the
				// drawable, like ordinary orders.
				if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4 ) {
					refund_status.setBackgroundColor(Color.parseColor("#FFF0F3"));
				} else {
					refund_status.setBackgroundResource(R.drawable.bg_refound_status);
				}
				
				// 商品类型
				TextView goods_type = (TextView) itemView.findViewById(R.id.goods_type);
				if (order.optInt("data_type") == 3 || order.optInt("data_type") == 4|| order.optInt("data_type") == 5) {
					goods_type.setVisibility(View.VISIBLE);
					// Type 3 gets the green school label and types 4 and 5 get the orange
					// community label, each drawn with a stroked outline in its own color.
					if (order.optInt("data_type") == 3) {
						goods_type.setText(R.string.eshop_school_order);
						goods_type.setTextColor(Color.parseColor("#77AE0E"));
						goods_type.setBackground(ShapeDrawables.createStrokedDrawable(context, 2,
								0, Color.parseColor("#77AE0E"), 1));
					}
					if (order.optInt("data_type") == 4|| order.optInt("data_type") == 5) {
						goods_type.setText(R.string.eshop_community_order);
						goods_type.setTextColor(Color.parseColor("#E99D3D"));
						goods_type.setBackground(ShapeDrawables.createStrokedDrawable(context, 2,
								0, Color.parseColor("#E99D3D"), 1));
					}
				} else {
					goods_type.setVisibility(View.GONE);
				}

				// 退款状态
				int refundStatus = order.optInt("refund_status", 99);
				switch (refundStatus) {
				case -1:
					refund_status.setText(R.string.eshop_refund_status);
					refund_status.setVisibility(View.GONE);
					break;
				case 0:
					refund_status.setText(R.string.eshop_refund_status0);
					refund_status.setVisibility(View.GONE);
					break;
				case 1:
					refund_status.setText(R.string.eshop_refund_status1);
					refund_status.setVisibility(View.VISIBLE);
					break;
				case 2:
					refund_status.setText(context.getString(R.string.eshop_refund_status2, order.optString("refund_review_time")));
					refund_status.setVisibility(View.VISIBLE);
					break;
				case 3:
					refund_status.setText(R.string.eshop_refund_status3);
					refund_status.setVisibility(View.VISIBLE);
					break;
				case 4:
					refund_status.setVisibility(View.GONE);
					break;
				default:
					refund_status.setVisibility(View.GONE);
					break;
				}

				// Runs after the switch, so statuses 4 and 8 always show the badge with their own
				// text, whatever refund_status held.
				if (order.optString("status").equals("4")) {
					refund_status.setText(R.string.eshop_refund_status4);
					refund_status.setVisibility(View.VISIBLE);
				}

				if (order.optString("status").equals("8")) {
					refund_status.setText(R.string.eshop_activity_status_2);
					refund_status.setVisibility(View.VISIBLE);
				}

				// 过期状态
				TextView expired_status = (TextView) itemView.findViewById(R.id.expired_status);
				TextView again_tv = (TextView) itemView.findViewById(R.id.again_tv);
				// The expired marker shows only for status 9.
				if (order.optString("status").equals("9")) {

					expired_status.setVisibility(View.VISIBLE);
				} else {
					expired_status.setVisibility(View.GONE);
				}

				// A new item adapter is built for every order row and reads the items array
				// captured above.
				order_item.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View arg1, ViewGroup arg2) {
						// Inflates a new view for every line item instead of reusing one, so no
						// state carries over between items.
						View itemView = View.inflate(context, R.layout.payment_item, null);
						// Here position is the line-item index; it shadows the cell's position
						// field.
						final JSONObject item = items.optJSONObject(position);
						if (item != null) {
							// The divider line shows above the first item only.
							if (position == 0) {
								itemView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
							} else {
								itemView.findViewById(R.id.view_line).setVisibility(View.GONE);
							}
							TextView payment_item_tv = (TextView) itemView.findViewById(R.id.payment_item_tv);
							TextView payment_item_price = (TextView) itemView.findViewById(R.id.payment_item_price);
							TextView eman_tv = (TextView) itemView.findViewById(R.id.eman_tv);
							// For account type 1, only data_type 4 orders show prices, and other
							// types show the item's student_num in the price slot. All other
							// accounts always show prices.
							if (TaskParams.getInstance(context).getAccountType() == 1) {
								if (order.optInt("data_type") == 4) {
									// An approval_status of 4 strikes the price through in pink
									// and shows eman_tv.
									if (item.optInt("approval_status") == 4) {
										payment_item_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
										payment_item_tv.setTextColor(Color.parseColor("#e3639a"));
										payment_item_price.setTextColor(Color.parseColor("#e3639a"));
										payment_item_price.setText("$" + item.optString("amount"));
										eman_tv.setVisibility(View.VISIBLE);
									} else {
										// setFlags replaces the whole flag set, so passing
										// ANTI_ALIAS_FLAG alone removes any strike-through.
										payment_item_price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
										payment_item_tv.setTextColor(Color.parseColor("#5B7896"));
										payment_item_price.setTextColor(Color.parseColor("#5B7896"));
										payment_item_price.setText("$" + item.optString("amount"));
										eman_tv.setVisibility(View.GONE);
									}
								} else {
									eman_tv.setVisibility(View.GONE);
									payment_item_price.setText(item.optString("student_num"));
								}
							} else {
								if (item.optInt("approval_status") == 4) {
									payment_item_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
									payment_item_tv.setTextColor(Color.parseColor("#e3639a"));
									payment_item_price.setTextColor(Color.parseColor("#e3639a"));
									payment_item_price.setText("$" + item.optString("amount"));
									eman_tv.setVisibility(View.VISIBLE);
								} else {
									payment_item_price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
									payment_item_tv.setTextColor(Color.parseColor("#5B7896"));
									payment_item_price.setTextColor(Color.parseColor("#5B7896"));
									payment_item_price.setText("$" + item.optString("amount"));
									eman_tv.setVisibility(View.GONE);
								}
							}
							// A quantity above 1 is appended after "X", so name "Pen" with num 3
							// gives "PenX3".
							if (item.optInt("num") > 1) {
								payment_item_tv.setText(item.optString("name") + "X" + item.optString("num"));
							} else {
								payment_item_tv.setText(item.optString("name"));
							}
							// ruleStatus 1 replaces the price or student number set above with the
							// deadline text built from ruleTime, because it runs last.
							if (item.optInt("ruleStatus") == 1) {
								payment_item_price.setText(String.format(context.getString(R.string.eshop_deadline_less),
										item.optString("ruleTime")));
							}
						}
						return itemView;
					}

					@Override
					public long getItemId(int arg0) {
						return 0;
					}

					@Override
					public Object getItem(int arg0) {
						return null;
					}

					@Override
					public int getCount() {
						// A null items array yields no item rows.
						return items == null ? 0 : items.length();
					}
				});

				return itemView;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public int getCount() {
				return orders == null ? 0 : orders.length();
			}
		});

		// A tap on the cell root reports the bound position.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recordClickListener != null) {
					recordClickListener.onRecordClick(position, v);
				}
			}
		});

		// This is bindData's outer order list; a row tap reports the cell's position and the
		// cell's root view, not the row that was tapped.
		order_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (recordClickListener != null) {
					recordClickListener.onRecordClick(position, itemView);
				}
			}
		});
	}
}

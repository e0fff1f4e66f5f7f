/*
 * Binds one payment or order row from a JSONArray entry into the listcell_payment layout. bind
 * picks the header by data_type: 3, 4 and 5 get a merchant header and a type badge, others a plain
 * title. It colours the amount block by status and fills an inner StaticListView with the entry's
 * "items" through an anonymous adapter. In MODE_TWO it also shows a service section with order and
 * delivery details. setMode, setShowDetail and setClickListener change fields that bind and its
 * click callbacks read, and row and item taps reach the listener only for status 2.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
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
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class PaymentListCell extends ViewHolder {

    /**
     * Receives the position last passed to bind and the tapped view; for taps on inner items the
     * whole row view is passed instead.
     */
    public interface OnCellActionListener {
        void onAction(int position, View view);
    }

    /**
     * Selects whether bind shows the service section; MODE_TWO shows it for data_type 3, 4 or 5,
     * and any other mode hides it.
     */
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static class EmptyHolder{}

    View contentView;

    private OnCellActionListener clickListener;

    private int mode = MODE_ONE;
    /**
     * When false, bind hides the delivery line and makes the detail link invisible in the service
     * section, keeping its space.
     */
    private boolean showDetail = true;
    /**
     * Stored by bind before any early return and read by the click callbacks when they fire, so
     * they report the row's latest position.
     */
    private int position = 0;

    public PaymentListCell(Context context, int viewType) {
        super(context, R.layout.listcell_payment);
    }

    public void bind(final JSONArray array, int position) {
        // optJSONObject returns null for an out-of-range index or a non-object entry, in which
        // case the row's views are left as previously bound.
        final JSONObject b = array.optJSONObject(position);
        this.position = position;
        if (b == null) {
            return;
        }
        TextView order_title = itemView.findViewById(R.id.order_title);

        LinearLayout order_merchant_layout = itemView.findViewById(R.id.order_merchant_layout);

        TextView order_merchant_title = itemView.findViewById(R.id.order_merchant_title);

        ImageView order_merchant_head = itemView.findViewById(R.id.order_merchant_head);

        // Each visibility is set in both branches so a reused row does not keep the other type's
        // header.
        if (b.optInt("data_type") == 3 || b.optInt("data_type") == 4 || b.optInt("data_type") == 5) {
            order_title.setVisibility(View.GONE);
            order_merchant_layout.setVisibility(View.VISIBLE);
            order_merchant_title.setText(b.optString("name"));
            ImageLoaderHelper.displayRoundedCorner(b.optString("supplier_image"), order_merchant_head, DensityUtils.dpToPx(context, 10.0F), R.drawable.bg_head_default);
            order_merchant_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 3 opens the merchant index by merchants_code; types 4 and 5 open the
                    // community merchant page by daily_channel_id.
                    if (b.optInt("data_type") == 3) {
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", b.optString("supplier_name"));
                        intent.putExtra("merchants_code", b.optString("merchants_code"));
                        context.startActivity(intent);

                    } else {
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("name", b.optString("supplier_name"));
                        intent.putExtra("id", b.optString("daily_channel_id"));
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            order_title.setVisibility(View.VISIBLE);
            order_merchant_layout.setVisibility(View.GONE);
            order_title.setText(b.optString("name"));
        }


        TextView order_cetent = itemView.findViewById(R.id.order_cetent);
        order_cetent.setText(b.optString("expiration_date"));
        TextView order_num = itemView.findViewById(R.id.order_num);
        TextView order_lable = itemView.findViewById(R.id.order_lable);
        // The amount is shown as received with a dollar prefix; e.g. "12.50" becomes "$12.50".
        order_num.setText("$" + b.optString("amount"));

        // Statuses 1, 7 and 10 share one pair of backgrounds and differ only in label text. Every
        // other status, including a missing one, which optInt reads as 0, gets the second pair and
        // the plain payment label.
        if (b.optInt("status") == 1) {
            order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
            order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
            order_lable.setText(R.string.payment_approved);
        } else if (b.optInt("status") == 7) {
            order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
            order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
            order_lable.setText(R.string.payment_school_process);
        }else if (b.optInt("status") == 10) {
            order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#A3B5CD"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
            order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#B5C6D7"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
            order_lable.setText(R.string.payment_no_charge);
        } else {
            order_num.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#75A714"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.TOP_ALL)));
            order_lable.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#9BC941"),
                    ShapeDrawables.buildCornerRadii(context, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
            order_lable.setText(R.string.payment);
        }
        // items is final so the inner adapter can read it; the border above the inner list shows
        // only when there is at least one item.
        final JSONArray items = b.optJSONArray("items");
        if(items == null || items.length()==0){
            itemView.findViewById(R.id.payment_broder).setVisibility(View.GONE);
        }else {
            itemView.findViewById(R.id.payment_broder).setVisibility(View.VISIBLE);
        }
        StaticListView listView = itemView.findViewById(R.id.order_item);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A missing items array yields zero rows, so getView never reads it.
                return items == null ? 0 : items.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View convert = convertView;
                if (convert == null) {
                    convert = View.inflate(context, R.layout.payment_item, null);
                }
                JSONObject jsonObject = items.optJSONObject(position);
                if (jsonObject != null) {
                    // Only the first inner item shows its line; the else branch hides it again on
                    // a recycled view.
                    if (position == 0) {
                        convert.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
                    } else {
                        convert.findViewById(R.id.view_line).setVisibility(View.GONE);
                    }
                    TextView name = convert.findViewById(R.id.payment_item_tv);
                    TextView price = convert.findViewById(R.id.payment_item_price);
                    TextView eman_tv = convert.findViewById(R.id.eman_tv);
                    // For user type 1, only data_type 4 items show amounts with approval styling;
                    // other data types put the student_num value in the price slot. Other user
                    // types always get the amount styling.
                    if (UserSession.getInstance(context).getUserType() == 1) {
                        if (b.optInt("data_type") == 4) {
                            if (jsonObject.optInt("approval_status") == 4) {
                                // setFlags replaces all paint flags, so the else branch, which
                                // sets only anti-aliasing, clears strike-through left over from a
                                // recycled view.
                                price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                                name.setTextColor(Color.parseColor("#e3639a"));
                                price.setTextColor(Color.parseColor("#e3639a"));
                                price.setText("$" + jsonObject.optString("amount"));
                                eman_tv.setVisibility(View.VISIBLE);
                            } else {
                                price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                                name.setTextColor(Color.parseColor("#5B7896"));
                                price.setTextColor(Color.parseColor("#5B7896"));
                                price.setText("$" + jsonObject.optString("amount"));
                                eman_tv.setVisibility(View.GONE);
                            }

                        } else {
                            eman_tv.setVisibility(View.GONE);
                            price.setText( jsonObject.optString("student_num"));
                        }
                    } else {
                        if (jsonObject.optInt("approval_status") == 4) {
                            price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                            name.setTextColor(Color.parseColor("#e3639a"));
                            price.setTextColor(Color.parseColor("#e3639a"));
                            price.setText("$" + jsonObject.optString("amount"));
                            eman_tv.setVisibility(View.VISIBLE);
                        } else {
                            price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                            name.setTextColor(Color.parseColor("#5B7896"));
                            price.setTextColor(Color.parseColor("#5B7896"));
                            price.setText("$" + jsonObject.optString("amount"));
                            eman_tv.setVisibility(View.GONE);
                        }
                    }

                    // A quantity above 1 is appended after an X; e.g. name "Book" with num 3 shows
                    // "BookX3", while num 1 or missing shows just the name.
                    if (jsonObject.optInt("num") > 1) {
                        name.setText(jsonObject.optString("name") + "X" + jsonObject.optString("num"));
                    } else {
                        name.setText(jsonObject.optString("name"));
                    }
                    // Replaces whatever the price slot was given above with the deadline text
                    // formatted from ruleTime.
                    if (jsonObject.optInt("ruleStatus") == 1) {
                        price.setText(String.format(context.getString(R.string.eshop_deadline_less), jsonObject.optString("ruleTime")));
                    }
                }

                return convert;
            }
        });
        // The service section needs both MODE_TWO and a data_type of 3, 4 or 5; otherwise it is
        // hidden.
        if (mode == MODE_TWO && (b.optInt("data_type") == 3 || b.optInt("data_type") == 4 || b.optInt("data_type") == 5)) {
            TextView supplier_name_tv = itemView.findViewById(R.id.supplier_name_tv);
            TextView order_number_tv = itemView.findViewById(R.id.order_number_tv);
            TextView express_status_tv = itemView.findViewById(R.id.express_status_tv);
            TextView delivery_tv = itemView.findViewById(R.id.delivery_tv);

            itemView.findViewById(R.id.service_layout).setVisibility(View.VISIBLE);
            supplier_name_tv.setText(b.optString("supplier_name"));
            order_number_tv.setText(": " + b.optString("tradeno"));
            // Hidden by default and shown only when express_status is 13.
            delivery_tv.setVisibility(View.GONE);
            switch (b.optInt("express_status")) {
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
                    break;
                case 14:
                    express_status_tv.setText(context.getString(R.string.eshop_status_4));
                    break;
                case 15:
                    express_status_tv.setText(context.getString(R.string.eshop_status_5));
                    break;
            }
            // For data_type 5, status 1 or 2 replaces the express status text set by the switch
            // above.
            if (b.optInt("data_type") == 5) {

                switch (b.optInt("status")) {
                    case 1:
                        express_status_tv.setText(context.getString(R.string.eshop_activity_status_0));
                        break;
                    case 2:
                        express_status_tv.setText(context.getString(R.string.eshop_activity_status_1));
                        break;

                }
            }

            TextView detail_tv = itemView.findViewById(R.id.detail_tv);
            if (showDetail) {
                detail_tv.setVisibility(View.VISIBLE);
                detail_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens order details with pageType 1 and the whole entry serialized as
                        // JSON text.
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra("pageType", 1);
                        intent.putExtra("data", b.toString());
                        context.startActivity(intent);
                    }
                });
            } else {
                delivery_tv.setVisibility(View.GONE);
                detail_tv.setVisibility(View.INVISIBLE);
            }
        } else {
            itemView.findViewById(R.id.service_layout).setVisibility(View.GONE);
        }


        // The badge gets one colour for data_type 3 and another for 4 and 5, each used both as the
        // text colour and in the drawable from createStrokedDrawable.
        TextView goods_type = itemView.findViewById(R.id.goods_type);
        if (b.optInt("data_type") == 3 || b.optInt("data_type") == 4 || b.optInt("data_type") == 5) {
            goods_type.setVisibility(View.VISIBLE);
            if (b.optInt("data_type") == 3) {
                goods_type.setText(R.string.eshop_school_order);
                goods_type.setTextColor(Color.parseColor("#77AE0E"));
                goods_type.setBackground(ShapeDrawables.createStrokedDrawable(context, 2, 0, Color.parseColor("#77AE0E"), 1));
            }
            if (b.optInt("data_type") == 4 || b.optInt("data_type") == 5) {
                goods_type.setText(R.string.eshop_community_order);
                goods_type.setTextColor(Color.parseColor("#E99D3D"));
                goods_type.setBackground(ShapeDrawables.createStrokedDrawable(context, 2, 0, Color.parseColor("#E99D3D"), 1));
            }
        } else {
            goods_type.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps are forwarded only when a listener is set and the status is 2. The
                // position is read from the field, while the closure holds this bind's entry.
                if (clickListener != null && b.optInt("status") == 2) {
                    if (clickListener != null) {
                        clickListener.onAction(PaymentListCell.this.position, v);
                    }
                }
            }
        });
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Taps on an inner item report the row, not the item: the row position and
                // itemView go to the listener, again only for status 2.
                if (b.optInt("status") == 2 && clickListener != null) {
                    clickListener.onAction(PaymentListCell.this.position, itemView);
                }
            }
        });

    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public void setClickListener(OnCellActionListener listener) {
        this.clickListener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}

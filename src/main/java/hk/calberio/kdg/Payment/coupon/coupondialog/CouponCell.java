/*
 * Fills one coupon row from a JSON array and wires up its taps. bind() reads the mode and
 * selectable fields, which must already be set. Select mode reads one set of keys (ruleType,
 * status, expiryDesc, payAmount, type), and normal mode reads another (rule_type, use_status,
 * end_date, amount, coupon_type). Both paths fill the same views: amount or logo, badge, expiry
 * line, QR icon and receive button. Taps go to the CouponActionListener held by the cell, to the
 * web or about activities, or to the QR and use-type dialogs. Those dialogs rebuild their content
 * from the same item.
 */
package hk.calberio.kdg.Payment.coupon.coupondialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.community.CouponAboutActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.VerticalTextView;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Holds one inflated listcell_coupon view plus the per-row flags that change how bind() reads the
 * item.
 */
public class CouponCell extends ViewHolder {
    /**
     * Select mode reads the camelCase keys and status. Any other mode value, including
     * MODE_NORMAL, takes the snake_case path with use_status.
     */
    public static final int MODE_SELECT = 1;
    public static final int MODE_NORMAL = 0;

    /**
     * Callbacks raised by row taps. Every call is skipped while no listener is set.
     */
    public interface CouponActionListener {
        /**
         * Raised with the item's "id" string when the receive button is tapped on a coupon whose
         * status is 0.
         */
        public void onReceiveCoupon(String couponId);
        /**
         * Raised only in normal mode while selectable, with the position passed to bind, when the
         * row is tapped.
         */
        public void onUseCouponAt(int position);
    }

    /**
     * Read at click time, not at bind time, so a listener set after bind still gets later taps.
     */
    private CouponActionListener listener;

    /**
     * When true, the terms link does nothing and, in normal mode, the whole row becomes a pick
     * target instead of the receive button.
     */
    private boolean selectable;
    private int mode;
    /**
     * The layout is fixed to listcell_coupon. The useType argument is not stored.
     */
    public CouponCell(Context context, int useType) {
        super(context, R.layout.listcell_coupon);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Each call sets visibility, text, backgrounds and click listeners again, because recycled
     * views keep whatever the previous row left in them.
     */
    public void bind(JSONArray array, final int position) {
        final JSONObject item = array.optJSONObject(position);
        // optJSONObject gives null for a position out of range or a non-object entry, so the views
        // stay as they were last bound.
        if (item == null) return;

        RelativeLayout amountLayout = itemView.findViewById(R.id.amount_layout);
        TextView amountTv = itemView.findViewById(R.id.amount_tv);
        TextView nameTv = itemView.findViewById(R.id.name_tv);
        TextView descTv = itemView.findViewById(R.id.desc_tv);
        TextView dateTv = itemView.findViewById(R.id.date_tv);
        final TextView termsTv = itemView.findViewById(R.id.terms_tv);
        RelativeLayout receiveLayout = itemView.findViewById(R.id.receive_layout);
        TextView receiveTv = itemView.findViewById(R.id.receive_tv);
        VerticalTextView receiveEnTv = itemView.findViewById(R.id.receive_en_tv);
        TextView labelTv = itemView.findViewById(R.id.label_tv);
        FrameLayout maskLayout = itemView.findViewById(R.id.mask_layout);
        TextView unitTv = itemView.findViewById(R.id.unit_tv);
        final ImageView qrcodeImg = itemView.findViewById(R.id.qrcode_img);
        final ImageView logoImg = itemView.findViewById(R.id.logo_img);
        LinearLayout amountTextLayout = itemView.findViewById(R.id.amount_text_layout);

        receiveEnTv.setTextColor(Color.WHITE);
        // The 14 dp size is converted to pixels before it goes to the vertical text view.
        receiveEnTv.setTextSize(DensityUtils.dpToPx(context, 14.0F));
        receiveEnTv.setTextBold(true);
        // Only one of the two receive labels is visible: the horizontal one for Chinese locales,
        // the vertical one otherwise.
        if (TaskParams.isChineseLocale(context)) {
            receiveTv.setVisibility(View.VISIBLE);
            receiveEnTv.setVisibility(View.GONE);
        } else {
            receiveTv.setVisibility(View.GONE);
            receiveEnTv.setVisibility(View.VISIBLE);
        }

        // Stays 0 only if the item lacks the key, and a 0 then falls through to the logo branch
        // below.
        int ruleType = 0;

        // Both flags are read once here, and the click listeners created below capture these
        // values.
        final int offlineCoupon = item.optInt("useOffline");
        final int onlineCoupon = item.optInt("useOnline");
        // Each branch reads its own key names, so an item built for the other mode shows empty
        // text and zero values.
        if (mode == MODE_SELECT) {
            ruleType = item.optInt("ruleType");
            final int status = item.optInt("status");

            nameTv.setText(item.optString("name"));
            descTv.setText(item.optString("couponUseRule"));
            // For example, an expiryDesc of "Dec 31" shows the valid-date label, a space, then
            // "Dec 31".
            dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("expiryDesc"));

            // A missing key also gives an empty string, which hides the terms link.
            if (TextUtils.isEmpty(item.optString("rule_url"))) {
                termsTv.setVisibility(View.GONE);
            } else {
                termsTv.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the link is hidden, but a hidden view receives no
            // taps.
            termsTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectable) return;

                    TaskParams params = TaskParams.getInstance(context);
                    String userId = params.getUserId();
                    String token = params.getToken();

                    Intent intent = new Intent(context, BaseWebViewActivity.class);
                    // The token and student id are appended with "&", so rule_url must already
                    // carry a query string for the result to parse.
                    intent.putExtra("url", item.optString("rule_url") + "&token=" + token + "&studentid=" + userId);
                    context.startActivity(intent);
                }
            });

            String amount = "";

            // ruleType 1 shows a fixed amount, 2 a discount, and 3 a logo. Any other value skips
            // all three branches, so the visibility from the previous bind stays.
            if (ruleType == 1) {
                amountTextLayout.setVisibility(View.VISIBLE);
                logoImg.setVisibility(View.GONE);
                // payAmount is used as the raw string, so a value such as "12.50" counts five
                // characters in the sizing below.
                amount = item.optString("payAmount");
                unitTv.setVisibility(View.GONE);

                if (item.optInt("type") == 1) {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#9cedf1"), 10));
                    labelTv.setText(R.string.coupon_b2b_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_coupon_b2b_item);
                } else {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context,  Color.parseColor("#ffe687"), 10));
                    labelTv.setText(R.string.coupon_b2c_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_coupon_b2c_item);
                }
            } else if (ruleType == 2) {
                amountTextLayout.setVisibility(View.VISIBLE);
                logoImg.setVisibility(View.GONE);
                unitTv.setVisibility(View.VISIBLE);
                int couponDiscount = item.optInt("discount");
                // The figure shown is the part taken off. For example, a discount of 85 shows
                // "15", and the unit view is made visible beside it.
                amount = (100 - couponDiscount) + "";

                if (item.optInt("type") == 1) {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#9cedf1"), 10));
                    labelTv.setText(R.string.coupon_b2b_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_discount_b2b_item);
                } else {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context,  Color.parseColor("#ffe681"), 10));
                    labelTv.setText(R.string.coupon_b2c_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_discount_b2c_item);
                }
            } else  if (ruleType == 3) {
                amountTextLayout.setVisibility(View.GONE);
                logoImg.setVisibility(View.VISIBLE);
                labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DBEDCA"), 10));
                labelTv.setText(R.string.coupon_experience);
                amountLayout.setBackgroundResource(R.drawable.bg_coupon_experience);
            }
            // Shorter amounts get larger text. For example, "15" gets 40 dip, "120" 34, "1200" 30,
            // and an empty or five-character string 20.
            if (ruleType == 1 || ruleType == 2) {
                int length = amount.length();
                if (length == 1 || length == 2) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                } else if (length == 3) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
                } else if (length == 4) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                } else {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                amountTv.setText(amount);
            } else {
                // Reached for ruleType 3 and for any value outside 1 to 3. A missing logo key
                // passes an empty URL to the loader.
                String logoUrl = item.optString("logo");
                ImageLoaderHelper.displayDefault(logoUrl, logoImg);
            }

            // The QR icon is shown only for coupons usable offline.
            if (offlineCoupon == 1) {
                qrcodeImg.setVisibility(View.VISIBLE);
                qrcodeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the status captured at bind time. Only received (1) and used (2)
                        // coupons open the code dialog, and any other value ignores the tap.
                        switch (status) {
                            case 1:
                            case 2:
                                showQrCodeDialog(item);
                                break;
                            case 0:
                            case 3:
                                break;
                        }
                    }
                });
            } else {
                qrcodeImg.setVisibility(View.GONE);
            }

            // Reads status again instead of reusing the captured value, which gives the same
            // result. Values outside 0 to 3 leave the button as the recycled view had it.
            switch (item.optInt("status")) {
                case 0:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_get);
                    receiveTv.setText(R.string.receive);
                    receiveEnTv.setText(context.getString(R.string.receive));
                    break;
                case 1:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receiveTv.setText(R.string.received);
                    receiveEnTv.setText(context.getString(R.string.received));

                    // A flag of 1 adds the expire-soon text and the highlight colour to the date
                    // line. Any other value gives the plain grey line.
                    int hasReminder = item.optInt("has_expire_reminder");
                    if (hasReminder == 1) {
                        dateTv.setTextColor(Color.parseColor("#EF6A9A"));
                        dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("expiryDesc") + "  " + context.getString(R.string.coupon_expire_soon));
                    } else {
                        dateTv.setTextColor(Color.parseColor("#A0A0A0"));
                        dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("expiryDesc"));
                    }
                    break;
                case 2:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receiveTv.setText(R.string.coupon_used);
                    receiveEnTv.setText(context.getString(R.string.coupon_used));
                    break;
                case 3:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receiveTv.setText(R.string.coupon_expired);
                    receiveEnTv.setText(context.getString(R.string.coupon_expired));
                    break;
            }

            // In select mode this listener is always replaced, whatever the selectable flag, so
            // the button never opens the use flow here.
            receiveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an unclaimed coupon (status 0) reports a receive request. A null
                    // listener drops the tap silently.
                    switch (status) {
                        case 0:
                            if (listener != null) {
                                listener.onReceiveCoupon(item.optString("id"));
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            break;
                    }
                }
            });

        } else {
            // Normal mode reads rule_type and use_status in place of ruleType and status.
            ruleType = item.optInt("rule_type");
            final int useStatus = item.optInt("use_status");

            nameTv.setText(item.optString("name"));
            // The description comes from rule_desc, and the expiry text is the raw end_date
            // string.
            descTv.setText(item.optString("rule_desc"));
            dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("end_date"));

            if (TextUtils.isEmpty(item.optString("rule_url"))) {
                termsTv.setVisibility(View.GONE);
            } else {
                termsTv.setVisibility(View.VISIBLE);
            }
            // Same terms handling as select mode: ignored while selectable, otherwise it opens the
            // rule page with the session token.
            termsTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectable) return;

                    TaskParams params = TaskParams.getInstance(context);
                    String userId = params.getUserId();
                    String token = params.getToken();

                    Intent intent = new Intent(context, BaseWebViewActivity.class);
                    intent.putExtra("url", item.optString("rule_url") + "&token=" + token + "&studentid=" + userId);
                    context.startActivity(intent);
                }
            });

            // Built by string concatenation so that the integer amount becomes its decimal text.
            String amount = "";

            if (ruleType == 1) {
                amountTextLayout.setVisibility(View.VISIBLE);
                logoImg.setVisibility(View.GONE);
                // optInt turns a missing or non-numeric amount into 0, which shows "0". Decimal
                // places are dropped, so 12.5 shows "12".
                amount += item.optInt("amount");
                unitTv.setVisibility(View.GONE);
                if (item.optInt("coupon_type") == 1) {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#9cedf1"), 10));
                    labelTv.setText(R.string.coupon_b2b_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_coupon_b2b_item);
                } else {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context,  Color.parseColor("#ffe681"), 10));
                    labelTv.setText(R.string.coupon_b2c_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_coupon_b2c_item);
                }
            } else if (ruleType == 2) {
                amountTextLayout.setVisibility(View.VISIBLE);
                logoImg.setVisibility(View.GONE);
                unitTv.setVisibility(View.VISIBLE);
                int couponDiscount = item.optInt("discount");
                // Same discount rule as select mode. A discount of 70 shows "30", and a missing
                // discount shows "100".
                amount = (100 - couponDiscount) + "";

                if (item.optInt("coupon_type") == 1) {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#9cedf1"), 10));
                    labelTv.setText(R.string.coupon_b2b_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_discount_b2b_item);
                } else {
                    labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context,  Color.parseColor("#ffe681"), 10));
                    labelTv.setText(R.string.coupon_b2c_use);
                    amountLayout.setBackgroundResource(R.drawable.bg_discount_b2c_item);
                }
            } else  if (ruleType == 3) {
                amountTextLayout.setVisibility(View.GONE);
                logoImg.setVisibility(View.VISIBLE);
                labelTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DBEDCA"), 10));
                labelTv.setText(R.string.coupon_experience);
                amountLayout.setBackgroundResource(R.drawable.bg_coupon_experience);
            }
            // Same length-based sizing as select mode, applied to the integer-derived amount.
            if (ruleType == 1 || ruleType == 2) {
                int length = amount.length();
                if (length == 1 || length == 2) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                } else if (length == 3) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
                } else if (length == 4) {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                } else {
                    amountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                amountTv.setText(amount);
            } else {
                String logoUrl = item.optString("logo");
                ImageLoaderHelper.displayDefault(logoUrl, logoImg);
            }

            // The QR tap is routed through handleQrClickReceived, which applies the same
            // received-or-used rule as select mode.
            if (offlineCoupon == 1) {
                qrcodeImg.setVisibility(View.VISIBLE);
                qrcodeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleQrClickReceived(useStatus, item, v);
                    }
                });
            } else {
                qrcodeImg.setVisibility(View.GONE);
            }

            // In normal mode a received coupon (1) shows a use button instead of a received label.
            switch (useStatus) {
                case 0:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_get);
                    receiveTv.setText(R.string.receive);
                    receiveEnTv.setText(context.getString(R.string.receive));
                    break;
                case 1:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_getted);
                    receiveTv.setText(R.string.coupon_use);
                    receiveEnTv.setText(context.getString(R.string.coupon_use));

                    // Same expire-soon rule as select mode, but the date text comes from end_date.
                    int hasReminder = item.optInt("has_expire_reminder");
                    if (hasReminder == 1) {
                        dateTv.setTextColor(Color.parseColor("#EF6A9A"));
                        dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("end_date") + "  " + context.getString(R.string.coupon_expire_soon));
                    } else {
                        dateTv.setTextColor(Color.parseColor("#A0A0A0"));
                        dateTv.setText(context.getString(R.string.coupon_valid_date) + " " + item.optString("end_date"));
                    }
                    break;
                case 2:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receiveTv.setText(R.string.coupon_used);
                    receiveEnTv.setText(context.getString(R.string.coupon_used));
                    break;
                case 3:
                    receiveLayout.setBackgroundResource(R.drawable.bg_coupon_receive);
                    receiveTv.setText(R.string.coupon_expired);
                    receiveEnTv.setText(context.getString(R.string.coupon_expired));
                    break;
            }

            // While selectable, rows are picked by tapping the whole row. The receive button's
            // listener is not reassigned in this case.
            if (selectable) {
                // This check reads "status", not use_status. An item with status 2 is covered by
                // the mask and its row tap is cleared.
                if (item.optInt("status") == 2) {
                    maskLayout.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(null);
                } else {
                    maskLayout.setVisibility(View.GONE);
                    // Passes the bind position, not the item, so the listener must look the coupon
                    // up in the same array.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onUseCouponAt(position);
                            }
                        }
                    });
                }
            } else {
                // Only when not selectable does the receive button handle claim and use actions.
                receiveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads use_status from the item at tap time. Changes made to the JSON
                        // object after binding are therefore seen here.
                        switch (item.optInt("use_status")) {
                            case 0:
                                if (listener != null) {
                                    listener.onReceiveCoupon(item.optString("id"));
                                }
                                break;
                            case 1:
                                // A coupon usable both online and offline lets the user choose
                                // through a bottom menu.
                                if (offlineCoupon == 1 && onlineCoupon == 1) {
                                    showUseTypeMenu(item);
                                } else {
                                    // With exactly one channel enabled, that channel opens
                                    // directly. When neither flag is 1, the tap does nothing.
                                    if (onlineCoupon == 1) {
                                        Intent intent = new Intent(context, CouponAboutActivity.class);
                                        intent.putExtra("coupon_id", item.optString("id"));
                                        context.startActivity(intent);
                                    }
                                    if (offlineCoupon == 1) {
                                        showQrCodeDialog(item);
                                    }
                                }
                                break;
                            case 2:
                            case 3:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Must be called before bind, since bind chooses its key set from this value.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Statuses 1 and 2 open the code dialog, and 0 and 3 ignore the tap.
     */
    private void handleQrClickReceived(int useStatus, JSONObject item, View v) {
        switch (useStatus) {
            case 1:
            case 2:
                showQrCodeDialog(item);
                break;
            case 0:
            case 3:
                break;
        }
    }

    /**
     * The menu layout is expected to hold dialog_item1 for online use and dialog_item2 for the QR
     * code.
     */
    private void showUseTypeMenu(final JSONObject item) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_coupon_usetype);
        // The listener passes the tapped view id on together with the item and this dialog, so the
        // handler can close it.
        dialog.setMenuListener((viewId) -> {
            onUseTypeSelected(item, dialog, viewId);
        });
        dialog.show();
    }

    /**
     * dialog_item1 opens the about screen with the coupon id, and dialog_item2 opens the code
     * dialog.
     */
    private void onUseTypeSelected(final JSONObject item, final CommonBottomMenuDialog commonBottomMenuDialog, int viewId) {
        switch (viewId) {
            case R.id.dialog_item1:
                Intent intent1 = new Intent(context, CouponAboutActivity.class);
                intent1.putExtra("coupon_id", item.optString("id"));
                context.startActivity(intent1);
                break;
            case R.id.dialog_item2:
                showQrCodeDialog(item);
                break;
        }
        // Runs after every selection, including ids that match neither case, so the menu always
        // closes.
        commonBottomMenuDialog.dismissDialog();
    }

    /**
     * Builds a new dialog on each call, so repeated taps stack separate dialogs.
     */
    private void showQrCodeDialog(JSONObject item) {
        // Both modes read "code" and "qrcodeUrl", whatever mode the cell is in.
        String couponCode = item.optString("code");
        String qrcodeUrl = item.optString("qrcodeUrl");

        final Dialog dialog = new Dialog(context, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialog_coupon_qrcode, null);
        View closeImg = rootView.findViewById(R.id.close_img);
        View checkImg = rootView.findViewById(R.id.check_img);
        checkImg.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#70b72a"), 54));
        TextView codeTv = rootView.findViewById(R.id.code_tv);
        TextView userNameTv = rootView.findViewById(R.id.user_name_tv);
        ImageView codeImg = rootView.findViewById(R.id.code_img);
        LinearLayout usedLayout = rootView.findViewById(R.id.used_layout);

        codeTv.setText(couponCode);

        // The user shown depends on account type: type 3 takes the "user" object inside the stored
        // info, and other types take the current user.
        JSONObject user = null;
        int type = TaskParams.getInstance(context).getUserType();
        if (type == 3) {
            JSONObject userInfo = TaskParams.getInstance(context).getInfo();
            if (userInfo != null)
                user = userInfo.optJSONObject("user");
        } else {
            user = TaskParams.getInstance(context).getCurrentUser();
        }
        if (user != null) {
            // In a Chinese locale this shows name_zh. Otherwise it shows name_en, falling back to
            // name_zh when name_en is empty or missing.
            userNameTv.setText(TaskParams.isChineseLocale(context) ? user.optString("name_zh") : (user.optString("name_en").equalsIgnoreCase("") ? user.optString("name_zh") : user.optString("name_en")));
        } else {
            userNameTv.setText("");
        }

        ImageLoaderHelper.displayDefault(qrcodeUrl, codeImg);
        // Status is read from the key that matches the cell's mode. A value of 2 shows the used
        // overlay on top of the code.
        int useStatus = mode == MODE_SELECT ? item.optInt("status") : item.optInt("use_status");
        if (useStatus == 2) {
            usedLayout.setVisibility(View.VISIBLE);
        } else {
            usedLayout.setVisibility(View.GONE);
        }

        View contentLayout = rootView.findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));
        // The close icon dismisses the dialog. A tap outside also cancels it, because of
        // setCanceledOnTouchOutside below.
        closeImg.setOnClickListener((view) -> {
            dismissDialog(dialog, view);
        });

        // The content view is set before show() so the dialog appears fully built.
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Window parameters are applied after show(), on the dialog that is already displayed,
        // with centred gravity.
        AndroidUtils.setDialogWindowParams(dialog, context, -1, Gravity.CENTER);
    }

    /**
     * Static helper used by the close-icon lambda. Only the dialog argument is used.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The listener is kept by the cell and is read at each tap instead of being copied into the
     * click handlers.
     */
    public void setListener(CouponActionListener listener) {
        this.listener = listener;
    }
}

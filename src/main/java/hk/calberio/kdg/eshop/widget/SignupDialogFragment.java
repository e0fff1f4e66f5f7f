/*
 * Shows a bottom-sheet dialog for signing up to an activity. The user picks one period and ticket
 * counts, and the dialog then opens SubmitSignupActivity. The activity JSON arrives as a string
 * argument. initData parses it and refreshViews builds the period list, the ticket list and the
 * order list from it. Each selection change reruns the same chain: rebuild the tickets if the
 * period changed, then update the selection text, the buy-button state and the total. A successful
 * submit result or an order-submit task result opens a second dialog that either leads to
 * PaymentActivity or simply closes.
 */
package hk.calberio.kdg.eshop.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.eshop.SubmitSignupActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.welrolor.ApiTask;
import hk.beldelix.MathUtil;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupDialogFragment extends DialogFragment
        implements View.OnClickListener, ApiTask.ResponseListener {

    /**
     * Set by newInstance to the most recently created fragment; every call replaces it.
     */
    private static SignupDialogFragment instance = null;
    private LoadingDialog loadingDialog;
    private Window dialogWindow;
    /**
     * data is the parsed argument. specifications maps "periodId_ticketId" keys to ticket objects
     * that carry price, name, id and goods_id.
     */
    private JSONObject data, specifications;
    /**
     * orderArray holds the specification objects themselves, not copies, so a "count" written here
     * is also stored inside data. A count set for one period is still there after switching away
     * and back.
     */
    private JSONArray periodArray, ticketArray, orderArray;
    /**
     * Cap on the sum of all ticket counts. It is copied from the checked period's "restriction"
     * whenever PeriodAdapter renders that row.
     */
    private int maxCount;
    private double totalPrice = 0;
    /**
     * Set by buildSelectionText only when there is something to show, so they keep their last
     * non-empty value and are passed on to SubmitSignupActivity.
     */
    private String periodName = "", ticketName = "";
    private ImageView goodsImage;
    private TextView nameText, chooseText, priceText;
    private PeriodAdapter periodAdapter;
    private TicketAdapter ticketAdapter;
    private NoScrollListView periodList, ticketList;
    private TextView tipText, tip2Text;
    private TextView buyButton;

    private float cornerRadius;

    private void initData() {

        // Converts 25 dp to pixels once. The same radius is reused for all eight corner values of
        // every gradient button.
        cornerRadius = DensityUtils.dpToPx(getActivity(), 25.0F);

        try {
            // The argument is absent when newInstance got null. In that case data stays null and
            // refreshViews only resets the text, button and price.
            String json = getArguments().getString("data");
            if (json != null) {
                data = new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Needs the views and adapters created in bindViews, which is why onCreateDialog calls
        // bindViews first.
        refreshViews();
    }

    private void bindViews(Dialog dialog) {
        // Created here but never shown in this class; it is only dismissed on error, on submit
        // results and in onStop.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.close_btn).setOnClickListener(this);
        goodsImage = dialog.findViewById(R.id.goods_img);
        nameText = dialog.findViewById(R.id.name_tv);
        chooseText = dialog.findViewById(R.id.choose_tv);
        priceText = dialog.findViewById(R.id.price_tv);

        periodList = dialog.findViewById(R.id.period_list);
        ticketList = dialog.findViewById(R.id.tickets_list);
        periodAdapter = new PeriodAdapter(getActivity());
        ticketAdapter = new TicketAdapter(getActivity());
        periodList.setAdapter(periodAdapter);
        ticketList.setAdapter(ticketAdapter);

        tipText = dialog.findViewById(R.id.tip_tv);
        tip2Text = dialog.findViewById(R.id.tip2_tv);

        buyButton = dialog.findViewById(R.id.buy_btn);
        buyButton.setOnClickListener(this);
    }

    /**
     * Collects the chosen period and the non-zero ticket lines, then starts SubmitSignupActivity
     * for request code 101, which onActivityResult answers.
     */
    private void submitSignup() {
        String activityId = data.optString("id");
        String periodId = "";

        // If several periods were flagged, the last flagged one wins; an empty id is sent when
        // none is.
        for (int i = 0; i < periodArray.length(); i++) {
            if (periodArray.optJSONObject(i).optBoolean("isCheck")) {
                periodId = periodArray.optJSONObject(i).optString("id");
            }

        }

        // Shadows the ticketArray field. This local array holds only the request lines: goods_id,
        // specifications_id taken from the specification's "id", and number.
        JSONArray ticketArray = new JSONArray();
        if (orderArray != null) {
            for (int i = 0; i < orderArray.length(); i++) {
                if (orderArray.optJSONObject(i).optInt("count") > 0) {
                    JSONObject ticketObj = orderArray.optJSONObject(i);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("goods_id", ticketObj.optString("goods_id"));
                        object.put("specifications_id", ticketObj.optString("id"));
                        object.put("number", ticketObj.optInt("count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ticketArray.put(object);
                }
            }
        }

        Intent submitIntent = new Intent(getActivity(), SubmitSignupActivity.class);
        submitIntent.putExtra("acitivtyId", activityId);
        submitIntent.putExtra("periodId", periodId);
        submitIntent.putExtra("orderArray",
                ticketArray.toString());
        submitIntent.putExtra("goods_name", data.optString("title"));
        submitIntent.putExtra("goods_img", data.optString("thumbnail"));
        // The total computed by updateTotalPrice, sent as a string, for example "131.0".
        submitIntent.putExtra("goods_price", "" + totalPrice);
        submitIntent.putExtra("goods_period", periodName);
        submitIntent.putExtra("goods_tickets", ticketName);
        submitIntent.putExtra("isApprove", data.optInt("audit"));
        startActivityForResult(submitIntent, 101);
    }

    /**
     * Enables the buy button only when 1 <= total tickets <= the checked period's restriction. For
     * example, restriction 4 with counts 2 and 3 gives 5, so the button turns gray and loses its
     * listener. With no checked period, restriction stays 0 and every non-zero total disables the
     * button.
     */
    private void updateBuyButton() {
        if (periodArray != null && ticketList != null) {
            int restriction = 0;
            for (int i = 0; i < periodArray.length(); i++) {
                if (periodArray.optJSONObject(i).optBoolean("isCheck")) {
                    restriction = periodArray.optJSONObject(i).optInt("restriction");
                }
            }

            int total = 0;
            for (int i = 0; i < orderArray.length(); i++) {
                total += orderArray.optJSONObject(i).optInt("count");
            }
            // Removing the listener, not just recoloring, is what actually blocks submitSignup.
            if (total == 0 || total > restriction) {
                buyButton.setBackground(ShapeDrawables.createColorGradient(new int[]{0xff9b9b9b,
                        0xff646464}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
                buyButton.setOnClickListener(null);
            } else {
                buyButton.setBackground(ShapeDrawables.createColorGradient(new int[]{0xffef9420,
                        0xffe88406}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
                buyButton.setOnClickListener(this);
            }
        } else {
            // This branch only recolors the button. It does not touch the listener, so the button
            // keeps whatever click listener it had before.
            buyButton.setBackground(ShapeDrawables.createColorGradient(new int[]{0xff9b9b9b,
                    0xff646464}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
        }
    }

    /**
     * Rebuilds all state from data. It guarantees that exactly one period is checked when none
     * was, by flagging the first, so the ticket list and restriction have a period to use.
     */
    private void refreshViews() {
        if (data != null) {
            nameText.setText(data.optString("title"));
            specifications = data.optJSONObject("goodsSpecifications");
            periodArray = data.optJSONArray("activityPeriodList");
            if (periodArray != null) {
                boolean isHaveCheck = false;
                for (int i = 0; i < periodArray.length(); i++) {
                    if (periodArray.optJSONObject(i).optBoolean("isCheck")) {
                        isHaveCheck = true;
                    }
                }
                // An empty period list is left unchecked. updateTicketList then builds keys with
                // an empty period id.
                if (!isHaveCheck && periodArray.length() != 0) {
                    try {
                        periodArray.optJSONObject(0).put("isCheck", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            periodAdapter.setData(periodArray);

            ticketArray = data.optJSONArray("activityTicketsList");
            // Called only when data is present, because it reads periodArray, ticketArray and
            // specifications.
            updateTicketList();
        }

        chooseText.setText(buildSelectionText());
        updateBuyButton();
        updateTotalPrice();
    }

    /**
     * Sums sales_price × count over the current order lines. For example, 50.5 × 2 + 30 × 1 gives
     * 131.0, shown as "HK$131.0". The result is cached in totalPrice for submitSignup and the
     * payment step.
     */
    private void updateTotalPrice() {
        double total = 0;
        for (int i = 0; orderArray != null && i < orderArray.length(); i++) {
            JSONObject object = orderArray.optJSONObject(i);
            total = MathUtil.add(total, MathUtil.multiply(
                    object.optDouble("sales_price", 0),
                    object.optDouble("count", 0)));
        }

        priceText.setText("HK$" + total);
        totalPrice = total;
    }

    /**
     * Builds the follow-up dialog from the "audit" flag. Every way of closing it, whether confirm,
     * close or cancel, also dismisses this fragment.
     */
    private void showSuccessDialog() {

        int audit = data.optInt("audit");

        final Dialog dialog = new Dialog(getActivity(), R.style.AwardDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View container = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_singup_success,
                null);
        ImageView iconImage = container.findViewById(R.id.icon_img);
        TextView titleText = container.findViewById(R.id.title_tv);
        TextView descText = container.findViewById(R.id.desc_tv);
        TextView confirmButton = container.findViewById(R.id.confirm_btn);
        // Back or an outside touch cancels the inner dialog; this listener then closes the signup
        // sheet too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });

        if (audit == 0) { // 是否需要審批，0是不需要，1是需要
            iconImage.setImageResource(R.drawable.icon_singup_success_2);
            titleText.setText(R.string.signup_dialog_success);
            descText.setText(R.string.signup_dialog_success_tip);
            confirmButton.setText(R.string.pay_now);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a PaymentActivity is already open, it and the two community screens are
                    // finished first, so the new PaymentActivity starts without them.
                    if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
                        CalberioApp.getInstance().finishActivityByName(PaymentActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByName(ActivityClassDetailActivity.class.getName());
                        CalberioApp.getInstance().finishActivityByName(ActivityListActivity.class.getName());
                    }
                    Intent paymentIntent = new Intent(getContext(), PaymentActivity.class);
                    paymentIntent.putExtra("isGoods", true);
                    // A zero total selects item 2; any other total selects item 3 and also sets
                    // is_show.
                    paymentIntent.putExtra("currentItem", getTotalPrice(SignupDialogFragment.this) == 0 ? 2 : 3);
                    if (getTotalPrice(SignupDialogFragment.this) != 0) {
                        paymentIntent.putExtra("is_show", true);
                    }
                    // The inner dialog and this fragment are dismissed after the new activity is
                    // started.
                    getActivity().startActivity(paymentIntent);
                    dialog.dismiss();
                    dismiss();
                }
            });
        } else {
            iconImage.setImageResource(R.drawable.icon_singup_success);
            titleText.setText(R.string.signup_dialog_wait);
            descText.setText(R.string.signup_dialog_wait_tip);
            confirmButton.setText(R.string.confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dismiss();
                }
            });
        }

        container.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismiss();
            }
        });

        LinearLayout contentLayout = container.findViewById(R.id.content_layout);
        confirmButton.setBackground(ShapeDrawables.createColorGradient(new int[]{0xffef9420,
                0xffe88406}, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
        // The rounded light-gray panel is drawn in code, not taken from the layout.
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(getActivity(),
                Color.parseColor("#f5f5f7"), 4));

        dialog.setContentView(container);

        dialog.show();
    }

    /**
     * Builds the "chosen" line and sets periodName and ticketName as side effects. With period
     * "Morning" checked and Adult count 2, it returns eshop_choosed + "Morning:Adultx2",
     * periodName becomes "Morning" and ticketName becomes "Adult*2".
     */
    private String buildSelectionText() {
        String ticketTxt = "";
        String txt = "";

        if (periodArray != null) {
            for (int i = 0; i < periodArray.length(); i++) {
                JSONObject object = periodArray.optJSONObject(i);
                if (object.optBoolean("isCheck")) {
                    txt += object.optString("name") + ":";
                }
            }


        }
        if (!TextUtils.isEmpty(txt)) {
            // Drops the trailing ":" added after each checked period name.
            periodName = txt.substring(0, txt.length() - 1);
        }

        if (orderArray != null) {
            for (int i = 0; i < orderArray.length(); i++) {
                JSONObject object = orderArray.optJSONObject(i);
                if (object.optInt("count") != 0) {
                    ticketTxt += object.optString("name") + "*" + object.optString("count")
                            + "、";
                    txt += object.optString("name") + "x" + object.optString("count")
                            + "、";
                }
            }
        }

        // With no checked period and no counted tickets, it returns an empty string and both name
        // fields keep their old values.
        if (TextUtils.isEmpty(txt)) {
            return txt;
        } else {
            if (!TextUtils.isEmpty(ticketTxt)) {
                ticketName = ticketTxt.substring(0, ticketTxt.length() - 1);
            }
            // Drops the trailing "、" separator.
            return getString(R.string.eshop_choosed) + txt.substring(0, txt.length() - 1);
        }
    }

    /**
     * Serialises the JSON into the arguments so it survives fragment recreation. initData parses
     * it back in onCreateDialog.
     */
    public static SignupDialogFragment newInstance(JSONObject data) {
        instance = new SignupDialogFragment();

        Bundle args = new Bundle();
        if (null != data) {
            args.putString("data", data.toString());
        }
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onTaskStart(ApiTask.TaskType type) {
    }

    @Override
    public void onTaskEnd(ApiTask.TaskType type) {
    }

    /**
     * Ignores results after the fragment has left its activity, because both branches need
     * getActivity() for dialogs.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        if (getActivity() == null) {
            return;
        }

        // Error results close the loading dialog and show the message, whatever the task type.
        if (result instanceof Error) {
            loadingDialog.dismiss();

            MsgDialogHelper.showMsgDialog(getActivity(), ((Error) result).getMessage(), null,
                    null);
            return;
        }

        // The JSON payload is captured but not read by the submit case.
        JSONObject data = null;

        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }

        switch (type) {
            // An order-submit result leads to the same success dialog as a RESULT_OK return from
            // SubmitSignupActivity.
            case TaskType_OrderActivitySubmit:
                loadingDialog.dismiss();
                showSuccessDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {

    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType type, Object status, Object arg) {

    }

    /**
     * Rebuilds orderArray for the checked period. For period id "7" and tickets "1" and "2", it
     * looks up "7_1" and "7_2" in specifications. Tickets without a matching key are left out, so
     * the list can be shorter than activityTicketsList.
     */
    public void updateTicketList() {
        String periodId = "";
        // Requires periodArray, ticketArray and specifications to be non-null; it is only reached
        // after refreshViews has read them from data.
        for (int i = 0; i < periodArray.length(); i++) {
            if (periodArray.optJSONObject(i).optBoolean("isCheck")) {
                periodId = periodArray.optJSONObject(i).optString("id");
            }
        }

        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < ticketArray.length(); i++) {
            arrayList.add(periodId + "_" + ticketArray.optJSONObject(i).optString("id"));
        }

        orderArray = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            if (specifications.has(arrayList.get(i))) {
                orderArray.put(specifications.optJSONObject(arrayList.get(i)));
            }
        }
        if (orderArray != null) {
            for (int i = 0; i < orderArray.length(); i++) {
                // Counts already present are kept, so only new specification objects start at 0.
                if (!orderArray.optJSONObject(i).has("count")) {
                    try {
                        orderArray.optJSONObject(i).put("count", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        ticketAdapter.setData(orderArray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Only a RESULT_OK return for request 101, the submitSignup request, opens the success
        // dialog.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                showSuccessDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            // The buy button only reaches this switch while updateBuyButton has left its listener
            // set.
            case R.id.close_btn:
                dismiss();
                return;
            case R.id.buy_btn:
                submitSignup();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built by hand, so the layout is inflated here and the views are bound
        // directly on the dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        // 去除Dialog的title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_signup_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // Stored for onStart and onStop, which swap the window animation.
        dialogWindow = dialog.getWindow();
        // 设置窗口进入和退出动画
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.gravity = Gravity.BOTTOM;
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fixed 470 dp height with full width, anchored to the bottom edge.
        p.height = DensityUtils.dpToPx(getActivity(), 470);

        dialogWindow.setAttributes(p);

        // The order matters: bindViews creates the views and adapters that initData, through
        // refreshViews, writes into.
        bindViews(dialog);
        initData();
        return dialog;
    }

    // Re-apply the window animation shortly after the dialog starts
    @Override
    public void onStart() {
        super.onStart();
        // The Handler binds to the current thread's looper; onStart runs on the main thread, so
        // the delayed task also runs there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the bottom animation that onStop replaced with AnimBottomNone, so a
                // dialog shown again can animate when it closes.
                getDialogWindow(SignupDialogFragment.this).setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // Switching to the no-animation style while stopping avoids replaying the slide when the
        // window is hidden.
        dialogWindow.setWindowAnimations(R.style.AnimBottomNone);
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    // Resets the dismissed flags through reflection, then adds the fragment by transaction
    @Override
    public void show(FragmentManager manager, String tag) {
        // The reflection builds a separate DialogFragment instance and sets its mDismissed and
        // mShownByMe flags to false. Any failure is printed and the add still happens.
        try {
            Class<?> clazz = Class.forName("androidx.fragment.app.DialogFragment");
            Constructor constructor = clazz.getConstructor();
            Object obj = constructor.newInstance();
            Field dismissed = clazz.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(obj, false);
            Field shownByMe = clazz.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // commit() throws IllegalStateException if the manager has already saved its state, so
        // show must be called before that.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    /**
     * Renders one row per order line with minus and plus buttons. Counts are written straight into
     * the shared specification objects, then the summary, button and price are recomputed.
     */
    private class TicketAdapter extends BaseAdapter {
        public TicketAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_activitytickets_list, null);
            }

            TextView countText = convertView.findViewById(R.id.count_tv);
            TextView nameText = convertView.findViewById(R.id.name_tv);
            ImageView lessButton = convertView.findViewById(R.id.less_btn);
            ImageView addButton = convertView.findViewById(R.id.add_btn);

            // items is the array last passed to setData, which is orderArray after
            // updateTicketList.
            final JSONObject object = items.optJSONObject(position);

            countText.setText(object.optInt("count") + "");
            nameText.setText(object.optString("name"));

            lessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //判断当前position的商品个数是否为0  为0不做操作
                    if (object.optInt("count") == 0) {
                        return;
                    }

                    try {
                        items.optJSONObject(position).put("count",
                                object.optInt("count") - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    TicketAdapter.this.notifyDataSetChanged();
                    chooseText.setText(buildSelectionText());
                    updateBuyButton();
                    updateTotalPrice();
                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit applies to the sum over all ticket types, not to each type. With
                    // maxCount 4 and counts 3 and 1, no plus button can add more.
                    int count = 0;
                    for (int i = 0; i < items.length(); i++) {
                        count += items.optJSONObject(i).optInt("count");
                    }

                    // maxCount is 0 until the checked period row has been rendered, so until then
                    // every plus press is refused.
                    if (count >= getMaxCount(SignupDialogFragment.this)) {
                        return;
                    } else {
                        try {
                            items.optJSONObject(position).put("count",
                                    object.optInt("count") + 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TicketAdapter.this.notifyDataSetChanged();
                    }

                    // Runs even when the cap refused the increment, which simply redraws the same
                    // state.
                    chooseText.setText(buildSelectionText());
                    updateBuyButton();
                    updateTotalPrice();
                }
            });
            return convertView;
        }
    }

    /**
     * Renders the period chips. The checked row's getView also pushes that period's restriction
     * into maxCount and the tip texts, so these limits follow whatever the list last drew.
     */
    private class PeriodAdapter extends BaseAdapter {

        public PeriodAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_actiivtyperiod_list, null);
            }

            final JSONObject object = items.optJSONObject(position);

            TextView nameText = convertView.findViewById(R.id.name_tv);
            nameText.setText(object.optString("name"));

            if (object.optBoolean("isCheck")) {
                setMaxCount(SignupDialogFragment.this, object.optInt("restriction"));
                getTipText(SignupDialogFragment.this).setText(String.format(getString(R.string.signup_ticket_tip),
                        object.optString("restriction")));
                // The second tip is shown only for restrictions of 10 or fewer.
                if (object.optInt("restriction") <= 10) {
                    getTip2Text(SignupDialogFragment.this).setVisibility(View.VISIBLE);
                } else {
                    getTip2Text(SignupDialogFragment.this).setVisibility(View.GONE);
                }

                int color = Color.parseColor("#eca95e");

                nameText.setTextColor(color);
                nameText.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(),
                        2, Color.parseColor("#fff6e1"), color, 1));
            } else {
                int color = Color.parseColor("#646464");
                nameText.setTextColor(color);
                nameText.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(),
                        2, Color.parseColor("#ededed"), 0, 1));
            }


            // Tapping a chip checks only that period. The ticket list is then rebuilt with that
            // period's specification keys, so ticket choices are per period.
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int i = 0; i < items.length(); i++) {
                        if (position == i) {
                            try {
                                items.optJSONObject(i).put("isCheck", true);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                items.optJSONObject(i).put("isCheck", false);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    PeriodAdapter.this.notifyDataSetChanged();
                    updateTicketList();
                    chooseText.setText(buildSelectionText());
                    updateBuyButton();
                    updateTotalPrice();
                }
            });

            return convertView;
        }
    }

    /**
     * Static accessors give the inner adapters and callbacks access to fragment fields through an
     * explicit instance argument.
     */
    static double getTotalPrice(SignupDialogFragment fragment) {
        return fragment.totalPrice;
    }

    static TextView getChooseText(SignupDialogFragment fragment) {
        return fragment.chooseText;
    }

    static int getMaxCount(SignupDialogFragment fragment) {
        return fragment.maxCount;
    }

    static TextView getTipText(SignupDialogFragment fragment) {
        return fragment.tipText;
    }

    static TextView getTip2Text(SignupDialogFragment fragment) {
        return fragment.tip2Text;
    }

    static Window getDialogWindow(SignupDialogFragment fragment) {
        return fragment.dialogWindow;
    }

    static void setMaxCount(SignupDialogFragment fragment, int count) {
        fragment.maxCount = count;
    }

    /**
     * Also updates periodName and ticketName as side effects of buildSelectionText.
     */
    static String getSelectionText(SignupDialogFragment fragment) {
        return fragment.buildSelectionText();
    }

    static void updateBuyButtonState(SignupDialogFragment fragment) {
        fragment.updateBuyButton();
    }

    static void refreshTotalPrice(SignupDialogFragment fragment) {
        fragment.updateTotalPrice();
    }
}

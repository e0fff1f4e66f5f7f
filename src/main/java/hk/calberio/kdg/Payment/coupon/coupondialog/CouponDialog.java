/*
 * Shows a bottom-sheet dialog that lists a merchant's coupons and sends the user either to collect
 * a coupon or to a coupons hub web page. initViews reads the merchant code and good ids from the
 * arguments, wires the buttons and, 200 ms later, requests the coupon list. Every request shows
 * the shared loading dialog and reports back to onTaskResult. That method branches on the task
 * type: it fills the adapter, reloads after a collection, or checks the QR-code setting before
 * redeeming or opening the hub. pendingGoHub and pendingCode, set before a settings request,
 * decide which of those two follows.
 */
package hk.calberio.kdg.Payment.coupon.coupondialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.calberio.kdg.Payment.coupon.CouponsHubActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponDialog extends DialogFragment implements ApiTask.ResponseListener {
    private Window dialogWindow;
    private static CouponDialog instance;

    private ListView listView;
    private CouponAdapter couponAdapter;

    private LoadingDialog loadingDialog;
    private TextView getAllView;
    private TextView goHubView;

    /**
     * Last list received from the server; it is the same array handed to the adapter.
     */
    private JSONArray couponList;
    private String goodIds;
    private String merchantsCode;
    /**
     * Set by a cell's receive action and cleared by the hub button; once the QR-code setting
     * passes, true means redeem pendingCode and false means open the hub.
     */
    private boolean pendingGoHub;
    private String pendingCode;

    /**
     * Starts the scanner with request code 1005; with CLEAR_TOP, an existing scanner instance in
     * the task is brought forward and the activities above it are removed.
     */
    private void openScanner() {
        Intent intent = new Intent(getActivity(), MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("getNotice", true);
        startActivityForResult(intent, 1005);
    }

    /**
     * Each request method has the same shape: show the blocking loading dialog, build parameters
     * from UserSession and run the task with this fragment as listener, so the loading dialog is
     * closed only in onTaskResult.
     */
    private void redeemCoupon(String redeem_code) {
        loadingDialog.show();
        HashMap<String, Object> hashMap = UserSession.getCollectCouponParams(merchantsCode, redeem_code);
        UserSession.getInstance(getActivity()).executeTask(hashMap, this);
    }

    private void loadCoupons() {
        loadingDialog.show();
        HashMap<String, Object> hashMap = UserSession.getQrcodeSettingParams();
        UserSession.getInstance(getActivity()).executeTask(hashMap, this);
    }

    /**
     * Builds its parameters from merchantsCode and goodIds, so both must already be read from the
     * arguments; it runs when the sheet opens and again after a successful collection to refresh
     * the list.
     */
    private void oneClickCollect() {
        loadingDialog.show();
        HashMap<String, Object> hashMap = UserSession.getMerchantCouponListParams(this.merchantsCode, this.goodIds);
        UserSession.getInstance(getActivity()).executeTask(hashMap, this);
    }

    /**
     * The arguments travel in a Bundle so the framework can restore them if the fragment is
     * recreated; initViews reads them back.
     */
    public static CouponDialog newInstance(String merchantsCode, String goodIds) {
        CouponDialog couponDialog = new CouponDialog();
        instance = couponDialog;
        Bundle bundle = new Bundle();
        bundle.putString("merchantsCode", merchantsCode);
        bundle.putString("goodIds", goodIds);
        instance.setArguments(bundle);
        return instance;
    }

    private void initViews(Dialog dialog) {
        ((ImageView) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        // Radius arrays hold x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded; for example, 15 dp becomes 30 px at density 2.
        int radius = DisplayUtils.dpToPx(getActivity(), 15.0f);
        View contentLayout = dialog.findViewById(R.id.content_layout);
        float f = (float) radius;
        contentLayout.setBackground(ShapeDrawables.createSolidDrawable(-1, new float[]{f, f, f, f, 0.0f, 0.0f, 0.0f, 0.0f}));
        dialog.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#05000000"), new float[]{f, f, f, f, 0.0f, 0.0f, 0.0f, 0.0f}));
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        TextView getAllTv = dialog.findViewById(R.id.getall_tv);
        getAllView = getAllTv;
        // Sends the collect request with an empty redeem code instead of a coupon id from the
        // list.
        getAllTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                redeemCoupon("");
            }
        });
        this.listView = dialog.findViewById(R.id.listView);
        CouponAdapter adapter = new CouponAdapter(getActivity());
        this.couponAdapter = adapter;
        adapter.setMode(1);
        this.couponAdapter.setListener(new CouponCell.CouponActionListener() {
            // Using a coupon does nothing from this sheet; receiving one first checks the QR-code
            // setting, and the coupon is redeemed only if that check passes.
            public void onUseCouponAt(int position) {
            }

            public void onReceiveCoupon(String couponId) {
                pendingGoHub = true;
                pendingCode = couponId;
                loadCoupons();
            }
        });
        this.listView.setAdapter(this.couponAdapter);
        this.merchantsCode = getArguments().getString("merchantsCode");
        this.goodIds = getArguments().getString("goodIds");
        // This runs 200 ms later on the current looper, after onCreateDialog has returned the
        // dialog, unless the sheet has been closed by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    oneClickCollect();
                }
            }
        }, 200);
        // A 50 dp radius on every corner gives the hub button fully round ends as long as it is no
        // taller than 100 dp.
        int radius2 = DisplayUtils.dpToPx(getActivity(), 50.0f);
        TextView goHubTv = dialog.findViewById(R.id.go_hub_tv);
        this.goHubView = goHubTv;
        goHubTv.setBackground(ShapeDrawables.createColorGradient(new int[]{-1076192, -1539066}, new float[]{(float) radius2, (float) radius2, (float) radius2, (float) radius2, (float) radius2, (float) radius2, (float) radius2, (float) radius2}));
        this.goHubView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing the flag makes a passing settings check open the hub rather than redeem
                // an earlier pendingCode.
                pendingGoHub = false;
                loadCoupons();
            }
        });
    }

    /**
     * Null callbacks are left unset; any exception while building or showing the dialog is printed
     * and swallowed, so it never reaches the caller.
     */
    protected void showMessageDialog(String message, MsgDialog.ConfirmCallback confirmCallback, MsgDialog.CancelCallback cancelCallback) {
        try {
            MsgDialog msgDialog = new MsgDialog(getActivity(), null, null, message);
            if (confirmCallback != null) {
                msgDialog.setConfirmListener(confirmCallback);
            }
            if (cancelCallback != null) {
                msgDialog.setCancelListener(cancelCallback);
            }
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showScanRequiredDialog() {
        try {
            MsgDialog msgDialog = new MsgDialog(getActivity(), null, null, getString(R.string.coupon_discout_limit_tip));
            // The labels are crossed: the confirm button reads cancel and does nothing, while the
            // cancel button reads go-scan and opens the scanner.
            msgDialog.setConfirmText(getString(R.string.cancel));
            msgDialog.setCancelText(getString(R.string.coupon_go_scan));
            msgDialog.setConfirmListener(new MsgDialog.ConfirmCallback() {
                public void onClick() {
                }
            });
            msgDialog.setCancelListener(new MsgDialog.CancelCallback() {
                public void onClick() {
                    openScanner();
                }
            });
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The start, end, progress and success hooks are empty; loading state is shown by the request
     * methods and cleared in onTaskResult.
     */
    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {
    }

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {
    }

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int tag, int total) {
    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object result, Object tag) {
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        // A result that arrives after the fragment has detached is dropped.
        if (getActivity() != null) {
            JSONObject json = null;
            if (obj instanceof Error) {
                this.loadingDialog.dismiss();
                showMessageDialog(((Error) obj).getMessage(), null, null);
                return;
            } else if (obj instanceof JSONObject) {
                json = (JSONObject) obj;
            }
            switch (taskType) {
                case TaskType_Coupon_OneClickCollection:
                    // The loading dialog stays up because oneClickCollect shows it again and the
                    // list result dismisses it.
                    ToastUtils.showToastMessage(getString(R.string.receive_success));
                    oneClickCollect();
                    return;
                case TaskType_Coupon_Merchant_Coupon_List:
                    this.loadingDialog.dismiss();
                    JSONArray list = json.optJSONArray("list");
                    this.couponList = list;
                    this.couponAdapter.setData(list);
                    return;
                case TaskType_CouponSystem_Qrcode_Setting:
                    this.loadingDialog.dismiss();
                    // optInt reads a missing isNeedCode as 0. With 0 the flow goes straight on.
                    // With 1 and a code equal to the session's stored discount code it also goes
                    // on, and with 1 and any other code the user is asked to scan. Going on means
                    // redeemCoupon(pendingCode) when pendingGoHub is true, else openCouponsHub.
                    if (json.optInt("isNeedCode") != 1) {
                        if (this.pendingGoHub) {
                            redeemCoupon(this.pendingCode);
                            return;
                        }
                        openCouponsHub();
                    } else if (json.optString("code").equals(UserSession.getInstance(getActivity()).getCouponDiscountCode())) {
                        if (this.pendingGoHub) {
                            redeemCoupon(this.pendingCode);
                        } else {
                            openCouponsHub();
                        }
                    } else {
                        showScanRequiredDialog();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.fragment_coupon_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        this.dialogWindow = window;
        window.setWindowAnimations(R.style.AnimBottom);
        WindowManager.LayoutParams attributes = this.dialogWindow.getAttributes();
        // 80 is Gravity.BOTTOM and -1 is MATCH_PARENT, so the window spans the full width at the
        // screen bottom with a fixed 470 dp height.
        attributes.gravity = 80;
        attributes.width = -1;
        attributes.height = DensityUtils.dp2px(getActivity(), 470);
        this.dialogWindow.setAttributes(attributes);
        initViews(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop swaps in the no-animation style; this puts the slide style back 200 ms after
        // start so that a later dismiss animates again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialogWindow.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        this.dialogWindow.setWindowAnimations(R.style.AnimBottomNone);
        // The loading dialog is closed so that it is not left over the stopped screen.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Reflectively clears the dismissed/shown flags on a fresh DialogFragment instance
        try {
            Class<?> cls = Class.forName("androidx.fragment.app.DialogFragment");
            Object newInstance = cls.getConstructor(new Class[0]).newInstance(new Object[0]);
            Field dismissedField = cls.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            Boolean bool = Boolean.FALSE;
            dismissedField.set(newInstance, bool);
            Field shownByMeField = cls.getDeclaredField("mShownByMe");
            shownByMeField.setAccessible(true);
            shownByMeField.set(newInstance, bool);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment is added without a container, so only its dialog window shows;
        // commitAllowingStateLoss avoids the exception a plain commit throws after the host's
        // state is saved.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the hub URL from session values, as
     * couponsHubUrl?schoolCode=S&token=T&studentid=U&Accept-Language=L&version=N, then closes the
     * sheet right after starting the activity.
     */
    public void openCouponsHub() {
        UserSession session = UserSession.getInstance(getActivity());
        String userId = session.getUserId();
        String token = session.getToken();
        String schoolCode = session.getSchoolCode();
        String localeTag = session.getLocaleTag();
        Intent intent = new Intent(getActivity(), CouponsHubActivity.class);
        intent.putExtra("url", AppConfig.couponsHubUrl + "?schoolCode=" + schoolCode + "&token=" + token + "&studentid=" + userId + "&Accept-Language=" + localeTag + "&version=" + AndroidUtils.getVersionCode(getContext()));
        startActivity(intent);
        dismiss();
    }
}

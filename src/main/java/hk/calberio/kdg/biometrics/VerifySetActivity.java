/*
 * Shows the verification settings screen as a list of rows, each built from a JSON descriptor that
 * the adapter and ListItemHolder read to pick a layout and bind it. The rows are section headers,
 * switches for protected actions, a row for choosing gesture or fingerprint, and an optional row
 * to change the gesture. Every change is written to a VerifyBean saved through AppPrefsCache.
 * After each change, refreshItems reloads that bean and rebuilds the rows, so the screen always
 * shows stored state. On the first onResume a VerifyDialog gate appears, and closing it without
 * verifying finishes the activity.
 */
package hk.calberio.kdg.biometrics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.ViewHolder;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.Payment.finger.FingerprintHelper;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.AppPrefsCache;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证设置
 */
public class VerifySetActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Row descriptors for the list, replaced as a whole by buildItems; each holds a title, a view
     * type (1 to 4) that getItemViewType returns unchanged, an item id and, for switches, a
     * checked flag.
     */
    private JSONArray items;
    /**
     * Settings loaded in buildItems; row handlers change this object and save it back, so it must
     * be loaded before any row is bound.
     */
    private VerifyBean verifyBean;
    /**
     * Created by showFingerDialog and kept so later calls can tell whether it is still showing;
     * dismissing it cancels the fingerprint scan.
     */
    private Dialog fingerDialog;
    /**
     * Null until the first onResume; once set, onResume no longer creates the gate again.
     */
    private VerifyDialog verifyDialog;
    /**
     * Passed by both GestureSetActivity launches; onActivityResult compares against it and
     * rebuilds rows only on RESULT_OK.
     */
    private final int requestCode=101;


    /**
     * 初始化item数据
     */
    private void buildItems() {
        // Reads the saved settings on each build, so rows reflect the latest stored state,
        // including what GestureSetActivity saved.
        AppPrefsCache prefsModel = new AppPrefsCache();
        verifyBean = prefsModel.getCurrentVerifyBean(this);
        // A new array replaces the old one; the adapter reads this field, so notifyDataSetChanged
        // is enough to show it.
        items = new JSONArray();
        JSONObject locationObj = new JSONObject();
        JSONObject schoolObj = new JSONObject();
        JSONObject recordObj = new JSONObject();
        JSONObject mpObj = new JSONObject();
        JSONObject schoolTitleObj = new JSONObject();
        JSONObject settingTitleObj = new JSONObject();
        JSONObject typeObj = new JSONObject();

        JSONObject gestureObj = new JSONObject();

        try {
            locationObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_title_login));
            locationObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_TITLE);
            locationObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_LOGIN_TITLE);


            schoolObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_item_login));
            schoolObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_SWITCH);
            schoolObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_LOGIN);
            schoolObj.put(ListItemHolder.KEY_IS_CHECK, verifyBean.isLogin());

            recordObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_item_startup));
            recordObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_SWITCH);
            recordObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_STARTUP);
            recordObj.put(ListItemHolder.KEY_IS_CHECK, verifyBean.isStartUp());


            schoolTitleObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_title_special));
            schoolTitleObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_TITLE);
            schoolTitleObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_SPECIAL_TITLE);



            mpObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_item_replynotice));
            mpObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_SWITCH);
            mpObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_REPLY_NOTICE);
            mpObj.put(ListItemHolder.KEY_IS_CHECK, verifyBean.isReplayNotice());


            // The type-selection row needs no title; its binding sets up the gesture and
            // fingerprint choices itself.
            typeObj.put(ListItemHolder.KEY_TITLE, "");
            typeObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_FINGER);
            typeObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_TYPE_SELECT);

            settingTitleObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_title_set));
            settingTitleObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_TITLE);
            settingTitleObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_SET_TITLE);

            gestureObj.put(ListItemHolder.KEY_TITLE, getString(R.string.verify_set_item_updategesture));
            gestureObj.put(ListItemHolder.KEY_ITEM_TYPE, ListItemHolder.TYPE_GESTURE_ITEM);
            gestureObj.put(ListItemHolder.KEY_ITEM_ID, ListItemHolder.ITEM_UPDATE_GESTURE);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Order of puts is display order; the login header and its two switches are always first.
        items.put(locationObj);
        items.put(schoolObj);
        items.put(recordObj);

        // The special section is added only for userRole 1 or 3. For example, userRole 2 with type
        // 2 gives 6 rows (header, two switches, settings header, type row, gesture row), while
        // userRole 1 with type 1 gives 7.
        if (userRole == 1 || userRole == 3) {
            items.put(schoolTitleObj);
            items.put(mpObj);
        }

        items.put(settingTitleObj);
        items.put(typeObj);
        // The change-gesture row exists only while type 2 is active, so it disappears after
        // switching to fingerprint or turning verification off.
        if(verifyBean.getVerifyType()==2)
            items.put(gestureObj);



    }

    /**
     * 显示指纹识别弹窗
     */
    private void showFingerDialog() {
        fingerDialog = new Dialog(this, R.style.AwardDialog);
        fingerDialog.setCancelable(true);
        // Touching outside does not close the dialog, but back does, because it is cancelable.
        fingerDialog.setCanceledOnTouchOutside(false);
        View dView = LayoutInflater.from(this).inflate(R.layout.dialog_finger, null);

        // Only the cancel button is offered; success and error code 7 close the dialog from the
        // fingerprint callbacks.
        dView.findViewById(R.id.confirm_btn).setVisibility(View.GONE);


        dView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerDialog.dismiss();
            }
        });


        fingerDialog.setContentView(dView);
        fingerDialog.show();


        /*关闭对话框停止识别*/
        fingerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FingerprintHelper.cancelAuthentication();
            }
        });


        // Sizes the dialog window to 240 dp and centers it, applied after show().
        AndroidUtils.setDialogWindowParams(fingerDialog, this, DensityUtils.dipToPx(activityContext, 240.0F), Gravity.CENTER);

    }


    /**
     * 显示验证弹窗
     */
    private void showVerifyDialog() {
        verifyDialog = new VerifyDialog(this);
        verifyDialog = new VerifyDialog(this, 0);
        // Acts as a gate: a successful check just closes the dialog, while closing it without
        // verifying finishes this activity.
        verifyDialog.setCallback(new VerifyDialog.VerifyCallback() {
            @Override
            public void onVerified() {
                new AppPrefsCache();
                verifyDialog.dismiss();
            }

            @Override
            public void onClose() {
                finish();
            }
        });

        verifyDialog.showDialog();

    }


    //初始化视图
    private void initView() {
        TextView toolbar_title=((TextView)findViewById(R.id.toolbar_title));
        toolbar_title.setText(R.string.verify_title_set);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter reads the items field directly, so rebuilding items and calling
        // notifyDataSetChanged is how each change reaches the screen.
        adapter = new BaseListAdapter() {
            @Override
            public int getViewTypeCount() {
                // ListView needs every getItemViewType result below this count; row types are 1 to
                // 4 and 0 is the fallback, so 5 covers them all.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                if (items != null) {
                    // Positions past the end return 0; getView relies on this when it looks at
                    // position + 1 after the last row.
                    if (position >= items.length()) {
                        return 0;
                    }
                    JSONObject itemObj = items.optJSONObject(position);
                    if (itemObj != null) {
                        return itemObj.optInt(ListItemHolder.KEY_ITEM_TYPE);
                    }

                }

                return 0;
            }

            @Override
            public int getCount() {
                return (items == null || items.length() == 0) ? 0 : items.length();
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                JSONObject item = items.optJSONObject(position);

                if (item != null) {
                    int type = item.optInt(ListItemHolder.KEY_ITEM_TYPE);
                    // A row gets endSeparator only when the next row has the same type. For
                    // example, the login switch (2) followed by the startup switch (2) gives true,
                    // and the startup switch followed by the special header (1) gives false. The
                    // last row compares with 0, so it is always false.
                    boolean endSeparator = true;
                    if (getItemViewType(position + 1) != type) {
                        endSeparator = false;
                    } else {
                        endSeparator = true;
                    }

                    // A recycled view is reused as it is; ListView only hands back views of the
                    // same view type, so its layout fits this row.
                    if (view == null) {

                        switch (type) {
                            case ListItemHolder.TYPE_TITLE:
                                view = new ListItemHolder(VerifySetActivity.this, R.layout.item_verify_title).getItemView();
                                break;
                            case ListItemHolder.TYPE_SWITCH:

                                view = new ListItemHolder(VerifySetActivity.this, R.layout.item_verify_set_msg).getItemView();

                                break;
                            case ListItemHolder.TYPE_FINGER:

                                view = new ListItemHolder(VerifySetActivity.this, R.layout.item_verify_set_type).getItemView();

                                break;

                            case ListItemHolder.TYPE_GESTURE_ITEM:

                                view = new ListItemHolder(VerifySetActivity.this, R.layout.item_verify_item).getItemView();

                                break;

                        }

                    }


                    // The cast assumes the row view's tag holds its ListItemHolder.
                    ListItemHolder instanceHolder = (ListItemHolder) view.getTag();

                    instanceHolder.bind(position, item, endSeparator);


                }


                return view;
            }


        };


        listView.setAdapter(adapter);

    }

    /**
     * buildItems also replaces verifyBean, so handlers bound earlier act on the freshly loaded
     * settings through the field.
     */
    public void refreshItems() {
        buildItems();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * 开始指纹识别
     */
    public void startFingerprintVerify() {
        // FingerprintHelper runs the scan and reports each stage through these callbacks.
        FingerprintHelper.authenticate(VerifySetActivity.this, new FingerprintHelper.FingerprintCallback() {
            @Override
            public void onAuthStart() {
                // A dialog is built only when none exists or the old one is closed, so restarting
                // the scan from onResume while it shows does not stack dialogs.
                if(fingerDialog==null) {
                    showFingerDialog();
                } else {
                    if (!fingerDialog.isShowing()) {
                        showFingerDialog();

                    }
                }
            }

            @Override
            public void onKeyguardNotSecure() {
                showMsgDialog(getString(R.string.fingerprint_tips3), null, null);

            }

            @Override
            public void onHardwareUnsupported() {
                showMsgDialog(getString(R.string.fingerprint_tips2), null, null);
            }


            @Override
            public void onNoFingerprintEnrolled() {
                ToastUtils.showToastMessage(getString(R.string.fingerprint_tips4));
            }


            @Override
            public void onAuthSucceeded(
                    FingerprintManagerCompat.AuthenticationResult result) {
                // Success makes fingerprint the active method (type 1) and clears any stored
                // gesture password. It then saves and rebuilds, so the finger checkmark shows and
                // the gesture row goes away.
                fingerDialog.dismiss();
                verifyBean.setVerifyType(1);
                verifyBean.setGesturePassword("");
                AppPrefsCache prefsModel = new AppPrefsCache();
                prefsModel.saveVerifyBean(activityContext, verifyBean);
                refreshItems();


            }

            @Override
            public void onAuthFailed() {
                showMsgDialog(getString(R.string.fingerprint_tips5), null, null);
            }

            @Override
            public void onAuthError(int errorCode, CharSequence errString) {
                // Only error code 7 closes the dialog and shows the message it comes with; other
                // codes leave the dialog open.
                if (errorCode == 7) {
                    fingerDialog.dismiss();
                    showMsgDialog(errString + "", null, null);
                }
            }

            // Help hints are ignored, and the dialog stays as it is.
            @Override
            public void onAuthHelp(int helpCode, CharSequence helpString) {

            }

            @Override
            public void onAuthStop() {
                showMsgDialog(getString(R.string.fingerprint_tips1), null, null);
            }
        }, null);
    }

    /**
     * The parameter hides the field of the same name, so this.requestCode refers to the field's
     * 101.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode == this.requestCode){
                refreshItems();
            }
        }
    }
    /**
     * Items must be built before initView, because getView and the handlers it binds read items
     * and verifyBean.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_set);
        buildItems();
        initView();
        // 显示tip教程
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TipsDetailPopUpActivity.show(VerifySetActivity.this, "Verify");
            }
        }, 500);
    }

    /**
     * Stops any scan when the screen leaves the foreground; both dialogs stay open, and onResume
     * restarts scanning.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FingerprintHelper.cancelAuthentication();
        if (verifyDialog != null) {
            if (verifyDialog.isShowing())
                verifyDialog.stopFingerprint();
        }
    }

    /**
     * The first resume shows the gate; later resumes only restart the gate's fingerprint scan when
     * it is still showing with current type 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (verifyDialog == null) {
            showVerifyDialog();
        } else if (verifyDialog.isShowing()) {
            if (verifyDialog.getCurrentType() == 1) {
                verifyDialog.startFingerprint();
            }
        }
        // onPause cancelled the scan but left this dialog open, so scanning restarts here;
        // onAuthStart sees it showing and does not open another.
        if (fingerDialog != null) {
            if (fingerDialog.isShowing()) {
                startFingerprintVerify();
            }
        }
    }



    /**
     * Binds one row descriptor into a row view. Each type looks up different widgets, so each
     * layout must contain the ids its type uses.
     */
    class ListItemHolder extends ViewHolder {


        public static final String KEY_TITLE = "title";
        public static final String KEY_ITEM_TYPE = "item_type";
        public static final String KEY_ITEM_ID = "itemId";
        public static final String KEY_IS_CHECK = "isCheck";


        /**
         * These values are also the adapter's view types, so they must stay below
         * getViewTypeCount.
         */
        public static final int TYPE_TITLE = 1;
        public static final int TYPE_SWITCH = 2;
        public static final int TYPE_FINGER = 3;
        public static final int TYPE_GESTURE_ITEM = 4;


        /**
         * Item ids tell rows of the same type apart in the click and switch handlers.
         */
        public static final int ITEM_LOGIN_TITLE = 101;
        public static final int ITEM_LOGIN = 102;
        public static final int ITEM_STARTUP = 103;
        public static final int ITEM_SPECIAL_TITLE = 104;
        public static final int ITEM_REPLY_NOTICE = 105;
        public static final int ITEM_CALBERIO_PAY = 106;
        public static final int ITEM_LEAVE = 107;
        public static final int ITEM_SET_TITLE = 108;
        public static final int ITEM_TYPE_SELECT = 109;
        public static final int ITEM_UPDATE_GESTURE = 110;


        public ListItemHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        public void bind(final int position, final JSONObject item, boolean endSeparator) {

            if (item == null) return;

            // Looked up for every type but used only by switch, finger and gesture rows.
            final LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);

            final TextView titleTv = (TextView) itemView.findViewById(R.id.title_tv);


            // Removes any click listener left on the row from an earlier binding.
            itemView.setOnClickListener(null);


            int type = item.optInt(KEY_ITEM_TYPE);

            switch (type) {
                case TYPE_TITLE:
                    titleTv.setText(item.optString(KEY_TITLE));
                    TextView sub_ttl = (TextView) itemView.findViewById(R.id.subtitle_tv);
                    // Only the settings header shows a subtitle; other headers hide it, which also
                    // resets recycled header views.
                    if(item.optInt("itemId")==ITEM_SET_TITLE){
                        sub_ttl.setVisibility(View.VISIBLE);
                        sub_ttl.setText(R.string.verify_set_title_set_tip);
                    }else{sub_ttl.setVisibility(View.GONE);}

                    break;
                case TYPE_SWITCH:

                    contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 5));

                    titleTv.setText(item.optString(KEY_TITLE));


                    final SwitchButton switchButton = (SwitchButton) itemView.findViewById(R.id.switchview);

                    // The checked state comes from the flag stored in the descriptor, not from the
                    // widget.
                    switchButton.setChecked(item.optBoolean(KEY_IS_CHECK));

                    switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                            // With no method chosen (type 0), turning a switch on is refused: the
                            // list is rebuilt from saved data, which shows the switch off again,
                            // and a tip explains why. Turning a switch off is always saved.
                            if (isChecked && verifyBean.getVerifyType() == 0) {
                                refreshItems();
                                showMsgDialog(getString(R.string.verify_tips1), null, null);
                            } else {
                                // Maps the row id to its flag; any id without a case is saved with
                                // no flag changed.
                                switch (item.optInt(KEY_ITEM_ID)) {
                                    case ITEM_LOGIN:
                                        verifyBean.setLogin(isChecked);
                                        break;
                                    case ITEM_STARTUP:
                                        verifyBean.setStartUp(isChecked);
                                        break;
                                    case ITEM_LEAVE:
                                        verifyBean.setLeave(isChecked);
                                        break;
                                    case ITEM_CALBERIO_PAY:
                                        verifyBean.setCalberioPay(isChecked);
                                        break;
                                    case ITEM_REPLY_NOTICE:
                                        verifyBean.setReplayNotice(isChecked);
                                        break;
                                }
                                AppPrefsCache prefsModel = new AppPrefsCache();
                                prefsModel.saveVerifyBean(context, verifyBean);
                            }
                        }
                    });


                    break;

                case TYPE_FINGER:

                    contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 5));

                    // The fingerprint choice is hidden when FingerprintHelper reports it
                    // unavailable; the gesture choice is always shown.
                    if (FingerprintHelper.isFingerprintAvailable(context)) {
                        itemView.findViewById(R.id.finger_layout).setVisibility(View.VISIBLE);
                    } else {
                        itemView.findViewById(R.id.finger_layout).setVisibility(View.GONE);
                    }
                    final ImageView gestureImg = (ImageView) itemView.findViewById(R.id.gesture_check_img);
                    final ImageView fingerImg = (ImageView) itemView.findViewById(R.id.finger_check_img);

                    // Read once at bind time and used by both click handlers; every path that
                    // changes the type rebuilds the list, so the value stays current.
                    final int verifyType = verifyBean.getVerifyType();
                    if (verifyType == 2) {
                        gestureImg.setImageResource(R.drawable.icon_verify_checked);
                        fingerImg.setImageResource(R.drawable.icon_verify_uncheck);
                    } else if (verifyType == 1) {
                        fingerImg.setImageResource(R.drawable.icon_verify_checked);
                        gestureImg.setImageResource(R.drawable.icon_verify_uncheck);
                    } else {
                        fingerImg.setImageResource(R.drawable.icon_verify_uncheck);
                        gestureImg.setImageResource(R.drawable.icon_verify_uncheck);
                    }

                    itemView.findViewById(R.id.gesture_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            // Tapping the active gesture method turns verification off: type 0,
                            // gesture password cleared, and the protected switches reset, because
                            // a switch cannot be on without a method.
                            if (verifyType == 2) {
                                verifyBean.setVerifyType(0);
                                verifyBean.setGesturePassword("");
                                verifyBean.setLogin(false);
                                verifyBean.setStartUp(false);
                                verifyBean.setReplayNotice(false);
                                verifyBean.setCalberioPay(false);
                                AppPrefsCache prefsModel = new AppPrefsCache();
                                prefsModel.saveVerifyBean(context, verifyBean);
                                refreshItems();
                            } else {
                                // Otherwise gesture setup runs in GestureSetActivity, and its
                                // result arrives through onActivityResult.
                                Intent intent = new Intent(context, GestureSetActivity.class);
                                startActivityForResult(intent, requestCode);
                            }

                        }
                    });

                    itemView.findViewById(R.id.finger_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the active fingerprint method resets in the same way, but
                            // leaves the stored gesture password as it is.
                            if (verifyType == 1) {
                                verifyBean.setVerifyType(0);
                                verifyBean.setLogin(false);
                                verifyBean.setStartUp(false);
                                verifyBean.setReplayNotice(false);
                                verifyBean.setCalberioPay(false);
                                AppPrefsCache prefsModel = new AppPrefsCache();
                                prefsModel.saveVerifyBean(context, verifyBean);
                                refreshItems();
                            }
                            else {

                                // For any other type this starts a scan, and the type becomes 1
                                // only after a successful scan.
                                startFingerprintVerify();
                            }
                        }
                    });

                    break;

                case TYPE_GESTURE_ITEM:

                    contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 5));

                    titleTv.setText(item.optString(KEY_TITLE));

                    // The click goes on the content layout, not on itemView.
                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the change-gesture id has an action; it opens gesture setup
                            // with the shared request code.
                            switch (item.optInt(KEY_ITEM_ID)) {
                                case ITEM_UPDATE_GESTURE:
                                    Intent intent = new Intent(context, GestureSetActivity.class);
                                    startActivityForResult(intent, requestCode);
                                    break;
                            }
                        }
                    });
                    break;
            }
        }
    }
}

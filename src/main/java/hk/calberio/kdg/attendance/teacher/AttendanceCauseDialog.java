/*
 * Shows a bottom-sheet dialog in which a teacher picks a cause and types a remark for one
 * attendance period, then submits them to the server. The constructor only stores the period data
 * and inflates the layout; onCreate sizes the window and then initViews wires the views and
 * requests the list of causes. Both the cause-list request and the submit request report back to
 * onTaskResult, which fills the cause list or, on submit success, notifies the listener and
 * closes. Tapping the cause row opens a popup grid built from the same loaded list, and picking an
 * entry writes its name into the cause field.
 */
package hk.calberio.kdg.attendance.teacher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.adapter.VodSingleAdapter;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：老师上课考勤补充原因提交
 */
public class AttendanceCauseDialog extends Dialog implements View.OnClickListener,
        ApiTask.ResponseListener {

    private Window window;

    private Context context;

    private View rootView;
    TextView titleView;
    TextView causeView;
    CustomPopupWindow popupWindow;
    EditText remarkInput;

    /**
     * Holds the cause entries from the server; it stays null until the cause-list response
     * arrives, and both the popup and selectCause read from it.
     */
    private JSONArray causes;
    /**
     * Holds the attendance row this dialog edits: its periodName feeds the title and its id is
     * sent with the submission. It may be null.
     */
    private JSONObject periodInfo;
    private String periodLabel;
    VodSingleAdapter causeAdapter;
    /**
     * Receives the success callback after a submission succeeds; it may stay null.
     */
    private CauseSubmitListener successListener;

    private LoadingDialog loadingDialog;

    /**
     * Only the layout is inflated here, and none of its views are looked up yet, so titleView,
     * causeView and the other view fields stay null until the dialog is shown and onCreate runs
     * initViews.
     */
    public AttendanceCauseDialog(Context context, JSONObject periodInfo, String periodLabel) {
        super(context, R.style.BottomDialog);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.context = context;
        this.periodInfo = periodInfo;
        this.periodLabel = periodLabel;
        rootView = View.inflate(context, R.layout.dialog_atte_cause, null);
    }

    private void initViews(){
        float radius = DensityUtils.dpToPx(context, 10.0F);
        // 仅上方两角为圆角
        rootView.findViewById(R.id.top_layout).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"),
                        new float[]{radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F}));
        loadingDialog = new LoadingDialog(context);

        rootView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_btn).setBackground(
                ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E5E9EE"), 30));
        rootView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        rootView.findViewById(R.id.confirm_btn).setBackground(
                ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1C84EC"), 30));

        rootView.findViewById(R.id.cause_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 4));
        rootView.findViewById(R.id.remark_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 4));
        rootView.findViewById(R.id.cause_layout).setOnClickListener(this);
        titleView = rootView.findViewById(R.id.title_tv);
        causeView = rootView.findViewById(R.id.cause_tv);
        remarkInput = rootView.findViewById(R.id.remark_edit);

        // The title joins the period name and the label passed in, for example a periodName of
        // "Morning" with a label of "Late" gives "Morning Late".
        if (periodInfo != null)
            titleView.setText(periodInfo.optString("periodName") + " " + periodLabel);

        // The cause request is fired last, so causeView already exists when the response fills it
        // in.
        requestCauses();
    }

    /**
     * The position indexes causes directly, and the popup closed is the one created by the most
     * recent showCausePopup call.
     */
    private void selectCause(int position) {
        causeView.setText(causes.optJSONObject(position).optString("name"));
        popupWindow.dismiss();
    }

    private void onPopupCloseClick(View v) {
        popupWindow.dismiss();
    }

    private void requestCauses() {
        UserSession.getInstance(context).executeTask(
                UserSession.getAttendanceCausesParams(), this);
    }

    /**
     * The text currently shown in the cause field is what gets sent as the cause value. That text
     * is a cause name, set either by the first-entry default or by selectCause.
     */
    private void submitCause() {
        String causeId = causeView.getText().toString();
        // When no cause has been shown yet, for example because the list came back empty, a tip is
        // shown and no request is sent.
        if (TextUtils.isEmpty(causeId)) {
            showMessage(context.getString(R.string.atte_tips2));
            return;
        }
        String remark = remarkInput.getText().toString();
        loadingDialog.show();
        // The period id is read from periodInfo, and an empty string is sent when there is no
        // period object.
        HashMap<String, Object> params = UserSession.getSubmitAttendanceCauseParams(
                periodInfo != null ? periodInfo.optString("id") : "",
                causeId, remark);
        UserSession.getInstance(context).executeTask(params, this);
    }

    /**
     * Both requests end here. The loading dialog is dismissed for every result, including the
     * cause list, where it was never shown.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object obj) {
        loadingDialog.dismiss();
        // A failed task arrives as an Error, and only its message is shown; anything else that is
        // not a JSONObject is ignored silently.
        if(obj instanceof Error){
            showMessage(((Error) obj).getMessage());
            return;
        }

        JSONObject response = null;
        if (obj instanceof JSONObject)
            response = (JSONObject)obj;
        if (response == null)
            return;

        switch (type) {
            case TaskType_Atte_Causes:
                // The first cause is preselected: its name fills the field and the entry is
                // flagged as selected before the popup adapter ever receives the list.
                causes = response.optJSONArray("data");
                if (causes != null && causes.length() > 0) {
                    causeView.setText(causes.optJSONObject(0).optString("name"));
                    try {
                        causes.optJSONObject(0).put("selected", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // On a successful submit the listener runs first and the dialog then closes itself.
            case TaskType_Atte_Submit_Cause:
                if (successListener != null) {
                    successListener.onSuccess();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onTaskStart(ApiTask.TaskType type) {
    }
    @Override
    public void onTaskEnd(ApiTask.TaskType type) {
    }
    @Override
    public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {
    }
    @Override
    public void onTaskSuccess(ApiTask.TaskType type, Object prev, Object result) {
    }

    public void setSuccessListener(CauseSubmitListener listener) {
        this.successListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The same handler serves all three clickable views, which are told apart by their id.
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;

            case R.id.confirm_btn:
                submitCause();
                break;

            case R.id.cause_layout:
                showCausePopup();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window itself is made transparent and set to 450dp tall below, so the rounded top
        // background from initViews shows through.
        setContentView(rootView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        window = getWindow();
        //设置透明的背景.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        //获取窗口属性.
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置 dialog 由下向上的 动画.
        window.setWindowAnimations(R.style.AnimBottom);
        //把 dialog 吸在屏幕的最下边.
        lp.gravity = Gravity.BOTTOM;
        //使 dialog 宽度占满屏幕.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        //设置高度.
        lp.height = hk.calberio.kdg.widget.gridpassword.DensityUtils.dpToPx(context, 450);
        window.setAttributes(lp);

        // Views are wired only after the content view is set, because initViews looks them up in
        // rootView and starts the network request.
        this.initViews();
    }

    //原因选择
    public void showCausePopup() {
        // Taps do nothing until the cause list has loaded with at least one entry.
        if (causes == null || causes.length() == 0)
            return;

        // Each call builds a new popup view, adapter and window, replacing the previous
        // popupWindow reference.
        LinearLayout popupView = (LinearLayout) View.inflate(context, R.layout.dialog_vod_single, null);
        GridView gridView = (GridView) popupView.findViewById(R.id.grid_view);
        popupView.findViewById(R.id.view_null).setVisibility(View.GONE);
        ((TextView) popupView.findViewById(R.id.title_tv)).setText(R.string.atte_cause);
        causeAdapter = new VodSingleAdapter(context);
        gridView.setAdapter(causeAdapter);
        //设置监听
        causeAdapter.setOnItemSelectedListener( //监听item选择事件
                position -> selectCause(position));
        //创建弹窗
        popupWindow = new CustomPopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 450.0F));
        //设置弹出窗体可获得焦点
        popupWindow.setFocusable(true);
        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        //设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        //点击其他地方消失
        popupWindow.setOutsideTouchable(true);
        //设置动画样式
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setOnDismissListener( () -> onPopupDismiss());

        //设置置顶的样式
        float radius = DensityUtils.dpToPx(context, 10.0F);
        (popupView.findViewById(R.id.top_layout)).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"),
                        new float[]{radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F}));
        popupView.findViewById(R.id.close_btn).setOnClickListener( v -> onPopupCloseClick(v));
        //在底部显示
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // The items are handed to the adapter after the popup is shown, using the same JSONArray,
        // which carries the selected flag on the first entry.
        causeAdapter.setItems(causes);
    }

    private static void onPopupDismiss(){
    }

    /**
     * Null or empty messages are skipped; any other message opens a message dialog whose confirm
     * button does nothing but close it.
     */
    protected void showMessage(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        showMessageDialog(msg, new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
            }
        }, null);
    }

    protected void showMessageDialog(String msg, MsgDialog.ConfirmCallback confirmCallback,
                                     MsgDialog.CancelCallback cancelCallback) {
        // The message dialog cannot be cancelled, so the user has to press a button. Any exception
        // raised while building or showing it is printed and swallowed.
        try {
            MsgDialog dialog = new MsgDialog(getContext(), null, null, msg);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (confirmCallback != null) {
                dialog.setConfirmListener(confirmCallback);
            }
            if (cancelCallback != null) {
                dialog.setCancelListener(cancelCallback);
            }
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is implemented by the caller that opens the dialog, typically to refresh its data after
     * a cause is submitted.
     */
    public interface CauseSubmitListener {
        void onSuccess();
    }

}

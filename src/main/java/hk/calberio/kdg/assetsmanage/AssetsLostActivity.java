/*
 * Shows one asset application record, passed in as a JSON string extra, and lets the viewer act on
 * it. onCreate parses the extra into data, looks up the views, and then bindData fills them in.
 * bindData picks a status label and colour, shows the first attachment, and chooses which buttons
 * appear from AppState.userRole and the record's status and tab. A button click opens a confirm
 * dialog and then sends one of three UserSession requests keyed by the record id. Replies arrive
 * in onTaskError, which dismisses the loading dialog and either shows an error or refusal, or
 * posts a list-refresh event and closes the screen.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.util.FileUtil;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsLostActivity extends AppCompatBaseActivity implements View.OnClickListener{
    private LinearLayout approvalLayout, cancelLayout, fileLayout;
    private TextView approvalNotText, approvalYesText, cancelText, applyUserText, applyCountText, applyLocationText;
    private TextView applyReasonText, applyDateText, currentStatusText, fileNameText, fileSizeText;
    private ImageView fileIcon;

    /**
     * Record parsed from the "data" extra and read by binding, the request builders and the click
     * handlers; stays null if the extra is not valid JSON, in which case bindData fills no view.
     */
    private JSONObject data;

    private void parseData() {
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Its only caller is the cancel button's confirm callback.
     */
    private void reload() {
        requestDetail();
    }

    /**
     * The loading dialog shown here is dismissed in onTaskError.
     */
    private void requestDetail() {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildCancelApplyParams(data.optString("id"));
        UserSession.getInstance(this).sendRequest(params, this);
    }

    /**
     * Sent for records whose tab is "cancel"; the approve button passes 2 and the reject button
     * passes 3.
     */
    private void sendApproval(int status) {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildCancelApprovalParams(data.optString("id"), status);
        UserSession.getInstance(this).sendRequest(params, this);
    }

    /**
     * Sent for records whose tab is "lost", with the same codes: 2 approves and 3 rejects.
     */
    private void sendCancel(int status) {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildLostApprovalParams(data.optString("id"), status);
        UserSession.getInstance(this).sendRequest(params, this);
    }

    private void bindData() {
        if (data == null) return;
        applyUserText.setText(data.optString("borrower"));
        applyCountText.setText(data.optString("applicationNum"));
        // The location is the first-level name alone, or that name plus " > " plus the first
        // child's name; e.g. name "Building A" with children [{"name":"Room 3"}] gives "Building A
        // > Room 3". Only the first child is ever shown.
        JSONObject posObj = data.optJSONObject("positionVo");
        String position = "";
        if (posObj != null) {
            JSONArray children = posObj.optJSONArray("children");
            if (children == null || children.length() == 0) { //一级位置没有二级位置，直接就是一级位置文字了
                position = posObj.optString("name");
            } else { //有二级位置，那么显示的内容就是 一级位置 + 对应选择的二级位置的内容
                position = posObj.optString("name") + " > " + children.optJSONObject(0).optString("name");
            }
        }
        // A missing positionVo or an empty name falls back to the dash placeholder.
        applyLocationText.setText(TextUtils.isEmpty(position) ? "- - -" : position);
        applyReasonText.setText(data.optString("remark"));
        applyDateText.setText(data.optString("createTime"));

        // optInt yields 0 when the key is missing, so such a record is labelled as cancelled.
        int applyStatus = data.optInt("applicationStatus");
        String curStatus = "";
        // This grey is kept for statuses 0, 4 and 5.
        String curColor = "#646464";
        switch (applyStatus) {
            case 5: curStatus = appContext.getString(R.string.assets_returned); //已归还
                break;
            case 4: curStatus = appContext.getString(R.string.assets_not_pass); //未通过
                break;
            case 3: //已领取
                // Status 3 reads as received only on the "application" tab and as not passed on
                // any other tab; only the received case gets the teal colour.
                if ("application".equals(data.optString("tab"))) {
                    curStatus = appContext.getString(R.string.assets_received);
                    curColor = "#03C2CA";
                } else {
                    curStatus = appContext.getString(R.string.assets_not_pass);
                }
                break;
            case 2: //已通过
                if ("application".equals(data.optString("tab"))) {
                    curStatus = appContext.getString(R.string.assets_unreceive);
                } else {
                    curStatus = appContext.getString(R.string.lib_pass_yes);
                }
                // The orange applies to status 2 on every tab; only the label depends on the tab.
                curColor = "#F38E26";
                break;
            case 1: curStatus = appContext.getString(R.string.assets_pending); //待审核
                curColor = "#B55DCE";
                break;
            case 0: curStatus = appContext.getString(R.string.assets_cancelled); //已取消
                break;
            default:
                // An unknown status leaves the label empty, and the blank colour skips
                // setTextColor so the text keeps its current colour.
                curColor = "";
                break;
        }
        currentStatusText.setText(curStatus);
        if (!TextUtils.isEmpty(curColor)) {
            currentStatusText.setTextColor(Color.parseColor(curColor));
        }

        // Only the first attachment is displayed, even when the list holds several.
        JSONArray attachmentArr = data.optJSONArray("attachmentJsonList");
        if (attachmentArr == null || attachmentArr.length() == 0) {
            fileLayout.setVisibility(View.GONE);
        } else {
            fileLayout.setVisibility(View.VISIBLE);
            JSONObject attachmentObj = attachmentArr.optJSONObject(0);

            String fileName = attachmentObj.optString("name");
            fileNameText.setText(fileName);
            if (isImageFile(fileName)) {
                fileIcon.setImageResource(R.drawable.file_upload_jpg);
            } else {
                fileIcon.setImageResource(R.drawable.file_upload_doc);
            }
            fileSizeText.setText(FileUtil.formatFileSize(attachmentObj.optLong("size")));
            // The listener captures fileName and attachmentObj: image names open in
            // PhotoViewPopup, and any other name is handed to an ACTION_VIEW intent.
            fileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isImageFile(fileName)) {
                        PhotoViewPopup popup = new PhotoViewPopup(appContext, 0);
                        popup.setUrl(attachmentObj.optString("url"));
                        popup.show(v);
                    } else {
                        // Any exception, such as no app being able to open the URL, ends in an
                        // invalid-address toast instead of a crash.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(attachmentObj.optString("url"));
                            intent.setData(content_url);
                            appContext.startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // This switch only makes buttons visible and never hides the cancel button. Role 0 hides
        // approval and shows cancel for a pending record (status 1) on the "lost" tab. Roles 1 and
        // 2 show approve and reject for any pending record. Other roles change nothing.
        switch (AppState.userRole) {
            case 0: //无需审批，不显示审批按钮
                approvalLayout.setVisibility(View.GONE);
                //若状态是待审核 则显示取消申请按钮
                if (data.optInt("applicationStatus") == 1 && "lost".equals(data.optString("tab"))) {
                    cancelLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1: //一级审批
            case 2://二级审批
                if (data.optInt("applicationStatus") == 1) { //待审核状态才能进行操作
                    approvalLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Must run before bindData, which writes to the views assigned here.
     */
    private void initView() {
        //手动处理顶部布局上的各个控件
        findViewById(R.id.delete_img).setVisibility(View.GONE);
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#F1F5FA"));
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.assets_detail_apply);
        findViewById(R.id.back_btn).setOnClickListener(this);

        approvalLayout = (LinearLayout) findViewById(R.id.approval_layout);
        approvalNotText = (TextView) findViewById(R.id.approval_not_tv);
        approvalYesText = (TextView) findViewById(R.id.approval_yes_tv);
        approvalNotText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        approvalYesText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F38E26"), 50));
        approvalNotText.setOnClickListener(this);
        approvalYesText.setOnClickListener(this);

        cancelLayout = (LinearLayout) findViewById(R.id.cancel_layout);
        cancelText = (TextView) findViewById(R.id.cancel_tv);
        cancelText.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EEF1F3"), 50));
        cancelText.setOnClickListener(this);

        applyUserText = (TextView) findViewById(R.id.apply_user_tv);
        applyCountText = (TextView) findViewById(R.id.apply_count_tv);
        applyLocationText = (TextView) findViewById(R.id.apply_location_tv);
        applyReasonText = (TextView) findViewById(R.id.apply_reson_tv);
        applyDateText = (TextView) findViewById(R.id.apply_date_tv);
        currentStatusText = (TextView) findViewById(R.id.cur_status_tv);

        fileLayout = (LinearLayout) findViewById(R.id.file_layout);
        fileNameText = (TextView) findViewById(R.id.name_tv);
        fileSizeText = (TextView) findViewById(R.id.size_tv);
        fileIcon = (ImageView) findViewById(R.id.image_iv);

        // The content card gets a white fill with a 1dp light-grey stroke.
        findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dp(appContext, 1.0F)));
    }

    /**
     * Matches by substring and ignores case, so "Photo.JPG" and "a.jpg.pdf" both count as images.
     * Callers pass optString results, which are never null.
     */
    public boolean isImageFile(String fileName) {
        fileName = fileName.toLowerCase();
        if (fileName.contains(".png")) return true;
        if (fileName.contains(".jpg")) return true;
        if (fileName.contains(".jpeg")) return true;
        return false;
    }

    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object data) {
        super.onTaskError(taskType, data);
        loadingDialog.dismiss();
        if (data instanceof Error) {
            Error error = (Error)data;
            showSimpleMessage(error.getMessage());
            return;
        }

        JSONObject obj = null;
        if (data instanceof JSONObject) {
            obj = (JSONObject)data;
        }

        if (obj == null) return;
        // A reply with a code other than 200 is a refusal: its msg shows and the screen stays.
        if (showRefusal(obj)) {
            return;
        }

        switch (taskType) {
            // Both approval task types end the same way: confirm, post the record-list refresh,
            // then close.
            case TaskType_Asset_Update_Lost_Status: //领用审批 需要执行的操作和取消审批之后的一样
            case TaskType_Asset_Update_Cancel_Status: { //取消申请审批
                showMessage(getString(R.string.assets_approval_finish), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        //更新资产领用记录列表界面
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                        finish();
                    }
                }, null);
            }
                break;
            // Same ending as approval, with the cancel-success message.
            case TaskType_Asset_Cancel_Lost: { //资产申领者取消资产申请
                showMessage(getString(R.string.assets_apply_cancel_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        //更新资产领用记录列表界面
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                        finish();
                    }
                }, null);
            }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Each action first asks for confirmation; the cancel callbacks are empty, so dismissing
        // the dialog sends nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.approval_not_tv: //未通过
                showMessage(getString(R.string.assets_approval_not_confirm),new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        // The tab picks the request; a tab other than "cancel" or "lost" sends
                        // nothing.
                        if ("cancel".equals(data.optString("tab"))) { //取消申请
                            sendApproval(3); //直接传状态 3 表示未通过
                        }
                        if ("lost".equals(data.optString("tab"))) { //资产领用 状态直接传 3 表示未通过
                            sendCancel(3);
                        }
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
            case R.id.approval_yes_tv: //已通过
                showMessage(getString(R.string.assets_approval_yes_confirm), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        if ("cancel".equals(data.optString("tab"))) { //取消申请
                            sendApproval(2); //直接传状态 2 表示审批通过
                        }
                        if ("lost".equals(data.optString("tab"))) { //资产领用
                            sendCancel(2); //传状态2 表示审核通过
                        }
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
            // Confirming calls reload, which sends the buildCancelApplyParams request for this
            // record.
            case R.id.cancel_tv:
                showMessage(getString(R.string.assets_tips11), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        reload();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_lost);

        // The order matters: bindData needs both data and the views.
        parseData();
        initView();
        bindData();
    }
}

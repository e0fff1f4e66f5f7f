/*
 * A form for filing an asset application, built from the record JSON in the "data" extra and a
 * "borrowId" extra. onCreate styles the status bar, parses data and assetType, and then initView
 * finds and styles the views before calling bindData. The upload area opens CosUploadActivity for
 * one file. onActivityResult keeps the first returned item in attachment and swaps the upload area
 * for a file preview, and the delete icon clears it. submitApply validates the count and sends one
 * of two parameter shapes chosen by assetType. On acceptance, onTaskError closes this form and the
 * detail screen and posts a list refresh.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.util.FileUtil;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.cos.CosUploadActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsLostApplyActivity extends AppCompatBaseActivity implements View.OnClickListener{
    private LinearLayout userLayout, applyCountLayout, applyLocationLayout, applyRemarkLayout, uploadLayout, fileLayout;
    private TextView userText, applyLocationText, uploadText, applyButton;
    private EditText applyCountEdit, applyRemarkEdit;
    private ImageView uploadIcon;

    private JSONObject data;
    /**
     * Null until an upload result arrives, and again after delete; submitApply sends an attachment
     * list only while it is set.
     */
    private JSONObject attachment; //附件相关内容

    /**
     * 1dp converted to pixels in initView; it is 0 until then, so createBorderDrawable must not
     * run earlier.
     */
    private int strokeWidth;

    /**
     * A value of 1 fixes the count at 1 and submits as "borrow"; any other value, including the 0
     * that a missing key gives, submits as "application".
     */
    private int assetType;
    /**
     * Matched in onActivityResult to recognise the upload picker's result.
     */
    private static final int REQUEST_CODE_UPLOAD = 101;

    /**
     * Rounded light-grey field background whose stroke uses strokeWidth.
     */
    private Drawable createBorderDrawable(){
        return ShapeDrawables.createStrokedDrawable(appContext, 4, Color.parseColor("#F5F7F8"), Color.parseColor("#E5E5E5"), strokeWidth);
    }

    private void parseData() {
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
            assetType = data.optInt("assetType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * canNum and maxNum are both 1; the result returns to onActivityResult under
     * REQUEST_CODE_UPLOAD.
     */
    private void openUploadPicker() {
        Intent intent = new Intent(appContext, CosUploadActivity.class);
        intent.putExtra("canNum", 1);
        intent.putExtra("maxNum", 1);
        startActivityForResult(intent, REQUEST_CODE_UPLOAD);
    }

    private void submitApply() {
        String borrowId = getIntent().getStringExtra("borrowId");
        String applyId = data.optString("id");
        String positionId = data.optString("positionId");

        String applyCount = applyCountEdit.getText().toString();
        String applyRemark = applyRemarkEdit.getText().toString();

        // The attachment goes as a JSON array string holding one object with url, name and size.
        // size is copied as a string, e.g. 2048 becomes "2048". With no attachment, fileArr stays
        // empty.
        String fileArr = "";
        if (attachment != null) {
            JSONArray fileArray = new JSONArray();
            JSONObject fileObject = new JSONObject();
            try {
                fileObject.put("url", attachment.optString("url"));
                fileObject.put("name", attachment.optString("name"));
                fileObject.put("size", attachment.optString("size"));
                fileArray.put(fileObject);
                fileArr = fileArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty count is the only check that stops submission. It runs after the attachment
        // JSON is built, so that JSON is dropped on this path.
        if (TextUtils.isEmpty(applyCount)) {
            showSimpleMessage(getString(R.string.assets_tips3));
            return;
        }

        // assetType 1 sends "borrow" with borrowId and an empty apply id; otherwise it sends
        // "application" with the record id and an empty borrow id. Count, positionId from data,
        // remark and fileArr are shared.
        HashMap<String, Object> params = assetType == 1 ? UserSession.buildApplyLostParams("borrow", "", borrowId, applyCount, positionId, applyRemark, fileArr)
                : UserSession.buildApplyLostParams("application", applyId, "", applyCount, positionId, applyRemark, fileArr);

        UserSession.getInstance(this).sendRequest(params, this);
    }

    /**
     * 白色状态栏，深色状态栏图标
     */
    private void setStatusBarStyle(){
        // Clears translucency and draws the bar background itself, so the white colour and the
        // dark icons from the light-status-bar flag take effect.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Called at the end of initView, so every view here already exists.
     */
    private void bindData() {
        if (data == null) return;
        userText.setText(data.optString("borrower"));

        // The disabled field with "1" is what submitApply then reads as the count.
        if (assetType == 1) { //资产类型为 1 时，数量固定为 1 件且不可编辑
            applyCountEdit.setEnabled(false);
            applyCountEdit.setText("1");
        }
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.assets_lost_cancel_apply);
        findViewById(R.id.back_btn).setOnClickListener(this);

        userLayout = (LinearLayout) findViewById(R.id.user_layout);
        userText = (TextView) findViewById(R.id.user_tv);
        applyCountLayout = (LinearLayout) findViewById(R.id.apply_count_layout);
        applyCountEdit = (EditText) findViewById(R.id.apply_count_edit);
        applyLocationLayout = (LinearLayout) findViewById(R.id.apply_location_layout);
        applyLocationText = (TextView) findViewById(R.id.apply_location_tv);
        applyRemarkLayout = (LinearLayout) findViewById(R.id.apply_remark_layout);
        applyRemarkEdit = (EditText) findViewById(R.id.apply_remark_edit);
        uploadLayout = (LinearLayout) findViewById(R.id.upload_layout);
        uploadIcon = (ImageView) findViewById(R.id.upload_icon);
        uploadText = (TextView) findViewById(R.id.upload_tv);
        fileLayout = (LinearLayout) findViewById(R.id.file_layout);
        applyButton = (TextView) findViewById(R.id.apply_tv);
        applyButton.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F38E26"), 50));
        applyButton.setOnClickListener(this);

        // strokeWidth must be set here, before the createBorderDrawable calls below read it.
        int outlineWidth = strokeWidth = DensityUtils.dp(appContext, 1.0F);
        findViewById(R.id.msg_content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.WHITE, Color.parseColor("#EDEDED"), outlineWidth));
        userLayout.setBackground(createBorderDrawable());
        applyCountLayout.setBackground(createBorderDrawable());
        applyLocationLayout.setBackground(createBorderDrawable());
        applyRemarkLayout.setBackground(createBorderDrawable());
        uploadLayout.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.WHITE, Color.parseColor("#EDEDED"), outlineWidth));
        uploadIcon.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 4, Color.TRANSPARENT, Color.parseColor("#EDEDED"), outlineWidth));
        uploadLayout.setOnClickListener(this);

        findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.WHITE, Color.parseColor("#EDEDED"), outlineWidth));

        bindData();
    }

    /**
     * The same case-insensitive substring test as the detail screen: ".png", ".jpg" or ".jpeg"
     * anywhere in the name.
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

        switch (taskType) {
            case TaskType_Asset_Apply_Lost: {
                // A reply with a code other than 200 is a refusal: its msg shows and the form stays.
                if (showRefusal(obj)) {
                    break;
                }
                showMessage("申請成功", new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        // Closes this form and also the detail screen, found by class name, then
                        // posts the record-list refresh.
                        finish();
                        CalberioApp.getInstance().finishActivityByName(AssetsDetailActivity.class.getName());
                        //更新资产领用记录列表界面
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                    }
                }, null);
            }

                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result that is not OK, leaves the form unchanged.
        if (requestCode == REQUEST_CODE_UPLOAD && resultCode == RESULT_OK) {
            try {
                // The picker returns a JSON array string under "data"; this Intent parameter hides
                // the data field inside this method.
                JSONArray selectArray = new JSONArray(data.getStringExtra("data"));
                if (selectArray.length() == 0) return; //取消了，并没有选择内容。那么就直接不刷新了
                // Only the first item is kept; if it is not a JSON object, attachment becomes null
                // and the upload area returns.
                attachment = selectArray.optJSONObject(0);
                if (attachment == null) { //没有内容，文件状态还是上传的状态
                    uploadLayout.setVisibility(View.VISIBLE);
                    fileLayout.setVisibility(View.GONE);
                } else { //获取到上传文件返回的内容了
                    uploadLayout.setVisibility(View.GONE);
                    fileLayout.setVisibility(View.VISIBLE);
                    TextView fileNameText = (TextView) findViewById(R.id.name_tv);
                    TextView fileSizeText = (TextView) findViewById(R.id.size_tv);
                    ImageView iconView = (ImageView) findViewById(R.id.image_iv);
                    ImageView delImg = (ImageView) findViewById(R.id.delete_img);

                    String fileName = attachment.optString("name");
                    fileNameText.setText(fileName);
                    if (isImageFile(fileName)) {
                        iconView.setImageResource(R.drawable.file_upload_jpg);
                    } else {
                        iconView.setImageResource(R.drawable.file_upload_doc);
                    }
                    fileSizeText.setText(FileUtil.formatFileSize(attachment.optLong("size")));
                    // Deleting drops the attachment, so the next submit sends an empty fileArr.
                    delImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attachment = null;
                            uploadLayout.setVisibility(View.VISIBLE);
                            fileLayout.setVisibility(View.GONE);
                        }
                    });
                    // The preview reads attachment when clicked, while fileName was captured when
                    // the result arrived.
                    fileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isImageFile(fileName)) {
                                PhotoViewPopup popup = new PhotoViewPopup(appContext, 0);
                                popup.setUrl(attachment.optString("url"));
                                popup.show(v);
                            } else {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(attachment.optString("url"));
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
                Logger.log(selectArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Submitting has no confirm step; submitApply validates and sends directly.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.upload_layout: //上传文件
                openUploadPicker();
                break;
            case R.id.apply_tv:
                submitApply();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_apply_lost);
        // Styling the status bar before parseData and initView keeps it separate from the data
        // flow.
        setStatusBarStyle();
        parseData();
        initView();
    }
}

/*
 * Shows an FPS payment QR code for one order, described by the intent extras orderid, name,
 * amount, imgs and code, and lets the user save the code to the gallery or confirm payment.
 * Confirming runs a two-step request chain through UserSession, with this activity as the
 * callback: submitFpsPay first, and then, once its reply is handled in onTaskResult,
 * checkOrderPay. A non-error check reply finishes the screen with RESULT_OK and isFinal set to
 * true. The close button and the back key also finish with RESULT_OK but without that extra, so
 * the caller can tell a completed payment from a dismissal. Request errors only show a message and
 * keep the screen open for another try.
 */
package hk.calberio.kdg.Payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.MediaSaver;
import hk.beldelix.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class PayFpsQrActivity extends BaseActivity implements View.OnClickListener {

    private ImageView qrImage,closeButton;
    private TextView descText,priceText,confirmButton,desc1Text,desc2Text,downCodeButton;

    /**
     * Second step of the payment chain. It is called only from onTaskResult after a submit
     * succeeds, and its reply decides when the screen closes.
     */
    private void checkOrderPay(){
        String orderId = getIntent().getStringExtra("orderid");
        // Dialog id 1000 is the one removeDialog(DIALOG_LOADING) closes in onTaskResult.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getCheckOrderPayParams(orderId);
        UserSession.getInstance(PayFpsQrActivity.this).execute(params, PayFpsQrActivity.this);
    }

    /**
     * First step of the payment chain. It is reached only through the confirm callback of the
     * dialog opened by confirm_btn.
     */
    private void submitFpsPay(){
        String orderId = getIntent().getStringExtra("orderid");
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getSubmitFpsPayParams(orderId);
        UserSession.getInstance(PayFpsQrActivity.this).execute(params, PayFpsQrActivity.this);
    }
    /**
     * Saves what the QR view currently shows, taken from its drawing cache, rather than reloading
     * the image URL. If FileHelper returns null, a toast reports the failure; otherwise the file
     * is handed to MediaSaver.
     */
    private void saveQrImage(){
        qrImage.setDrawingCacheEnabled(true);
        Bitmap bm = qrImage.getDrawingCache();
        // A separate bitmap of the same size and config keeps the pixels after destroyDrawingCache
        // releases the cached one below.
        Bitmap bmCopy = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(bmCopy);
        // Filling with white before drawing turns any transparent areas of the view into white in
        // the saved image.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bm,0,0,null);

        File file = FileHelper.saveFpsImage(activityContext,bmCopy);
        qrImage.setDrawingCacheEnabled(false);
        qrImage.destroyDrawingCache();
        if(file != null)
        {
            MediaSaver.saveToGallery(activityContext, file, 1);
        }else{
            ToastUtils.showToastMessage(activityContext.getString(R.string.eshop_tip13));
        }
    }
    private void initView(){
        qrImage = findViewById(R.id.qr_img);
        closeButton = findViewById(R.id.close_btn);
        descText = findViewById(R.id.desc_tv);
        priceText = findViewById(R.id.price_tv);
        confirmButton = findViewById(R.id.confirm_btn);
        desc1Text = findViewById(R.id.desc1_tv);
        desc2Text = findViewById(R.id.desc2_tv);
        downCodeButton = findViewById(R.id.down_code);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        downCodeButton.setOnClickListener(this);
        descText.setText(getIntent().getStringExtra("name"));
        // The amount extra is shown exactly as received, with "HK" placed in front of it.
        priceText.setText("HK"+getIntent().getStringExtra("amount"));
        // The QR picture comes from the "imgs" URL extra, with a 0 dp corner radius and a rounded
        // placeholder.
        ImageLoaderHelper.displayRoundedCorner(getIntent().getStringExtra("imgs"), qrImage, DensityUtils.dpToPx(activityContext, 0.0f), R.drawable.bg_default_rounds);
        // Code "13" picks the bocom pair of descriptions. Any other code, including a missing one,
        // gets the default pair, because "13".equals(null) is false.
        if("13".equals(getIntent().getStringExtra("code"))){
            desc1Text.setText(R.string.fps_bocom_desc1);
            desc2Text.setText(R.string.fps_bocom_desc2);
        }else{
            desc1Text.setText(R.string.fps_dec1);
            desc2Text.setText(R.string.fps_dec2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fps_qr);
        initView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Back on key down behaves like the close button: RESULT_OK with no isFinal extra.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_DOWN){
            setResult(RESULT_OK);
            finish();
        }
        // Returns true for every back event, both down and up, so the base class never also
        // handles back. Other keys go to super.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog is closed for every reply, errors included, so a failed request never
        // leaves it on screen.
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }

            switch (taskType) {
                // A successful submit does not close the screen; it chains straight into the
                // status check.
                case TaskType_SubmitFPSPay:
                    checkOrderPay();
                    break;
                // Any non-error reply to the check closes the screen and marks the result final
                // for the caller.
                case TaskType_CheckOrderPay:
                    Intent intent = new Intent();
                    intent.putExtra("isFinal",true);
                    setResult(RESULT_OK,intent);
                    finish();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_btn:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.confirm_btn:
                // Payment is submitted only from the confirm callback; the cancel callback does
                // nothing and leaves the screen as it was.
                this.showMsgDialog(getString(R.string.eshop_tip11), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        submitFpsPay();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });

                break;
            case R.id.down_code:
                saveQrImage();
                break;
        }
    }
}

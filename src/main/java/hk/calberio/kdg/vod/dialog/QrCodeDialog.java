/*
 * Shows a centred dialog with a title, an image loaded from the given data, and a caption chosen
 * by type, and lets the user save the QR area as an image. The layout is inflated in the
 * constructor. It becomes the window content, and its views are bound, only in onCreate, which the
 * first show() triggers. Tapping save renders the QR area to a bitmap and writes it to a file. It
 * then hands the file to MediaSaver or shows a failure toast, and closes the dialog.
 */
package hk.calberio.kdg.vod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.FileHelper;
import hk.beldelix.MediaSaver;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;

public class QrCodeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String title;
    private String data;
    private int type;

    private View contentView;
    private ImageView closeBtn;
    private ImageView qrCodeImg;
    private TextView titleTv;
    private TextView resumeTv;
    private TextView saveTv;

    public QrCodeDialog(Context context, String data, String title, int type) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.data = data;
        this.title = title;
        this.type = type;
        // Inflating with no parent lets onCreate attach the view with its own full-size layout
        // params; title, data and type are held until initViews uses them.
        contentView = View.inflate(context, R.layout.layout_vod_code_dialog, null);
    }

    private void initViews() {
        contentView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 5));
        closeBtn = contentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        qrCodeImg = contentView.findViewById(R.id.qr_code_img);
        titleTv = contentView.findViewById(R.id.title_tv);
        resumeTv = contentView.findViewById(R.id.resume_tv);
        saveTv = contentView.findViewById(R.id.save_tv);
        saveTv.setOnClickListener(this);

        titleTv.setText(title);
        ImageLoaderHelper.displayDefault(data, qrCodeImg);

        // Only type 1 gets the video caption; every other value, including 0, gets the programme
        // caption.
        if (type == 1) {
            resumeTv.setText(R.string.vod_qrcode_video);
        } else {
            resumeTv.setText(R.string.vod_qrcode_programme);
        }
    }

    private void saveQrCode() {
        View rootView = contentView.findViewById(R.id.qrcode_layout);
        // getDrawingCache returns the rendered bitmap only while the cache is enabled; the file is
        // written before the cache is turned off and destroyed, because that bitmap belongs to the
        // cache.
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();
        File imgFile = FileHelper.saveVodImage(context, bitmap);
        rootView.setDrawingCacheEnabled(false);
        rootView.destroyDrawingCache();
        if (imgFile != null) {
            MediaSaver.saveToGallery(context, imgFile, 1);
        } else {
            ToastUtils.showToastMessage(context.getString(R.string.eshop_tip13));
        }
        // The dialog closes whether the save worked or not.
        dismiss();
    }

    public void showCentered() {
        // When the context is an activity that is already finishing, no window is shown and the
        // call does nothing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
        // Window parameters are applied after show(), when the window exists and onCreate has set
        // its content; the width passed is dipToPx of 250.
        AndroidUtils.setDialogWindowParams(this, context, DensityUtils.dipToPx(context, 250), Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.close_btn) {
            dismiss();
        } else if (i == R.id.save_tv) {
            saveQrCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initViews();
    }

}

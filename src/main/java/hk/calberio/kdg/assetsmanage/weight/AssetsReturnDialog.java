/*
 * A modal dialog that asks for a return quantity. The content view is inflated in the constructor,
 * and onCreate installs it and wires the buttons. Confirm hands the typed text to the registered
 * OnNumConfirmListener without closing the dialog, while cancel only dismisses it. showDialog
 * wraps show so that the window is sized after it appears and nothing is shown over a finishing
 * activity.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AssetsReturnDialog extends Dialog {

    private final Context context;
    private final View contentView;

    public AssetsReturnDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);
        // Outside touches and the back key are both disabled, so the dialog closes only through
        // the cancel button or a dismiss call from outside.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        this.context = context;

        // Inflating here, before onCreate runs, lets setNumText fill the field before the dialog
        // is first shown.
        contentView = View.inflate(context, R.layout.layout_assets_returnnum_dialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        setupListeners();
    }

    private void setupListeners() {
        contentView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#f2f2f2"), 10));

        contentView.findViewById(R.id.num_edit).setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        EditText numEdit = (EditText) contentView.findViewById(R.id.num_edit);
        contentView.findViewById(R.id.confirm_tv).setOnClickListener(v -> onConfirmClick(numEdit, v));
        contentView.findViewById(R.id.cancel_tv).setOnClickListener(v -> onCancelClick(v));
    }

    public void setNumText(String numText) {
        ((EditText) contentView.findViewById(R.id.num_edit)).setText(numText);
    }

    /**
     * With no listener set, confirm does nothing. The text is passed exactly as typed and may be
     * empty, and the listener decides whether to dismiss the dialog.
     */
    private void onConfirmClick(EditText editText, View v) {
        if (confirmListener != null) {
            confirmListener.onClick(editText.getText().toString());
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private OnNumConfirmListener confirmListener;

    public void setConfirmListener(OnNumConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void showDialog() {
        if (((context instanceof Activity)) && ((Activity) context).isFinishing()) {
            return;
        }
        this.show();
        // Window parameters are applied after show, once the window exists, with a width of 320dp
        // converted to pixels and centered gravity.
        AndroidUtils.setDialogWindowParams(this, context, DensityUtils.dipToPx(context, 320f), Gravity.CENTER);
    }

    public interface OnNumConfirmListener {
        void onClick(String text);
    }
}

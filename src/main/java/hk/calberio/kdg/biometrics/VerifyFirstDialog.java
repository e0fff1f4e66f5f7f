/*
 * Shows a prompt that points the user to the verification settings screen. The close button
 * dismisses it, and the settings link opens VerifySetActivity and then dismisses. Views are
 * inflated in the constructor and wired in onCreate. showDialog skips a finishing Activity and
 * sizes the window to 320 dp after showing.
 */
package hk.calberio.kdg.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

public class VerifyFirstDialog extends Dialog {
    private View rootView;

    private Context context;

    /**
     * Unlike VerifyDialog, this prompt closes on back or on a touch outside it.
     */
    public VerifyFirstDialog(Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.context = context;
        rootView = View.inflate(context, R.layout.layout_verify_first_dialog, null);
    }


    private void initView() {
        rootView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 10));
        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.go_verify_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, VerifySetActivity.class));
                dismiss();
            }
        });
    }


    public void showDialog() {
        if (context instanceof Activity && (((Activity)context).isFinishing())) {
            return;
        }
        show();
        // The window is sized only after show, once the window exists.
        AndroidUtils.setDialogWindowParams(this, context, DensityUtils.dipToPx(context, 320), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(rootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        initView();
    }
}

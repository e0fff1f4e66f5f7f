/*
 * A modal dialog with a text box for a reason; back and outside touches cannot close it, only its
 * close button. The content view is inflated in the constructor but only styled and wired in
 * onCreate, which Dialog runs on the first show(). Confirm passes the typed text to the
 * ConfirmListener and leaves the dialog open, so the caller decides when to dismiss it.
 */
package hk.calberio.kdg.library.widget;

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

public class LibResonDialog extends Dialog {
    /**
     * Kept so showAtCenter can check it against Activity and use it for the dp conversion.
     */
    private Context context;
    private View contentView;
    private ConfirmListener listener;
    public LibResonDialog(@NonNull Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        contentView = View.inflate(context, R.layout.layout_lib_reson_dialog, null);
    }

    private void setupViews() {
        contentView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 10));
        contentView.findViewById(R.id.reson_layout).setBackground(ShapeDrawables.createStrokedDrawable(context,5, Color.WHITE, Color.parseColor("#E9EAED"), 2));
        EditText reasonEdit = (EditText) contentView.findViewById(R.id.reson_edit);
        contentView.findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(reasonEdit.getText().toString());
                }
            }
        });
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void showAtCenter(){
        // An activity that is finishing gets no dialog; contexts that are not activities skip this
        // check.
        if(context instanceof Activity){
            if(((Activity)context).isFinishing())
                return ;
        }
        // The window params are applied after show(), which on the first call has already run
        // onCreate and set the content view. The width passed is 320dp and the dialog is centered.
        show();
        AndroidUtils.setDialogWindowParams(this,context, DensityUtils.dip2px(context,320f), Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content fills the dialog window; the visible size comes from the params set in
        // showAtCenter.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        setupViews();
    }

    /**
     * Receives the reason text exactly as typed, with no trimming and no check that it is
     * non-empty.
     */
    public interface ConfirmListener  {
        void onClick(String content);
    }
}

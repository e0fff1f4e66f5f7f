/*
 * Builds a white, rounded-corner alert with an optional title, a scrollable message, and confirm
 * and cancel buttons. Which buttons appear depends on whether confirm and cancel callbacks are
 * set. A non-empty singleButtonText overrides this: it shows the confirm button alone and hides
 * the title. Every field is read once in onCreate, which runs during the first show, so setters
 * must be called before showDialog. A button tap runs the matching callback, if any, and then
 * cancels the dialog.
 */
package hk.calberio.kdg.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class MsgDialog extends AlertDialog {

    private ConfirmCallback confirmListener;
    private CancelCallback cancelListener;
    private String cancelText;
    private String confirmText;
    private String titleText;
    private String messageText;
    private String singleButtonText;
    /**
     * When true, onCreate left-aligns the message text instead of keeping the layout's gravity.
     */
    private boolean leftAligned = false;
    /**
     * Passed to the superclass by every constructor except the one-argument one.
     */
    private static int dialogTheme = R.style.AwardDialog;
    private Context context;
    /**
     * Set from 5.0F through DensityUtils.dpToPx in the two longer constructors. The one-argument
     * constructor leaves it at 0, so every shape then has square corners.
     */
    private float cornerRadius;

    private final int normalColor = Color.parseColor("#ffffff");
    private final int pressedColor = Color.parseColor("#e5e5e5");

    /**
     * setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left;
     * setting all eight rounds every corner of the dialog body. Only the enabled state is
     * registered, so the body has no pressed look.
     */
    private StateListDrawable buildRootBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        float[] radiusArray = new float[8];
        radiusArray[0] = cornerRadius;
        radiusArray[1] = cornerRadius;
        radiusArray[2] = cornerRadius;
        radiusArray[3] = cornerRadius;
        radiusArray[4] = cornerRadius;
        radiusArray[5] = cornerRadius;
        radiusArray[6] = cornerRadius;
        radiusArray[7] = cornerRadius;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(normalColor);
        gradientDrawable.setCornerRadii(radiusArray);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        return stateListDrawable;
    }


    /**
     * Rounds indices 4 to 7, both bottom corners, for a single button that spans the dialog's
     * bottom edge.
     */
    private StateListDrawable buildSingleButtonBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        float[] radiusArray = new float[8];
        radiusArray[0] = 0;
        radiusArray[1] = 0;
        radiusArray[2] = 0;
        radiusArray[3] = 0;
        radiusArray[4] = cornerRadius;

        radiusArray[5] = cornerRadius;
        radiusArray[6] = cornerRadius;
        radiusArray[7] = cornerRadius;


        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(normalColor);
        gradientDrawable.setCornerRadii(radiusArray);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setColor(pressedColor);
        gradientDrawable1.setCornerRadii(radiusArray);

        // The pressed entry is added first because a StateListDrawable uses the first matching
        // entry; if it were added after the enabled one, it would never be reached.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable1);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        return stateListDrawable;
    }

    /**
     * Rounds only the bottom-left pair, indices 6 and 7, for the confirm button when it shares the
     * row with cancel.
     */
    private StateListDrawable buildConfirmButtonBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        float[] radiusArray = new float[8];
        radiusArray[0] = 0;
        radiusArray[1] = 0;
        radiusArray[2] = 0;
        radiusArray[3] = 0;
        radiusArray[4] = 0;

        radiusArray[5] = 0;
        radiusArray[6] = cornerRadius;
        radiusArray[7] = cornerRadius;


        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(normalColor);
        gradientDrawable.setCornerRadii(radiusArray);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setColor(pressedColor);
        gradientDrawable1.setCornerRadii(radiusArray);

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable1);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        return stateListDrawable;
    }

    /**
     * Rounds only the bottom-right pair, indices 4 and 5, for the cancel button in the two-button
     * row.
     */
    private StateListDrawable buildCancelButtonBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        float[] radiusArray = new float[8];
        radiusArray[0] = 0;
        radiusArray[1] = 0;
        radiusArray[2] = 0;
        radiusArray[3] = 0;
        radiusArray[4] = cornerRadius;

        radiusArray[5] = cornerRadius;
        radiusArray[6] = 0;
        radiusArray[7] = 0;


        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(normalColor);
        gradientDrawable.setCornerRadii(radiusArray);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setColor(pressedColor);
        gradientDrawable1.setCornerRadii(radiusArray);

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable1);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        return stateListDrawable;
    }

    /**
     * Setting this before the first show keeps the cancel button visible; onCreate reads it only
     * once.
     */
    public void setCancelListener(CancelCallback cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * Setting this before the first show keeps the confirm button visible; onCreate reads it only
     * once.
     */
    public void setConfirmListener(ConfirmCallback confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    /**
     * Replaces the window attributes with a fresh LayoutParams using centered gravity. This method
     * turns cancel-on-outside-touch on before show, but during the first show onCreate runs and
     * sets that flag and cancelable to false. Exceptions are printed rather than passed to the
     * caller.
     */
    public void showDialog() {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            setCanceledOnTouchOutside(true);
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        int screeWidth = metric.widthPixels;

        // Inflated without a parent; its layout params exist only after setContentView, which is
        // why the width change comes later.
        LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.msg_dialog, null);
        linearLayout.setBackgroundDrawable(buildRootBackground());
        setContentView(linearLayout);

        // The local view shadows the messageText string field.
        if (leftAligned) {
            TextView messageText = (TextView) findViewById(R.id.message);
            messageText.setGravity(Gravity.LEFT);
        }

        // The width is four fifths of the screen in whole pixels: a 720 px wide screen gives 720 *
        // 4 / 5 = 576 px.
        FrameLayout.LayoutParams mLayoutparmas = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        mLayoutparmas.width = screeWidth * 4 / 5;
        linearLayout.setLayoutParams(mLayoutparmas);

        // Both buttons first get their two-button shapes. The blocks below hide buttons and swap
        // in the single-button shape, depending on which callbacks are null.
        TextView confirmButton = (TextView) findViewById(R.id.confirm_btn);
        confirmButton.setBackgroundDrawable(buildConfirmButtonBackground());


        TextView cancelButton = (TextView) findViewById(R.id.cancel_btn);
        cancelButton.setBackgroundDrawable(buildCancelButtonBackground());


        // Case trace. No callbacks leaves only confirm, with the single shape. Only a cancel
        // callback leaves only cancel. Only a confirm callback leaves only confirm. Both callbacks
        // keep both buttons and the divider.
        if (confirmListener == null) {
            confirmButton.setVisibility(View.GONE);
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }
        if (cancelListener == null) {
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }

        if (confirmListener == null && cancelListener == null) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setBackgroundDrawable(buildSingleButtonBackground());
            cancelButton.setVisibility(View.GONE);
        }
        // The first block has already hidden confirm and the divider, so here cancel is shown
        // again with the single shape.
        if (confirmListener == null && cancelListener != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setBackgroundDrawable(buildSingleButtonBackground());
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }

        if (confirmListener != null && cancelListener == null) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setBackgroundDrawable(buildSingleButtonBackground());
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }

        // The title is hidden when titleText is null; the singleButtonText branch below also hides
        // it when a title was given.
        if (titleText != null) {
            TextView titleText = (TextView) findViewById(R.id.title);
            titleText.setText(this.titleText);
        } else {
            findViewById(R.id.title).setVisibility(View.GONE);
        }

        if (this.messageText != null) {
            TextView messageText = (TextView) findViewById(R.id.message);
            // ScrollingMovementMethod lets a message taller than the view scroll inside the
            // TextView.
            messageText.setMovementMethod(ScrollingMovementMethod.getInstance());
            messageText.setText(this.messageText);
        }

        // A non-empty singleButtonText labels confirm, gives it the single shape and hides cancel,
        // the title and the divider, overriding the choices above and ignoring confirmText and
        // cancelText. Otherwise each of those replaces the layout's label only when non-empty,
        // since TextUtils.isEmpty is true for both null and "".
        if(singleButtonText != null && !(singleButtonText.length() <=0)){ // single button text: show only the confirm button, without title
            confirmButton.setText(this.singleButtonText);
            confirmButton.setBackgroundDrawable(buildSingleButtonBackground());
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.GONE);
            findViewById(R.id.center_line).setVisibility(View.GONE);
        }else{
            if(!TextUtils.isEmpty(confirmText)){
                confirmButton.setText(this.confirmText);
            }
            if(!TextUtils.isEmpty(cancelText)){
                cancelButton.setText(this.cancelText);
            }
        }

        // Listeners are attached even to hidden buttons; a view set to GONE receives no taps.
        confirmButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

    }

    /**
     * Dispatches by view id. Each case calls its callback only if one is set, then cancels the
     * dialog, so either button closes it.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel_btn:
                    if (cancelListener != null) {
                        cancelListener.onClick();
                    }
                    MsgDialog.this.cancel();
                    break;
                case R.id.confirm_btn:
                    if (confirmListener != null) {
                        confirmListener.onClick();
                    }
                    MsgDialog.this.cancel();
                    break;
            }
        }
    };

    /**
     * Uses the default theme, a corner radius of 0 and no texts; callbacks and button labels come
     * only from the setters.
     */
    public MsgDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * singleButtonText comes first in the argument order; passing null or "" keeps the
     * callback-driven button layout.
     */
    public MsgDialog(Context context, String singleButtonText, String titleText, String messageText) {
        super(context, dialogTheme);
        this.titleText = titleText;
        this.messageText = messageText;
        this.singleButtonText = singleButtonText;
        this.context = context;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }

    /**
     * Also sets leftAligned, which left-aligns the message in onCreate.
     */
    public MsgDialog(Context context, String singleButtonText, String titleText, String messageText, boolean leftAligned) {
        super(context, dialogTheme);
        this.titleText = titleText;
        this.messageText = messageText;
        this.singleButtonText = singleButtonText;
        this.context = context;
        this.leftAligned = leftAligned;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }

    /**
     * Called on a confirm-button tap, before the dialog is cancelled.
     */
    public interface ConfirmCallback {
        void onClick();
    }

    /**
     * Called on a cancel-button tap, before the dialog is cancelled.
     */
    public interface CancelCallback {
        void onClick();
    }

}

/*
 * Builds a white, rounded-corner message dialog with a title, a message and up to two buttons, all
 * taken from strings given to the constructors or setters. Those fields are read only once, in
 * onCreate, which the platform runs during the first show, so setters must be called before
 * showCentered or show to take effect. onCreate inflates the layout and sets its width to four
 * fifths of the screen. It chooses which buttons appear from which of leftText and rightText are
 * null, and gives each button a normal/pressed background shaped to its corners. A tap on either
 * button runs the matching listener and then cancels the dialog.
 */
package hk.calberio.kdg.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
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

public class CustomerMsgDialog extends AlertDialog {

    private ConfirmListener confirmListener;
    private CancelListener cancelListener;
    private String titleText;
    private String rightText;
    private String leftText;
    private String messageText;
    /**
     * Shared by all instances; every constructor except the one-argument one passes it to the
     * superclass, and that one gets the platform's default dialog theme instead.
     */
    private static int dialogTheme = R.style.AwardDialog;
    /**
     * Kept for inflating the layout, reading display metrics and loading the fallback button label
     * in onCreate.
     */
    private Context context;
    /**
     * Pixel radius computed in each constructor from 5.0F through DensityUtils.dpToPx; every
     * background builder below reads it.
     */
    private float cornerRadius;

    /**
     * Fill for the dialog body and for buttons at rest; pressedColor is the fill shown while a
     * button is held down.
     */
    private final int normalColor = Color.parseColor("#ffffff");
    private final int pressedColor = Color.parseColor("#e5e5e5");

    /**
     * setCornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, so setting all eight rounds every corner of the dialog body. Only the enabled
     * state is registered, so the body never shows a pressed look.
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
     * Used when exactly one button is visible: indices 0 to 3 (the top corners) are 0 and indices
     * 4 to 7 (bottom-right and bottom-left) take the radius, so the lone button follows the
     * dialog's rounded bottom edge.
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

        // A StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come before the enabled one; in the other order an enabled, pressed button would match
        // the enabled entry and never show pressedColor.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable1);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        return stateListDrawable;
    }

    /**
     * Only indices 6 and 7, the bottom-left x/y pair, are rounded, which fits the left button when
     * two buttons share the bottom row.
     */
    private StateListDrawable buildLeftButtonBackground() {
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
     * Only indices 4 and 5, the bottom-right x/y pair, are rounded, which fits the right button of
     * a two-button row.
     */
    private StateListDrawable buildRightButtonBackground() {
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

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /**
     * Replaces the window attributes with a fresh LayoutParams whose only change is centered
     * gravity, then shows the dialog. Cancelable and cancel-on-outside-touch are turned off after
     * show returns, so the back key and outside taps do not dismiss it and the buttons remain the
     * way to close it. Any exception is caught and printed rather than passed to the caller.
     */
    public void showCentered() {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            show();
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so it has no layout params until setContentView below attaches
        // it; the width change therefore has to come after that call.
        LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.dialog_msg_customer, null);
        linearLayout.setBackground(buildRootBackground());

        setContentView(linearLayout);

        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        int screeWidth = metric.widthPixels;
        // The cast expects the FrameLayout.LayoutParams set by the content parent. The width is
        // four fifths of the screen in whole pixels: a 1080 px wide screen gives 1080 * 4 / 5 =
        // 864 px.
        FrameLayout.LayoutParams mLayoutparmas = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        mLayoutparmas.width = screeWidth * 4 / 5;
        linearLayout.setLayoutParams(mLayoutparmas);

        // Visibility is set explicitly for each case below. Both texts give two buttons with a
        // divider. One text gives that button alone with the single-button shape. No text gives
        // the left button labelled with R.string.confirm.
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        TextView right_btn = (TextView) findViewById(R.id.right_btn);
        View centerLine = findViewById(R.id.center_line);
        if (leftText != null) {
            if (rightText != null) {
                left_btn.setVisibility(View.VISIBLE);
                left_btn.setBackground(buildLeftButtonBackground());
                centerLine.setVisibility(View.VISIBLE);
                right_btn.setVisibility(View.VISIBLE);
                right_btn.setBackground(buildRightButtonBackground());
            } else {
                left_btn.setVisibility(View.VISIBLE);
                left_btn.setBackground(buildSingleButtonBackground());
                centerLine.setVisibility(View.GONE);
                right_btn.setVisibility(View.GONE);
            }
            // Text and click listener are set here for both the one-button and two-button cases.
            left_btn.setText(leftText);
            left_btn.setOnClickListener(buttonClickListener);
        }
        if (rightText != null) {
            // When both texts exist, the left-text branch above has already set visibility and
            // backgrounds, so only the divider is set again here.
            if (leftText == null) {
                right_btn.setVisibility(View.VISIBLE);
                right_btn.setBackground(buildSingleButtonBackground());
                centerLine.setVisibility(View.GONE);
                left_btn.setVisibility(View.GONE);
            } else {
                centerLine.setVisibility(View.VISIBLE);
            }
            right_btn.setText(rightText);
            right_btn.setOnClickListener(buttonClickListener);
        }
        // The fallback button keeps the left_btn id, so a tap on it goes through the left_btn case
        // of buttonClickListener and calls cancelListener.
        if (leftText == null && rightText == null) {
            left_btn.setVisibility(View.VISIBLE);
            left_btn.setBackground(buildSingleButtonBackground());
            centerLine.setVisibility(View.GONE);
            right_btn.setVisibility(View.GONE);
            left_btn.setText(context.getString(R.string.confirm));
            left_btn.setOnClickListener(buttonClickListener);
        }

        // This local view shadows the field: this.titleText is the string and titleText is the
        // view. The title and its divider line are shown or hidden together.
        TextView titleText = (TextView) findViewById(R.id.title);

        if(this.titleText != null){
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(this.titleText);
            findViewById(R.id.title_line).setVisibility(View.VISIBLE);
        }else{
            titleText.setVisibility(View.GONE);
            findViewById(R.id.title_line).setVisibility(View.GONE);
        }

        TextView messageText = (TextView) findViewById(R.id.message);
        // When messageText is null, the view keeps the visibility and text defined by the layout.
        if (this.messageText != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(this.messageText);
        }
    }

    /**
     * Dispatches by view id. Each case calls its listener only if one was set and then cancels the
     * dialog, so a button tap closes the dialog even with no listener.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_btn:
                    if (cancelListener != null) {
                        cancelListener.onClick();
                    }
                    CustomerMsgDialog.this.cancel();
                    break;
                case R.id.right_btn:
                    if (confirmListener != null) {
                        confirmListener.onClick();
                    }
                    CustomerMsgDialog.this.cancel();
                    break;
            }
        }
    };

    /**
     * Uses the default dialog theme rather than dialogTheme. All texts start null, so unless
     * setters are called first the dialog shows no title and only the fallback confirm button.
     */
    public CustomerMsgDialog(Context context) {
        super(context);
        this.context = context;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }

    public CustomerMsgDialog(Context context, String messageText) {
        super(context, dialogTheme);
        this.messageText = messageText;
        this.context = context;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }

    public CustomerMsgDialog(Context context, String titleText, String messageText) {
        super(context, dialogTheme);
        this.titleText = titleText;
        this.messageText = messageText;
        this.context = context;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }

    /**
     * leftText and rightText come before messageText in the argument order. Any of them may be
     * null, which onCreate treats as not shown.
     */
    public CustomerMsgDialog(Context context, String titleText, String leftText, String rightText, String messageText) {
        super(context, dialogTheme);
        this.titleText = titleText;
        this.messageText = messageText;
        this.rightText = rightText;
        this.leftText = leftText;
        this.context = context;
        this.cornerRadius = DensityUtils.dpToPx(context, 5.0F);
    }


    /**
     * Called on a right-button tap, before the dialog is cancelled.
     */
    public interface ConfirmListener {
        void onClick();
    }

    /**
     * Called on a left-button tap, including a tap on the fallback button, before the dialog is
     * cancelled.
     */
    public interface CancelListener {
        void onClick();
    }

}

/*
 * Shows a confirmation dialog whose content comes from a layout resource id, with custom behaviour
 * only when that id is dialog_atte. For that layout, onCreate puts the title in place, checks the
 * checkbox, styles the two bottom buttons and sends both to one shared click handler. That handler
 * calls the close or confirm listener if one is set and then cancels the dialog. The confirm path
 * also passes on the checkbox state. Listeners can be set at any time before a click, because they
 * are read only when the click happens.
 */
package hk.calberio.kdg.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

public class AtteDialog extends AlertDialog {

    /**
     * Zero, as left by the one-argument constructor, makes onCreate set no content view and wire
     * nothing. Only dialog_atte gets its title, checkbox and buttons filled in.
     */
    private int layoutId;
    private String title;
    /**
     * Used only to build the rounded corner drawables in onCreate. Like title, it is set only by
     * the three-argument constructor.
     */
    private Context context;

    private OnCloseListener closeListener;
    private OnConfirmListener checkListener;

    public AtteDialog(Context context, int layoutId, String title) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.title = title;
    }

    public AtteDialog(Context context) {
        super(context);
    }

    public void setCloseListener(OnCloseListener listener){
        closeListener = listener;
    }

    public void setConfirmListener(OnConfirmListener listener){
        checkListener = listener;
    }

    /**
     * On the first show, onCreate runs inside show() and its setCanceledOnTouchOutside(false)
     * replaces the true set here. On later shows onCreate does not run again, so the true set here
     * stays in effect.
     */
    public void showCentered(){
        Window window = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(layoutId != 0){
            setContentView(layoutId);
        }

        // The checkbox starts checked, so pressing confirm without touching it reports true to the
        // confirm listener.
        if(layoutId == R.layout.dialog_atte){
            ((CheckBox) findViewById(R.id.checkBox)).setChecked(true);
            ((TextView) findViewById(R.id.text_title)).setText(title);
            findViewById(R.id.btn_r_summary_x).setOnClickListener(buttonClickListener);
            findViewById(R.id.btn_r_summary_y).setOnClickListener(buttonClickListener);
            findViewById(R.id.btn_r_summary_x).setBackground(
                    ShapeDrawables.createPressedDrawable(
                            Color.parseColor("#e5e5e5"),
                            Color.parseColor("#cccccc"),
                            ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT)));
            findViewById(R.id.btn_r_summary_y).setBackground(
                    ShapeDrawables.createPressedDrawable(
                            Color.parseColor("#08B8BF"),
                            Color.parseColor("#049DA3"),
                            ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT)));
            findViewById(R.id.content_layout).setBackground(
                    ShapeDrawables.createRoundedDrawable(
                            context,
                            Color.parseColor("#FFFFFF"),
                            3));
        }

        setCanceledOnTouchOutside(false);
    }

    /**
     * Both bottom buttons share this handler. Each case calls its listener only if one is set and
     * cancels the dialog in every case. The listener runs before cancel(), while the views can
     * still be read.
     */
    View.OnClickListener buttonClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_r_summary_x:      // 取消
                    if(closeListener != null){
                        closeListener.onClick();
                    }
                    cancel();
                    break;
                case R.id.btn_r_summary_y:      // 确认
                    if(checkListener != null){
                        // The checkbox is read at click time, so the value passed on includes any
                        // toggling the user did after onCreate checked it.
                        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
                        checkListener.onConfirm(checkBox.isChecked());
                    }
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    //--------------- 监听器接口 --------------//

    public interface OnCloseListener{
        public void onClick();
    }

    public interface OnConfirmListener{
        public void onConfirm(boolean checked);
    }
}

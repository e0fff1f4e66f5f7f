/*
 * Shows a modal message with a title, body text and a confirm button on a rounded white panel.
 * Title and content are stored at construction and written into the views in onCreate, which runs
 * on the first show. Tapping the confirm button runs the optional callback and then cancels the
 * dialog.
 */
package hk.calberio.kdg.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

public class FunctionLockDialog extends AlertDialog {

    /**
     * Kept for inflating the layout and building the panel and button backgrounds in onCreate.
     */
    private Context context;

    private String title;

    private String content;

    private OnConfirmListener callback;

    private View rootView;

    public interface OnConfirmListener{
        public void onClick();
    }

    /**
     * rootView is assigned only in onCreate, so call this after the dialog has been shown once.
     */
    public void setContent(String content){
        ((TextView)rootView.findViewById(R.id.tv_content)).setText(content);
    }

    public FunctionLockDialog(Context context, String title, String content) {
        super(context,R.style.AwardDialog);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    /**
     * With this constructor title and content stay null, so the views start without text unless
     * setContent is used after showing.
     */
    public FunctionLockDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setCallback(FunctionLockDialog.OnConfirmListener callback){
        this.callback = callback;
    }

    public void showCentered() {
        Window window = getWindow();
        // A fresh LayoutParams replaces the window's attributes, so only centre gravity plus
        // default values apply.
        final WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = View.inflate(context,R.layout.dialog_function_lock,null);
        setContentView(rootView);

        ((TextView)rootView.findViewById(R.id.tv_title)).setText(title);
        ((TextView)rootView.findViewById(R.id.tv_content)).setText(content);


        rootView.findViewById(R.id.content_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE,3));

        rootView.findViewById(R.id.btn_tick).setOnClickListener(confirmListener);
        // The confirm button gets a background built from two fixed colors, with rounded corners
        // on its bottom edge only.
        rootView.findViewById(R.id.btn_tick).setBackground(
                ShapeDrawables.createPressedDrawable(
                        Color.parseColor("#08B8BF"),
                        Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(context,3, ShapeDrawables.CornerStyle.BOTTOM_ALL))
        );

        setCanceledOnTouchOutside(false);
    }

    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btn_tick){
                // The callback runs before cancel(), while the dialog is still showing; with no
                // callback set the button only cancels.
                if(callback!=null)
                    callback.onClick();
                cancel();
            }
        }
    };
}

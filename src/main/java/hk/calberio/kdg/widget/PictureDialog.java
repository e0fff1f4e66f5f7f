package hk.calberio.kdg.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import hk.calberio.kdg.R;

/**
 * Bottom menu dialog: by default take a photo (R.id.dialog_item1), pick from the album
 * (dialog_item2) or cancel (dialog_item3); another layout may be given. A tap on any view with an
 * id is reported to the listener with that id, and the dialog then closes.
 */
public class PictureDialog extends Dialog {

    public interface PictureDialogListener {
        void onItemSelected(int id);
    }

    private PictureDialogListener listener;

    public PictureDialog(Context context) {
        this(context, R.layout.dialog_picture);
    }

    public PictureDialog(Context context, int layoutRes) {
        super(context, R.style.bottom_dialog);
        View contentView = View.inflate(context, layoutRes, null);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);
        listenTo(contentView);
    }

    private void listenTo(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) listenTo(group.getChildAt(i));
        } else if (view.getId() != View.NO_ID) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemSelected(v.getId());
                    dismiss();
                }
            });
        }
    }

    public void setListener(PictureDialogListener listener) {
        this.listener = listener;
    }
}

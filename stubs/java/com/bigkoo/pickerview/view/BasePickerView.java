// Stand-in for Android-PickerView's picker base (not served by any registry): a bottom dialog with cancel, title and
// submit over a row of wheels.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a white panel with a cancel, title and submit bar over a row of wheels, and always shows
 * it as a bottom-aligned Dialog, unlike Android-PickerView, which by default adds its panel to the
 * activity's decor view with slide animations.
 */
public abstract class BasePickerView {
    protected final Context context;
    protected final LinearLayout wheels;
    private final Dialog dialog;

    protected BasePickerView(Context context, String cancelText, String submitText, String titleText) {
        this.context = context;
        int pad = dp(12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFF5F5F5);
        // An empty text falls back to the platform's cancel and OK strings, unlike
        // Android-PickerView, which uses its own string resources.
        TextView cancel = button(TextUtils.isEmpty(cancelText) ? context.getString(android.R.string.cancel) : cancelText, pad);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setText(titleText == null ? "" : titleText);
        TextView submit = button(TextUtils.isEmpty(submitText) ? context.getString(android.R.string.ok) : submitText, pad);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        wheels.setPadding(pad, pad, pad, pad);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(v -> dismiss());
        submit.setOnClickListener(v -> {
            onSubmit(v);
            dismiss();
        });
    }

    private TextView button(String text, int pad) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xFF00B3F5);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }

    /** Adds a wheel, followed by its unit label when one is given. */
    protected void addWheel(View wheel, String label) {
        wheels.addView(wheel);
        if (!TextUtils.isEmpty(label)) {
            TextView unit = new TextView(context);
            unit.setText(label);
            unit.setTextColor(Color.BLACK);
            unit.setPadding(0, 0, dp(6), 0);
            wheels.addView(unit);
            wheel.setTag(unit);
        }
    }

    protected int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Reports the wheels' choice; runs when submit is pressed. */
    protected abstract void onSubmit(View submit);

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

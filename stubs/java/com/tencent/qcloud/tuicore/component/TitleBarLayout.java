// Stand-in for TUIKit's TUICore (cannot be had here): a title bar with a back control on the left.
package com.tencent.qcloud.tuicore.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleBarLayout extends LinearLayout {
    private final TextView left;

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        left = new TextView(context);
        left.setText("<");
        left.setPadding(24, 16, 24, 16);
        addView(left);
    }

    public void setOnLeftClickListener(OnClickListener listener) {
        left.setOnClickListener(listener);
    }
}

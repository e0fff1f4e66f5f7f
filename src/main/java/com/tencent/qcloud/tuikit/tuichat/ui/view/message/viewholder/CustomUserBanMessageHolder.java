/*
 * Shows a ban-state message in the chat list as a single line of text. The base holder inflates
 * the layout returned by getVariableLayout, and layoutVariableViews fills that layout's text view
 * with the bean's text.
 */
package com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder;

import android.view.View;
import android.widget.TextView;

import com.tencent.qcloud.tuikit.tuichat.R;
import com.tencent.qcloud.tuikit.tuichat.bean.message.CustomUserBanMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;

public class CustomUserBanMessageHolder extends MessageContentHolder {

    public CustomUserBanMessageHolder(View itemView) {
        super(itemView);

    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_user_ban_message;
    }

    @Override
    public void layoutVariableViews(TUIMessageBean msg, int position) {

        TextView tvContent = itemView.findViewById(R.id.custom_message_tv);

        // Other message types leave the text view as it is.
        if (msg instanceof CustomUserBanMessageBean) {
            CustomUserBanMessageBean customMessage = (CustomUserBanMessageBean) msg;
            tvContent.setText(customMessage.getText());
        }

    }
}

// Stand-in for TUIKit's TUIChat (cannot be had here): a plain one-to-one chat screen. It shows the messages of
// the conversation with the "chatId" extra from the IM stand-in, marks them read, adds arriving ones and sends
// the text typed in its send box.
package com.tencent.qcloud.tuikit.tuichat.ui.page;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.R;
import com.tencent.qcloud.tuikit.tuichat.TUIChatService;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageContentHolder;

import java.util.List;

public class TUIC2CChatActivity extends Activity {
    private static final String TAG = "TUIC2CChatActivity";
    private String chatId;
    private LinearLayout messageList;
    private EditText input;

    private final V2TIMAdvancedMsgListener msgListener = new V2TIMAdvancedMsgListener() {
        @Override
        public void onRecvNewMessage(V2TIMMessage msg) {
            if (msg.getUserID().equals(chatId)) {
                addMessage(msg);
                V2TIMManager.getMessageManager().markC2CMessageAsRead(chatId, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getIntent().getStringExtra("chatId");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("chatName"));
        root.addView(title);
        ScrollView scroll = new ScrollView(this);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messageList);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout sendBar = new LinearLayout(this);
        input = new EditText(this);
        input.setId(android.R.id.edit);
        sendBar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText(R.string.tuichat_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(input.getText().toString());
            }
        });
        sendBar.addView(send);
        root.addView(sendBar);
        setContentView(root);

        // History comes in one call of at most 100 messages, added in reverse so the oldest row
        // ends up on top, as V2TIM lists newest first; TUIChat's chat view instead loads further
        // pages as the list scrolls up, which this screen never does.
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(chatId, 100, null, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                for (int i = messages.size() - 1; i >= 0; i--) addMessage(messages.get(i));
            }

            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "history: " + code + " " + desc);
            }
        });
        V2TIMManager.getMessageManager().markC2CMessageAsRead(chatId, null);
        V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListener);
    }

    private void sendText(String text) {
        if (TextUtils.isEmpty(text)) return;
        V2TIMOfflinePushInfo pushInfo = new V2TIMOfflinePushInfo();
        pushInfo.setDesc(text);
        V2TIMManager.getMessageManager().sendMessage(V2TIMManager.getMessageManager().createTextMessage(text), chatId,
                null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, pushInfo, new V2TIMValueCallback<V2TIMMessage>() {
                    @Override
                    public void onSuccess(V2TIMMessage msg) {
                        input.setText("");
                        addMessage(msg);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Toast.makeText(TUIC2CChatActivity.this, desc, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** A registered custom message goes through its holder; any other shows its display text. */
    private void addMessage(V2TIMMessage msg) {
        TUIMessageBean bean = TUIChatService.getInstance().parseMessage(msg);
        Class<? extends MessageContentHolder> holderClass = TUIChatService.getInstance().getHolderClass(bean);
        if (holderClass != null) {
            try {
                // Each holder is built around a new FrameLayout and added straight to a
                // LinearLayout, with no RecyclerView recycling rows as TUIChat's message list
                // does.
                MessageContentHolder holder = holderClass.getConstructor(View.class).newInstance(new FrameLayout(this));
                holder.layoutViews(bean, messageList.getChildCount());
                messageList.addView(holder.itemView);
                return;
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "holder", e);
            }
        }
        TextView row = new TextView(this);
        // Sent messages are set apart only by a leading "> ", while TUIChat draws each message as
        // a bubble with an avatar, own ones on the right.
        row.setText((msg.isSelf() ? "> " : "") + bean.onGetDisplayString());
        messageList.addView(row);
    }

    @Override
    protected void onDestroy() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener);
        super.onDestroy();
    }
}

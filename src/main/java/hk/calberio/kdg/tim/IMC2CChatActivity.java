/*
 * Extends the TUIKit one-to-one chat page with app-level bookkeeping: it registers with and
 * unregisters from CalberioApp, and on close it sends a message-read request for the chat partner.
 */
package hk.calberio.kdg.tim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuikit.tuichat.ui.page.TUIC2CChatActivity;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.StartupActivity;
import hk.welrolor.TaskParams;

public class IMC2CChatActivity extends TUIC2CChatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the system recreated this screen; it then closes and restarts the
        // app from StartupActivity instead.
        if(savedInstanceState != null) {
            finish();
            startActivity(new Intent(this, StartupActivity.class));
        } else {
            CalberioApp.getInstance().addActivity(this);
            // Only fresh launches register the activity and trigger the "enter_im" notification.
            CalberioApp.getInstance().showNotification(IMC2CChatActivity.this, "", "", "enter_im", "");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalberioApp.getInstance().removeActivity(this);
        String destStr  =getIntent().getStringExtra("chatId");
        if(!TextUtils.isEmpty(destStr)) {
            // The partner id is everything after the first underscore; for example, "c2c_abc"
            // gives "abc". chatId must contain an underscore for this to work.
            String destUser = destStr.substring(destStr.substring(0,destStr.indexOf("_")).length()+1,destStr.length());
            // A null receiver means the read-request result is not handled here.
            TaskParams.getInstance(this).executeTask(TaskParams.buildImMsgReadParams(getIntent().getStringExtra("message_id"), destUser), null);
        }
    }
}

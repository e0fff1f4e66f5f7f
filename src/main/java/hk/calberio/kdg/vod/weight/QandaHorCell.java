/*
 * Binds one message JSON object into a horizontal row: avatar, sender name, relative time, an
 * asked-or-replied tip, file name and message text. A click first reports read status through
 * UserSession when a user object is present. It then opens SuperPlayerActivity with the whole
 * object, whose id has been set to its fileId.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QandaHorCell extends ViewHolder {

    public QandaHorCell(Context context, int resourceId) {
        super(context, resourceId == 0 ? R.layout.listcell_qanda_hor : resourceId);
    }

    /**
     * Builds the read-status parameters from the three ids and runs the task with a null second
     * argument, so nothing here sees the result.
     */
    private void sendEvent(String messageId, String userId, String sUserId) {
        HashMap<String, Object> params = UserSession.buildVideoMessageReadStatusParams(messageId, userId, sUserId);
        UserSession.getInstance(context).executeTask(params, null);
    }

    public void bindQanda(final JSONObject  jsonObject, boolean isLastItem) {

        if(jsonObject == null){
            return;
        }
        if(isLastItem) {
            itemView.findViewById(R.id.end_line).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.end_line).setVisibility(View.GONE);
        }

        itemView.setVisibility(View.VISIBLE);
        
        itemView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));

        ImageView headImg = (ImageView) itemView.findViewById(R.id.head_img);
        TextView resume = (TextView) itemView.findViewById(R.id.resume_tv);
        TextView filename = (TextView) itemView.findViewById(R.id.filename_tv);
        TextView context_tv = (TextView) itemView.findViewById(R.id.context_tv);
        String tip = context.getString(R.string.vod_replied_question);
        // A missing type reads as 11, and only 11 picks the send-question tip; every other value
        // keeps the replied-question tip.
        int type = jsonObject.optInt("type", 11);
        if(type == 11){
            tip = context.getString(R.string.vod_send_question);
        }

        ImageLoaderHelper.displayByType(jsonObject.optString("userHeadImg"), headImg, 3);
        // The line reads as name, space, relative createTime, space, tip.
        resume.setText(jsonObject.optString("userName")
                + " "
                + MiscUtils.formatRelativeTimestamp(context, jsonObject.optString("createTime"))
                + " "
                + tip);
        filename.setText(jsonObject.optString("fileName"));
        context_tv.setText(jsonObject.optString("context"));

        // The user object is captured at bind time. When it is absent, a click skips the
        // read-status event but still opens the player.
        final JSONObject user = jsonObject.optJSONObject("user");

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user != null) {
                    sendEvent(jsonObject.optString("msgId"), user.optString("userId"), user.optString("studentUserId"));
                }
                Intent intent = new Intent(context, SuperPlayerActivity.class);
                // fileId is written into id on the bound object itself before it is serialised, so
                // the player gets the file id under id. The change also stays in that object for
                // later clicks.
                try {
                    jsonObject.put("id", jsonObject.optString("fileId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("data", jsonObject.toString());
                intent.putExtra("isBackOpenWindows", false);
                context.startActivity(intent);
            }
        });
    }

}

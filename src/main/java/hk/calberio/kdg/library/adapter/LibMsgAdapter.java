/*
 * Shows library messages in a RecyclerArrayAdapter list. Each JSONObject item is bound by a
 * MsgHolder inflated from item_lib_msg, which shows the user's avatar, name and message text on a
 * stroked card.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONObject;

public class LibMsgAdapter extends RecyclerArrayAdapter<JSONObject> {
    public LibMsgAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new MsgHolder(parent, R.layout.item_lib_msg);
    }

    public class MsgHolder extends BaseViewHolder<JSONObject> {

        private ImageView avatarView;
        private TextView nameView;
        private TextView contentView;

        private LinearLayout contentLayout;

        /**
         * Child views are looked up once here and reused on every setData; the View-only
         * constructor below does no lookup.
         */
        public MsgHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
            avatarView = (ImageView) findViewById(R.id.user_img);
            nameView = (TextView) findViewById(R.id.user_name_tv);
            contentView = (TextView) findViewById(R.id.msg_tv);
            contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        }

        public MsgHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            // White fill with an #EDEDED stroke, rebuilt on every bind.
            contentLayout.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));

            ImageLoaderHelper.displayByType(data.optString("userHeadImg"),avatarView, 3);

            // optString yields an empty string for a missing key, so an absent name or content
            // clears the text instead of leaving a recycled holder's old text.
            nameView.setText(data.optString("userName"));
            contentView.setText(data.optString("content"));
        }
    }

}

/*
 * Shows asset messages in a refreshable recycler adapter whose items are JSON objects.
 * OnCreateViewHolder makes a MessageViewHolder for every view type. Each holder finds its views
 * once when it is built, and setData fills them with the user's head image, name and message
 * content each time a row is bound.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.graphics.Color;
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

public class AssetsMessageAdapter extends RecyclerArrayAdapter<JSONObject> {

    public AssetsMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(parent, R.layout.item_assets_message_list);
    }

    public class MessageViewHolder extends BaseViewHolder<JSONObject> {

        LinearLayout contentLayout;
        ImageView headImg;
        TextView nameTv, contentTv;

        public MessageViewHolder(ViewGroup parent, int resId) {
            super(parent, resId);
            contentLayout = (LinearLayout) findViewById(R.id.content_layout);
            headImg = (ImageView) findViewById(R.id.head_img);
            nameTv = (TextView) findViewById(R.id.name_tv);
            contentTv = (TextView) findViewById(R.id.contnet_tv);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            // The rounded white background is applied on each bind rather than in the constructor,
            // with radius 8 passed to ShapeDrawables.
            contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), Color.WHITE, 8));

            // optString returns an empty string for a missing key, so a record without these
            // fields shows blank text instead of failing.
            ImageLoaderHelper.displayByType(data.optString("userHeadImg"), headImg, 3);
            nameTv.setText(data.optString("userName"));
            contentTv.setText(data.optString("content"));
        }
    }

}

/*
 * Lists comments with a RecyclerArrayAdapter whose CommentHolder inflates item_lib_mine_comment.
 * setData only passes the item to the base holder, so each row shows the layout without any item
 * content.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONObject;

public class YCCommentAdapter extends RecyclerArrayAdapter<JSONObject> {

    public YCCommentAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every item uses the same holder and layout.
        return new CommentHolder(parent,R.layout.item_lib_mine_comment);
    }

    public class CommentHolder extends BaseViewHolder<JSONObject> {

        public CommentHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        public CommentHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);

        }
    }
}

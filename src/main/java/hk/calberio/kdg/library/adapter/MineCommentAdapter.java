/*
 * Inflates item_lib_mine_comment for each row, reusing a recycled view when one is given. Nothing
 * from the data is bound, so every row shows the layout unchanged.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;

public class MineCommentAdapter extends BaseAdapter {

    public MineCommentAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.item_lib_mine_comment,null);
        }

        return view;
    }

}

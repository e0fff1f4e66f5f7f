/*
 * Fills a grid cell with menu entries. bindIndexMenu builds an anonymous adapter over the given
 * array, in which each entry's name and logo fill one grid item and a tap passes the entry's link
 * to CommonEventUtil.handleLink.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.CommonEventUtil;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexMenuCell extends ViewHolder {

    /**
     * A layoutResId of 0 falls back to the default index menu layout.
     */
    public IndexMenuCell(Context context, int layoutResId) {
        super(context, layoutResId == 0 ? R.layout.listcell_index_menu : layoutResId);
    }

    public void bindIndexMenu(JSONArray menuItems) {
        NoScrollGridView gridView = itemView.findViewById(R.id.gridView);
        BaseAdapter adapter = new BaseAdapter(context) {
            @Override
            public View getView(int i, View view, ViewGroup parent) {
                // A recycled grid view is reused if given; otherwise a new one is inflated with a
                // null parent, so the item root's own layout params are not applied.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_community_index_menu, null);
                }
                // data holds the array given to setData below. The click listener is set again on
                // each call, so a reused view opens the link of its current entry.
                final JSONObject item = data.optJSONObject(i);
                TextView nameView = view.findViewById(R.id.name_tv);
                ImageView logoView = view.findViewById(R.id.logo_img);
                nameView.setText(item.optString("name"));
                ImageLoaderHelper.displayDefault(item.optString("logo"), logoView);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonEventUtil.handleLink(context, item.optString("link"));
                    }
                });
                return view;
            }
        };
        gridView.setAdapter(adapter);
        adapter.setData(menuItems);
    }
}

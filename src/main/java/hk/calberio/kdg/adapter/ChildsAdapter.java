/*
 * Lists children from a JSONArray, one row each with the child's name, school and avatar; setItems
 * swaps the array and refreshes the list at once.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildsAdapter extends BaseListAdapter {


    Context mContext;
    JSONArray items;

    public ChildsAdapter(Context context) {
        mContext = context;
    }

    public void setItems(JSONArray data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and every field below is set again, so nothing from a previous child
        // remains when data is present.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.listcell_p_bind_childs, null);
        }
        final JSONObject data = items.optJSONObject(position);
        // Every row but the last shows its border: with three children, rows 0 and 1 show it and
        // row 2 hides it.
        if (position < items.length() - 1) {
            convertView.findViewById(R.id.view_border).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.view_border).setVisibility(View.GONE);
        }
        if (data != null) {
            // optString gives an empty string for a missing class_no, so the name then shows
            // alone. Otherwise the two are joined with a hyphen, so name X with class_no 2B shows
            // X-2B.
            if (data.optString("class_no").equalsIgnoreCase(""))  {
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(data.optString("name"));

            }else {
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(data.optString("name")+"-"+data.optString("class_no"));
            }

            ((TextView) convertView.findViewById(R.id.tv_school)).setText(data.optString("school_name"));
            ImageLoaderHelper.displayByType(data.optString("head_img"), (ImageView) convertView.findViewById(R.id.imageView), 3);

        }
        return convertView;
    }
}

/*
 * Shows a list of students and lets the user check exactly one of them. Each row takes a name
 * chosen by locale, the school, a head image and a check mark driven by the entry's isCheck value.
 * Tapping a row rewrites isCheck on every entry in the shared dataArray and then redraws the list.
 * The selection is stored in the JSON objects themselves, so getData hands back the current choice
 * along with the data.
 */
package hk.calberio.kdg.eshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeStudentAdapter extends BaseAdapter {

    public ChangeStudentAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the adapter's own array, so callers see the isCheck values as the latest tap left
     * them.
     */
    @Override
    public JSONArray getData() {
        return dataArray;
    }

    /**
     * Stored as the row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        ImageView headImg, checkImg;
        TextView nameTv, schoolTv;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_change_student, null);
            holder = new ViewHolder();
            holder.headImg = (ImageView) convertView.findViewById(R.id.head_img);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.schoolTv = (TextView) convertView.findViewById(R.id.school_tv);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.check_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final JSONObject item = dataArray.optJSONObject(position);
        if (UserSession.isChineseLocale(context))
            holder.nameTv.setText(item.optString("name_zh"));
        else {
            // In non-Chinese locales a missing or empty name_en falls back to name_zh, because
            // optString returns an empty string for a missing key.
            holder.nameTv.setText(item.optString("name_en").equalsIgnoreCase("") ? item.optString("name_zh")
                    : item.optString("name_en"));
        }
        holder.schoolTv.setText(item.optString("school_name"));
        ImageLoaderHelper.displayByType(item.optString("head_img"), holder.headImg, 3);
        // Only an exact 1 shows the mark. Setting GONE otherwise also clears a mark left on a
        // recycled row.
        if (item.optInt("isCheck") == 1) {
            holder.checkImg.setVisibility(View.VISIBLE);
        } else {
            holder.checkImg.setVisibility(View.GONE);
        }
        // The listener is attached again on every bind, so the captured item always matches this
        // row's current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only the tapped student stays checked
                for (int i = 0; i < dataArray.length(); i++) {
                    // Entries are matched by userid, so every entry sharing the tapped userid gets
                    // checked. optInt reads a missing userid as 0, so entries without one all
                    // match each other.
                    if (item.optInt("userid") == dataArray.optJSONObject(i).optInt("userid")) {
                        try {
                            dataArray.optJSONObject(i).put("isCheck", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            dataArray.optJSONObject(i).put("isCheck", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

}

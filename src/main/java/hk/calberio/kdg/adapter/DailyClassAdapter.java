/*
 * Renders tag chips from the inherited data array, each showing the item's "name" on a rounded
 * background. The background color comes from "color" and the text color from "font_color", and
 * the text color falls back to the layout's original colors when the server values cannot be used.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class DailyClassAdapter extends BaseAdapter {
    /**
     * Captured from the first view this adapter inflates and shared by every row afterward as the
     * fallback text color.
     */
    private ColorStateList defaultTextColors;

    public DailyClassAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listcell_daily_tag, null);
            defaultTextColors = ((TextView) convertView.findViewById(R.id.tv_name)).getTextColors();
        }
        TextView icon = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
        JSONObject item = data.optJSONObject(position);
        if (item != null) {
            icon.setText(item.optString("name"));
            // A recycled row is reset before the new colors are tried, so a parse failure cannot
            // leave the previous item's colors showing.
            icon.setBackground(null);
            icon.setTextColor(defaultTextColors);
            try {
                int roundPx = 8;
                // Both colors are server strings. Color.parseColor throws on a missing or
                // malformed value, and the row keeps the default colors set above.
                icon.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(item.optString("color")), roundPx));
                // If "color" parses but "font_color" does not, the new background stays and the
                // text keeps the default colors.
                icon.setTextColor(Color.parseColor(item.optString("font_color")));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }
}

/*
 * Single-choice list of relations held as objects with "name" and "code". The row whose code
 * equals selectedCode, ignoring case, shows its check view and a green outline, and every other
 * row is gray. A tap stores the tapped code, redraws the list and then reports the position to the
 * listener. The selection starts at code "1" until setSelectedCode changes it.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseListAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationBindAdapter extends BaseListAdapter {
    JSONArray data;
    /**
     * The initial selection; a row is marked only if some item's code equals this value, ignoring
     * case.
     */
    String selectedCode = "1";
    Context context;
    public RelationBindAdapter(Context context) {
        this.context = context;
    }
    private void applyItemStyle(boolean selected, TextView textView) {
        // Corner radius is 2dp and stroke width 0.5dp, both converted to pixels.
        int cr = DensityUtils.dpToPx(context, 2f);
        int width = DensityUtils.dpToPx(context, 0.5f);
        StateListDrawable bg = new StateListDrawable();

        int size = cr;

        // setCornerRadii takes x and y radius pairs for the four corners in turn, so all eight
        // entries equal gives the same rounding on every corner.
        float[] intArray = new float[8];
        intArray[0] = size;
        intArray[1] = size;
        intArray[2] = size;
        intArray[3] = size;
        intArray[4] = size;
        intArray[5] = size;
        intArray[6] = size;
        intArray[7] = size;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(intArray);
        if (selected) {
            gradientDrawable.setColor(0x00000000);
            gradientDrawable.setStroke(width, Color.parseColor("#13B597"));
            textView.setTextColor(Color.parseColor("#13B597"));
        } else {
            textView.setTextColor(Color.GRAY);
            gradientDrawable.setColor(Color.parseColor("#F5F9FC"));
            gradientDrawable.setStroke(width, Color.GRAY);
        }
        // Only the enabled state gets the drawable, so a disabled row matches no state and draws
        // no background.
        bg.addState(new int[]{android.R.attr.state_enabled}, gradientDrawable);
        textView.setBackgroundDrawable(bg);
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    OnItemSelectedListener listener;
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setData, this calls notifyDataSetChanged itself so the check marks move right away.
     */
    public void setSelectedCode(String code) {
        this.selectedCode = code;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listcell_p_bind_relation, null);
        }
        TextView textView = convertView.findViewById(R.id.textView);
        View viewItem = convertView.findViewById(R.id.view_check);
        final JSONObject item = data.optJSONObject(position);
        if (item != null) {
            textView.setText(item.optString("name"));
            // The comparison ignores case, so code "A" is selected when selectedCode is "a".
            if (item.optString("code").equalsIgnoreCase(selectedCode)) {
                viewItem.setVisibility(View.VISIBLE);
                applyItemStyle(true, textView);
            } else {
                viewItem.setVisibility(View.INVISIBLE);
                applyItemStyle(false, textView);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedCode is updated before notifyDataSetChanged so the redraw marks the
                    // tapped row; the listener receives the position, not the code.
                    selectedCode = item.optString("code");
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
        }
        return convertView;
    }
}

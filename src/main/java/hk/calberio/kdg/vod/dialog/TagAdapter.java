/*
 * Supplies the tag cells of one filter group's grid, one cell per object in that group's JSON tag
 * array. Each cell shows the tag's "name" and is drawn in one of two styles according to its
 * "isCheck" flag. A TagClickListener on each cell flips that flag and hands the dialog's group
 * data back to the group adapter, which builds a fresh TagAdapter every time it binds a group row.
 */
package hk.calberio.kdg.vod.dialog;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.ScreenUtils;
import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

class TagAdapter extends BaseAdapter {
    /**
     * Gives access to the owning dialog for its context and for the refresh that follows a tap.
     */
    final VodFilterDialog.GroupAdapter groupAdapter;
    final JSONArray tags;
    /**
     * Row position of the owning group, 0 to 3; TagClickListener uses it to decide which later
     * groups to clear.
     */
    final int groupIndex;

    public TagAdapter(VodFilterDialog.GroupAdapter groupAdapter, JSONArray tags, int groupIndex) {
        this.groupAdapter = groupAdapter;
        this.tags = tags;
        this.groupIndex = groupIndex;
    }

    @Override
    public int getCount() {
        // A group whose list has not been loaded yet has no tags, so a null array yields an empty
        // grid.
        return tags == null ? 0 : tags.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(groupAdapter.getOuter().getContext()).inflate(R.layout.item_vod_filter_tag, null);
        }

        final JSONObject tag = tags.optJSONObject(position);
        final TextView tagTV = convertView.findViewById(R.id.tag_tv);
        tagTV.setText(tag.optString("name"));

        int border = ScreenUtils.dpToPx(groupAdapter.getOuter().getContext(), 1);
        int ring = 2;
        // Checked tags get a #34cfff stroke and text, unchecked ones a #dde4ea stroke and #282828
        // text. Both pass #00FFFFFF, which has zero alpha under Color.parseColor's #AARRGGBB form.
        if (tag.optBoolean("isCheck")) {
            tagTV.setBackground(ShapeDrawables.createStrokedDrawable(groupAdapter.getOuter().getContext(), border, Color.parseColor("#00FFFFFF"), Color.parseColor("#34cfff"), ring));
            tagTV.setTextColor(Color.parseColor("#34cfff"));

        } else {
            tagTV.setBackground(ShapeDrawables.createStrokedDrawable(groupAdapter.getOuter().getContext(), border, Color.parseColor("#00FFFFFF"), Color.parseColor("#dde4ea"), ring));
            tagTV.setTextColor(Color.parseColor("#282828"));
        }

        // The listener holds the same JSONObject that sits in the group's list, so its toggle
        // changes the dialog's shared state directly.
        tagTV.setOnClickListener(new TagClickListener(this, tag));
        return convertView;
    }
}

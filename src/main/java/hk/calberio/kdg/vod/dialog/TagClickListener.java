/*
 * Handles a tap on one filter tag. It flips the tag's "isCheck" flag in place in the shared group
 * data, then drops the loaded lists of every group after the tapped one and closes those groups.
 * Finally it hands the dialog's group data back to its GroupAdapter. The clearing matters because
 * the subject, category and unit groups each load from the checked ids of the group before them,
 * so an emptied list makes the next header tap on that group reload with the new selection.
 */
package hk.calberio.kdg.vod.dialog;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class TagClickListener implements View.OnClickListener {
    final TagAdapter tagAdapter;
    final JSONObject tagData;

    TagClickListener(TagAdapter tagAdapter, JSONObject tagData) {
        this.tagAdapter = tagAdapter;
        this.tagData = tagData;
    }

    @Override
    public void onClick(View v) {
        try {
            // A missing flag reads as false, so the first tap checks the tag and the second
            // unchecks it.
            tagData.put("isCheck", !tagData.optBoolean("isCheck"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // changing a selection clears the lists of the groups that depend on it
        switch (tagAdapter.groupIndex) {
            // A form tap clears subject, category and unit (indices 1 to 3). A tap in the unit
            // group, index 3, matches no case and clears nothing.
            case 0: //form
                try {
                    tagAdapter.groupAdapter.getData().optJSONObject(1).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(1).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1: //subject
                try {
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 2: //category
                try {
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        // The data is handed back after all the mutations so the group rows are rebuilt from the
        // changed flags and lists, the same step applyGroupResult takes after a load.
        VodFilterDialog.getAdapter(tagAdapter.groupAdapter.getOuter()).setData(VodFilterDialog.getGroupData(tagAdapter.groupAdapter.getOuter()));
    }
}

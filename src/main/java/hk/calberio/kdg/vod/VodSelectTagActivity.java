/*
 * Lets the user pick video tags in four cascading groups and returns the choice to the calling
 * screen as a JSON string. The shared groups array holds one object per group. Each has a "name",
 * an optional "list" of tag objects and an "isOpen" flag, and each tag carries its own "isCheck"
 * flag. Creation builds the four groups and requests the first list. Tapping a later group's
 * header with no list requests it from the checked ids of the group before it, and onTaskResult
 * stores each response into its group. Checking a tag empties every later group, so the later
 * lists follow the current upstream choice.
 */
package hk.calberio.kdg.vod;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back and confirm buttons, and overrides onTaskResult to
 * receive the four list requests this screen sends.
 */
public class VodSelectTagActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private TagGroupAdapter adapter;
    /**
     * Holds four group objects after initGroups, at fixed indexes: 0 phases, 1 subjects, 2
     * categories, 3 units. buildResult, setGroupList and both adapters index into it by these
     * positions.
     */
    private JSONArray groups;

    /**
     * 获取选中的标签并返回给上一页面
     */
    private String buildResult() {
        // Keys are added only for groups with at least one checked tag, so an empty selection
        // returns "{}".
        JSONObject object = new JSONObject();
        // 年级
        String checkStr = "";
        // Each id string grows by "id," per checked tag. checkStr collects names from all four
        // groups in group order: a phase named A and a subject named B give "A,B,".
        String phaseCodes = "";
        // optJSONObject(0) relies on initGroups having created the group. A missing "list",
        // whether never loaded or cleared by a selection change, just skips the loop.
        JSONArray phases = groups.optJSONObject(0).optJSONArray("list");
        if (phases != null) {
            for (int i = 0; i < phases.length(); i++) {
                // Only tags switched on by TagClickListener count; a tag never tapped has no flag
                // and optBoolean reads false.
                if (phases.optJSONObject(i).optBoolean("isCheck")) {
                    phaseCodes += phases.optJSONObject(i).optString("id") + ",";
                    checkStr += phases.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        // 科目
        String subjectIds = "";
        JSONArray subjects = groups.optJSONObject(1).optJSONArray("list");
        if (subjects != null) {
            for (int i = 0; i < subjects.length(); i++) {
                if (subjects.optJSONObject(i).optBoolean("isCheck")) {
                    subjectIds += subjects.optJSONObject(i).optString("id") + ",";
                    checkStr += subjects.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        // 课程分类
        String categoryIds = "";
        JSONArray categories = groups.optJSONObject(2).optJSONArray("list");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                if (categories.optJSONObject(i).optBoolean("isCheck")) {
                    categoryIds += categories.optJSONObject(i).optString("id") + ",";
                    checkStr += categories.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        // 单元
        String unitIds = "";
        JSONArray units = groups.optJSONObject(3).optJSONArray("list");
        if (units != null) {
            for (int i = 0; i < units.length(); i++) {
                if (units.optJSONObject(i).optBoolean("isCheck")) {
                    unitIds += units.optJSONObject(i).optString("id") + ",";
                    checkStr += units.optJSONObject(i).optString("name") + ",";
                }
            }
        }
        try {
            // Each non-empty string ends with a comma, and substring(0, length - 1) drops it, so
            // ids 3 and 5 go from "3,5," to "3,5". The isEmpty checks keep substring from running
            // on an empty string, where the end index would be -1.
            if (!TextUtils.isEmpty(checkStr)) {
                object.put("checkString", checkStr.substring(0, checkStr.length() - 1));
            }
            if (!TextUtils.isEmpty(phaseCodes)) {
                object.put("phaseCodes", phaseCodes.substring(0, phaseCodes.length() - 1));
            }
            if (!TextUtils.isEmpty(subjectIds)) {
                object.put("subjectIds", subjectIds.substring(0, subjectIds.length() - 1));
            }
            if (!TextUtils.isEmpty(categoryIds)) {
                object.put("categoryIds", categoryIds.substring(0, categoryIds.length() - 1));
            }
            if (!TextUtils.isEmpty(unitIds)) {
                object.put("unitIds", unitIds.substring(0, unitIds.length() - 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onClick puts this string into the "data" extra of the result intent.
        return object.toString();
    }

    /**
     * Group objects start with only a "name"; their lists arrive later through setGroupList. The
     * adapter is created and bound here, so this must run before any fetch whose result reaches
     * setGroupList, which uses adapter.
     */
    private void initGroups() {
        groups = new JSONArray();
        // The index order fixed here decides which header triggers which fetch in TagGroupAdapter
        // and which key buildResult writes.
        for (int i = 0; i < 4; i++) {
            JSONObject group = new JSONObject();
            switch (i) {
                case 0:
                    try {
                        group.put("name", getString(R.string.vod_form));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        group.put("name", getString(R.string.vod_subject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        group.put("name", getString(R.string.vod_category));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        group.put("name", getString(R.string.vod_unit));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            groups.put(group);
        }
        listView = findViewById(R.id.listView);
        adapter = new TagGroupAdapter(this);
        listView.setAdapter(adapter);
        adapter.setData(groups);
    }

    /**
     * 根据选中科目，获取课程分类
     *
     * @param ids 用逗号分隔
     */
    private void fetchCategories(String ids) {
        // Shows the loading dialog that onTaskResult removes. The header click handler passes ids
        // already comma-joined without a trailing comma.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildVideoCategoryListParams(ids);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 获取年级列表
     */
    private void fetchPhases() {
        // The only fetch with no input; onCreate calls it once so the first group can fill in.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildVideoPhaseListParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 根据选中年级，获取科目
     *
     * @param phaseCodes 用逗号分隔
     */
    private void fetchSubjects(String phaseCodes) {
        showLoadingDialog(DIALOG_LOADING);
        // Subjects are filtered by both the checked phase codes and the session's school code.
        HashMap<String, Object> params = UserSession.buildVideoSubjectListParams(phaseCodes,
                UserSession.getInstance(this).getSchoolCode());
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 根据选中课程分类，获取单元
     *
     * @param ids 用逗号分隔
     */
    private void fetchUnits(String ids) {
        // Unit lists depend only on the checked category ids; no later group needs them.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildVideoUnitListParams(ids);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Writes the received list into the group at that index and opens the group only when it has
     * items. Putting a null list removes the "list" key, so an empty or null response leaves the
     * group empty and closed, and for groups 1 to 3 a later header tap requests it again.
     */
    private void setGroupList(JSONArray list, int group) {
        try {
            // All four branches do the same work. An index outside 0 to 3 writes nothing but still
            // re-sets the adapter's data below.
            if (group == 0) {
                groups.optJSONObject(group).put("list", list);
                if (list != null && list.length() > 0) {
                    groups.optJSONObject(group).put("isOpen", true);
                }
            }
            if (group == 1) {
                groups.optJSONObject(group).put("list", list);
                if (list != null && list.length() > 0) {
                    groups.optJSONObject(group).put("isOpen", true);
                }
            }
            if (group == 2) {
                groups.optJSONObject(group).put("list", list);
                if (list != null && list.length() > 0) {
                    groups.optJSONObject(group).put("isOpen", true);
                }
            }
            if (group == 3) {
                groups.optJSONObject(group).put("list", list);
                if (list != null && list.length() > 0) {
                    groups.optJSONObject(group).put("isOpen", true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Re-sets the adapter's data with groups so the rows can redraw the new items and open
        // state.
        adapter.setData(groups);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Dismissed before the result is checked, so an error or an unexpected result type still
        // clears the loading dialog.
        removeDialog(DIALOG_LOADING);
        // An Error result is shown as a message and leaves the groups unchanged.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            // Any result that is not a JSONObject is ignored without a message.
            if (jsonObject == null) {
                return;
            }
            switch (taskType) {
                case TaskType_Video_PhaseList: {
                    JSONArray list = jsonObject.optJSONArray("list");
                    setGroupList(list, 0);
                    break;
                }
                // The subject response carries its items under "data", while the other three use
                // "list". A missing key gives null, which clears that group's list in
                // setGroupList.
                case TaskType_Video_SubjectList: {
                    JSONArray list = jsonObject.optJSONArray("data");
                    setGroupList(list, 1);
                    break;
                }
                case TaskType_Video_CategoryList: {
                    JSONArray list = jsonObject.optJSONArray("list");
                    setGroupList(list, 2);
                    break;
                }
                case TaskType_Video_UnitList: {
                    JSONArray list = jsonObject.optJSONArray("list");
                    setGroupList(list, 3);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Back finishes without setting a result. Confirm returns RESULT_OK with the
            // buildResult string.
            case R.id.confirm_btn:
                Intent intent = new Intent();
                intent.putExtra("data", buildResult());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_select_tag);
        // The order matters. initView wires the buttons, initGroups creates the groups and the
        // adapter that setGroupList needs, and only then fetchPhases starts the first request.
        initView();
        initGroups();
        fetchPhases();
    }

    /**
     * Renders one row per group: a header with the group name and a summary of the checked tags,
     * plus a grid of tags shown only while the group is open. It reads the inherited data field
     * set through setData.
     */
    class TagGroupAdapter extends BaseAdapter {

        public TagGroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent. A recycled row is reused, and every view in it is
                // reset below, so no state from the old position carries over.
                convertView = LayoutInflater.from(VodSelectTagActivity.this.activityContext).inflate(R.layout.item_vod_filter,
                        null);
            }
            final JSONObject groupItem = data.optJSONObject(position);
            ImageView arrowImg = convertView.findViewById(R.id.arrow_img);
            TextView tagTv = convertView.findViewById(R.id.tag_tv);
            TextView nameTv = convertView.findViewById(R.id.name_tv);
            nameTv.setText(groupItem.optString("name"));
            GridView gridView = convertView.findViewById(R.id.gridView);
            final JSONArray list = groupItem.optJSONArray("list");

            // The summary joins checked tag names with commas, so "A,B," becomes "A,B". With
            // nothing checked, a per-position prompt is shown in red instead.
            String checkedStr = "";
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    if (list.optJSONObject(i).optBoolean("isCheck")) {
                        checkedStr += list.optJSONObject(i).optString("name") + ",";
                    }
                }
            }
            if (!TextUtils.isEmpty(checkedStr)) {
                tagTv.setTextColor(Color.parseColor("#db8526"));
                tagTv.setText(checkedStr.substring(0, checkedStr.length() - 1));
            } else {
                tagTv.setTextColor(Color.RED);
                switch (position) {
                    case 0:
                        tagTv.setText(R.string.vod_select_form);
                        break;
                    case 1:
                        tagTv.setText(R.string.vod_select_subject);
                        break;
                    case 2:
                        tagTv.setText(R.string.vod_select_category);
                        break;
                    case 3:
                        tagTv.setText(R.string.vod_select_unit);
                        break;
                    default:
                        break;
                }
            }
            // isOpen is set by setGroupList when items arrive, flipped by a header tap, and set
            // false by TagClickListener when an earlier group changes.
            if (groupItem.optBoolean("isOpen")) {
                arrowImg.setImageResource(R.drawable.arrow_down_b);
                gridView.setVisibility(View.VISIBLE);
            } else {
                arrowImg.setImageResource(R.drawable.arrow_right_b);
                gridView.setVisibility(View.GONE);
            }
            // A new TagAdapter is made on each bind, holding this row's list and position so a tag
            // click knows which later groups to clear.
            gridView.setAdapter(new TagAdapter(this, list, position));
            // The listener captures position, groupItem and list from this bind and is replaced on
            // every bind, so it matches the row's current contents.
            convertView.findViewById(R.id.top_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (position) {
                        // The first group only toggles open and closed; its list comes only from
                        // the fetchPhases call in onCreate.
                        case 0: {
                            try {
                                groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                            break;
                        }
                        case 1: {
                            // An empty or missing list means the group was never loaded or was
                            // cleared. The tap then requests it from the previous group's checked
                            // ids instead of toggling. If nothing is checked there, a prompt asks
                            // the user to choose first.
                            if (list == null || list.length() == 0) {
                                JSONArray previousList = TagGroupAdapter.this.data.optJSONObject(0)
                                        .optJSONArray("list");
                                if (previousList != null) {
                                    String selectedIdsStr = "";
                                    for (int i = 0; i < previousList.length(); i++) {
                                        if (previousList.optJSONObject(i).optBoolean("isCheck")) {
                                            // Ids are joined as "id," and the trailing comma is
                                            // dropped before the request, so phases 1 and 2 give
                                            // "1,2".
                                            selectedIdsStr += previousList.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(selectedIdsStr)) {
                                        fetchSubjects(selectedIdsStr.substring(0, selectedIdsStr.length() - 1));
                                    } else {
                                        showSimpleMessage(getString(R.string.vod_select_form_tip));
                                    }
                                } else {
                                    showSimpleMessage(getString(R.string.vod_select_form_tip));
                                }
                            } else {
                                try {
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                        case 2: {
                            // Same pattern one step down: the checked subject ids drive the
                            // category request.
                            if (list == null || list.length() == 0) {
                                JSONArray previousList = TagGroupAdapter.this.data.optJSONObject(1)
                                        .optJSONArray("list");
                                if (previousList != null) {
                                    String selectedIdsStr = "";
                                    for (int i = 0; i < previousList.length(); i++) {
                                        if (previousList.optJSONObject(i).optBoolean("isCheck")) {
                                            selectedIdsStr += previousList.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(selectedIdsStr)) {
                                        fetchCategories(selectedIdsStr.substring(0, selectedIdsStr.length() - 1));
                                    } else {
                                        showSimpleMessage(getString(R.string.vod_select_subject_tip));
                                    }
                                } else {
                                    showSimpleMessage(getString(R.string.vod_select_subject_tip));
                                }
                            } else {
                                try {
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                        case 3: {
                            // The checked category ids drive the unit request.
                            if (list == null || list.length() == 0) {
                                JSONArray previousList = TagGroupAdapter.this.data.optJSONObject(2)
                                        .optJSONArray("list");
                                if (previousList != null) {
                                    String selectedIdsStr = "";
                                    for (int i = 0; i < previousList.length(); i++) {
                                        if (previousList.optJSONObject(i).optBoolean("isCheck")) {
                                            selectedIdsStr += previousList.optJSONObject(i).optString("id") + ",";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(selectedIdsStr)) {
                                        fetchUnits(selectedIdsStr.substring(0, selectedIdsStr.length() - 1));
                                    } else {
                                        showSimpleMessage(getString(R.string.vod_select_category_tip));
                                    }
                                } else {
                                    showSimpleMessage(getString(R.string.vod_select_category_tip));
                                }
                            } else {
                                try {
                                    groupItem.put("isOpen", !groupItem.optBoolean("isOpen"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            return convertView;
        }


        /**
         * Grid adapter for one group's tags. getItem and getItemId return fixed values, and
         * getView reads tags directly by position.
         */
        class TagAdapter extends android.widget.BaseAdapter {

            /**
             * This is the array object stored in the group, so toggling "isCheck" on its items
             * changes the group data that buildResult and the summary read.
             */
            final JSONArray tags;
            final int groupPosition;
            final TagGroupAdapter groupAdapter;

            TagAdapter(TagGroupAdapter groupAdapter, JSONArray tags, int groupPosition) {
                this.groupAdapter = groupAdapter;
                this.tags = tags;
                this.groupPosition = groupPosition;
            }

            @Override
            public int getCount() {
                // A null list, as for an unloaded or cleared group, shows an empty grid.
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
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(VodSelectTagActivity.this).inflate(R.layout.item_vod_filter_tag,
                            null);
                }
                final JSONObject item = tags.optJSONObject(position);
                TextView tagTv = convertView.findViewById(R.id.tag_tv);
                tagTv.setText(item.optString("name"));
                // A 1dp size converted to pixels and passed to both drawable builders, for the
                // checked look and the unchecked look.
                int strokeRadius = DensityUtils.dpToPx(VodSelectTagActivity.this.activityContext, 1.0F);
                // Checked tags get a stroked background and accent text. Unchecked ones get a
                // rounded white background and dark text.
                if (item.optBoolean("isCheck")) {
                    tagTv.setBackground(ShapeDrawables.createStrokedDrawable(VodSelectTagActivity.this.activityContext,
                            strokeRadius, Color.WHITE, Color.parseColor("#db8526"), 1));
                    tagTv.setTextColor(Color.parseColor("#db8526"));
                } else {
                    tagTv.setBackground(ShapeDrawables.createRoundedDrawable(VodSelectTagActivity.this.activityContext,
                            Color.WHITE, strokeRadius));
                    tagTv.setTextColor(Color.parseColor("#282828"));
                }
                // A fresh listener on each bind, bound to the item at this position.
                tagTv.setOnClickListener(new TagClickListener(this, item));
                return convertView;
            }

            /**
             * Toggles one tag, then resets every group that depends on its group.
             */
            class TagClickListener implements View.OnClickListener {

                final TagAdapter tagAdapter;
                final JSONObject item;

                TagClickListener(TagAdapter adapter, JSONObject item) {
                    tagAdapter = adapter;
                    this.item = item;
                }

                @Override
                public void onClick(View v) {
                    try {
                        // Flips the flag in place on the shared tag object. A tag never tapped has
                        // no flag, so its first tap sets it to true.
                        item.put("isCheck", !item.optBoolean("isCheck"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Changing a selection clears the dependent groups that follow it
                    switch (tagAdapter.groupPosition) {
                        // Putting null removes the "list" key, so each later group shows empty and
                        // closed, and its next header tap refetches with the new selection. For
                        // example, toggling a subject drops categories and units but keeps phases.
                        case 0:
                            try {
                                tagAdapter.groupAdapter.data.optJSONObject(1).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(1).put("isOpen", false);
                                tagAdapter.groupAdapter.data.optJSONObject(2).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(2).put("isOpen", false);
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                tagAdapter.groupAdapter.data.optJSONObject(2).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(2).put("isOpen", false);
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("list", null);
                                tagAdapter.groupAdapter.data.optJSONObject(3).put("isOpen", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Unit tags at index 3 fall here and clear nothing, since no group follows
                        // them.
                        default:
                            break;
                    }
                    // Re-sets the outer adapter's data with groups so every row redraws, including
                    // cleared groups and the summary text.
                    VodSelectTagActivity.this.adapter.setData(VodSelectTagActivity.this.groups);
                }
            }
        }
    }
}

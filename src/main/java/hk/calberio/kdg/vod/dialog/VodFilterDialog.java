/*
 * Shows a bottom dialog where the user narrows videos through four cascading groups: form,
 * subject, category and unit. Each group is a JSON object in groupData holding a "name", a loaded
 * "list" of tags carrying "isCheck", and an "isOpen" flag. onCreate sizes the window and calls
 * setupViews, which builds the groups and, shortly after, loads the forms, or loads the categories
 * directly when a preset subject id string was given. Every load runs through UserSession with
 * this dialog as listener, and onTaskResult routes each reply to its group by task type. Tapping
 * the header of an unloaded later group loads it from the ids checked in the group before,
 * TagClickListener clears later groups when a selection changes, and confirming turns the checked
 * tags into a JSON string for OnFilterConfirmListener.
 */
package hk.calberio.kdg.vod.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.ScreenUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodFilterDialog extends Dialog implements ApiTask.ResponseListener, View.OnClickListener {
    private Context context;
    private View contentView;
    /**
     * Holds four group objects indexed 0 form, 1 subject, 2 category, 3 unit. TagAdapter and
     * TagClickListener read and change these same objects through GroupAdapter.
     */
    private JSONArray groupData;
    private ListView listView;
    private GroupAdapter adapter;
    private Window window;
    /**
     * Subject ids given through the second constructor. When non-empty, the first load is
     * categories for these ids, and the form and subject headers are hidden.
     */
    private String preset;

    /**
     * May stay null, in which case confirming only dismisses the dialog.
     */
    private OnFilterConfirmListener confirmListener;

    public VodFilterDialog(Context context) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        this.context = context;
        contentView = View.inflate(context, R.layout.dialog_vod_select_tag, null);
    }

    /**
     * Unlike the one-argument constructor, this one does not call setCancelable or
     * setCanceledOnTouchOutside.
     */
    public VodFilterDialog(Context context, String preset) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.preset = preset;
        contentView = View.inflate(context, R.layout.dialog_vod_select_tag, null);
    }

    /**
     * Collects the checked tags of all four groups into a JSON string: ids per group, form phase
     * codes, and every checked name in group order under "checkString". Each value is built with a
     * trailing comma that is cut off at the end; for example, checked forms with ids 3 and 5 give
     * "3,5," and then "3,5". A group with no loaded list or no checked tag leaves its key out, so
     * with nothing checked the result is "{}". It reads groupData indices 0 to 3, which initGroups
     * creates.
     */
    private String buildFilterJson() {
        JSONObject result = new JSONObject();
        String categoryIds = "";
        String subjectIds = "";
        String phaseIds = "";
        String phaseCodes = "";
        String unitIds = "";
        String checkString = "";

        //form
        JSONArray array = groupData.optJSONObject(0).optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i).optBoolean("isCheck")) {
                    // Only forms contribute phase codes, collected in step with their ids.
                    phaseCodes = phaseCodes + array.optJSONObject(i).optString("phase_code") + ",";
                    phaseIds = phaseIds + array.optJSONObject(i).optString("id") + ",";
                    checkString = checkString + array.optJSONObject(i).optString("name") + ",";
                }
            }
        }

        //subject
        array = groupData.optJSONObject(1).optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i).optBoolean("isCheck")) {
                    subjectIds = subjectIds + array.optJSONObject(i).optString("id") + ",";
                    checkString = checkString + array.optJSONObject(i).optString("name") + ",";
                }
            }
        }

        //category
        array = groupData.optJSONObject(2).optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i).optBoolean("isCheck")) {
                    categoryIds = categoryIds + array.optJSONObject(i).optString("id") + ",";
                    checkString = checkString + array.optJSONObject(i).optString("name") + ",";
                }
            }
        }

        //unit
        array = groupData.optJSONObject(3).optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i).optBoolean("isCheck")) {
                    unitIds = unitIds + array.optJSONObject(i).optString("id") + ",";
                    checkString = checkString + array.optJSONObject(i).optString("name") + ",";
                }
            }
        }

        try {
            // The TextUtils.isEmpty guard is needed because substring with an end index of -1
            // would throw on an empty string.
            if (!TextUtils.isEmpty(checkString)) result.put("checkString", checkString.substring(0, checkString.length() - 1));
            if (!TextUtils.isEmpty(phaseIds)) result.put("phaseIds", phaseIds.substring(0, phaseIds.length() - 1));
            if (!TextUtils.isEmpty(phaseCodes)) result.put("phaseCodes", phaseCodes.substring(0, phaseCodes.length() - 1));
            if (!TextUtils.isEmpty(subjectIds)) result.put("subjectIds", subjectIds.substring(0, subjectIds.length() - 1));
            if (!TextUtils.isEmpty(categoryIds)) result.put("categoryIds", categoryIds.substring(0, categoryIds.length() - 1));
            if (!TextUtils.isEmpty(unitIds)) result.put("unitIds", unitIds.substring(0, unitIds.length() - 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Builds exactly four group objects holding only a "name", so "list" reads as null and
     * "isOpen" as false until a load or a tap sets them, then attaches the GroupAdapter to the
     * list view. It runs from setupViews before any load is posted, since applyGroupResult writes
     * into these objects and refreshes this adapter.
     */
    private void initGroups() {
        groupData = new JSONArray();
        for (int i = 0; i < 4; i++) {
            JSONObject vo = new JSONObject();
            switch (i) {
                case 0:
                    try {vo.put("name", context.getString(R.string.vod_form));} catch (JSONException e) {e.printStackTrace();}
                    break;

                case 1:
                    try {vo.put("name", context.getString(R.string.vod_subject));} catch (JSONException e) {e.printStackTrace();}
                    break;

                case 2:
                    try {vo.put("name", context.getString(R.string.vod_category));} catch (JSONException e) {e.printStackTrace();}
                    break;

                case 3:
                    try {vo.put("name", context.getString(R.string.vod_unit));} catch (JSONException e) {e.printStackTrace();}
                    break;
            }
            // Objects are appended in loop order, so each array index equals its case number and
            // the group position used everywhere else.
            groupData.put(vo);
        }

        listView = contentView.findViewById(R.id.listView);
        adapter = new GroupAdapter(getContext());
        listView.setAdapter(adapter);
        adapter.setData(groupData);
    }

    private void setupViews() {
        int radius = ScreenUtils.dpToPx(context, 10);
        contentView.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"), new float[]{radius, radius, radius, radius, 0, 0, 0, 0}));

        // Created here, before initGroups and the posted load, because every load method shows it
        // and onTaskResult dismisses it.
        loadingDialog = new LoadingDialog(context);

        contentView.findViewById(R.id.reset_btn).setOnClickListener(this);
        contentView.findViewById(R.id.reset_btn).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E6ECF3"), 30));
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        contentView.findViewById(R.id.confirm_btn).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#15b7e8"), 30));
        contentView.findViewById(R.id.close_btn).setOnClickListener(this);

        initGroups();

        // The Handler is bound to the thread running onCreate, so the first load starts on that
        // thread 100 ms after setup rather than during it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With a preset, the dialog starts at the category group and uses the preset as
                // the subject ids; forms and subjects are never loaded in that case.
                if (TextUtils.isEmpty(preset)) loadPhases();
                else loadCategories(preset);
            }
        }, 100);
    }

    /**
     * Each load method shows the loading dialog, builds the request parameters through
     * UserSession, and runs the task with this dialog as listener so that onTaskResult receives
     * the reply. The id arguments are comma-joined strings of ids checked in the group before.
     */
    private void loadCategories(String subjectIds) {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildVideoCategoryListParams(subjectIds);
        UserSession.getInstance(getContext()).executeTask(params, this);
    }

    private void loadPhases() {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildVideoPhaseListParams();
        UserSession.getInstance(getContext()).executeTask(params, this);
    }

    private void loadSubjects(String phaseIds) {
        loadingDialog.show();
        // Subjects also depend on the school code held by the UserSession instance.
        HashMap<String, Object> params = UserSession.buildVideoSubjectListParams(phaseIds, UserSession.getInstance(getContext()).getSchoolCode());
        UserSession.getInstance(getContext()).executeTask(params, this);
    }

    private void loadUnits(String categoryIds) {
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildVideoUnitListParams(categoryIds);
        UserSession.getInstance(getContext()).executeTask(params, this);
    }

    /**
     * Stores the loaded array as the group's "list", replacing any earlier one even when the new
     * array is null or empty; only a non-empty array opens the group. An empty result therefore
     * leaves the group closed and without tags, so a later header tap runs the load again. A
     * groupIndex outside 0 to 3 changes nothing but still refreshes the adapter.
     */
    private void applyGroupResult(JSONArray array, int groupIndex) {
        try {
            if (groupIndex == 0) {
                groupData.optJSONObject(0).put("list", array);
                if (array != null && array.length() > 0) groupData.optJSONObject(0).put("isOpen", true);
            }
            if (groupIndex == 1) {
                groupData.optJSONObject(1).put("list", array);
                if (array != null && array.length() > 0) groupData.optJSONObject(1).put("isOpen", true);
            }
            if (groupIndex == 2) {
                groupData.optJSONObject(2).put("list", array);
                if (array != null && array.length() > 0) groupData.optJSONObject(2).put("isOpen", true);
            }
            if (groupIndex == 3) {
                groupData.optJSONObject(3).put("list", array);
                if (array != null && array.length() > 0) groupData.optJSONObject(3).put("isOpen", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.setData(groupData);
    }

    /**
     * Shared by all loads; it is dismissed in onTaskResult and, if still showing, in onStop.
     */
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height comes from DensityUtils.dpToPx for 600 while the width matches the parent,
        // and Gravity.BOTTOM pins the window to the bottom edge.
        params.height = DensityUtils.dpToPx(context, 600);
        window.setAttributes(params);
        // setupViews runs only after the window attributes are set, and it starts the first load.
        setupViews();
    }

    @Override
    public void onStop() {
        // The stop runs with AnimBottomNone, and AnimBottom is restored afterwards so the next
        // show uses it again.
        window.setWindowAnimations(R.style.AnimBottomNone);
        // Without this, a load still in progress would leave its loading dialog showing after this
        // dialog stops.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        super.onStop();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        // Dismissed first so that an error or unexpected reply never leaves the loading dialog up.
        loadingDialog.dismiss();

        // An Error reply is shown as a message; replies that are neither an Error nor a JSONObject
        // are ignored.
        if (obj instanceof Error) {
            showError(((Error) obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }

        if (json == null) return;

        // Task types map to group indices: phases to 0, subjects to 1, categories to 2, units to
        // 3. The subject reply carries its array under "data", the others under "list".
        switch (taskType) {
            case TaskType_Video_CategoryList:
                applyGroupResult(json.optJSONArray("list"), 2);
                break;

            case TaskType_Video_PhaseList:
                applyGroupResult(json.optJSONArray("list"), 0);
                break;

            case TaskType_Video_UnitList:
                applyGroupResult(json.optJSONArray("list"), 3);
                break;

            case TaskType_Video_SubjectList:
                applyGroupResult(json.optJSONArray("data"), 1);
                break;
        }
    }

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int current, int total) {

    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object obj, Object obj2) {

    }

    /**
     * Confirm reports the selection before dismissing, and dismisses even without a listener;
     * close dismisses without reporting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_btn:
                resetChecks();
                break;

            case R.id.confirm_btn:
                if (confirmListener != null) {
                    confirmListener.onConfirm(buildFilterJson());
                }
                dismiss();
                break;

            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    /**
     * Unchecks every loaded tag in every group but keeps the loaded lists and open flags. Unlike a
     * tag tap, it does not clear later groups, so they keep their loaded tags, now all unchecked.
     * Does nothing before initGroups has run.
     */
    public void resetChecks() {
        if (groupData != null && groupData.length() > 0) {
            for (int i = 0; i < groupData.length(); i++) {
                JSONArray list = groupData.optJSONObject(i).optJSONArray("list");
                if (list != null && list.length() > 0) {
                    for (int j = 0; j < list.length(); j++) {
                        try {
                            list.optJSONObject(j).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Notifying is enough here because only flags inside the existing objects changed.
            adapter.notifyDataSetChanged();
        }
    }

    public void setConfirmListener(OnFilterConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Null or empty messages show nothing. The confirm callback does nothing, so the message box
     * only informs.
     */
    protected void showError(String msg) {
        if (msg != null && msg.length() > 0) {
            MsgDialog.ConfirmCallback confCallback = new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {

                }
            };

            showMessage(msg, confCallback, null);
        }
    }

    /**
     * Builds a MsgDialog with null button texts that cannot be cancelled by back or by outside
     * touches, and attaches each callback only when it is given. Any exception while building or
     * showing it is printed and swallowed.
     */
    protected void showMessage(String message, MsgDialog.ConfirmCallback confCallback, MsgDialog.CancelCallback cancelCallback) {
        try {
            String okBtnTxt = null;
            String cancelBtnTxt = null;
            MsgDialog dialog = new MsgDialog(getContext(), okBtnTxt, cancelBtnTxt, message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            if (confCallback != null) {
                dialog.setConfirmListener(confCallback);
            }
            if (cancelCallback != null) {
                dialog.setCancelListener(cancelCallback);
            }

            dialog.showDialog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-level accessors used by TagClickListener, which reaches the dialog through
     * GroupAdapter.getOuter.
     */
    static JSONArray getGroupData(VodFilterDialog dialog) {
        return dialog.groupData;
    }

    static GroupAdapter getAdapter(VodFilterDialog dialog) {
        return dialog.adapter;
    }

    /**
     * Renders one row per group: a header with the group name, a summary of checked tag names and
     * an arrow, above a grid of tags shown only while the group is open. A header tap either
     * toggles the group or loads it from the previous group's checks.
     */
    class GroupAdapter extends BaseAdapter {

        public GroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(VodFilterDialog.this.getContext()).inflate(R.layout.item_vod_filter_dialog, null);
            }

            // With a preset, rows 0 and 1 (form and subject) lose their header, so they cannot be
            // opened or loaded from the dialog.
            if (!TextUtils.isEmpty(preset) && position < 2) convertView.findViewById(R.id.top_layout).setVisibility(View.GONE);
            else convertView.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);

            final JSONObject group = data.optJSONObject(position);
            final ImageView arrowImg = convertView.findViewById(R.id.arrow_img);
            final TextView tagTV = convertView.findViewById(R.id.tag_tv);
            TextView nameTV = convertView.findViewById(R.id.name_tv);
            nameTV.setText(group.optString("name"));

            final GridView gridView = convertView.findViewById(R.id.gridView);

            final JSONArray tags = group.optJSONArray("list");
            // Summary of checked names; for example, "Maths,English," becomes "Maths,English" once
            // the trailing comma is cut. With nothing checked, the row shows the group's prompt
            // string instead.
            String txt = "";
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    if (tags.optJSONObject(i).optBoolean("isCheck"))
                        txt = txt + tags.optJSONObject(i).optString("name") + ",";
                }
            }

            if (!TextUtils.isEmpty(txt)) {
                tagTV.setTextColor(Color.parseColor("#6f90a2"));
                tagTV.setText(txt.substring(0, txt.length() - 1));

            } else {
                tagTV.setTextColor(Color.parseColor("#6f90a2"));

                switch (position) {
                    case 0:
                        tagTV.setText(R.string.vod_select_form);
                        break;

                    case 1:
                        tagTV.setText(R.string.vod_select_subject);
                        break;

                    case 2:
                        tagTV.setText(R.string.vod_select_category);
                        break;

                    case 3:
                        tagTV.setText(R.string.vod_select_unit);
                        break;
                }
            }

            // isOpen alone decides visibility, so a group opened with an empty list shows an empty
            // grid.
            if (group.optBoolean("isOpen")) {
                arrowImg.setImageResource(R.drawable.arrow_vod_down_gray);
                gridView.setVisibility(View.VISIBLE);

            } else {
                arrowImg.setImageResource(R.drawable.arrow_vod_right_gray);
                gridView.setVisibility(View.GONE);
            }

            // A fresh TagAdapter per bind keeps the grid tied to this row's current list and
            // position, which TagClickListener uses as the group index.
            gridView.setAdapter(new TagAdapter(this, tags, position));

            convertView.findViewById(R.id.top_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Groups 1 to 3 toggle only once they have tags. Otherwise they load from the
                    // ids checked in the group before, and show that group's tip if nothing there
                    // is checked or it was never loaded. For example, subjects with ids 4 and 9
                    // checked make a tap on an empty category header call loadCategories("4,9").
                    // Group 0 has no group before it and always toggles.
                    switch (position) {
                        case 3:
                            if (tags != null && tags.length() != 0) {
                                try {group.put("isOpen", !group.optBoolean("isOpen"));} catch (JSONException e) {e.printStackTrace();}
                                notifyDataSetChanged();

                            } else {
                                JSONArray list = data.optJSONObject(2).optJSONArray("list");
                                if (list != null) {
                                    String txt = "";
                                    for (int i = 0; i < list.length(); i++) {
                                        if (list.optJSONObject(i).optBoolean("isCheck"))
                                            txt = txt + list.optJSONObject(i).optString("id") + ",";
                                    }

                                    if (!TextUtils.isEmpty(txt)) loadUnits(txt.substring(0, txt.length() - 1));
                                    else showError(GroupAdapter.this.context.getString(R.string.vod_select_category_tip));

                                } else showError(GroupAdapter.this.context.getString(R.string.vod_select_category_tip));
                            }
                            break;

                        case 2:
                            if (tags != null && tags.length() != 0) {
                                try {group.put("isOpen", !group.optBoolean("isOpen"));} catch (JSONException e) {e.printStackTrace();}
                                notifyDataSetChanged();

                            } else {
                                JSONArray list = data.optJSONObject(1).optJSONArray("list");
                                if (list != null) {
                                    String txt = "";
                                    for (int i = 0; i < list.length(); i++) {
                                        if (list.optJSONObject(i).optBoolean("isCheck"))
                                            txt = txt + list.optJSONObject(i).optString("id") + ",";
                                    }

                                    if (!TextUtils.isEmpty(txt)) loadCategories(txt.substring(0, txt.length() - 1));
                                    else showError(GroupAdapter.this.context.getString(R.string.vod_select_subject_tip));

                                } else showError(GroupAdapter.this.context.getString(R.string.vod_select_subject_tip));
                            }
                            break;

                        case 1:
                            if (tags != null && tags.length() != 0) {
                                try {group.put("isOpen", !group.optBoolean("isOpen"));} catch (JSONException e) {e.printStackTrace();}
                                notifyDataSetChanged();

                            } else {
                                JSONArray list = data.optJSONObject(0).optJSONArray("list");
                                if (list != null) {
                                    String txt = "";
                                    for (int i = 0; i < list.length(); i++) {
                                        if (list.optJSONObject(i).optBoolean("isCheck"))
                                            txt = txt + list.optJSONObject(i).optString("id") + ",";
                                    }

                                    if (!TextUtils.isEmpty(txt)) loadSubjects(txt.substring(0, txt.length() - 1));
                                    else showError(GroupAdapter.this.context.getString(R.string.vod_select_form_tip));

                                } else showError(GroupAdapter.this.context.getString(R.string.vod_select_form_tip));
                            }
                            break;

                        case 0:
                            try {group.put("isOpen", !group.optBoolean("isOpen"));} catch (JSONException e) {e.printStackTrace();}
                            notifyDataSetChanged();
                            break;
                    }
                }
            });

            return convertView;
        }

        /**
         * Lets TagAdapter and TagClickListener reach the dialog for its context, its adapter and
         * its group data.
         */
        final VodFilterDialog getOuter() {
            return VodFilterDialog.this;
        }
    }

    /**
     * Implemented by the caller and set through setConfirmListener; called once per confirm tap,
     * before the dialog dismisses.
     */
    public interface OnFilterConfirmListener {
        /**
         * JSON with the comma-joined selections under "checkString", "phaseIds", "phaseCodes",
         * "subjectIds", "categoryIds" and "unitIds"; keys without a selection are left out.
         */
        void onConfirm(String paramsJsonStr);
    }
}

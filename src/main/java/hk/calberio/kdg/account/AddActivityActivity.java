/*
 * Adds a new student activity record, or edits an existing one, through a form. When editing, the
 * form is filled from server data. The user picks school year, term, role, activity type, talent
 * points and pictures. Every request goes through UserSession.executeTask with this activity as
 * listener, and each reply comes back to onTaskResult, which acts on the task type. Saving runs
 * validateInput, the field popup and onFieldConfirmed, then submitActivity. While
 * ImageUtils.encodedThumbs holds entries, submitActivity first uploads them one at a time and only
 * sends the activity once the chain has drained. Picture state is split between pictureItems here
 * and static lists and a cursor in ImageUtils.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.CateSelectDialog;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.WheelPickerDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends EditActivityActivity. The form state used here without a declaration is inherited and
 * read and written directly: selectedTermId, errorMessage, regionId, itemNames, activityInfo,
 * editingActivity, termsLoaded, startDate and the begin/end year, month and day parts.
 */
public class AddActivityActivity extends EditActivityActivity {

    /**
     * Path of the file handed to the camera screen. onActivityResult appends it to
     * ImageUtils.selectedPaths, and processPictures compares each path with it to choose the
     * decode flag.
     */
    private String cameraFilePath;
    /**
     * Grid entries in display order. Each entry is either a String (an image name already on the
     * server) or a two-element list of Bitmap and local path (a newly picked picture).
     * showPictureGrid, removePicture and the photo popup all depend on that shape. The list is
     * created on demand wherever it is touched.
     */
    private ArrayList<Object> pictureItems = null;
    /**
     * When this list is not empty, the grid's delete handler removes by position from it and from
     * pictureItems, instead of calling removePicture.
     */
    private ArrayList<String> selectedImages = new ArrayList<String>();
    private LinearLayout pictureGroup;
    private PictureDialog pictureDialog;
    /**
     * True while the optional detail section is shown. Only the rl_click_show row toggles it.
     */
    private boolean detailExpanded = false;
    /**
     * Role names from the "dutys" array of the options reply. It stays null until that reply
     * arrives, so the role picker does nothing before then.
     */
    private ArrayList<String> jobList = null;

    /**
     * The "intelligences" array from the options reply. Each element may hold "cates" (activity
     * types) and "abilitys" (talent points). While it is null, showActivityTypeDialog and
     * bindActivityCates return at once.
     */
    private JSONArray intelligences = null;
    /**
     * Activity types from all intelligence groups, flattened into one list. It is built on the
     * first opening of the type dialog and reused afterwards, together with cateDialog.
     */
    private ArrayList<CateOption> cateList;
    private CateSelectDialog cateDialog;
    /**
     * Id of the chosen activity type. Once it is set, bindActivityCates returns early, so a later
     * reply does not overwrite the user's choice.
     */
    private String cateId;

    /**
     * Chosen talent points keyed by id. They come either from SelectTalentPointActivity or from
     * bindActivityCates, and are passed back to the picker when it is reopened.
     */
    private HashMap<String, SelectTalentPointActivity.TalentPoint> talentPointResults;

    /**
     * Talent point ids, each followed by a comma, e.g. "a,b,". While this is null, submitActivity
     * leaves out both the category and the ability params.
     */
    private String abilityIds;

    /**
     * Names returned by the server for each upload, in upload order. submitActivity places them
     * ahead of the existing itemNames in params_imgs.
     */
    private ArrayList<String> uploadedNames = null;

    /**
     * Index into ImageUtils.encodedThumbs of the upload currently in flight.
     */
    private int uploadIndex;

    /**
     * Builds and sends the add-activity request. With pictures pending it runs twice. The first
     * call only starts the upload chain and returns. onTaskResult calls it again after clearing
     * encodedThumbs, and that second pass collects the uploaded names.
     */
    private void submitActivity() {
        String userId = UserSession.getInstance(this)
                .getCurrentUser()
                .optString("userid");

        String name = ((TextView) findViewById(R.id.add_activity_name)).getText()
                .toString()
                .trim();
        String duty = ((TextView) findViewById(R.id.text_add_activity_job)).getText()
                .toString();
        String year = ((TextView) findViewById(R.id.text_year)).getText()
                .toString();

        // Returns before any upload starts if no term is chosen. This method is also reached from
        // onFieldConfirmed and from the upload chain, not only after validateInput.
        if (selectedTermId == null || selectedTermId.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_term));
            return;
        }

        // Pending pictures go first. The chain clears encodedThumbs before calling back here, so
        // the second pass skips this branch and builds the request.
        if (ImageUtils.encodedThumbs.size() > 0) {
            showLoadingDialog(DIALOG_LOADING_FINISH);
            startUpload();
            return;
        }

        String org = ((EditText) findViewById(R.id.edit_org)).getText()
                .toString()
                .trim();
        String classNum = ((EditText) findViewById(R.id.edit_class_num)).getText()
                .toString()
                .trim();
        String activityCost = ((EditText) findViewById(R.id.edit_activity_cost)).getText()
                .toString()
                .trim();
        String detail = ((EditText) findViewById(R.id.edit_activity_info)).getText()
                .toString()
                .trim();

        // A zero year means no date was chosen, and the param is sent as null. A missing month or
        // day becomes 1, and that value is written back to the inherited field. Example: year Y,
        // beginMonth 3, beginDay 0 gives "Y-03-01". Single digits get a leading zero.
        startDate = null;
        if (beginYear != 0) {
            if (beginMonth == 0) {
                beginMonth = 1;
            }
            if (beginDay == 0) {
                beginDay = 1;
            }

            startDate = beginYear + "-" + (beginMonth < 10 ? "0" + beginMonth : beginMonth) + "-" + (beginDay < 10 ? "0" + beginDay : beginDay);
        }
        String endDate = null;
        if (endYear != 0) {
            if (endMonth == 0) {
                endMonth = 1;
            }
            if (endDay == 0) {
                endDay = 1;
            }
            endDate = endYear + "-" + (endMonth < 10 ? "0" + endMonth : endMonth) + "-" + (endDay < 10 ? "0" + endDay : endDay);
        }

        // params_imgs is a comma-terminated list: uploaded names first, then the last path segment
        // of each existing item name. Example: uploaded ["n1.jpg"] plus itemNames ["a/b/c.jpg"]
        // gives "n1.jpg,c.jpg,". If both are empty it stays null and the param is left out.
        String itemNamesStr = null;
        if (uploadedNames != null && uploadedNames.size() > 0) {
            itemNamesStr = "";
            for (String name1 : uploadedNames) {
                itemNamesStr += name1 + ",";
            }
        }
        if (itemNames != null && itemNames.size() > 0) {
            String s = itemNamesStr != null ? itemNamesStr : "";
            for (String str : itemNames) {
                try {
                    // lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole
                    // string.
                    s += str.substring(str.lastIndexOf("/") + (1), str.length()) + ",";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            itemNamesStr = s;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_ActivityAdd);
        params.put("params_create_user.id", userId);
        params.put("params_name", name);
        params.put("params_duty_name", duty);
        params.put("params_activity_region.id", regionId);
        // errorMessage holds the selected school-year id. It is set by initView, by the year
        // dialog or by fillFormFromJson.
        params.put("params_base_school_year.id", errorMessage);
        if (itemNamesStr != null) {
            params.put("params_imgs", itemNamesStr);
        }
        params.put("params_school_term.id", selectedTermId);
        params.put("params_field.id", selectedFieldId);
        // The category id is sent only together with abilityIds. After any talent result,
        // abilityIds is at least an empty string.
        if (abilityIds != null) {
            params.put("params_cate.id", cateId);
            params.put("params_abilitys_ids", abilityIds);
        }

        params.put("params_organization", org);
        params.put("params_start_date", startDate);
        params.put("params_end_date", endDate);

        // When editing, the existing record id is sent and params_add_diary is "2". A new record
        // also gets "2" when the screen was opened with the fromDiary extra, and "1" otherwise.
        if (editingActivity != null) {
            params.put("params_activity_student_id", editingActivity.optString("id"));
            params.put("params_add_diary", "2");
        } else {
            if (getIntent().getBooleanExtra("fromDiary", false)) {
                params.put("params_add_diary", "2");
            } else {
                params.put("params_add_diary", "1");
            }
        }

        params.put("params_class_num", classNum);
        params.put("params_status", 0);
        params.put("params_activity_cost", activityCost);
        params.put("params_detail", detail);

        // The reply comes to onTaskResult, where an Error result shows its message and closes this
        // dialog.
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this)
                .executeTask(params, this);
    }

    /**
     * Resets the chain and sends the first pending picture. onTaskResult sends each following one.
     * This relies on encodedThumbs being non-empty, which submitActivity checks before calling.
     */
    private void startUpload() {
        if (uploadedNames == null) {
            uploadedNames = new ArrayList<String>();
        }
        // Clearing drops names left from an earlier pass that stopped on an error, so a new save
        // does not send them twice.
        uploadedNames.clear();
        uploadIndex = 0;
        uploadFile(ImageUtils.encodedThumbs.get(0));
    }

    /**
     * Styles the header. For a new record it also preselects the first configured school year and
     * requests its terms.
     */
    private void initView() {
        View topBg = findViewById(R.id.top_bg);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topBg.getLayoutParams();
        // The header keeps a 184:375 height-to-width ratio with the screen, in integer math.
        // Example: a 750 px wide screen gives 750 * 184 / 375 = 368 px.
        params.height = getWindow().getWindowManager()
                .getDefaultDisplay()
                .getWidth() * 184 / 375;
        topBg.setLayoutParams(params);
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top_title).requestFocus();
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(
                getString(R.string.edit_arc_add_activity_title)
        );
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
        TextView saveBtn = (TextView) findViewById(R.id.navbar_top_right_text);
        saveBtn.setText(
                getString(R.string.edit_arc_save)
        );
        saveBtn.setTextColor(Color.parseColor("#FFFFFF"));

        JSONArray years = UserSession.getInstance(this)
                .getConfig()
                .optJSONArray("years");
        // Only new records get the default year here. Edits take their year from fillFormFromJson
        // once the record arrives.
        if (editingActivity == null && years != null && years.length() > 0) {
            JSONObject year = years.optJSONObject(0);
            if (year != null) {
                errorMessage = year.optString("id");
                String displayName = year.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + year.optString("end_year");
                ((TextView) findViewById(R.id.text_year)).setText(displayName);
                // termsLoaded is set before performClick. Otherwise onAchieveClick could drop the
                // click, since it returns early while termsLoaded is false and checkEditable() is
                // true. The flag also keeps this automatic term request to a single run.
                if (!termsLoaded) {
                    termsLoaded = true;
                    findViewById(R.id.term_layout).performClick();
                }
            }
        }

        // Edit mode hides the save text. New records hide the delete control instead.
        if (editingActivity != null) {
            saveBtn.setVisibility(View.GONE);
        } else {
            findViewById(R.id.del_pro).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the picked talent points and rebuilds abilityIds and the shown names. Ids are joined
     * in HashMap iteration order, each followed by a comma. Names go through a second map first,
     * so two points with the same name are shown once. A missing or empty result leaves both
     * strings empty, and abilityIds then becomes "" rather than null.
     */
    private void handleTalentPointResult(Intent data) {
        // Unchecked cast: the "results" extra must be a HashMap of TalentPoint values keyed by id.
        talentPointResults = (HashMap<String, SelectTalentPointActivity.TalentPoint>) data.getSerializableExtra("results");
        String names = "";
        String ids = "";
        if (talentPointResults != null && talentPointResults.size() > 0) {
            Iterator<Map.Entry<String, SelectTalentPointActivity.TalentPoint>> iterator = talentPointResults.entrySet().iterator();
            Map<String, String> map = new HashMap<String, String>();
            while (iterator.hasNext()) {
                SelectTalentPointActivity.TalentPoint item = iterator.next()
                        .getValue();
                ids += item.id + ",";
                map.put(item.name, item.name);
            }

            Iterator<Map.Entry<String, String>> iterator2 = map.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry<String, String> item = iterator2.next();
                names += item.getValue() + ",";
            }
        }
        abilityIds = ids;
        ((TextView) findViewById(R.id.text_talent_point)).setText(names);
    }

    /**
     * Requests the role and activity-type options. The reply fills jobList and intelligences in
     * onTaskResult.
     */
    private void loadActivityOptions() {
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this)
                .executeTask(UserSession.activityOptionParams(), this);
    }

    /**
     * Checks, in this order, name, role, school-year label and term. Only the first one missing is
     * reported, as a toast. Dates, region, activity type and pictures are not checked here.
     */
    private boolean validateInput() {
        String name = ((TextView) findViewById(R.id.add_activity_name)).getText()
                .toString()
                .trim();
        if (name.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_achievement_select_name));
            return false;
        }

        String duty = ((TextView) findViewById(R.id.text_add_activity_job)).getText()
                .toString();
        if (duty.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_role));
            return false;
        }

        String year = ((TextView) findViewById(R.id.text_year)).getText()
                .toString();
        if (year.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_year));
            return false;
        }

        if (selectedTermId == null || selectedTermId.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_term));
            return false;
        }

        return true;
    }


    /**
     * Click handler for the form rows. The superclass runs first for its own rows, then each case
     * below handles one row id.
     */
    @Override
    public void onAchieveClick(View v) {
        // Clicks are ignored while the terms have not been loaded and checkEditable() returns
        // true.
        if (!termsLoaded && checkEditable()) {
            return;
        }

        super.onAchieveClick(v);

        switch (v.getId()) {
            case R.id.term_layout:
                // With no year id yet, the form is filled from activityInfo first, which may set
                // errorMessage from the record or from the first configured year.
                if (errorMessage == null) {
                    fillFormFromJson(activityInfo);
                }
                showLoadingDialog(DIALOG_LOADING);
                // Asks for the terms of the chosen year, with whole-year terms included. The reply
                // goes through onTaskResult to loadSchoolTerms.
                HashMap<String, Object> params = UserSession.buildSchoolTermParams(errorMessage);
                params.put("params_isUse_whole_year", 1);
                UserSession.getInstance(AddActivityActivity.this)
                        .executeTask(params, AddActivityActivity.this);
                break;
            case R.id.year_layout:
                JSONArray years = UserSession.getInstance(this)
                        .getConfig()
                        .optJSONArray("years");
                if (years != null && years.length() > 0) {
                    // One label per configured year, in config order, in the form "start <joiner>
                    // end" using the localised joiner string. The tapped index therefore matches
                    // the index in years.
                    final String[] yearNames = new String[years.length()];
                    for (int i = 0; i < years.length(); i++) {
                        JSONObject year = years.optJSONObject(i);
                        if (year != null) {
                            yearNames[i] = year.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + year.optString("end_year");
                        }
                    }
                    new AlertDialog.Builder(this).setItems(yearNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                errorMessage = years.optJSONObject(which)
                                        .optString("id");
                                ((TextView) findViewById(R.id.text_year)).setText(yearNames[which]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Picking a year clears the term, because terms are requested per
                            // year. The term must be chosen again before validateInput passes.
                            selectedTermId = null;
                            ((TextView) findViewById(R.id.text_term)).setText("");
                        }
                    })
                            .create()
                            .show();
                }
                break;
            case R.id.rl_activity_job:
                // The picker opens only after roles have loaded. It starts on the role currently
                // shown, or on the first role when the field is empty. A shown role that is not in
                // the list leaves the start position unset.
                if (jobList != null && jobList.size() > 0) {
                    final TextView textView = (TextView) findViewById(R.id.text_add_activity_job);
                    final WheelPickerDialog dialog = new WheelPickerDialog(this, WheelPickerDialog.MODE_TEXT, jobList);
                    dialog.setTextListener(new WheelPickerDialog.TextSelectedListener() {
                        @Override
                        public void onTextSelected(String name) {
                            textView.setText(name);
                        }
                    });
                    dialog.showText();

                    String currentName = textView.getText()
                            .toString();
                    if (!currentName.equalsIgnoreCase("")) {
                        for (String name : jobList) {
                            if (name.equals(currentName)) {
                                dialog.setContentPosition(jobList.indexOf(name));
                                break;
                            }
                        }
                    } else {
                        dialog.setContentPosition(0);
                    }
                }
                break;
            case R.id.rl_activity_type:
                showActivityTypeDialog();
                break;
            // Talent points need an activity type first. The picker gets the full intelligences
            // JSON plus any earlier selection and cateId, and its result returns through
            // onActivityResult with code 10029.
            case R.id.rl_talent_point:
                String selectedCateName = ((TextView) findViewById(R.id.text_activity_type)).getText()
                        .toString();
                if (selectedCateName.equalsIgnoreCase("")) {
                    showToast(getString(R.string.edit_achievement_select_activity));
                    return;
                }
                if (intelligences != null && intelligences.length() > 0) {
                    Intent intent = new Intent(AddActivityActivity.this, SelectTalentPointActivity.class);
                    intent.putExtra("intelligences", intelligences.toString());
                    if (talentPointResults != null) {
                        intent.putExtra("results", talentPointResults);
                    }
                    if (cateId != null) {
                        intent.putExtra("cateId", cateId);
                    }
                    startActivityForResult(intent, 10029);
                }
                break;
            // Toggles the optional detail section and swaps the arrow icon.
            case R.id.rl_click_show:
                if (detailExpanded) {
                    findViewById(R.id.ll_write_detail).setVisibility(View.GONE);
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
                    detailExpanded = false;
                } else {
                    findViewById(R.id.ll_write_detail).setVisibility(View.VISIBLE);
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
                    detailExpanded = true;
                    // The scroll to the bottom waits 200 ms, so the newly shown section is laid
                    // out before fullScroll measures the content.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
                break;
        }
    }

    /**
     * Only RESULT_OK results are handled. Request 10027 is the camera, 10028 the album and 10029
     * the talent picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 10027:
                if (resultCode == 123) {
                    return;
                }
                // The camera's file path is appended to the shared path list. processPictures then
                // decodes every path from ImageUtils.lastRotation onward, which includes this one.
                ImageUtils.selectedPaths.add(cameraFilePath);
                System.out.println("--======size1=" + ImageUtils.encodedThumbs.size() + "--" + ImageUtils.selectedPaths);
                processPictures();
                break;
            case 10028:
                processPictures();
                break;
            case 10029:
                if (data != null) {
                    handleTalentPointResult(data);
                }
                break;
        }
    }

    /**
     * A "data" extra holding record JSON turns on edit mode and requests the full record. Without
     * it, building the JSONObject throws, the exception is caught and editingActivity is not
     * assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_activity);

        try {
            editingActivity = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (editingActivity != null) {
            showLoadingDialog(DIALOG_LOADING);
            UserSession.getInstance(this)
                    .executeTask(
                            UserSession.buildActivityInfoParams(
                                    editingActivity.optString("id")
                            ),
                            this
                    );
        }

        // initView runs after editingActivity is settled, so it can skip the default year when
        // editing. The options request and a grid holding only the add cell follow.
        initView();
        loadActivityOptions();
        showPictureGrid();
    }

    /**
     * On top of what the superclass locks, makes the name and organisation fields non-focusable.
     * Taps on them then go to tipClickListener.
     */
    @Override
    protected void onReadOnly() {
        super.onReadOnly();
        findViewById(R.id.add_activity_name).setFocusable(false);
        findViewById(R.id.add_activity_name).setOnClickListener(tipClickListener);
        findViewById(R.id.edit_org).setFocusable(false);
        findViewById(R.id.edit_org).setOnClickListener(tipClickListener);
    }

    /**
     * Last step of the save flow, reached after a field is chosen in the popup.
     */
    @Override
    public void onFieldConfirmed() {
        super.onFieldConfirmed();
        submitActivity();
    }

    public void onRightTextClick(View v) {
        // Saving first checks the required inputs. It then loads the field list if needed, and
        // otherwise shows the field popup. The chosen field triggers onFieldConfirmed().
        if (!validateInput()) {
            return;
        }
        if (fieldList == null) {
            showLoadingDialog(DIALOG_LOADING);
            UserSession.getInstance(AddActivityActivity.this)
                    .executeTask(
                            UserSession.buildActivityFieldsParams(
                                    "1"
                            ),
                            AddActivityActivity.this
                    );
        } else {
            showFieldPopup();
        }
    }

    @Override
    protected ApiTask.ResponseListener getTaskCallback() {
        return this;
    }

    /**
     * Removes the grid entry at index, together with its shared picture state, then redraws the
     * grid. For a new picture, its bitmap and path leave ImageUtils. Server images come first in
     * the grid, so the encoded-thumb slot is the index minus the number of server names. Example:
     * 2 server images and index 3 remove encodedThumbs[1]. Errors from that removal are swallowed.
     */
    private void removePicture(final int index) {
        if (pictureItems == null) {
            pictureItems = new ArrayList<Object>();
        }
        Object item = pictureItems.get(index);
        if (item instanceof ArrayList<?>) {
            Bitmap bitmap = (Bitmap) ((ArrayList<?>) item).get(0);
            ImageUtils.bitmaps.remove(bitmap);
            String path = (String) ((ArrayList<?>) item).get(1);
            ImageUtils.selectedPaths.remove(path);
        }
        pictureItems.remove(item);

        // itemNames still has its old size here, because a removed server name is dropped from it
        // only further down.
        int imageIndex = index - (itemNames != null ? itemNames.size() : 0);

        try {
            if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0) {
                ImageUtils.encodedThumbs.remove(imageIndex);
            }
        } catch (Exception e) {
        }
        if (itemNames != null && itemNames.size() > 0) {
            if (item instanceof String) {
                itemNames.remove(item);
            }
        }

        // The cursor is set to the new path count. processPictures therefore starts after the
        // remaining paths and does not decode them again.
        ImageUtils.lastRotation = ImageUtils.selectedPaths.size();
        showPictureGrid();
    }

    /**
     * Rebuilds the picture row from pictureItems: one cell per entry, plus a trailing add cell
     * while there are fewer than ImageUtils.maxSelection entries. It ends by closing
     * DIALOG_LOADING_FINISH, which processPictures opens.
     */
    private void showPictureGrid() {
        if (pictureGroup == null) {
            pictureGroup = (LinearLayout) findViewById(R.id.group_picture);
        }
        if (pictureItems == null) {
            pictureItems = new ArrayList<Object>();
        }

        pictureGroup.removeAllViews();
        // Square cells take a quarter of the screen width left after 50 dp. Example: if 50 dp is
        // 150 px, a 1080 px screen gives (1080 - 150) / 4 = 232 px per cell.
        int itemWidth = (getWindowManager().getDefaultDisplay()
                .getWidth() - DensityUtils.dip2px(this, 50.0F)) / 4;
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(itemWidth, itemWidth);
        params.topMargin = DensityUtils.dip2px(this, 8.0F);
        params.bottomMargin = DensityUtils.dip2px(this, 8.0F);
        params.rightMargin = DensityUtils.dip2px(this, 5.0F);
        // At the limit, e.g. 6 entries with maxSelection 6, the add cell is dropped and the loop
        // draws exactly the entries.
        int count = pictureItems.size() + 1;
        boolean includeAdd = true;
        if (pictureItems.size() >= ImageUtils.maxSelection) {
            count = pictureItems.size();
            includeAdd = false;
        }
        for (int i = 0; i < count; i++) {

            View view = null;
            if (includeAdd && i == count - 1) {
                view = LayoutInflater.from(this)
                        .inflate(R.layout.addnew_picadd_view, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same guard as onAchieveClick: the picker stays shut while terms are
                        // unloaded and checkEditable() is true.
                        if (!termsLoaded) {
                            if (checkEditable()) {
                                return;
                            }
                        }
                        showPictureDialog();
                    }
                });
            } else {
                view = LayoutInflater.from(this)
                        .inflate(R.layout.photoalbum_cell, null);
                // Bitmap entries are shown directly. String entries are loaded through
                // ImageLoaderHelper with type 0.
                if (pictureItems.get(i) instanceof ArrayList<?>) {
                    ((ImageView) view.findViewById(R.id.imageView)).setImageBitmap((Bitmap) ((ArrayList<?>) pictureItems.get(i)).get(0));
                } else if (pictureItems.get(i) instanceof String) {
                    ImageLoaderHelper.displayByType((String) pictureItems.get(i), (ImageView) view.findViewById(R.id.imageView), 0);
                }

                // Each cell captures its own position. It matches pictureItems only until the next
                // rebuild, and every removal rebuilds the grid.
                final int position = i;
                view.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This branch removes by position from selectedImages and pictureItems
                        // only. The ImageUtils lists are left untouched.
                        if (selectedImages != null && selectedImages.size() > 0) {
                            if (position < selectedImages.size()) {
                                selectedImages.remove(position);
                                if (pictureItems == null) {
                                    pictureItems = new ArrayList<Object>();
                                }
                                Object item = pictureItems.get(position);
                                pictureItems.remove(item);
                                showPictureGrid();
                                return;
                            }
                        }
                        if (!termsLoaded) {
                            if (checkEditable()) {
                                return;
                            }
                        }
                        removePicture(position);
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer receives the whole mixed list and the tapped position.
                        PhotoViewPopup popup = new PhotoViewPopup(AddActivityActivity.this, position);
                        popup.setImageList(pictureItems);
                        popup.show(v);
                    }
                });
            }
            pictureGroup.addView(view, params);
            pictureGroup.postInvalidate();

        }
        // Closes the loading dialog shown by processPictures or the upload path.
        removeDialog(DIALOG_LOADING_FINISH);
    }

    /**
     * Copies a record's JSON into the form and into the inherited selection state: year id, region
     * id, existing image names and date parts. Keys that are missing read as empty strings through
     * optString. Existing images are read from activityInfo, not from the data argument.
     */
    private void fillFormFromJson(JSONObject data) {
        ((EditText) findViewById(R.id.add_activity_name)).setText(
                data.optString("name")
        );
        ((TextView) findViewById(R.id.text_add_activity_job)).setText(
                data.optString("duty_name")
        );
        ((EditText) findViewById(R.id.edit_class_num)).setText(
                data.optString("class_num")
        );
        ((EditText) findViewById(R.id.edit_activity_cost)).setText(
                data.optString("activity_cost")
        );

        ((EditText) findViewById(R.id.edit_activity_info)).setText(
                data.optString("detail")
        );

        // Sets a provisional label from the first four characters of each date. It is replaced
        // below when a configured year matches. Missing or short dates throw, and the exception is
        // caught.
        try {
            ((TextView) findViewById(R.id.text_year)).setText(
                    data.optString("start_date")
                            .substring(0, 4) + "-" + data.optString("end_date")
                            .substring(0, 4)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject config = UserSession.getInstance(this)
                .getConfig();
        if (config == null) {
            return;
        }
        JSONArray baseYears = config.optJSONArray("years");
        // If the record has a year id, the matching configured year is used. If it has none, the
        // first configured year is used. An id that matches no configured year leaves errorMessage
        // and the label as they were.
        if (baseYears != null && baseYears.length() > 0) {
            for (int i = 0; i < baseYears.length(); i++) {
                JSONObject base = baseYears.optJSONObject(i);
                if (!data.optString("base_school_year_id")
                        .equalsIgnoreCase("")) {
                    if (base != null && base.optString("id")
                            .equals(data.optString("base_school_year_id"))) {
                        errorMessage = base.optString("id");
                        String displayName = base.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + base.optString("end_year");
                        ((TextView) findViewById(R.id.text_year)).setText(displayName);
                        // found base year
                        break;
                    }
                } else {
                    if (i == 0) {
                        if (base != null) {
                            errorMessage = base.optString("id");
                            String displayName = base.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + base.optString("end_year");
                            ((TextView) findViewById(R.id.text_year)).setText(displayName);
                        }
                    }
                }
            }
        }
        // Region matching does not stop at the first hit, so the last match wins. An id that
        // matches nothing leaves regionId unchanged.
        JSONArray regions = config.optJSONArray("regions");
        if (regions != null && regions.length() > 0) {
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.optJSONObject(i);
                if (region != null && region.optString("id")
                        .equals(data.optString("activity_region_id"))) {
                    regionId = region.optString("id");
                    ((TextView) findViewById(R.id.text_region)).setText(region.optString("name"));
                }
            }
        }

        // Server image names are split on commas. Each becomes a String entry, and the new list
        // replaces whatever pictureItems held before.
        if (!activityInfo.optString("imgs")
                .equalsIgnoreCase("")) {
            itemNames = new ArrayList<String>(Arrays.asList(activityInfo.optString("imgs")
                    .split(",")));
        }
        if (itemNames != null && itemNames.size() > 0) {
            pictureItems = new ArrayList<Object>();
            for (int i = 0; i < itemNames.size(); i++) {
                pictureItems.add(itemNames.get(i));
            }
            showPictureGrid();
        }
        ((EditText) findViewById(R.id.edit_org)).setText(
                data.optString("organization")
        );

        // Dates are read at fixed positions of a yyyy-MM-dd string: 0-4 year, 5-7 month, 8-10 day.
        // A failure stops part way, so the parts before it stay set while the label is not
        // updated.
        try {
            beginYear = Integer.parseInt(
                    data.optString("start_date")
                            .substring(0, 4)
            );
            beginMonth = Integer.parseInt(
                    data.optString("start_date")
                            .substring(5, 7)
            );
            beginDay = Integer.parseInt(
                    data.optString("start_date")
                            .substring(8, 10)
            );

            ((TextView) findViewById(R.id.begin_time)).setText(formatDate(beginYear, beginMonth, beginDay));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            endYear = Integer.parseInt(
                    data.optString("end_date")
                            .substring(0, 4)
            );
            endMonth = Integer.parseInt(
                    data.optString("end_date")
                            .substring(5, 7)
            );
            endDay = Integer.parseInt(
                    data.optString("end_date")
                            .substring(8, 10)
            );
            ((TextView) findViewById(R.id.end_time)).setText(formatDate(endYear, endMonth, endDay));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Restores the saved activity type and talent points once both the record (activityInfo) and
     * the options (intelligences) are present. It is called from both replies, so whichever
     * arrives second does the work. A set cateId marks it as done.
     */
    private void bindActivityCates() {
        if (activityInfo != null && intelligences != null) {
            if (cateId != null) return;

            abilityIds = "";
            ArrayList<String> selectedIds = null;

            String abilitysStr = activityInfo.optString("abilitys_ids");
            try {
                selectedIds = new ArrayList<String>(Arrays.asList(
                        abilitysStr.split(","))
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }

            HashMap<String, SelectTalentPointActivity.TalentPoint> selections = new HashMap<String, SelectTalentPointActivity.TalentPoint>();

            // Goes through every intelligence group. A category match ends only the inner category
            // loop, and abilities are collected from all groups.
            for (int i = 0; i < intelligences.length(); i++) {
                JSONArray cates = null;
                JSONArray abilities = null;

                JSONObject intel = intelligences.optJSONObject(i);
                if (intel != null) {
                    cates = intel.optJSONArray("cates");
                    abilities = intel.optJSONArray("abilitys");
                }
                if (cates != null && cates.length() > 0) {
                    for (int j = 0; j < cates.length(); j++) {
                        JSONObject cate = cates.optJSONObject(j);
                        if (cate != null && cate.optString("id").equalsIgnoreCase(activityInfo.optString("cate_id"))) {
                            cateId = cate.optString("id");
                            ((TextView) findViewById(R.id.text_activity_type)).setText(cate.optString("name"));
                            break;
                        }
                    }
                }
                if (abilities != null && abilities.length() > 0) {
                    for (int j = 0; j < abilities.length(); j++) {
                        JSONObject ability = abilities.optJSONObject(j);
                        if (ability != null && selectedIds.contains(ability.optString("id"))) {
                            SelectTalentPointActivity.TalentPoint sel = new SelectTalentPointActivity.TalentPoint();
                            sel.id = ability.optString("id");
                            sel.name = ability.optString("name");
                            selections.put(ability.optString("id"), sel);
                        }
                    }

                }
            }

            // Passes the rebuilt selection through handleTalentPointResult, so ids and names are
            // formatted the same way as after the picker.
            Intent intent = new Intent();
            intent.putExtra("results", selections);
            handleTalentPointResult(intent);
        }
    }

    /**
     * Shows a half-screen-height list of every activity type from all groups. The list and the
     * dialog are built on the first call and reused afterwards. Nothing happens before the options
     * arrive.
     */
    private void showActivityTypeDialog() {
        if (intelligences == null) {
            return;
        }
        if (cateList == null) {
            cateList = new ArrayList<CateOption>();
            for (int i = 0; i < intelligences.length(); i++) {
                JSONArray cates = null;

                JSONObject intel = intelligences.optJSONObject(i);
                if (intel != null) {
                    cates = intel.optJSONArray("cates");
                }
                if (cates != null && cates.length() > 0) {
                    for (int j = 0; j < cates.length(); j++) {
                        JSONObject cate = cates.optJSONObject(j);
                        if (cate != null) {
                            CateOption cateOption = new CateOption();
                            cateOption.id = cate.optString("id");
                            cateOption.name = cate.optString("name");
                            cateList.add(cateOption);
                        }
                    }
                }
            }

            int height = (getResources().getDisplayMetrics().heightPixels / 2);
            cateDialog = new CateSelectDialog(this, new CateSelectDialog.ItemProvider() {
                @Override
                public int getCount() {
                    return cateList == null ? 0 : cateList.size();
                }

                @Override
                public View getView(final int position, View oldItemView) {
                    if (oldItemView == null) {
                        oldItemView = CateSelectDialog.createItemView(AddActivityActivity.this);
                        oldItemView.setBackgroundResource(R.drawable.click_bg);
                    }
                    ((TextView) oldItemView).setText(cateList.get(position).name);
                    // Recycled rows get a new listener bound to the current position. A tap sets
                    // cateId and the type label, then closes the dialog.
                    oldItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cateId = cateList.get(position).id;
                            cateDialog.dismiss();
                            ((TextView) findViewById(R.id.text_activity_type)).setText(cateList.get(position).name);
                        }
                    });
                    return oldItemView;
                }
            }, 0, height);
            cateDialog.show();
        } else {
            cateDialog.show();
        }
    }


    /**
     * Builds the picture-source dialog on first use: camera (dialog_item1), album (dialog_item2)
     * or cancel (dialog_item3).
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(
                    new PictureDialog.PictureDialogListener() {
                        @Override
                        public void onItemSelected(int option) {
                            // Any choice sets maxSelection to 6. A new picture is refused with a
                            // toast once the grid holds that many.
                            ImageUtils.maxSelection = 6;
                            if (pictureItems == null) {
                                pictureItems = new ArrayList<Object>();
                            }
                            if (pictureItems.size() == ImageUtils.maxSelection) {
                                Toast.makeText(
                                        AddActivityActivity.this,
                                        String.format(getResources().getString(R.string.photoalbum_most_pic), "" + ImageUtils.maxSelection),
                                        Toast.LENGTH_SHORT
                                ).show();
                                return;
                            }
                            switch (option) {
                                case R.id.dialog_item1:
                                    // The camera writes into a new file from FileHelper. Its path
                                    // is kept so onActivityResult can add it to the shared path
                                    // list.
                                    File camera =
                                            FileHelper.createCameraImageFile(AddActivityActivity.this);
                                    cameraFilePath = camera.getAbsolutePath();
                                    Intent intent = new Intent(AddActivityActivity.this, Camera.class);
                                    intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                                    intent.putExtra("extra_output_file", cameraFilePath);
                                    AddActivityActivity.this.startActivityForResult(intent, 10027);
                                    break;
                                case R.id.dialog_item2:
                                    ((CalberioApp) getApplication()).pendingRestart = true;
                                    ((CalberioApp) getApplication()).badgeCount = pictureItems.size();
                                    Intent intent2 =
                                            new Intent(AddActivityActivity.this, PhotoAlbumActivity.class);
                                    AddActivityActivity.this.startActivityForResult(intent2, 10028);
                                    break;
                                case R.id.dialog_item3:
                                    pictureDialog.dismiss();
                                    break;
                            }
                        }
                    }
            );
        }
        pictureDialog.show();
    }

    /**
     * Sends one file as a POST upload. Its name is the current time in milliseconds plus ".jpg",
     * so two uploads in the same millisecond get the same name.
     */
    private void uploadFile(String filePath) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", Boolean.TRUE);
        params.put("params_file", filePath);
        String name = (new Date()).getTime() + ".jpg";
        params.put("params_fileName", name);

        UserSession.getInstance(this)
                .executeTask(params, this);
    }

    /**
     * Single callback for every request started here. An Error result shows its message and closes
     * both loading dialogs, which also ends an upload chain part way. Its names stay in
     * uploadedNames until startUpload clears them.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (result instanceof Error) {
            showMsgDialog(
                    ((Error) result).getMessage(),
                    null,
                    null
            );
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_LOADING_FINISH);
            return;
        }

        // Results that are not JSON leave jsonData null. Each case then skips its JSON work, but
        // the upload case still moves on.
        JSONObject jsonData = null;
        if (result instanceof JSONObject) {
            jsonData = (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_Uploadfile:
                if (jsonData != null) {
                    if (uploadedNames == null) {
                        uploadedNames = new ArrayList<String>();
                    }
                    uploadedNames.add(jsonData.optString("name"));
                }
                // The index moves on even when the reply carried no JSON, so that picture is
                // skipped rather than retried. Example: with 3 thumbs, after the third reply
                // uploadIndex is 3 > 2, the list is cleared and submitActivity runs again.
                uploadIndex += 1;
                if (uploadIndex > ImageUtils.encodedThumbs.size() - 1) {
                    ImageUtils.encodedThumbs.clear();
                    removeDialog(DIALOG_LOADING_FINISH);
                    submitActivity();
                } else {
                    uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));
                }

                break;
            // The form is filled from activityInfo rather than from jsonData.
            case TaskType_ActivityInfo:
                if (jsonData != null) {
                    fillFormFromJson(activityInfo);
                    bindActivityCates();
                }
                break;
            case TaskType_ActivityOption:
                if (jsonData != null) {
                    // bindActivityCates is also tried here, because the record and the options can
                    // arrive in either order.
                    intelligences = jsonData.optJSONArray("intelligences");
                    bindActivityCates();

                    // jobList is replaced only when the reply has a non-empty dutys array, so an
                    // empty reply keeps the earlier roles.
                    JSONArray dutys = jsonData.optJSONArray("dutys");
                    if (dutys != null && dutys.length() > 0) {
                        jobList = new ArrayList<String>();
                        for (int i = 0; i < dutys.length(); i++) {
                            JSONObject duty = dutys.optJSONObject(i);
                            if (duty != null) {
                                jobList.add(duty.optString("name"));
                            }
                        }
                    }
                }
                break;
            case TaskType_SchoolTerm:
                if (jsonData != null) {
                    loadSchoolTerms(jsonData);
                }
                break;
        }
    }

    /**
     * Decodes newly selected pictures on a background thread. ImageUtils.lastRotation is a cursor
     * into ImageUtils.selectedPaths. Each path from the cursor to the end is decoded, added to the
     * grid as a [bitmap, path] entry and saved locally. The handler belongs to the calling main
     * thread. It opens the loading dialog (message 2), redraws the grid when all paths are done
     * (1), and closes the dialog after an exception (3).
     */
    public void processPictures() {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        //完成主界面更新,拿到数据
                        showPictureGrid();
                        System.out.println("======size restore64=" + ImageUtils.encodedThumbs.size());
                        break;
                    case 2:
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        break;
                    case 3:
                        //加载发生异常
                        removeDialog(DIALOG_LOADING_FINISH);
                        System.out.println("======size finish=" + ImageUtils.encodedThumbs.size());
                        break;
                
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

        // Message 2 is sent before any decoding, so the loading dialog appears while the loop
        // runs.
        new Thread(new Runnable(){
        public void run() {
            //加载图片
            Message msg = new Message();
            msg.what = 2;
            //通知 handler 做 ui更新
            handler.sendMessage(msg);
            // The loop ends when the cursor reaches the path count. Example: cursor 2 with 4 paths
            // decodes indexes 2 and 3, then sends message 1.
            while (true) {
                System.out.println("---=====if="+ImageUtils.lastRotation+",,>>,,"+ImageUtils.selectedPaths.size());
                if (ImageUtils.lastRotation >= ImageUtils.selectedPaths.size()) {
                    msg = new Message();
                    msg.what = 1;//更新 UI
                    //通知 handler 做 ui更新
                    handler.sendMessage(msg);
                    break;
                }
                try {
                    System.out.println("---=====f="+ImageUtils.lastRotation+",,>>,,"+ImageUtils.selectedPaths);
                    String selectItem = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                    Bitmap bitmap = null;
                    // Only the camera's own file gets decodeScaled's flag set to true.
                    if (selectItem.equalsIgnoreCase(cameraFilePath)) {
                        bitmap = ImageUtils.decodeScaled(selectItem, true);
                    } else {
                        bitmap = ImageUtils.decodeScaled(selectItem, false);
                    }

                    System.out.println("--======2size 64=" + ImageUtils.encodedThumbs.size());

                    final ArrayList<Object> items = new ArrayList<Object>();
                    items.add(bitmap);
                    items.add(selectItem);
                    // pictureItems is changed only on the main thread through handler.post. The
                    // post and message 1 share one queue, so every entry is in place before the
                    // final redraw.
                    handler.post(new Runnable() {
                        public void run() {
                            if (pictureItems == null) {
                                pictureItems = new ArrayList<Object>();
                            }
                            pictureItems.add(items);
                        }
                    });
                    // The bitmap is also kept in ImageUtils.bitmaps, so removePicture can drop it
                    // later. After the cursor moves, the bitmap is saved under the file's base
                    // name, e.g. "/dir/photo.jpg" gives "photo". A path with no dot throws there,
                    // after the cursor has already advanced.
                    ImageUtils.bitmaps.add(bitmap);
                    // The cursor advances once a picture has been added, before it is saved. A
                    // failure while decoding leaves it on the failed path.
                    ImageUtils.lastRotation++;
                    // save to local
                    FileUtils.saveBitmap(bitmap, "" + selectItem.substring(selectItem.lastIndexOf("/") + 1, selectItem.lastIndexOf(".")));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("size--====e==" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                    System.out.println("size--====e>" + e.getMessage());
                    // Any exception ends the loop with message 3. Paths not yet decoded stay from
                    // the cursor onward for the next call.
                    msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                    break;

                }
            }
        }
    }).start();
    }

    /**
     * Id and display name of one activity type, taken from the intelligence groups for the type
     * dialog.
     */
    static class CateOption {
        String id;
        String name;
    }
}

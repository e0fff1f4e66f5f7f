/*
 * Shows one asset's details taken from the intent's JSON and lets the user fill in and submit an
 * application for it. onCreate reads the intent data and builds the two period types and twenty
 * class choices before initView binds the views, so that bindAssetInfo can preset the first period
 * type; it then asks the server for the position tree. Pickers opened from onClick write the
 * chosen location, period type, classes and dates into fields and labels, and
 * updateCycleVisibility switches between the date-range rows and the day-plus-class rows.
 * submitApply checks the fields in order, shows the loading dialog and sends the request. Replies
 * to both requests are handled in onTaskError, which dismisses the dialog and branches on the task
 * type.
 */
package hk.calberio.kdg.assetsmanage;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsApplyDetailActivity extends AppCompatBaseActivity implements View.OnClickListener {

    private ImageView coverImg;
    private TextView nameTv;
    private TextView codeTv;
    private TextView availableNumTv;
    private TextView userTv;
    private LinearLayout applyCycleLayout;
    private LinearLayout userLayout;
    private LinearLayout applyCountLayout;
    private EditText applyCountEdit;
    private LinearLayout applyLocationLayout;
    private TextView applyLocationTv;
    private TextView applyCycleTv;
    private LinearLayout useDateLayout;
    private TextView useDateTv;
    private LinearLayout classStartLayout;
    private TextView classStartTv;
    private LinearLayout classEndLayout;
    private TextView classEndTv;
    private LinearLayout startDateLayout;
    private TextView startDateTv;
    private LinearLayout endDateLayout;
    private TextView endDateTv;
    private LinearLayout applyRemarkLayout;
    private EditText applyRemarkEdit;
    private TextView applyButton;
    private LinearLayout useDateTitleLayout;
    private LinearLayout classStartTitleLayout;
    private LinearLayout classEndTitleLayout;
    private LinearLayout startDateTitleLayout;
    private LinearLayout endDateTitleLayout;

    /**
     * The asset JSON parsed from the intent's "data" extra. It stays null if parsing fails, and
     * bindAssetInfo then leaves the views empty.
     */
    private JSONObject detailData;
    /**
     * The two period choices built in loadInitialData: type 0 is a start/end date-time range and
     * type 1 is a single day plus a class range.
     */
    private JSONArray dateTypes;
    /**
     * Twenty class choices with types 1 to 20, so a selected class of 0 can only mean that nothing
     * has been picked yet.
     */
    private JSONArray classOptions;
    /**
     * Stays null until the position reply has been normalized; the location picker shows nothing
     * before then.
     */
    private JSONArray positionTree;

    /**
     * The asset's "type" from the intent. A value of 3 hides the whole period section and skips
     * the period checks on submit.
     */
    private int dataType;
    /**
     * One dp converted to pixels, used as the stroke width for every bordered background. initView
     * sets it before any background is created.
     */
    private int lineWidth;
    /**
     * Holds the "type" of the chosen dateTypes entry (0 or 1). bindAssetInfo presets it from entry
     * 0.
     */
    private int selectedType;
    /**
     * Class number from 1 to 20 chosen as the start; 0 until the user picks one.
     */
    private int selectedStartClass;
    /**
     * Class number chosen as the end. The end picker keeps it no lower than the start.
     */
    private int selectedEndClass;

    private String dataId;
    private String userId;
    private String applyCount;
    private String locationId;
    private String remark;
    private String applyRefId;
    private String otherInfo;

    /**
     * The Date fields only preset the pickers when they reopen. The request is built from the
     * label text instead.
     */
    private Date useDate;
    private Date startDate;
    private Date endDate;
    /**
     * Picker column labels. They stay empty unless the locale is Chinese, and the seconds label
     * stays empty in every case.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: loadInitialData must fill detailData and dateTypes before initView,
        // because initView ends in bindAssetInfo, which reads both. The position request goes
        // last, so positionTree is still null until its reply arrives.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assets_apply_detail);
        setupStatusBar();
        loadInitialData();
        initView();
        requestPositionTree();
    }

    @Override
    public void onTaskError(ApiTask.TaskType task, Object result) {
        // The appContext check stops the handling after the base class has run if that context is
        // no longer available.
        super.onTaskError(task, result);
        if (appContext == null) return;

        // Every reply that gets this far closes the loading dialog opened by submitApply,
        // including replies to the position request.
        loadingDialog.dismiss();
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        // Anything that is neither an Error nor a JSONObject is ignored, with the dialog already
        // dismissed.
        JSONObject jsonResult = result instanceof JSONObject ? ((JSONObject) result) : null;
        if (jsonResult == null) return;

        switch (task) {
            case TaskType_Asset_List_Tree_Position: {
                normalizePositionTree(jsonResult.optJSONArray("data"));
                break;
            }
            case TaskType_Asset_Apply_Application: {
                // A reply with a code other than 200 is a refusal: its msg shows and the form stays.
                if (showRefusal(jsonResult)) {
                    break;
                }
                // On success the screen closes and an event is posted so that any apply-list
                // subscriber can refresh.
                showMessage(getString(R.string.assets_apply_success), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Apply_List));
                    }
                }, null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each tappable row opens its own picker, and the apply button runs the form checks and
        // submits.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.apply_location_layout:
                showLocationPicker();
                break;
            case R.id.apply_cycle_layout:
                showDateTypePicker();
                break;
            case R.id.use_date_layout:
                showUseDatePicker();
                break;
            case R.id.class_start_layout:
                showClassStartPicker();
                break;
            case R.id.class_end_layout:
                showClassEndPicker();
                break;
            case R.id.start_date_layout:
                showStartDatePicker();
                break;
            case R.id.end_date_layout:
                showEndDatePicker();
                break;
            case R.id.apply_tv:
                submitApply();
                break;
            default:
                break;
        }
    }

    private void loadInitialData() {

        // Only the Chinese locale gets unit suffixes on the picker columns; other locales show
        // bare numbers.
        if (UserSession.isChineseLocale(this)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }
        try {
            dateTypes = new JSONArray();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("name", getString(R.string.assets_date_type));
            jsonObject1.put("type", 0);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("name", getString(R.string.assets_class_type));
            jsonObject2.put("type", 1);
            dateTypes.put(jsonObject1);
            dateTypes.put(jsonObject2);

            classOptions = new JSONArray();
            // Builds twenty entries. With i = 0 the entry gets type 1 and a name formatted from
            // "1", and with i = 19 it gets type 20.
            for (int i = 0; i < 20; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", getString(R.string.assets_count_class, i + 1 + ""));
                jsonObject.put("type", i + 1);
                classOptions.put(jsonObject);
            }

            // This is the last step that can fail. If the extra is not valid JSON, the exception
            // skips the dataType, dataId and userId assignments, so those fields keep their
            // defaults.
            detailData = new JSONObject(getIntent().getStringExtra("data"));
            dataType = detailData.optInt("type");
            dataId = detailData.optString("id");

            userId = UserSession.getInstance(this).getUserId();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void setupStatusBar() {
        Window window = this.getWindow();
        // Clearing the translucent flag and asking to draw the system bar backgrounds lets
        // setStatusBarColor take effect. The light-status-bar flag switches the icons to dark so
        // they stay visible on the pale colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#FFDAA3"));
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void initView() {
        // The top bar and its divider use the same colour as the status bar, so the header looks
        // like one continuous band.
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        findViewById(R.id.toolbar_line).setBackgroundColor(Color.parseColor("#FFDAA3"));
        ((TextView) (findViewById(R.id.title_tv))).setText(R.string.assets_apply_detail);
        findViewById(R.id.back_btn).setOnClickListener(this);

        coverImg = findViewById(R.id.cover_img);
        nameTv = findViewById(R.id.name_tv);
        codeTv = findViewById(R.id.code_tv);
        availableNumTv = findViewById(R.id.available_num_tv);
        userLayout = findViewById(R.id.user_layout);
        userTv = findViewById(R.id.user_tv);
        applyCountLayout = findViewById(R.id.apply_count_layout);
        applyCountEdit = findViewById(R.id.apply_count_edit);
        applyLocationLayout = findViewById(R.id.apply_location_layout);
        applyLocationTv = findViewById(R.id.apply_location_tv);
        applyCycleLayout = findViewById(R.id.apply_cycle_layout);
        applyCycleTv = findViewById(R.id.apply_cycle_tv);
        useDateLayout = findViewById(R.id.use_date_layout);
        useDateTitleLayout = findViewById(R.id.use_date_title_layout);
        useDateTv = findViewById(R.id.use_date_tv);
        classStartLayout = findViewById(R.id.class_start_layout);
        classStartTitleLayout = findViewById(R.id.class_start_title_layout);
        classStartTv = findViewById(R.id.class_start_tv);
        classEndLayout = findViewById(R.id.class_end_layout);
        classEndTitleLayout = findViewById(R.id.class_end_title_layout);
        classEndTv = findViewById(R.id.class_end_tv);
        startDateLayout = findViewById(R.id.start_date_layout);
        startDateTitleLayout = findViewById(R.id.start_date_title_layout);
        startDateTv = findViewById(R.id.start_date_tv);
        endDateLayout = findViewById(R.id.end_date_layout);
        endDateTitleLayout = findViewById(R.id.end_date_title_layout);
        endDateTv = findViewById(R.id.end_date_tv);
        applyRemarkLayout = findViewById(R.id.apply_remark_layout);
        applyRemarkEdit = findViewById(R.id.apply_remark_edit);
        applyButton = findViewById(R.id.apply_tv);

        // This must be computed before the backgrounds below are created, since each of them reads
        // lineWidth for its stroke.
        lineWidth = DensityUtils.dpToPx(appContext, 1f);
        findViewById(R.id.base_content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.parseColor("#FFFFFF"), Color.parseColor("#EDEDED"), lineWidth));
        findViewById(R.id.cycle_content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.parseColor("#FFFFFF"), Color.parseColor("#EDEDED"), lineWidth));
        findViewById(R.id.remark_content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 5, Color.parseColor("#FFFFFF"), Color.parseColor("#EDEDED"), lineWidth));
        // Each view gets its own drawable from createCardBackground rather than sharing one,
        // because a Drawable keeps a single set of bounds.
        userLayout.setBackground(createCardBackground());
        applyCountLayout.setBackground(createCardBackground());
        applyLocationLayout.setBackground(createCardBackground());
        applyCycleLayout.setBackground(createCardBackground());
        useDateLayout.setBackground(createCardBackground());
        classStartLayout.setBackground(createCardBackground());
        classEndLayout.setBackground(createCardBackground());
        startDateLayout.setBackground(createCardBackground());
        endDateLayout.setBackground(createCardBackground());
        applyRemarkLayout.setBackground(createCardBackground());
        applyButton.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F38E26"), 50));

        // The user and count rows get no click listener; the count is typed directly into its
        // EditText.
        applyCycleLayout.setOnClickListener(this);
        useDateLayout.setOnClickListener(this);
        classStartLayout.setOnClickListener(this);
        classEndLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        applyLocationLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);


        // Binding runs last, so every view field is already assigned when the asset data is
        // written into them.
        bindAssetInfo();
    }

    private void bindAssetInfo() {
        // With no parsed data, the default period type is not preset either, and
        // updateCycleVisibility does not run from here.
        if (detailData == null) return;

        // Crops to fill the image view and then rounds the corners by 4dp. A rounded light-grey
        // placeholder shows until the image loads, and the result is cached on disk.
        Glide.with(coverImg)
                .load(detailData.optString("coverUrl"))
                .centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(appContext, 4f))))
                .placeholder(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#FAFAFA"), 4))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        nameTv.setText(detailData.optString("name"));
        codeTv.setText(detailData.optString("code"));
        availableNumTv.setText(detailData.optString("availableNum") + " " + getString(R.string.assets_apply_cancount));
        userTv.setText(UserSession.getInstance(this).getDisplayName());

        // Presets period type 0, the date range, and shows the matching rows.
        selectedType = dateTypes.optJSONObject(0).optInt("type");
        applyCycleTv.setText(dateTypes.optJSONObject(0).optString("name"));
        updateCycleVisibility();
    }

    private void requestPositionTree() {
        // The request parameters come from UserSession, and the reply returns through this
        // activity's task callbacks.
        HashMap<String, Object> params = UserSession.buildAssetTreePositionParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Rewrites the tree in place so that a top-level position can itself be chosen. For example,
     * {id 5, name A, children [B id 7]} becomes children [please-choose id 5, B id 7]; picking the
     * first child then selects position 5 itself.
     */
    private void normalizePositionTree(JSONArray sourceArray) {
        if (sourceArray == null) return;

        JSONObject jsonObject;
        for (int i = 0; i < sourceArray.length(); i++) {
            try {
                jsonObject = sourceArray.optJSONObject(i);
                // Each position gets a leading "please choose" child that carries the parent's own id
                JSONArray newChildren = new JSONArray();
                JSONObject jo = new JSONObject();
                jo.put("name", getString(R.string.assets_please_change));
                jo.put("id", jsonObject.optInt("id"));
                newChildren.put(jo);
                JSONArray children = jsonObject.optJSONArray("children");
                if (children != null) {
                    for (int j = 0; j < children.length(); j++) {
                        newChildren.put(children.optJSONObject(j));
                    }
                }

                // After this step every top-level entry has a children array, even one that had no
                // children, so the picker's second column list stays index-aligned with the first.
                jsonObject.put("children", newChildren);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        positionTree = sourceArray;
    }

    private void showLocationPicker() {

        MiscUtils.hideKeyboard(this);

        OptionsPickerView pvOptions = new OptionsPickerBuilder(AssetsApplyDetailActivity.this, (options1, options2, options3, v) -> {
            try {
                // The id is always read from the second-level entry. At index 0 that is the
                // injected entry carrying the parent's id, so in the example the label reads "A"
                // with id 5, and index 1 gives "A>B" with id 7.
                locationId = positionTree.optJSONObject(options1).optJSONArray("children").optJSONObject(options2).optString("id");
                String holdLocation = options2 == 0 ? positionTree.optJSONObject(options1).optString("name")
                        : positionTree.optJSONObject(options1).optString("name") + ">" + positionTree.optJSONObject(options1).optJSONArray("children").optJSONObject(options2).optString("name");
                applyLocationTv.setText(holdLocation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).setTitleText("")
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        // The picker is built first, but if the position reply has not been normalized yet, the
        // method returns here and nothing is shown.
        if (positionTree == null) return;
        List<String> options1Items = new ArrayList<>();
        List<List<String>> options2Items = new ArrayList<>();

        for (int i = 0; i < positionTree.length(); i++) {
            JSONObject jsonObject = positionTree.optJSONObject(i);
            options1Items.add(jsonObject.optString("name"));

            JSONArray secondDimension = jsonObject.optJSONArray("children");
            // The second column's lists are added in the same order as the first column's names,
            // which is how setPicker pairs them.
            if (secondDimension != null) {
                List<String> item = new ArrayList<>();
                for (int j = 0; j < secondDimension.length(); j++) {
                    JSONObject secondDimensionJson = secondDimension.optJSONObject(j);
                    item.add(secondDimensionJson.optString("name"));
                }
                options2Items.add(item);
            }
        }

        pvOptions.setPicker(options1Items, options2Items);
        pvOptions.show();

    }

    private void showDateTypePicker() {
        if (dateTypes == null) return;

        // Choosing a period type only switches which rows are visible. Values already picked for
        // the other type are kept and are still sent on submit.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(AssetsApplyDetailActivity.this, (options1, options2, options3, v) -> {
            JSONObject item = dateTypes.optJSONObject(options1);
            applyCycleTv.setText(item.optString("name"));
            selectedType = item.optInt("type");

            updateCycleVisibility();
        }).setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> dateTypeNames = new ArrayList<>();
        for (int i = 0; i < dateTypes.length(); i++) {
            dateTypeNames.add(dateTypes.optJSONObject(i).optString("name"));
        }

        pvOptions.setPicker(dateTypeNames);
        pvOptions.show();
    }

    private void showClassStartPicker() {
        if (classOptions == null) return;

        // The start class is stored without checking it against an end class already chosen.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(AssetsApplyDetailActivity.this, (options1, options2, options3, v) -> {
            JSONObject item = classOptions.optJSONObject(options1);
            classStartTv.setText(item.optString("name"));
            selectedStartClass = item.optInt("type");
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> options1Items = new ArrayList<>();
        for (int i = 0; i < classOptions.length(); i++) {
            options1Items.add(classOptions.optJSONObject(i).optString("name"));
        }

        pvOptions.setPicker(options1Items);
        pvOptions.show();
    }

    private void showClassEndPicker() {
        if (classOptions == null) return;

        OptionsPickerView pvOptions = new OptionsPickerBuilder(AssetsApplyDetailActivity.this, (options1, options2, options3, v) -> {
            JSONObject item = classOptions.optJSONObject(options1);
            // The end class may equal the start but not fall below it. For example, start 5 and
            // end 3 shows the tip and keeps the old end. While no start is chosen (0), any end is
            // accepted.
            if (item.optInt("type") < selectedStartClass) {
                showSimpleMessage(getString(R.string.assets_tips8));
            } else {
                classEndTv.setText(item.optString("name"));
                selectedEndClass = item.optInt("type");
            }
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> options1Items = new ArrayList<>();
        for (int i = 0; i < classOptions.length(); i++) {
            options1Items.add(classOptions.optJSONObject(i).optString("name"));
        }

        pvOptions.setPicker(options1Items);
        pvOptions.show();
    }

    private void updateCycleVisibility() {
        // For type 3 assets the whole period card is hidden, whatever selectedType holds.
        if (dataType == 3) {
            findViewById(R.id.cycle_content_layout).setVisibility(View.GONE);
        } else {
            // Type 0 shows only the start/end rows and any other type shows only the use-date and
            // class rows; each row's title is toggled together with it.
            if (selectedType == 0) {
                startDateLayout.setVisibility(View.VISIBLE);
                startDateTitleLayout.setVisibility(View.VISIBLE);
                endDateLayout.setVisibility(View.VISIBLE);
                endDateTitleLayout.setVisibility(View.VISIBLE);
                useDateLayout.setVisibility(View.GONE);
                useDateTitleLayout.setVisibility(View.GONE);
                classStartLayout.setVisibility(View.GONE);
                classStartTitleLayout.setVisibility(View.GONE);
                classEndLayout.setVisibility(View.GONE);
                classEndTitleLayout.setVisibility(View.GONE);
            } else {
                startDateLayout.setVisibility(View.GONE);
                startDateTitleLayout.setVisibility(View.GONE);
                endDateLayout.setVisibility(View.GONE);
                endDateTitleLayout.setVisibility(View.GONE);
                useDateLayout.setVisibility(View.VISIBLE);
                useDateTitleLayout.setVisibility(View.VISIBLE);
                classStartLayout.setVisibility(View.VISIBLE);
                classStartTitleLayout.setVisibility(View.VISIBLE);
                classEndLayout.setVisibility(View.VISIBLE);
                classEndTitleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showStartDatePicker() {
        MiscUtils.hideKeyboard(this);

        // The picker opens on the last chosen start time, or on the current time before any
        // choice.
        final Calendar calendar = Calendar.getInstance();
        if (startDate != null) {
            calendar.setTime(startDate);
        }


        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
            startDate = date;
            // Seconds are not offered by the picker, so ":00" is appended to make a full time
            // text, and this text is what submitApply sends.
            startDateTv.setText(MiscUtils.formatDateMinute(startDate) + ":00");
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build();
        pvTime.show();
    }

    private void showEndDatePicker() {
        MiscUtils.hideKeyboard(this);

        final Calendar calendar = Calendar.getInstance();
        if (endDate != null) {
            calendar.setTime(endDate);
        }

        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
            endDate = date;
            // Nothing here compares the end with the start date, so an end before the start passes
            // through to submit.
            endDateTv.setText(MiscUtils.formatDateMinute(endDate) + ":00");
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build();
        pvTime.show();
    }

    private void showUseDatePicker() {
        MiscUtils.hideKeyboard(this);

        final Calendar calendar = Calendar.getInstance();
        if (useDate != null) {
            calendar.setTime(useDate);
        }

        // The use date picks year, month and day only, and is shown without a time part.
        TimePickerView pvTime = new TimePickerBuilder(this, (date, v) -> {
            useDate = date;
            useDateTv.setText(MiscUtils.formatDate(date));
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build();
        pvTime.show();
    }

    private void submitApply() {
        String useDateText = useDateTv.getText().toString();
        String startDateText = startDateTv.getText().toString();
        String endDateText = endDateTv.getText().toString();
        // The count is only checked for being empty here, not parsed as a number.
        applyCount = applyCountEdit.getText().toString();
        remark = applyRemarkEdit.getText().toString();
        if (TextUtils.isEmpty(applyCount)) {
            showSimpleMessage(getString(R.string.assets_tips3));
            return;
        }
        // locationId is set only by the location picker, so this check fails until the user has
        // picked a position.
        if (TextUtils.isEmpty(locationId)) {
            showSimpleMessage(getString(R.string.assets_tips4));
            return;
        }

        // Type 3 assets have no usage period to validate
        if (dataType != 3) {
            // Type 0 needs both range texts, and any other type needs the use date plus both class
            // numbers. Checks stop at the first missing field and show its tip.
            if (selectedType == 0) {
                if (TextUtils.isEmpty(startDateText)) {
                    showSimpleMessage(getString(R.string.assets_tips1));
                    return;
                }

                if (TextUtils.isEmpty(endDateText)) {
                    showSimpleMessage(getString(R.string.assets_tips2));
                    return;
                }
            } else {
                if (TextUtils.isEmpty(useDateText)) {
                    showSimpleMessage(getString(R.string.assets_tips5));
                    return;
                }

                if (selectedStartClass == 0) {
                    showSimpleMessage(getString(R.string.assets_tips6));
                    return;
                }

                if (selectedEndClass == 0) {
                    showSimpleMessage(getString(R.string.assets_tips7));
                    return;
                }
            }
        }

        // The dialog stays up until onTaskError dismisses it when the reply arrives.
        loadingDialog.show();
        // Fields for both period types are sent whichever type is chosen, so the rows that are
        // hidden go out as empty text or zero classes.
        HashMap<String, Object> params = UserSession.buildAssetApplyApplicationParams(applyRefId, dataId, userId, applyCount,
                locationId, selectedType, useDateText, selectedStartClass, selectedEndClass,
                startDateText, endDateText, remark, otherInfo);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private Drawable createCardBackground() {
        // A new bordered light-grey drawable is made on each call, using the lineWidth set in
        // initView.
        return ShapeDrawables.createStrokedDrawable(appContext, 4, Color.parseColor("#F5F7F8"), Color.parseColor("#E5E5E5"), lineWidth);
    }
}

/*
 * Runs a form for creating or editing a student activity record: an activityId extra puts it in
 * edit mode, and otherwise a new record is built. Server responses arrive through onTaskResult and
 * are stored in the activityOption, schoolTermData, activityInfo and fieldList fields. Each stored
 * response calls dismissLoadingDialogs, which closes the loading dialogs once every response the
 * current mode needs is present. Date, region, school term and field pickers write the user's
 * choices into shared fields for a later save. Save and delete results post an Event_Update_Record
 * event and close the screen, and onReadOnly, onFieldConfirmed and getTaskCallback are overridable
 * hooks.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.widget.CateSelectDialog;
import hk.calberio.kdg.widget.WheelPickerDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 活动专长提交
 */
public class EditActivityActivity extends BaseActivity {
    /**
     * Read only by onSaveSuccess, which forwards it as the beginDate result extra when it is
     * non-null.
     */
    protected String startDate; // 开始时间
    /**
     * Created in onCreate holding just the id from the activityId extra; non-null means edit mode,
     * picks the update toast over the submit toast, and supplies the id for deletion.
     */
    protected JSONObject editingActivity; // 当前编辑的活动对象
    /**
     * The list array from the TaskType_ActivityFields response; the field popup's adapter reads
     * rows from it and shows zero rows while it is null.
     */
    protected JSONArray fieldList; // 活动领域数组
    /**
     * Set by onTaskResult; together with schoolTermData (and activityInfo in edit mode) it decides
     * when the loading dialogs close.
     */
    protected JSONObject activityOption; // 活动的选项数据
    protected JSONObject schoolTermData; // 学期序列
    /**
     * Built by loadSchoolTerms with first holding the term name and second the term id, in server
     * order; the term picker indexes into it.
     */
    protected ArrayList<EditAchievementActivity.StringPair> schoolTerms; // 学期序列
    /**
     * Full record from the TaskType_ActivityInfo response; its create_user_id sets canEdit, and
     * deletion only goes ahead once it is loaded.
     */
    protected JSONObject activityInfo; // 当前编辑的活动详情
    /**
     * Months are 1-based because the defaults use Calendar.MONTH + 1; a beginYear of 0 means no
     * date has been chosen yet, which triggers the default to today.
     */
    protected int beginYear, beginMonth, beginDay;
    protected int endYear, endMonth, endDay;
    /** 当前选择的学期 */
    protected String selectedTermId;
    /**
     * Built once by loadSchoolTerms and reused on later calls, which only show it again.
     */
    CateSelectDialog termPicker;
    /**
     * Built lazily by showRegionPicker from the configured regions on first use.
     */
    CateSelectDialog regionPicker;
    protected ArrayList<String> itemNames;
    protected String regionId; // 活动地区
    protected String selectedFieldId; // 当前选择的领域
    /**
     * termsLoaded is set just before the info response clicks the term row, so loadSchoolTerms
     * preselects a term without opening the picker; isEditMode is fixed in onCreate.
     */
    protected boolean termsLoaded = false, isEditMode;
    /**
     * True for a new record; in edit mode updateOwnerViews recomputes it from the record's
     * creator.
     */
    protected boolean canEdit;
    protected String errorMessage;
    /**
     * Shared click handler that routes taps to checkEditable, which shows the read-only tip when
     * editing is not allowed.
     */
    View.OnClickListener tipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkEditable();
        }
    };

    /**
     * 重置照片选择状态
     */
    private void resetPhotoState() {
        // 日记选图的参数重置
        if (ImageUtils.selectedPaths.size() != 0) {
            // clear empties the existing list object first, so any other holder of the old
            // reference also sees it empty, and then a fresh list replaces the static field.
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        // Photo selection defaults are restored so a later selection starts from rotation 0 with a
        // limit of 9 images.
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        // Also called from onDestroy, so the shared image state and the file cache are reset both
        // when the screen opens and when it closes.
        FileUtils.clearCache();
    }

    /**
     * 把提示关闭
     */
    private void dismissLoadingDialogs() {
        // Called after every stored task result, so the dialogs close on whichever required
        // response arrives last, whatever the arrival order: three responses in edit mode, two for
        // a new record.
        if (isEditMode) {
            if (activityOption != null && schoolTermData != null && activityInfo != null) {
                removeDialog(DIALOG_LOADING);
                removeDialog(DIALOG_LOADING_FINISH);
            }
        } else {
            if (activityOption != null && schoolTermData != null) {
                removeDialog(DIALOG_LOADING);
                removeDialog(DIALOG_LOADING_FINISH);
            }
        }
    }

    /**
     * Handles a successful add or edit; the record-update event is posted before the toast and any
     * result, so listeners can refresh the list.
     */
    private void onSaveSuccess(JSONObject data) {
        EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record));
        if (editingActivity != null) {
            showToast(getString(R.string.edit_arc_update_success));
        } else {
            showToast(getString(R.string.edit_arc_submit_success));
        }

        // Only callers that pass fromDiary receive a result intent with a main title, a subtitle
        // and the new activity id.
        if (getIntent().getBooleanExtra("fromDiary", false)) {
            String mtitle = null, stitle = null;
            Intent intent = new Intent();
            // A requestCode extra of 10030 reads the activity name and job views; any other code
            // reads the achievement views, joining the type name and awards text with no
            // separator.
            if (getIntent().getIntExtra("requestCode", 0) == 10030) {
                mtitle = ((EditText) findViewById(R.id.add_activity_name)).getText().toString().trim();
                stitle = ((TextView) findViewById(R.id.text_add_activity_job)).getText().toString().trim();
            } else {
                mtitle = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
                stitle = ((TextView) findViewById(R.id.edit_type_name)).getText().toString().trim()
                        + ((TextView) findViewById(R.id.etext_awards)).getText().toString().trim();
            }
            String beginDate = this.startDate;
            if (null != beginDate) {
                intent.putExtra("beginDate", beginDate);
            }

            intent.putExtra("stitle", stitle);
            intent.putExtra("mtitle", mtitle);
            // The id comes from the save response's activity_student_id rather than from
            // editingActivity, so a newly created record also reports its id.
            intent.putExtra("activityId", data.optString("activity_student_id"));
            setResult(RESULT_OK, intent);
        }

        // 延迟500ms再关闭页面
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Builds the delete confirmation; the delete request is sent from the callback registered
     * through setCancelListener.
     */
    private void showDeleteConfirm() {
        CustomerMsgDialog dialog = new CustomerMsgDialog(this, null, getString(R.string.confirm),
                getString(R.string.cancel),
                getString(R.string.edit_arc_del_confirm));
        dialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
            @Override
            public void onClick() {
                if (editingActivity != null) {
                    // The loading dialog opened here is closed in onTaskResult, either by its
                    // error branch or by the final dismissal after the record is deleted.
                    showLoadingDialog(DIALOG_LOADING);
                    HashMap<String, Object> task = new HashMap<String, Object>();
                    task.put("taskType", ApiTask.TaskType.TaskType_ActivityDel);
                    // The server identifies the record by params_activity_student_id, filled from
                    // the id stored in onCreate.
                    task.put("params_activity_student_id", editingActivity.optString("id"));
                    UserSession.getInstance(EditActivityActivity.this).executeTask(task, getTaskCallback());
                }
            }
        });
        dialog.showCentered();
    }

    /**
     * 显示区域选择
     */
    private void showRegionPicker() {
        // Region names are read from the session config's regions array; a missing or empty array
        // returns without showing anything.
        final JSONArray regions;
        final String[] regionNames;
        if (regionPicker == null) {
            UserSession appData = UserSession.getInstance(this);
            JSONObject configs = appData.getConfig();
            regions = configs.optJSONArray("regions");
            if (regions == null || regions.length() <= 0) return;
            regionNames = new String[regions.length()];
            for (int i = 0; i < regions.length(); ++i) {
                JSONObject item = regions.optJSONObject(i);
                // A null entry becomes an empty object, so its row shows a blank label instead of
                // throwing.
                if (item == null) item = new JSONObject();
                regionNames[i] = item.optString("name");
            }
            // The dialog height is capped at half the screen height, so for example a 1920 px tall
            // display allows 960 px.
            int maxHeight = getResources().getDisplayMetrics().heightPixels / 2;
            regionPicker = new CateSelectDialog(this, new CateSelectDialog.ItemProvider() {
                @Override
                public int getCount() {
                    return regionNames == null ? 0 : regionNames.length;
                }

                @Override
                public View getView(final int position, View convertView) {
                    // convertView is reused when the dialog passes one back, so the background is
                    // set only on views created here.
                    TextView item = (TextView) convertView;
                    if (convertView == null) {
                        item = (TextView) CateSelectDialog.createItemView(activityContext);
                        item.setBackgroundResource(R.drawable.click_bg);
                    }
                    item.setText(regionNames[position]);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selecting a row closes the dialog, stores the region's id in
                            // regionId and shows its name in text_region; a null region entry
                            // leaves both unchanged.
                            regionPicker.dismiss();
                            JSONObject region = regions.optJSONObject(position);
                            if (region == null) return;
                            regionId = region.optString("id");
                            ((TextView) findViewById(R.id.text_region)).setText(regionNames[position]);
                        }
                    });
                    return item;
                }
            }, 0, maxHeight);
            regionPicker.show();
        }
        regionPicker.show();
    }

    /**
     * 格式化日期
     * 
     * @param year
     *            年
     * @param month
     *            月
     * @param day
     *            日
     * @return 返回格式化xxxx年xx月日
     */
    public String formatDate(int year, int month, int day) {
        // Uses the localized format_y_m_d string when both month and day are positive; otherwise
        // only year-only and year-month values produce text.
        String val = "";
        if (month > 0 && day > 0) {
            val = String.format(getString(R.string.format_y_m_d), year + "", month + "", day + "");
        } else {
            if (UserSession.isChineseLocale(this)) {
                // For the Chinese locale, (2020, 5, 0) yields 2020 followed by the year word, 5
                // and the month word; a day without a month (month 0, day above 0) yields an empty
                // string.
                val = month > 0 && day == 0 ? year + getString(R.string.year) + month
                        + getString(R.string.month) : "";
                val = month == 0 && day == 0 ? year + "" : val;
                // The last assignment decides the case where both month and day are 0, so the
                // Chinese result is the year followed by the year word.
                val = month == 0 && day == 0 ? year + getString(R.string.year) : val;
            } else {
                // For other locales, (2020, 5, 0) gives "2020-5" and (2020, 0, 0) gives "2020".
                val = month > 0 && day == 0 ? year + "-" + month : "";
                val = month == 0 && day == 0 ? year + "" : val;
            }

        }

        return val;
    }

    /**
     * 提示编辑
     */
    protected boolean checkEditable() {
        // Returns true when the record is read-only, after showing the tip, so callers can stop on
        // a true result.
        if (!canEdit) showSimpleMessage(getString(R.string.edit_activity_tip));
        return !canEdit;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key presses go to onBtnBackClick so the discard confirmation also applies to the
        // hardware key; returning true consumes the key-down event.
        if (android.view.KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBtnBackClick(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 设置窗口的透明度
     */
    public void setWindowAlpha(float alpha) {
        // 0.5 dims the whole activity window behind the field popup, and the popup's dismiss
        // listener restores 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 根据创建人来确定编辑权限
     */
    protected void updateOwnerViews() {
        View btnSubmit = findViewById(R.id.navbar_top_right_text);
        View btnDel = findViewById(R.id.del_pro);
        // canEdit is assigned inside the condition and is true only when the session user id
        // equals the record's create_user_id, ignoring case; this needs activityInfo to be loaded.
        if ((canEdit = (UserSession.getInstance(this).getUserId().equalsIgnoreCase(activityInfo.optString("create_user_id"))))) {
            btnSubmit.setVisibility(View.VISIBLE); // 显示保存按钮
            btnDel.setVisibility(View.VISIBLE);
        } else {
            btnSubmit.setVisibility(View.GONE); // 隐藏保存按钮
            btnDel.setVisibility(View.GONE);
            // Read-only records hide the save and delete buttons and then call the overridable
            // onReadOnly hook.
            onReadOnly();
        }
    }

    /**
     * 进入只读状态时的UI控制
     */
    protected void onReadOnly() {
    }

    /**
     * 显示活动领域选择
     */
    protected void showFieldPopup() {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(EditActivityActivity.this).inflate(
                R.layout.dialog_activity_area, null);
        // The popup is made focusable and given a background drawable, so it takes key input and
        // can be dismissed like a normal popup.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        setWindowAlpha((float) 0.5);
        View title = contentView.findViewById(R.id.text_title);
        View cancelView = contentView.findViewById(R.id.btn_r_summary_x);
        View confirmView = contentView.findViewById(R.id.btn_r_summary_y);
        // The 8 dp radius is converted to pixels once and used for both buttons; the two radius
        // arrays differ only in which pair holds the value.
        int cornerRadius = DensityUtils.dpToPx(this, 8.0F);
        title.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#CAE5F8"),
                ShapeDrawables.buildCornerRadii(activityContext, 8, ShapeDrawables.CornerStyle.TOP_ALL)));
        cancelView.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#e1e1e1"),
                new float[] { 0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius }));
        confirmView.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#4990e2"),
                new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0 }));
        popupWindow.showAtLocation((View) findViewById(R.id.navbar_top_right_text), Gravity.CENTER,
                0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha((float) 1);
            }
        });
        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setAdapter(new BaseListAdapter() {
            @Override
            public int getCount() {
                // The row count follows fieldList, which is filled before this popup is shown, so
                // zero rows appear when the response had no list.
                return fieldList == null ? 0 : fieldList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View contentView = convertView;
                if (null == contentView) {
                    contentView = View.inflate(EditActivityActivity.this,
                            R.layout.listcell_ach_activity_fields, null);
                }
                final JSONObject item = fieldList.optJSONObject(position);
                if (item != null) {
                    TextView name = (TextView) contentView.findViewById(R.id.textView);
                    name.setText(item.optString("name"));
                    // A row gets the checked icon only when its id matches selectedFieldId,
                    // ignoring case; all other rows get the plain circle.
                    if (selectedFieldId != null
                            && selectedFieldId.equalsIgnoreCase(item.optString("id"))) {
                        contentView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.ico_yuan_p);
                    } else {
                        contentView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.ico_yuan);
                    }
                    // The divider is hidden on row 0, so dividers appear only between rows.
                    contentView.findViewById(R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a row updates selectedFieldId immediately and redraws the
                            // list to move the check mark; cancel only dismisses, so the last
                            // tapped id stays selected.
                            selectedFieldId = item.optString("id");
                            notifyDataSetChanged();
                        }
                    });
                }
                return contentView;
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Confirm dismisses first, which restores the window alpha, and then calls the
                // onFieldConfirmed hook.
                onFieldConfirmed();
            }
        });
    }

    /**
     * 领域选择回调
     */
    public void onFieldConfirmed() {
    }

    /**
     * 加载学期数据
     */
    protected void loadSchoolTerms(JSONObject schoolTermData) {
        // A missing or empty list array leaves schoolTerms and the picker untouched and shows
        // nothing.
        JSONArray jSchoolTerms = schoolTermData.optJSONArray("list");
        if (jSchoolTerms != null && jSchoolTerms.length() > 0) {
            schoolTerms = new ArrayList<EditAchievementActivity.StringPair>(); // 用于学期选择器使用
            for (int i = 0; i < jSchoolTerms.length(); ++i) {
                final JSONObject item = jSchoolTerms.optJSONObject(i);
                if (item != null) {
                    EditAchievementActivity.StringPair obj = new EditAchievementActivity.StringPair();
                    obj.second = item.optString("id");
                    obj.first = item.optString("name");
                    schoolTerms.add(obj);
                    // 编辑状态下
                    if (termsLoaded) {
                        if (activityInfo != null
                                && item.optString("id").equalsIgnoreCase(
                                activityInfo.optString("school_term_id"))) {
                            selectedTermId = obj.second;
                            ((TextView) findViewById(R.id.text_term))
                                    .setText(obj.first);
                        } else if (!isEditMode && selectedTermId == null && item.optInt("status") == 1) {
                            ((TextView) findViewById(R.id.text_term)).setText(item
                                    .optString("name"));
                            selectedTermId = item.optString("id");
                        }
                    }
                }
            }
            // On the first call the picker is built but stays hidden when termsLoaded marks an
            // automatic load, and the flag is then cleared so later taps show it.
            if (termPicker == null) {
                termPicker = new CateSelectDialog(this, new CateSelectDialog.ItemProvider() {

                    @Override
                    public int getCount() {
                        return schoolTerms == null ? 0 : schoolTerms.size();
                    }

                    @Override
                    public View getView(int position, View convertView) {
                        TextView item = (TextView) convertView;
                        if (convertView == null) {
                            item = (TextView) CateSelectDialog.createItemView(EditActivityActivity.this);
                        }
                        item.setText(schoolTerms.get(position).first);
                        return item;
                    }
                });
                termPicker.setOnItemSelectedListener(new CateSelectDialog.ItemSelectListener() {

                    @Override
                    public void onItemSelected(int index) {
                        ((TextView) findViewById(R.id.text_term)).setText(schoolTerms.get(index).first);
                        // Choosing a term updates both the displayed name and selectedTermId by
                        // the same index into schoolTerms.
                        selectedTermId = schoolTerms.get(index).second;
                    }
                });
                if (!termsLoaded)
                    termPicker.show();
                termsLoaded = false;
            } else {
                termPicker.show();
            }
        }
    }

    /**
     * Dispatches the form's clickable views by id to the date pickers, the region picker and
     * delete.
     */
    public void onAchieveClick(View v) {
        Calendar cale = Calendar.getInstance();
        switch (v.getId()) {
            case R.id.begin_time: {
                final WheelPickerDialog picker = new WheelPickerDialog(this, WheelPickerDialog.MODE_DATE);
                final TextView beginTime = ((TextView) findViewById(R.id.begin_time));
                final TextView endTime = ((TextView) findViewById(R.id.end_time));
                picker.setDateListener(new WheelPickerDialog.DateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        // Rejects a start after the current end; for example an end of 2023-5-10
                        // and a chosen 2023-6-1 fail on endMonth 5 < 6.
                        boolean dateLate = (endYear < year
                                || (endYear == year && endMonth < month)
                                || (endYear == year && endMonth == month && endDay < day));
                        if (dateLate) {
                            showToast(getString(R.string.edit_arc_stime_not_late));
                            return;
                        } else {
                            // Builds a zero-padded yyyyMMdd number, so (2023, 5, 7) becomes
                            // 20230507, and compares it with today's value in the same format to
                            // reject future start dates.
                            DateFormat df = new SimpleDateFormat("yyyyMMdd");
                            StringBuilder dateinfo = new StringBuilder();
                            dateinfo.append(year > 9 ? year + "" : "0" + year);
                            dateinfo.append(month > 9 ? month + "" : "0" + month);
                            dateinfo.append(day > 9 ? day + "" : "0" + day);
                            String date = dateinfo.toString();
                            long nowDate = Long.parseLong(df.format(new Date()));
                            if (Long.parseLong(date) > nowDate) {
                                showToast(getResources().getString(R.string.addnew_date_above));
                                return;
                            }

                        }

                        beginYear = year;
                        beginMonth = month;
                        beginDay = day;
                        beginTime.setText(formatDate(year, month, day));
                        picker.dismiss();
                    }
                });
                // With no date chosen yet, both start and end default to today and both labels are
                // filled before the picker opens.
                if (beginYear == 0) {
                    beginYear = cale.get(Calendar.YEAR);
                    beginMonth = cale.get(Calendar.MONTH) + 1;
                    beginDay = cale.get(Calendar.DAY_OF_MONTH);
                    // 如果没有日期默认为今天
                    beginYear = endYear = beginYear;
                    beginMonth = endMonth = beginMonth;
                    beginDay = endDay = beginDay;
                    beginTime.setText(formatDate(beginYear, beginMonth, beginDay));
                    endTime.setText(formatDate(endYear, endMonth, beginDay));
                }

                picker.showYearMonthDay();
                picker.setDate(beginYear, beginMonth, beginDay);
                break;
            }
            case R.id.end_time: {
                final WheelPickerDialog picker = new WheelPickerDialog(this, WheelPickerDialog.MODE_DATE);
                final TextView beginTimeView = (TextView) findViewById(R.id.begin_time);
                final TextView endTimeView = (TextView) findViewById(R.id.end_time);
                picker.setDateListener(new WheelPickerDialog.DateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        // The end date may not come before the start date; unlike the start date,
                        // it is not checked against today.
                        boolean dateLate = (year < beginYear
                                || (year == beginYear && month < beginMonth)
                                || (year == beginYear && month == beginMonth && day < beginDay));
                        if (dateLate) {
                            showToast(getString(R.string.edit_arc_stime_not_late));
                            return;
                        }

                        endYear = year;
                        endMonth = month;
                        endDay = day;
                        endTimeView.setText(formatDate(year, month, day));
                        picker.dismiss();
                    }
                });
                // Same default as the start date button, so whichever button is tapped first sets
                // both dates to today.
                if (beginYear == 0) {
                    beginYear = cale.get(Calendar.YEAR);
                    beginMonth = cale.get(Calendar.MONTH) + 1;
                    beginDay = cale.get(Calendar.DAY_OF_MONTH);
                    // 如果没有日期默认为今天
                    beginYear = endYear = beginYear;
                    beginMonth = endMonth = beginMonth;
                    beginDay = endDay = beginDay;
                    beginTimeView.setText(formatDate(beginYear, beginMonth, beginDay));
                    endTimeView.setText(formatDate(endYear, endMonth, endDay));
                }

                picker.showYearMonthDay();
                // The picker opens on the current end date, which at least equals the start date
                // after the default above.
                picker.setDate(endYear, endMonth, endDay);
                break;
            }
            case R.id.region_layout:
                showRegionPicker();
                break;
            case R.id.del_pro:
                // 只有已有的活动才可删除
                if (activityInfo != null) {
                    showDeleteConfirm();
                }
                break;
        }
    }

    /**
     * The discard prompt appears for editable records and while the record is not loaded yet;
     * confirming calls the parent's back handling, and cancelling keeps the screen open.
     */
    @Override
    public void onBtnBackClick(final View v) {
        if (canEdit || activityInfo == null) {
            MsgDialog dialog = new MsgDialog(this, null, null, getString(R.string.addnew_edit_abandon));
            dialog.setConfirmListener(new MsgDialog.ConfirmCallback() {

                @Override
                public void onClick() {
                    EditActivityActivity.super.onBtnBackClick(v);
                }
            });
            dialog.setCancelListener(new MsgDialog.CancelCallback() {

                @Override
                public void onClick() {

                }
            });
            dialog.showDialog();
        } else {
            // Read-only records leave without a prompt because nothing can have been changed.
            super.onBtnBackClick(v);
        }
    }

    /**
     * Decides the mode before any response arrives: a new record starts editable, and an edited
     * one stays read-only until updateOwnerViews checks the owner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //activity 处理
        String activityId = getIntent().getStringExtra("activityId");
        if (activityId != null) {
            editingActivity = new JSONObject();
            try {
                editingActivity.put("id", activityId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        isEditMode = editingActivity != null;
        canEdit = !isEditMode;

        // 重置照片相关状态
        resetPhotoState();
    }

    /**
     * Resets the shared photo state again on exit and posts Event_ImageSelectResSave for listeners
     * elsewhere in the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetPhotoState();
        EventBus.getDefault().post(new EventMessage(EventType.Event_ImageSelectResSave));
    }

    /**
     * Only delete and add failures close the loading dialogs, because those requests open the
     * dialog themselves.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultData) {
        // Null or Error results return here. Delete and save requests remove their loading
        // dialogs first; other tasks return before the dismissal at the end of this method.
        if (resultData == null || resultData instanceof Error) {
            if (taskType == ApiTask.TaskType.TaskType_ActivityDel
                    || taskType == ApiTask.TaskType.TaskType_ActivityAdd) {
                removeDialog(DIALOG_LOADING);
                removeDialog(DIALOG_LOADING_FINISH);
            }
            return;
        }
        // Any non-JSONObject result becomes null, which the field, add and info branches check
        // before using it.
        JSONObject data = resultData instanceof JSONObject ? (JSONObject) resultData : null;
        switch (taskType) {
            case TaskType_ActivityOption:
                activityOption = data;
                break;

            case TaskType_SchoolTerm:
                schoolTermData = data;
                break;

            case TaskType_ActivityDel:
                // 删除活动成功，关闭窗口
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Record));
                // A successful delete posts the record-update event and closes the screen at once,
                // without a toast.
                finish();
                break;

            case TaskType_ActivityFields: {
                if (null != data) {
                    fieldList = data.optJSONArray("list");
                    if (editingActivity != null) { // 编辑状态
                        // In edit mode the current field comes from activityInfo's field_id, so
                        // this branch expects the info response to have arrived; a new record
                        // defaults to the first field's id.
                        selectedFieldId = activityInfo.optString("field_id");
                    } else if (fieldList != null && fieldList.length() > 0
                            && fieldList.optJSONObject(0) != null) { // 新建

                        selectedFieldId = fieldList.optJSONObject(0).optString(
                                "id");
                    }
                    // The field popup opens on every fields response, so it only needs the request
                    // to be sent.
                    showFieldPopup();
                }
            }
            break;

            case TaskType_ActivityAdd:  // 添加/编辑成功
                if (data != null) {
                    onSaveSuccess(data);
                }
                break;

            // When the record arrives, owner permissions are applied, and the first time it also
            // marks termsLoaded and clicks the term row so the term list loads with the record's
            // term preselected.
            case TaskType_ActivityInfo:
                if (data != null) {
                    activityInfo = data;
                    updateOwnerViews();
                    if (!termsLoaded) {
                        termsLoaded = true;
                        findViewById(R.id.term_layout).performClick();
                    }
                }
                break;
        }
        // Upload results skip the dismissal, so they neither close the dialogs nor count toward
        // the required responses.
        if (taskType != ApiTask.TaskType.TaskType_Uploadfile)
            dismissLoadingDialogs();
    }

    /**
     * 为子类提供taskCallback
     */
    protected ApiTask.ResponseListener getTaskCallback() {
        // Returns this activity as the response listener for the tasks it starts, such as delete;
        // an override can send those responses to another listener.
        return this;
    }
}

/*
 * Drives an agenda screen built on CalendarFragment, made of a header for the current user, a
 * ViewPager with one AgendaFragment2 page per calendar day, and popups for switching student or
 * school department. pageMode selects the variant: TAB_THIRD adds a scan button, reports agenda
 * type "3", hides the user selector and may hide the pager when homework is turned off. User
 * actions start API tasks through TaskParams with this fragment as the callback, and onTaskResult
 * routes each result by task type, opening popups, chaining a login after a department change, or
 * rewriting cached user info. The photo flow runs through onActivityResult: a scan result opens
 * the camera, the captured file goes to a cropper, and the cropped image goes to ImageDealActivity
 * with the group id saved by openCamera.
 */
package hk.calberio.kdg.agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;
import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaFragment extends CalendarFragment {
    /**
     * Page modes passed to the constructors. An instance built by the no-argument constructor
     * keeps the default TAB_THIRD, because the mode lives only in a field and not in an arguments
     * bundle.
     */
    public static final int TAB_FIRST = 0;
    public static final int TAB_SECOND = 1;
    public static final int TAB_THIRD = 2;

    public int pageMode = TAB_THIRD;

    ViewGroup container;
    private boolean showBack;

    // List
    private JSONArray studentList, schoolList, parentStudentList;
    private CustomPopupWindow deptPopup, studentPopup;
    private BaseAdapter deptAdapter, studentAdapter;
    private ListView studentListView;
    /**
     * Holds the tapped student's userid across the asynchronous change request, so the
     * TaskType_UserChangeStu branch can pass it to MainActivity.switchStudent.
     */
    private int selectedUserId;


    // Page Adapter
    FragmentStatePagerAdapter pagerAdapter;
    /**
     * Maps a pager position to its live AgendaFragment2. getItem adds entries and destroyItem
     * removes them, so only pages the adapter still holds are found; showNotificationPopup and
     * refreshCurrentPage look pages up here.
     */
    Hashtable<Integer, Fragment> pageFragments = new Hashtable<>();
    ArrayList<JSONObject> jsonItems;

    public AgendaFragment() {
    }

    /**
     * This constructor and the next keep their values in plain fields, so an instance recreated
     * through the no-argument constructor falls back to TAB_THIRD with showBack false.
     */
    @SuppressLint("ValidFragment")
    public AgendaFragment(int tab) {
        pageMode = tab;
    }

    public AgendaFragment(int tab, boolean showBack) {
        pageMode = tab;
        this.showBack = showBack;
    }

    /**
     * Rebuilds studentList and the student popup from cached user info, but does not show the
     * popup. It is shown later in onTaskResult, after the per-student counts arrive. The
     * TaskType_UserParentStudentsNum branch depends on studentPopup and studentAdapter existing,
     * so this must run first; onCreate and the avatar-update event call it for user type 3.
     */
    private void setupStudentPopup() {
        studentList = new JSONArray();
        JSONObject user = TaskParams.getInstance(activity).getInfo();
        // stuList starts as an empty array, so the copy loop is skipped when there is no user or
        // no "students" key. The null check below covers optJSONArray returning null when the
        // value is not an array.
        JSONArray stuList = new JSONArray();

        if (user != null) {
            if (user.has("students")) {
                stuList = user.optJSONArray("students");
            }
        }

        if (stuList != null && stuList.length() > 0) {
            for (int i = 0; i < stuList.length(); i++) {
                JSONObject orgUnit = stuList.optJSONObject(i);
                // Null entries are dropped, so studentList positions can differ from the positions
                // in the source array.
                if (orgUnit != null) {
                    studentList.put(orgUnit);
                }
            }
        }

        studentAdapter = new BaseListAdapter() {
            // Linear search of parentStudentList for the first child whose "id" matches, ignoring
            // case. It returns that child's agenda_num, or 0 when the list is missing, empty or
            // has no match. The caller passes a student's "userid", so the two lists are joined on
            // id equal to userid.
            public int getAgendaCount(String id) {
                if (parentStudentList == null || parentStudentList.length() == 0) return 0;

                for (int i = 0; i < parentStudentList.length(); i++) {
                    JSONObject child = parentStudentList.optJSONObject(i);

                    if (child != null) {
                        if (child.optString("id").equalsIgnoreCase(id)) {
                            return child.optInt("agenda_num");
                        }
                    }
                }

                return 0;
            }

            @Override
            public int getCount() {
                return studentList == null ? 0 : studentList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.listcell_function_user_list, null);
                }

                final JSONObject data = studentList.optJSONObject(position);

                if (data != null) {
                    TextView schoolTextView = (TextView) convertView.findViewById(R.id.school);
                    TextView userNameTextView = (TextView) convertView.findViewById(R.id.name);
                    ImageView userHeaderImg = (ImageView) convertView.findViewById(R.id.user_header);

                    ImageLoaderHelper.displayByType(data.optString("head_img"), userHeaderImg, 3);

                    // Builds the label as name plus " - " plus class_shortname. A Chinese locale
                    // always uses name_zh. Other locales use name_en, falling back to name_zh when
                    // name_en is empty, so a row without an English name still shows a name.
                    String userName = "";
                    if (TaskParams.isChineseLocale(activity)) {
                        userName = data.optString("name_zh") + " - " + data.optString("class_shortname");
                    } else {
                        if (data.optString("name_en").equalsIgnoreCase("")) {
                            userName = data.optString("name_zh") + " - " + data.optString("class_shortname");
                        } else {
                            userName = data.optString("name_en") + " - " + data.optString("class_shortname");
                        }
                    }

                    // Only for user type 3: the suffix is the main-parent label when the row's
                    // ismaster is "1", and the plain parent label otherwise.
                    if (TaskParams.getInstance(activity).getUserType() == 3) {
                        if (data.optString("ismaster").equalsIgnoreCase("1")) {
                            userName += "  " + getString(R.string.user_type_main_parent);
                        } else {
                            userName += "  " + getString(R.string.user_type_parent);
                        }
                    }

                    userNameTextView.setText(userName);

                    userNameTextView.setTextColor(Color.parseColor("#2a2a2a"));
                    schoolTextView.setText(data.optString("school_name"));
                    schoolTextView.setVisibility(View.VISIBLE);

                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                    TextView msgNumTextView = (TextView) convertView.findViewById(R.id.text_agenda_num);
                    int agendaNum = getAgendaCount(data.optString("userid"));

                    // Badge rule: counts 1 to 99 show the number, for example 7 shows "7"; 100 or
                    // more shows "..." so the text fits; 0 or a negative count hides the badge
                    // with INVISIBLE, which keeps the row's layout space.
                    if (agendaNum > 0 && agendaNum < 100) {
                        msgNumTextView.setText("" + agendaNum);
                        msgNumTextView.setVisibility(View.VISIBLE);
                        msgNumTextView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                    } else if (agendaNum >= 100) {
                        msgNumTextView.setText("...");
                        msgNumTextView.setVisibility(View.VISIBLE);
                        msgNumTextView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                    } else {
                        msgNumTextView.setVisibility(View.INVISIBLE);
                    }

                    // The listener is set again on every getView call, so a recycled row acts on
                    // the data for its current position and not on the data it showed before.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            studentPopup.dismiss();
                            ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
                            // Stored before the task starts because the response handler needs
                            // this id and the row data is not reachable there.
                            selectedUserId = data.optInt("userid");
                            TaskParams.getInstance(activity).executeTask(TaskParams.buildUserChangeStuParams(selectedUserId), AgendaFragment.this);
                        }
                    });
                }
                return convertView;
            }
        };

        // The background root fills the screen (MATCH_PARENT both ways), so a tap outside the list
        // lands on root and dismisses the popup.
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg, null);
        studentListView = (ListView) root.findViewById(R.id.list_view);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studentPopup.dismiss();
            }
        });

        studentListView.setAdapter(studentAdapter);
        studentPopup = new CustomPopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable together with a non-null background and outside touches lets the back key and
        // touches outside the window dismiss the popup.
        studentPopup.setFocusable(true);
        studentPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        studentPopup.setOutsideTouchable(true);
        // Every dismissal resets the selector arrow to the "next" icon; opening paths switch it to
        // the down icon.
        studentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
    }


    /**
     * Called for each department list that arrives. It builds a fresh adapter and a fresh
     * deptPopup over schoolList and shows it below anchor. Unlike the student rows, each school
     * entry carries its own agenda_num, so no lookup is needed.
     */
    private void setupDeptPopup(View anchor) {
        deptAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return schoolList == null ? 0 : schoolList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.listcell_function_user_list, null);
                }

                final JSONObject data = schoolList.optJSONObject(position);

                if (data != null) {
                    TextView schoolTextView = (TextView) convertView.findViewById(R.id.school);
                    TextView userNameTextView = (TextView) convertView.findViewById(R.id.name);
                    ImageView userHeaderImg = (ImageView) convertView.findViewById(R.id.user_header);

                    ImageLoaderHelper.displayByType(data.optString("icon"), userHeaderImg, 3);
                    userNameTextView.setText(data.optString("name"));
                    userNameTextView.setTextColor(Color.parseColor("#2a2a2a"));
                    schoolTextView.setVisibility(View.GONE);
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);

                    TextView msgNumTextView = (TextView) convertView.findViewById(R.id.text_agenda_num);
                    // Same badge rule as the student rows: 1 to 99 shows the number, 100 and more
                    // shows "...", anything else hides the badge.
                    int agendaNum = data.optInt("agenda_num");
                    if (agendaNum > 0 && agendaNum < 100) {
                        msgNumTextView.setText("" + agendaNum);
                        msgNumTextView.setVisibility(View.VISIBLE);
                        msgNumTextView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                    } else if (agendaNum >= 100) {
                        msgNumTextView.setText("...");
                        msgNumTextView.setVisibility(View.VISIBLE);
                        msgNumTextView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#EF6A9A"), 3));
                    } else {
                        msgNumTextView.setVisibility(View.INVISIBLE);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Tapping a school asks for confirmation first. The dialog's
                            // CancelListener callback dismisses the popup, opens
                            // DIALOG_LOADING_FINISH and requests the change with the school's
                            // "id". The result comes back as TaskType_UserSchoolDeptsChange.
                            CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(activity, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.function_change_dept));
                            customerMsgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                                @Override
                                public void onClick() {
                                    deptPopup.dismiss();
                                    ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                                    TaskParams.getInstance(activity).executeTask(TaskParams.buildSchoolDeptsChangeParams(data.optString("id")), AgendaFragment.this);
                                }
                            });
                            customerMsgDialog.showCentered();
                        }
                    });
                }

                return convertView;
            }
        };

        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.function_user_list_bg, null);
        ListView orgListView = (ListView) root.findViewById(R.id.list_view);
        root.findViewById(R.id.top_driver_line).setVisibility(View.VISIBLE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deptPopup.dismiss();
            }
        });
        orgListView.setAdapter(deptAdapter);

        // WRAP_CONTENT height makes this popup drop down under the anchor, while the student popup
        // covers the whole screen.
        deptPopup = new CustomPopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deptPopup.setFocusable(true);
        deptPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deptPopup.setOutsideTouchable(true);
        deptPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        deptPopup.showAsDropDown(anchor);
    }

    /**
     * Opens the cropping screen with guidelines on. The CROP_IMAGE_ACTIVITY_REQUEST_CODE branch of
     * onActivityResult handles its result.
     */
    public void startCrop(Uri uri) {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(activity);
    }

    /**
     * Asks a system crop activity for a square (aspect 1:1) 180x180 JPEG written to a new camera
     * uri. The uri is kept in cropOutputUri because the result intent is not read for the image;
     * the 10017 branch decodes the file at that uri instead. The read and write grant flags let
     * the crop app open content uris.
     */
    public void startSystemCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        cropOutputUri = FileHelper.getCameraUri(activity);
        intent.putExtra("output", cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Request code 10017 is matched by the 10017 branch in onActivityResult, which uploads the
        // cropped bitmap as the avatar.
        startActivityForResult(intent, 10017);
    }


    /**
     * Redraws the header for the current user type. It first shows the pager and hides the
     * no-homework tip, so the later hideHomeworkIfDisabled call can hide the pager again. The
     * selector opens the department list for type 1 and the student list for type 3; taps from
     * other types do nothing. The label is student name plus class for type 2, the user's own name
     * and cached school for type 1, and name plus class plus parent role for type 3.
     */
    public void refreshUserHeader() {
        viewPager.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.nohomeword_tips).setVisibility(View.GONE);
        // Show User Info
        final int userType = TaskParams.getInstance(activity).getUserType();

        View selectView = rootView.findViewById(R.id.view_user_select);
        selectView.setVisibility(View.VISIBLE);
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userType == 1) {
                    ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                    TaskParams.getInstance(activity).executeTask(TaskParams.buildSchoolDeptsParams(), AgendaFragment.this);
                    rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                } else if (userType == 3) {
                    ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
                    TaskParams.getInstance(activity).executeTask(TaskParams.buildParentStudentsNumParams(), AgendaFragment.this);
                }
            }
        });

        // TAB_THIRD hides the selector with INVISIBLE, so the header layout keeps its space.
        if (pageMode == TAB_THIRD) {
            selectView.setVisibility(View.INVISIBLE);
        } else {
            selectView.setVisibility(View.VISIBLE);
        }

        JSONObject userInfo = TaskParams.getInstance(activity).getCurrentUser();
        if (userInfo != null) {
            TextView userNameTextView = (TextView) rootView.findViewById(R.id.text_name);
            TextView schoolTextView = (TextView) rootView.findViewById(R.id.text_school);
            ImageView userHeaderImg = (ImageView) rootView.findViewById(R.id.imageView_avatar);
            ImageLoaderHelper.displayByType(userInfo.optString("head_img"), userHeaderImg, 3);

            // Type 2 gets no switching, so the title and the dropdown arrow are removed.
            if (userType == 2) {
                String userName = "";
                if (TaskParams.isChineseLocale(activity)) {
                    userName = userInfo.optString("name_zh") + " - " + userInfo.optString("class_shortname");
                } else {
                    if (userInfo.optString("name_en").equalsIgnoreCase("")) {
                        userName = userInfo.optString("name_zh") + " - " + userInfo.optString("class_shortname");
                    } else {
                        userName = userInfo.optString("name_en") + " - " + userInfo.optString("class_shortname");
                    }
                }
                userNameTextView.setText(userName);
                schoolTextView.setText(userInfo.optString("school_name"));
                rootView.findViewById(R.id.textView_title).setVisibility(View.GONE);
                rootView.findViewById(R.id.view_arrow).setVisibility(View.GONE);
            } else {
                if (pageMode != TAB_THIRD) {
                    rootView.findViewById(R.id.textView_title).setVisibility(View.GONE);
                }

                if (userType == 1) {
                    if (TaskParams.isChineseLocale(activity)) {
                        userNameTextView.setText(userInfo.optString("name_zh"));
                    } else {
                        if (userInfo.optString("name_en").equalsIgnoreCase("")) {
                            userNameTextView.setText(userInfo.optString("name_zh"));
                        } else {
                            userNameTextView.setText(userInfo.optString("name_en"));
                        }
                    }

                    // For type 1 the school name comes from getInfo and not from the current user
                    // object.
                    JSONObject info = TaskParams.getInstance(activity).getInfo();
                    if (info != null) {
                        schoolTextView.setText(info.optString("school_name"));
                    }
                    hideHomeworkIfDisabled();
                } else if (userType == 3) {

                    String userName = "";

                    if (TaskParams.isChineseLocale(activity)) {
                        userName = userInfo.optString("name_zh") + " - " + userInfo.optString("class_shortname");
                    } else {
                        if (userInfo.optString("name_en").equalsIgnoreCase("")) {
                            userName = userInfo.optString("name_zh") + " - " + userInfo.optString("class_shortname");
                        } else {
                            userName = userInfo.optString("name_en") + " - " + userInfo.optString("class_shortname");
                        }
                    }

                    // Unlike the popup rows, the role suffix here comes from isMasterStudent
                    // rather than from an ismaster field.
                    if (TaskParams.getInstance(activity).isMasterStudent()) {
                        userName += "  " + getString(R.string.user_type_main_parent);
                    } else {
                        userName += "  " + getString(R.string.user_type_parent);
                    }

                    userNameTextView.setText(userName);
                    schoolTextView.setText(userInfo.optString("school_name"));
                }
            }
        }
    }


    /**
     * TAB_THIRD requests agenda type "3"; every other mode defers to CalendarFragment.
     */
    @Override
    public String getAgendaType() {
        if (pageMode == TAB_THIRD)
            return "3";
        return super.getAgendaType();
    }

    /**
     * Calendar positions and pager positions share one index, since getItem turns a position into
     * a date through calendar.getDateById, so selecting a day moves the pager to that page.
     */
    @Override
    public void onDateSelected(int position, String year, String month, String day) {
        super.onDateSelected(position, year, month, day);
        viewPager.setCurrentItem(position);
    }

    /**
     * Superclass handling runs first. The method then returns if the fragment has no activity, and
     * closes DIALOG_LOADING for every result.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object taskResult) {
        super.onTaskResult(taskType, taskResult);
        if (activity == null) return;
        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        // The loading dialog 1002 is left open for a department change unless it fails, because a
        // successful change immediately starts a login request, and the dialog should cover both. Every other
        // task type closes it here.
        if (taskType != ApiTask.TaskType.TaskType_UserSchoolDeptsChange) {
            ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISH);
        }

        // On an Error result both loading dialogs are closed, including the one kept open for a
        // department change, and the message is shown with no further handling.
        if (taskResult instanceof Error) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
            ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING_FINISH);
            showDialogMessage(((Error) taskResult).getMessage(), null, null);
            return;
        }

        // jsonObject stays null for any non-JSONObject result; the branches that check it skip
        // their work in that case.
        JSONObject jsonObject = null;
        if (taskResult instanceof JSONObject) {
            jsonObject = (JSONObject) taskResult;
        }

        switch (taskType) {

            // Each department list rebuilds and shows the popup below the selector view, and the
            // arrow points down while it is open.
            case TaskType_UserSchoolDepts:
                if (jsonObject != null) {
                    schoolList = jsonObject.optJSONArray("schools");
                    setupDeptPopup(rootView.findViewById(R.id.view_user_select));
                    rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                }
                break;
            // The popup built in setupStudentPopup is shown below the toolbar line.
            // notifyDataSetChanged makes the rows read the new counts through getAgendaCount.
            case TaskType_UserParentStudentsNum:
                if (jsonObject != null) {
                    parentStudentList = jsonObject.optJSONArray("students");
                    rootView.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.icon_list_arrow_down);
                    studentPopup.showAsDropDown(rootView.findViewById(R.id.toolbar_line));
                    studentAdapter.notifyDataSetChanged();
                }
                break;

            // A department change response carries "account" and "pwd". These start a login
            // request together with the cached location address, and the login result arrives as
            // TaskType_UserLogin while the loading dialog is still open.
            case TaskType_UserSchoolDeptsChange:
                if (jsonObject != null) {
                    String address = AppPrefsCache.getLocationAddress(activity);
                    TaskParams.getInstance(activity).executeTask(TaskParams.buildUserLoginParams(null, jsonObject.optString("account"), jsonObject.optString("pwd"), false, 1, null, address), this);
                }
                break;
            // Merges the new students, app_config and school_code into the cached info and saves
            // it before switchStudent and refreshUserHeader, so both see the new student's data.
            case TaskType_UserChangeStu:
                // Current Student
                JSONObject userInfo = TaskParams.getInstance(activity).getInfo();
                try {
                    userInfo.putOpt("students", jsonObject.optJSONArray("students"));
                    userInfo.putOpt("app_config", jsonObject.optJSONObject("app_config"));
                    userInfo.putOpt("school_code", jsonObject.optString("school_code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TaskParams.getInstance(activity).saveUserInfo(userInfo);
                ((MainActivity) activity).switchStudent(selectedUserId);
                refreshUserHeader();
                break;
            // Reached after the login chained from a department change: the department popup
            // closes and the host activity switches to school mode.
            case TaskType_UserLogin:
                deptPopup.dismiss();
                ((MainActivity) getActivity()).switchToSchoolMode();
                break;
            // Stores the per-day labels in the superclass field and redraws the calendar so the
            // labels appear.
            case TaskType_AgendaLabel:
                if (taskResult instanceof JSONObject) {
                    dayLabels = (JSONObject) taskResult;
                    calendar.refreshSelectedAdapter();
                }
                break;
            default:
                break;
        }
    }

    /**
     * State shared between the photo steps. startSystemCrop sets cropOutputUri. openCamera sets
     * photoOutputPath and groupId, which the camera and crop branches read later.
     */
    Uri cropOutputUri;
    JSONArray studentArray;
    String photoOutputPath, groupId;

    /**
     * Handles only RESULT_OK results and dispatches on the request code. Each branch hands off to
     * the next step of the scan, camera and crop chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK&& resultCode!= Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // Used only in TAB_THIRD: the cropped image's uri string and the saved groupId go
                // to ImageDealActivity.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    if (pageMode == TAB_THIRD) {
                        CropImageView.CropResult result = CropImage.getActivityResult(data);
                        if (resultCode == Activity.RESULT_OK) {
                            Uri resultUri = result.getUri();
                            Intent intent = new Intent(activity, ImageDealActivity.class);
                            intent.putExtra("bitmapPath", resultUri.toString());
                            intent.putExtra("groupid", groupId);
                            startActivity(intent);
                        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                            result.getError();
                        }
                    }
                    break;
                // Request 10017 is the system crop. The bitmap is decoded from cropOutputUri, set
                // before that crop started, and is uploaded only when decoding succeeds.
                case 10017:
                    if(data==null){
                        return;
                    }
                    Bitmap sysCropBitmap = FileHelper.decodeBitmapFromUri(activity, cropOutputUri);

                    if (sysCropBitmap != null) {
                        uploadAvatar(sysCropBitmap);
                    }
                    break;
                // Request 1001 is the Camera activity started by openCamera. The photo path
                // normally comes from the field; the "extra_output_file" extra is read only when
                // the field is null.
                case 1001:
                    if (resultCode == 123) {

                    } else {
                        if (photoOutputPath == null) {
                            photoOutputPath = data.getStringExtra("extra_output_file");
                        }

                        File oldFile = new File(photoOutputPath);
                        if (Build.VERSION.SDK_INT >= 24) {
                            startCrop(FileProvider.getUriForFile(getActivity(), "hk.calberio.kdg.fileprovider", oldFile));//通过FileProvider创建一个content类型的Uri
                        } else {
                            startCrop(Uri.fromFile(oldFile));
                        }
                    }
                    break;
                // Forwards whatever cropOutputUri was last set, with groupId, to
                // ImageDealActivity.
                case 1004:
                    Intent intent = new Intent(activity, ImageDealActivity.class);
                    intent.putExtra("bitmapPath", cropOutputUri.toString());
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);

                    break;
                // Request 1005 is the scanner started by the camera button. Its "result" string
                // becomes the group id passed to openCamera.
                case 1005:
                    openCamera(data.getExtras().getString("result"));
                    break;
                // Crops the first path in the shared ImageUtils.selectedPaths with the system
                // cropper, using the same API-24 uri rule as the camera branch.
                case 10016:
                    File oldFile1 = new File(ImageUtils.selectedPaths.get(0));
                    if (Build.VERSION.SDK_INT >= 24) {
                        startSystemCrop(FileProvider.getUriForFile(getActivity(), "hk.calberio.kdg.fileprovider", oldFile1));//通过FileProvider创建一个content类型的Uri
                    } else {

                        try {
                            startSystemCrop(Uri.fromFile(oldFile1));
                        } catch (Exception e) {
                            ;
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, Base64-encodes the bytes and then URL-encodes
     * the text. The upload is named with the current time in milliseconds plus ".jpg". Any
     * exception while building or starting the request closes the loading dialog opened just
     * before.
     */
    private void uploadAvatar(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        Date date = new Date();
        long name = date.getTime();

        try {
            activity.showDialog(BaseActivity.DIALOG_LOADING);
            String encodedImage = AndroidUtils.urlEncode(Base64.encodeToString(b, Base64.DEFAULT));
            TaskParams.getInstance(activity).executeTask(TaskParams.buildUploadFileParams(encodedImage, "" + name + ".jpg"), this);

        } catch (Exception ex) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }
    }

    private boolean hasReminders() {
        if (TaskParams.getInstance(activity).hasIm())
            return true;

        JSONObject remind = TaskParams.getInstance(activity).getTempData();
        if (remind.optInt("diaryRemindNum") > 0 || remind.optInt("noticeRemindNum") > 0 || remind.optInt("messageRemindNum") > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setup order matters: the student popup is built before the header because the header's
     * selector leads to a result that shows it. The pager adapter is attached last, once the
     * calendar can report its day count and selected position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weekNames = getResources().getStringArray(R.array.weeks);


        if (TaskParams.getInstance(activity).getUserType() == 3) {
            setupStudentPopup();
        }

        // Avater and Name and School
        refreshUserHeader();

        // Title
        if (pageMode == TAB_THIRD) {
            TextView titleTxView = (TextView) rootView.findViewById(R.id.textView_title);
            titleTxView.setText(getString(R.string.page_title_1));
            // The camera button opens the scanner with request 1005, which is the first step of
            // the photo chain handled in onActivityResult.
            rootView.findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(activity, MipcaActivityCapture.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1005);
                }
            });
            // With showBack set, the avatar is replaced by a back button that finishes the host
            // activity.
            if (showBack) {
                rootView.findViewById(R.id.imageView_avatar).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
        } else {
            rootView.findViewById(R.id.btn_notification).setVisibility(View.VISIBLE);

            // Outside TAB_THIRD the "Agenda" tips popup is posted 1000 ms later, after the screen
            // has been laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TipsDetailPopUpActivity.show(activity, "Agenda");
                }
            }, 1000);
        }

        // Btn
        rootView.findViewById(R.id.btn_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasReminders()) {
                    showNotificationPopup(rootView.findViewById(R.id.top_navbar));
                }
            }
        });

        // && binds tighter than ||, so this reads as (TAB_FIRST and user type 3) or (TAB_SECOND
        // and user type 1).
        if (pageMode == TAB_FIRST && TaskParams.getInstance(activity).getUserType() == 3
                || pageMode == TAB_SECOND && TaskParams.getInstance(activity).getUserType() == 1) {
            refreshUserHeader();
        }

        // Page
        pagerAdapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                String dayItem = calendar.getDateById(position);
                AgendaFragment2 frag = new AgendaFragment2(AgendaFragment.this, pageMode, dayItem);
                pageFragments.put(position, frag);
                return frag;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
                pageFragments.remove(position);
            }

            @Override
            public int getCount() {
                return calendar.getDayCount();
            }

        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(calendar.getSelectPosition());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared photo-album state so a later screen starts with no selection.
        clearPhotoAlbum();
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        EventType eventType = (EventType) eventMessage.type;
        switch (eventType) {
            // After an avatar or user update the header is redrawn, the student list is rebuilt
            // for user type 3, and the agenda is reloaded.
            case Event_Update_Avater:
                refreshUserHeader();
                if (TaskParams.getInstance(activity).getUserType() == 3) {
                    setupStudentPopup();
                }
                loadAgenda();
                break;
            case Event_MsgRead:
                // Update Date
                String currentDate = calendar.getTodayDate();
                int year = Integer.parseInt(currentDate.split("-")[0]);
                int month = Integer.parseInt(currentDate.split("-")[1]);
                int day = Integer.parseInt(currentDate.split("-")[2]);
                if (calendar != null) {
                    if (year != calendar.year || day != calendar.day || month != calendar.month) {
                        calendar.updateDate(year, month, day);
                    }
                }
                rootView.findViewById(R.id.btn_notification).setBackgroundResource(hasAnyReminder() ? R.drawable.icon_notification : R.drawable.icon_notification_off);
                break;

        }
    }

    /**
     * Calendar cells are redrawn on every resume. Only TAB_FIRST and TAB_SECOND send the
     * enter_agenda tracking event.
     */
    @Override
    public void onResume() {
        super.onResume();
        calendar.refreshSelectedAdapter();
        if (pageMode == TAB_SECOND || pageMode == TAB_FIRST) {
            ((BaseActivity) activity).trackEvent("", "", "enter_agenda", "");
        }
    }


    public ViewPager getViewPager() {
        return viewPager;
    }


    public boolean hasAnyReminder() {
        JSONObject remind = TaskParams.getInstance(activity).getTempData();
        return remind.optInt("diaryRemindNum") > 0 || remind.optInt("noticeRemindNum") > 0
                || remind.optInt("messageRemindNum") > 0 || remind.optInt("imMsgRemindNum") > 0;
    }

    public void showNotificationPopup(View anchor) {
        AgendaFragment2 frag = (AgendaFragment2) pageFragments.get(viewPager.getCurrentItem());
        if (frag != null) {
            frag.showTodoPopup(anchor);
        }
    }


    /**
     * Reloads only the visible day's page; other cached pages keep their data until they are
     * refreshed or recreated.
     */
    public void refreshCurrentPage() {
        if (pageFragments != null && pageFragments.size() > 0) {
            AgendaFragment2 frag = (AgendaFragment2) pageFragments.get(viewPager.getCurrentItem());
            if (frag != null) {
                frag.refresh();
            }
        }
    }

    /**
     * Only in TAB_THIRD: when the first student's purviews.homework is "2", the pager is hidden
     * and the no-homework tip shown. refreshUserHeader undoes this at its start, so the check has
     * to run after it.
     */
    public void hideHomeworkIfDisabled() {

        if (pageMode != TAB_THIRD) return;
        JSONArray students = TaskParams.getInstance(activity).getInfo().optJSONArray("students");
        if (students != null && students.length() > 0) {
            JSONObject student = students.optJSONObject(0);
            JSONObject purviews = student != null ? student.optJSONObject("purviews") : null;
            if (purviews != null && purviews.optString("homework").equals("2")) {
                viewPager.setVisibility(View.GONE);
                rootView.findViewById(R.id.nohomeword_tips).setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Empties the static ImageUtils lists and replaces each with a new list, so code still holding
     * an old list reference sees it empty. It then resets the app's restart flag and badge count,
     * the rotation (0), the selection limit (9) and the file cache.
     */
    private void clearPhotoAlbum() {
        if (ImageUtils.selectedPaths.size() != 0) {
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

        ((CalberioApp) activity.getApplication()).pendingRestart = false;
        ((CalberioApp) activity.getApplication()).badgeCount = 0;

        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    /**
     * 打开摄相界面
     */
    public void openCamera(String groupId) {
        // groupId is stored even when it is null, but the camera starts only for a non-null id.
        // photoOutputPath is set before the launch so the 1001 branch can find the captured file.
        this.groupId = groupId;

        if (groupId != null) {
            photoOutputPath = FileHelper.getHomeworkFile(activity).getAbsolutePath();
            Intent intent = new Intent(activity, Camera.class);
            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
            intent.putExtra("extra_output_file", photoOutputPath);
            intent.putExtra("showAlbum", true);
            startActivityForResult(intent, 1001);
        }
    }

}

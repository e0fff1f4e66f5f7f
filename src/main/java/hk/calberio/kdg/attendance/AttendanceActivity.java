/*
 * Runs one screen in two modes, chosen in onCreate by the "activityType" extra: taking roll call
 * for a class or group, or browsing a student's attendance record. In roll-call mode the students
 * come from a TaskType_AtteDetails or TaskType_Groups_AtteList request, the search box filters
 * them, and results go out through requestSave, while saveBatch queues single saves made during a
 * running save. In record mode each tab gets its own FullListView holding a web header or a list
 * of leaves, memos or parents, and the tab's JSON is kept in tabData under the same index. Each
 * request carries a "tag_" that comes back unchanged to onTaskSuccess, which updates state
 * according to the task type. Memo photos live in static ImageUtils lists: processPhotos decodes
 * them on a worker thread, and they are uploaded one at a time before the memo is saved.
 */
package hk.calberio.kdg.attendance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.message.AddNewMessageActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.TipsDialog;
import hk.calberio.kdg.widget.dialog.AtteDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network replies arrive through the onTaskSuccess override, because each request passes this
 * activity to UserSession.executeTask as its callback. Fields are shared between the two modes, so
 * several of them (tabListViews, studentAdapter, allStudents) stay null in the mode that does not
 * build them.
 */
public class AttendanceActivity extends BaseActivity {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_EDITING = 1;
    public static final int STATE_SELECTED = 2;
    /**
     * Absolute path of the file the camera is told to write. onActivityResult appends it to
     * ImageUtils.selectedPaths for request 1001, and processPhotos compares each path against it
     * to choose the decodeScaled variant for camera shots.
     */
    String tempPhotoPath;
    FullListView studentList;
    BaseAdapter studentAdapter;

    /**
     * Parallel lists indexed by tab position, built together in setupRecordLayout: slot i of
     * tabAdapters, tabData and tabListViews all belong to tab i. Each tabData slot starts as null,
     * and the adapters read their rows from tabData.get(kTag).
     */
    ArrayList<BaseAdapter> tabAdapters;
    ArrayList<JSONArray> tabData;
    ArrayList<FullListView> tabListViews;

    /**
     * Built on the first success banner and reused afterwards, so its listener stays bound to the
     * view it was first created with.
     */
    TranslateAnimation successAnimation;
    /**
     * activityType 1 is the record view and 2 is roll call. childType 1 selects the per-class
     * details request and edit-permission handling. hasEditPermission comes from the "has_edit"
     * field of the details reply.
     */
    int activityType;
    int childType;
    boolean hasEditPermission;
    /**
     * When the search text is blank, filterStudents returns allStudents itself, so both fields can
     * point to the same JSONArray, and a put on a row through one is seen through the other.
     */
    JSONArray allStudents;//数据源
    JSONArray filteredStudents;//过滤数据源
    int defaultView = 4;//每行显示的学生数
    /**
     * Found lazily in refreshPhotoStrip, because the comment layout only exists after
     * setContentView.
     */
    LinearLayout photoList;//图片显示列表
    TabBarView tabBar;
    String[] tabNames;
    /**
     * Holds the per-status counts under the keys read in getStatText. It is replaced by details,
     * group-list and save replies.
     */
    JSONObject statNums;//班级 统计数量
    /**
     * Last status tab (1 or above) the user clicked. setupTabBar returns to it when tab 0 is
     * tapped.
     */
    int selectedTab;
    int userType;
    int mState = 2;

    /**
     * Upload loop state: uploadedNames collects the server file names and uploadIndex points at
     * the thumbnail now being sent. Both are reset in startUploadPhotos.
     */
    ArrayList<String> uploadedNames = null;
    int uploadIndex = 0;

    /**
     * Each entry is either an ArrayList holding [Bitmap, path], added by processPhotos, or a
     * String, which refreshPhotoStrip shows through ImageLoaderHelper. removePhoto relies on that
     * two-element layout.
     */
    ArrayList<Object> selectedImages = null;//选择过的图片数据
    /**
     * Save requests that arrived while a TaskType_AtteSave from this activity was still running.
     * Each map carries an "item" tag and an "array" of rows, and saveBatch merges them into one
     * request later.
     */
    ArrayList<HashMap<String, Object>> pendingSaves = new ArrayList<>();
    /**
     * One-shot switch for the automatic "attend all" prompt. maybeShowAttendAllDialog clears it,
     * and only the first-use tip callbacks in onCreate set it again.
     */
    boolean autoShowAttendAll = true;

    /**
     * While true, the automatic prompt is held back so it cannot open on top of the first-use tip
     * dialog.
     */
    boolean tipsBlocking = false;
    //写评语
    private void submitComment(int tag) {

        //有待上传的照片时先逐张上传
        if(ImageUtils.encodedThumbs.size()>0){
            // With thumbnails still pending, no comment is sent yet. startUploadPhotos sends them
            // one by one, and the TaskType_Uploadfile branch of onTaskSuccess calls this method
            // again after clearing encodedThumbs, so the second pass skips this branch and
            // submits.
            showLoadingDialog(DIALOG_LOADING_FINISH);
            startUploadPhotos();
            return;

        }
        // The text may be empty here: onClick lets an empty comment through only when photos are
        // attached.
        String comment = ((EditText) findViewById(R.id.comment_editText)).getText().toString().trim();

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_user_id", getIntent().getStringExtra("userid"));
        params.put("params_comment", comment);
        // The tab position goes back as the tag, so the TaskType_AtteSaveMemo reply knows which
        // tabData slot receives the new memo.
        params.put("tag_", tag);
        // Uploaded names are joined with a trailing comma, for example ["a.jpg","b.jpg"] becomes
        // "a.jpg,b.jpg,". The list is cleared so the next comment does not resend them.
        if (uploadedNames != null && uploadedNames.size() > 0) {
            String imgs = "";
            for (String str : uploadedNames) {
                imgs = imgs + str + ",";
            }
            params.put("params_imgs", imgs);
            uploadedNames.clear();
        }
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSaveMemo);
        UserSession.getInstance(this).executeTask(params, this);
    }

    //点操删除图片
    private void removePhoto(int position) {
        // The list is created when null, so removal always works on a list object, even after
        // clearPhotoState has dropped it.
        if (selectedImages == null) {
            selectedImages = new ArrayList<>();
        }
        // A [Bitmap, path] entry also has its bitmap and path removed from the static ImageUtils
        // lists, which keeps them aligned with selectedImages.
        Object image = selectedImages.get(position);
        if (image instanceof ArrayList) {
            ImageUtils.bitmaps.remove(((ArrayList) image).get(0));
            ImageUtils.selectedPaths.remove(((ArrayList) image).get(1));
        }
        selectedImages.remove(image);
        // encodedThumbs is trimmed at the same position, which assumes its order matches
        // selectedImages. Any exception from that removal is swallowed.
        try{
            if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0) {
                ImageUtils.encodedThumbs.remove(position);
            }
        }catch (Exception e){
        }



        // lastRotation is the index of the next path processPhotos will decode. Setting it to the
        // current path count marks every remaining path as already handled after the list has
        // shrunk.
        ImageUtils.lastRotation = ImageUtils.selectedPaths.size();
        refreshPhotoStrip();
    }

    /**
     * Rebuilds the thumbnail row from scratch on each call. Each selected image becomes a
     * removable, tappable cell, and a trailing "add" cell is appended while the count is below
     * ImageUtils.maxSelection.
     */
    private void refreshPhotoStrip() {

        if (photoList == null) {
            photoList = (LinearLayout) findViewById(R.id.horizontalListView);
        }

        if (selectedImages == null) {
            selectedImages = new ArrayList<>();
        }

        photoList.removeAllViews();

        // Display.getWidth is the screen width in pixels. It sets the cell size so that four
        // square cells fit in one row.
        int width = this.getWindowManager().getDefaultDisplay().getWidth();

        // 50 dp is taken off for side space and margins before dividing by four. For example, a
        // 1080 px screen at density 3 gives (1080 − 150) / 4 = 232 px cells.
        int itemWidth = (width - DensityUtils.dp2px(this, 50)) / 4;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        params.topMargin = DensityUtils.dp2px(this, 8);
        params.bottomMargin = DensityUtils.dp2px(this, 8);
        params.rightMargin = DensityUtils.dp2px(this, 5);
        // Whether the row shows depends on encodedThumbs, not on selectedImages: with no encoded
        // thumbnails the row is hidden even while cells exist.
        if (ImageUtils.encodedThumbs.size() > 0 ) {
            photoList.setVisibility(View.VISIBLE);
        } else {
            photoList.setVisibility(View.GONE);
        }

        System.out.println("size===restore>"+ImageUtils.encodedThumbs+"__"+selectedImages.size());
        // With maxSelection 6 and three images, loopSize is 4 and the last cell is the add button.
        // With six images, loopSize is 6 and no add cell appears.
        int loopSize = selectedImages.size();
        boolean needAdd = true;
        if (selectedImages.size() >= ImageUtils.maxSelection) {
            loopSize = selectedImages.size();
            needAdd = false;
        } else {
            loopSize = selectedImages.size() + 1;
        }

        for (int i = 0; i < loopSize; i++) {
            View itemView;
            // The last slot is the add cell only while below the limit. Tapping it reopens the
            // picture dialog.
            if (needAdd && i == loopSize - 1) { //最后一个
                itemView = LayoutInflater.from(this).inflate(R.layout.addnew_picadd_view, null);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPictureDialog();
                    }
                });

            } else {

                itemView = LayoutInflater.from(this).inflate(R.layout.photoalbum_cell, null);

                // A Bitmap entry is set directly, and a String entry is loaded by
                // ImageLoaderHelper with type 0.
                if (selectedImages.get(i) instanceof ArrayList) {
                    ((ImageView)itemView.findViewById(R.id.imageView)).setImageBitmap((Bitmap) ((ArrayList)selectedImages.get(i)).get(0));
                } else if (selectedImages.get(i) instanceof String) {
                    ImageLoaderHelper.displayByType((String) selectedImages.get(i), (ImageView) itemView.findViewById(R.id.imageView), 0);
                }

                // The index is copied into a final local so each cell's remove and preview
                // listeners keep their own position.
                final int position = i;
                itemView.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removePhoto(position);
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The preview opens at this cell's index over the whole selectedImages
                        // list, so it can page through every selected photo.
                        PhotoViewPopup photoViewPopup= new PhotoViewPopup(AttendanceActivity.this,position);
                        photoViewPopup.setImageList(selectedImages);
                        photoViewPopup.show(view);
                    }
                });

            }
            photoList.addView(itemView, params);
            photoList.postInvalidate();
        }
        // Removes the loading dialog that processPhotos shows through handler message 2.
        removeDialog(DIALOG_LOADING_FINISH);
    }


    /**
     * Reuses the tab's empty view to show the feature-unavailable text with its icon hidden.
     * requestLeaves calls it when the user lacks the leaveFuntion purview.
     */
    private void showLeaveDisabledView(int tag) {
        FullListView currentListView = tabListViews.get(tag);
        //设置空view
        currentListView.setNoneViewVisibility(View.VISIBLE);
        ViewGroup emptyView =  (ViewGroup)(currentListView.getNoneView());
        emptyView.findViewById(R.id.image_none).setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        TextView noneTextView = (TextView) emptyView.findViewById(R.id.text_none);
        noneTextView.setText(getString(R.string.function_use_attendance));
    }


    /**
     * Created once and kept. clearPhotoState runs only at that first creation, so reopening the
     * dialog later keeps photos already picked.
     */
    PictureDialog pictureDialog;
    private void showPictureDialog() {
        if (pictureDialog == null) {
            clearPhotoState();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int id) {
                    // Each choice sets the photo limit to 6, while clearPhotoState resets it to 9,
                    // so the limit refreshPhotoStrip checks depends on which ran last.
                    ImageUtils.maxSelection = 6;
                    switch (id) {
                        case R.id.dialog_item1:
                            // The camera activity writes to this file. onActivityResult for 1001
                            // then adds tempPhotoPath to ImageUtils.selectedPaths before decoding.
                            File file = FileHelper.createCameraImageFile(AttendanceActivity.this);
                            tempPhotoPath = file.getAbsolutePath();
                            Intent t = new Intent(AttendanceActivity.this, Camera.class);
                            t.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            t.putExtra("extra_output_file", tempPhotoPath);
                            startActivityForResult(t, 1001);
                            break;
                        case R.id.dialog_item2:
                            Intent intent = new Intent(AttendanceActivity.this, PhotoAlbumActivity.class);
                            // For request 1002, onActivityResult only calls processPhotos, which
                            // decodes whatever is in ImageUtils.selectedPaths from lastRotation
                            // onwards.
                            startActivityForResult(intent, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * 一键点名
     */
    private void confirmAttendAll(boolean uiValue,final boolean isPositive) {
        // Works in two stages. If uiValue is true and a row already has a result, an AtteDialog
        // first asks how to treat existing results, and its answer re-enters with uiValue false.
        // Otherwise a confirm dialog builds and sends the batch. Nothing happens when no rows are
        // shown.
        if (filteredStudents == null || filteredStudents.length() == 0) {
            return;
        }
        //出勤，缺勤一键点名
        if (hasAnyResult() && uiValue) {
            // Outside a Chinese locale the tab name is lowercased before being put into the
            // message.
            String strMsg = UserSession.isChineseLocale(AttendanceActivity.this) ? String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()]) : String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()].toLowerCase());
            AtteDialog dialog = new AtteDialog(AttendanceActivity.this, R.layout.dialog_atte, strMsg);
            dialog.setConfirmListener(new AtteDialog.OnConfirmListener() {
                @Override
                public void onConfirm(boolean isPositive) {
                    confirmAttendAll(false,isPositive);
                }
            });
            dialog.show();

        } else {
            CustomerMsgDialog msgDialog = new CustomerMsgDialog(this, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.atte_change_status));
            msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                @Override
                public void onClick() {
                    JSONArray arr = new JSONArray();
                    JSONArray currentArr = new JSONArray();
                    for (int i = 0; i < filteredStudents.length(); i++) {
                        JSONObject student = filteredStudents.optJSONObject(i);
                        //是否保存状态
                        boolean isSaveState =  isPositive && student != null && !student.optString("result").equalsIgnoreCase("") && !student.optString("result").equalsIgnoreCase("0") ? true:false;
                        if (student != null) {
                            String result = "11";
                            // Tabs 1 to 4 map to codes "11" to "14", and tab 0 or any other
                            // position falls back to "11". For example, with tab 3 selected an
                            // unmarked row is sent as "13".
                            switch (tabBar.getCurrentPosition()) {
                                case 1:
                                    result = "11";
                                    break;
                                case 2:
                                    result = "12";
                                    break;
                                case 3:
                                    result = "13";
                                    break;
                                case 4:
                                    result = "14";
                                    break;
                            }
                            // object carries only id and result and forms the request payload.
                            // copyObj is a full copy of the row with the new result and goes into
                            // the tag, so onTaskSuccess can replace allStudents with whole rows.
                            JSONObject object = new JSONObject();

                            try {
                                object.put("id", student.optString("id"));
                                if(isSaveState) {
                                    object.put("result", student.optString("result"));
                                }else{
                                    object.put("result",result);
                                }

                                JSONObject copyObj = new JSONObject(student.toString());
                                copyObj.put("result",object.optString("result"));
                                copyObj.put("id",student.optString("id"));
                                currentArr.put(copyObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arr.put(object);
                        }


                    }
                    // currentArr, the full row copies, is the tag and arr is what is posted. A
                    // JSONArray tag sends the reply to the array branch of TaskType_AtteSave.
                    requestSave(true, currentArr, arr);

                }
            });
            msgDialog.showCentered();
        }
    }
    /**
     * 保存点名数据，正在提交时先排队
     */
    void saveBatch(HashMap<String, Object> obj) {
        // Looks for a running TaskType_AtteSave from this activity; the key is the task type's
        // string followed by this activity's hashCode. While one is running, the new save is only
        // queued.
        if (UserSession.getInstance(this).getRunningTasks().containsKey("" + ApiTask.TaskType.TaskType_AtteSave + hashCode())) {
            pendingSaves.add(obj);
            return;
        } else {
            // With queued saves, the rows of every "array" are joined into copyArr and every
            // "item" into arr, and the queue is cleared. obj itself is not added here; the callers
            // in this document pass pendingSaves.get(0), which is already in the queue.
            if (pendingSaves.size() > 0) {
                JSONArray arr = new JSONArray();
                JSONArray copyArr = new JSONArray();
                for (int k = 0; k < pendingSaves.size(); k++) {
                    HashMap<String, Object> pendingSave = pendingSaves.get(k);
                    JSONArray itemArr = (JSONArray) pendingSave.get("array");
                    for(int j = 0;j<itemArr.length();j++){
                        JSONObject object = itemArr.optJSONObject(j);
                        copyArr.put(object);
                    }
                    arr.put(pendingSave.get("item"));
                }
                pendingSaves.clear();
                // The argument order is swapped compared with the single case: the merged items
                // become the tag and the merged arrays the payload. No loading dialog is shown for
                // queued saves.
                requestSave(false, arr, copyArr);
            } else {
                // A single save sends its "array" and uses its "item" as the tag. When that item
                // is a JSONObject, onTaskSuccess updates just the one matching row.
                requestSave(false, obj.get("item"), (JSONArray) obj.get("array"));

            }

        }

    }

    /**
     * 上传图片
     */
    private void uploadFile(String filepath) {
        // The upload name is the current time in milliseconds plus ".jpg". The tag is a TaskType
        // rather than an Integer, so onTaskSuccess leaves checkTag at 0 for it.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost", true);
        params.put("params_file", filepath);
        params.put("tag_", ApiTask.TaskType.TaskType_Uploadfile);
        params.put("params_fileName", new Date().getTime() + ".jpg");
        UserSession.getInstance(this).executeTask(params, this);
    }


    /**
     * Does nothing until a reply has supplied statNums. Otherwise it rewrites every tab's count
     * text from getStatText.
     */
    private void updateStatCounts() {
        if (statNums == null) {
            return;
        }
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            ((TextView) tabBar.getChildAt(i).findViewById(R.id.text_num)).setText(getStatText(i));
        }
    }

    /**
     * Rebuilds a web tab's URL on pull to refresh. For userType 1 the student id comes from the
     * "userid" extra. Other user types use their own id and reload only tab 0.
     */
    private void loadTabUrl(int position, WebView webView) {
        String url = "";
        if (userType == 1) {

            if (position == 0) {
                String userId = getIntent().getStringExtra("userid");
                url = AppConfig.attendanceStudentDetailUrl + "?";
                url += "token=" + UserSession.getInstance(AttendanceActivity.this).getToken() + "&stu_user_id=" + userId;

            } else if (position == 1) {
                String userId = getIntent().getStringExtra("userid");
                url = AppConfig.profileAccountUrl + "?stu_user_id=" + userId + "&Accept-Language="+UserSession.getInstance(activityContext).getLocaleTag();

            }
        } else {
            if (position == 0) {
                String userId = UserSession.getInstance(AttendanceActivity.this).getUserId();
                url = AppConfig.attendanceStudentDetailUrl + "?";
                url += "token=" + UserSession.getInstance(AttendanceActivity.this).getToken() + "&stu_user_id=" + userId;

            }
        }


        webView.loadUrl(url);
    }
    //上传照片
    private void startUploadPhotos(){
        // Resets the upload loop and sends the first thumbnail. submitComment calls it only when
        // encodedThumbs is non-empty, so index 0 exists.
        if (uploadedNames == null) {
            uploadedNames = new ArrayList<String>();
        }

        uploadedNames.clear();
        uploadIndex = 0;
        uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));

    }

    //过滤学生
    private JSONArray filterStudents(String search) {
        // Returns null when nothing is loaded, and returns the allStudents object itself for blank
        // text. Otherwise it builds a new array holding the name matches, followed by the
        // class-number matches not already included.
        if (allStudents == null || allStudents.length() == 0) {
            return null;
        }

        // Both sides are lowercased, so matching ignores case.
        String searchLower = search.toLowerCase();
        if(searchLower.trim().equalsIgnoreCase("")) {
            return allStudents;
        }
        JSONArray filteredArray = new JSONArray();
        ArrayList<String> filterUserIds = new ArrayList<String>();
        // With search "a", a student named "Anna" in class "3B" is added in this first pass. "Tom"
        // in class "2A" is added after all name matches, and the id list stops anyone appearing
        // twice.
        for (int k = 0; k < allStudents.length(); k++) {
            JSONObject student = allStudents.optJSONObject(k);
            if (student != null && student.optString("name").toLowerCase().contains(searchLower)) {
                filteredArray.put(student);
                filterUserIds.add(student.optString("id"));
            }
        }
        for (int k = 0; k < allStudents.length(); k++) {
            JSONObject student = allStudents.optJSONObject(k);
            if (student != null &&student.optString("classno").toLowerCase().contains(searchLower) && !filterUserIds.contains(student.optString("id"))) {
                filteredArray.put(student);
                filterUserIds.add(student.optString("id"));
            }
        }
        return filteredArray;
    }

    /**
     * Offers "attend all" once after loading, and only when edits are allowed, no first-use tip is
     * pending and no student has a result yet.
     */
    private void maybeShowAttendAllDialog() {
        if (isEditLocked()) {
            return;
        }
        if (tipsBlocking) {
            return;
        }
        if (!autoShowAttendAll) {
            return;
        }

        // The switch is cleared before the result check, so later refreshes do not prompt again
        // even when this call returns without showing anything.
        autoShowAttendAll = false;
        boolean showAttendAll = true;
        if (allStudents != null && allStudents.length() > 0) {
            for (int k = 0; k < allStudents.length(); k++) {
                JSONObject student = allStudents.optJSONObject(k);
                // optInt reads "" or a missing result as 0, while a code such as "11" reads as 11
                // and stops the prompt.
                if (student != null && student.optInt("result") != 0) {
                    showAttendAll = false;
                    break;
                }
            }
        }

        if (!showAttendAll) {
            return;
        }

        String strMsg = UserSession.isChineseLocale(AttendanceActivity.this) ? String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()]) : String.format(getString(R.string.atte_attend_all), tabNames[tabBar.getCurrentPosition()].toLowerCase());
        AtteDialog dialog = new AtteDialog(AttendanceActivity.this, R.layout.dialog_atte, strMsg);
        dialog.setConfirmListener(new AtteDialog.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isPositive) {
                confirmAttendAll(false,isPositive);
            }
        });

        try {
            // The reply can arrive after the user has left, so the dialog is shown only while the
            // activity is not finishing, and any show failure is logged.
            if (!isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the static photo state shared through ImageUtils: bitmaps are recycled and the lists
     * replaced, lastRotation goes back to 0 and the limit to 9. It also clears two
     * application-level flags and the FileUtils cache. It runs on first picture-dialog creation,
     * after a saved memo, and in onDestroy.
     */
    private void clearPhotoState() {
        selectedImages = null;
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }

        if (ImageUtils.bitmaps.size() != 0) {
            for (Bitmap item : ImageUtils.bitmaps) {
                item.recycle();
            }
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
            System.gc();
        }

        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }
    /**
     * Tab index 0 is the total, 1 attend, 2 late, 3 absence and 4 early. Any other index gives "",
     * and a missing statNums gives "0".
     */
    private String getStatText(int index) {
        if (statNums == null) {
            return "0";
        }
        switch (index) {
            case 0:
                return "" + statNums.optString("totel");
            case 1:
                return "" + statNums.optString("attend");
            case 2:
                return "" + statNums.optString("late");
            case 3:
                return "" + statNums.optString("absence");
            case 4:
                return "" + statNums.optString("early");
        }
        return "";

    }

    /**
     * Must be called for positions 0, 1, 2… in order, because each case appends to tabAdapters and
     * the method then reads tabAdapters.get(position). Web tabs carry a WebView header; list tabs
     * carry an empty view and an adapter reading tabData.
     */
    private FullListView createTabView(final int position) {
        final FullListView listView = new FullListView(this);
        WebView webView = null;
        View emptyView = View.inflate(this, R.layout.none_data, null);
        ((ImageView) emptyView.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
        ((TextView) emptyView.findViewById(R.id.text_none)).setText(getString(R.string.att_no_record));

        // For userType 1 the tabs are 0 attendance web page, 1 profile web page, 2 teacher memos
        // and 3 parents. Other users get 0 web page, 1 leaves and 2 memos.
        if (userType == 1) {

            View web = null;
            switch (position) {
                case 0:
                    web = createWebHeader(listView, AppConfig.attendanceStudentDetailUrl + "?" + "token=" + UserSession.getInstance(AttendanceActivity.this).getToken() + "&stu_user_id=" + getIntent().getStringExtra("userid")+"&Accept-Language="+UserSession.getInstance(AttendanceActivity.this).getLocaleTag());
                    tabAdapters.add(new BaseListAdapter());
                    listView.addHeader(web);
                    break;
                case 1:
                    String url = AppConfig.profileAccountUrl + "?stu_user_id=" + getIntent().getStringExtra("userid") + "&Accept-Language="+UserSession.getInstance(activityContext).getLocaleTag();
                    web = createWebHeader(listView,url);
                    // The profile page's WebView wraps its content instead of filling the tab.
                    web.findViewById(R.id.webview_view).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    listView.addHeader(web);
                    tabAdapters.add(new BaseListAdapter());
                    break;
                case 2:
                    listView.setNoneView(emptyView);
                    tabAdapters.add(new TeacherMemoAdapter(this, position));
                    break;

                case 3:
                    listView.setNoneView(emptyView);
                    tabAdapters.add(new RelationListAdapter(this, position));
                    break;
            }

            listView.setAdapter(tabAdapters.get(position));
            // webView stays null for list tabs. The refresh listener only uses it for the web
            // positions.
            webView = web != null ? (WebView)web.findViewById(R.id.webview_view):null;
        } else {
            View web = null;
            switch (position) {
                case 0:
                    String userId = UserSession.getInstance(AttendanceActivity.this).getUserId();
                    web = createWebHeader(listView, AppConfig.attendanceStudentDetailUrl + "?" + "token=" + UserSession.getInstance(AttendanceActivity.this).getToken() + "&stu_user_id=" + userId);
                    listView.addHeader(web);
                    tabAdapters.add(new BaseListAdapter());
                    break;
                case 1:
                    listView.setNoneView(emptyView);
                    tabAdapters.add(new LeaveListAdapter(this, position));
                    break;
                case 2:
                    listView.setNoneView(emptyView);
                    tabAdapters.add(new TeacherMemoAdapter(this, position));
                    break;
            }
            listView.setAdapter(tabAdapters.get(position));
            webView = web != null ? (WebView)web.findViewById(R.id.webview_view):null;
        }
        // 内部类的引用必须声明为final
        final WebView finalWebView = webView;
        // Pull to refresh on web tabs reloads the URL, and on list tabs re-requests the data. The
        // adapter is then reset so the list binds to the current tabData slot.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                if (userType == 1) {
                    switch (position) {
                        case 0:
                        case 1:
                            loadTabUrl(position, finalWebView);
                            break;
                        case 2:
                            requestMemos(position);
                            break;

                        case 3:
                            requestParents(position);
                            break;
                    }
                    listView.setAdapter(tabAdapters.get(position));
                } else {
                    String userId;
                    switch (position) {
                        case 0:
                            loadTabUrl(position, finalWebView);
                            // On the web tab the empty view is hidden, because the page shows its
                            // own content.
                            listView.setNoneViewVisibility(View.GONE);
                            break;
                        case 1:
                            userId = UserSession.getInstance(AttendanceActivity.this).getUserId();
                            requestLeaves(position, userId);

                            break;
                        case 2:
                            requestMemos(position);
                            break;

                    }
                    listView.setAdapter(tabAdapters.get(position));
                }
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        return listView;
    }

    /**
     * 创建web加载头部view界面
     */
    private View createWebHeader(final FullListView listView,String url) {
        // Hides any empty view the list already has, so it does not cover the page. The page can
        // call the Java bridge under the name "runAndroidJs".
        final View emptyView  = listView.getNoneView();
        if(emptyView!=null){
            emptyView.setVisibility(View.GONE);
        }
        final View web = View.inflate(AttendanceActivity.this, R.layout.listcell_header_atte_webview, null);
        final WebView webView = (WebView) web.findViewById(R.id.webview_view);

        webView.addJavascriptInterface(new WebJsBridge(webView), "runAndroidJs");
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true); // this will enable the Local storage
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // onReceivedSslError only calls super, and the default WebViewClient cancels the load on
        // an SSL error.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                View webEmptyView = emptyView;
                if(webEmptyView!=null){
                    webEmptyView.setVisibility(View.GONE);
                }

                //判断scheme
                Uri uri = Uri.parse(url);
                String scheme = null;
                if(uri!=null){
                    scheme = uri.getScheme();
                }
                if(scheme!=null&&scheme.equalsIgnoreCase("localaccess")){
                    Set<String> set = uri.getQueryParameterNames();
                    if(set !=null){
                        String type = uri.getQueryParameter("type");
                        if(type!=null && type.equalsIgnoreCase("openDiary")){
                            Intent intent = new Intent(activityContext,DiaryDetailActivity.class);
                            intent.putExtra("id",uri.getQueryParameter("id"));
                            startActivity(intent);
                            return true;
                        }

                    }

                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the list's refresh state once the page has loaded, so the pull indicator
                // stops.
                listView.resetState();


                // Calls the page's is_Norecords function. WebJsBridge.runJs is the method the page
                // can call back to resize this view.
                webView.loadUrl("javascript:is_Norecords()");

                if(emptyView!=null){
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url);
        return web;
    }

    /**
     * 判断是否有选择的结果（出勤与缺勤）
     */
    private boolean hasAnyResult() {
        // True as soon as any shown row has a result other than "" or "0". Callers check
        // filteredStudents for null first.
        boolean res = false;
        for (int k = 0; k < filteredStudents.length(); k++) {
            JSONObject student = filteredStudents.optJSONObject(k);
            if (student != null && !student.optString("result").equalsIgnoreCase("") && !student.optString("result").equalsIgnoreCase("0")) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Sets up the roll-call status tabs: tab 0 shows the total, and tabs 1 to 4 show the
     * per-status counts, each with its own colour.
     */
    private void setupTabBar() {
        tabNames = getResources().getStringArray(R.array.attendance_tab_names);
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabNames == null ? 0 : tabNames.length;
            }

            @Override
            public View getView(int position, View convertView) {
                return bindTab(convertView, position, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return bindTab(convertView, position, true);
            }

            private View bindTab(View convertView, int index, boolean selected) {
                View tabView = convertView == null ? View.inflate(AttendanceActivity.this, R.layout.attendance_tab_teacher, null) : convertView;
                ((TextView) tabView.findViewById(R.id.text_tab_name)).setText(tabNames[index]);
                TextView txtNum = (TextView) tabView.findViewById(R.id.text_num);
                tabView.findViewById(R.id.on_view).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                int color = 0;
                if (index == 0) {
                    color = Color.parseColor("#4A90E3");
                    txtNum.setTextColor(color);
                    tabView.findViewById(R.id.on_view).setBackgroundColor(color);
                } else {
                    // Status tab n takes MOOD_COLORS[n − 1], so tab 1 uses the first colour.
                    color = DiaryCellFactory.MOOD_COLORS[index - 1];
                    txtNum.setTextColor(color);
                    tabView.findViewById(R.id.on_view).setBackgroundColor(color);

                }
                txtNum.setText(getStatText(index));

                // The total tab keeps a fixed light-blue background. Status tabs are white when
                // selected and grey otherwise.
                if (index == 0) {
                    tabView.setBackgroundColor(Color.parseColor("#E4F1FF"));
                } else {
                    if (selected) {
                        tabView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    } else {
                        tabView.setBackgroundColor(Color.parseColor("#F7F7F7"));
                    }
                }

                return tabView;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        });
        // Tab 0 cannot stay selected: tapping it deselects it and moves back to the last status
        // tab, or to tab 1 if none was chosen.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position != 0) {
                    selectedTab = position;
                }
                if (position == 0) {
                    tabBar.deselectCurrent();
                    tabBar.selectPosition(selectedTab == 0 ? 1 : selectedTab);
                }
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // In roll-call mode the "all reset" label gets the tab name appended, lowercased,
                // only in a Chinese locale.
                if(activityType == 2){
                    TextView textView = (TextView)(AttendanceActivity.this.findViewById(R.id.text_all_reset));
                    String defaultStirng = getString(R.string.all_reset);
                    boolean isChinese = UserSession.isChineseLocale(AttendanceActivity.this);
                    textView.setText(isChinese?defaultStirng+tabNames[position].toLowerCase():defaultStirng);
                }
            }
        });
        // Tab 1 is selected first, so "attend all" uses code "11" unless the user picks another
        // tab.
        tabBar.selectPosition(1);
    }

    /**
     * Per-class request used when childType is 1. Its tag 0 reaches the TaskType_AtteDetails
     * branch, which also reads edit permission.
     */
    private void requestDetails() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_cid", getIntent().getStringExtra("classId"));
        params.put("params_fid", getIntent().getStringExtra("fid"));
        params.put("params_date", getIntent().getStringExtra("date"));
        params.put("tag_", 0);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteDetails);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * The refresh indicator starts before the request, and the TaskType_AtteMemoList reply resets
     * it. userType 1 reads memos of the student in the "userid" extra; other users read their own.
     */
    private void requestMemos(int tag) {
        tabListViews.get(tag).startRefresh();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tag_", tag);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteMemoList);
        if (userType != 1) {
            params.put("params_user_id", UserSession.getInstance(this).getUserId());
        } else {
            params.put("params_user_id", getIntent().getStringExtra("userid"));
        }
        UserSession.getInstance(this).executeTask(params, this);
    }


    /**
     * 提交点名结果
     */
    private void requestSave(boolean isLoadingShow, Object tag, JSONArray arr) {
        if (isLoadingShow) {
            showLoadingDialog(DIALOG_LOADING);
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_attes", arr.toString());
        params.put("tag_", tag);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSave);
        if(childType != 1){
            params.put("params_groupId", getIntent().getStringExtra("classId"));
        }
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Builds roll-call mode: title from "className", a search box that filters the student grid,
     * the status tab bar and the student list.
     */
    private void setupAttendanceLayout() {
        setContentView(R.layout.layout_attendance);
        View navbarLayout = findViewById(R.id.navbar_top);
        navbarLayout.setBackgroundColor(getResources().getColor(R.color.attandence_theme));

        TextView navbarTitleView = (TextView) findViewById(R.id.navbar_top_title);
        navbarTitleView.setText(getIntent().getStringExtra("className"));
        navbarTitleView.setTextColor(Color.WHITE);
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        final EditText searchText = (EditText) findViewById(R.id.search_text);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The bulk actions work on filteredStudents; they are shown only while the search
                // box is empty.
                if (searchText.getText().toString().length() == 0) {
                    AttendanceActivity.this.findViewById(R.id.text_all_reset).setVisibility(View.VISIBLE);
                    AttendanceActivity.this.findViewById(R.id.text_reset).setVisibility(View.VISIBLE);
                    AttendanceActivity.this.findViewById(R.id.view_v_diver).setVisibility(View.VISIBLE);
                } else {
                    AttendanceActivity.this.findViewById(R.id.text_all_reset).setVisibility(View.INVISIBLE);
                    AttendanceActivity.this.findViewById(R.id.text_reset).setVisibility(View.INVISIBLE);
                    AttendanceActivity.this.findViewById(R.id.view_v_diver).setVisibility(View.INVISIBLE);
                }
                // Refilters on every keystroke and redraws the grid from the new filteredStudents.
                filteredStudents = filterStudents(searchText.getText().toString());
                studentAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    filteredStudents = filterStudents(searchText.getText().toString());
                    studentAdapter.notifyDataSetChanged();
                    AndroidUtils.hideSoftInput(AttendanceActivity.this);
                } else {
                    return false;
                }

                return true;
            }
        });

        findViewById(R.id.btn_search_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                // Clearing the search points filteredStudents straight back at allStudents without
                // filtering.
                filteredStudents = allStudents;
                studentAdapter.notifyDataSetChanged();
            }
        });

        // The tab bar is set up before the list because the list's first refresh leads to
        // updateStatCounts, which reads tabBar.
        setupTabBar();
        setupStudentList();
    }

    private void setupStudentList() {
        studentList = (FullListView) findViewById(R.id.listView);
        studentAdapter = new AttendanceGridAdapter(this);
        studentList.setAdapter(studentAdapter);
        studentList.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // childType is read from the intent again here. 1 loads class details and anything
                // else loads the group list.
                int childType = getIntent().getIntExtra("childType", 0);
                if (childType == 1) {
                    requestDetails();
                } else {
                    requestGroupList();
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        // Starts the first load. The reply goes to onTaskSuccess, which also resets this list's
        // refresh state.
        studentList.startRefresh();
    }

    /**
     * Sets up the record-mode tab bar. Selecting a tab shows only the matching child of
     * contentView, adjusts the bottom buttons for the user type, and loads the tab's data if its
     * tabData slot is still null or empty.
     */
    private void setupRecordTabs(final String[] tabNames) {
        tabBar = (TabBarView) findViewById(R.id.attendance_tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabNames == null ? 0 : tabNames.length;
            }

            @Override
            public View getView(int position, View convertView) {
                return bindTab(convertView, position, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return bindTab(convertView, position, true);
            }

            private View bindTab(View convertView, int index, boolean selected) {
                View tabView = convertView == null ? View.inflate(AttendanceActivity.this, R.layout.item_tab_line, null) : convertView;
                ((TextView) tabView.findViewById(R.id.text_name)).setTextColor(Color.parseColor("#363636"));
                ((TextView) tabView.findViewById(R.id.text_name)).setText(tabNames[index]);

                View lineView = tabView.findViewById(R.id.line);
                lineView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                int margin = DensityUtils.dp2px(AttendanceActivity.this, 10);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)lineView.getLayoutParams();
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                lineView.setLayoutParams(layoutParams);
                return tabView;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                tabListViews.get(position).setNoneViewVisibility(View.GONE);
                // Child order in contentView equals tab order, because setupRecordLayout adds the
                // lists by index.
                ViewGroup layoutView = (LinearLayout) findViewById(R.id.contentView);
                for (int i = 0; i < layoutView.getChildCount(); i++) {
                    layoutView.getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
                }

                View bottomView = AttendanceActivity.this.findViewById(R.id.bottom_view);
                JSONObject user = UserSession.getInstance(AttendanceActivity.this).getCurrentUser();
                JSONObject purviews = user.optJSONObject("purviews");
                if (purviews == null)
                    purviews = new JSONObject();
                // For userType 1 the comment button shows only on tab 2. The message button shows
                // on tab 3 only after parents are loaded; the parents reply sets it too.
                if (userType == 1) {
                    bottomView.findViewById(R.id.btn_comment).setVisibility(View.GONE);
                    bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    JSONArray selectedTabList = tabData.get(position);

                    if (position == 2) {
                        bottomView.findViewById(R.id.btn_comment).setVisibility(View.VISIBLE);
                        if (selectedTabList == null || selectedTabList.length() == 0) {
                            requestMemos(position);
                        }
                    } else if(position == 3){
                        if (selectedTabList == null || selectedTabList.length() == 0) {
                            requestParents(position);
                            bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                        } else {
                            bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);

                        }

                    }
                } else if (userType == 3) {
                    // For userType 3 the leave button shows only on tab 1, and only when the
                    // user's leaveFuntion purview is "1".
                    bottomView.findViewById(R.id.btn_leave).setVisibility(View.GONE);
                    if (position == 1) {
                        bottomView.findViewById(R.id.btn_leave).setVisibility(View.VISIBLE);
                    }

                    if (!purviews.optString("leaveFuntion").equalsIgnoreCase("1")) {
                        bottomView.findViewById(R.id.btn_leave).setVisibility(View.GONE);
                    }
                    JSONArray selectedTabList = tabData.get(position);
                    if (selectedTabList == null || selectedTabList.length() == 0) {
                        if (position == 1) {
                            requestLeaves(position, UserSession.getInstance(AttendanceActivity.this).getUserId());
                        } else if (position == 2) {
                            requestMemos(position);
                        }
                    }

                } else if (userType == 2) {
                    JSONArray selectedTabList = tabData.get(position);
                    if (selectedTabList == null || selectedTabList.length() == 0) {
                        if (position == 1) {
                            requestLeaves(position, UserSession.getInstance(AttendanceActivity.this).getUserId());
                        } else if (position == 2) {
                            requestMemos(position);
                        }
                    }
                }
            }
        });
        // The first tab comes from the "tabIndex" extra, 0 by default. Selecting it fires the
        // listener above and triggers the first load.
        int selectedTap = getIntent().getIntExtra("tabIndex", 0);

        tabBar.selectPosition(selectedTap);
    }

    /**
     * Builds record mode. userType 1 gets a student header from the "studentObj" extra and four
     * tabs; other users get their own record with the last configured tab name dropped.
     */
    private void setupRecordLayout() {
        setContentView(R.layout.layout_attendance_record);
        View navbarLayout = findViewById(R.id.navbar_top);
        navbarLayout.setBackgroundColor(getResources().getColor(R.color.attandence_theme));

        TextView navbarTitleView = (TextView) findViewById(R.id.navbar_top_title);
        navbarTitleView.setTextColor(Color.WHITE);
        navbarTitleView.setText(getString(R.string.attendance_record));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);



        JSONObject student = null;
        if (userType == 1) {
            // If "studentObj" is absent or not valid JSON, student stays null and the header area
            // is not shown.
            try {
                student = new JSONObject(getIntent().getStringExtra("studentObj"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (student != null) {
                navbarTitleView.setText(getString(R.string.student_profile));
                findViewById(R.id.layout_student).setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayByType(student.optString("head_img"), (ImageView) findViewById(R.id.image_avator), 3);
                ((TextView) findViewById(R.id.text_name)).setText(student.optString("name"));
                // "stu_classno" is preferred when the object has it, otherwise "classno" is shown.
                if (student.has("stu_classno")) {
                    ((TextView) findViewById(R.id.text_class)).setText(student.optString("stu_classno"));
                } else {
                    ((TextView) findViewById(R.id.text_class)).setText(student.optString("classno"));
                }


            }
        }
        String[] tabNames = null;
        if (userType == 1) {
            tabNames = getResources().getStringArray(R.array.attendance_student_tab_names);
        } else {
            navbarTitleView.setText(getString(R.string.function_student_attendance));
            tabNames = getResources().getStringArray(R.array.attendance_record_tab_names);
            // Drops the last name: for example, four configured names give three tabs here,
            // matching the three positions createTabView handles for these users.
            String[] names = new String[tabNames.length - 1];
            for (int i = 0; i < tabNames.length - 1; i++) {
                names[i] = tabNames[i];
            }
            tabNames = names;
        }
        tabAdapters = new ArrayList<>();
        tabData = new ArrayList<>();
        tabListViews = new ArrayList<>();
        LinearLayout layoutView = (LinearLayout) findViewById(R.id.contentView);
        layoutView.removeAllViews();
        // Lists are built in index order and each tabData slot starts null, so a tab's first
        // selection triggers its request.
        for (int i = 0; i < tabNames.length; i++) {
            FullListView listView = createTabView(i);
            layoutView.addView(listView);
            tabListViews.add(listView);
            tabData.add(null);
        }
        // The tab bar comes last because selecting its first tab reads tabListViews and tabData.
        setupRecordTabs(tabNames);
    }

    /**
     * Users other than userType 1 need the leaveFuntion purview. Without it the tab shows the
     * disabled text and its refresh state is reset, and no request is sent.
     */
    private void requestLeaves(final int tag, String userId) {
        if (userType != 1) {
            JSONObject user = UserSession.getInstance(this).getCurrentUser();
            JSONObject purviews = user.optJSONObject("purviews");
            if (purviews == null || !purviews.optString("leaveFuntion").equalsIgnoreCase("1")) {
                showLeaveDisabledView(tag);
                tabListViews.get(tag).resetState();
                return;
            }
        }
        tabListViews.get(tag).startRefresh();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_user_id", userId);
        params.put("tag_", tag);
        params.put("taskType", ApiTask.TaskType.TaskType_AtteLeaveList);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * userType 1 asks for the parents of the student in the "userid" extra; other users ask for
     * their own.
     */
    private void requestParents(final int tag) {
        tabListViews.get(tag).startRefresh();
        String currentUserId = getIntent().getStringExtra("userid");
        if (userType != 1) {
            currentUserId = UserSession.getInstance(this).getUserId();
        }
        HashMap<String, Object> params = UserSession.userParentsParams(currentUserId);
        params.put("tag_", tag);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * An empty or null array shows the list's empty view with text chosen by task type and user
     * type; the generic text is used when no case matches. A non-empty array hides it.
     */
    public void updateEmptyView(int checkTag, JSONArray arr, ApiTask.TaskType type) {
        FullListView currentListView = tabListViews.get(checkTag);
        if (arr == null || arr.length() <= 0) {
            ViewGroup emptyView = (ViewGroup) currentListView.getNoneView();
            currentListView.setNoneViewVisibility(View.VISIBLE);
            if (emptyView != null) {
                // A fresh userType is read from the session into a local that hides the field of
                // the same name.
                int userType = UserSession.getInstance(AttendanceActivity.this).getUserType();
                String text = "";
                emptyView.findViewById(R.id.image_none).setVisibility(View.GONE);
                switch (type) {
                    case TaskType_AtteMemoList:
                        if (userType == 1) {
                            text = getString(R.string.att_no_record_remark_teacher);
                        } else {
                            text = getString(R.string.att_no_record_remark_stu);
                        }
                        break;
                    case TaskType_AtteLeaveList:
                        if (userType == 3) {
                            text = getString(R.string.att_no_record_remark_leave);
                        }
                        break;
                    case TaskType_UserParents:
                        text = getString(R.string.att_no_record_parents_teacher);
                        break;
                }
                if (text.equalsIgnoreCase("")) {
                    text = getString(R.string.att_no_record);
                }
                TextView noneTextView = (TextView) emptyView.findViewById(R.id.text_none);
                noneTextView.setText(text);
            }

        } else {
            currentListView.setNoneViewVisibility(View.GONE);

        }


    }

    /**
     * 重置所有点名状态
     */
    public void resetAll(boolean uiValue) {
        if(filteredStudents == null || filteredStudents.length() == 0)
            return;

        if(hasAnyResult() && uiValue){
            CustomerMsgDialog msgDialog = new CustomerMsgDialog(this,null,getString(R.string.confirm),getString(R.string.cancel),getString(R.string.atte_reset_all));
            msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                @Override
                public void onClick() {
                    resetAll(false);
                }
            });
            msgDialog.showCentered();
        }else{
            CustomerMsgDialog msgDialog = new CustomerMsgDialog(this,null,getString(R.string.confirm),getString(R.string.cancel),getString(R.string.atte_change_status));
            msgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                @Override
                public void onClick() {
                    JSONArray array = new JSONArray();
                    JSONArray allArray = new JSONArray();
                    String result = "0";
                    for (int k = 0; k< filteredStudents.length(); k++){
                        JSONObject student = filteredStudents.optJSONObject(k);
                        if(student!=null) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("result", result);
                                object.put("id", student.optString("id"));
                                // Full row copies with the reset result form the tag, which lets
                                // onTaskSuccess replace allStudents when every row was sent.
                                JSONObject studentCopy = new JSONObject(student.toString());
                                studentCopy.put("result",object.optString("result"));
                                studentCopy.put("id",student.optString("id"));
                                allArray.put(studentCopy);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            array.put(object);
                        }
                    }
                    requestSave(true, allArray, array);
                }
            });
            msgDialog.showCentered();
        }
    }

    /**
     * 显示提交成功
     */
    public void showSubmitSuccess(){
        View view = findViewById(R.id.submit_success_view);
        view.setVisibility(View.VISIBLE);

        if(successAnimation == null) {
            int height = DensityUtils.dp2px(this,30);
            successAnimation = new TranslateAnimation(0, 0, 0, -height);
            successAnimation.setDuration(500);
            successAnimation.setRepeatMode(Animation.REVERSE);
            successAnimation.setFillAfter(true);

            AnimationListener animationListener = new HideAfterAnimationListener(this,view);
            successAnimation.setAnimationListener(animationListener);
        }
        submitting = false;

        // The banner is shifted up by half its height before the animation starts.
        view.offsetTopAndBottom(-view.getHeight() / 2) ;
        view.startAnimation(successAnimation);
    }

    /**
     * Group roll-call request, used when childType is not 1. Its tag 0 reaches the
     * TaskType_Groups_AtteList branch.
     */
    private void requestGroupList() {


        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("params_groups_id", getIntent().getStringExtra("classId"));
        params.put("params_frequencyId", getIntent().getStringExtra("fid"));
        params.put("params_date", getIntent().getStringExtra("date"));
        params.put("tag_", 0);
        params.put("taskType", ApiTask.TaskType.TaskType_Groups_AtteList);
        UserSession.getInstance(this).executeTask(params, this);
    }

    boolean submitting = false;
    @Override
    public void onTaskSuccess(ApiTask.TaskType type, Object result, Object tag) {
        super.onTaskSuccess(type, result, tag);
        removeDialog(DIALOG_LOADING);

        if(studentList!=null){
            studentList.resetState();
        }


        // Only Integer tags name a tab. Object tags used by saves, uploads and memo deletion leave
        // checkTag at 0.
        int checkTag = 0;
        if (tag instanceof Integer) {
            checkTag = (Integer) tag;
        }
        JSONObject resultObj = null;
        if (result instanceof Error) {

            removeDialog(DIALOG_LOADING_FINISH);
            showMsgDialog(((Error) result).getMessage(), null, null);
            // In roll-call mode tabListViews is null, so this reset throws and the catch swallows
            // it.
            try{
                tabListViews.get(checkTag).resetState();
            }catch (Exception e){
            }


            return;
        }

        if (result instanceof JSONObject) {
            resultObj = (JSONObject) result;
        }

        switch (type){
            case TaskType_AtteDetails:
                if (resultObj != null) {

                    statNums = resultObj.optJSONObject("nums");
                    // Both fields get the same array object, so the unfiltered grid shows the
                    // fresh rows.
                    allStudents = filteredStudents = resultObj.optJSONArray("stus");
                    studentAdapter.notifyDataSetChanged();
                    updateStatCounts();
                    if (type == ApiTask.TaskType.TaskType_AtteDetails) {
                        // "has_edit" equal to 1 allows editing. The settings area is toggled only
                        // for childType 1.
                        hasEditPermission = resultObj.optInt("has_edit") == 1;
                        if(childType == 1) {
                            if(hasEditPermission) {
                                findViewById(R.id.setting_layout).setVisibility(View.VISIBLE);
                            }else{
                                findViewById(R.id.setting_layout).setVisibility(View.GONE);
                            }
                        }
                    }
                    maybeShowAttendAllDialog();
                }
                break;
            case TaskType_Groups_AtteList:
                if (resultObj != null) {
                    statNums = resultObj.optJSONObject("nums");
                    allStudents = filteredStudents = resultObj.optJSONArray("stus");
                    studentAdapter.notifyDataSetChanged();
                    updateStatCounts();
                    maybeShowAttendAllDialog();
                }
                break;
            case TaskType_UserParents:
                if (resultObj != null) {
                    JSONArray selectTabData = resultObj.optJSONArray("parents");
                    // The parents list fills this tab's slot, and the message button follows
                    // whether any parent came back.
                    tabData.set(checkTag, selectTabData);
                    tabAdapters.get(checkTag).notifyDataSetChanged();
                    tabListViews.get(checkTag).resetState();

                    View bottomView = AttendanceActivity.this.findViewById(R.id.bottom_view);

                    if(selectTabData!=null && selectTabData.length()>0) {
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                    }else{
                        bottomView.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    }
                    updateEmptyView(checkTag, resultObj.optJSONArray("parents"), type);

                }
                break;
            case TaskType_AtteMemoList:
                if (resultObj != null) {
                    JSONArray selectTabData = resultObj.optJSONArray("memos");
                    tabData.set(checkTag, selectTabData);
                    tabAdapters.get(checkTag).notifyDataSetChanged();
                    tabListViews.get(checkTag).resetState();
                    updateEmptyView(checkTag, resultObj.optJSONArray("memos"), type);



                }
                break;

            case TaskType_AtteLeaveList:
                if (resultObj != null) {
                    // Leaves replace the tab's slot. updateEmptyView then shows the empty text if
                    // the list is empty.
                    tabData.set(checkTag, resultObj.optJSONArray("leaves"));
                    tabAdapters.get(checkTag).notifyDataSetChanged();
                    tabListViews.get(checkTag).resetState();
                    updateEmptyView(checkTag, resultObj.optJSONArray("leaves"), type);
                }
                break;
            case TaskType_AtteSave:
                System.out.println("====tag="+tag);
                showSubmitSuccess();
                if (resultObj != null) {
                    // The new counts are stored here, but the tabs are redrawn only by the
                    // updateStatCounts calls in the branches below.
                    statNums = resultObj.optJSONObject("nums");

                }

                // A single-row save: queued saves are flushed first, then the row with the same id
                // takes the saved result and loses its loading mark.
                if (tag instanceof JSONObject) {
                    if (pendingSaves.size() > 0) {
                        saveBatch(pendingSaves.get(0));
                    }
                    // Returns early when nothing is shown, skipping the redraw.
                    if (filteredStudents == null || filteredStudents.length() == 0) return;

                    JSONObject savedResult = (JSONObject) tag;
                    for (int k = 0; k < filteredStudents.length(); k++) {
                        JSONObject student = filteredStudents.optJSONObject(k);
                        if (student != null && student.optString("id").equals(savedResult.optString("id"))) {
                            try {
                                student.put("result", savedResult.optString("result"));
                                student.put("isLoading", false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            studentAdapter.notifyDataSetChanged();
                            updateStatCounts();
                            return;
                        }
                    }

                }

                // A multi-row save, coming from a bulk action or a merged queue flush.
                if (tag instanceof JSONArray) {
                    JSONArray arr = (JSONArray) tag;

                    if (allStudents != null) {
                        // Replacing allStudents here only works because confirmAttendAll and
                        // resetAll build their tag from every filtered row. With an empty search,
                        // filteredStudents is allStudents itself, so the lengths match. Merged
                        // single saves carry only id and result, so they are merged per row.
                        if (allStudents.length() == arr.length() && arr.optJSONObject(0) != null && arr.optJSONObject(0).has("name")) {
                            allStudents = arr;
                        } else {
                            // For each saved item, the matching row gets the result. Queued saves
                            // are flushed on the first match; saveBatch clears pendingSaves, so
                            // later matches skip the flush.
                            for (int k = 0; k < arr.length(); k++) {
                                JSONObject item = arr.optJSONObject(k);
                                for (int j = 0; j < allStudents.length(); j++) {
                                    JSONObject student = allStudents.optJSONObject(j);
                                    if (student != null && item.optString("id").equalsIgnoreCase(student.optString("id"))) {
                                        if (pendingSaves.size() > 0) {
                                            saveBatch(pendingSaves.get(0));
                                        }
                                        try {
                                            student.put("result", item.optString("result"));
                                            student.put("isLoading", false);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }

                                }
                            }


                        }
                        // Refiltering with the current search text re-points filteredStudents into
                        // the updated allStudents.
                        filteredStudents = filterStudents(((EditText) findViewById(R.id.search_text)).getText().toString());
                        studentAdapter.notifyDataSetChanged();
                        updateStatCounts();
                        return;
                    } else {
                        // With no allStudents loaded, the tag array itself becomes the shown list.
                        filteredStudents = arr;
                        studentAdapter.notifyDataSetChanged();
                        updateStatCounts();
                    }

                }

                break;
            // Each reply records the server name and sends the next thumbnail. With three
            // thumbnails, after the third reply uploadIndex is 3, which exceeds 2, so the list is
            // cleared and the comment is submitted. An Error reply returns earlier in this method,
            // which ends the chain.
            case TaskType_Uploadfile:
                if (resultObj != null) {
                    if (uploadedNames == null) {
                        uploadedNames = new ArrayList<>();
                    }
                    uploadedNames.add(((JSONObject) result).optString("name"));
                }
                uploadIndex++;
                if (uploadIndex > ImageUtils.encodedThumbs.size() - 1) {
                    ImageUtils.encodedThumbs.clear();

                    removeDialog(DIALOG_LOADING_FINISH);
                    submitComment(tabBar.getCurrentPosition());
                } else {
                    uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));
                }
                break;
            case TaskType_AtteSaveMemo:
                AndroidUtils.hideSoftInput(AttendanceActivity.this);
                ((EditText) findViewById(R.id.comment_editText)).setText("");

                if (resultObj != null) {
                    // The new memo is appended to this tab's slot, created if still null, and the
                    // list scrolls to its last position.
                    JSONArray arr = tabData.get(checkTag);
                    if (arr == null)
                        arr = new JSONArray();
                    arr.put(resultObj.optJSONObject("memo"));
                    tabData.set(checkTag, arr);
                    int position = tabListViews.get(checkTag).getPrototype().getCount() - 1;
                    tabListViews.get(checkTag).getPrototype().smoothScrollToPosition(position);

                }
                tabAdapters.get(checkTag).notifyDataSetChanged();

                //显示提示信息
                findViewById(R.id.horizontalListView).setVisibility(View.GONE);
                Toast.makeText(AttendanceActivity.this,getString(R.string.save_success),Toast.LENGTH_SHORT).show();
                // Clears the photo state so the next comment starts empty, with the limit back at
                // 9.
                clearPhotoState();
                break;

            case TaskType_AtteDelMemo:
                // Rows are dropped from the shown (memo) tab whose id equals the tag, which carries
                // the deleted memo's id.
                JSONArray memos = tabData.get(tabBar.getCurrentPosition());
                JSONArray newArr = new JSONArray();
                if (memos != null && memos.length() > 0) {
                    for (int k = 0; k < memos.length(); k++) {
                        JSONObject memo = memos.optJSONObject(k);
                        if (memo != null) {
                            if (!memo.optString("id").equalsIgnoreCase(tag.toString())) {
                                newArr.put(memo);
                            }
                        }
                    }
                }
                tabData.set(tabBar.getCurrentPosition(), newArr);
                tabAdapters.get(tabBar.getCurrentPosition()).notifyDataSetChanged();

                break;
            default:

                break;
        }

    }




    /**
     * Shows the leave requests held in tabData[kTag]. Each row has a year header, a type, a status
     * badge, a date range and a day count, and opens the leave's web page when tapped.
     */
    class LeaveListAdapter extends BaseListAdapter {
        Context context;
        int kTag;

        public LeaveListAdapter(Context context, int tag) {
            this.context = context;
            kTag = tag;
        }

        @Override
        public int getCount() {

            // Counts 0 until the tab's slot is filled, so the list is empty before the first
            // reply.
            if (tabData != null && kTag < tabData.size() && tabData.get(kTag) != null) {

                return tabData.get(kTag).length();
            }
            return 0;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            LeaveViewHolder holder;
            if (view == null) {
                holder = new LeaveViewHolder();
                view = View.inflate(AttendanceActivity.this, R.layout.item_leave, null);
                holder.examineText = (TextView) view.findViewById(R.id.examine);
                holder.yearText = (TextView) view.findViewById(R.id.year_tv);
                holder.yearLayout = (RelativeLayout) view.findViewById(R.id.year_rl);
                holder.matterText = (TextView) view.findViewById(R.id.matter);
                holder.dayNumText = (TextView) view.findViewById(R.id.day_num);
                holder.startEndText = (TextView) view.findViewById(R.id.start_end_year);
                view.setTag(holder);
            } else {
                holder = (LeaveViewHolder) convertView.getTag();
            }
            // create_time is parsed with a date-time pattern, while start_date and end_date use a
            // date-only pattern.
            SimpleDateFormat sf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
            Date createTimeDate = null;
            Date timeStartDate = null;
            Date timeEndDate = null;
            Calendar calendar = Calendar.getInstance();
            int year = 0;
            int beforeYear = 0;
            final JSONArray array = tabData.get(kTag);
            String startData = null;
            String startDataCn = null;
            String endData = null;
            String endDataCn = null;
            final JSONObject leaveObj = array.optJSONObject(i);
            if (leaveObj != null) {//获取创建时间的年份.
                try {
                    createTimeDate = sf3.parse(leaveObj.optString("create_time"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.setTime(new java.sql.Date(createTimeDate.getTime()));
                // The year of create_time fills the year header and is compared with the previous
                // row below.
                year = calendar.get(Calendar.YEAR);
                holder.yearText.setText(year + "");
                try {
                    //start_date
                    timeStartDate = sf2.parse(leaveObj.optString("start_date"));
                    calendar.setTime(new java.sql.Date(timeStartDate.getTime()));
                    // Calendar months start at 0, hence the + 1. The "M-d" text is changed from
                    // "MM-dd" to "MMM-dd" form, and for English the dashes are later replaced with
                    // spaces.
                    startData = AndroidUtils.convertDateFormat(calendar.get(Calendar.MONTH) + 1 + "-" + (calendar.get(Calendar.DATE)), "MM-dd", "MMM-dd");
                    startDataCn = (calendar.get(Calendar.MONTH) + 1) + getString(R.string.month_apply) + (calendar.get(Calendar.DATE) + getString(R.string.day_apply));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    //end_date
                    timeEndDate = sf2.parse(leaveObj.optString("end_date"));
                    calendar.setTime(new java.sql.Date(timeEndDate.getTime()));
                    endData = AndroidUtils.convertDateFormat(calendar.get(Calendar.MONTH) + 1 + "-" + (calendar.get(Calendar.DATE)), "MM-dd", "MMM-dd");
                    endDataCn = (calendar.get(Calendar.MONTH) + 1) + getString(R.string.month_apply) + (calendar.get(Calendar.DATE) + getString(R.string.day_apply));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (UserSession.isChineseLocale(AttendanceActivity.this)) {
                    holder.startEndText.setText(startDataCn + "-" + endDataCn);
                } else {
                    holder.startEndText.setText((startData + " to " + endData).replace("-", " "));
                }

                String day = null;
                if (UserSession.isChineseLocale(context)) {
                    // English adds "s" when days is above 1. Then ".0" is removed, so days "2.0"
                    // shows as "2", while "1.5" stays as it is.
                    day = leaveObj.optString("days") + (getString(R.string.dayTime_apply));
                } else {
                    if (leaveObj.optDouble("days") > 1)
                        day = leaveObj.optString("days") + (getString(R.string.dayTime_apply)) + "s";
                    else
                        day = leaveObj.optString("days") + getString(R.string.dayTime_apply);
                }
                holder.dayNumText.setText(day.replace(".0", ""));

                String[] types = context.getResources().getStringArray(R.array.types);
                for (int index = 0; index < types.length; index++) {
                    // Type "n" selects types[n − 1]. A type outside the array leaves whatever text
                    // the recycled row had.
                    if (leaveObj.optString("type").equals((index + 1) + "")) {
                        holder.matterText.setText(types[index]);
                        break;
                    }
                }
                String[] examines = context.getResources().getStringArray(R.array.examine);
                TypedArray examineArray = context.getResources().obtainTypedArray(R.array.examine_img);
                for (int index = 0; index < examines.length; index++) {
                    // Status "n" picks the text examines[n − 1] and the drawable at the same index
                    // of examine_img. The typed array is recycled after the loop.
                    if (leaveObj.optString("status").equals((index + 1) + "")) {
                        holder.examineText.setText(examines[index]);
                        holder.examineText.setBackground(examineArray.getDrawable(index));
                        break;
                    }
                }
                examineArray.recycle();

                // A year header shows on the first row and wherever the year differs from the
                // previous row's: for years X, X, Y it shows on rows 0 and 2.
                if (i == 0) {
                    holder.yearLayout.setVisibility(View.VISIBLE);
                } else {
                    try {
                        Date createBeforeTime = sf3.parse(array.optJSONObject(i - 1).optString("create_time"));
                        calendar.setTime(new java.sql.Date(createBeforeTime.getTime()));
                        beforeYear = calendar.get(Calendar.YEAR);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (year == beforeYear) {
                        holder.yearLayout.setVisibility(View.GONE);
                    } else {
                        holder.yearLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Opens the leave detail page in WebViewActivity, with the session token and
                // locale tag added to the URL.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String path = AppConfig.attendanceLeaveDetailUrl + "?";
                        String url = path + "leave_id=" + leaveObj.optString("id") + "&token=" + UserSession.getInstance(context).getToken()+ "&Accept-Language="+UserSession.getInstance(AttendanceActivity.this).getLocaleTag();
                        Intent intent = new Intent(AttendanceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", getString(R.string.leave_apply));
                        startActivity(intent);
                        // 日志中不写入token
                        Logger.warnMessage("===url>" + path + "leave_id=" + leaveObj.optString("id"));
                    }
                });
            }
            return view;
        }

        final class LeaveViewHolder {
            TextView examineText;
            TextView yearText;
            RelativeLayout yearLayout;
            TextView matterText;
            TextView dayNumText;
            TextView startEndText;

        }
    }

    /**
     * Shows the memos in tabData[kTag]: author, date, text and up to two rows of images. For
     * userType 1 each memo has a delete popup.
     */
    class TeacherMemoAdapter extends BaseListAdapter {
        int columnCount = 3;
        Context context;
        int kTag;

        public TeacherMemoAdapter(Context context, int tag) {
            this.context = context;
            kTag = tag;
        }

        @Override
        public int getCount() {
            if (tabData != null && kTag < tabData.size() && tabData.get(kTag) != null) {
                return tabData.get(kTag).length();
            }
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View itemView = view;
            MemoViewHolder holder;
            if (itemView == null) {
                itemView = View.inflate(context, R.layout.listcell_teacher_memo, null);
                holder = new MemoViewHolder();
                holder.avatarView = (ImageView) itemView.findViewById(R.id.image_avator);
                holder.selectView = itemView.findViewById(R.id.btn_select);
                // The delete control is hidden when the row is created and shown only for userType
                // 1 below.
                holder.selectView.setVisibility(View.INVISIBLE);
                holder.nameView = (TextView) itemView.findViewById(R.id.text_name);
                holder.dateView = (TextView) itemView.findViewById(R.id.text_date);
                holder.contentView = (TextView) itemView.findViewById(R.id.text_content);
                itemView.setTag(holder);
            } else {
                holder = (MemoViewHolder) itemView.getTag();
            }

            final JSONObject item = tabData.get(kTag).optJSONObject(i);

            if (item != null) {
                ImageLoaderHelper.displayByType(item.optString("tea_head_img"), holder.avatarView, 3);

                holder.nameView.setText(item.optString("tea_name"));
                // The date is blanked first, so a missing or short create_time leaves it empty
                // instead of a recycled row's date. Otherwise the first 10 characters are shown.
                holder.dateView.setText("");
                try{
                    holder.dateView.setText(item.optString("create_time").substring(0,10));
                }catch (Exception e){
                }
                holder.contentView.setText(item.optString("comment"));

            }

            int userType = UserSession.getInstance(this.context).getUserType();
            if (userType == 1) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {//弹出删除

                        // A 90×40 dp popup with a transparent background. Tapping it sends
                        // TaskType_AtteDelMemo with the memo id as the tag, which that branch uses
                        // to filter the tab.
                        View deleteView = createDeleteView();
                        final PopupWindow window = new PopupWindow(deleteView, DensityUtils.dp2px(context, 90), DensityUtils.dp2px(context, 40), true);
                        window.setBackgroundDrawable(new ColorDrawable(0x00000000));


                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                window.dismiss();
                                showLoadingDialog(DIALOG_LOADING);
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("params_id", item.optString("id"));
                                params.put("tag_", item.optString("id"));
                                params.put("taskType", ApiTask.TaskType.TaskType_AtteDelMemo);
                                UserSession.getInstance(context).executeTask(params, AttendanceActivity.this);

                            }
                        });
                        window.showAsDropDown(view);
                    }
                });
            }
            itemView.findViewById(R.id.bg_view).setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.WHITE,3));

            // String.split drops trailing empty strings, so "a,b," gives ["a","b"]. An empty
            // "imgs" gives [""], which bindImages treats as no images.
            String []strings = item.optString("imgs").split(",");
            bindImages(itemView, strings);
            return itemView;
        }

        /**
         * 创建删除按钮
         */
        private TextView createDeleteView(){
            TextView deleteView = new TextView(context);
            deleteView.setTextSize(16);
            deleteView.setText(getString(R.string.delete));
            deleteView.setBackgroundDrawable(createSelectorBackground(context,Color.WHITE,Color.parseColor("#cccccc")));
            deleteView.setTextColor(Color.parseColor("#363636"));
            deleteView.setPadding(DensityUtils.dp2px(context,20),DensityUtils.dp2px(context,10),DensityUtils.dp2px(context,20),0);
            return deleteView;
        }

        /**
         * 创建selector background
         */
        private StateListDrawable createSelectorBackground(Context context,int bgColor,int strokeColor){
            int radius = 4;
            radius = DensityUtils.dp2px(context,radius);
            StateListDrawable selector = new StateListDrawable();
            float []values = new float[8];
            for(int i = 0;i<values.length;i++){
                values[i] = radius;
            }

            GradientDrawable drawNolmal = new GradientDrawable();
            drawNolmal.setColor(bgColor);
            drawNolmal.setCornerRadii(values);
            drawNolmal.setStroke(DensityUtils.dp2px(context,1),strokeColor);

            selector.addState(     new int[]{ android.R.attr.state_enabled },   drawNolmal);

            return selector;
        }

        /**
         * 绑定图片
         */
        private void bindImages(View memoView,String[] imageUrls) {
            LinearLayout lineLayout1 = (LinearLayout) memoView.findViewById(R.id.image_list_view1);
            LinearLayout lineLayout2 = (LinearLayout) memoView.findViewById(R.id.image_list_view2);

            lineLayout1.removeAllViews();
            lineLayout2.removeAllViews();

            lineLayout1.setVisibility(View.GONE);
            lineLayout2.setVisibility(View.GONE);

            if (imageUrls == null || imageUrls.length == 0 || imageUrls[0].equalsIgnoreCase("")) {
                return;
            }
            int screenWidth = ((WindowManager) AttendanceActivity.this.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
            // Width is 180/750 of the screen minus 20 dp. For example, 1080 px at density 3 gives
            // 259 − 60 = 199 px squares.
            int imageWidth = screenWidth * 180 / 750;
            imageWidth -= DensityUtils.dp2px(context,20);
            int loopSize = imageUrls.length > columnCount? columnCount : imageUrls.length;

            for (int index = 0; index < loopSize; index++){
                lineLayout1.setVisibility(View.VISIBLE);
                ImageView imageView = createImageView(index, imageWidth, imageWidth);
                ImageLoaderHelper.displayDefault(imageUrls[index], imageView);
                lineLayout1.addView(imageView);
                final int position = index;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View imageView) {
                        // The preview opens at the tapped index over all of this memo's URLs.
                        PhotoViewPopup photoViewPopup= new PhotoViewPopup(context,position);
                        photoViewPopup.setUrls(imageUrls);
                        photoViewPopup.show(imageView);
                    }
                });
            }
            if(imageUrls.length > columnCount){
                lineLayout2.setVisibility(View.VISIBLE);
                for (int index = columnCount; index < imageUrls.length; index++) {
                    ImageView imageView = createImageView(index, imageWidth, imageWidth);
                    ImageLoaderHelper.displayDefault(imageUrls[index],imageView);
                    lineLayout2.addView(imageView);
                    final int position = index;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View imageView) {
                            PhotoViewPopup photoViewPopup= new PhotoViewPopup(context,position);
                            photoViewPopup.setUrls(imageUrls);
                            photoViewPopup.show(imageView);
                        }
                    });
                }
            }
        }

        /**
         * 创建imageview
         */
        private ImageView createImageView(int index,int width,int height){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            ImageView imageView = new ImageView(context);
            // Every image except the first of each row gets a 10 dp left margin: index 3 gives 3 %
            // 3 == 0, so it starts the second row flush.
            if(index%columnCount != 0) {
                layoutParams.leftMargin = DensityUtils.dp2px(context,10);
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(layoutParams);
            return imageView;
        }

        class MemoViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView dateView;
            TextView contentView;
            GridView imageGrid;
            BaseListAdapter imageAdapter;
            View selectView;

            class MemoImageGridAdapter extends BaseListAdapter {
                Context context;

                public MemoImageGridAdapter(Context context) {
                    this.context = context;
                }

                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    ImageView imageView;
                    if (convertView == null) {
                        imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    } else {
                        imageView = (ImageView) convertView;
                    }
                    ImageLoaderHelper.displayDefault("http://img3.imgtn.bdimg.com/it/u=2917768045,692532680&fm=11&gp=0.jpg", imageView);
                    return convertView;
                }
            }
        }
    }

    /**
     * Shows the student's parents from tabData[kTag] with avatar, name, phone and relation, and
     * marks the main parent.
     */
    class RelationListAdapter extends BaseListAdapter {
        Context context;
        int kTag;

        public RelationListAdapter(Context context, int tag) {
            this.context = context;
            kTag = tag;
        }

        /**
         * 按type获取身份名称
         */
        public String getRelationName(int type) {
            // Type 1 is father, 2 mother and 3 guardian, and anything else is other.
            String identifyName = getString(R.string.identify_father);
            switch (type) {
                case 1:
                    identifyName = getString(R.string.identify_father);
                    break;
                case 2:
                    identifyName = getString(R.string.identify_mother);
                    break;
                case 3:
                    identifyName = getString(R.string.identify_guardian);
                    break;
                default:
                    identifyName = getString(R.string.identify_other);

            }
            return identifyName;
        }
        @Override
        public int getCount() {
            if (tabData != null && kTag < tabData.size() && tabData.get(kTag) != null) {
                return tabData.get(kTag).length();
            }
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(context, R.layout.listcell_parent, null);

            }
            final JSONObject relation = tabData.get(kTag).optJSONObject(i);

            if (relation != null) {
                ImageLoaderHelper.displayByType(relation.optString("head_img"), (ImageView) view.findViewById(R.id.user_header), 3);
                ((TextView) view.findViewById(R.id.text_name)).setText(relation.optString("name"));

                ((TextView) view.findViewById(R.id.text_phone)).setText(relation.optString("phone"));

                TextView identityView = (TextView) view.findViewById(R.id.text_identity);

                // "ismaster" equal to "1" shows the main-parent icon and appends the main-parent
                // suffix to the relation name.
                if (relation.optString("ismaster").equalsIgnoreCase("1")) {
                    view.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                    identityView.setText(getRelationName(relation.optInt("type_name")) + AttendanceActivity.this.getString((R.string.atte_main_parent)));

                } else {
                    view.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                    identityView.setText(getRelationName(relation.optInt("type_name")));
                }
            }


            return view;
        }
    }

    /**
     * Editing is locked only for the per-class details mode (childType 1) without edit permission.
     * It stops the automatic "attend all" prompt.
     */
    boolean isEditLocked() {
        return childType == 1 && !hasEditPermission;
    }

    /**
     * Handles the bottom-bar and roll-call buttons by view id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_leave: {//请假
                JSONObject purviewsObj =  UserSession.getInstance(this).getCurrentUser().optJSONObject("purviews");
                // Applying for leave needs both the "leave" and "leaveFuntion" purviews equal to
                // "1". Request 10023 reloads tab 1's leaves on return.
                if(purviewsObj == null || !purviewsObj.optString("leave").equalsIgnoreCase("1") || !purviewsObj.optString("leaveFuntion").equalsIgnoreCase("1")){
                    showSimpleMessage(getString(R.string.function_use_attendance));
                }else{
                    Intent intent = new Intent(this, LeaveApplyActivity.class);
                    startActivityForResult(intent, 10023);
                }
            }
            break;
            case R.id.btn_im: {
                // Opens a new message to the student's parents only when parents are loaded,
                // passing the student id, the school group id and the parent count.
                JSONArray selectedTabList = tabData.get(tabBar.getCurrentPosition());

                if (selectedTabList != null && selectedTabList.length() > 0) {
                    int schoolId = UserSession.getInstance(this).getInfo().optInt("school_groups_id");
                    Intent intent = new Intent(this, AddNewMessageActivity.class);
                    intent.putExtra("fromProfile", true);
                    intent.putExtra("userIds", getIntent().getStringExtra("userid"));
                    intent.putExtra("groups_id", schoolId);
                    intent.putExtra("parentNum",selectedTabList.length() );
                    startActivity(intent);
                }
            }
            break;
            case R.id.btn_reply:


                //判断内容没有有照片与内容
                String content = ((EditText) findViewById(R.id.comment_editText)).getText().toString().trim();
                // A comment needs text or at least one encoded photo; if neither is present a
                // toast asks for a picture.
                if(content.equalsIgnoreCase("")){
                    //判断否有照片
                    if(!(ImageUtils.encodedThumbs!=null&& ImageUtils.encodedThumbs.size()>0)){
                        Toast.makeText(this,getString(R.string.atte_add_pic),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                submitComment(tabBar.getCurrentPosition());
                break;
            case R.id.comment_icon_image: {
                showPictureDialog();
            }
            break;
            case R.id.text_all_reset://一键点名
                // Starts with uiValue true, so existing results trigger the keep-or-overwrite
                // dialog first.
                confirmAttendAll(true,false);
                break;
            case R.id.text_reset://一键重置
                resetAll(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userType, activityType and childType are read before any layout, because the layout
        // builders branch on them.
        userType = UserSession.getInstance(this).getUserType();
        activityType = getIntent().getIntExtra("activityType", 0);
        childType = getIntent().getIntExtra("childType", 0);


        // activityType 1 builds record mode and 2 builds roll call. Any other value sets no
        // content view.
        if (activityType == 1) {//查看记录
            setupRecordLayout();

        } else if (activityType == 2) {//点名

            if(!TextUtils.isEmpty(UserSession.getInstance(this).getUserId())) {
                AppState state = new AppState();
                // The first-use flags are loaded for the numeric user id. teacherAtte being true
                // means the roll-call tip has not yet been shown.
                FirstUse firstUse = state.getFirstUse(this, Integer.parseInt(UserSession.getInstance(this).getUserId()));
                if (firstUse.teacherAtte) {
                    // The automatic prompt is held back while the tip is open. Either tip button
                    // releases it and shows the prompt if students are already loaded; otherwise
                    // it stays held.
                    tipsBlocking = true;
                    new TipsDialog(this, TipsDialog.TYPE_ATTEND, new TipsDialog.ActionCallback() {
                        @Override
                        public void onClick() {
                            //展示一键出勤
                            if (allStudents != null && allStudents.length() > 0) {
                                tipsBlocking = false;
                                autoShowAttendAll = true;
                                maybeShowAttendAllDialog();
                            } else {
                                tipsBlocking = true;
                            }
                        }
                    }, new TipsDialog.TickCallback() {
                        @Override
                        public void onClick() {

                            //展示一键出勤
                            if (allStudents != null && allStudents.length() > 0) {
                                tipsBlocking = false;
                                autoShowAttendAll = true;
                                maybeShowAttendAllDialog();
                            } else {
                                tipsBlocking = true;
                            }
                        }
                    }).showCentered();
                    // The flag is saved as false right away, so the tip appears only once per
                    // user.
                    firstUse.teacherAtte = false;
                    new AppState().saveFirstUse(this, firstUse);
                } else {
                    tipsBlocking = false;
                }
            }

            setupAttendanceLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static photo state is cleared so another screen does not inherit this one's
        // selections, and the activity is removed from the application's list.
        clearPhotoState();

        ((CalberioApp) getApplicationContext()).removeActivity(this);
    }
    /**
     * Decodes newly added photo paths on a background thread. The Handler, created on the calling
     * main thread, runs the UI steps: 1 redraws the photo row, 2 shows the loading dialog, 3 hides
     * it.
     */
    public void processPhotos() {


        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {


                switch (msg.what) {
                    case 1: {
                        refreshPhotoStrip();
                        System.out.println("size===restores=" + ImageUtils.encodedThumbs.size());
                        break;
                    }
                    case 2: {
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        break;
                    }
                    case 3: {
                        removeDialog(DIALOG_LOADING_FINISH);
                        break;

                    }
                }
                super.handleMessage(msg);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {

                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);

                while (true) {
                    System.out.println("size====max=" + ImageUtils.lastRotation + ",," + ImageUtils.selectedPaths);
                    // Processes paths from lastRotation up to the end of selectedPaths, so paths
                    // decoded earlier are not repeated.
                    if (ImageUtils.lastRotation < ImageUtils.selectedPaths.size()) {

                        try {
                            String path = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                            // The second argument is true only for the photo the camera just
                            // wrote.
                            Bitmap bitmap = ImageUtils.decodeScaled(path, path.equalsIgnoreCase(tempPhotoPath));
                            System.out.println("size=22===" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                            if (selectedImages == null) {
                                selectedImages = new ArrayList<Object>();
                            }
                            // The cache file is named after the path's base name, e.g.
                            // "/dir/IMG_1.jpg" gives "IMG_1". A path with no "." throws here,
                            // before the photo is listed, and the catch skips that path.
                            FileUtils.saveBitmap(bitmap, "" + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                            ArrayList<Object> arrayList = new ArrayList<Object>();
                            arrayList.add(bitmap);
                            arrayList.add(path);
                            // Entries are added as [Bitmap, path], the layout removePhoto and
                            // refreshPhotoStrip read, and the bitmap is also kept in
                            // ImageUtils.bitmaps for clearPhotoState to recycle.
                            selectedImages.add(arrayList);
                            ImageUtils.bitmaps.add(bitmap);

                            ImageUtils.lastRotation++;
                            System.out.println("size=222===__" + ImageUtils.lastRotation + "___" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                        } catch (Exception e) {
                            System.out.println("size====e==" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                            System.out.println("size====e>" + e.getMessage());
                            e.printStackTrace();
                            // A failing path is skipped by advancing lastRotation, and message 3
                            // hides the dialog; the loop goes on with the next path.
                            ImageUtils.lastRotation++;
                            Message msg2 = new Message();
                            msg2.what = 3;
                            handler.sendMessage(msg2);
                        }

                    } else {

                        // Once every path is handled, message 1 rebuilds the row;
                        // refreshPhotoStrip also removes the loading dialog.
                        Message msg2 = new Message();
                        msg2.what = 1;
                        handler.sendMessage(msg2);
                        break;
                    }
                }

            }
        }).start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                if (resultCode == 123) return;
                System.out.println("size=1===" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                // The camera photo is appended so processPhotos decodes it next.
                ImageUtils.selectedPaths.add(tempPhotoPath);
                processPhotos();
                System.out.println("size=11===" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                break;

            case 1002: {
                processPhotos();
                break;
            }
            case 10023: {//重新加载数据
                requestLeaves(1, UserSession.getInstance(this).getUserId());
                break;

            }
            // Copies the remark, cause and session extras onto the shown row whose id equals
            // "atteid", then redraws the grid.
            case 10024: {
                if (data != null && filteredStudents != null && filteredStudents.length() > 0) {

                    String atteId = data.getStringExtra("atteid");
                    String remark = data.getStringExtra("remark");
                    String session = data.getStringExtra("session");
                    String causeId = data.getStringExtra("cause_id");

                    for (int k = 0; k < filteredStudents.length(); k++) {
                        JSONObject object = filteredStudents.optJSONObject(k);
                        if (object != null && object.optString("id").equals(atteId)) {
                            try {
                                object.put("remark", remark);
                                object.put("cause_id", causeId);
                                object.put("session_num", session);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            studentAdapter.notifyDataSetChanged();

                            break;
                        }

                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Bridge object added under the name "runAndroidJs" in createWebHeader. It resizes the web
     * header at the page's request.
     */
    class WebJsBridge {
        WebView webView;

        public WebJsBridge(WebView wv) {
            webView = wv;
        }

        @JavascriptInterface
        public void runJs(final String isNoRecord) {
            System.out.println("=====isNoRecord>"+isNoRecord);
            // JavaScript interface methods run off the main thread, so the layout change is posted
            // to the UI thread.
            AttendanceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "2" sizes the view to the screen height minus 100 dp, for example 2340 − 300
                    // = 2040 px at density 3. Any other value makes it fill its parent.
                    if ("2".equalsIgnoreCase(isNoRecord)) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        params.height = AttendanceActivity.this.getWindowManager().getDefaultDisplay().getHeight() - DensityUtils.dp2px(AttendanceActivity.this, 100);
                        webView.setLayoutParams(params);
                    } else {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }

                }
            });


        }
    }
}

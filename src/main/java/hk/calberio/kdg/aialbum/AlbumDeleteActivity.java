/*
 * Shows an album's photos, grouped by creation date, in a paged list where the user can tick
 * photos and then delete or download them. Page loads, deletes and approvals go out through
 * UserSession tasks, and their replies come back in onTaskResult, which updates records, paging
 * and the view. Selection lives in the adapter's grouped data as an isCheck flag on each photo,
 * and every action walks that structure to collect ids or URLs. Downloads run one URL at a time
 * through chained DownloadTask instances that share downloadIndex, downloadUrls and failedUrls
 * with the activity.
 */
package hk.calberio.kdg.aialbum;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.adapter.AlbumPhotoAdapter;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MediaSaver;
import hk.beldelix.MiscUtils;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDeleteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Album type sent with every page request; readIntentExtras changes it to 8 when the screen
     * opens in download mode.
     */
    private int albumType = 7;
    /**
     * One-based page number of the next request: reset to 1 on refresh, incremented on load-more,
     * and decremented again if a load-more fails.
     */
    private int page = 1;
    private int pageSize = 40;
    private String albumId;
    private TextView nullTv;
    private TextView titleLeftTv;
    private TextView approvalTv;
    private FullListView listView;
    private LinearLayout deleteLayout;
    private TextView deleteCancelTv;
    private TextView deleteConfirmTv;
    private TextView checkCountTv;
    private AlbumPhotoAdapter adapter;
    /**
     * True while the pending page request is a full refresh, so its result replaces records
     * instead of being appended.
     */
    boolean refreshing;
    /**
     * Every record loaded so far across pages, in server order; regrouped by date after each page
     * arrives.
     */
    private JSONArray records;
    /**
     * Total count from the latest page reply, kept as a string and shown in the checked-count
     * text; null before the first reply.
     */
    private String total;
    /**
     * Number of ids in the last delete request, reported in the delete event once the server
     * confirms.
     */
    private int deleteCount;
    private boolean editMode;
    public boolean downloadMode;

    private LoadingDialog loadingDialog;
    /**
     * Position in downloadUrls of the file the current DownloadTask handles; reset to 0 when a
     * batch ends so the next batch starts at the first URL.
     */
    private int downloadIndex;
    private JSONArray downloadUrls;
    /**
     * URLs whose download or gallery save failed in the current batch; created lazily, so null
     * means no failures yet.
     */
    private JSONArray failedUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_delete);
        // Intent extras must be read first, because initView and initListView both depend on
        // downloadMode.
        readIntentExtras();
        initView();
        initListView();
        // Starts the first load only after the list and adapter are set up, since the result
        // handler writes into both.
        listView.startRefresh();
    }

    private void initView() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.back_btn).setOnClickListener(this);
        nullTv = findViewById(R.id.null_tv);
        titleLeftTv = findViewById(R.id.title_left_tv);
        approvalTv = findViewById(R.id.approval_tv);
        deleteLayout = findViewById(R.id.delete_layout);
        deleteCancelTv = findViewById(R.id.delete_cancel_tv);
        deleteCancelTv.setOnClickListener(this);
        deleteConfirmTv = findViewById(R.id.delete_confirm_tv);
        deleteConfirmTv.setOnClickListener(this);
        checkCountTv = findViewById(R.id.check_count_tv);
        titleLeftTv.setText(R.string.album_delete_photo);
        approvalTv.setVisibility(View.VISIBLE);
        approvalTv.setOnClickListener(this);
        approvalTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#f5f5f5"), 50));
        deleteCancelTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FAFBFC"), 50));
        deleteConfirmTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FF83AC"), 50));
        // In download mode the confirm button becomes a download button with its own label and
        // colour; the rest of the layout stays the same.
        if (downloadMode) {
            titleLeftTv.setText(R.string.album_down_photo);
            deleteConfirmTv.setText(R.string.album_down_confirm);
            deleteConfirmTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 50));
        }
    }

    private void readIntentExtras() {
        downloadMode = getIntent().getBooleanExtra("isDown", false);
        if (downloadMode) {
            // Download mode asks the server for a different album type, so the list it shows can
            // differ from delete mode.
            albumType = 8;
        }
        albumId = getIntent().getStringExtra("albumId");
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int i) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 and marks the request so that onTaskResult replaces
                // records instead of merging.
                refreshing = true;
                page = 1;
                loadAlbumPage();
            }

            @Override
            public void onLoadMore() {
                // Load-more advances the page first; if that request fails, onTaskResult moves the
                // page back so the same page is asked for again.
                refreshing = false;
                page++;
                loadAlbumPage();
            }
        });

        adapter = new AlbumPhotoAdapter(AlbumDeleteActivity.this);
        // The adapter lays photos out four per row and learns about download mode; every tick
        // change refreshes the counter text.
        adapter.setCheckLimited(downloadMode);
        adapter.setColumns(4);
        adapter.setCheckListener(new AlbumPhotoAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged() {
                updateCheckedCount();
            }
        });
        listView.setAdapter(adapter);
    }

    private void loadAlbumPage() {
        // Sends the current albumId, albumType, page and pageSize; the reply is handled in
        // onTaskResult as TaskType_Album_File_Page.
        HashMap<String, Object> paramsMap = UserSession.buildAlbumFilePageParams(albumId, albumType, page, pageSize);
        UserSession.getInstance(this).executeTask(paramsMap, this);
    }

    /**
     * Rebuilds the grouped list from all of records: a JSONObject maps each createDate string to
     * an array of its photos, and that map is turned into an array of {createDate, photos} objects
     * for the adapter. For example, photos p1, p2 and p3 dated A, B and A become two groups, A
     * with [p1, p3] and B with [p2]. Groups follow the key iteration order of the map, and photos
     * keep their record order within each group.
     */
    private void groupPhotosByDate() {
        JSONObject groupObject = new JSONObject();
        for (int i = 0; i < records.length(); i++) {
            JSONObject photo = records.optJSONObject(i);
            String key = photo.optString("createDate");
            // The first photo for a date creates its group array; later photos with the same date
            // are appended to the array already stored.
            if (groupObject.optJSONArray(key) == null) {
                JSONArray groupList = new JSONArray();
                groupList.put(photo);
                try {
                    groupObject.put(key, groupList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                groupObject.optJSONArray(key).put(photo);
            }
        }
        JSONArray groupArray = new JSONArray();
        for (Iterator key = groupObject.keys(); key.hasNext(); ) {
            String k = key.next().toString();
            JSONObject obj = new JSONObject();
            try {
                obj.put("createDate", k);
                obj.put("photos", groupObject.optJSONArray(k));
                groupArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole grouped array is handed to the adapter on each load, so any ticks on earlier
        // data are lost unless they sit on the same record objects.
        adapter.setData(groupArray);
        // The empty-state text shows only when no groups exist, meaning the server returned no
        // records at all.
        if (groupArray.length() == 0) {
            nullTv.setVisibility(View.VISIBLE);
        }else{
            nullTv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-down only: in edit mode it just leaves edit mode, otherwise it
        // closes the screen. Returning true consumes the event, so the matching key-up does not
        // trigger the default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (editMode) {
                toggleEditMode();
            } else {
                finish();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType requestCode, Object result) {
        super.onTaskResult(requestCode, result);
        // Returns early when a task result arrives before initListView has created the adapter,
        // because everything below uses the list and adapter.
        if (adapter == null) {
            return;
        }
        // Every reply, success or error, clears the loading dialog and the list's pull or
        // load-more state before being handled.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        if (result instanceof Error) {
            // Only a failed load-more rolls the page back, e.g. a failure on page 3 resets page to
            // 2 so the next load-more asks for 3 again; a failed refresh leaves page at 1.
            if (requestCode == ApiTask.TaskType.TaskType_Album_File_Page && !refreshing) {
                page--;
            }
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        // A reply that is not a JSONObject is treated as nothing more to load, and the list stops
        // offering load-more.
        if (json == null) {
            listView.setRemoreable(false);
            return;
        }

        switch (requestCode) {
            case TaskType_Album_File_Page: {
                total = json.optString("total");
                JSONArray array = json.optJSONArray("records");
                if (refreshing) {
                    records = array;
                } else {
                    // Load-more appends the new page to what is already held, and the grouping
                    // below is always rebuilt from the full merged list.
                    records = MiscUtils.mergeJsonArrays(records, array);
                }

                // A short page marks the end: with pageSize 40, a reply of 25 records (or none)
                // turns load-more off, while exactly 40 leaves it on.
                if (array == null || array.length() < pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                groupPhotosByDate();
            }
            break;
            // After a confirmed delete, the screen leaves edit mode, reloads from the top and
            // posts an event carrying the deleted count and album id.
            case TaskType_Album_File_Delete:
                if (editMode) {
                    toggleEditMode();
                }
                listView.startRefresh();
                JSONObject data = new JSONObject();
                try {
                    data.put("size", deleteCount);
                    data.put("albumId", albumId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Delete_Photo, data));
                break;
            // An approval reply toggles edit mode and reloads the list.
            case TaskType_Album_File_Approval:
                toggleEditMode();
                listView.startRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                if (editMode) {
                    toggleEditMode();
                } else {
                    finish();
                }
                break;
            case R.id.delete_cancel_tv:
                toggleEditMode();
                break;
            case R.id.approval_tv:
                toggleEditMode();
                break;
            case R.id.delete_confirm_tv:
                // The confirm button downloads in download mode and deletes otherwise; both read
                // the ticked photos from the adapter.
                if (downloadMode) {
                    // Below Android Q the gallery save needs WRITE_EXTERNAL_STORAGE; from Q on,
                    // the download starts without a permission check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // If the permission is missing, an explanation dialog comes first, and the
                        // system request runs only after the user confirms it.
                        if (!XXPermissions.isGranted(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            MsgDialogHelper.showConfirmDialog(activityContext, activityContext.getString(R.string.permission_tips13), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    XXPermissions.with(activityContext)
                                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .request(new OnPermissionCallback() {
                                                @Override
                                                public void onGranted(@NonNull List<String> permissions, boolean all) {
                                                    // The download starts only when every requested
                                                    // permission was granted.
                                                    if (all) {
                                                        startDownload();
                                                    }
                                                }

                                                @Override
                                                public void onDenied(@NonNull List<String> permissions, boolean never) {
                                                    OnPermissionCallback.super.onDenied(permissions, never);
                                                    // On denial the user can open the permission
                                                    // settings page or, by cancelling, close this
                                                    // screen.
                                                    MsgDialogHelper.showMsgDialog(activityContext, activityContext.getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            if (activityContext instanceof Activity) XXPermissions.startPermissionActivity((Activity) activityContext);
                                                        }
                                                    }, new MsgDialog.CancelCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            if (activityContext instanceof Activity) ((Activity) activityContext).finish();
                                                        }
                                                    });

                                                }
                                            });
                                }
                            }, new MsgDialog.CancelCallback() {
                                @Override
                                public void onClick() {

                                }
                            });
                        } else {
                            startDownload();
                        }
                    } else {
                        startDownload();
                    }
                } else {
                    deleteSelected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the fileUrl of every ticked photo across all date groups, then starts the chained
     * download at downloadIndex, which is 0 unless an earlier batch was cut short.
     */
    private void startDownload() {
        JSONArray downloadIds = adapter.getData();
        downloadUrls = new JSONArray();
        if (downloadIds != null) {
            for (int i = 0; i < downloadIds.length(); i++) {
                JSONArray photos = downloadIds.optJSONObject(i).optJSONArray("photos");
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        if (photos.optJSONObject(j).optBoolean("isCheck")) {
                            downloadUrls.put(photos.optJSONObject(j).optString("fileUrl"));
                        }
                    }
                }
            }
        }
        // With nothing ticked, only a message is shown and no download state changes.
        if (downloadUrls.length() == 0) {
            showSimpleMessage(getString(R.string.album_tips6));
            return;
        }

        loadingDialog.show();
        // The dialog shows progress as position/total, e.g. "1/5" for the first of five files.
        loadingDialog.setMessage((downloadIndex + 1) + "/" + downloadUrls.length());
        new DownloadTask().execute();
    }

    /**
     * Gathers the integer ids of ticked photos and sends them as a JSON array string with the
     * given status; an empty selection only shows a message.
     */
    public void submitApproval(int status) {
        JSONArray deleteIds = adapter.getData();
        JSONArray ids = new JSONArray();
        if (deleteIds != null) {
            for (int i = 0; i < deleteIds.length(); i++) {
                JSONArray photos = deleteIds.optJSONObject(i).optJSONArray("photos");
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        if (photos.optJSONObject(j).optBoolean("isCheck")) {
                            ids.put(photos.optJSONObject(j).optInt("id"));
                        }
                    }
                }
            }
        }
        if (ids.length() == 0) {
            showSimpleMessage(getString(R.string.album_tips6));
            return;
        }

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> paramsMap = UserSession.buildAlbumFileApprovalParams(ids.toString(), status);
        UserSession.getInstance(this).executeTask(paramsMap, this);
    }

    /**
     * Gathers the integer id of every ticked photo in every group and sends them in one delete
     * request; the reply arrives in onTaskResult as TaskType_Album_File_Delete.
     */
    public void deleteSelected() {
        JSONArray deleteIds = adapter.getData();
        JSONArray ids = new JSONArray();
        if (deleteIds != null) {
            for (int i = 0; i < deleteIds.length(); i++) {
                JSONArray photos = deleteIds.optJSONObject(i).optJSONArray("photos");
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        if (photos.optJSONObject(j).optBoolean("isCheck")) {
                            ids.put(photos.optJSONObject(j).optInt("id"));
                        }
                    }
                }
            }
        }
        if (ids.length() == 0) {
            showSimpleMessage(getString(R.string.album_tips6));
            return;
        }
        // Saved before the request so the success event can report how many photos were sent for
        // deletion.
        deleteCount = ids.length();
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> paramsMap = UserSession.buildAlbumFileDeleteParams(ids.toString());
        UserSession.getInstance(activityContext).executeTask(paramsMap, this);
    }

    /**
     * Recounts ticked photos across all groups on every change and shows the count alongside the
     * server total, e.g. 3 ticked of "120".
     */
    public void updateCheckedCount() {
        JSONArray deleteIds = adapter.getData();
        int count = 0;
        if (deleteIds != null) {
            for (int i = 0; i < deleteIds.length(); i++) {
                JSONArray photos = deleteIds.optJSONObject(i).optJSONArray("photos");
                if (photos != null) {
                    for (int j = 0; j < photos.length(); j++) {
                        if (photos.optJSONObject(j).optBoolean("isCheck")) {
                            count++;
                        }
                    }
                }
            }
        }
        checkCountTv.setText(getString(R.string.album_checked_count, "" + count, total));
    }

    public void toggleEditMode() {
        // Flips between browsing and selecting; the adapter is told first so its check mode
        // matches the bar shown below.
        editMode = !editMode;
        adapter.setCheckMode(editMode);
        if (editMode) {
            titleLeftTv.setText(R.string.album_back);
            approvalTv.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);
            checkCountTv.setVisibility(View.VISIBLE);
            // Entering edit mode refreshes the counter at once, so it does not show a stale value
            // from an earlier selection.
            updateCheckedCount();
        } else {
            titleLeftTv.setText(R.string.album_delete_photo);
            // Leaving edit mode restores the title for the current mode: the download title
            // overrides the delete title set on the line above.
            if (downloadMode) {
                titleLeftTv.setText(R.string.album_down_photo);
            }
            approvalTv.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);
            checkCountTv.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the single URL at downloadIndex off the main thread, then saves it to the gallery
     * on the main thread and either starts the next task or ends the batch. Only one task runs at
     * a time, because each new task is started from the previous one's onPostExecute.
     */
    class DownloadTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... strings) {
            try {
                String url = downloadUrls.optString(downloadIndex);
                // Integer.MIN_VALUE for width and height is Glide's SIZE_ORIGINAL, so the file is
                // fetched at full size; get() blocks, which is acceptable on this background
                // thread. Any exception leaves null, which onPostExecute records as a failure.
                return Glide.with(activityContext).download(url).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A file that could not be fetched and a file that fetched but failed to save to the
            // gallery both add the URL to failedUrls.
            if (o == null) {
                if (failedUrls == null) {
                    failedUrls = new JSONArray();
                }
                failedUrls.put(downloadUrls.optString(downloadIndex));
            }
            if (o !=null) {
                File file = (File) o;
                boolean result = MediaSaver.saveToGalleryWithToast(activityContext, file, 1, false);
                if (!result) {
                    if (failedUrls == null) {
                        failedUrls = new JSONArray();
                    }
                    failedUrls.put(downloadUrls.optString(downloadIndex));
                }
            }
            // The last index ends the batch: with 3 URLs, the task for index 2 finishes it. A
            // batch with failures offers a retry of just those URLs, while cancelling simply
            // discards the list.
            if (downloadIndex == downloadUrls.length() - 1) {
                loadingDialog.dismiss();
                // The index is reset before any retry, so restartDownload starts at the first
                // failed URL.
                downloadIndex = 0;
                if (failedUrls == null || failedUrls.length() <= 0) {
                    Toast.makeText(activityContext, activityContext.getString(R.string.img_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    showMsgDialog(getString(R.string.album_downfail_tip, "" + failedUrls.length()), new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            restartDownload();
                        }
                    }, new MsgDialog.CancelCallback() {
                        @Override
                        public void onClick() {
                            clearFailedUrls();
                        }
                    });
                }
            } else if (loadingDialog.isShowing()) {
                // The chain continues only while the loading dialog is still up.
                downloadIndex++;
                loadingDialog.setMessage((downloadIndex + 1) + "/" + downloadUrls.length());
                new DownloadTask().execute();
            } else {
                // If the dialog was closed mid-batch, the batch is abandoned: progress and
                // failures are cleared and a failure toast is shown.
                downloadIndex = 0;
                failedUrls = null;
                Toast.makeText(activityContext, activityContext.getString(R.string.img_save_fail), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Rebuilds downloadUrls from the failed URLs only and runs them as a new batch from index
         * 0, e.g. 2 failures out of 10 show "1/2".
         */
        private void restartDownload() {
            downloadUrls = new JSONArray();
            for (int i = 0; i < failedUrls.length(); i++) {
                downloadUrls.put(failedUrls.optString(i));
            }
            // Cleared before the retry so that only failures from this new batch are collected.
            failedUrls = null;
            loadingDialog.show();
            loadingDialog.setMessage((downloadIndex + 1) + "/" + downloadUrls.length());
            new DownloadTask().execute();
        }

        private void clearFailedUrls() {
            failedUrls = null;
        }
    }
}

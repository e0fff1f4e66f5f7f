/*
 * Shows one album's photos as a paged list grouped by createDate, and deletes the photos checked
 * in edit mode. onCreate inflates the layout, reads pageType and albumId, wires the list's refresh
 * and load-more callbacks to loadPage, and starts a refresh. Every request answers through
 * onTaskResult: a page result replaces or extends photoArray and regroups it into the adapter,
 * while a delete result leaves check mode, reloads and posts a delete event. The refreshing flag,
 * set by the list callbacks, decides whether results replace or append and whether a failed load
 * rolls the page number back.
 */
package hk.calberio.kdg.aialbum.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.AlbumDetailActivity;
import hk.calberio.kdg.aialbum.adapter.AlbumPhotoAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotoFragment extends BaseFragment2 {
    private FullListView listView;
    /**
     * page counts from 1; pageSize also signals whether more pages exist, since a page with at
     * least pageSize records keeps load-more enabled.
     */
    private int page = 1, pageSize = 40;
    private TextView emptyView;
    private int pageType;
    private JSONArray photoArray;
    private AlbumPhotoAdapter adapter;
    /**
     * Number of ids sent in the last delete request, reported in the delete event once that
     * request succeeds.
     */
    private int deleteCount;
    private String albumId;
    /**
     * True after pull-to-refresh, false after load-more.
     */
    boolean refreshing;

    /**
     * The values go into the arguments Bundle because readArguments reads them from there in
     * onCreate, which needs arguments to be set.
     */
    public static AlbumPhotoFragment newInstance(int pageType, String albumId) {
        AlbumPhotoFragment fragment = new AlbumPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        bundle.putString("albumId", albumId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        pageType = getArguments().getInt("pageType");
        albumId = getArguments().getString("albumId");
    }

    private void initViews() {
        emptyView = rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onStateChanged(int postion) {
            }

            @Override
            public void onLoadMore() {
                // Load-more increments page before the request; if the request fails, onTaskResult
                // decrements it, so page 2 going to 3 and failing returns to 2 and the next
                // attempt asks for 3 again.
                refreshing = false;
                page = page + 1;
                loadPage();
            }

            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                loadPage();
            }
        });
        adapter = new AlbumPhotoAdapter(activity);
        listView.setAdapter(adapter);
    }

    private void loadPage() {
        // Refresh and load-more both use this request; its answer arrives later in onTaskResult as
        // TaskType_Album_File_Page.
        HashMap<String, Object> params = TaskParams.buildAlbumFilePageParams(albumId, pageType, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }


    private void groupPhotosByDate() {
        // Photos are grouped by exact createDate string regardless of position, so dates A, B, A
        // give two groups, with A holding two photos.
        JSONObject groupPhotos = new JSONObject();
        if (photoArray == null) {
            // A null array, such as a page with no records, becomes empty so the adapter receives
            // an empty list and old groups are cleared.
            photoArray = new JSONArray();
        }
        //刷新列表时，根据第一张照片的审核状态通知首页更新圆点
        if (photoArray.length() > 0 && refreshing) {
            try {
                // The event is posted only when accountState is 1, carrying true when the first
                // photo's approvalState is 1.
                if (accountState == 1) {
                    int state = photoArray.optJSONObject(0).optInt("approvalState");
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Appvoral_Point, state == 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < photoArray.length(); i++) {
            JSONObject photo = photoArray.optJSONObject(i);
            String date = photo.optString("createDate");
            JSONArray group = groupPhotos.optJSONArray(date);
            if (group == null) {
                group = new JSONArray();
                group.put(photo);
                try {
                    groupPhotos.put(date, group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                group.put(photo);
            }
        }

        // Flattens the map into an array of objects holding createDate and photos, the form handed
        // to the adapter.
        JSONArray array = new JSONArray();
        Iterator keys = groupPhotos.keys();
        while (keys.hasNext()) {
            String day = keys.next().toString();
            JSONObject group = new JSONObject();
            try {
                group.put("createDate", day);
                group.put("photos", groupPhotos.optJSONArray(day));
                array.put(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setData(array);
    }

    public void deleteSelected() {
        // Collects the ids of photos whose isCheck is true across all groups; with none selected a
        // tip is shown and no request is sent, otherwise the ids go out as a JSON array string
        // such as [12,15].
        JSONArray groupPhotos = adapter.getData();
        JSONArray selectPhotos = new JSONArray();
        if (groupPhotos != null) {
            for (int i = 0; i < groupPhotos.length(); i++) {
                JSONObject json = groupPhotos.optJSONObject(i);
                JSONArray photos = json.optJSONArray("photos");
                if (photos != null) {
                    for (int k = 0; k < photos.length(); k++) {
                        if (photos.optJSONObject(k).optBoolean("isCheck")) {
                            selectPhotos.put(photos.optJSONObject(k).optInt("id"));
                        }
                    }
                }
            }
        }
        if (selectPhotos.length() == 0) {
            showMessage(getString(R.string.album_tips6));
            return;
        }
        deleteCount = selectPhotos.length();
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> params = TaskParams.buildAlbumFileDeleteParams(selectPhotos.toString());
        TaskParams.getInstance(activity).executeTask(params, this);

    }

    public void setEditMode(boolean editMode) {
        // The adapter exists only after initViews, so this must not be called before onCreate.
        adapter.setCheckMode(editMode);
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_Album_Add_Photo:
            case Event_Album_Delete_Photo:
                // Events can arrive before onCreate has built the list, hence the null check.
                if (listView != null) {
                    listView.startRefresh();
                }
                break;
            case Event_Album_Flag_Photo:
                // Only the PAGE_TYPE_MINE list reloads when a photo is flagged.
                if (pageType == PAGE_TYPE_MINE) {
                    if (listView != null) {
                        listView.startRefresh();
                    }
                }
                break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // No adapter means the views were never built, so the result is ignored.
        if (adapter == null) {
            return;
        }
        dismissDialog(BaseActivity.DIALOG_LOADING);
        // The list's loading state is reset on every outcome, before error handling.
        listView.resetState();
        if (result instanceof Error) {
            // Only a failed load-more rolls page back; a refresh sets page to 1 anyway.
            if (type == ApiTask.TaskType.TaskType_Album_File_Page && !refreshing) {
                page--;
            }
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        // A result that is neither an Error nor a JSONObject disables load-more and leaves the
        // list as it was.
        if (json == null) {
            listView.setRemoreable(false);
            return;
        }

        switch (type) {
            case TaskType_Album_File_Page:
                JSONArray array = json.optJSONArray("records");
                if (refreshing) {
                    photoArray = array;
                } else {
                    // A load-more result is appended to what is already shown.
                    photoArray = MiscUtils.mergeJsonArrays(photoArray, array);
                }
                // With pageSize 40, a page of 40 keeps load-more on and a page of 25 turns it off;
                // a final page of exactly 40 leads to one more load that returns fewer.
                if (array != null && array.length() >= pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                if (photoArray == null || photoArray.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                groupPhotosByDate();
                break;
            case TaskType_Album_File_Delete:
                // After a delete the list leaves check mode and reloads from page 1, the activity
                // is told to enterSelectMode, and an event carries the deleted count and albumId.
                adapter.setCheckMode(false);
                listView.startRefresh();
                ((AlbumDetailActivity) activity).enterSelectMode();
                JSONObject deleteInfo = new JSONObject();
                try {
                    deleteInfo.put("size", deleteCount);
                    deleteInfo.put("albumId", albumId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Delete_Photo, deleteInfo));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated here rather than in onCreateView; readArguments must run before
        // the refresh starts so the request has albumId and pageType.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_album_photo, null);
        readArguments();
        initViews();
        listView.startRefresh();
    }

    /**
     * Page types passed to newInstance and sent with each page request; PAGE_TYPE_MINE also
     * decides which list reacts to flag events.
     */
    public static final int PAGE_TYPE_ALL = 1;
    public static final int PAGE_TYPE_MINE = 2;
    public static final int PAGE_TYPE_APPROVAL = 3;
    public static final int PAGE_TYPE_UNPUBLISHED = 4;
}

/*
 * Shows one paged list of video-on-demand content whose kind is fixed by a VodCategory passed in
 * the fragment arguments. onCreate reads the arguments, builds the filter bar, the sort bar and a
 * list whose adapter depends on the category, then asks the list to refresh. The list's refresh
 * and load-more callbacks dispatch to a per-category loader, which sends a request through
 * TaskParams with this fragment as receiver. onTaskResult switches on the reply's task type,
 * replaces or appends the page according to isRefresh, decides whether more pages may be loaded
 * and updates the empty view. The recommend category takes two replies: the home reply is cached
 * in indexJson, then new-video pages are merged into it and flattened into typed cells by
 * buildRecommendItems.
 */
package hk.calberio.kdg.vod.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.adapter.VodContentAdapter;
import hk.calberio.kdg.vod.adapter.VodGridAdapter;
import hk.calberio.kdg.vod.adapter.VodListAdapter;
import hk.calberio.kdg.vod.dialog.VodFilterDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodListFragment extends BaseFragment2 {

    public static final String ARG_CATE_TYPE = "cateType";

    /**
     * Each constant selects filter visibility in initFilter, the sort mode in initSortView, the
     * adapter in initListView and the request made by loadFirstPage and loadNextPage.
     */
    public enum VodCategory {
        Vod_Index_Recommend, Vod_Index_Save,Vod_Index_List, Vod_Teacher_Mine, Vod_Hot_Video, Vod_Hot_Programme, Vod_New_Video, Vod_New_Programe, Vod_Receive_Video, Vod_Video_Record,Vod_Programme_Record
    }

	private VodCategory cateType;
	private String phaseId;
	private String phaseCodes;
	private String subjectIds;
	private String categoryIds;
	private String unitIds;
	
	/**
	 * Sort code sent with hot and new queries; hot categories alternate between 3 and 4, new
	 * categories between 1 and 2, and categories without a sort bar keep 1.
	 */
	private int sortType;
	
    /**
     * One-based page number; onRefresh sets it to 1, onLoadMore increments it, and onTaskResult
     * steps it back when an appended page fails.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Cursor pair sent by the saved and index-list loaders; loadFirstPage resets both to 0, and
     * each programme-page or collect reply overwrites them with lastProgrammeId and lastVideoId.
     */
    private int lastProgrammeId;
    private int lastVideoId;
    /**
     * True while the current request came from a refresh, so its reply replaces the list instead
     * of being appended.
     */
    private boolean isRefresh;

    private TextView emptyView;
    private LinearLayout filterLayout;
    private LinearLayout filterTagLayout;
    private TextView checkTagTv;
    private VodFilterDialog filterDialog;
	
    private LinearLayout sortLayout;
    private TextView sortTv;
    private ImageView sortImg;
    
	private FullListView listView;
	private BaseAdapter adapter;
    /**
     * Cached home reply for the recommend category; new-video pages are written into it under
     * newVideo, and it is rebuilt into cells after each page or after an error.
     */
    private JSONObject indexJson;
    /**
     * New-video pages accumulated apart from itemsArray, so the recommend category can merge them
     * into indexJson.
     */
    private JSONArray videoArray;
    
    /**
     * Builds the fragment with its category and query values; the phase id travels under the key
     * "id", which readArguments reads back with the same key.
     */
    public static VodListFragment newInstance(VodCategory cateType, String phaseId, String phaseCodes, String subjectIds) {
    	VodListFragment fragment = new VodListFragment();
    	Bundle args = new Bundle();
        args.putString("id", phaseId);
        args.putString("phaseCodes", phaseCodes);
        args.putString("subjectIds", subjectIds);
        args.putSerializable(ARG_CATE_TYPE, cateType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before initView, since every init step and loader switches on cateType.
     */
    private void readArguments() {
    	this.cateType = (VodCategory)getArguments().getSerializable(ARG_CATE_TYPE);
        this.phaseId = getArguments().getString("id");
        this.phaseCodes = getArguments().getString("phaseCodes");
        this.subjectIds = getArguments().getString("subjectIds");
    }

    private void initFilter() {
        filterTagLayout = (LinearLayout)rootView.findViewById(R.id.filter_tag_layout);
        checkTagTv = (TextView)rootView.findViewById(R.id.check_tag_tv);
        filterLayout = (LinearLayout)rootView.findViewById(R.id.filter_layout);
    	
        // Only the index list category shows the filter bar; every other category hides it.
        switch (cateType) {
			case Vod_Index_Recommend:
			case Vod_Index_Save:
			case Vod_Teacher_Mine:
			case Vod_Hot_Video:
			case Vod_Hot_Programme:
			case Vod_New_Video:
			case Vod_New_Programe:
			case Vod_Receive_Video:
			case Vod_Video_Record:
			case Vod_Programme_Record:
				filterLayout.setVisibility(View.GONE);
				break;
			case Vod_Index_List:
				filterLayout.setVisibility(View.VISIBLE);
				break;
		}
        
        // Confirming a filter in the dialog passes its JSON result to onFilterChanged, which
        // updates the ids and reloads.
        filterDialog = new VodFilterDialog(activity, subjectIds);
        filterDialog.setConfirmListener(new VodFilterDialog.OnFilterConfirmListener() {
			@Override
			public void onConfirm(String resultStr) {
				onFilterChanged(resultStr);
			}
		});
        
        checkTagTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterDialog.show();
			}
		});
    }
    
    private void initListView() {
        listView = (FullListView)rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging at page 1 and marks the reply to replace the current
                // items.
                pageIndex = 1;
                isRefresh = true;
                loadFirstPage();
            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request so the loaders send the next
                // page; onTaskResult undoes this if the request fails.
                pageIndex++;
                isRefresh = false;
                loadNextPage();
            }

            @Override
            public void onStateChanged(int state) {				
            }

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
        });
        
        // Recommend uses the multi-cell content adapter, the two programme categories use a grid,
        // and the remaining categories use a plain list.
        switch (cateType) {
		case Vod_Index_Recommend:
			adapter = new VodContentAdapter(activity);
			break;
		case Vod_Index_Save:
		case Vod_Teacher_Mine:
		case Vod_Hot_Video:
		case Vod_New_Video:
		case Vod_Receive_Video:
		case Vod_Video_Record:
		case Vod_Programme_Record:
		case Vod_Index_List:
			adapter = new VodListAdapter(activity);
			break;
		case Vod_Hot_Programme:
		case Vod_New_Programe:
			adapter = new VodGridAdapter(activity);
			break;
		}
        listView.setAdapter(adapter);
    }
    
    private void initSortView() {
    	sortLayout = (LinearLayout)rootView.findViewById(R.id.sort_layout);
    	sortTv = (TextView)rootView.findViewById(R.id.sort_tv);
    	sortImg = (ImageView)rootView.findViewById(R.id.sort_img);
    	sortTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sort direction is flipped first so the refresh that follows sends the new
				// sortType.
				toggleSort();
				refreshListView();
			}
		});
    	switch (cateType) {
		case Vod_Index_Recommend:
		case Vod_Index_Save:
		case Vod_Teacher_Mine:
		case Vod_Receive_Video:
		case Vod_Video_Record:
		case Vod_Programme_Record:
		case Vod_Index_List:
			// Categories without a sort control still send sortType 1 wherever their loader uses
			// it.
			sortType = 1;
			sortLayout.setVisibility(View.GONE);
			break;
		case Vod_Hot_Video:
		case Vod_Hot_Programme:
		case Vod_New_Video:
		case Vod_New_Programe:
			// Hot lists start at code 3 and new lists at code 1; toggleSort flips them to 4 or 2
			// and back.
			switch (cateType) {
			case Vod_Hot_Video:
			case Vod_Hot_Programme:
				sortType = 3;
				sortTv.setText(R.string.vod_hot_level);
				break;
			case Vod_New_Video:
			case Vod_New_Programe:
				sortType = 1;
				sortTv.setText(R.string.vod_update_add);
				break;
			}
			sortLayout.setVisibility(View.VISIBLE);
			break;
		}
    }
    
    /**
     * 加载老师的课程
     */
    private void loadTeacherMine() {
        HashMap<String, Object> params = TaskParams.buildVideoListParams("", "", pageIndex, pageSize);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载首页推荐内容
     */
    private void loadIndexRecommend() {
        HashMap<String, Object> params = TaskParams.buildVideoHomeParams(phaseId, phaseCodes, pageIndex, pageSize);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }
    
    /**
     * 加载热门单课
     */
    private void loadHotVideo() {
        HashMap<String, Object> params = TaskParams.getVideoPageParams(pageIndex, pageSize, "", phaseId, subjectIds, categoryIds, unitIds, sortType);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载新增套课
     */
    private void loadNewProgramme() {
        HashMap<String, Object> params = TaskParams.getVideoProgrammePageParams(pageIndex, pageSize, "", phaseId, phaseCodes, subjectIds, categoryIds, unitIds, sortType);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }
    
    /**
     * 加载新课
     */
    private void loadNewVideo() {
    	// For the recommend category the subject filter is cleared on the field itself, so this
    	// and every later request from this fragment sends an empty subject list.
    	if (cateType == VodCategory.Vod_Index_Recommend) {
    		subjectIds = "";
    	}
        HashMap<String, Object> params = TaskParams.getVideoPageParams(pageIndex, pageSize, "", phaseId, subjectIds, categoryIds, unitIds, sortType);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载已保存的课程
     */
    private void loadIndexSave() {
        // Saved content pages by the cursor pair as well as by pageIndex.
        HashMap<String, Object> params = TaskParams.getVideoSaveParams(pageIndex, pageSize, lastProgrammeId, lastVideoId, "", "");
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载套课历史
     */
    private void loadProgrammeRecord() {
        HashMap<String, Object> params = TaskParams.buildVideoProgrammeHistoryParams(pageIndex, pageSize);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }
    
    /**
     * 加载收到的课程
     */
    private void loadReceiveVideo() {
        HashMap<String, Object> params = TaskParams.videoReceiveParams(pageIndex, pageSize, phaseId, subjectIds);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }
    
    /**
     * 加载单课历史
     */
    private void loadVideoRecord() {
        HashMap<String, Object> params = TaskParams.getVideoHistoryParams(pageIndex, pageSize);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载首页列表
     */
    private void loadIndexList() {
        HashMap<String, Object> params = TaskParams.getVideoProgrammeVideoPageParams(pageIndex, pageSize, lastProgrammeId, lastVideoId, "", phaseId, phaseCodes, subjectIds, categoryIds, unitIds);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * 加载分类热门套课
     */
    private void loadHotProgramme() {
        HashMap<String, Object> params = TaskParams.getVideoProgrammePageParams(pageIndex, pageSize, "", phaseId, phaseCodes, subjectIds, categoryIds, unitIds, sortType);
    	TaskParams.getInstance(activity).executeTask(params, this);
    }
    
    /**
     * Accumulated rows shown by most categories; isRefresh decides whether a reply replaces it or
     * is merged onto it.
     */
    private JSONArray itemsArray;
    /**
     * Flattens the cached home reply into the cell list the content adapter renders. Each entry is
     * tagged with CellViewType, in this order: 1 for the combined hot block, 2 for Q&A, 4 for each
     * received video, 3 for the new-programme block and 0 for each new video. Grouped sections
     * become one cell holding an items array. Received and new videos get one cell each, with
     * title and phase data only on the first. Example: 2 hot videos, no Q&A, 3 received, no new
     * programmes and 10 new videos give 1 + 3 + 10 = 14 cells.
     */
    private void buildRecommendItems(JSONObject dataJson) {
        if (activity == null || dataJson == null) {
            return;
        }
        
        itemsArray = new JSONArray();
        
        // Only the recommend and saved categories fill cells; for any other category the list is
        // set empty and the empty view appears.
        if (cateType == VodCategory.Vod_Index_Recommend || cateType == VodCategory.Vod_Index_Save) {
	        // 热门套课/单课
	        JSONArray hotVideoArray = dataJson.optJSONArray("hotVideo");
	        JSONArray hotProgrammeArray = dataJson.optJSONArray("hotVideoProgramme");
	        JSONObject hotObj = new JSONObject();
	        try {
	        	hotObj.put("CellViewType", 1);
	        	hotObj.put("phaseId", phaseId);
        		hotObj.put("phaseCodes", phaseCodes);
		        if (hotVideoArray != null && hotVideoArray.length() > 0) {
		        	hotObj.put("hotVideo", hotVideoArray);
		        }
		        if (hotProgrammeArray != null && hotProgrammeArray.length() > 0) {
		        	hotObj.put("hotVideoProgramme", hotProgrammeArray);
		        }
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
	        // The hot cell is added only when at least one of its two arrays was non-empty.
	        if (hotObj.has("hotVideo") || hotObj.has("hotVideoProgramme")) {
	        	itemsArray.put(hotObj);
	        }
	        
	        // Q&A
			JSONArray qaArray = dataJson.optJSONArray("userBarrage");
			if (qaArray != null && qaArray.length() > 0) {
		        JSONObject qaObj = new JSONObject();
				try {
					qaObj.put("CellViewType", 2);
					qaObj.put("items_title", getString(R.string.vod_qanda));
					qaObj.put("items", qaArray);
		        	qaObj.put("phaseId", phaseId);
	        		qaObj.put("phaseCodes", phaseCodes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				itemsArray.put(qaObj);
			}

	        // 收到的课程
			JSONArray receiveVideoArray = dataJson.optJSONArray("receiveVideo");
			if (receiveVideoArray != null && receiveVideoArray.length() > 0) {
				for (int i = 0; i < receiveVideoArray.length(); i++) {
					try {
						JSONObject itemObj = receiveVideoArray.optJSONObject(i);
						// Received video objects from the reply are tagged in place, so the same
						// objects inside indexJson keep these keys on later rebuilds.
						itemObj.put("CellViewType", 4);
						if (i == 0) {
				        	itemObj.put("phaseId", phaseId);
			        		itemObj.put("phaseCodes", phaseCodes);
							itemObj.put("items_title", getString(R.string.vod_receive_video));
						}
						itemsArray.put(itemObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
        
			// 新增套课
			JSONArray newProgrammeArray = dataJson.optJSONArray("newVideoProgramme");
			if (newProgrammeArray != null && newProgrammeArray.length() > 0) {
		        JSONObject programmeObj = new JSONObject();
				try {
					programmeObj.put("CellViewType", 3);
					programmeObj.put("items_title", getString(R.string.vod_new_programe));
					programmeObj.put("items", newProgrammeArray);
		        	programmeObj.put("phaseId", phaseId);
	        		programmeObj.put("phaseCodes", phaseCodes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				itemsArray.put(programmeObj);
			}

			// 最新更新
			JSONArray newVideoArray = dataJson.optJSONArray("newVideo");
			if (newVideoArray != null && newVideoArray.length() > 0) {
				for (int i = 0; i < newVideoArray.length(); i++) {
					try {
						JSONObject itemObj = newVideoArray.optJSONObject(i);
						itemObj.put("CellViewType", 0);
						if (i == 0) {
				        	itemObj.put("phaseId", phaseId);
			        		itemObj.put("phaseCodes", phaseCodes);
							itemObj.put("items_title", getString(R.string.vod_new_video));
						}
						itemsArray.put(itemObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
        }

        // Runs for every category, so the empty view always matches the cell count.
        adapter.setData(itemsArray);
        if (itemsArray.length() > 0) {
        	this.emptyView.setVisibility(View.GONE);
        } else {
        	this.emptyView.setVisibility(View.VISIBLE);
        }
    }
    
    // 加载第一页数据
    private void loadFirstPage() {
    	// The saved and index-list categories reset their cursors here so a refresh starts from
    	// the beginning; the other categories page by pageIndex alone.
    	switch (cateType) {
		case Vod_Index_Recommend:
			loadIndexRecommend();
			break;
		case Vod_Index_Save:
			lastProgrammeId = 0;
			lastVideoId = 0;
			loadIndexSave();
			break;
		case Vod_Teacher_Mine:
			loadTeacherMine();
			break;
		case Vod_Hot_Video:
			loadHotVideo();
			break;
		case Vod_Hot_Programme:
			loadHotProgramme();
			break;
		case Vod_New_Video:
			loadNewVideo();
			break;
		case Vod_New_Programe:
			loadNewProgramme();
			break;
		case Vod_Receive_Video:
			loadReceiveVideo();
			break;
		case Vod_Video_Record:
			loadVideoRecord();
			break;
		case Vod_Programme_Record:
			loadProgrammeRecord();
			break;
		case Vod_Index_List:
			lastProgrammeId = 0;
			lastVideoId = 0;
			loadIndexList();
			break;
		}
    }
    
    // 加载下一页数据
    private void loadNextPage() {
    	switch (cateType) {
		// Load-more for recommend fetches further new-video pages rather than another home reply;
		// the Video_Page branch of onTaskResult merges them into indexJson.
		case Vod_Index_Recommend:
			loadNewVideo();
			break;
		case Vod_Index_Save:
			loadIndexSave();
			break;
		case Vod_Teacher_Mine:
			loadTeacherMine();
			break;
		case Vod_Hot_Video:
			loadHotVideo();
			break;
		case Vod_Hot_Programme:
			loadHotProgramme();
			break;
		case Vod_New_Video:
			loadNewVideo();
			break;
		case Vod_New_Programe:
			loadNewProgramme();
			break;
		case Vod_Receive_Video:
			loadReceiveVideo();
			break;
		case Vod_Video_Record:
			loadVideoRecord();
			break;
		case Vod_Programme_Record:
			loadProgrammeRecord();
			break;
		case Vod_Index_List:
			loadIndexList();
			break;
		}
    }
    
    /**
     * Expects a JSON object with checkString, categoryIds and unitIds. An empty checkString
     * restores the default label. Malformed JSON leaves the filter unchanged and skips the reload.
     */
    private void onFilterChanged(String resultStr) {
		try {
			JSONObject retJson = new JSONObject(resultStr);
			if (TextUtils.isEmpty(retJson.optString("checkString"))) {
				this.checkTagTv.setText(R.string.vod_category_unit);
			} else {
				this.checkTagTv.setText(retJson.optString("checkString"));
			}
			this.categoryIds = retJson.optString("categoryIds");
			this.unitIds = retJson.optString("unitIds");
			refreshListView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Only the hot and new categories change anything here; the up arrow marks the alternate code
     * (4 or 2) and the down arrow marks the starting code.
     */
    private void toggleSort() {
		switch (cateType) {
		case Vod_Hot_Video:
		case Vod_Hot_Programme:
			if (sortType == 3) {
				sortType = 4;
				sortImg.setImageResource(R.drawable.icon_sort_up);
			} else {
				sortType = 3;
				sortImg.setImageResource(R.drawable.icon_sort_down);
			}
			break;
		case Vod_New_Video:
		case Vod_New_Programe:
			if (sortType == 1) {
				sortType = 2;
				sortImg.setImageResource(R.drawable.icon_sort_up);
			} else {
				sortType = 1;
				sortImg.setImageResource(R.drawable.icon_sort_down);
			}
			break;
		}
    }
    
    private void initView() {
		// rootView must exist before the init steps below, which all look up their views in it.
		this.rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_vod_content, null);
		this.emptyView = (TextView)rootView.findViewById(R.id.null_tv);
    	
    	// Sort setup runs before the list is built, so sortType is set before the first refresh.
    	initFilter();
    	initSortView();
        initListView();
    }
    
    /**
     * Starts the list's refresh; the onRefresh callback set in initListView is where page one is
     * requested. The null check makes this a no-op before initView.
     */
    public void refreshListView() {
        if (this.listView != null) {
        	listView.startRefresh();
        }
	}
    
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object result) {
		super.onTaskResult(type, result);
		// The loading dialog is dismissed and the list leaves its loading state whatever the
		// result.
		dismissDialog(BaseActivity.DIALOG_LOADING);
		this.listView.resetState();
		// A failed load-more (any non-JSON result) steps pageIndex back, so the next load-more
		// asks for the same page again; a failure fetching page 3 leaves pageIndex at 2, and the
		// retry increments it to 3.
		if (!(result instanceof JSONObject) && !this.isRefresh)
			this.pageIndex--;
		
		if (result instanceof Error) {
			// On an error the recommend category rebuilds its cells from the cached home reply, so
			// the screen keeps its last content.
			if (cateType == VodCategory.Vod_Index_Recommend && indexJson != null) {
				buildRecommendItems(indexJson);
			}
			showMessage(((Error) result).getMessage());
			return;
		}
		
		JSONObject dataJson = null;
		if (result instanceof JSONObject) {
			dataJson = (JSONObject) result;
		}
		// A result that is neither an Error nor a JSONObject ends here with no change to the list.
		if (dataJson == null) {
			return;
		}
		
		switch (type) {
		case TaskType_Video_Receive_Video:
		case TaskType_Video_Video_History:
		case TaskType_Video_Programme_History: {
			JSONArray jsonArray = dataJson.optJSONArray("data");
			if (this.isRefresh) {
				itemsArray = jsonArray;
			} else {
				itemsArray = MiscUtils.mergeJsonArrays(itemsArray, jsonArray);
			}
			// Another page is offered only when this page came back exactly full: with pageSize
			// 10, a page of 10 enables load-more, while a page of 7 or a missing array disables
			// it.
			if (jsonArray != null && jsonArray.length() == this.pageSize) {
				this.listView.setRemoreable(true);
			} else {
				this.listView.setRemoreable(false);
			}
			this.listView.resetState();
			adapter.setData(itemsArray);
			if (itemsArray != null && itemsArray.length() > 0) {
				this.emptyView.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			break;
		}
		case TaskType_Videoprogramme_Video_Page:
		case TaskType_Video_Programme_Collect: {
			// These replies page by cursor, so the returned ids are stored for the next request,
			// and load-more stays on while any items arrive.
			lastProgrammeId = dataJson.optInt("lastProgrammeId");
			lastVideoId = dataJson.optInt("lastVideoId");
			JSONArray jsonArray = dataJson.optJSONArray("dataList");
			if (this.isRefresh) {
				itemsArray = jsonArray;
			} else {
				itemsArray = MiscUtils.mergeJsonArrays(itemsArray, jsonArray);
			}
			if (jsonArray != null && jsonArray.length() > 0) {
				this.listView.setRemoreable(true);
			} else {
				this.listView.setRemoreable(false);
			}
			this.listView.resetState();
			adapter.setData(itemsArray);
			if (itemsArray != null && itemsArray.length() > 0) {
				this.emptyView.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			break;
		}
		
		case TaskType_Video_Video_Programme_Page: {
			JSONArray jsonArray = dataJson.optJSONArray("data");
			if (this.isRefresh) {
				itemsArray = jsonArray;
			} else {
				itemsArray = MiscUtils.mergeJsonArrays(itemsArray, jsonArray);
			}
			// The programme grid reply is wrapped into one row object whose items field holds
			// every accumulated programme.
			JSONArray itemsArr = new JSONArray();
			JSONObject itemJson = new JSONObject();
			try {
				itemJson.put("items", itemsArray);
				itemsArr.put(itemJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray != null && jsonArray.length() == this.pageSize) {
				this.listView.setRemoreable(true);
			} else {
				this.listView.setRemoreable(false);
			}
			this.listView.resetState();
			adapter.setData(itemsArr);
			if (itemsArray != null && itemsArray.length() > 0) {
				this.emptyView.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			break;
		}
		case TaskType_Video_Video_Page: {
			JSONArray jsonArray = dataJson.optJSONArray("data");
			if (this.isRefresh) {
				videoArray = jsonArray;
			} else {
				videoArray = MiscUtils.mergeJsonArrays(videoArray, jsonArray);
			}
			if (jsonArray != null && jsonArray.length() == this.pageSize) {
				this.listView.setRemoreable(true);
			} else {
				this.listView.setRemoreable(false);
			}
			this.listView.resetState();
			// For recommend, the merged new-video pages replace newVideo in the cached home reply
			// and all cells are rebuilt; if no home reply has arrived yet, nothing is shown.
			if (cateType == VodCategory.Vod_Index_Recommend) {
				if (indexJson == null) {
					break;
				}
				try {
					indexJson.put("newVideo", videoArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				buildRecommendItems(indexJson);
			} else {
				this.listView.resetState();
				adapter.setData(videoArray);
				if (videoArray != null && videoArray.length() > 0) {
					this.emptyView.setVisibility(View.GONE);
				} else {
					this.emptyView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		case TaskType_Video_List: {
			JSONArray jsonArray = dataJson.optJSONArray("list");
			if (this.isRefresh) {
				itemsArray = jsonArray;
			} else {
				itemsArray = MiscUtils.mergeJsonArrays(itemsArray, jsonArray);
			}
			// This branch enables load-more when the page has at least pageSize entries.
			if (jsonArray != null && jsonArray.length() >= this.pageSize) {
				this.listView.setRemoreable(true);
			} else {
				this.listView.setRemoreable(false);
			}
			this.listView.resetState();
			adapter.setData(itemsArray);
			if (itemsArray != null && itemsArray.length() > 0) {
				this.emptyView.setVisibility(View.GONE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			break;
		}
		case TaskType_Video_Home:
			// A fresh home reply is cached and then the first new-video page is requested; that
			// reply fills the newVideo section of the recommend cells.
			if (adapter instanceof VodContentAdapter) {
				((VodContentAdapter)adapter).markAllForRebind();
			}
			indexJson = dataJson;
			loadNewVideo();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments, views and the first refresh must run in this order, since the views depend on
		// cateType and the refresh needs the list.
		readArguments();
		initView();
    	refreshListView();
	}
}

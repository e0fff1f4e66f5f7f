/*
 * Shows one of two campaign panels inside a fragment, chosen by the page type: a static detail
 * panel filled from the campaign JSON, or a paged member list fetched through UserSession.
 * setPageType and setCampaignData must be called before onCreate, because onCreate reads them once
 * to build the content. setKeyword is meant for the member list, which is also set up in onCreate.
 * The member list asks for pages through loadMembers, and the answers come back in onTaskResult.
 * There each result replaces or extends members, advances page, and tells the list whether more
 * can be loaded.
 */
package hk.calberio.kdg.campaign;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.attendance.StudentProfileActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignFragment extends BaseFragment2 {
	private FrameLayout contentLayout;
	private View view;

	/**
	 * Read only in onCreate; if it is still null there, no panel is added and the content frame
	 * stays empty.
	 */
	private CampaignPageType pageType = null;
	private JSONObject campaignData = null;
	
	/**
	 * Next page number to request; reset to 1 on pull-to-refresh and incremented only after a full
	 * page of 20 rows arrives.
	 */
	private int page = 1;
	/**
	 * True when the next result should replace members instead of being appended; it also makes
	 * loadMembers show the refresh indicator.
	 */
	private boolean refresh = true;
	private String keyword = "";
	/**
	 * Rows shown by the member adapter; null until the first result, which getCount reports as
	 * zero rows.
	 */
	private JSONArray members;
	private FullListView memberList;
	private BaseListAdapter memberAdapter;

	/**
	 * Builds the detail panel; if campaignData is null, the inflated layout is returned unfilled.
	 */
	private View createDetailView() {
		view = View.inflate(activity, R.layout.view_campaign_detail, null);
		if (campaignData != null) {
			// The date line needs both start and end; if either is missing the row is made
			// INVISIBLE, so it keeps its space, while the rows below are removed with GONE.
			if(!TextUtils.isEmpty(campaignData.optString("start_date"))&&
				!TextUtils.isEmpty(campaignData.optString("end_date"))){
				((TextView)view.findViewById(R.id.tv_camp_date)).setText(
						String.format(getString(R.string.campaignlist_start_end_date), 
								campaignData.optString("start_date"),campaignData.optString("end_date")));
				view.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
			}
			// Each optional row is hidden together with its divider view when its field is empty;
			// optString gives an empty string for absent keys, so missing fields are hidden too.
			if(campaignData.optString("teacher_names").equals("")){
				view.findViewById(R.id.ll_camp_teacher).setVisibility(View.GONE);
				view.findViewById(R.id.v_camp_teacher).setVisibility(View.GONE);
			}
			if(campaignData.optString("class_num").equals("")){
				view.findViewById(R.id.ll_camp_num).setVisibility(View.GONE);
				view.findViewById(R.id.v_camp_num).setVisibility(View.GONE);
			}
			if(campaignData.optString("detail").equals("")){
				view.findViewById(R.id.ll_camp_detail).setVisibility(View.GONE);
				view.findViewById(R.id.v_camp_detail).setVisibility(View.GONE);
			}
			((TextView)view.findViewById(R.id.tv_camp_ability)).setText(
					campaignData.optString("abilitys_names"));
			((TextView)view.findViewById(R.id.tv_camp_num)).setText(
					campaignData.optString("class_num"));
			((TextView)view.findViewById(R.id.tv_camp_teacher)).setText(
					campaignData.optString("teacher_names"));
			((TextView)view.findViewById(R.id.tv_camp_detail)).setText(
					campaignData.optString("detail"));
		}
		return view;
	}

	/**
	 * Builds the member panel, wires the list callbacks and the adapter, then starts the first
	 * request; loadMembers needs memberList already assigned, which is why it runs last.
	 */
	private View createMemberView() {
		view = View.inflate(activity, R.layout.view_campaign_member, null);
		memberList = (FullListView) view.findViewById(R.id.listView);
		memberList.setScrollbarFadingEnabled(false);
		memberList.setVerticalScrollBarEnabled(false);
		memberList.setReadmoreText(getString(R.string.refresh_more));
		memberList.setReadmoreResource(R.drawable.refresh_animation_list);
		memberList.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onStateChanged(int state) {

			}

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts from page 1, and the result then replaces the list.
				refresh = true;
				page = 1;
				loadMembers();
			}

			@Override
			public void onLoadMore() {
				// Load-more keeps the current page, which onTaskResult already advanced after the
				// last full page, and the result is appended.
				refresh = false;
				loadMembers();
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		memberList.setAdapter(memberAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				if (members == null)
					return 0;
				return members.length();
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled, so every field and the click listener are set again on each
				// call, not only on first inflate.
				if (convertView == null) {
					convertView = View.inflate(activity,
							R.layout.item_campaign_remeber, null);
				}
				final JSONObject item = members.optJSONObject(position);
				ImageLoaderHelper.displayByType(item.optString("head_img"),
						(ImageView) convertView.findViewById(R.id.iv_icon),
						2);
				((TextView) convertView.findViewById(R.id.tv_name)).setText(item
						.optString("name"));
				((TextView) convertView.findViewById(R.id.tv_classname)).
					setText(item.optString("classno"));
				// The listener captures this row's item, so a recycled view gets a fresh listener
				// bound to its new data.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = StudentProfileActivity.createIntent(
								activity, item.toString(),
								item.optString("userid"), 0);
						startActivity(intent);
					}
				});
				return convertView;
			}
		});
		loadMembers();
		return view;
	}

	/**
	 * Sends an asynchronous member request for the current keyword and page; the answer arrives in
	 * onTaskResult as TaskType_CompaignMemberList. It needs memberList set by createMemberView.
	 */
	public void loadMembers() {
		
		if(refresh)
			memberList.startRefresh();
		UserSession.getInstance(activity).executeTask(
				UserSession.buildCompaignMemberListParams(keyword, page), this);
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setPageType(CampaignPageType pageType) {
		this.pageType = pageType;
	}

	public void setCampaignData(JSONObject campaignData) {
		this.campaignData = campaignData;
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object target) {
		super.onTaskResult(taskType, target);
		// On an error the message is shown and the list's loading state is cleared; members, page
		// and the adapter are left unchanged. memberList is null-checked because the detail panel
		// never creates it.
		if (target instanceof Error) {
			showMessage(((Error) target).getMessage());
			if (memberList != null)
				memberList.resetState();
			return;
		}
		JSONObject jsonObject = null;
		if (target instanceof JSONObject) {
			jsonObject = (JSONObject) target;
		}

		switch (taskType) {
		case TaskType_CompaignMemberList: {
			if (jsonObject != null) {
				// A missing list key gives null; on refresh that empties the adapter, since
				// getCount treats null as zero rows.
				JSONArray addAry = jsonObject.optJSONArray("list");
				if(addAry==null||addAry.length()<20){ // fewer than 20 means no further page
					if (refresh) {
						members = addAry;
					} else {
						members = AndroidUtils.mergeJsonArrays(members,addAry);
					}
					memberList.setRemoreable(false);
				}else{
					if (refresh) {
						members = addAry;
					} else {
						members = AndroidUtils.mergeJsonArrays(members,addAry);
					}
					// Example: a 20-row first page moves page from 1 to 2 and keeps load-more on;
					// a following 7-row page is appended for 27 rows and turns load-more off.
					page++;
					memberList.setRemoreable(true);
				}
				
				memberAdapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
		// Clears the list's refresh or load-more indicator after each non-error result.
		memberList.resetState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The root layout is built here in onCreate, and its content frame receives at most one
		// panel, chosen by pageType.
		rootView = (ViewGroup) View.inflate(activity,
				R.layout.fragment_campaign_detail, null);
		contentLayout = (FrameLayout) rootView.findViewById(R.id.fl_content);
		if (pageType != null) {
			if (pageType == CampaignPageType.Type_CampDetail) {
				contentLayout.addView(createDetailView(),
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
			}else if(pageType == CampaignPageType.Type_CampMember){
				contentLayout.addView(createMemberView(),
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
		
	}

}

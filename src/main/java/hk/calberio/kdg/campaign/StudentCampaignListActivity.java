/*
 * Lists a user's campaigns in one scrolling list, with in-school campaigns first and inter-school
 * ones appended after them. Each row opens CampaignDetailActivity with its JSON. A header above
 * the list holds a banner sized in proportion to the screen and a search box shown only for user
 * type 1. showLoadingDeferred sends the list request with the current search keyword. onTaskResult
 * merges the two returned arrays into campaignList and records in campaignCount where the first
 * part ends, which getView uses to place section titles and hide student counts.
 */
package hk.calberio.kdg.campaign;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentCampaignListActivity extends BaseActivity{

	private View  headerView;
	private FullListView listView;
	/**
	 * campaignList holds the merged rows; outsideList keeps the inter-school rows as returned.
	 */
	private JSONArray campaignList,outsideList;
	private BaseListAdapter adapter;
	private EditText searchInput;
	private RelativeLayout searchBackground;
	private String userId = "";
	/**
	 * Number of in-school rows, which is also the index of the first inter-school row in
	 * campaignList.
	 */
	private int campaignCount;
	/**
	 * Trimmed text from the last search action, sent with every list request.
	 */
	private String searchKeyword ="";
	private void initHeaderView(){
		headerView = View.inflate(this, R.layout.item_head_campaign_list, null);
		View topBg = headerView.findViewById(R.id.top_bg);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topBg.getLayoutParams();
		int width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// Example: a 750-pixel-wide display gives 184*750/375 = 368 pixels; multiplying before
		// dividing keeps integer precision.
		lp.height = 184*width/375;//按比例计算出高度
		topBg.setLayoutParams(lp);
		
		searchInput = (EditText) headerView.findViewById(R.id.et_search);
		searchBackground = (RelativeLayout) headerView.findViewById(R.id.rl_bg_search);
		
		UserSession userSession = UserSession.getInstance(this);
		int utype = userSession.getUserType();
		// Only user type 1 sees the search box; for others it is removed from the layout.
		if(utype==1){
			headerView.findViewById(R.id.rl_search).setVisibility(View.VISIBLE);
		}else{
			headerView.findViewById(R.id.rl_search).setVisibility(View.GONE);
		}
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Non-blank text keeps the placeholder overlay hidden and the field focusable.
			// Clearing it brings the overlay back and turns focusability off, so the overlay must
			// be tapped again before typing.
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().trim().length()>0){
					searchBackground.setVisibility(View.GONE);
					setSearchFocus(true);
				}else{
					searchBackground.setVisibility(View.VISIBLE);
					setSearchFocus(false);
				}
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action triggers a reload; true is returned for every action, so
				// the other IME actions are consumed and do nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword = searchInput.getText().toString().trim();
					showLoadingDeferred();
					toggleKeyboard(false);
				}
				return true;
			}
		});
		
		// The overlay covers the input; tapping it hides the overlay, makes the input focusable
		// and opens the keyboard.
		searchBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchBackground.setVisibility(View.GONE);
				setSearchFocus(true);
				toggleKeyboard(true);
			}
		});
		
	}
	
	private void setupListView(){
		
		initHeaderView();
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				if(campaignList==null)
					return 0;
				return campaignList.length();
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// A new row is inflated on every call and convertView is ignored, so visibility
				// changes made for one position never carry over to another.
				convertView = View.inflate(activityContext,
						R.layout.item_student_campaign, null);
				final JSONObject campaginObject = campaignList.optJSONObject(position);
				
				// Section titles appear only on the first row of each part: index 0 for in-school
				// and index campaignCount for inter-school. Example: 3 in-school and 2
				// inter-school rows give titles at 0 and 3. With no in-school rows, both tests
				// meet at 0 and the inter-school title is shown.
				if(position==0||position==campaignCount) {
					convertView.findViewById(R.id.camp_type).setVisibility(View.VISIBLE);
					if(position==campaignCount){
						((TextView)convertView.findViewById(R.id.camp_type))
							.setText(getResources().getString(R.string.activity_type_interschool));
					}else{
						((TextView)convertView.findViewById(R.id.camp_type))
							.setText(getResources().getString(R.string.activity_type_internal));
					}
				}
				
				((TextView)convertView.findViewById(R.id.tv_camp_name)).
				setText(campaginObject.optString("name"));
				
				// Only in-school rows show a student count; inter-school rows hide the count and
				// its person icon.
				if(position<campaignCount){
					((TextView)convertView.findViewById(R.id.tv_camp_num)).
					setText(campaginObject.optString("student_count"));
				}else if(position==campaignCount){
					convertView.findViewById(R.id.tv_camp_num).setVisibility(View.GONE);
					convertView.findViewById(R.id.v_icon_person).setVisibility(View.GONE);
				}else if(position>campaignCount){
					convertView.findViewById(R.id.tv_camp_num).setVisibility(View.GONE);
					convertView.findViewById(R.id.v_icon_person).setVisibility(View.GONE);
				}else{
					((TextView)convertView.findViewById(R.id.tv_camp_num)).
					setText(campaginObject.optString("student_count"));
				}
				// Same date rule as elsewhere: both dates are needed, otherwise the row turns
				// INVISIBLE but keeps its space.
				if(!TextUtils.isEmpty(campaginObject.optString("start_date"))&&
						!TextUtils.isEmpty(campaginObject.optString("end_date"))){
					((TextView)convertView.findViewById(R.id.tv_camp_date)).setText(
							String.format(getString(R.string.campaignlist_start_end_date), 
									campaginObject.optString("start_date"),campaginObject.optString("end_date")));
					convertView.findViewById(R.id.tv_camp_date).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.tv_camp_date).setVisibility(View.INVISIBLE);
				}
				TextView tvStatus = (TextView)convertView.findViewById(R.id.tv_camp_status);
				if(campaginObject.optInt("state")==0){ // 0 Ongoing
					tvStatus.setText(getString(R.string.camp_Ongoing));
					tvStatus.setBackgroundResource(R.drawable.shape_bg_rect_blue);
					tvStatus.setTextColor(Color.parseColor("#ffffff"));
				}else{
					// Any state other than 0 is shown as ended, with grey styling.
					tvStatus.setText(getString(R.string.camp_ended));
					tvStatus.setBackgroundResource(R.drawable.shape_bg_rect_grey);
					tvStatus.setTextColor(Color.parseColor("#A0A0A0"));
				}
				// Only the content area opens the detail; the listener looks the row up again by
				// position in campaignList.
				convertView.findViewById(R.id.camp_cpntent).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent whichAct = new Intent(StudentCampaignListActivity.this,CampaignDetailActivity.class);
						whichAct.putExtra("jsonObjectData", campaignList.optJSONObject(position).toString());
						activityContext.startActivity(whichAct);
						
					}
				});
				return convertView;
			}
		});
		// The header becomes part of the list, then the first load starts; this must follow
		// setContentView because listView is looked up from it.
		listView.addHeader(headerView);
		showLoadingDeferred();
	}
	
	private void setupNavBar() {
		((TextView) findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
		findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
		findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StudentCampaignListActivity.this.finish();
			}
		});
	}
	/**
	 * Focusability is switched, not just focus, so the input cannot take focus while the overlay
	 * shows. The null check covers calls made before initHeaderView has run.
	 */
	private void setSearchFocus(boolean focus){
		if(searchInput==null) return;
		searchInput.setFocusable(focus);
		searchInput.setFocusableInTouchMode(focus);
		if(focus) searchInput.requestFocus();
	}

	private void initView() {
		setupNavBar();
		setupListView();
	}
	
	/**
	 * Showing targets the search input; hiding uses the window's decor token, which closes the
	 * keyboard whichever view holds it.
	 */
	public void toggleKeyboard(boolean show){
		
		if(searchInput==null)
			return;
		
		if(show){
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchInput,
					0);
		}else{
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
 				hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object target) {
		super.onTaskResult(taskType, target);
		// The indicators are cleared before any branch, so errors and other task types also stop
		// the spinner and the loading dialog.
		listView.resetState();
		removeDialog(DIALOG_LOADING);
		if (target instanceof Error) {
			showSimpleMessage(((Error) target).getMessage());
			return;
		}
		JSONObject jsonObject = null;
		if (target instanceof JSONObject) {
			jsonObject = (JSONObject) target;
		}
		switch (taskType) {
		case TaskType_CompaignList:{
			if(jsonObject!=null){
				// The in-school count is taken before appending, so campaignCount marks the
				// boundary. Example: list of 3 and outside_list of 2 give campaignCount 3 and 5
				// rows.
				campaignList = jsonObject.optJSONArray("list");
				campaignCount = campaignList.length();
				outsideList = jsonObject.optJSONArray("outside_list");
				for(int i=0;i<outsideList.length();i++){
					try {
						// Appends to the array just received; an element that is not a JSON object
						// makes getJSONObject throw, and it is logged and skipped.
						campaignList.put(outsideList.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Since campaignList now also holds the outside rows, this is true only when both
				// parts are empty; the padding values are raw pixels.
				if(campaignList.length()==0&&outsideList.length()==0){
					TextView tvInvite = new TextView(this);
					
					tvInvite.setText(getString(R.string.isempty_activity_tip));
					tvInvite.setGravity(17);
					tvInvite.setLineSpacing(10.0f,1.0f);
					tvInvite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
					tvInvite.setPadding(75, 328, 100, 0);
					listView.setNoneView(tvInvite);
					listView.getNoneView().setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_list);
		initView();

	}
	
	/**
	 * Shows the list's refresh indicator and sends the campaign list request for the current user
	 * and searchKeyword; the result arrives in onTaskResult. It needs listView set.
	 */
	@Override
	public void showLoadingDeferred() {

		listView.startRefresh();
		userId = UserSession.getInstance(this).getUserId();
		UserSession.getInstance(this).executeTask(
				UserSession.buildCompaignListParams(userId,searchKeyword,"user_id"), this);
	}

}

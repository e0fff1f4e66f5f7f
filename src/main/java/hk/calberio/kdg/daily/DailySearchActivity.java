/*
 * Shows a keyword search screen whose suggestion groups come from the server. requestDailyTags
 * runs from onCreate, from the delete button when nothing has loaded yet, and again after a
 * history clear. Its answer arrives in onTaskResult, which wraps key_word_list and hot_list into
 * named groups, adds the response's list groups, stores the result in tagData and calls
 * renderTags. renderTags builds one section of tappable chips per group, and for the history group
 * a layout listener switches to renderCollapsedTags when the chips need more than two lines; the
 * arrow chip there leads to renderExpandedTags. Tapping a keyword chip or pressing the keyboard
 * search action opens CommunitySearchActivity with that keyword and finishes this screen.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.CommunitySearchActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ZFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySearchActivity extends BaseActivity{
	EditText searchEdit;
	View deleteButton, searchButton;
	View tagLayout;
	
	/**
	 * Group list built in onTaskResult: the history group first, then the hot group, combined with
	 * the response's list array, each group carrying a name and a tags array. It stays null until
	 * the first successful tag response, which onClick checks before refetching.
	 */
	JSONArray tagData;


	/**
	 * Rebuilds the layout_flow container from tagData, removing the earlier sections first so that
	 * a refresh after a history clear does not duplicate them. When tagData is null or empty it
	 * returns before clearing, so the old sections stay on screen.
	 */
	private void renderTags(){
		if(tagData == null || tagData.length() == 0)
			return;
		
		LinearLayout container = (LinearLayout) findViewById(R.id.layout_flow);
		container.removeAllViews();
		for(int i = 0; i < tagData.length(); i++) {
			JSONObject item = tagData.optJSONObject(i);
			// Entries that are not objects are skipped rather than drawn as empty sections.
			if (item == null) {
				continue;
			}
			View child = View.inflate(this, R.layout.layout_daily_search_tag_item, null);
			((TextView) (child.findViewById(R.id.tv_tag_type))).setText(item.optString("name"));
			JSONArray tags = item.optJSONArray("tags");
			ZFlowLayout flowLayout = (ZFlowLayout)child.findViewById(R.id.flowlayout);
			// A group without tags still gets its header section added below, only with an empty
			// flow layout.
			if (tags != null && tags.length() > 0) {
				List<View> views = new ArrayList<View>();
				for (int j = 0;j < tags.length();j++) {
					TextView textview = (TextView)LayoutInflater.from(this).inflate(R.layout.layout_search_flow_item, flowLayout, false);
					// history entries are plain strings, the other groups hold objects
					if(item.optString("name").equals("歷史記錄")) {
						textview.setText(tags.optString(j));
					}else {
						textview.setText(tags.optJSONObject(j).optString("name"));
					}
					textview.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
					textview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The keyword is read back from the tapped chip's text, so the search
							// uses exactly what the chip shows. The edit box is filled first with
							// the cursor at the end, and a chip with empty text only fills the box
							// without leaving the screen.
							String key = ((TextView)v).getText().toString();
							searchEdit.setText(key);
							searchEdit.setSelection(key.length());
							if(!TextUtils.isEmpty(key)) {
							
							Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
							intent.putExtra("keyword", key);
							startActivity(intent);
							// Finishing removes this screen from the back stack, so pressing back
							// from the results skips past it.
							finish();
							}
						}
					});
					views.add(textview);
				}
				// The same list object is handed to the collapse and expand methods later, which
				// clear and refill it.
				flowLayout.setChildren(views);
				// This name is the literal onTaskResult gives the key_word_list group, so only the
				// history section gets the clear icon and the two-line check.
				if(item.optString("name").equals("歷史記錄")) {
					child.findViewById(R.id.clear_img).setVisibility(View.VISIBLE);
					child.findViewById(R.id.clear_img).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestTagsAfterClear();
						}
					});
					// Line counts are only known after the flow layout has been measured, so the
					// check waits for a global layout pass. The listener removes itself first, so
					// later layouts cannot collapse the list again.
					flowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							flowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							int totalLineCount = flowLayout.getLineCount();
							int collapsedCount = flowLayout.getTwoLineViewCount();
							// Both counts are passed on unchanged and become the chip counts that
							// the collapsed and expanded views draw.
							int expandedCount = flowLayout.getExpandLineViewCount();

							// collapse the history to two lines when it overflows
							if (totalLineCount > 2) {
								renderCollapsedTags(collapsedCount,expandedCount, tags, views, flowLayout);
							}
						}
					});
				}
			}
			container.addView(child);
		}		
	}

	/**
	 * Shows the loading dialog, which onTaskResult removes on every response, and has the shared
	 * session run the daily-tags request with this activity as the receiver of the result.
	 */
	private void requestDailyTags(){
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String,Object> params = UserSession.buildDailyTagsParams(true,true);
		UserSession.getInstance(this).executeTask(params, this);
	}
	
	/**
	 * The TaskType_Keyword_Delete result starts requestDailyTags in onTaskResult, so the sections
	 * are rebuilt from the server instead of being edited locally.
	 */
	private void requestTagsAfterClear() {
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession.buildKeywordDeleteParams();
		UserSession.getInstance(this).executeTask(params, this);
	}

	/**
	 * Replaces the history chips with the first collapsedCount entries, read as plain strings,
	 * plus a trailing arrow chip. For example, with collapsedCount 6 and ten history entries, six
	 * keyword chips and the arrow are shown. The arrow's listener captures the same views list,
	 * the tags and both counts so that renderExpandedTags can reuse them.
	 */
	private void renderCollapsedTags(final int collapsedCount,final int expandedCount,final JSONArray tags,final List<View> views,final ZFlowLayout seFlowLayout) {
		views.clear();
		for (int m = 0;m < collapsedCount;m++) {
			TextView textView = (TextView)LayoutInflater.from(activityContext).inflate(R.layout.layout_search_flow_item, seFlowLayout, false);
			textView.setText(tags.optString(m));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = ((TextView)v).getText().toString();
					searchEdit.setText(key);
					searchEdit.setSelection(key.length());
					if(!TextUtils.isEmpty(key)) {
						Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
						intent.putExtra("keyword", key);
						startActivity(intent);
						finish();
					}
				}
			});
			textView.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
			views.add(textView);
		}

		// arrow item that expands the full history
		TextView textView = (TextView)LayoutInflater.from(activityContext).inflate(R.layout.layout_search_flow_item, seFlowLayout, false);
		Drawable arrow = getResources().getDrawable(R.drawable.icon_arrow_down);
		textView.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null);
		// Empty text and zero padding leave only the arrow drawable, so the chip stays small.
		textView.setText("");
		textView.setPadding(0,0,0,0);
		textView.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renderExpandedTags(collapsedCount,expandedCount, tags, views, seFlowLayout);
			}
		});
		views.add(textView);
		seFlowLayout.setChildren(views);
	}

	/**
	 * Draws the first expandedCount history entries without an arrow chip, so an expanded list
	 * stays expanded until renderTags runs again. optString returns an empty string for an index
	 * past the end of tags, and tapping such a chip does not navigate.
	 */
	private void renderExpandedTags(final int collapsedCount,final int expandedCount,final JSONArray tags,final List<View> views,final ZFlowLayout seFlowLayout) {
		views.clear();
		for (int m = 0;m < expandedCount;m++) {
			TextView textView = (TextView)LayoutInflater.from(activityContext).inflate(R.layout.layout_search_flow_item, seFlowLayout, false);
			textView.setText(tags.optString(m));
			textView.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = ((TextView)v).getText().toString();
					searchEdit.setText(key);
					searchEdit.setSelection(key.length());
					if(!TextUtils.isEmpty(key)) {
						Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
						intent.putExtra("keyword", key);
						startActivity(intent);
						finish();
					}
				}
			});
			views.add(textView);
		}
		seFlowLayout.setChildren(views);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views, and the tag request starts as
		// soon as the screen is created.
		setContentView(R.layout.activity_daily_search);
		initView();
		requestDailyTags();

		Bundle bundle = new Bundle();
		// An empty bundle is logged, so the event records only that search was opened.
		logFirebaseEvent("search", bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Wires the search box so that its content decides whether the delete or the search button is
	 * visible. The IME action is set to search so that the editor listener below receives
	 * IME_ACTION_SEARCH.
	 */
	private void initView(){
		deleteButton = findViewById(R.id.btn_del);
		searchButton = findViewById(R.id.btn_search);
		tagLayout = findViewById(R.id.tag_layout);
		searchEdit = (EditText)findViewById(R.id.et_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Comparing against an empty string is only an emptiness test: an empty box shows
				// the search button, and any text swaps in the delete button.
				if(searchEdit.getText().toString().equalsIgnoreCase("")) {
					deleteButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.VISIBLE);
				}else {
					deleteButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.GONE);
				}
			}
		});
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					AndroidUtils.hideSoftInput(DailySearchActivity.this);
					// Unlike chip taps, typed input is trimmed before the check and before
					// sending, so a box holding only spaces keeps the user here. The action is
					// reported as handled either way.
					if (! TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
						
						Intent toSearch = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
						toSearch.putExtra("keyword",  searchEdit.getText().toString().trim());
						startActivity(toSearch);
						finish();
					}
					
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onTaskResult( ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType,  result);
		// The dialog is removed before the error check so a failed request still closes it. An
		// Error shows a toast and leaves tagData as it was, and a result that is not an object
		// leaves retObj null, so the tags case does nothing.
		removeDialog(DIALOG_LOADING);
		if (result instanceof Error) {
			showToast(((Error) result).getMessage());
			return;
		}
		JSONObject retObj = null;
		if (result instanceof JSONObject) {
			retObj = (JSONObject)result;
		}
		switch(taskType) {
		case TaskType_GetDailyTagsParams:
			if (retObj != null) {
				// Order here is the order of the sections on screen: history first, hot second,
				// then what mergeJsonArrays takes from the list array.
				JSONArray tags = new JSONArray();
				JSONArray history = retObj.optJSONArray("key_word_list");
				JSONObject historyGroup = new JSONObject();
				try {
					// renderTags compares against this exact literal in two places, so any change
					// to it must be made in all three.
					historyGroup.put("name","歷史記錄");
					historyGroup.put("tags",history);
					tags.put(historyGroup);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray hot = retObj.optJSONArray("hot_list");
				JSONObject hotGroup = new JSONObject();
				try {
					hotGroup.put("name",getString(R.string.hot));
					hotGroup.put("tags",hot);
					tags.put(hotGroup);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray total = retObj.optJSONArray("list");
				tagData = AndroidUtils.mergeJsonArrays(tags, total);
				renderTags();
			}
			break;
		case TaskType_Keyword_Delete:
			requestDailyTags();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The delete button empties the box and shows the tag layout again. Tags are refetched only if
	 * none have arrived yet, so the sections already shown are otherwise reused. Other view ids
	 * fall through with no action.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			searchEdit.setText("");
			tagLayout.setVisibility(View.VISIBLE);
			if(tagData == null)
				requestDailyTags();
			break;
		}
	}
}

/*
 * Searches admissions sign-in records by keyword for one chosen day and lists the matches page by
 * page. The keyword is captured only when the search key or button is pressed; both then call
 * startRefresh, whose onRefresh requests page 1. Load-more asks for later pages with the same
 * keyword and date, and changing the day keeps the last keyword and refreshes. onTaskResult uses
 * page, refreshing and records, which it shares with the listener, to replace or append rows and
 * to undo a failed page step.
 */
package hk.calberio.kdg.interview;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.interview.adapter.InterViewUserAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterViewSearchActivity extends BaseActivity implements View.OnClickListener  {

	private EditText searchEdit;
	private TextView searchBtn;
	private TextView dateTv;
	private ImageView lastDayBtn;
	private ImageView nextDayBtn;
	
	/**
	 * The day sent with every search; it starts at the moment the screen opens and shifts by
	 * exactly 86,400,000 ms per arrow press, with no limit in either direction.
	 */
	private Date date;
	/**
	 * The last captured query, trimmed; it is null until the first search press, and typing alone
	 * does not change it.
	 */
	private String keyword;
	
	/**
	 * Compares formatted strings as the message list does, so only a date on the current day gets
	 * the today suffix.
	 */
	private String formatDateLabel() {
		if (MiscUtils.formatDate(date).equals(MiscUtils.formatDate(new Date()))) {
			return MiscUtils.formatDate(date) + getString(R.string.iv_today);
		} else {
			return MiscUtils.formatDate(date);
		}
	}
	
	private FullListView listView;
	private TextView emptyTv;
	private InterViewUserAdapter adapter;
	/**
	 * Rows for the current keyword and day: page 1 replaces them and later pages are merged onto
	 * them.
	 */
	private JSONArray records;
	private boolean refreshing;
	private int page = 1;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_inter_view_search);

		// Must run before initView, which writes the date label from this field.
		initDate();
		initView();
		// Nothing is requested at start; the list stays empty until a search or a date change
		// calls startRefresh.
		setupListView();
	}
	
	private void initDate(){
		date = new Date();
	}
	
	private void setupListView() {
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		
		listView.setOnListener(new FullListView.FullListListener() {
			
			@Override
			public void onStateChanged(int state) {
			}
			
			@Override
			public void onRefresh() {
				// refreshing makes the result replace this.records, and
				// load-more's false makes it append.
				refreshing = true;
				page = 1;
				requestSearch();
			}
			
			@Override
			public void onLoadMore() {
				refreshing = false;
				page += 1;
				requestSearch();
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		adapter = new InterViewUserAdapter(activityContext);
		listView.setAdapter(adapter);
	}
	
	private void requestSearch() {
		// Keyword and date are read when the request is sent, so a load-more uses the keyword
		// captured by the last search press.
		HashMap<String, Object> param = TaskParams.buildSignInSearchParams(
				keyword, MiscUtils.formatDate(date), page, pageSize);
		TaskParams.getInstance(this).executeTask(param, this);
	}
	
	private void previousDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Steps back exactly 24 hours in milliseconds; nextDay mirrors this going forward, and
		// neither arrow is ever disabled.
		long timeInMillis = cal.getTime().getTime() - 1000 * 24 * 60 * 60;
		cal.setTimeInMillis(timeInMillis);
		date = cal.getTime();

		dateTv.setText(formatDateLabel());
		syncCalendarToDate();
		listView.startRefresh();
	}
	
	private void syncCalendarToDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
	}
	
	private void nextDay() {		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long timeInMillis = cal.getTime().getTime() + 1000 * 24 * 60 * 60;
		cal.setTimeInMillis(timeInMillis);
		date = cal.getTime();
		
		dateTv.setText(formatDateLabel());
		syncCalendarToDate();
		listView.startRefresh();
	}

	private void initView() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E4E8ED"), 20));
		// Sets the keyboard's action key to search so that onEditorAction receives
		// IME_ACTION_SEARCH.
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
	        {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // Only the search action is handled and consumed; returning false for other
	                // actions leaves them to their default handling.
	                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                	keyword = searchEdit.getText().toString().trim();
	                	listView.startRefresh();
					
	                	//隐藏软键盘
	                	MiscUtils.hideKeyboard(InterViewSearchActivity.this);
						return true;
					}
					return false;
				}
			});
        
        searchBtn = (TextView) findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 20));
        searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does the same as the keyboard search action: capture the trimmed text, then
				// refresh from page 1.
				keyword = searchEdit.getText().toString().trim();
            	listView.startRefresh();
            	
            	//隐藏软键盘
            	AndroidUtils.hideSoftInput(InterViewSearchActivity.this);
			}
		});

		lastDayBtn = (ImageView) findViewById(R.id.last_btn);
		nextDayBtn = (ImageView) findViewById(R.id.next_btn);
		dateTv = (TextView) findViewById(R.id.date_tv);

		// Both arrows start active, so future days can be chosen, unlike the home list in the
		// message screen.
		nextDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
		nextDayBtn.setOnClickListener(this);
		lastDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
		lastDayBtn.setOnClickListener(this);
		dateTv.setText(formatDateLabel());
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object task) {
		super.onTaskResult(taskType, task);
		
		removeDialog(DIALOG_LOADING);
		
		listView.resetState();
		// Any non-JSON result during a load-more, whatever its task type, rolls page back before
		// the error return. For example, a failure on page 2 resets page to 1, so the next
		// load-more tries 2 again.
		if (!(task instanceof JSONObject) && !refreshing) {
			page -= 1;
		}
		
		if (task instanceof Error) {
			showSimpleMessage(((Error) task).getMessage());
			return;
		}
		
		JSONObject responseJson = null;
		if (task instanceof JSONObject) {
			responseJson = (JSONObject) task;
		}
		
		if(responseJson == null) {
			return ;
		}
		
		switch (taskType) {
		case TaskType_Admissions_Sign_In_Search:{
			JSONArray records = responseJson.optJSONArray("records");
			if (refreshing) {
	            this.records = records;
	        } else {
	            this.records = MiscUtils.mergeJsonArrays(this.records, records);
	        }
			
			// Exactly pageSize rows keep load-more on; for example, 10 rows enable it and 4
			// disable it.
			if (null == records || records.length() != pageSize) {
	            listView.setRemoreable(false);
	        } else {
	            listView.setRemoreable(true);
	        }
			
			// Search rows never show the isMore marker.
			adapter.setMoreEnabled(false);
			adapter.setData(this.records);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.last_btn:
			previousDay();
			break;
		case R.id.next_btn:
			nextDay();
			break;
		}
	}
}

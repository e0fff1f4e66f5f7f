/*
 * Shows classrooms as a grid, where each tile has a rotating background, the class short name and
 * its activity count; tapping a tile opens CampaignListActivity for that class. initView starts
 * the room list request behind a loading dialog. onTaskResult hands a JSON result to
 * parseClassList, which stores class_list, loads the background array once and attaches the
 * adapter. The background TypedArray is released in onDestroy.
 */
package hk.calberio.kdg.campaign;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachRoomActivity extends BaseActivity {

	private GridView gridView;
	/**
	 * Loaded on the first result and recycled in onDestroy.
	 */
	private TypedArray bgArray;
	private JSONArray classList;

	/**
	 * Created with the activity but attached to the grid only after data arrives, so getView can
	 * rely on bgArray being loaded.
	 */
	private BaseListAdapter adapter = new BaseListAdapter() {

		@Override
		public int getCount() {
			if (classList == null)
				return 0;
			return classList.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(TeachRoomActivity.this,
						R.layout.item_teach_room_list, null);
			}
			JSONObject jsonObject = classList.optJSONObject(position);
			if (jsonObject != null) {
				// Backgrounds cycle by position modulo the array length; for example, with 4
				// drawables, position 5 uses drawable 1.
				convertView
						.findViewById(R.id.iv_room)
						.setBackgroundDrawable(
								bgArray.getDrawable(position % bgArray.length()));
				((TextView)convertView.findViewById(R.id.tv_classroom1)).setText(jsonObject.optString("short_name"));
				((TextView)convertView.findViewById(R.id.tv_classroom2)).setText(jsonObject.optString("short_name"));
				((TextView)convertView.findViewById(R.id.tv_active_num)).setText(
						String.format(getString(R.string.teachroom_item_active_num),  jsonObject.optString("activity_count")));
			}
			return convertView;
		}
	};

	/**
	 * Replaces classList; a missing key leaves it null, which the adapter shows as an empty grid.
	 * Setting the adapter again on each result refreshes the grid.
	 */
	private void parseClassList(JSONObject jsonObject) {
		classList = jsonObject.optJSONArray("class_list");
		if (bgArray == null)
			bgArray = getResources().obtainTypedArray(R.array.teachroom_item_bg);
		gridView.setAdapter(adapter);
	}

	private void setupNavBar() {
		
		View topBg = findViewById(R.id.top_bg);
		// The banner height scales with screen width at a 184:375 ratio, as in the campaign list
		// header.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topBg.getLayoutParams();
		int width = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		lp.height = 184*width/375;//按比例计算出高度
		topBg.setLayoutParams(lp);
		
		((TextView) findViewById(R.id.navbar_top_title)).setTextColor(getResources().getColor(R.color.white));
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.teachroom_title));
		findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
		findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		setupNavBar();
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the tapped class's id and short name; the short name becomes the next
				// screen's title.
				Intent intent = new Intent(TeachRoomActivity.this,
						CampaignListActivity.class);
				intent.putExtra("class_id", classList.optJSONObject(position)
						.optString("id"));
				intent.putExtra("title", classList.optJSONObject(position)
								.optString("short_name"));
				startActivity(intent);
			}
		});
		// The dialog stays until onTaskResult removes it, whatever the outcome.
		showLoadingDialog(DIALOG_LOADING);
		UserSession.getInstance(this).executeTask(
				UserSession.getTeachRoomListParams(), this);

	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object target) {
		super.onTaskResult(taskType, target);
		removeDialog(DIALOG_LOADING);
		// A null result is ignored once the dialog is closed.
		if (target == null)
			return;
		if (target instanceof Error) {
			showMsgDialog(((Error) target).getMessage(), null, null);
			return;
		}
		JSONObject jsonObject = null;
		if (target instanceof JSONObject) {
			jsonObject = (JSONObject) target;
		}
		switch (taskType) {
		case TaskType_TeachRoomList: {
			if (jsonObject != null) {
				parseClassList(jsonObject);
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
		setContentView(R.layout.activity_teach_room);
		initView();

	}

	@Override
	protected void onDestroy() {
		// The TypedArray is recycled and the field nulled, so it is not used after recycling.
		if (bgArray != null) {
			bgArray.recycle();
			bgArray = null;
		}
		super.onDestroy();
	}

}

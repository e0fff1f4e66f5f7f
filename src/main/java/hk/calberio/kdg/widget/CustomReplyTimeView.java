/*
 * Shows last-activity lines for a record's admin, parent and student entries, read from a JSON
 * object with a types array, is_free and status. setData clears both texts, sorts the entries by
 * type, then picks one display case in this order: free version, status 4, admin, or parent plus
 * student. Times are parsed as yyyy-MM-dd HH:mm:ss and turned into relative text by MiscUtils. An
 * empty result shows the role with a highlighted uninstall notice instead.
 */
package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.MiscUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CustomReplyTimeView extends LinearLayout {
	View contentView;
	Context context;
	public CustomReplyTimeView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}
	
	public CustomReplyTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}
	
	private String formatTime(String timeStr){
		
		SimpleDateFormat fmt  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String currentTimeStr = "";
		try {
			Date currentDate = fmt.parse(timeStr);
			currentTimeStr =MiscUtils.formatRelativeMillis(context, currentDate.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns an empty string when parsing throws or the formatter returns null, which callers
		// treat as no recorded time.
		return currentTimeStr != null? currentTimeStr: "";
	}
	
	
	
	private void initView(Context context){
		contentView = LayoutInflater.from(context).inflate(R.layout.listcell_reply_time, null);
		addView(contentView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	private void setStatusText(TextView tv,String identity){
		tv.setText(identity+":"+context.getString(R.string.notice_app_uninstall));
		tv.setTextColor(Color.parseColor("#F483AA"));
	}
	
	public void setData(JSONObject json){
		TextView tv1 = (TextView) contentView.findViewById(R.id.tv_text1);
		tv1.setText("");
		TextView tv2 = (TextView) contentView.findViewById(R.id.tv_text2);
		tv2.setText("");
		JSONArray array = json.optJSONArray("types");
		// A missing or empty types array leaves both lines blank.
		if (array== null || array.length()== 0 ) { //error
			return;
		}
		int freeFlag = json.optInt("is_free") ;
		boolean isFree = freeFlag == 1;
		int status = json.optInt("status");
		JSONObject serverJson = null,studentJson = null,parentJson = null; 
		int isAppInstall= 0;
		for (int i = 0; i < array.length(); i++) {
			JSONObject dataJson = array.optJSONObject(i);
			if (dataJson == null) {
				continue;
			}
			// Holds the type of the last non-null entry. With types [2, 1] the admin branch runs;
			// with [1, 2] it does not.
			isAppInstall = dataJson.optInt("type") ;
			// A later entry of the same type replaces an earlier one.
			switch (dataJson.optInt("type")) {
			case 1://管理員
				serverJson = dataJson;
				break;
			case 2://学生
				studentJson = dataJson;
				break;
			case 3://家長
				parentJson = dataJson;
				break;
			}
		}
		
		// is_free 1 takes priority over every other case, and tv2 stays blank.
		if (isFree) {//免費版本
			tv1.setText(context.getString(R.string.free_version));
			tv1.setTextColor(Color.parseColor("#629755"));
			return;
		}
		
		if (status==4) {//ad
			tv1.setText(context.getString(R.string.ad_input));
			tv1.setTextColor(Color.parseColor("#64A5F4"));
			tv2.setText("");
			return;
		}
		
		
		if (isAppInstall==1) {//管理员
			String time = formatTime(serverJson.optString("last_time"));
			if (time.equalsIgnoreCase("")) {
				setStatusText(tv1, context.getString(R.string.identify_admin));
			}else{
				tv1.setText(context.getString(R.string.identify_admin)+":"+time);
				tv1.setTextColor(Color.parseColor("#B0B0B0"));
			}
		}else{
			if (parentJson!=null) {//家長
				String time = formatTime(parentJson.optString("last_time"));
				if (time.equalsIgnoreCase("")) {
					setStatusText(tv1, context.getString(R.string.identify_parent));
				}else{
					tv1.setText(context.getString(R.string.identify_parent) + ":" + time);
					tv1.setTextColor(Color.parseColor("#B0B0B0"));
				}
			}
			
			// A student entry with no time shows nothing, unlike the admin and parent cases.
			if (studentJson!=null) {//学生
				String time = formatTime(studentJson.optString("last_time"));
				if (!time.equalsIgnoreCase("")) {
					tv2.setText(context.getString(R.string.identify_student)+":"+time);
					tv2.setTextColor(Color.parseColor("#B0B0B0"));
				}
			}
		}
		
		// tv1 gets a 10dp left indent only when a second line is shown; the free and status 4
		// returns skip this step.
		if (tv2.getText().toString().equalsIgnoreCase("")) {
			tv1.setPadding(0, 0, 0, 0);
		}else{
			tv1.setPadding(DensityUtils.dp2px(context, 10), 0, 0, 0);
		}
	}
	
	

}

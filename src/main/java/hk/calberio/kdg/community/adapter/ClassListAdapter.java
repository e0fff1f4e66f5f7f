/*
 * Binds class schedule entries into rows. Each row shows the name, the date range, the time and
 * weekday, the lesson count, the age range, a remark and a price, each after a fixed label. The
 * date range joins start and end with the year_to string.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class ClassListAdapter extends BaseAdapter {

	public ClassListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView= LayoutInflater.from(context).inflate(R.layout.item_class_list2, null);
		}
		JSONObject item=items.optJSONObject(position);
		((TextView)convertView.findViewById(R.id.name_tv)).setText(item.optString("classes_name"));
		((TextView)convertView.findViewById(R.id.date_tv)).setText("日期："+item.optString("start_time")+context.getString(R.string.year_to)+item.optString("end_time"));
		((TextView)convertView.findViewById(R.id.time_tv)).setText("時間："+item.optString("classes_time")+"  "+item.optString("weektime"));
		((TextView)convertView.findViewById(R.id.num_tv)).setText("堂數："+item.optString("classes_count"));
		((TextView)convertView.findViewById(R.id.age_tv)).setText("年齡："+item.optString("age_range"));
		((TextView)convertView.findViewById(R.id.remark_tv)).setText("備註："+item.optString("remark"));
		// optInt gives 0 for an amount of 0, for a missing amount and for text that is not a
		// number, so all three show the free label. An amount of "300" shows "HK$300".
		if(item.optInt("amount")==0){
			((TextView)convertView.findViewById(R.id.price_tv)).setText("免費");
		}else {
			((TextView)convertView.findViewById(R.id.price_tv)).setText("HK$"+item.optString("amount"));
		}
		return convertView;
	}
}

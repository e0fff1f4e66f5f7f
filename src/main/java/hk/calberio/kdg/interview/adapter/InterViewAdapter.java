/*
 * Renders each JSON group record in the inherited data array as a rounded card with an optional
 * session title, the group name, total, signed-in and not-signed-in counts, class, address, date
 * and teacher names. Tapping a card opens InterViewGroupActivity with the group's name, id and
 * session name. It also passes the date string stored by setDateStr. That date is read at tap
 * time, not when the row is bound.
 */
package hk.calberio.kdg.interview.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.interview.InterViewGroupActivity;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class InterViewAdapter extends BaseAdapter {

    /**
     * Read only inside the click listener, so a later setDateStr call changes what already visible
     * rows pass on.
     */
    private String dateStr;
    public InterViewAdapter(Context context) {
        super(context);
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so every text, visibility, padding and listener
        // below is set again on each call to clear state left by the previous position.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interview_list,null);
        }
        // The top and bottom halves get radius 8 on opposite corners, so together they look like
        // one rounded card.
        convertView.findViewById(R.id.top_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE,ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.TOP_ALL)));
        convertView.findViewById(R.id.bottom_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FAFAFA"),ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.BOTTOM_ALL)));


        JSONObject item = dataArray.optJSONObject(position);
        TextView sessionNameTv = convertView.findViewById(R.id.session_name_tv);
        LinearLayout titleLayout = convertView.findViewById(R.id.title_layout);
        // Uses has rather than an emptiness check, so a present but empty title still shows the
        // title row.
        if(item.has("title")) {
            sessionNameTv.setText(item.optString("title"));
            sessionNameTv.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }else {
            sessionNameTv.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }
        TextView groupNameTv = convertView.findViewById(R.id.group_name_tv);
        TextView allNumTv = convertView.findViewById(R.id.all_num_tv);
        TextView yesNumTv = convertView.findViewById(R.id.yes_num_tv);
        TextView noNumTv = convertView.findViewById(R.id.no_num_tv);
        groupNameTv.setText(item.optString("groupName"));
        // Joining with "" turns the int into a String, because setText with an int would be taken
        // as a string resource id.
        allNumTv.setText(""+item.optInt("count"));
        yesNumTv.setText(""+item.optInt("signInCount"));
        noNumTv.setText(""+item.optInt("notSignInCount"));
        TextView classTv = convertView.findViewById(R.id.class_tv);
        TextView addressTv = convertView.findViewById(R.id.address_tv);
        TextView dateTv = convertView.findViewById(R.id.date_tv);
        TextView teacherTv = convertView.findViewById(R.id.teacher_tv);
        classTv.setText(item.optString("classNames"));
        addressTv.setText(item.optString("address"));
        dateTv.setText(item.optString("interviewDate"));
        teacherTv.setText(item.optString("teacherNames"));
        int padding = DensityUtils.dpToPx(context,16f);
        // the last item gets extra bottom space
        if (position == dataArray.length()-1) {
            convertView.setPadding(padding,padding,padding, DensityUtils.dpToPx(context,72f));
        }else {
            convertView.setPadding(padding,padding,padding, 0);
        }
        // A new listener is attached on each bind and captures this position's item, so a recycled
        // view opens the record it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InterViewGroupActivity.class);
                intent.putExtra("groupName",item.optString("groupName"));
                intent.putExtra("groupId",item.optString("groupId"));
                intent.putExtra("sessionName",item.optString("sessionName"));
                intent.putExtra("dateStr",dateStr);
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}

/*
 * Binds JSON group objects to rows with a name, logo and a count badge. A tap opens the class list
 * screen, passing along the status given to the constructor.
 */
package hk.belvaria.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.BelvaRiaClassListActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class GroupListAdapter extends BaseAdapter {

    /**
     * Fixed at construction and forwarded unchanged with every row tap.
     */
    private int status;
    public GroupListAdapter(Context context,int status) {
        super(context);
        this.status = status;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_belvaria_group, null);
        }
        JSONObject item = dataArray.optJSONObject(i);

        TextView titleTv = view.findViewById(R.id.title_tv);
        TextView dotTv = view.findViewById(R.id.dot_tv);
        ImageView logoImg = view.findViewById(R.id.logo_img);

        titleTv.setText(item.optString("groupsName"));
        ImageLoaderHelper.displayByType(item.optString("logo"), logoImg, 5);

        int num = item.optInt("num");

        // The badge background, visibility and 12dp text size are reset on each bind. A recycled
        // row that was hidden or showed "99+" at 8dp therefore starts from defaults before the
        // count is checked.
        dotTv.setBackground(ShapeDrawables.createStrokedDrawable(context,20, Color.parseColor("#7EB900"), Color.parseColor("#F1F5FA"), 5));
        dotTv.setVisibility(View.VISIBLE);
        dotTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        // optInt gives 0 when "num" is missing. A count of 0 hides the badge, 150 shows "99+" in
        // smaller text, and 7 shows "7". A negative count is shown as is, for example "-2".
        if (num == 0){
            dotTv.setVisibility(View.GONE);
        }else
        if (num > 99){
            dotTv.setText("99+");
            dotTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
        }else {
            dotTv.setText(""+num);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BelvaRiaClassListActivity.class);
                // The status goes as the "status" extra, while the tapped group item reaches the
                // next screen through LessonStore.groupData.
                intent.putExtra("status",status);
                LessonStore.groupData = item;
                context.startActivity(intent);
            }
        });

        return view;
    }
}

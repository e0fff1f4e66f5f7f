/*
 * Binds each JSON applicant record to a card showing an avatar, name, apply number, contact
 * person, phone, email and sign-in state. The card uses one of two colour schemes, chosen by the
 * signIn flag. Tapping the card opens InterViewQrcodeActivity for the record's id. The moreEnabled
 * flag chooses how section headers appear. When it is set, rows flagged isMore show a "session -
 * group" header and a button that opens InterViewMsgActivity for that group. When it is not set,
 * only position 0 shows its header.
 */
package hk.calberio.kdg.interview.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.interview.InterViewMsgActivity;
import hk.calberio.kdg.interview.InterViewQrcodeActivity;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class InterViewUserAdapter extends BaseAdapter {

    public InterViewUserAdapter(Context context) {
        super(context);
    }

    /**
     * Checked on every getView call, so a change only affects rows bound after it, for example
     * after the list redraws.
     */
    private boolean moreEnabled;

    public void setMoreEnabled(boolean moreEnabled) {
        this.moreEnabled = moreEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interview_user_list,null);
        }
        JSONObject item = dataArray.optJSONObject(position);
        ImageView headImg = convertView.findViewById(R.id.head_img);
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView numberTv = convertView.findViewById(R.id.number_tv);
        TextView signDateTv = convertView.findViewById(R.id.sign_date_tv);
        TextView signStatusTv = convertView.findViewById(R.id.sign_status_tv);
        TextView contactTv = convertView.findViewById(R.id.contact_tv);
        TextView phoneTv = convertView.findViewById(R.id.phone_tv);
        TextView emailTv = convertView.findViewById(R.id.email_tv);
        ImageLoaderHelper.displayByType(item.optString("studentAvatar"),headImg, 3);
        nameTv.setText(item.optString("studentName"));
        numberTv.setText(item.optString("applyNumber"));
        contactTv.setText(item.optString("contactPerson"));
        phoneTv.setText(item.optString("userPhone"));
        emailTv.setText(item.optString("email"));
        // optBoolean yields false when signIn is missing, so such records get the not-signed-in
        // style and placeholder.
        if(item.optBoolean("signIn")) {
            signStatusTv.setText(R.string.iv_checked_in);
            signStatusTv.setTextColor(Color.parseColor("#7EB900"));
            signDateTv.setText(item.optString("signInTime"));
            // Each state sets three backgrounds. The stroked outline covers the whole content, and
            // the top and bottom halves use the same radius 8, so their fills stay inside the
            // rounded border.
            convertView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context,8,Color.parseColor("#EBF9FB"),Color.parseColor("#A4E1EA"),DensityUtils.dpToPx(context,1f)));
            convertView.findViewById(R.id.top_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#EBF9FB"),ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.TOP_ALL)));
            convertView.findViewById(R.id.bottom_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#DFECEE"),ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        }else {
            signStatusTv.setText(R.string.iv_unchecked_in);
            signStatusTv.setTextColor(Color.parseColor("#646464"));
            // The placeholder also overwrites any sign-in time left by a recycled signed-in row.
            signDateTv.setText("- - -");
            convertView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context,8,Color.WHITE,Color.parseColor("#EDEDED"),DensityUtils.dpToPx(context,1f)));
            convertView.findViewById(R.id.top_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE,ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.TOP_ALL)));
            convertView.findViewById(R.id.bottom_item_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FAFAFA"),ShapeDrawables.buildCornerRadii(context,8, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        }
        // The listener is replaced on each bind, so the captured item always matches the current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InterViewQrcodeActivity.class);
                intent.putExtra("id",item.optString("id"));
                context.startActivity(intent);
            }
        });
        LinearLayout titleLayout = convertView.findViewById(R.id.title_layout);
        if (moreEnabled) {
            LinearLayout moreLayout = convertView.findViewById(R.id.more_layout);
            TextView moreBtn = convertView.findViewById(R.id.more_btn);
            TextView sessionNameTv = convertView.findViewById(R.id.session_name_tv);
            // The header and the more area are shown or hidden together, so a row without isMore
            // has no header at all in this mode.
            if(item.optBoolean("isMore")) {
                moreLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                // For example, sessionName "Morning" and groupName "A" give "Morning - A". The
                // click handler below reads this label back.
                sessionNameTv.setText(item.optString("sessionName") + " - " + item.optString("groupName"));
                moreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, InterViewMsgActivity.class);
                        intent.putExtra("groupId",item.optString("groupId"));
                        // Takes the label from the TextView at click time, so the extra is exactly
                        // the combined "session - group" text shown, not the bare session name.
                        intent.putExtra("sessionName",sessionNameTv.getText().toString());
                        context.startActivity(intent);
                    }
                });
            }else {
                moreLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            }
        }else {
            // only the first item shows the title
            if (position == 0) {
                titleLayout.setVisibility(View.VISIBLE);
            }else {
                titleLayout.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

}

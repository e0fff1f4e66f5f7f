/*
 * Binds one notice row: its title text, padding that depends on whether it is the first notice,
 * and a tap that opens LibBannerActivity with the notice's title and content.
 */
package hk.calberio.kdg.library.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.library.LibBannerActivity;

import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class LibNoticeCell extends ViewHolder {
    public LibNoticeCell(Context context, int layoutId) {
         // A layoutId of 0 falls back to the notice layout.
         super(context,layoutId == 0 ? R.layout.listcell_lib_index_notice : layoutId);
    }

    public void bindNotice(JSONObject notice) {
        final TextView titleTv = (TextView) itemView.findViewById(R.id.title_tv);
        titleTv.setText(notice.optString("title"));
        final int padding_16 = DensityUtils.dip2px(context, 16f);
        View contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
        // Only the first notice gets 16dp of top padding. The rest get 0 on top and 16dp on the
        // other three sides.
        if(notice.optBoolean("isFirst")) {
            contentLayout.setPadding(padding_16,padding_16,padding_16,padding_16);
        } else {
            contentLayout.setPadding(padding_16,0,padding_16,padding_16);
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the JSON at tap time, so it sends the values the object holds then.
                Intent intent = new Intent(context, LibBannerActivity.class);
                intent.putExtra("content", notice.optString("content"));
                intent.putExtra("title", notice.optString("title"));
                context.startActivity(intent);
            }
        });
    }
}

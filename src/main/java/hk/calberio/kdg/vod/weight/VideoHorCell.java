/*
 * Binds one video JSON object into a horizontal row: the file name, a pvCount and relative-time
 * line, and a rounded cover with placeholder. A click opens SuperPlayerActivity with the whole
 * object serialised as the data extra. HotSectionCell uses it for its video list.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.RoundCornerImageView;

import org.json.JSONObject;

public class VideoHorCell extends ViewHolder {

    public VideoHorCell(Context context, int resourceId) {
        super(context, resourceId == 0 ? R.layout.listcell_video_hor : resourceId);
    }

    public void bindVideo(final JSONObject video, boolean isLastItem){
        if(video == null){
            return;
        }
        // The else branch is needed because a reused row may have shown end_line as the last item
        // before.
        if(isLastItem) {
            itemView.findViewById(R.id.end_line).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.end_line).setVisibility(View.GONE);
        }

        // title_tv takes fileName, while tip_tv joins pvCount, the seen label, a bullet and the
        // relative createTime.
        itemView.setVisibility(View.VISIBLE);
        ((TextView)itemView.findViewById(R.id.title_tv)).setText(video.optString("fileName"));

        ((TextView)itemView.findViewById(R.id.tip_tv)).setText(video.optString("pvCount")
                + context.getString(R.string.vod_seen_num)
                + " \u2022 "
                + MiscUtils.formatRelativeTimestamp(context, video.optString("createTime")));
        RoundCornerImageView imageView = (RoundCornerImageView) itemView.findViewById(R.id.imageView);
        imageView.setRounds(DensityUtils.dpToPx(context, 8));
        imageView.setAllRounds(true);
        ImageLoaderHelper.displayRoundedCorner(video.optString("coverUrl"),
                imageView, DensityUtils.dpToPx(context, 8), R.drawable.bg_topic_hor_null);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, SuperPlayerActivity.class);
                // The whole object is sent as a JSON string, so the player reads the field names
                // used here, not just an id.
                intent.putExtra("data", video.toString());
                intent.putExtra("isBackOpenWindows", false);
                context.startActivity(intent);
            }
        });
    }

}

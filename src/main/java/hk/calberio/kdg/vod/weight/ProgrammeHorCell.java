/*
 * Binds one programme JSON object into a horizontal list row: a view-count and relative-time line,
 * a rounded cover with placeholder, a coloured label, and a click that opens
 * VodProgrammeDetailActivity with the programme's id. HotSectionCell and VodCommHorCell use it as
 * their row cell.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.VodProgrammeDetailActivity;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class ProgrammeHorCell extends ViewHolder {

    public ProgrammeHorCell(Context context, int resourceId) {
        super(context, resourceId == 0 ? R.layout.listcell_programme_hor : resourceId);
    }

    public void bindProgramme(final JSONObject programme, boolean isLastItem){
        if(programme == null){
            return;
        }
        // Both branches are needed because a reused row may have been the last one in an earlier
        // bind.
        if(isLastItem) {
            itemView.findViewById(R.id.end_line).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.end_line).setVisibility(View.GONE);
        }

        // The text joins viewCount, the seen label, a bullet and the relative createTime. A
        // viewCount of 120 puts 120 directly before the label, with no space between them.
        itemView.setVisibility(View.VISIBLE);
        ((TextView)itemView.findViewById(R.id.title_tv)).setText(programme.optString("viewCount")
                + context.getString(R.string.vod_seen_num)
                + " \u2022 "
                + MiscUtils.formatRelativeTimestamp(context, programme.optString("createTime")));
        RoundCornerImageView imageView = (RoundCornerImageView) itemView.findViewById(R.id.imageView);
        // The view's corners and the loader's corner radius both get 8 dp.
        imageView.setRounds(DensityUtils.dpToPx(context, 8));
        imageView.setAllRounds(true);
        ImageLoaderHelper.displayRoundedCorner(programme.optString("coverImage"),
                imageView, DensityUtils.dpToPx(context, 8), R.drawable.bg_topic_hor_null);

        // A new rounded drawable in #00b3f5 with radius 7 is built for the label on every bind.
        itemView.findViewById(R.id.programme_label).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#00b3f5"), 7));

        // Only the id field is passed on, so the detail screen works from the id rather than this
        // object.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VodProgrammeDetailActivity.class);
                intent.putExtra("id", programme.optString("id"));
                context.startActivity(intent);
            }
        });
    }
}

/*
 * Binds a programme section as a two-column grid. bindGrid gives a GridView an adapter whose cells
 * show each item's name, view-count line and cover, sized from the screen width. A click on a cell
 * opens VodProgrammeDetailActivity with the item's id. The adapter gets its data through setData
 * after it is attached.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.VodProgrammeDetailActivity;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.RoundCornerImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodGridCell extends ViewHolder {
    public VodGridCell(Context context, int resourceId) {
        super(context, resourceId == 0 ? R.layout.listcell_vod_grid : resourceId);
    }

    public void bindGrid(JSONObject programme){
        if(programme == null){
            return;
        }
        final JSONArray items = programme.optJSONArray("items");
        GridView gridView = itemView.findViewById(R.id.gridview);
        BaseAdapter baseAdapter = new hk.beldelix.widget.BaseAdapter(context) {
            @Override
            public int getCount() {
                // While no data is set, the grid reports no cells.
                if ( items == null) {
                    return 0;
                }
                return items.length();
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // A reused view keeps its old contents, so every text, size and the click listener
                // below are set again for each position.
                if(convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.listcell_programme_grid, null);
                }

                final JSONObject item = items.optJSONObject(i);
                ((TextView)convertView.findViewById(R.id.title_tv)).setText(item.optString("name"));
                ((TextView)convertView.findViewById(R.id.tip_tv)).setText(item.optString("viewCount")
                        + context.getString(R.string.vod_seen_num)
                        + " \u2022 "
                        + MiscUtils.formatRelativeTimestamp(context, item.optString("createTime")));

                RoundCornerImageView imageView = (RoundCornerImageView) convertView.findViewById(R.id.imageView);

                imageView.setRounds(DensityUtils.dpToPx(context, 8));
                imageView.setAllRounds(true);

                // 图片宽高比例 18:10
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                // The cast requires the image's parent in listcell_programme_grid to be a
                // LinearLayout.
                LinearLayout.LayoutParams param = ((LinearLayout.LayoutParams)imageView.getLayoutParams());
                // Two columns share the screen width less 45 dp, and height is width divided by
                // 1.8. For a 1080 px screen where 45 dp is 135 px: (1080 - 135) / 2 = 472 px wide,
                // and 472 / 1.8 = 262.2, cut to 262 px high.
                param.width = (width - DensityUtils.dpToPx(context, 45)) / 2;
                param.height = (int) ((float) param.width / 1.8);
                imageView.setLayoutParams(param);

                ImageLoaderHelper.displayRoundedCorner(item.optString("coverImage"),
                        imageView, DensityUtils.dpToPx(context, 8), R.drawable.bg_topic_hor_null);

                // setOnClickListener replaces the listener of a reused view, so a click opens the
                // item now bound.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, VodProgrammeDetailActivity.class);
                        intent.putExtra("id", item.optString("id"));
                        context.startActivity(intent);
                    }
                });
                return convertView;
            }
        };

        // The same adapter instance is both attached and filled.
        gridView.setAdapter(baseAdapter);
        // Inside the adapter "items" is BaseAdapter's own field, which hides the local array.
        baseAdapter.setData(items);
    }
}

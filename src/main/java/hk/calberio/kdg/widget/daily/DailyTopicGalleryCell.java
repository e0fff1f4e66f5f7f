/*
 * Fills a row with a horizontally scrolling gallery of topics from a JSON array, each item showing
 * a title and a rounded image. Tapping an item opens the topic detail screen with that topic
 * serialized as JSON text, and the more label opens the full topic list. The gallery alignment is
 * posted so that it runs after the row has been laid out.
 */
package hk.calberio.kdg.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.GalleryAlign;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyCateListActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.daily.DailyTopicListActivity;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 话题 - 横向滚动
 */
public class DailyTopicGalleryCell extends ViewHolder {

    public static class TopicGalleryData {
        public DailyCateListActivity.CateType category;
    }

    /**
     * A layoutId of 0 falls back to the default horizontal topic layout.
     */
    public DailyTopicGalleryCell(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_daily_topic_horizon : layoutId);
    }

    /**
     * A null array leaves the row untouched. Each call installs a new adapter and new listeners
     * that read the given array, so rebinding a recycled row replaces the previous topics.
     */
    public void bindGallery(final JSONArray topics, int position, TopicGalleryData holder) {
        if (topics == null) {
            return;
        }

        final GalleryAlign gallery = (GalleryAlign) itemView.findViewById(R.id.topic_gallery);
        // Posted to the gallery's message queue so alignChild runs after the current layout pass,
        // when the row has its size; the 240dp and 10dp values are converted to pixels at that
        // time.
        gallery.post(new Runnable() {

            @Override
            public void run() {
                gallery.alignChild(itemView, DensityUtils.dp2px(context, 240), DensityUtils.dp2px(context, 10));
            }

        });
        gallery.setAdapter(new BaseAdapter(context) {

            @Override
            public int getCount() {
                return topics == null ? 0 : topics.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // convertView is reused when the gallery supplies one, so only new cells are
                // inflated; the title and image are overwritten for each non-null topic.
                if (view == null) {
                    view = View.inflate(context, R.layout.listcell_daily_topic_horizon_gallery, null);
                }

                JSONObject item = topics.optJSONObject(position);
                if (item != null) {
                    ((TextView) view.findViewById(R.id.tv_title)).setText(item.optString("title"));
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    ImageLoaderHelper.displayRoundedCorner(item.optString("imgs"),
                            imageView, DensityUtils.dp2px(context, 5), R.drawable.bg_topic_hor_null);

                }
                return view;
            }

        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen receives the whole topic object as a JSON string rather than
                // an id.
                Intent intent = DailyTopicDetailActivity.createIntent(context, topics.optJSONObject(position)
                        .toString());
                context.startActivity(intent);
            }

        });
        TextView btn_more = (TextView) itemView.findViewById(R.id.btn_more);
        // The more label shows only for 10 or more topics. With 9 topics it is INVISIBLE, which
        // still takes up layout space; with 10 it is visible.
        if (topics == null || topics.length() < 10) {
            btn_more.setVisibility(View.INVISIBLE);
        } else {
            btn_more.setVisibility(View.VISIBLE);
        }
        btn_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the full topic list titled with the topic string, with "isoneme" false and
                // "isshowhot" true, unlike the followed-topic list opened from the topic cell.
                Intent intent = new Intent(context, DailyTopicListActivity.class);
                intent.putExtra("title", context.getString(R.string.topic));
                intent.putExtra("isoneme", false);
                intent.putExtra("isshowhot", true);
                context.startActivity(intent);
            }

        });
    }
}

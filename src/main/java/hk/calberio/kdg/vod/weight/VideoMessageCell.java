/*
 * Binds one JSON record into a list row that shows either a video or a programme, chosen by the
 * record's "frontType" field, where 1 means programme. bind fills the cover, title, description,
 * duration badge, tag chips and unread dot. It then wires taps: the row opens the programme detail
 * screen or the player, and 500 ms later writes a new status into the same record and calls bind
 * again to redraw. The more button opens a list screen whose category depends on cateType.
 * setHideAuthor and setCateType only change fields that bind reads, so they take effect on the
 * next bind.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.vod.VodListActivity;
import hk.calberio.kdg.vod.VodProgrammeDetailActivity;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.prirario.widget.ViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class VideoMessageCell extends ViewHolder {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_PROGRAMME = 1;

    /**
     * Formats seconds as mm:ss below 3600 and as HH:mm:ss from 3600 up, by treating the value as a
     * UTC time of day. For example, 125 becomes 125000 ms and prints "02:05", and 3725 prints
     * "01:02:05".
     */
    public static String formatDuration(int duration){
        SimpleDateFormat formatter;
        if (duration >= 3600){
            formatter = new SimpleDateFormat("HH:mm:ss");
        }else{
            formatter = new SimpleDateFormat("mm:ss");
        }
        // SimpleDateFormat.format reads a Number as epoch milliseconds, so the seconds must be
        // scaled first.
        duration = duration * 1000;
        // Formatting in GMT keeps the epoch at midnight, so the device's zone offset does not add
        // hours to the result.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(duration);
        return hms;
    }

    /**
     * Section heading taken from "items_title", which the more button passes to the list screen;
     * bind assigns it only when that key is present, so a record without the key keeps the
     * previous value.
     */
    String title;
    /**
     * 0 hides the more button; 0 and 1 each pick a category for the list screen, and other values
     * show the button but send no category.
     */
    private int cateType = 0;
    /**
     * When true, video rows leave the creator name out of the description; programme rows never
     * show it.
     */
    private boolean hideAuthor = false;
    /**
     * Returns without touching any view when item is null; the click handlers call this again on
     * the same record after changing its status, so it must be able to redraw a row that is
     * already bound.
     */
    public void bind(final JSONObject item){
        if (item == null)
            return;

        // Only records that carry "items_title" show the heading bar; all others hide it.
        if (item.has("items_title")){
            itemView.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
            title = item.optString("items_title");
            ((TextView)itemView.findViewById(R.id.top_title)).setText(title);
        }else{
            itemView.findViewById(R.id.top_layout).setVisibility(View.GONE);
        }

        RoundCornerImageView imageView = (RoundCornerImageView)itemView.findViewById(R.id.imageView);
        imageView.setRounds(DensityUtils.dpToPx(context, 8));
        imageView.setAllRounds(true);
        // This local shadows the title field, which is why the more button handler reads
        // VideoMessageCell.this.title.
        TextView title = (TextView)itemView.findViewById(R.id.title_tv);
        TextView desc = (TextView)itemView.findViewById(R.id.desc_tv);
        TextView duration = (TextView)itemView.findViewById(R.id.duration_tv);
        LinearLayout tagLayout = (LinearLayout)itemView.findViewById(R.id.tag_layout);
        ImageView typeImg = (ImageView)itemView.findViewById(R.id.type_img);
        TextView authorTV = (TextView)itemView.findViewById(R.id.author_tv);
        View readDot = itemView.findViewById(R.id.read_dot);
        View programmeFlag = itemView.findViewById(R.id.programme_flag_view);

        // The programme badge background is rebuilt on every bind; the branches below decide
        // whether the badge is visible.
        programmeFlag.setBackground(ShapeDrawables.createStrokedDrawable(context, 7, Color.parseColor("#00000000"), Color.parseColor("#00b3f5"), DensityUtils.dpToPx(context, 2)));

        // Any frontType other than 1, including a missing key that optInt reads as 0, is drawn as
        // a video.
        if (item.optInt("frontType") != 1){
            programmeFlag.setVisibility(View.GONE);
            title.setText(item.optString("fileName"));
            ImageLoaderHelper.displayRoundedCorner(item.optString("coverUrl"), imageView, DensityUtils.dpToPx(context, 8), R.drawable.bg_topic_hor_null);
            duration.setVisibility(View.VISIBLE);
            duration.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#55000000"), 20));
            // A missing "duration" reads as 0 and shows "00:00".
            duration.setText(formatDuration(item.optInt("duration")));

            // Picks the creator name in the UI language and falls back to the other language when
            // it is empty; if both are empty the name is "" and the description starts with " • ".
            String cname = null;
            if (UserSession.isChineseLocale(context)){
                cname = item.optString("createName_zh");
                if (TextUtils.isEmpty(cname))
                    cname = item.optString("createName_en");
            }else{
                cname = item.optString("createName_en");
                if (TextUtils.isEmpty(cname))
                    cname = item.optString("createName_zh");
            }

            if (hideAuthor){
                // Gives, for example, "12" plus the seen-count string, then " • ", then the
                // relative time of "createTime".
                desc.setText(item.optString("pvCount") + context.getString(R.string.vod_seen_num) + " • " + MiscUtils.formatRelativeTimestamp(context, item.optString("createTime")));
            }else{
                desc.setText(cname + " • " + item.optString("pvCount") + context.getString(R.string.vod_seen_num) + " • " + MiscUtils.formatRelativeTimestamp(context, item.optString("createTime")));
            }

            if (item.optInt("isPublicVideo") == 1)
                typeImg.setVisibility(View.VISIBLE);
            else
                typeImg.setVisibility(View.GONE);

            // For videos the dot shows only when playStatus is 1; once the tap handler sets it to
            // 2, the next bind hides it.
            if (item.optInt("playStatus") == 1)
                readDot.setVisibility(View.VISIBLE);
            else
                readDot.setVisibility(View.GONE);

            // Builds at most two chips: the course name if it is non-empty, then one " ... " chip
            // if categoryList or unitList has any entry. For example, courseName "Math" with a
            // non-empty unitList gives "Math" and " ... ".
            JSONArray itemList = new JSONArray();
            try {
                if (!TextUtils.isEmpty(item.optString("courseName"))){
                    JSONObject rawItem = new JSONObject();
                    rawItem.put("name", item.optString("courseName"));
                    itemList.put(rawItem);
                }

                boolean hasMore = false;
                if (item.optJSONArray("categoryList") != null && item.optJSONArray("categoryList").length()>0){
                    hasMore = true;
                }

                if (item.optJSONArray("unitList") != null && item.optJSONArray("unitList").length()>0){
                    hasMore = true;
                }

                if (hasMore) {
                    JSONObject rawItem = new JSONObject();
                    rawItem.put("name", " ... ");
                    itemList.put(rawItem);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Clearing first stops chips from piling up when the row is rebound or reused for
            // another record.
            tagLayout.removeAllViews();
            for (int i = 0; i < itemList.length(); i++) {
                // Each chip gets 12 dp text, 5 dp horizontal padding and a 5 dp right margin, so
                // the chips sit side by side.
                TextView tag = new TextView(context);
                tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tag.setPadding(DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1), DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1));
                tag.setBackground(ShapeDrawables.createStrokedDrawable(context, 25, Color.parseColor("#E4E8ED"), 0, 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, DensityUtils.dpToPx(context, 5), 0);
                tag.setLayoutParams(params);
                tag.setTextColor(Color.parseColor("#949494"));

                tag.setText(itemList.optJSONObject(i).optString("name"));
                tagLayout.addView(tag);
            }
        }else{
            // The programme branch reads "name", "viewCount", "coverImage" and "subjectName" in
            // place of the video fields, and its description has no author.
            programmeFlag.setVisibility(View.VISIBLE);
            title.setText(item.optString("name"));
            desc.setText(item.optString("viewCount") + context.getString(R.string.vod_seen_num) + " • " + MiscUtils.formatRelativeTimestamp(context, item.optString("createTime")));
            ImageLoaderHelper.displayRoundedCorner(item.optString("coverImage"), imageView, DensityUtils.dpToPx(context, 8), R.drawable.bg_topic_hor_null);
            // Here the badge shows the programme label instead of a time.
            duration.setVisibility(View.VISIBLE);
            duration.setTextColor(Color.WHITE);
            duration.setPadding(DensityUtils.dpToPx(context, 7), DensityUtils.dpToPx(context, 3), DensityUtils.dpToPx(context, 7), DensityUtils.dpToPx(context, 3));
            duration.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#00b3f5"), 7));
            duration.setText(context.getString(R.string.vod_programme));

            if (item.optInt("isPublicVideo") == 1)
                typeImg.setVisibility(View.VISIBLE);
            else
                typeImg.setVisibility(View.GONE);

            // The dot logic is inverted compared with videos: the dot shows unless readStatus is
            // 1, so a missing key counts as unread.
            if (item.optInt("readStatus") == 1)
                readDot.setVisibility(View.GONE);
            else
                readDot.setVisibility(View.VISIBLE);

            // Follows the same chip rule as videos, but uses subjectName for the first chip.
            JSONArray itemList = new JSONArray();
            try {
                if (!TextUtils.isEmpty(item.optString("subjectName"))){
                    JSONObject rawItem = new JSONObject();
                    rawItem.put("name", item.optString("subjectName"));
                    itemList.put(rawItem);
                }

                boolean hasMore = false;
                if (item.optJSONArray("categoryList") != null && item.optJSONArray("categoryList").length()>0){
                    hasMore = true;
                }

                if (item.optJSONArray("unitList") != null && item.optJSONArray("unitList").length()>0){
                    hasMore = true;
                }

                if (hasMore){
                    JSONObject rawItem = new JSONObject();
                    rawItem.put("name", " ... ");
                    itemList.put(rawItem);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            tagLayout.removeAllViews();
            for (int i = 0; i < itemList.length(); i++) {
                TextView tag = new TextView(context);
                tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tag.setPadding(DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1), DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 1));
                tag.setBackground(ShapeDrawables.createStrokedDrawable(context, 25, Color.parseColor("#E4E8ED"), 0, 1));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, DensityUtils.dpToPx(context, 5), 0);
                tag.setLayoutParams(params);
                tag.setTextColor(Color.parseColor("#949494"));

                tag.setText(itemList.optJSONObject(i).optString("name"));
                tagLayout.addView(tag);
            }
        }

        // The listener captures this item and decides at tap time which screen to open; each bind
        // replaces the listener.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.optInt("frontType") == 1){
                    Intent intent = new Intent(context, VodProgrammeDetailActivity.class);
                    intent.putExtra("id", item.optString("id"));
                    context.startActivity(intent);

                    // Mark as read shortly after opening and refresh the cell
                    if (item.optInt("readStatus") != 1) {
                        // The delay runs on the looper of the clicking thread. It writes
                        // readStatus into the shared JSONObject, so the change lasts when the row
                        // is bound again, and the rebind hides the dot.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    item.put("readStatus", 1);
                                    bind(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                }else{
                    Intent intent = new Intent(context, SuperPlayerActivity.class);
                    // The player receives the whole record as JSON text, not just an id.
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isBackOpenWindows", false);
                    context.startActivity(intent);

                    // Mark as played shortly after opening and refresh the cell
                    if (item.optInt("playStatus") != 2) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    item.put("playStatus", 2);
                                    bind(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                }
            }
        });

        // cateType is read at bind time, so a setCateType call shows or hides this button only on
        // the next bind.
        if (cateType == 0)
            itemView.findViewById(R.id.more_btn).setVisibility(View.GONE);
        else
            itemView.findViewById(R.id.more_btn).setVisibility(View.VISIBLE);

        itemView.findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VodListActivity.class);
                // Missing keys are sent as empty strings because optString returns "" for them.
                intent.putExtra("phaseId", item.optString("phaseId"));
                intent.putExtra("phaseCodes", item.optString("phaseCodes"));
                intent.putExtra("title", VideoMessageCell.this.title);

                // Values other than 0 and 1 start the list screen with no cateType extra.
                switch (cateType){
                    case 0: intent.putExtra("cateType", VodListActivity.VodCateType.Vod_New_Video);break;
                    case 1: intent.putExtra("cateType", VodListActivity.VodCateType.Vod_Receive_Video);break;
                    default: break;
                }

                context.startActivity(intent);
            }
        });
    }

    /**
     * A style equal to TYPE_VIDEO selects the built-in video row layout; any other value is passed
     * through unchanged as the layout argument.
     */
    public VideoMessageCell(Context context, int style){
        super(context, style == TYPE_VIDEO ? R.layout.listcell_message_video : style);
    }

    /**
     * Affects only the description text of video rows, and only from the next bind.
     */
    public void setHideAuthor(boolean hideAuthor) {
        this.hideAuthor = hideAuthor;
    }

    /**
     * Sets which category the more button sends and whether the button shows; both are read at the
     * next bind and at tap time.
     */
    public void setCateType(int cateType) {
        this.cateType = cateType;
    }
}

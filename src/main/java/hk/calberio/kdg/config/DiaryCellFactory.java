/*
 * Turns diary items described by JSON objects into Android views for the cells of a diary grid.
 * createCell reads each item's cell_type, or its diary_date or moodid when cell_type is absent,
 * and hands the item to one of the bind methods. Each bind method inflates its own layout when it
 * is given a null view, copies JSON fields into child views, and often sets a rounded background
 * built from the colour constants. Two pieces of static state are shared by every caller: the
 * week, month and mood name arrays, and a card width ratio taken from the screen width. This class
 * only fills each of them the first time it is needed. Lookup helpers map category letters, theme
 * indexes and mood ids to colours and drawable resources.
 */
package hk.calberio.kdg.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class DiaryCellFactory
{
    public static final int NO_INDEX = -1;
    /**
     * Sentinel returned when no colour applies. As an int, -1 is the same bit pattern as opaque
     * white (0xFFFFFFFF), so it compares equal to WHITE.
     */
    public static final int NO_COLOR = -1;
    public static final int WHITE = Color.parseColor("#FFFFFF");
    public static final int LIGHT_YELLOW = Color.parseColor("#FFEBA0");
    public static final int LIGHT_PINK = Color.parseColor("#EFC4CE");
    public static final int TEAL = Color.parseColor("#08B7BE");
    public static final int YELLOW = Color.parseColor("#FBD100");
    public static final int TEAL_DEEP = Color.parseColor("#08B8BF");
    public static final int PINK = Color.parseColor("#EF6A9A");
    /**
     * Alpha 230 out of 255 keeps the near-white colour about 90% opaque.
     */
    public static final int TRANSLUCENT_WHITE = Color.argb(230, 252, 252, 252);
    public static final int PALE_PINK = Color.parseColor("#FFE9F1");
    public static final int AMBER = Color.parseColor("#FBD100");
    public static final int TEAL_DARK = Color.parseColor("#08B8BF");
    public static final int PALE_TEAL = Color.parseColor("#E5F7F8");
    public static final int GREY_OVERLAY = Color.parseColor("#55AAAAAA");
    public static final int TEAL_MID = Color.parseColor("#29C2C8");
    public static final int ROSE = Color.parseColor("#EF6A9A");


    /**
     * Four colours in the same order as CLOCK_ICONS. Entry i has the same hex value as the third
     * colour of theme 11 + i in getThemeColors; for example, entry 1 (#EF6A9A) matches theme 12.
     */
    public static final int[] MOOD_COLORS = new int[]{
            Color.parseColor("#08B7BF"),
            Color.parseColor("#EF6A9A"),
            Color.parseColor("#A14E9A"),
            Color.parseColor("#4A90E2"),
    };
    /**
     * Kept parallel to MOOD_COLORS, so one index picks a colour and its matching clock drawable.
     */
    public static final int[] CLOCK_ICONS = new int[]{
            R.drawable.icon_clock_g,
            R.drawable.icon_clock_r,
            R.drawable.icon_clock_p,
            R.drawable.icon_clock_b,
    };

    /**
     * -1 means not yet computed. computeCardWidthRatio replaces it on its first call, and the
     * value stays cached for the rest of the process.
     */
    private static float cardWidthRatio = -1;
    /**
     * Filled lazily by loadStringArrays. bindDateCell and bindMoodCell call that method before
     * they index into these arrays, because the arrays are null until it runs.
     */
    private static String[] weekNames, monthNames, moodNames;

    /**
     * Nine entries, one for each letter A to I, in the same order getCategoryColor walks its
     * letter string. Index 6 is also the fallback for unknown letters.
     */
    public static final int[] CATEGORY_COLORS_LIGHT = new int[]{
            Color.parseColor("#42C6A9"),//-teal
            Color.parseColor("#C779C0"),//-violet
            Color.parseColor("#9FC655"),//-green
            Color.parseColor("#3AC4CA"),//-blue
            Color.parseColor("#F9AEBE"),//-pink
            Color.parseColor("#67A7F1"),//-sky
            Color.parseColor("#E79C47"),//-orange
            Color.parseColor("#c2bac6"),
            Color.parseColor("#e0dfb4"),
    };
    public static final int[] CATEGORY_COLORS_DARK = new int[]{
            Color.parseColor("#EF6A9A"),//-rose
            Color.parseColor("#EF6A9A"),//-rose
            Color.parseColor("#9FC655"),//-green
            Color.parseColor("#33CCCC"),//-blue
            Color.parseColor("#EFC4CE"),//-pink
            Color.parseColor("#EFC4CE"),//-pink
            Color.parseColor("#E79C47"),//-orange
    };

    /**
     * Nine drawables, one for each letter A to I. getCategoryIcon indexes this array by the
     * letter's position and defaults to the G drawable at index 6.
     */
    public static final int[] CATEGORY_ICONS = new int[]{
            R.drawable.diary_bg_cat_a_base,
            R.drawable.diary_bg_cat_b_base,
            R.drawable.diary_bg_cat_c_base,
            R.drawable.diary_bg_cat_d_base,
            R.drawable.diary_bg_cat_e_base,
            R.drawable.diary_bg_cat_f_base,
            R.drawable.diary_bg_cat_g_base,
            R.drawable.diary_bg_cat_h_base,
            R.drawable.diary_bg_cat_i_base,
    };

    /**
     * Inflates the placeholder layout for an empty slot.
     */
    public static View createNoneCell(Context context)
    {
        // Called here only to prime the cached ratio; the returned value is not used.
        computeCardWidthRatio(context);
        return View.inflate(context, R.layout.cell_diary_none, null);
    }

    /**
     * Inflates the white filler layout and touches no static state.
     */
    public static View createWhiteCell(Context context)
    {
        return View.inflate(context, R.layout.cell_diary_white, null);
    }

    /**
     * Binds an achievement cell. A non-null view must come from cell_diary_achievement, because
     * the id lookups and casts below assume that layout. mtitle goes to the stitle view and stitle
     * goes to the text view.
     */
    public static View bindAchievementCell(Context context, JSONObject jsObj, View view)
    {
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_achievement, null);
        TextView tvText = (TextView) view.findViewById(R.id.text);
        TextView tvTitle = ((TextView) view.findViewById(R.id.stitle));

        tvTitle.setText(jsObj.optString("mtitle"));
        tvText.setMaxLines(3);
        tvText.setText(jsObj.optString("stitle"));
        // cell_data is optional. Without it, the prize image and status badge keep whatever a
        // reused view last showed.
        JSONObject jsCell = jsObj.optJSONObject("cell_data");
        if(jsCell!=null){
            ImageView iv_prize=(ImageView)view.findViewById(R.id.image_prize);
            String url = jsCell.optString("prize_url");
            ImageLoaderHelper.displayByType(url, iv_prize, 1);
            int status = jsCell.optInt("status");
            TextView tv_status =(TextView)view.findViewById(R.id.tv_status);
            // The badge is made visible first so that a recycled view hidden by an earlier item
            // can show again. Statuses 1 to 3 each set their own text and rounded colour. Status 0
            // and any other value hide it; for example, status 2 shows diary_sign2 on #E88A2D.
            tv_status.setVisibility(View.VISIBLE);
            switch (status){
                case 0:
                    tv_status.setVisibility(View.GONE);
                    break;
                case 1:
                    tv_status.setText(context.getString(R.string.record_sign2));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#3878DE"),3));
                    break;
                case 2:
                    tv_status.setText(context.getString(R.string.diary_sign2));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#E88A2D"),3));
                    break;
                case 3:
                    tv_status.setText(context.getString(R.string.record_sign3));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#E84F88"),3));
                    break;
                default:
                    tv_status.setVisibility(View.GONE);
                    break;
            }
        }
        // round_bg is only shown when the context is a MainActivity. Nothing here hides it, so a
        // reused view keeps it visible.
        if(context instanceof MainActivity){
            view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE);
        }
        return view;
    }
    /**
     * Binds a single image from cell_data.img with rounded corners. The corner size is 5 dp,
     * converted to pixels for the current display.
     */
    public static View bindActivityImageCell(Context context, JSONObject jsObj, View view)
    {
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_activity_image, null);
        ImageView activityImage = (ImageView) view.findViewById(R.id.activity_image);
        JSONObject jsCell = jsObj.optJSONObject("cell_data");
        if(jsCell!=null){
            String url = jsCell.optString("img");
            int corner=DensityUtils.dipToPx(context, 5.0F);
            ImageLoaderHelper.displayAvatarTeacher(url, activityImage, corner);

        }

        return view;
    }
    /**
     * Binds an activity cell. It follows the same rules as bindAchievementCell, except that it
     * uses its own layout and loads the prize image with displayDefault.
     */
    public static View bindActivityCell(Context context, JSONObject jsObj, View view)
    {
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_activity, null);
        TextView tvText = ((TextView) view.findViewById(R.id.text));
        TextView tvTitle = ((TextView) view.findViewById(R.id.stitle));

        tvTitle.setText(jsObj.optString("mtitle"));
        tvText.setMaxLines(3);
        tvText.setText(jsObj.optString("stitle"));
        JSONObject jsCell = jsObj.optJSONObject("cell_data");
        if(jsCell!=null){
            ImageView iv_prize=(ImageView)view.findViewById(R.id.image_prize);
            String url = jsCell.optString("prize_url");
            ImageLoaderHelper.displayDefault(url, iv_prize);
            int status = jsCell.optInt("status");
            TextView tv_status =(TextView)view.findViewById(R.id.tv_status);
            tv_status.setVisibility(View.VISIBLE);
            switch (status){
                case 0:
                    tv_status.setVisibility(View.GONE);
                    break;
                case 1:
                    tv_status.setText(context.getString(R.string.record_sign2));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#3878DE"),3));
                    break;
                case 2:
                    tv_status.setText(context.getString(R.string.diary_sign2));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#E88A2D"),3));
                    break;
                case 3:
                    tv_status.setText(context.getString(R.string.record_sign3));
                    tv_status.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#E84F88"),3));
                    break;
                default:
                    tv_status.setVisibility(View.GONE);
                    break;
            }
        }
        if(context instanceof MainActivity){
            view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Binds an add-new cell with the given drawable and title.
     */
    public static View bindAddNewCell(Context context, int drawableId, String sTitle, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_addnew, null);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(drawableId);
        if (drawableId == R.drawable.diarytype_diary)
        {
            DensityUtils.dipToPx(context, 7.0F);
        }
        ((TextView) view.findViewById(R.id.text)).setText(sTitle);

        ((TextView) view.findViewById(R.id.text)).setMinLines(2);
        return view;
    }

    /**
     * Binds a date cell from a string shaped "yyyy-MM-dd" followed by an optional space and time.
     * Only the date part is used.
     */
    public static View bindDateCell(Context context, String timeString, View view)
    {
        // Everything before the first space is kept; a string with no space is used whole.
        String date = timeString.split(" ")[0];
        String sMonth, sDay, sWeek;

        loadStringArrays(context);

        // The three parts are parsed as numbers, so a malformed date throws NumberFormatException
        // here.
        String[] strArrSet = date.split("-");
        // Months 1 to 12 map to array indexes 0 to 11; for example, "03" parses to 3 and picks
        // monthNames[2]. A month outside that range throws ArrayIndexOutOfBoundsException.
        sMonth = monthNames[Integer.parseInt(strArrSet[1]) - 1];
        // The day text is shown as given, so "05" keeps its leading zero.
        sDay = strArrSet[2];
        // AndroidUtils.getWeekdayOfDate's result is used directly as the index into the weeks2
        // array.
        sWeek = weekNames[AndroidUtils.getWeekdayOfDate(Integer.parseInt(strArrSet[0]),
        Integer.parseInt(strArrSet[1]), Integer.parseInt(strArrSet[2]))];



            if(view==null)
                view = View.inflate(context, R.layout.cell_diary_date, null);
            ((TextView) view.findViewById(R.id.text_month)).setText(sMonth);
            ((TextView) view.findViewById(R.id.text_day)).setText(sDay);
            ((TextView) view.findViewById(R.id.text_week)).setText(sWeek);
            // The background is rebuilt on every bind, so reused views always get the same rounded
            // blue tile.
            view.findViewById(R.id.bg).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#4a90e2"), 3));

        return view;
    }

    /**
     * Binds a map cell: the title text plus an image loaded from url with type 1.
     */
    public static View bindMapCell(Context context, String url, String sTitle, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_map, null);


        ((TextView) view.findViewById(R.id.text)).setText(sTitle);
        ImageView imageView = ((ImageView) view.findViewById(R.id.image));
        ImageLoaderHelper.displayByType(url, imageView, 1);

        return view;
    }
    /**
     * Binds a memo cell. Unlike the other text cells, mtitle is the body here and stitle is the
     * small title. Web URLs in the body become links in the app's colour resource.
     */
    public static View bindMemoCell(Context context, JSONObject jsObj, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_memo, null);

        final TextView tv = (TextView)view.findViewById(R.id.text);
        tv.setAutoLinkMask(Linkify.WEB_URLS);
        tv.setLinkTextColor(context.getResources().getColor(R.color.calberio_color));
        ((TextView) view.findViewById(R.id.stitle)).setText(jsObj.optString("stitle"));
        // The body is capped at three lines. The arrow below tells the user that the text may go
        // on.
        tv.setMaxLines(3);
        tv.setText(jsObj.optString("mtitle"));
        final View arrowView = view.findViewById(R.id.image_arrow);


        // A TextView reports 0 lines until it has been laid out. In that case the arrow decision
        // waits for the next layout pass instead of being made on a count that is not known yet.
        if(tv.getLineCount()==0){
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Three or more lines means the three-line cap has been reached, so the arrow
                    // is shown; fewer lines hide it.
                    if(tv.getLineCount()>=3){
                        arrowView.setVisibility(View.VISIBLE);
                    }else{
                        arrowView.setVisibility(View.GONE);
                    }
                }
            });
        }else{
            // The view was already laid out, as with a reused view, so the count is valid now.
            if(tv.getLineCount()>=3){
                arrowView.setVisibility(View.VISIBLE);
            }else{
                arrowView.setVisibility(View.GONE);
            }
        }


        // Every memo cell gets the same light blue rounded background.
        view.findViewById(R.id.bg).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#BFE5F5"),3));


        return view;
    }



    /**
     * Binds the mood cell. It has two states: an empty moodid shows an add-mood prompt, and
     * otherwise it shows the chosen mood's icon, name and colour.
     */
    public static View bindMoodCell(final Context context, JSONObject jsObj, View view)
    {

        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_mood, null);
        ImageView moodImage = (ImageView) view.findViewById(R.id.image);
        TextView tvTitle = (TextView) view.findViewById(R.id.text);

        String moodId = jsObj.optString("moodid");
        if(TextUtils.isEmpty(moodId))//今日未选心情
        {
            view.setBackgroundResource(R.drawable.bg_diary_line);
            moodImage.setImageResource(R.drawable.add_new_mood);
            tvTitle.setText(context.getString(R.string.today_mood));
            int mColor = Color.parseColor("#626262");
            tvTitle.setTextColor(mColor);

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Today is formatted with the device's default time zone and compared with the item's
            // date. The prompt title is only visible on today's cell. INVISIBLE keeps its space so
            // the cell height does not change.
            if (!sDateFormat.format(new Date()).equalsIgnoreCase(jsObj.optString("date"))) {
                tvTitle.setVisibility(View.INVISIBLE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
        else{
            // The number comes from the characters after the first one, so "p3" gives 3. If
            // parsing fails, index stays 0.
            int index=0;
            try {
                index=Integer.parseInt(moodId.substring(1));
            } catch (Exception e) {
            }
            loadStringArrays(context);
            tvTitle.setVisibility(View.VISIBLE);
            int mColor = Color.BLACK;
            tvTitle.setTextColor(mColor);
            // Only ids starting with "p" or "n" are handled. Any other prefix leaves the image,
            // background and title as the layout or a reused view had them.
            if(moodId.startsWith("p")){
                moodImage.setImageResource(getMoodIcon(moodId));
                view.setBackground(ShapeDrawables.createRoundedDrawable(context, TEAL_DEEP,3));
                if(index>=0){
                    // Positive moods are read from the second half of the name array. For example,
                    // with ten names the offset is 10/2 - 1 = 4, so "p1" picks index 5 and "p5"
                    // picks index 9.
                    tvTitle.setText(moodNames[index + (moodNames.length /2 - 1)]);
                }
            }else if(moodId.startsWith("n")){
                view.setBackground(ShapeDrawables.createRoundedDrawable(context, PINK,3));
                moodImage.setImageResource(getMoodIcon(moodId));
                if(index>=0){
                    // Negative moods are read from the first half; "n1" picks index 0 and "n5"
                    // picks index 4.
                    tvTitle.setText(moodNames[index - 1]);
                }
            }
        }

        return view;
    }

    /**
     * Binds a normal cell whose item carries images. jsArr is the non-empty imgs array; its length
     * becomes the photo count, and its first entry is shown as the thumbnail. The item's cell_data
     * must be present, which createCell checks before calling this method.
     */
    public static View bindNormalLongCell(Context context, String imgUrlStr, JSONObject jsObj, JSONArray jsArr, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_normal_long, null);

        ImageView imageView = ((ImageView) view.findViewById(R.id.image));
        ImageLoaderHelper.displayByType(imgUrlStr, imageView, 1);

        TextView tvTitle = ((TextView) view.findViewById(R.id.text_title));
        tvTitle.setText(jsObj.optString("mtitle"));
        TextView tvTime = ((TextView) view.findViewById(R.id.text_time));
        tvTime.setText(jsObj.optString("stitle"));
        TextView tvCount = ((TextView) view.findViewById(R.id.text_count));
        tvCount.setText(jsArr.length() + "");

        ImageView imgPhoto = ((ImageView) view.findViewById(R.id.image_photo));

        ImageLoaderHelper.displayDefault(jsArr.optString(0), imgPhoto);
        // The confirm badge shows only when confirm is exactly 1. A missing value reads as 0 and
        // hides it.
        if(jsObj.optJSONObject("cell_data").optInt("confirm")==1){
            view.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.confirm).setVisibility(View.GONE);
        }
        // A positive comment count shows the comment row with the raw string value from cell_data;
        // zero or a missing count hides the row.
        if(jsObj.optJSONObject("cell_data").optInt("comment_num")>0){
            view.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
            TextView tv = (TextView)view.findViewById(R.id.text_comment);
            tv.setText(jsObj.optJSONObject("cell_data").optString("comment_num"));
        }else{
            view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
        }

        // Unlike the activity cells, this layout always shows round_bg, whatever the context.
        view.findViewById(R.id.round_bg).setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Binds a normal cell without images. Its title, time, confirm badge and comment row follow
     * the same rules as bindNormalLongCell, and it also needs cell_data to be present.
     */
    public static View bindNormalCell(Context context, String imgUrlStr, JSONObject jsObj, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_normal, null);

        ImageView imageView = ((ImageView) view.findViewById(R.id.image));
        ImageLoaderHelper.displayByType(imgUrlStr, imageView, 1);

        TextView tvTitle = ((TextView) view.findViewById(R.id.text_title));
        tvTitle.setText(jsObj.optString("mtitle"));
        TextView tvTime = ((TextView) view.findViewById(R.id.text_time));
        String time=jsObj.optString("stitle");
        // Newline characters are removed from stitle, so "a\nb" is shown as "ab".
        tvTime.setText(time.replaceAll("\n",""));
        System.out.println("jsObj==="+jsObj);
        if(jsObj.optJSONObject("cell_data").optInt("confirm")==1){
            view.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.confirm).setVisibility(View.GONE);
        }
        if(jsObj.optJSONObject("cell_data").optInt("comment_num")>0){
            view.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
            TextView tv = (TextView)view.findViewById(R.id.text_comment);
            tv.setText(jsObj.optJSONObject("cell_data").optString("comment_num"));
        }else{
            // When there is no comment row, the time is held to a single line.
            tvTime.setSingleLine(true);
            view.findViewById(R.id.layout_comment).setVisibility(View.GONE);
        }
        return view;

    }

    /**
     * Binds a score cell with the given icon, score text and title. createCell sets the background
     * colour afterwards.
     */
    public static View bindScoreCell(Context context, int drawableId, String score, String title, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_score, null);

        ((ImageView) view.findViewById(R.id.image)).setImageResource(drawableId);
        ((TextView)view.findViewById(R.id.text_score)).setText(score);
        ((TextView)view.findViewById(R.id.text_title)).setText(title);


        return view;
    }

    /**
     * Binds a weather cell from the item's top-level icon, temperature and des keys. It does not
     * read cell_data.
     */
    public static View bindWeatherCell(Context context, JSONObject jsObj, View view)
    {
        computeCardWidthRatio(context);
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_weather, null);

        ImageView imgWeather = ((ImageView) view.findViewById(R.id.image));
        ImageLoaderHelper.displayByType(jsObj.optString("icon"), imgWeather, 1);
        ((TextView)view.findViewById(R.id.text_temperature)).setText(jsObj.optString("temperature"));
        ((TextView)view.findViewById(R.id.text_weather)).setText(jsObj.optString("des"));
        view.findViewById(R.id.bg).setBackground(ShapeDrawables.createRoundedDrawable(context,  Color.parseColor("#ffffff"), 3));
        return view;
    }

    /**
     * Binds the homework count cell. mtitle is held to one line and stitle to three lines.
     */
    public static View bindHomeworkNumCell(Context context, JSONObject jsObj, View view){
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_homework_num, null);
        TextView tvText = (TextView) view.findViewById(R.id.text);
        TextView tvTitle = ((TextView) view.findViewById(R.id.stitle));

        tvTitle.setText(jsObj.optString("mtitle"));
        tvTitle.setSingleLine(true);
        tvText.setMaxLines(3);
        tvText.setText(jsObj.optString("stitle"));
        return view;

    }
    /**
     * Binds a teacher comment. isRecent decides whether the comment collapses to one line with a
     * down arrow or shows expanded up to 15 lines. Both modes are applied after layout, once the
     * line count is known.
     */
    public static View bindTeacherCommentCell(final Context context, JSONObject jsObj, View view, final boolean isRecent){
        if(view==null)
            view = View.inflate(context, R.layout.cell_diary_teacher_comment, null);

        view.findViewById(R.id.comment_main_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFF7B7"),3));
        final TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);
        tvComment.setText(jsObj.optString("mtitle"));
        final View topView = view.findViewById(R.id.icon_arrow_down);
        // The arrow starts hidden on every bind. Only the layout listener can reveal it.
        topView.setVisibility(View.INVISIBLE);
        final View root = view;

        tvComment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(isRecent){
                    // The line count is checked before setSingleLine. Reversed, the collapsed text
                    // would always report one line and the arrow would never appear.
                    if (tvComment.getLineCount() > 1) {
                        root.findViewById(R.id.icon_arrow_down).setVisibility(View.VISIBLE);
                    }
                    tvComment.setSingleLine(true);
                }else{
                    // In expanded mode the comment may wrap up to 15 lines, and any compound
                    // drawables on it are cleared.
                    tvComment.setSingleLine(false);
                    tvComment.setMaxLines(15);
                    ((TextView)root.findViewById(R.id.tv_comment)).setCompoundDrawables(null, null, null, null);

                }
            }
        });

        String comment=jsObj.optString("mtitle");
        // A missing mtitle also reads as "". Either way the comment text and the line above it are
        // hidden.
        if(comment.equalsIgnoreCase("")){
            tvComment.setVisibility(View.GONE);
            view.findViewById(R.id.top_line).setVisibility(View.GONE);
        }else{
            tvComment.setVisibility(View.VISIBLE);
            view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
        }
        JSONObject jsCell = jsObj.optJSONObject("cell_data");

        ImageView iv_avatar2=(ImageView)view.findViewById(R.id.image_avatar2);
        if(jsCell!=null){
            String url = jsCell.optString("headimg");

            // The avatar comes from headimg with type 3, while most other images here use type 1.
            ImageLoaderHelper.displayByType(url, iv_avatar2, 3);
            ((TextView)view.findViewById(R.id.tv_name)).setText(jsCell.optString("username"));
            String commentTime=jsCell.optString("comment_time");
            String dateStr="";
            try {
                // comment_time must start with "yyyy-MM-dd". Characters 0–4, 5–7 and 8–10 give
                // year, month and day for the format string. A shorter string throws, the
                // exception is caught, and the date stays empty.
                dateStr = String.format(context.getString(R.string.format_y_m_d), commentTime.substring(0,4),commentTime.substring(5,7),commentTime.substring(8,10));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView)view.findViewById(R.id.tv_date)).setText(dateStr);
            int starNum=0;
            try {
                // stitle holds the star rating. A non-numeric value leaves it at 0, which turns
                // every star off.
                starNum=Integer.parseInt(jsObj.optString("stitle"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.view_star);
            // The first starNum children get the "on" star and the rest get "off". For example, 3
            // stars with 5 children gives 3 on and 2 off; a rating above the child count lights
            // them all.
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View child = linearLayout.getChildAt(i);
                if(i<starNum){
                    child.setBackgroundResource(R.drawable.form_quest_star_on);
                }else{
                    child.setBackgroundResource(R.drawable.form_quest_star_off);
                }
            }

        }


        return view;

    }
    /**
     * Builds the diary cell view for a JSON item according to its cell_type.
     * @param context
     * @param jsObj
     * @return
     */
    public static View createCell(Context context, JSONObject jsObj)
    {
        View cellView = null;

        // Items without cell_type are date or mood cells. When both keys are present, the mood
        // cell wins because it is built second. When neither is present, null is returned.
        if (!jsObj.has("cell_type"))
        {
            if (jsObj.has("diary_date"))
                cellView = bindDateCell(context, jsObj.optString("diary_date"), null);

            if (jsObj.has("moodid"))
                cellView = bindMoodCell(context, jsObj, null);
        }
        else
        {
            // A missing cell_type key is handled above; here optInt reads the number that is
            // present.
            int nCellType = jsObj.optInt("cell_type");
            JSONObject jsCell;
            JSONArray jsArrImages;
            switch (nCellType)
            {
                // Types 0 and 12 share the normal cell path and differ only in background.
                case 0:
                case 12:
                    jsCell = jsObj.optJSONObject("cell_data");
                    // Without cell_data, a plain white View is returned instead of null. It is not
                    // inflated from any layout, so it has none of the ids the bind methods look
                    // up.
                    if(jsCell==null){
                        View view = new View(context);
                        view.setBackgroundColor(Color.WHITE);

                        return view;
                    }
                    View bg=null;
                    // A non-empty imgs array selects the long layout. An empty array or a missing
                    // key selects the plain normal layout.
                    if(jsCell.has("imgs")){
                        jsArrImages = jsCell.optJSONArray("imgs");
                        if(jsArrImages.length() >0)
                        {
                            cellView = bindNormalLongCell(context, jsCell.optString("icon"), jsObj, jsArrImages, null);
                            bg=cellView.findViewById(R.id.bg);
                        }
                        else{
                            cellView = bindNormalCell(context, jsCell.optString("icon"), jsObj, null);
                            bg=cellView.findViewById(R.id.bg);
                        }

                    }else{
                        cellView = bindNormalCell(context, jsCell.optString("icon"), jsObj, null);
                        bg=cellView.findViewById(R.id.bg);
                    }
                    // Type 12 is always YELLOW. For type 0, a cate_code starting with A or B is
                    // tinted by time_length: 5 gives LIGHT_PINK, 4 gives LIGHT_YELLOW, and
                    // anything else gives WHITE. All other categories are WHITE; for example, "B2"
                    // with time_length 4 gets LIGHT_YELLOW.
                    if(nCellType==12){

                        bg.setBackground(ShapeDrawables.createRoundedDrawable(context, YELLOW,3));
                    }else{
                        String cateCode=jsCell.optString("cate_code");

                        if(cateCode.startsWith("A")||cateCode.startsWith("B")){
                            int timeLength=jsObj.optInt("time_length");
                            switch(timeLength){
                                case 5:
                                    bg.setBackground(ShapeDrawables.createRoundedDrawable(context, LIGHT_PINK,3));
                                    break;
                                case 4:
                                    bg.setBackground(ShapeDrawables.createRoundedDrawable(context, LIGHT_YELLOW,3));
                                    break;
                                default:
                                    bg.setBackground(ShapeDrawables.createRoundedDrawable(context, WHITE,3));
                                    break;
                            }
                        }else{
                            bg.setBackground(ShapeDrawables.createRoundedDrawable(context, WHITE,3));
                        }
                    }
                    break;
                // Types 4 to 7 are add-new cells. Each uses its own drawable, with mtitle as the
                // title.
                case 5:
                    cellView = bindAddNewCell(context, R.drawable.add_new_score, jsObj.optString("mtitle"), null);
                    break;
                // Types 8 to 10 are score cells, with stitle as the score and mtitle as the title.
                // Type 8 is TEAL and types 9 and 10 are YELLOW, set on the root view.
                case 8:
                    cellView = bindScoreCell(context, R.drawable.score_1, jsObj.optString("stitle"), jsObj.optString("mtitle"), null);
                    cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, TEAL, 3));
                    break;
                case 9:
                    cellView = bindScoreCell(context, R.drawable.score_2, jsObj.optString("stitle"), jsObj.optString("mtitle"), null);
                    cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, YELLOW, 3));
                    break;
                case 10:
                    cellView = bindScoreCell(context, R.drawable.score_3, jsObj.optString("stitle"), jsObj.optString("mtitle"), null);
                    cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, YELLOW,3));
                    break;
                case 6:
                    cellView = bindAddNewCell(context, R.drawable.add_new_homework, jsObj.optString("mtitle"), null);
                    break;
                case 4:
                    cellView = bindAddNewCell(context, R.drawable.add_new_post, jsObj.optString("mtitle"), null);
                    break;
                case 7:
                    cellView = bindAddNewCell(context, R.drawable.diarytype_diary, jsObj.optString("mtitle"), null);
                    break;
                case 13:
                    cellView = bindMemoCell(context, jsObj, null);
                    break;
                case 14:
                    // Type 14 uses the same white fallback as types 0 and 12 when cell_data is
                    // missing.
                    jsCell = jsObj.optJSONObject("cell_data");
                    if(jsCell==null){
                        View view = new View(context);
                        view.setBackgroundColor(Color.WHITE);

                        return view;
                    }
                    cellView = bindMapCell(context, jsCell.optString("position_img"), jsObj.optString("mtitle"), null);
                    break;
                case 15:
                    cellView = bindHomeworkNumCell(context, jsObj, null);
                    // The rounded background is set on the root view, over whatever the layout
                    // itself provides.
                    cellView.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor("#F7F7F7"),3));
                    break;
                case 18:
                    //老师评论
                    cellView = bindTeacherCommentCell(context, jsObj, null, true);
                    break;
                case 16://活动报名
                    cellView = bindActivityCell(context, jsObj, null);
                    break;
                case 17://成就
                    cellView = bindAchievementCell(context, jsObj, null);
                    break;
                case 19://活动报名
                    cellView = bindActivityImageCell(context, jsObj, null);
                    break;
                // Unknown types leave cellView null, so callers of createCell must handle a null
                // result.
                default:

                    break;
            }
        }

        return cellView;
    }

    /**
     * Each array is read once, from whichever context first calls this method. Later calls reuse
     * it, so resource changes after the first load are not reflected.
     */
    public static void loadStringArrays(Context context)
    {
        if (weekNames == null)
            weekNames = context.getResources().getStringArray(R.array.weeks2);
        if (monthNames == null)
            monthNames = context.getResources().getStringArray(R.array.months);
        if (moodNames == null)
            moodNames = context.getResources().getStringArray(R.array.mood_names);
    }

    /**
     * Returns the four colours of theme 11-14; any other value gives NO_COLOR for all four.
     * @param categoryIndex
     * @return
     */
    public static int[] getThemeColors(int categoryIndex)
    {
        int[] colors;
        // Each call builds a new array, so a caller may change the returned colours without
        // affecting later calls.
        switch (categoryIndex)
        {
            case 12:
                colors = new int[]{Color.parseColor("#FFEDF3"),
                        Color.parseColor("#FFDDE9"),
                        Color.parseColor("#EF6A9A"),
                        Color.parseColor("#F0719F")};
            break;
            case 13:
                colors = new int[]{Color.parseColor("#FBF1FF"),
                        Color.parseColor("#F5E2FB"),
                        Color.parseColor("#A14E9A"),
                        Color.parseColor("#A24E9A")};
                break;
            case 14:
                colors = new int[]{Color.parseColor("#F1F7FF"),
                        Color.parseColor("#E3F0FF"),
                        Color.parseColor("#4A90E2"),
                        Color.parseColor("#67A2E7")};
                break;
            case 11:
                colors = new int[]{Color.parseColor("#EAF8FB"),
                        Color.parseColor("#D9F5F9"),
                        Color.parseColor("#08B7BF"),
                        Color.parseColor("#08B8BF")
                };
                break;
            default:
                colors = new int[]{NO_COLOR,
                        NO_COLOR,
                        NO_COLOR,
                        NO_COLOR
                };
                break;
        }

        return colors;
    }

    /**
     * 用于保持作品按类别显示颜色
     * @param categoryLetter
     * @param themeColor below 14 the light colours are used, otherwise the dark ones
     * @return
     */
    public static int getCategoryColor(String categoryLetter, int themeColor)
    {
        // categoryLetter must not be null. Only its first character is compared, against the
        // letters A to I, so at most one index can match.
        int color = NO_COLOR;
        String hash = "ABCDEFGHI";
        for (int i = 0; i < hash.length(); i++)
        {
            if (categoryLetter.startsWith(String.valueOf(hash.charAt(i))))
            {
                // Themes below 14, including NO_COLOR, use the light table. Higher themes use the
                // dark table only when it has an entry for that index; for example, "H1" with
                // theme 14 gives index 7, which is past the dark table's seven entries.
                if (themeColor < 14)
                    color = CATEGORY_COLORS_LIGHT[i];
                else if (i < CATEGORY_COLORS_DARK.length)
                    color = CATEGORY_COLORS_DARK[i];
            }
        }
        // No match, including an empty or lower-case code, falls back to entry 6 of the chosen
        // table. For example, "H1" with theme 14 ends with CATEGORY_COLORS_DARK[6].
        if (color == NO_COLOR)
        {
            if (themeColor < 14)
                color = CATEGORY_COLORS_LIGHT[6];
            else
                color = CATEGORY_COLORS_DARK[6];
        }
        return color;
    }

    /**
     * 用于保持作品按类别显示icon
     * @param categoryLetter
     * @return
     */
    public static int getCategoryIcon(String categoryLetter)
    {
        // Starts at the G drawable, so any code that does not begin with A to I, including an
        // empty one, gets it.
        int icon = R.drawable.diary_bg_cat_g_base;
        String hash = "ABCDEFGHI";
        for (int i = 0; i < hash.length(); i++)
        {
            if (categoryLetter.startsWith(String.valueOf(hash.charAt(i))))
            {
               // Single-letter prefixes mean at most one letter can match, so the last assignment
               // is also the only one.
               icon = CATEGORY_ICONS[i];
            }
        }
        return icon;
    }

    /**
     * Maps "p1" to "p5" and "n1" to "n5" to their drawables. Any other input returns 0: null,
     * shorter than two characters, another prefix, a number outside 1 to 5, or a non-numeric tail
     * that leaves index at 0.
     */
    public static int getMoodIcon(String moodId){
        int icon = 0;
        if(moodId!=null&&moodId.length()>=2){
            int index = 0;
            try {
                index =Integer.parseInt(moodId.substring(1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(moodId.startsWith("p")){

                switch(index){
                    case 1:
                        icon=R.drawable.mood_p1;
                        break;
                    case 2:
                        icon=R.drawable.mood_p2;
                        break;
                    case 3:
                        icon=R.drawable.mood_p3;
                        break;
                    case 4:
                        icon=R.drawable.mood_p4;
                        break;
                    case 5:
                        icon=R.drawable.mood_p5;
                        break;
                    default:
                        break;
                }
            }else if(moodId.startsWith("n")){
                switch(index){
                    case 1:
                        icon=R.drawable.mood_n1;
                        break;
                    case 2:
                        icon=R.drawable.mood_n2;
                        break;
                    case 3:
                        icon=R.drawable.mood_n3;
                        break;
                    case 4:
                        icon=R.drawable.mood_n4;
                        break;
                    case 5:
                        icon=R.drawable.mood_n5;
                        break;
                    default:
                        break;
                }
            }


        }


        return icon;
    }

    /**
     * set a global field for calculating card item ratio
     * @param context
     * @return
     */
    public static float computeCardWidthRatio(Context context)
    {
        // compute card size ratio
        if (cardWidthRatio == -1)
        {
            // The width in pixels of the current display configuration, read only on the first
            // call.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The cast applies to getDimension's result before doubling, so a margin of 10.6 px
            // counts as 20, not 21.
            int listSidePadding = (int) context.getResources().getDimension(R.dimen.grow_list_margin) * 2;
            int itemMargin = (int) context.getResources().getDimension(R.dimen.grow_item_margin) * 2;
            // The usable width is split into three columns with integer division. For example,
            // 1080 px with margins of 20 and 10 gives (1080 - 40 - 20) / 3 = 340.
            int originUnit = (screenWidth - listSidePadding - itemMargin) / 3;
            // The column width is expressed relative to 220 units, so 340 gives a ratio of about
            // 1.545. It is cached, so later changes in screen width are not picked up.
            cardWidthRatio = originUnit / 220.0f;
        }
        return cardWidthRatio;
    }
}

/*
 * Shows the pages of one tip in a swipeable pager, the tip being picked from a JSON list passed in
 * by the caller. onCreate reads the list and index from the intent, sets the title from the chosen
 * tip and requests that tip's pages. onTaskResult passes the returned records to showTipPages,
 * which builds the pager, the page counter and the dot indicator. The next-tip button appears on
 * the last page. It relaunches this activity with the following index, wrapping to the first tip,
 * and finishes the current one. tipsList, currentTip and position are set once from the intent and
 * then only read.
 */
package hk.calberio.kdg.tips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollViewPage;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsDetailActivity extends BaseActivity {

    private TextView rightButton;
    private TextView positionView;
    private NoScrollViewPage viewPager;
    /**
     * Shown only on the last page, or on the only page, and starts the next tip.
     */
    private LinearLayout nextTipsLayout;

    private JSONArray tipsList;
    private JSONObject currentTip;
    private int position;

    /**
     * position defaults to 0 when the extra is absent. An out-of-range position makes
     * optJSONObject return null and leaves currentTip null, so no title is set and no request is
     * sent. A JSONException from a malformed list is printed and the fields keep their previous
     * values.
     */
    private void parseIntentExtras() {
        try {
            String dataListStr = getIntent().getStringExtra("dataList");
            tipsList = new JSONArray(dataListStr);
            position = getIntent().getIntExtra("position", 0);
            if(tipsList != null && tipsList.length() > 0){
                currentTip = tipsList.optJSONObject(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestTipDetail(){
        // Without a current tip there is no id to request, so the screen stays without pages.
        if(currentTip == null) return;
        // The response arrives in onTaskResult as TaskType_Tips_Page_List.
        HashMap<String, Object> params = UserSession.getTipsPageListParams(currentTip.optString("id"), "");
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Null or empty pages leave the screen untouched. One view is inflated per page up front, and
     * the adapter fills a view with its page's data only when the pager instantiates it.
     */
    private void showTipPages(JSONArray pages){
        if(pages == null || pages.length() == 0) return;

        LayoutInflater inflater = LayoutInflater.from(activityContext);
        final List views = new ArrayList();
        for(int i = 0; i < pages.length(); i++){
            View view = inflater.inflate(R.layout.layout_tips_detail_item, null);
            views.add(view);
        }

        // With one page, the first page is also the last, so the next-tip button shows at once;
        // onPageSelected handles the multi-page case.
        if(views.size() == 1){
            nextTipsLayout.setVisibility(View.VISIBLE);
        }else {
            nextTipsLayout.setVisibility(View.INVISIBLE);
        }

        // The counter starts at page 1, for example "1/3" followed by the tips string.
        positionView.setText("1/" + views.size() + " " + getString(R.string.tips_tips));

        viewPager = (NoScrollViewPage) findViewById(R.id.viewPage);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return views == null ? 0 : views.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Reuses the pre-inflated view for this index; destroyItem removes it from the
                // container, so adding it again later does not give it two parents.
                View view = (View) views.get(position);
                JSONObject pageItem = pages.optJSONObject(position);

                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
                // The image height is set to the screen width, giving a square slot that spans the
                // full width.
                int width = wm.getDefaultDisplay().getWidth();
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width));

                TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
                TextView descTv = (TextView) view.findViewById(R.id.desc_tv);

                RequestBuilder builder = Glide.with(activityContext).load(pageItem.optString("cover"))
                        .placeholder(R.drawable.bg_default)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null);
                builder.transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                titleTv.setText(pageItem.optString("name"));
                descTv.setText(pageItem.optString("summary"));

                container.addView(view);

                return view;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check
                // matches a page to its view.
                return view == object;
            }
        });

        // The dots are built once here: page 0 gets a 16x6dp on-dot and every other page a 6x6dp
        // off-dot, each with 2dp side margins.
        final LinearLayout circleIndicator = (LinearLayout) findViewById(R.id.circleIndicator);
        circleIndicator.removeAllViews();
        for(int i = 0; i < views.size(); i ++){
            ImageView indicator = new ImageView(activityContext);
            indicator.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params;
            if(i == 0){
                params = new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 16f), DensityUtils.dp2px(activityContext, 6f));
                indicator.setImageResource(R.drawable.icon_tips_dot_on);
            }else{
                params = new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 6f), DensityUtils.dp2px(activityContext, 6f));
                indicator.setImageResource(R.drawable.banner_dot_off);
            }
            params.leftMargin = DensityUtils.dp2px(activityContext, 2f);
            params.rightMargin = DensityUtils.dp2px(activityContext, 2f);
            circleIndicator.addView(indicator, params);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // For index i the counter shows i+1; with 3 pages, selecting index 2 shows "3/3"
                // and, being the last page, shows the next-tip button.
                positionView.setText((i + 1) + "/" + views.size() + " " + getString(R.string.tips_tips));

                if(i == views.size() - 1){
                    nextTipsLayout.setVisibility(View.VISIBLE);
                }else {
                    nextTipsLayout.setVisibility(View.INVISIBLE);
                }

                // All dots are removed and recreated on each selection with the same sizes as the
                // first row, moving the wide on-dot to index i.
                circleIndicator.removeAllViews();
                for(int j = 0; j < views.size(); j ++){
                    ImageView indicator = new ImageView(activityContext);
                    indicator.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params;
                    if(j == i){
                        params = new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 16f), DensityUtils.dp2px(activityContext, 6f));
                        indicator.setImageResource(R.drawable.icon_tips_dot_on);
                    }else{
                        params = new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 6f), DensityUtils.dp2px(activityContext, 6f));
                        indicator.setImageResource(R.drawable.banner_dot_off);
                    }
                    params.leftMargin = DensityUtils.dp2px(activityContext, 2f);
                    params.rightMargin = DensityUtils.dp2px(activityContext, 2f);
                    circleIndicator.addView(indicator, params);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initView(){
        // The toolbar title is set only when the intent yielded a tip.
        if(currentTip != null){
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(currentTip.optString("name"));
        }

        rightButton = (TextView) findViewById(R.id.right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, CommentWebActivity.class);
                intent.putExtra("url", "https://helpcenter.example/");
                intent.putExtra("title", activityContext.getString(R.string.tips_help_center));
                activityContext.startActivity(intent);
            }
        });

        nextTipsLayout = (LinearLayout) findViewById(R.id.next_tips_layout);
        nextTipsLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1c84ec"), 20));
        nextTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, TipsDetailActivity.class);
                // Advances to the next index and wraps at the end: with 5 tips, position 4 goes to
                // 0. finish closes this screen so that repeated taps do not stack detail screens.
                if(position < tipsList.length() - 1){
                    intent.putExtra("position", position + 1);
                }else {
                    intent.putExtra("position", 0);
                }
                intent.putExtra("dataList", tipsList.toString());
                startActivity(intent);
                finish();
            }
        });

        positionView = (TextView) findViewById(R.id.position_tv);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object retObj) {
        super.onTaskResult(taskType, retObj);
        // The loading dialog is dismissed for every result; errors go to a message dialog and
        // results that are not JSON objects are ignored.
        removeDialog(DIALOG_LOADING);

        if (retObj instanceof Error) {
            Error error = (Error) retObj;
            showMsgDialog(error.getMessage(), null, null);
            return;
        }else {
            JSONObject jObj = retObj instanceof JSONObject ? (JSONObject) retObj : null;
            if (jObj == null) return;

            switch (taskType) {
                case TaskType_Tips_Page_List: {
                    JSONArray pages = jObj.optJSONArray("records");
                    showTipPages(pages);
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_detail);

        useLoadingStyle = true;

        // Order matters: initView reads currentTip for the title and requestTipDetail needs its
        // id, so parsing comes first; the pager and dots are built later, when the pages arrive.
        parseIntentExtras();
        initView();
        requestTipDetail();
    }
}

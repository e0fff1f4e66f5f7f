/*
 * Activity form of the tip pager, opened through the static show with a tipsType extra. It loads
 * the stored tip config for that type and requests the tip list for the config's positionCode. The
 * activity receives the task result itself, sets the title from tipsName and builds one pager page
 * and indicator dot per record, with the "n/total" label and dots following the selected page. The
 * static show starts it only while the stored config lacks isShow, and sets that flag right after
 * starting it.
 */
package hk.calberio.kdg.tips;

import android.app.Activity;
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

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollViewPage;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsDetailPopUpActivity extends BaseActivity {

    /**
     * Null when no tip is stored for tipsType; requestTipsList then does nothing and the screen
     * keeps its layout content.
     */
    private JSONObject tipsConfig;
    private String tipsType;
    private TextView titleText;
    private TextView positionText;
    private NoScrollViewPage viewPager;
    private TextView gotoHelpText;

    /**
     * Must run before requestTipsList, which reads tipsConfig.
     */
    private void loadArguments(){
        tipsType=getIntent().getStringExtra("tipsType");
        tipsConfig=new AppState().getAppTip(activityContext,tipsType);
    }
    private void initView(){
        titleText=findViewById(R.id.toolbar_title);
        ImageView closeButton=findViewById(R.id.close_btn);
        positionText=findViewById(R.id.position_tv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Finishing the activity is the only action; no state is saved on close.
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        gotoHelpText=findViewById(R.id.goto_help_tv);
        gotoHelpText.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#eef1f3"),50));
        gotoHelpText.setOnClickListener((view)->{
            openHelpCenter(view);
        });

    }

    /**
     * Opens CommentWebActivity on a fixed help address, titled with the help-centre string.
     */
    private void openHelpCenter(View view) {
        Intent intent = new Intent(activityContext, CommentWebActivity.class);
        intent.putExtra("url","https://helpdesk.example/");
        intent.putExtra("title",activityContext.getString(R.string.tips_help_center));
        activityContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be set before initView looks up views, and loadArguments
        // must fill tipsConfig before requestTipsList checks it.
        setContentView(R.layout.activity_tips_detail_pop_up);
        loadArguments();
        initView();
        requestTipsList();
    }
    private void requestTipsList(){
        if (tipsConfig==null) {
            return;
        }
        HashMap<String, Object> props=UserSession.getTipsPageListParams("",tipsConfig.optString("positionCode"));
        // The activity is passed as the listener, so the response arrives in its own onTaskResult
        // override.
        UserSession.getInstance(activityContext).executeTask(props,TipsDetailPopUpActivity.this);

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // The base class sees the result first; the loading dialog with id DIALOG_LOADING is then
        // removed before any branch, errors included.
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            Error e = (Error) result;
            // An Error result is shown in a message dialog and the page stays as it is.
            showMsgDialog(e.getMessage(), null, null);
            return;
        }
        JSONObject data = null;
        if (result instanceof JSONObject) {
            data = (JSONObject) result;
        }
        // Results that are not a JSONObject are ignored.
        if (data == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Tips_Page_List:
                // The title here comes from the response's tipsName rather than from the stored
                // config.
                titleText.setText(data.optString("tipsName"));
                JSONArray jsonArray=data.optJSONArray("records");
                showTips(jsonArray);
            break;
        }

    }

    /**
     * Inflates one item view per record up front so the adapter can hand them out by index. A
     * missing or empty array leaves the pager, label and dots untouched.
     */
    private void showTips(JSONArray jsonArray) {
        if (jsonArray == null||jsonArray.length()==0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(inflater.inflate(R.layout.layout_tips_detail_item, null));
        }
        positionText.setText("1/"+items.size()+" "+activityContext.getString(R.string.tips_tips));
        viewPager =findViewById(R.id.viewPage);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is the view itself, so identity is enough to match them.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detached views stay in items and are re-added and refilled by instantiateItem
                // when their page returns.
                container.removeView((View) object);
            }

            @Override
            public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = items.get(position);
                JSONObject jsonObject=jsonArray.optJSONObject(position);
                ImageView imageView= view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
                int w = wm.getDefaultDisplay().getWidth();
                // The image fills the page width and is as tall as the display is wide in pixels.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,w));
                TextView tv= view.findViewById(R.id.title_tv);
                TextView desc_tv= view.findViewById(R.id.desc_tv);

                // Glide shows bg_default while loading, bg_banner_null when the load fails or the
                // model is null, and cross-fades the loaded cover in.
                com.bumptech.glide.Glide.with(activityContext)
                        .load(jsonObject.optString("cover")).placeholder(R.drawable.bg_default).error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
                tv.setText(jsonObject.optString("name"));

                desc_tv.setText(jsonObject.optString("summary"));

                container.addView(view);
                return view;
            }

        });

        //指示器
        final LinearLayout ll=(LinearLayout) findViewById(R.id.circleIndicator);
        // Clears old dots before adding one per page; the first starts wide, 16x6 dp, and the rest
        // are 6x6 dp, each with 2 dp side margins.
        ll.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ImageView iv=new ImageView(activityContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams mParams;
            if(i==0){
                mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(activityContext,16), DensityUtils.dpToPx(activityContext,6));
                iv.setImageResource(R.drawable.icon_tips_dot_on);
            }else{
                mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(activityContext,6), DensityUtils.dpToPx(activityContext,6));
                iv.setImageResource(R.drawable.banner_dot_off);

            }
            mParams.leftMargin=DensityUtils.dpToPx(activityContext,2);
            mParams.rightMargin=DensityUtils.dpToPx(activityContext,2);
            ll.addView(iv,mParams);
        }

        // Each selection rebuilds all dots so the wide one matches the position. Example: with 5
        // pages, selecting position 4 sets "5/5 <tips text>" and widens the last dot.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // 当前选中页码


                positionText.setText((position+1)+"/"+items.size()+" "+activityContext.getString(R.string.tips_tips));
                ll.removeAllViews();
                for (int i = 0; i < items.size(); i++) {
                    ImageView iv=new ImageView(activityContext);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams mParams;
                    if(i==position){
                        mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(activityContext,16), DensityUtils.dpToPx(activityContext,6));
                        iv.setImageResource(R.drawable.icon_tips_dot_on);
                    }else{
                        mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(activityContext,6), DensityUtils.dpToPx(activityContext,6));
                        iv.setImageResource(R.drawable.banner_dot_off);

                    }
                    mParams.leftMargin=DensityUtils.dpToPx(activityContext,2);
                    mParams.rightMargin=DensityUtils.dpToPx(activityContext,2);
                    ll.addView(iv,mParams);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /**
     * Opens the tip page at most once per stored config. It returns on a null context, no config
     * for tipsType, isShow already true, or CalberioApp.skipTips set.
     */
    public static void show(Context context, String tipsType){

        if(context==null){
            return;
        }
        JSONObject tip=new AppState().getAppTip(context,tipsType);
        if (tip==null) {
            return;
        }
        if (tip.optBoolean("isShow")) {
            return;
        }
        if(CalberioApp.skipTips){
             return;
        }
        // The tipsType extra is what loadArguments reads to find the same config again inside the
        // activity.
        Intent intent=new Intent(context, TipsDetailPopUpActivity.class);
        intent.putExtra("tipsType",tipsType);
        context.startActivity(intent);
        // The bottom-open transition can only be overridden from an Activity; other contexts start
        // with the default animation.
        if(context instanceof Activity){
            ((Activity)context).overridePendingTransition(R.anim.activity_open_bottom,R.anim.activity_stay);
        }
        // The flag is set after startActivity returns, so a later call stops at the isShow check.
        // If put or saveAppTip throws, the error is only printed and the tip can open again next
        // time.
        try {
            tip.put("isShow",true);
            new AppState().saveAppTip(context,tip);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}

/*
 * Shows a bottom-anchored, full-screen dialog that pages through tips fetched from the server for
 * the tip config stored under "Cloud_Vod". The constructor loads that config and inflates the
 * layout. showDelayed shows the dialog 200 ms later and saves isShow into the config. onCreate
 * then lays out the window, wires the close and help buttons and requests the tip list. The
 * response feeds showTips, which builds one pager page and one indicator dot per record and keeps
 * the "n/total" label and dots in step with the selected page; a null config stops both
 * showDelayed and the request.
 */
package hk.calberio.kdg.tips;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.community.widget.NoScrollViewPage;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.UserSession;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsDetailDialog extends Dialog {

    private Context context;
    /**
     * Stored tip config, or null when none is saved under the key, which makes showDelayed and
     * requestTipsList return at once. Its positionCode selects the server list and its name fills
     * the title.
     */
    private JSONObject tipsConfig;
    /**
     * Inflated once in the constructor and installed in onCreate; the title is looked up on it
     * directly, the other views through the dialog after setContentView.
     */
    private View contentView;
    private LoadingDialog loadingDialog;
    private Window window;

    private TextView positionText;
    private NoScrollViewPage viewPager;
    private TextView gotoHelpText;
    public TipsDetailDialog(Context context, String tipsType) {
        super(context, R.style.BottomDialog);
        // Back presses and outside taps are ignored, so the close button is the only way the user
        // can dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.context = context;
        // Reads the config saved under the fixed key "Cloud_Vod"; showDelayed later sets isShow on
        // this same object and saves it back.
        tipsConfig= new AppState().getAppTip(this.context,"Cloud_Vod");
        contentView = View.inflate(context, R.layout.dialog_tips_detail, null);
    }


    /**
     * Must run after setContentView in onCreate, because the dialog's findViewById only finds
     * views once content has been set.
     */
    private void initViews() {
        TextView titleText= contentView.findViewById(R.id.toolbar_title);

        ImageView closeButton=contentView.findViewById(R.id.close_btn);
        positionText=findViewById(R.id.position_tv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TipsDetailDialog.this.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Without a config the title keeps whatever text the layout gives it.
        if(tipsConfig!=null){
            titleText.setText(tipsConfig.optString("name"));
        }

        gotoHelpText=findViewById(R.id.goto_help_tv);
        gotoHelpText.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#eef1f3"),50));
        gotoHelpText.setOnClickListener((view)->{
            openHelpCenter(view);
        });
    }

    /**
     * Starts WebViewActivity on a fixed help address, titled with the help-and-feedback string;
     * the dialog itself is not dismissed.
     */
    private void openHelpCenter(View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url","https://helpdesk.example/");
        intent.putExtra("title",context.getString(R.string.account_help_feedback));
        context.startActivity(intent);
    }


    /**
     * Requests the tip page list for the config's positionCode, passing an empty first argument to
     * getTipsPageListParams. Only onTaskResult does any work; the other callbacks are empty.
     */
    private void requestTipsList(){
        if (tipsConfig==null) {
            return;
        }
        HashMap<String, Object> props=UserSession.getTipsPageListParams("",tipsConfig.optString("positionCode"));
        UserSession.getInstance(context).executeTask(props, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType type) {

            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType type, Object result, Object resultMsg) {

            }

            @Override
            public void onTaskResult(ApiTask.TaskType taskType, Object result) {
                // An Error result is shown in a message dialog and nothing else changes.
                if (result instanceof Error) {
                    Error e = (Error) result;
                    MsgDialogHelper.showMsgDialog(getContext(),e.getMessage(), null, null);
                    return;
                }
                JSONObject data = null;
                if (result instanceof JSONObject) {
                    data = (JSONObject) result;
                }
                // Results that are neither an Error nor a JSONObject are ignored.
                if (data == null) {
                    return;
                }
                // Only the tips page list task is handled; its records array goes to showTips,
                // which ignores a missing or empty array.
                switch (taskType) {
                    case TaskType_Tips_Page_List:
                        JSONArray jsonArray=data.optJSONArray("records");
                        showTips(jsonArray);

                        break;
                }
            }

            @Override
            public void onTaskEnd(ApiTask.TaskType type) {

            }

            @Override
            public void onTaskProgress(ApiTask.TaskType type, int currentProgress, int maxProgress) {

            }
        });
    }

    /**
     * Pre-inflates one item view per record so the adapter can hand them out by index. Example: 3
     * records give 3 pages, the label "1/3 <tips text>" and three dots with the first one wide.
     */
    private void showTips(JSONArray jsonArray) {
        if (jsonArray == null||jsonArray.length()==0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(inflater.inflate(R.layout.layout_tips_detail_item, null));
        }
        positionText.setText("1/"+items.size()+" "+context.getString(R.string.tips_tips));

        // The pager is only looked up here, so the field stays null until a non-empty list
        // arrives.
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
                // The view is only detached; items keeps it, so instantiateItem re-adds and
                // refills the same view when the page returns.
                container.removeView((View) object);
            }

            @Override
            public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = items.get(position);
                JSONObject jsonObject=jsonArray.optJSONObject(position);
                ImageView imageView= view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int w = wm.getDefaultDisplay().getWidth();
                // The image fills the page width and is as tall as the display is wide in pixels.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,w));
                TextView tv= view.findViewById(R.id.title_tv);
                TextView desc_tv= view.findViewById(R.id.desc_tv);

                // Cover, name and summary come from the record at the same index; optString gives
                // empty text for missing keys.
                ImageLoaderHelper.displayDefault(jsonObject.optString("cover"),imageView);
                tv.setText(jsonObject.optString("name"));

                desc_tv.setText(jsonObject.optString("summary"));

                container.addView(view);
                return view;
            }

        });

        //指示器
        final LinearLayout ll=(LinearLayout) findViewById(R.id.circleIndicator);
        // Clears dots left from an earlier list before adding one per page.
        ll.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ImageView iv=new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams mParams;
            // The current dot is 16x6 dp with the on drawable, the others 6x6 dp, each with 2 dp
            // margins on both sides.
            if(i==0){
                mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(context,16), DensityUtils.dpToPx(context,6));
                iv.setImageResource(R.drawable.icon_tips_dot_on);
            }else{
                mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(context,6), DensityUtils.dpToPx(context,6));
                iv.setImageResource(R.drawable.banner_dot_off);

            }
            mParams.leftMargin=DensityUtils.dpToPx(context,2);
            mParams.rightMargin=DensityUtils.dpToPx(context,2);
            ll.addView(iv,mParams);
        }

        // Each selection rebuilds every dot instead of updating two, so the wide one always
        // matches the position. Example: with 4 pages, selecting position 2 sets "3/4 <tips text>"
        // and widens the third dot.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // 当前选中页码


                positionText.setText((position+1)+"/"+items.size()+" "+context.getString(R.string.tips_tips));
                ll.removeAllViews();
                for (int i = 0; i < items.size(); i++) {
                    ImageView iv=new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams mParams;
                    if(i==position){
                        mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(context,16), DensityUtils.dpToPx(context,6));
                        iv.setImageResource(R.drawable.icon_tips_dot_on);
                    }else{
                        mParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(context,6), DensityUtils.dpToPx(context,6));
                        iv.setImageResource(R.drawable.banner_dot_off);

                    }
                    mParams.leftMargin=DensityUtils.dpToPx(context,2);
                    mParams.rightMargin=DensityUtils.dpToPx(context,2);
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
     * Shows the dialog 200 ms later through a Handler on the calling thread's looper, then sets
     * isShow and saves the config. If show throws, the catch skips the save, so the tip is not
     * marked as shown.
     */
    public void showDelayed(){

        if (tipsConfig==null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    TipsDetailDialog.this.show();
                    tipsConfig.put("isShow",true);

                    new AppState().saveAppTip(context,tipsConfig);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }, 200L);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content fills the window; the transparent background, bottom gravity and AnimBottom
        // style set how the window looks, where it sits and how it enters.
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // initViews needs the content set above, and the request comes after it so showTips finds
        // the pager and label already in place.
        initViews();
        requestTipsList();
    }

    @Override
    public void onStop() {
        // While stopping, the window uses AnimBottomNone; AnimBottom is restored after
        // super.onStop so a later show uses it again.
        window.setWindowAnimations(R.style.AnimBottomNone);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
        window.setWindowAnimations(R.style.AnimBottom);
    }


}

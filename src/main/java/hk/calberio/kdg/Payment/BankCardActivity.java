/*
 * Shows the user's bank cards in a list whose header carries an advertising banner, and opens
 * BankCardAddActivity from the add button. Each onResume starts the list's refresh, and the list's
 * onRefresh callback calls loadCardList, which runs the card-list task with this activity as
 * receiver. The outcome comes back through onTaskResult. There, an Error resets the list and shows
 * its message, while card-list data fills the banner and hands the "list" array to cardAdapter.
 * initViews must run before onResume, since both onTaskResult and onResume use listView and
 * headView.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.banner.Banner;
import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Sent with the add-card request; onActivityResult does nothing with it beyond calling super.
     */
    public static final int REQUEST_CODE_ADD_CARD = 1001;

    /**
     * Values for the "pageType" extra sent to BankCardAddActivity, the same as its PAGE_TYPE_BIND and
     * PAGE_TYPE_ADD.
     */
    private static final int PAGE_TYPE_BIND = 1;
    private static final int PAGE_TYPE_ADD = 2;

    /**
     * Inflated once in addHeaderView and kept so that onTaskResult can find the banner inside it
     * on every load.
     */
    private View headView;
    private FullListView listView;

    private BankCardListAdapter cardAdapter;

    /**
     * The shared coupon/card header layout is reused with its title hidden. initViews calls this
     * before setAdapter.
     */
    private void addHeaderView() {
        headView = View.inflate(this, R.layout.layout_head_coupon_card, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);
        listView.addHeader(headView);
    }

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.img_add).setOnClickListener(this);
        listView = (FullListView)findViewById(R.id.card_listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onStateChanged(int state) {

            }

            // Pull-to-refresh and startRefresh both lead here, so this is the only path that
            // reloads the cards.
            @Override
            public void onRefresh() {
                loadCardList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        cardAdapter = new BankCardListAdapter(this);
        addHeaderView();
        listView.setAdapter(cardAdapter);
    }

    /**
     * Passes this activity as the receiver, so the response arrives in onTaskResult.
     */
    public void loadCardList(){
        HashMap<String, Object> params = TaskParams.buildCardListParams();
        TaskParams.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // A failure of any task shows its message, but only a card-list failure resets the list's
        // state.
        if(result instanceof Error){
            if(taskType == ApiTask.TaskType.TaskType_Card_List){
                listView.resetState();
            }
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject response = null;
        if(result instanceof JSONObject) {
            response = (JSONObject) result;
        }
        switch (taskType){
            case TaskType_Card_List:
                // Reset comes before the data check, so the list also leaves its refresh state
                // when the response has no "data" object.
                listView.resetState();

                if(response.optJSONObject("data") == null){
                    return;
                }

                final JSONArray advertisingList = response.optJSONObject("data").optJSONArray("advertising_list");
                Banner banner = (Banner) headView.findViewById(R.id.banner);
                // The banner is shown and configured only when there is at least one advert;
                // otherwise it is hidden.
                if(advertisingList != null && advertisingList.length() > 0) {
                    cardAdapter.showHeadTip = false;
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    banner.setDelayTime(5000);
                    banner.setBannerStyle(0);
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            // Skips loading once CalberioApp reports this activity gone, so Glide
                            // is not started for a finished screen.
                            if(CalberioApp.isActivityGone(BankCardActivity.this))
                                return;

                            // Shows bg_banner_null when the load fails or the path is null. The
                            // image is centre-cropped first and then rounded with a 40-pixel
                            // corner radius.
                            Glide.with(BankCardActivity.this).load((String)path).error(R.drawable.bg_banner_null)
                                    .fallback(R.drawable.bg_banner_null).apply(new RequestOptions()
                                    .transform(new CenterCrop(), new RoundedCorners(40)))
                                    .into(imageView);
                        }
                    });

                    // urls stays empty, so setBannerTitles receives an empty list.
                    List<String> images = new ArrayList<>();
                    List<String> urls = new ArrayList<>();
                    for (int i = 0; i < advertisingList.length(); i++) {
                        // optString yields an empty string when an advert has no bannerImage, so
                        // the slide count always matches advertisingList.
                        images.add(advertisingList.optJSONObject(i).optString("bannerImage"));
                    }

                    banner.setOnBannerListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            // The click position indexes advertisingList directly, which relies on
                            // images being built in the same order.
                            CommonEventUtil.handleBanner(advertisingList.optJSONObject(position),
                                    BankCardActivity.this, true);
                        }
                    });
                    banner.setImages(images);
                    banner.setBannerTitles(urls);
                    banner.start();
                }else{
                    banner.setVisibility(View.GONE);
                }

                // optJSONArray returns null when "list" is missing or not an array, and that null
                // goes to setData unchanged.
                cardAdapter.setData(response.optJSONObject("data").optJSONArray("list"));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                this.finish();
                break;
            case R.id.img_add:
                Intent start = new Intent(this, BankCardAddActivity.class);
                // Opens the add screen in bind mode. On return, onResume refreshes the list again.
                start.putExtra("pageType", PAGE_TYPE_BIND);
                startActivityForResult(start, REQUEST_CODE_ADD_CARD);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card);
        // Must follow setContentView, because initViews looks up views in that layout.
        initViews();
    }

    @Override
    protected void onResume() {
        // Runs on first display and after every return, including from the add screen, so the
        // cards are reloaded each time.
        listView.startRefresh();
        super.onResume();
    }
}

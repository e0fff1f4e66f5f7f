/*
 * Shows a list of tips with an optional banner carousel in the list header, all loaded from one
 * server request. onCreate builds the views, then requestTipsList sends the request. onTaskResult
 * fills the adapter with the response's records, sets up the banner from its banners and rebuilds
 * tipsData. tipsData holds the banners followed by the records. Row clicks and banner clicks both
 * send it as a JSON string to TipsDetailActivity, together with the clicked tip's index in it. A
 * help button opens a web page in CommentWebActivity.
 */
package hk.calberio.kdg.tips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.banner.Banner;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsActivity extends BaseActivity {
    private TextView helpButton;
    private ListView listView;
    private TextView emptyView;
    /**
     * List header that holds the banner; kept as a field so onTaskResult can find the banner after
     * the list is already shown.
     */
    private View headerView;

    private BaseAdapter tipsAdapter;

    /**
     * Banners followed by records from the latest list result, rebuilt on each result; the detail
     * screen receives it serialized along with an index into it.
     */
    private JSONArray tipsData;

    /**
     * The response comes back to onTaskResult as TaskType_Tips_List, because this activity is
     * passed as the callback.
     */
    private void requestTipsList(){
        HashMap<String, Object> params = UserSession.getTipsListParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView(){
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.tips_title);

        emptyView = (TextView) findViewById(R.id.null_tv);

        helpButton = (TextView) findViewById(R.id.goto_help_tv);
        helpButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#eef1f3"), 50));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, CommentWebActivity.class);
                intent.putExtra("url", "https://helpcenter.example/");
                intent.putExtra("title", activityContext.getString(R.string.tips_help_center));
                activityContext.startActivity(intent);
        }});

        listView = (ListView) findViewById(R.id.listView);
        // Inflated with no parent and added as a list header, so it scrolls with the rows; its
        // title part is hidden and only the banner area is used.
        headerView = View.inflate(this, R.layout.layout_head_tips_list,null);
        View titleView = headerView.findViewById(R.id.titleView);
        titleView.setVisibility(View.GONE);
        listView.addHeaderView(headerView);

        tipsAdapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // Rows are recycled, so each branch below sets visibility and content again;
                // otherwise a reused row would keep the tag or new badge of an earlier tip.
                if(convertView == null)
                    convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_tips_list, null);

                JSONObject tip = dataArray.optJSONObject(i);
                RoundCornerImageView imageView = (RoundCornerImageView) convertView.findViewById(R.id.imageView);
                // Corner radius is 8dp converted to pixels for the device density.
                int dp = DensityUtils.dp2px(activityContext, 8f);
                imageView.setRounds(dp);
                imageView.setAllRounds(true);
                TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
                TextView descTv = (TextView) convertView.findViewById(R.id.desc_tv);
                TextView labelTv = (TextView) convertView.findViewById(R.id.label_tv);
                TextView newTv = (TextView) convertView.findViewById(R.id.new_tv);
                titleTv.setText(tip.optString("name"));
                descTv.setText(tip.optString("summary"));

                // optString returns an empty string for a missing key, so a missing tag and a
                // blank tag both hide the label; INVISIBLE rather than GONE keeps the label's
                // space in the row.
                if (TextUtils.isEmpty(tip.optString("tag"))){
                    labelTv.setVisibility(View.INVISIBLE);
                }
                else {
                    labelTv.setVisibility(View.VISIBLE);
                    labelTv.setText(tip.optString("tag"));

                    labelTv.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 20, Color.TRANSPARENT, Color.parseColor("#C6C6C6"), 1));
                }

                // Glide shows bg_default while loading, bg_article_null when the load fails or has
                // no source, then cross-fades the cover in.
                RequestBuilder builder = Glide.with(TipsActivity.this).load(tip.optString("cover"))
                        .placeholder(R.drawable.bg_default)
                        .error(R.drawable.bg_article_null)
                        .fallback(R.drawable.bg_article_null);
                builder.transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                // A missing isnew reads as false, so the badge is GONE and takes no space.
                if (tip.optBoolean("isnew")){
                    newTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#7eb900"), 40));
                    newTv.setVisibility(View.VISIBLE);
                }
                else {
                    newTv.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activityContext, TipsDetailActivity.class);
                        // Finds this tip's index in tipsData by id. Because banners come first in
                        // tipsData, a record's index is shifted by the banner count: with 2
                        // banners the first record sits at index 2. The loop never stops early, so
                        // if an id appears twice the last match wins; with no match the position
                        // extra is left out.
                        if(tipsData != null && tipsData.length() > 0){
                            for (int i = 0; i < tipsData.length(); i++){
                                if(tip.optString("id").equals(tipsData.optJSONObject(i).optString("id"))){
                                    intent.putExtra("position", i);
                                }
                            }
                        }
                        intent.putExtra("dataList", tipsData.toString());
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        };
        listView.setAdapter(tipsAdapter);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object retObj) {
        super.onTaskResult(taskType, retObj);
        // The loading dialog is dismissed for every result, whether it is an error or data.
        removeDialog(DIALOG_LOADING);

        // An Error result is shown in a message dialog; any result that is neither Error nor
        // JSONObject is ignored.
        if (retObj instanceof Error) {
            Error error = (Error) retObj;
            showMsgDialog(error.getMessage(), null, null);
            return;
        }else {
            JSONObject jObj = retObj instanceof JSONObject ? (JSONObject) retObj : null;
            if (jObj == null) return;

            switch (taskType) {
                case TaskType_Tips_List: {
                    JSONArray list = jObj.optJSONArray("records");
                    JSONArray banners = jObj.optJSONArray("banners");
                    // Only the records feed the list rows; the banners appear in the header.
                    tipsAdapter.setData(list);

                    Banner headBanner = (Banner) headerView.findViewById(R.id.banner);
                    // The carousel is configured only when banners has at least one entry,
                    // otherwise it is hidden so the header shows no empty carousel.
                    if(banners != null && banners.length() > 0){
                        headBanner.setVisibility(View.VISIBLE);
                        headBanner.setAutoPlay(true);
                        headBanner.setDelayTime(10000);
                        headBanner.setBannerStyle(1);
                        headBanner.setImageLoader(new BannerImageLoader() {
                            @Override
                            public void displayImage(Context context, Object url, ImageView imageView) {
                                // Banner images can be requested after the screen has closed, and
                                // Glide.with throws for a destroyed activity, so loading stops
                                // once CalberioApp reports the activity gone.
                                if (CalberioApp.isActivityGone(TipsActivity.this)) {
                                    return;
                                }

                                RequestBuilder glideRequest =  Glide.with(TipsActivity.this).load((String)url)
                                        .placeholder(R.drawable.bg_default)
                                        .error(R.drawable.bg_banner_null)
                                        .fallback(R.drawable.bg_banner_null);
                                glideRequest = glideRequest.transition(DrawableTransitionOptions.withCrossFade());

                                int rounds = DensityUtils.dp2px(activityContext, 8f);
                                // Center-crop runs before the 8dp rounded corners, so the corners
                                // are cut from the already cropped image.
                                RequestOptions options = new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),new RoundedCorners(rounds));
                                glideRequest = glideRequest.apply(options);

                                glideRequest.into(imageView);

                            }
                        });
                        // URLs are taken from each banner's banner field in order, so carousel
                        // index i matches banners index i in the click listener.
                        List images = new ArrayList();
                        ArrayList titles = new ArrayList();
                        for (int i = 0; i < banners.length(); i++) {
                            images.add(banners.optJSONObject(i).optString("banner"));
                        }
                        headBanner.setOnBannerClickListener(new OnBannerClickListener() {
                            @Override
                            public void onBannerClick(int i) {
                                Intent intent = new Intent(activityContext, TipsDetailActivity.class);
                                // Same id lookup as a row click; since banners lead tipsData,
                                // banner i resolves to index i unless a later record shares its
                                // id, in which case that later index wins.
                                if(tipsData != null && tipsData.length() > 0){
                                    for (int j = 0; j < tipsData.length(); j++){
                                        if(banners.optJSONObject(i).optString("id").equals(tipsData.optJSONObject(j).optString("id"))){
                                            intent.putExtra("position", j);
                                        }
                                    }
                                }
                                intent.putExtra("dataList", tipsData.toString());
                                startActivity(intent);
                            }
                        });
                        headBanner.setImages(images);
                        headBanner.setTitles(titles);
                        // start comes after the images, titles, loader and click listener are all
                        // set.
                        headBanner.start();
                    }else {
                        headBanner.setVisibility(View.GONE);
                    }

                    // banners first, then records; the detail screen indexes into this combined list
                    tipsData = new JSONArray();
                    // Absent or empty arrays add nothing, so a response with neither array leaves
                    // tipsData empty.
                    if (banners != null && banners.length() > 0){
                        for (int i = 0; i < banners.length(); i++){
                            tipsData.put(banners.optJSONObject(i));
                        }
                    }
                    if (list != null && list.length() > 0){
                        for (int i = 0; i < list.length(); i++){
                            tipsData.put(list.optJSONObject(i));
                        }
                    }

                    // The empty view shows only when both banners and records are absent or empty.
                    if (tipsData == null || tipsData.length() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                    }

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
        useLoadingStyle = true;
        setContentView(R.layout.activity_tips);
        // initView must run before the request, because onTaskResult uses tipsAdapter,
        // headerView and emptyView.
        initView();
        requestTipsList();
    }

}

/*
 * Loads the tag classes of one growth group, whose id and Chinese and English names come in the
 * intent, and shows them as a vertical gallery that scales and fades cards by their position.
 * onCreate builds the views, then loadTags asks UserSession for the list; onTaskResult stores the
 * array in dataArray, which the adapter and the selection listener both read. Arrows show whether
 * cards lie above or below the selected one and hide 2 seconds after each selection, using timer
 * threads kept in threads. Tapping a card opens GrowthFilterActivity for that tag class.
 */
package hk.calberio.kdg.community.growth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * 成長路徑 類型
 */
public class GrowthTypeActivity extends BaseActivity {

    /**
     * Null until the list request succeeds; getItemCount treats null as no items.
     */
    private JSONArray dataArray;
    private GrowthTypeAdapter adapter;

    private ImageView arrowUpImage, arrowDownImage;
    /**
     * Timer threads that hide the arrows; each selection interrupts and clears them, so at most
     * the newest one is pending.
     */
    private List<Thread> threads;

    private RelativeLayout contentLayout;
    private RecyclerView recyclerView;

    /**
     * The result comes back through onTaskResult on this activity, which also removes the loading
     * dialog.
     */
    private void loadTags() {
        showLoadingDialog(DIALOG_LOADING);

        HashMap<String, Object> params = UserSession.buildTagClassListParams(getIntent().getStringExtra("id"));
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Overwrites RecyclerView's private mMaxFlingVelocity by reflection to cap fling speed in
     * pixels per second. If the field is not found or cannot be set, the error is printed and the
     * default limit stays.
     */
    public static void setFlingVelocity(RecyclerView recyclerView, int velocity) {
        try {
            Field field = recyclerView.getClass().getDeclaredField("mMaxFlingVelocity");
            field.setAccessible(true);
            field.set(recyclerView, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (UserSession.isChineseLocale(this)) {
            ((TextView)findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("nameZh"));
        } else {
            ((TextView)findViewById(R.id.title_tv)).setText(getIntent().getStringExtra("nameEn"));
        }

        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        int screenHeight = display.getHeight();

        contentLayout = (RelativeLayout)findViewById(R.id.content_layout);
        arrowUpImage = (ImageView)findViewById(R.id.arrow_up_img);
        RelativeLayout.LayoutParams arrowUpParams = (RelativeLayout.LayoutParams)arrowUpImage.getLayoutParams();
        // Arrow margins scale with screen height: on a 1920 px tall screen the top margin is
        // 1920/7.8 = 246 px after truncation and the bottom margin 1920/8 = 240 px.
        arrowUpParams.topMargin = (int)(screenHeight/7.8);
        arrowUpImage.setLayoutParams(arrowUpParams);

        arrowDownImage = (ImageView)findViewById(R.id.arrow_down_img);
        RelativeLayout.LayoutParams arrowDownParams = (RelativeLayout.LayoutParams)arrowDownImage.getLayoutParams();
        arrowDownParams.bottomMargin = screenHeight/8;
        arrowDownImage.setLayoutParams(arrowDownParams);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        setFlingVelocity(recyclerView, 3000);

        adapter = new GrowthTypeAdapter();

        GalleryLayoutManager _layoutManager = new GalleryLayoutManager(GalleryLayoutManager.VERTICAL);
        recyclerView.setOnFlingListener(null);
        _layoutManager.attach(recyclerView);
        // With fraction f, scale is 1 - 0.07|f| and alpha 1 - 0.8|f|: f = 1 gives 0.93 and 0.2, f
        // = 0.5 gives 0.965 and 0.6.
        _layoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
            @Override
            public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                // Pivots at the centre make a card shrink toward its middle rather than its top
                // left corner.
                item.setPivotX(item.getWidth() / 2.0f);
                item.setPivotY(item.getHeight() / 2.0f);
                float scale = 1 - Math.abs(fraction) * 0.07f;
                float alpha = 1 - Math.abs(fraction) * 0.80f;
                item.setScaleX(scale);
                item.setScaleY(scale);
                item.setAlpha(alpha);
            }
        });

        threads = new ArrayList<>();
        _layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView recyclerView, View item, int adapterPosition) {
                // Up arrow hidden on the first card and down arrow on the last; with a single card
                // both are hidden.
                if (adapterPosition == 0) {
                    arrowUpImage.setVisibility(View.GONE);
                } else {
                    arrowUpImage.setVisibility(View.VISIBLE);
                }

                if (adapterPosition == dataArray.length()-1) {
                    arrowDownImage.setVisibility(View.GONE);
                } else {
                    arrowDownImage.setVisibility(View.VISIBLE);
                }

                // Interrupting earlier timers before starting a new one keeps an old timer from
                // hiding the arrows less than 2 seconds after this selection; an interrupted timer
                // leaves sleep through the catch and hides nothing.
                if (threads.size() > 0) {
                    for (int i=0; i<threads.size(); i++) {
                        threads.get(i).interrupt();
                    }
                    threads.clear();
                }

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            // The view changes and the list clear go through the UI thread, the
                            // same thread the listener uses to add threads.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    arrowUpImage.setVisibility(View.GONE);
                                    arrowDownImage.setVisibility(View.GONE);
                                    threads.clear();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                threads.add(th);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTaskResult(final ApiTask.TaskType requestType, Object result) {
        super.onTaskResult(requestType, result);

        removeDialog(DIALOG_LOADING);

        // An Error result is shown in a message dialog and ends handling here.
        if (result instanceof Error) {
            String errorMsg = ((Error) result).getMessage();
            showMsgDialog(errorMsg, null, null);
            return;
        }

        JSONObject responseData = null;
        if (result instanceof JSONObject) {
            responseData = (JSONObject) result;
        }

        switch (requestType) {
            case TaskType_Tags_Class_List:
                // If the response has no data array, optJSONArray yields null and the list shows
                // no cards.
                dataArray = responseData.optJSONArray("data");
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_type);

        // Set before loadTags calls showLoadingDialog.
        useLoadingStyle = true;

        // initView must come first so the adapter exists before any result reaches onTaskResult.
        initView();
        loadTags();

        // The previous key goes into this entry event along with the group id, then this screen's
        // key replaces it for the next screen.
        trackEvent(CalberioApp.defaultTabKey, "", "enter_growth_path_group", getIntent().getStringExtra("id"));
        CalberioApp.defaultTabKey = "growth_path_group";
    }

    private class GrowthTypeAdapter extends RecyclerView.Adapter<GrowthTypeAdapter.GrowthTypeViewHolder> {

        @NonNull
        @Override
        public GrowthTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.growth_type_item, parent, false);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            // Each card is half of heightPixels after subtracting dpToPx of 0 dp; on a 1920 px
            // tall screen with no offset that is 960 px.
            layoutParams.height = (getResources().getDisplayMetrics().heightPixels - DensityUtils.dpToPx(activityContext, 0.0f))/2;
            itemView.setLayoutParams(layoutParams);

            return new GrowthTypeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull GrowthTypeViewHolder holder, int position) {
            JSONObject jsonObject = dataArray.optJSONObject(position);
            String title;

            // Locale picks both fields together: nameZh with remark, or nameEn with remarkEn.
            if (UserSession.isChineseLocale(activityContext)) {
                title = jsonObject.optString("nameZh");
                holder.remarkView.setText(jsonObject.optString("remark"));
            } else {
                title = jsonObject.optString("nameEn");
                holder.remarkView.setText(jsonObject.optString("remarkEn"));
            }

            holder.titleView.setText(title);
            ImageLoaderHelper.displayDefault(jsonObject.optString("icon"), holder.iconView);
            // The listener is replaced on every bind so a recycled holder opens the class it now
            // shows; the group id comes from this activity's intent and the class id from the
            // item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activityContext, GrowthFilterActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("tagClassGroupId", getIntent().getStringExtra("id"));
                    intent.putExtra("tagClassId", jsonObject.optString("id"));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataArray == null ? 0 : dataArray.length();
        }

        /**
         * Caches the three child views, looked up once per inflated card.
         */
        class GrowthTypeViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, remarkView;
            ImageView iconView;

            public GrowthTypeViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title_tv);
                remarkView = itemView.findViewById(R.id.remark_tv);
                iconView = itemView.findViewById(R.id.content_img);
            }
        }
    }
}

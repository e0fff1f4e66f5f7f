/*
 * Binds a growth section into a recycled list cell. bindGrowthItems sizes the background, top
 * logo, remark text and horizontal strip as fractions of the screen width, fills them from the
 * data object, and makes both the background and the more label open one web page. The strip is a
 * RecyclerView driven by a gallery layout manager that shrinks and fades off-centre cards and lets
 * only the centred card take clicks. The inner GrowthAdapter renders one card per entry of the
 * items array, picks a Chinese or English name by locale, and opens a type screen only for entries
 * flagged clickable. After binding, the strip scrolls to any entry flagged isDefault.
 */
package hk.calberio.kdg.community.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prirario.widget.ViewHolder;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.growth.GrowthMoreWebActivity;
import hk.calberio.kdg.community.growth.GrowthTypeActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.AppConfig;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GrowthListCell extends ViewHolder {

    /**
     * A layoutResId of 0 selects the default growth cell layout; any other value is passed to the
     * superclass as the layout to inflate.
     */
    public GrowthListCell(Context context, int layoutResId) {
        super(context, layoutResId == 0 ? R.layout.listcell_growth_item : layoutResId);
    }

    /**
     * Creates new layout params, listeners, a new layout manager and a new adapter on every call
     * rather than reusing those from an earlier bind of the same cell.
     */
    public void bindGrowthItems(final JSONObject data, final JSONArray items) {
        DensityUtils.dp2px(context, 10f);
        // The cast requires the cell's context to be an Activity; any other Context throws
        // ClassCastException here. The display width read here, in pixels, drives every size
        // below.
        WindowManager wm= ((Activity)context).getWindowManager();
        int width= wm.getDefaultDisplay().getWidth();
        ImageView bgItemImage = itemView.findViewById(R.id.bg_item_image);
        // The background is full width and 1.1 times the screen width tall, e.g. 1188 px on a 1080
        // px wide screen.
        RelativeLayout.LayoutParams bgItemLl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int) (width * 1.1));
        bgItemImage.setLayoutParams(bgItemLl);
        ImageLoaderHelper.displayRoundedCorner(data.optString("gpath_background_image"), bgItemImage, 0, R.drawable.bg_growth_item);
        ImageView logoView = itemView.findViewById(R.id.bg_item_top_image);
        // The logo is 47% of the screen width and a quarter of that tall, both truncated to int:
        // 1080 px gives 507 x 126 px, with a 12dp top margin.
        int logoWidth = (int) (width*0.47);
        LinearLayout.LayoutParams logoLl = new LinearLayout.LayoutParams(logoWidth,  (int) (logoWidth*0.25));
        logoLl.topMargin = DensityUtils.dp2px(context, 12f);
        logoView.setLayoutParams(logoLl);
        ImageLoaderHelper.displayRoundedCorner(data.optString("gpath_top_image"), logoView, 0, R.drawable.bg_growth_item);
        TextView remarkView = itemView.findViewById(R.id.item_remark_tv);
        // The remark text box is 30% of the screen width tall, 324 px on a 1080 px screen.
        LinearLayout.LayoutParams remarkLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int) (width*0.3));
        remarkView.setLayoutParams(remarkLl);
        // gpath_font_color must be hex digits without the leading '#'. A value that is not a valid
        // color after the '#' makes Color.parseColor throw IllegalArgumentException, and the text
        // then keeps its current color.
        try {
            remarkView.setTextColor(Color.parseColor("#" + data.optString("gpath_font_color")));
        } catch (IllegalArgumentException e) {
            // Keep the existing text color.
        }
        remarkView.setText(data.optString("gpath_text"));
        TextView moreView = itemView.findViewById(R.id.more_tv);
        // This label and the background image both start GrowthMoreWebActivity with the growth
        // ladder URL under the url extra, so either tap leads to the same page.
        moreView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#0dc1ca"), 40));
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,GrowthMoreWebActivity.class);
                intent.putExtra("url", AppConfig.growthLadderUrl);
                context.startActivity(intent);
            }
        });
        bgItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,GrowthMoreWebActivity.class);
                intent.putExtra("url", AppConfig.growthLadderUrl);
                context.startActivity(intent);
            }
        });

        RecyclerView recyclerView = itemView.findViewById(R.id.recycler_hor_view);
        // The strip is 28% of the screen width tall, 302 px at 1080 px; each card sets its own
        // width in onCreateViewHolder.
        LinearLayout.LayoutParams itemLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int) (width*0.28));
        recyclerView.setLayoutParams(itemLl);
        // The anonymous subclass makes canScrollHorizontally return true whatever orientation is
        // passed to the constructor.
        GalleryLayoutManager manager = new GalleryLayoutManager(0) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };
        // Clears any fling listener on the RecyclerView, including one an earlier bind of this
        // cell may have left, before the new manager is attached.
        recyclerView.setOnFlingListener(null);
        manager.attach(recyclerView);
        manager.setItemTransformer(new GalleryLayoutManager.ItemTransformer() {
            @Override
            public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
                float scale = 1 - Math.abs(fraction) * 0.1f;
                float alpha = 1 - Math.abs(fraction) * 0.5f;
                item.setScaleX(scale);
                item.setScaleY(scale);
                item.setAlpha(alpha);
                // Only the exactly centred card (fraction 0) keeps its item_layout clickable, so a
                // tap on a side card does not open its type screen.
                if (fraction == 0) {
                    item.findViewById(R.id.item_layout).setClickable(true);
                }else {
                    item.findViewById(R.id.item_layout).setClickable(false);
                }
            }
        });

        // The adapter is set before its items. getItemCount reads items, which stays null until
        // setItems runs, so both calls must complete before the next layout pass.
        GrowthAdapter adapter = new GrowthAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
        // Each entry must be a JSON object, because item.optInt is called on the optJSONObject
        // result. Every entry whose isDefault is 1 posts its own scroll, and the posts run in
        // order, so with several flagged entries the strip ends at the last one.
        for (int i=0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optInt("isDefault") == 1) {
                final int pos = i;
                // new Handler() binds to the calling thread's looper, and a zero delay still
                // defers the scroll to a later message instead of running it during this bind.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(pos);
                    }
                }, 0);
            }
        }
    }

    /**
     * Card adapter for the strip; it keeps the JSONArray reference passed to setItems and reads
     * entries from it at bind time.
     */
    private class GrowthAdapter extends RecyclerView.Adapter<GrowthAdapter.GrowthViewHolder> {

        private JSONArray items;

        /**
         * Stores the array and notifies a full data change so the strip rebinds every card.
         */
        private void setItems(JSONArray a) {
            items = a;
            notifyDataSetChanged();
        }

        public JSONArray getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(@NonNull GrowthViewHolder holder, int position) {
            // The title is nameZh under a Chinese locale and nameEn otherwise; a missing key gives
            // an empty title, since optString returns an empty string.
            JSONObject item = items.optJSONObject(position);
            String name = "";
            if (TaskParams.isChineseLocale(context)) {
                name = item.optString("nameZh");
            } else {
                name = item.optString("nameEn");
            }

            // Sets an 8dp radius on all four corners, reapplied on each bind because holders are
            // reused across positions.
            holder.imageView.setRounds(DensityUtils.dp2px(context, 8));
            holder.imageView.setRightUp(true);
            holder.imageView.setLeftUp(true);
            holder.imageView.setRightDown(true);
            holder.imageView.setLeftDown(true);

            // Glide shows bg_banner_null if loading the icon fails and bg_default if the model is
            // null.
            Glide.with(context).load(item.optString("icon")).error(R.drawable.bg_banner_null).fallback(R.drawable.bg_default).into(holder.imageView);
            holder.titleView.setText(name);
            // isClickable is checked at tap time. A card without the flag still takes the tap but
            // starts nothing, while a flagged one opens GrowthTypeActivity with the entry's id and
            // both names.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.optInt("isClickable") == 1) {
                        Intent intent = new Intent(context, GrowthTypeActivity.class);
                        intent.putExtra("id", item.optString("id"));
                        intent.putExtra("nameZh", item.optString("nameZh"));
                        intent.putExtra("nameEn", item.optString("nameEn"));
                        context.startActivity(intent);
                    }

                }
            });

            // Cards that are not clickable show the tips label on a rounded background; clickable
            // cards hide it with GONE so it takes no space.
            if (item.optInt("isClickable") == 1) {
                holder.tipsView.setVisibility(View.GONE);
            } else {
                holder.tipsView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0CF07"), 10));
                holder.tipsView.setVisibility(View.VISIBLE);
            }

        }

        @NonNull
        @Override
        public GrowthViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The view is inflated against the parent, and its params are then replaced. Each card
            // is centred, as tall as the strip and 1/1.8 of the screen width wide, e.g. 600 px at
            // 1080 px.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.community_growth_item, viewGroup, false);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            ll.gravity = Gravity.CENTER;
            ll.width = (int) (width / 1.8);
            view.setLayoutParams(ll);
            return new GrowthViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Reads items directly, so setItems must have run first; an empty array gives zero
            // cards.
            return items.length();
        }

        /**
         * Caches the card's title, clickable layout, rounded image and tips label, looked up once
         * per inflated view.
         */
        class GrowthViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public RelativeLayout itemLayout;
            public RoundCornerImageView imageView;
            public TextView tipsView;

            public GrowthViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title_tv);
                itemLayout = itemView.findViewById(R.id.item_layout);
                imageView = itemView.findViewById(R.id.bg_item_image);
                tipsView = itemView.findViewById(R.id.tips_tv);
            }
        }
    }

}

/*
 * Shows a titled section of goods as a non-scrolling grid in which each cell displays the goods
 * image, name, HK$ price and orange label chips, and opens the goods detail screen when tapped.
 * bindGoods sets the section title and background from the type, then installs an adapter that
 * reads straight from the given JSONArray. bindGoodsWithTitle sets a custom title first and then
 * delegates to bindGoods. The three setters store QR-notice state that the click handler reads
 * only at tap time, so they may be called before or after binding.
 */
package hk.calberio.kdg.eshop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class EShopGoodsGridCell extends ViewHolder {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_NEW = 1;
    public static final int TYPE_HOT = 2;
    /**
     * Read when a cell is tapped; while false, the isQrNotice, schoolcode and has_student_register
     * extras are left out of the intent entirely.
     */
    private boolean qrNotice = false;
    private String schoolCode;
    private int studentRegister;

    public EShopGoodsGridCell(Context context, int layoutId) {
        // A layoutId of 0 (TYPE_DEFAULT) selects the default grid layout; any other value is used
        // directly as a layout resource id, not as one of the TYPE_ constants.
        super(context, layoutId == TYPE_DEFAULT? R.layout.listcell_eshop_grid_goods: layoutId);
    }

    /**
     * The context must be an Activity, since every cell casts it to read the display width; a null
     * goods array gives an empty grid.
     */
    public void bindGoods(final JSONArray goods, int type) {

        TextView textView = (TextView) itemView.findViewById(R.id.tv_title);
        NoScrollGridView goodsGrid = (NoScrollGridView) itemView.findViewById(R.id.goods_grid);
        // TYPE_DEFAULT matches no case, so the title text and bg_view visibility keep their
        // current values; bindGoodsWithTitle relies on this by setting them before calling here.
        switch (type) {
            case TYPE_NEW:
                textView.setText(R.string.eshop_new_service);
                itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
                break;
            case TYPE_HOT:
                textView.setText(R.string.eshop_hot_service);
                itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
                break;
        }

        goodsGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return goods == null ? 0 : goods.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // convertView is ignored and a new cell is inflated for every position, so the
                // label container starts empty and nothing from another position carries over.
                View mView = View.inflate(context, R.layout.item_eshop_goods_grid, null);
                final JSONObject item = goods.optJSONObject(position);

                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                LinearLayout item_layout = (LinearLayout) mView.findViewById(R.id.item_layout);
                // Cell width is half of the screen width minus 36 dp of spacing; e.g. if 36 dp
                // converts to 108 px on a 1080 px wide display, each cell is (1080 - 108) / 2 =
                // 486 px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dpToPx(context, 36)) / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                item_layout.setLayoutParams(layoutParams);

                RoundCornerImageView imageView = (RoundCornerImageView) mView.findViewById(R.id.imageView);
                // The image height follows a 170:111 ratio to the cell width, computed in integer
                // arithmetic from left to right; for the 486 px example, 486 * 111 / 170 = 317 px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (display.getWidth() - DensityUtils.dpToPx(context, 36)) / 2*111/170);
                imageView.setLayoutParams(params);
                imageView.setLeftUp(true);
                imageView.setRightUp(true);
                imageView.setRounds(DensityUtils.dpToPx(context, 5));

                ImageLoaderHelper.displayRoundedCorner(item.optString("img"), imageView, DensityUtils.dpToPx(context, 0), R.drawable.bg_banner_null);
                // Glide then loads the same img URL into the same view, showing the banner
                // placeholder on error, cross-fading in and using every disk cache strategy.
                Glide.with(CalberioApp.getInstance()).load(item.optString("img")).error(R.drawable.bg_banner_null).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                ((TextView) mView.findViewById(R.id.name_tv)).setText(item.optString("name"));
                ((TextView) mView.findViewById(R.id.price_tv)).setText("HK$" + item.optString("prices"));

                // Fixes the label row at 20 dp high so that cells with and without labels keep the
                // same height.
                mView.findViewById(R.id.labels_content_layout).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 20)));
                LinearLayout labels_layout = (LinearLayout) mView.findViewById(R.id.labels_layout);
                labels_layout.removeAllViews();
                JSONArray labels = item.optJSONArray("labels");
                if (labels != null) {
                    // A missing labels array leaves the row empty; otherwise each entry becomes
                    // one chip, in array order.
                    for (int j = 0; j < labels.length(); j++) {
                        TextView tv = new TextView(context);
                        tv.setText(labels.optString(j));
                        // Each chip is orange 12 dp text on a translucent orange rounded
                        // background, separated from the next chip by a right margin equal to its
                        // 4 dp horizontal padding.
                        tv.setTextColor(Color.parseColor("#ff7900"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        int ver_padding = DensityUtils.dpToPx(context, 2);
                        int hor_padding = DensityUtils.dpToPx(context, 4);
                        tv.setPadding(hor_padding, ver_padding, hor_padding, ver_padding);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = hor_padding;
                        tv.setLayoutParams(lp);
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#22ffb74c"), 4));
                        labels_layout.addView(tv);
                    }
                }

                // The listener captures this position's JSON object, so the id, name and prices
                // sent are exactly those shown in the cell.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", item.optString("id"));
                        intent.putExtra("name", item.optString("name"));
                        intent.putExtra("price", item.optString("prices"));
                        if (qrNotice){
                            intent.putExtra("isQrNotice", qrNotice);
                            intent.putExtra("schoolcode", schoolCode);
                            intent.putExtra("has_student_register",studentRegister);
                        }
                        context.startActivity(intent);
                    }
                });
                return mView;
            }
        });
    }
    /**
     * Hides bg_view for a custom-titled section, and passes TYPE_DEFAULT so that bindGoods leaves
     * the title just set untouched.
     */
    public void bindGoodsWithTitle(final JSONArray goods, String title){
        TextView textView = (TextView) itemView.findViewById(R.id.tv_title);
        itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
        textView.setText(title);
        bindGoods(goods,TYPE_DEFAULT);
    }

    public void setStudentRegister(int studentRegister) {
        this.studentRegister = studentRegister;
    }

    public void setQrNotice(boolean qrNotice) {
        this.qrNotice = qrNotice;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }
}

/*
 * Binds goods items, given as JSONObjects, into recycler cells sized for two columns.
 * OnCreateViewHolder creates a GoodsViewHolder for every view type. The holder looks up its child
 * views once in its constructor. setData then sizes the cell and the image from the screen width,
 * and fills the image, seller row, name, price and label chips from the item's fields. Label chips
 * are rebuilt on each bind because holders are reused for different items.
 */
package hk.calberio.kdg.community.merchants;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GoodsListAdapter extends RecyclerArrayAdapter<JSONObject> {

    public GoodsListAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new GoodsListAdapter.GoodsViewHolder(parent);
    }

    /**
     * Caches the child views of item_recommend_goods so that each bind only sets sizes and
     * content.
     */
    public class GoodsViewHolder extends BaseViewHolder<JSONObject> {
        LinearLayout itemLayout;
        RoundCornerImageView imageView;
        LinearLayout merchantLayout;
        ImageView merchantsIcon;
        TextView merchantsName;
        TextView nameTv;
        TextView priceTv;
        LinearLayout labelsLayout;
        HorizontalScrollView labelsContentLayout;

        public GoodsViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_recommend_goods);
            itemLayout = (LinearLayout) getView(R.id.item_layout);
            imageView = (RoundCornerImageView) getView(R.id.imageView);
            merchantLayout = (LinearLayout) getView(R.id.merchant_layout);
            merchantsIcon = (ImageView) getView(R.id.merchants_icon);
            merchantsName = (TextView) getView(R.id.merchants_name);
            nameTv = (TextView) getView(R.id.name_tv);
            priceTv = (TextView) getView(R.id.price_tv);
            labelsLayout = (LinearLayout) getView(R.id.labels_layout);
            labelsContentLayout = (HorizontalScrollView) getView(R.id.labels_content_layout);
        }

        @Override
        public void setData(JSONObject data) {
            // getContext() is cast to Activity to reach the window manager, so the adapter must be
            // built with an Activity context.
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            // Cell width is half the screen width minus 30dp. For example, a 1080px screen at 3x
            // density gives (1080 - 90) / 2 = 495px.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dpToPx(getContext(), 30)) / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.setLayoutParams(layoutParams);
            // Image height keeps a 170:111 width-to-height ratio against that cell width, using
            // integer maths evaluated left to right: 495 * 111 / 170 = 323px.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (display.getWidth() - DensityUtils.dpToPx(getContext(), 30)) / 2 * 111 / 170);
            imageView.setLayoutParams(layoutParams1);
            // Only the two top corners get the 5dp rounding.
            imageView.setRounds(DensityUtils.dpToPx(getContext(), 5));
            imageView.setLeftUp(true);
            imageView.setRightUp(true);
            ImageLoaderHelper.displayRoundedCorner(data.optString("img"), imageView, DensityUtils.dpToPx(getContext(), 0), R.drawable.bg_banner_null);
            // A "channel" object means the item has a seller, whose avatar and name are shown.
            // Without one, the row is made INVISIBLE, which keeps its space, so cells with and
            // without a seller take the same height.
            if (data.optJSONObject("channel") != null) {
                merchantLayout.setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayByType(data.optJSONObject("channel").optString("head_img"), merchantsIcon, R.drawable.bg_head_default);
                merchantsName.setText(data.optJSONObject("channel").optString("name"));
            } else {
                merchantLayout.setVisibility(View.INVISIBLE);
            }
            nameTv.setText(data.optString("name"));
            // The price is the raw "prices" string with an HK$ prefix. If the field is missing,
            // optString yields an empty string and only "HK$" shows.
            priceTv.setText("HK$" + data.optString("prices"));
            // Old chips are removed first; otherwise a reused holder would stack the previous
            // item's labels in front of this one's.
            labelsLayout.removeAllViews();
            JSONArray labels = data.optJSONArray("labels");
            if (labels != null) {
                // Each label becomes a 12dp text chip with 4dp side padding, 2dp top and bottom
                // padding, a 4dp right margin as the gap, and a tinted rounded background.
                int paddingS = DensityUtils.dpToPx(getContext(), 2);
                int paddingH = DensityUtils.dpToPx(getContext(), 4);
                for (int i = 0; i < labels.length(); i++) {
                    TextView textView = new TextView(getContext());
                    textView.setText(labels.optString(i));
                    textView.setTextColor(Color.parseColor("#ff7900"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setPadding(paddingH, paddingS, paddingH, paddingS);
                    LinearLayout.LayoutParams typeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    typeTextParams.rightMargin = paddingH;
                    textView.setLayoutParams(typeTextParams);
                    textView.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#22ffb74c"), 4));
                    labelsLayout.addView(textView);
                }
                // The scroll container is shown whenever a labels array exists, even an empty one.
                // GONE, used when the array is absent, removes its space entirely.
                labelsContentLayout.setVisibility(View.VISIBLE);
            } else {
                labelsContentLayout.setVisibility(View.GONE);
            }

        }
    }
}

/*
 * Renders each outer list row as a grid of book cards. The row's JSON object supplies an "items"
 * array, which goes to a fresh inner BaseAdapter attached to the row's NoScrollGridView. All
 * spacing, margins and element sizes are derived once per row from imgWidth, the width of one of
 * two columns, and the inner adapter captures them, so the cards scale with the screen. Each card
 * shows cover, name, author, publisher, intro, stock, a reservable badge and a recommend flag. A
 * tap opens BookDetailActivity with the book's id.
 */
package hk.calberio.kdg.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.library.BookDetailActivity;
import hk.beldelix.MathUtil;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import org.json.JSONObject;

public class ClassAdapter extends BaseAdapter {

    /**
     * The context must be an Activity, because getView casts it to one to read the screen width.
     */
    public ClassAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (null == view) {
            view = View.inflate(context, R.layout.item_lib_book_rank, null);
        }
        // Example: on a 1080-pixel-wide screen where padding comes to 48 pixels, imgWidth = (1080
        // - 144) / 2 = 468.
        int padding = DensityUtils.dp(context, 16);
        // two columns sharing the screen width minus three paddings
        int imgWidth = (DisplayUtils.getScreenWidth((Activity) context) - padding * 3) / 2;

        // Every size below passes the same 190 base and a per-element constant through
        // MathUtil.ratio and MathUtil.scale against imgWidth, so all of them change together with
        // the column width; the int casts drop any fraction.
        int verticalSpacing = (int) MathUtil.scale(MathUtil.ratio(190f, 16f), imgWidth);
        int horizontalSpacing = (int) MathUtil.scale(MathUtil.ratio(190f, 8f), imgWidth);

        // The outer row's object; its "items" array becomes the inner grid's data at the end of
        // this method.
        JSONObject jsonObject = data.optJSONObject(position);
        NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.gridView);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setPadding(horizontalSpacing, 0, horizontalSpacing, 0);

        int oneHorizontalMargin = (int) MathUtil.scale(MathUtil.ratio(190f, 16f), imgWidth);
        int bookWidth = (int) MathUtil.scale(MathUtil.ratio(190f, 60f), imgWidth);
        int bookHeight = (int) MathUtil.scale(MathUtil.ratio(190f, 80f), imgWidth);
        int nameHeight = (int) MathUtil.scale(MathUtil.ratio(190f, 36f), imgWidth);
        int authorHeight = (int) MathUtil.scale(MathUtil.ratio(190f, 20f), imgWidth);
        int publisherHeight = (int) MathUtil.scale(MathUtil.ratio(190f, 20f), imgWidth);
        int descHeight = (int) MathUtil.scale(MathUtil.ratio(190f, 45f), imgWidth);
        // flagWidth is used for both width and height, so the recommend flag is square.
        int flagWidth = (int) MathUtil.scale(MathUtil.ratio(190f, 24f), imgWidth);

        float density = context.getResources().getDisplayMetrics().density;

        // A new inner adapter is built on every outer getView call and captures the sizes above.
        // Inside it, position, view and data refer to the inner grid item and the inner adapter's
        // own data, not to the outer row.
        BaseAdapter baseAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (null == view) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_lib_class_grid, null);
                }
                RelativeLayout bookLayout = (RelativeLayout) view.findViewById(R.id.book_layout);
                ImageView bookImg = (ImageView) view.findViewById(R.id.book_img);
                TextView nameTv = (TextView) view.findViewById(R.id.book_name_tv);
                TextView authorTv = (TextView) view.findViewById(R.id.book_author_tv);
                TextView publisherTv = (TextView) view.findViewById(R.id.book_publish_tv);
                TextView descTv = (TextView) view.findViewById(R.id.desc_tv);
                TextView subscribeCountTv = (TextView) view.findViewById(R.id.subscribe_count_tv);
                TextView reserveTv = (TextView) view.findViewById(R.id.reserve_tv);
                TextView flagTv = (TextView) view.findViewById(R.id.flag_tv);

                // Each card's outer layout is a square with sides of imgWidth, inset by the same
                // amount on the left and right.
                bookLayout.setPadding(oneHorizontalMargin, 0, oneHorizontalMargin, 0);
                bookLayout.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgWidth));

                // The existing RelativeLayout params of one_layout are changed in place and set
                // back so the new top margin takes effect.
                RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.one_layout).getLayoutParams();
                imgLayoutParams.topMargin = oneHorizontalMargin;
                view.findViewById(R.id.one_layout).setLayoutParams(imgLayoutParams);

                //book
                LinearLayout.LayoutParams bookLayoutParams = new LinearLayout.LayoutParams(bookWidth, bookHeight);
                bookLayoutParams.rightMargin = (int) MathUtil.scale(MathUtil.ratio(190f, 6f), imgWidth);
                bookImg.setLayoutParams(bookLayoutParams);

                //name
                LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, nameHeight);
                nameLayoutParams.bottomMargin = (int) MathUtil.scale(MathUtil.ratio(190f, 2f), imgWidth);
                nameTv.setLayoutParams(nameLayoutParams);

                //author
                LinearLayout.LayoutParams authorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, authorHeight);
                authorLayoutParams.bottomMargin = (int) MathUtil.scale(MathUtil.ratio(190f, 2f), imgWidth);
                authorTv.setLayoutParams(authorLayoutParams);

                //publisher
                LinearLayout.LayoutParams publisherLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, publisherHeight);
                publisherTv.setLayoutParams(publisherLayoutParams);

                //desc
                RelativeLayout.LayoutParams descLayoutParams = (RelativeLayout.LayoutParams) descTv.getLayoutParams();
                // descTv keeps the params it was inflated with, so its layout rules stay; only
                // width, height and top margin are overwritten.
                descLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                descLayoutParams.height = descHeight;
                descLayoutParams.topMargin = (int) MathUtil.scale(MathUtil.ratio(190f, 8f), imgWidth);
                descTv.setLayoutParams(descLayoutParams);

                // Unlike descTv, the flag gets brand-new params, so it carries no layout rules and
                // is placed only by its left margin.
                RelativeLayout.LayoutParams flagLayoutParams = new RelativeLayout.LayoutParams(flagWidth, flagWidth);
                flagLayoutParams.leftMargin = oneHorizontalMargin;
                flagTv.setLayoutParams(flagLayoutParams);

                // Below density 3 the larger text set is used; at 3 or more, the smaller one. For
                // example, density 2.0 gives a 14dip name, while 3.0 gives 12dip.
                if (density < 3) {
                    nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    authorTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    publisherTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    descTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    subscribeCountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    reserveTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                } else {
                    nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    authorTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    publisherTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    descTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    subscribeCountTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    reserveTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                }

                JSONObject book = data.optJSONObject(position);

                bookLayout.setBackground(ShapeDrawables.createStrokedDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));

                // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped
                // image. Glide shows a grey rounded placeholder while loading and bg_books_null on
                // failure.
                RequestOptions cropOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp(context, 4)));
                Glide.with(bookImg).load(book.optString("coverUrl"))
                        .centerCrop()
                        .apply(cropOptions)
                        .placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DEDEDE"), 4))
                        .error(R.drawable.bg_books_null)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(bookImg);

                nameTv.setText(book.optString("name"));
                authorTv.setText(book.optString("author"));
                publisherTv.setText(book.optString("publisher"));
                descTv.setText(book.optString("intro"));

                // optString yields an empty string for a missing key, so a missing stock shows
                // only the label and a space.
                subscribeCountTv.setText(context.getString(R.string.lib_stock_can) + " " + book.optString("stock"));
                // Visibility, text and background are set on every bind because a recycled cell
                // may still hold the previous book's state.
                reserveTv.setVisibility(View.VISIBLE);
                // Only reservable == 1 counts. A missing key gives 0, and it falls into the
                // not-reservable branch like any other value.
                if (book.optInt("reservable") == 1) {
                    reserveTv.setText(Html.fromHtml("<font color='#99C81F'>• </font>" + context.getString(R.string.lib_reserve_count)));
                    reserveTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F5FCE8"), 20));
                } else {
                    reserveTv.setText("• " + context.getString(R.string.lib_reserve_not));
                    reserveTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E4E4E4"), 20));
                }

                if (book.optInt("recommend") == 1) {
                    flagTv.setVisibility(View.VISIBLE);
                } else {
                    // GONE is set explicitly so a recycled cell does not keep the flag of an
                    // earlier recommended book.
                    flagTv.setVisibility(View.GONE);
                }

                // The listener captures this bind's book and replaces any earlier one, so a
                // recycled cell opens the book it currently shows. The id is sent as a String
                // extra named "id".
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, BookDetailActivity.class);
                        intent.putExtra("id", book.optString("id"));
                        context.startActivity(intent);
                    }
                });

                return view;
            }
        };
        gridView.setAdapter(baseAdapter);
        // Only the row object's "items" array feeds the grid; optJSONArray gives null when that
        // key is absent or is not an array.
        baseAdapter.setData(jsonObject.optJSONArray("items"));

        return view;
    }
}

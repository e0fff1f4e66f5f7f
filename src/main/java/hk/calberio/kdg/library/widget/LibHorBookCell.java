/*
 * Binds a list card holding a titled horizontal gallery of books taken from the "items" array of
 * its JSON. Each gallery entry shows a rounded cover loaded through Glide, the book name and a
 * colored category tag. Tapping an entry opens BookDetailActivity with the book's id. The card's
 * background colors depend on its "CellViewType", and its "more" button hands that type to the
 * listener from setListener; taps before a listener is set do nothing.
 */
package hk.calberio.kdg.library.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.prirario.widget.GalleryAlign;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.library.BookDetailActivity;
import hk.calberio.kdg.library.adapter.IndexAdapter;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class LibHorBookCell extends ViewHolder {
    public static final String CATE_TITLE_TAG = "CATE_TITLE_TAG";
    /**
     * Stored by setPosition and read in the gallery item click handler.
     */
    private int position;
    private IndexAdapter.OnItemClickListener listener;
    public LibHorBookCell(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_lib_horbook_item : layoutId);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void bindData(JSONObject obj) {
        // A null card binds nothing, so the view keeps whatever it showed before.
        if(obj == null)
            return;
        // Null when the key is missing; getCount then reports 0 and the gallery stays empty.
        final JSONArray dataArray = obj.optJSONArray("items");
        GalleryAlign galleryView = (GalleryAlign)itemView.findViewById(R.id.gallery);
        // Deferred with post so alignChild runs on the UI thread after this binding returns. It
        // uses 160dp and 5dp, each converted to pixels by DensityUtils.
        galleryView.post(new Runnable() {
            @Override
            public void run() {
                galleryView.alignChild(itemView,DensityUtils.dip2px(context,160f),DensityUtils.dip2px(context,5f));
            }
        });
        galleryView.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                return dataArray == null ? 0 : dataArray.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if(view == null) {
                    view = View.inflate(LibHorBookCell.this.context, R.layout.listcell_lib_horbook_gallery, null);
                }
                ImageView coverImg = (ImageView) view.findViewById(R.id.cover_img);
                TextView tagTv = (TextView) view.findViewById(R.id.tag_tv);
                TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                // Any failure below is caught and printed, and the view is returned with the
                // fields set so far. Failures include an entry that is not an object (itemData is
                // then null) or a color string that Color.parseColor cannot read.
                try {
                    JSONObject itemData = dataArray.optJSONObject(i);
                    JSONObject itemDetailInfo = itemData.optJSONObject("book");
                    if (itemDetailInfo != null) {
                        String coverUrl = itemDetailInfo.optString("coverUrl");
                        // Rounded corners of 8dp are applied after the center crop, so the cropped
                        // image is what gets rounded. The placeholder is a rounded shape in a
                        // fixed color, a failed load shows bg_books_null, and
                        // DiskCacheStrategy.ALL keeps both the source and the transformed image on
                        // disk.
                        Glide.with(coverImg).load(coverUrl)
                                .centerCrop().apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners
                                        (DensityUtils.dip2px(context,8f))))
                                .placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DEDEDE"), DensityUtils.dip2px(context,4f))).error(R.drawable.bg_books_null).transition(DrawableTransitionOptions.withCrossFade())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(coverImg);
                        nameTv.setText(itemDetailInfo.optString("name"));
                        // The tag prefers the book's own parentClassification and falls back to
                        // the item's. It is hidden only when neither exists, and INVISIBLE keeps
                        // its space in the layout.
                        JSONObject category = itemDetailInfo.optJSONObject("parentClassification");
                        if(category != null) {
                            tagTv.setVisibility(View.VISIBLE);
                            String cateName = category.optString("name");
                            String fontColor = category.optString("fontColor");
                            String backgroundColor = category.optString("backgroundColor");
                            tagTv.setText(cateName);
                            tagTv.setTextColor(Color.parseColor(fontColor));
                            tagTv.setBackground(ShapeDrawables.createRoundedDrawable(context,Color.parseColor(backgroundColor), 50));
                        } else {
                            JSONObject itemParent = itemData.optJSONObject("parentClassification");
                            if(itemParent != null) {
                                tagTv.setVisibility(View.VISIBLE);
                                String cateName = itemParent.optString("name");
                                String fontColor = itemParent.optString("fontColor");
                                String backgroundColor = itemParent.optString("backgroundColor");
                                tagTv.setText(cateName);
                                tagTv.setTextColor(Color.parseColor(fontColor));
                                tagTv.setBackground(ShapeDrawables.createRoundedDrawable(LibHorBookCell.this.context, Color.parseColor(backgroundColor), 50));
                            } else {
                                tagTv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return view;
            }
        });
        // Inside the adapter "dataArray" is BaseAdapter's own field, which hides the local array.
        ((BaseAdapter) galleryView.getAdapter()).setData(dataArray);

        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // An item without a "book" object ignores the tap.
                JSONObject itemData = dataArray.optJSONObject(i);
                JSONObject itemDetailInfo = itemData == null ? null : itemData.optJSONObject("book");
                if(itemDetailInfo == null)
                    return;
                // Whatever position was set, the "id" extra is the book's "id" string.
                Intent intent = new Intent(context, BookDetailActivity.class);
                if(position == 0) {
                    intent.putExtra("id", itemDetailInfo.optString("id"));
                } else {
                    intent.putExtra("id", itemDetailInfo.optString("id"));
                }
                context.startActivity(intent);
            }
        });
        ((TextView)itemView.findViewById(R.id.tv_title)).setText(obj.optString("items_title"));
        // Read once here and captured by the more-button handler, so the button reports the type
        // this card was bound with.
        final int cellViewType = obj.optInt("CellViewType");
        // Only the recommend and rank types restyle the content and shadow backgrounds. With any
        // other type those views keep the colors they already had, from the layout or from an
        // earlier bind of this holder.
        if(cellViewType == IndexAdapter.TYPE_RECOMMEND) {
            itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));
            itemView.findViewById(R.id.bg_shadow).setBackgroundColor(Color.WHITE);
        }  if(cellViewType == IndexAdapter.TYPE_RANK) {
            itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.WHITE);
            itemView.findViewById(R.id.bg_shadow).setBackgroundColor(Color.parseColor("#E6F3AF"));
        }

        ((TextView)itemView.findViewById(R.id.btn_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(cellViewType);
                }
            }
        });
    }

    /**
     * Read at click time, so it may be set before or after bindData.
     */
    public void setListener(IndexAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
}

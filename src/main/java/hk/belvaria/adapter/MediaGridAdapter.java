/*
 * A RecyclerView adapter for a grid of DSMediaBean tiles whose layout and tap behaviour depend on
 * mode. Preview and limit modes append an add tile after the last bean while the list is below
 * maxCount, and single mode always puts an add tile at position 0. Taps either go to
 * OnItemClickListener or toggle flags on the bean and refresh everything: cover numbering in sort
 * mode, deleted in check mode, collected in collect mode. Sort mode allows at most three covers,
 * and updateSelectionNumbers keeps their numbers consecutive. The constructor and setData copy the
 * given elements into one internal list, which getData returns directly.
 */
package hk.belvaria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.entity.LocalMedia;

import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {

    public static final String TAG = "PictureSelector";
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_CHECK = 1;
    public static final int MODE_COLLECT = 2;
    public static final int MODE_SORT = 3;
    public static final int MODE_MULTI = 4;
    public static final int MODE_SINGLE = 5;
    public static final int MODE_LIMIT = 6;
    /**
     * Defaults to 0, which is MODE_PREVIEW.
     */
    private int mode;
    private Context context;
    private final ArrayList<DSMediaBean> mediaList = new ArrayList<>();
    /**
     * Only decides whether preview and limit modes show the add tile. setData does not trim a
     * longer list to this size.
     */
    private int maxCount = 9;
    private final LayoutInflater inflater;
    /**
     * Row click handlers are attached in onBindViewHolder only when this is set. It must therefore
     * be set before rows are bound for taps to reach it.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Counts beans flagged as cover by walking the whole list.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover()) {
                count++;
            }
        }
        return count;
    }


    // Renumbers the selected covers so that their numbers stay consecutive
    public void updateSelectionNumbers() {
        // The list field is final and never null, so in practice only the size check matters.
        if (mediaList == null || mediaList.size() == 0) return;
        int count = countSelected();
        // n1 and n2 record whether cover numbers 1 and 2 are already taken. With exactly two
        // covers holding 1 and 2, the numbering is already consecutive and nothing changes.
        boolean n1 = false;
        boolean n2 = false;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover()) {
                int currentFlag = mediaList.get(i).getCoverFlagNum();
                switch (currentFlag) {
                    case 1:
                        n1 =true;
                        break;
                    case 2:
                        n2 =true;
                        break;
                }
            }
        }
        // For example, covers 2 and 3 left after cover 1 is deselected become 1 and 2. Covers 1
        // and 3 become 1 and 2, because only numbers of 2 or more are decremented. With one cover,
        // it gets number 1. With three covers, the default branch returns at the first cover
        // without changing any number.
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover()) {
                switch (count) {
                    case 1:
                        mediaList.get(i).setCoverFlagNum(1);
                        break;
                    case 2:
                        int sequence = mediaList.get(i).getCoverFlagNum();
                        if (sequence < 2) break;
                        if (n1&&n2) return;
                        mediaList.get(i).setCoverFlagNum(sequence - 1);
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The add tile sits one past the last bean. This slot exists only in preview and limit modes,
     * where getItemCount adds it.
     */
    private boolean isAddPosition(int position) {
        return position == mediaList.size();

    }

    /**
     * This is the limit-mode delete action. There the add tile is at the end, so the adapter
     * position equals the list index. The bounds check rejects NO_POSITION and the add slot. The
     * full refresh lets the add tile reappear once the list drops below maxCount.
     */
    private void removeItem(MediaViewHolder holder, View view) {
        int position = holder.getAbsoluteAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mediaList.size() > position) {
            mediaList.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * This is the single-mode delete action. Position 0 is the add tile, so deleting at adapter
     * position 3 removes mediaList index 2.
     */
    private void removeSelectedItem(MediaViewHolder holder, View view) {
        int position = holder.getAbsoluteAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mediaList.size() + 1 > position) {
            mediaList.remove(position - 1);//MODE_SINGLE添加了一个item

            // If the removed bean was the only cover, the first bean with dataType 1 becomes cover
            // number 1. The remaining covers are then renumbered.
            int count = countSelected();
            if (count == 0) {
                for (int i = 0; i < mediaList.size(); i++) {
                    if (mediaList.get(i).getDataType() == 1) {
                        mediaList.get(i).setCover(true);
                        mediaList.get(i).setCoverFlagNum(1);
                        break;
                    }
                }
            }
            updateSelectionNumbers();
            notifyDataSetChanged();
        }
    }

    /**
     * positionTmp is the position captured when the row was bound. The holder position is the
     * current one. Preview and limit modes pass the current position, while single mode passes the
     * bound one shifted to a list index.
     */
    private void onItemClicked(MediaViewHolder holder, int positionTmp, DSMediaBean item, View view) {
        int position = holder.getAbsoluteAdapterPosition();
        // The listener is not null here, because onBindViewHolder attaches this handler only when
        // one is set.
        if (mode == MODE_PREVIEW || mode == MODE_LIMIT) {
            itemClickListener.onItemClick(view, position);
        } else if (mode == MODE_SINGLE) {
            itemClickListener.onItemClick(view, positionTmp - 1);//MODE_SINGLE添加了一个item
        } else {
            if (mode == MODE_SORT) {
                // In sort mode, only beans with dataType 1 can be covers. Other beans are ignored
                // without a refresh.
                if (item.getDataType() != 1) return;
                if (item.isCover()) {
                    item.setCover(false);
                    updateSelectionNumbers();
                } else {
                    // For example, with covers 1 and 2 set, tapping a third bean makes it cover 3.
                    // A fourth tap is refused. Deselecting cover 1 from 1, 2, 3 leaves two covers,
                    // which the renumbering turns into 1 and 2.
                    int count = countSelected();
                    if (count >= 3) return;//不能选中
                    item.setCover(true);
                    // countSelected runs after setCover, so it already includes this bean and
                    // gives the next free number.
                    item.setCoverFlagNum(countSelected());
                }
            }

            if(mode == MODE_CHECK){
                item.setDeleted(!item.isDeleted());

            }
            if (mode == MODE_COLLECT){
                item.setCollected(!item.isCollected());
            }
            // Every mode that does not forward to the listener refreshes here, including modes
            // where no flag was changed.
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true in every mode, so the long press is always consumed, even when no callback
     * runs.
     */
    private boolean onItemLongClicked(MediaViewHolder holder, View view) {
        if (mode == MODE_MULTI) {
            int position = holder.getAbsoluteAdapterPosition();
            itemLongClickListener.onItemLongClick(holder, position, view);
        }
        return true;
    }

    /**
     * Returns the internal list itself. Changes made through it show up only after the adapter is
     * notified.
     */
    public ArrayList<DSMediaBean> getData() {
        return mediaList;
    }

    @Override
    public int getItemCount() {
        // With maxCount 9, five beans give six items including the add tile, and nine beans give
        // nine items with no add tile.
        if (mode == MODE_PREVIEW || mode == MODE_LIMIT) {
            return mediaList.size() < maxCount ? mediaList.size() + 1 : mediaList.size();
        } else if (mode == MODE_SINGLE) {
            // Single mode always has the add tile at position 0, whatever maxCount is.
            return mediaList.size() + 1;
        }
        return mediaList.size();

    }

    @Override
    public int getItemViewType(int position) {
        // Both view types inflate the same layout in onCreateViewHolder. The type only steers how
        // onBindViewHolder fills the tile.
        int value = TYPE_DATA;
        if (mode == MODE_PREVIEW || mode == MODE_LIMIT) {
            value = isAddPosition(position) ? TYPE_ADD : TYPE_DATA;
        } else if (mode == MODE_SINGLE) {
            value = position == 0 ? TYPE_ADD : TYPE_DATA;
        }
        return value;
    }

    public static final int TYPE_ADD = 1;
    public static final int TYPE_DATA = 2;

    /**
     * A bean whose getLocalMedia returns null adds a null element to the result.
     */
    public ArrayList<LocalMedia> getLocalMedia() {
        ArrayList<LocalMedia> localMedia = new ArrayList<>();
        if (mediaList != null && mediaList.size() > 0) {
            for (int i = 0; i < mediaList.size(); i++) {
                localMedia.add(mediaList.get(i).getLocalMedia());
            }
        }
        return localMedia;
    }

    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int originalPosition) {

        // This bind-time position is captured by the row click lambda and later passed to
        // onItemClicked as positionTmp.
        int position = originalPosition;

        if (mode == MODE_SINGLE) {
            // Single mode makes every tile a square one fifth of the screen width wide.
            int width = DisplayUtils.getScreenWidth(context) / 5;
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(width, width));
        }


        // Holders are reused across positions, so every overlay is hidden first. Each mode branch
        // below then shows only its own overlays.
        holder.deleteView.setVisibility(View.INVISIBLE);
        holder.coverNumView.setVisibility(View.INVISIBLE);
        holder.coverMask.setVisibility(View.INVISIBLE);
        holder.collectView.setVisibility(View.INVISIBLE);
        holder.checkView.setVisibility(View.INVISIBLE);

        if (getItemViewType(position) == TYPE_ADD) {
            Glide.with(holder.itemView.getContext())
                    .load(mode==MODE_LIMIT?R.drawable.icon_album_add_pic:R.drawable.icon_msg_add_pic)
                    .centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4.0F))))
                    .placeholder(R.color.chat_background_color)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView);
            // The add tile's tap is handled on the image view and does nothing when no listener is
            // set.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAddClick();
                    }
                }
            });
        } else {
            DSMediaBean media;
            if (mode == MODE_SINGLE) {
                // In single mode, data tiles start at adapter position 1, so the list index is one
                // lower.
                media = mediaList.get(position - 1);
            } else {
                media = mediaList.get(position);
            }

            // Check and collect modes share checkView and its two icons. Only the flag each mode
            // reads differs.
            if(mode == MODE_CHECK){
                holder.checkView.setVisibility(View.VISIBLE);
                if (media.isDeleted()){
                    holder.checkView.setImageResource(R.drawable.icon_ds_checked);
                }else {
                    holder.checkView.setImageResource(R.drawable.icon_ds_check);
                }
            }
            if (mode == MODE_COLLECT){
                holder.checkView.setVisibility(View.VISIBLE);
                if (media.isCollected()){
                    holder.checkView.setImageResource(R.drawable.icon_ds_checked);
                }else {
                    holder.checkView.setImageResource(R.drawable.icon_ds_check);
                }
            }

            if (mode == MODE_SORT) {
                holder.coverNumView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 20));
                holder.coverNumView.setVisibility(View.VISIBLE);
                if (media.isCover()) {
                    holder.coverNumView.setVisibility(View.VISIBLE);
                    holder.coverNumView.setText(media.getCoverFlagNum() + "");
                } else {
                    holder.coverNumView.setVisibility(View.INVISIBLE);
                }
            }

            // Preview and multi modes mark the cover bean with a corner badge and show the
            // collected icon when the bean is flagged.
            if (mode == MODE_PREVIEW || mode == MODE_MULTI) {
                if (media.isCover()) {
                    Drawable coverMaskDrawable = ShapeDrawables.createSolidDrawable(Color.parseColor("#00B3F5"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_LEFT));
                    holder.coverMask.setBackground(coverMaskDrawable);
                    holder.coverMask.setVisibility(View.VISIBLE);
                } else {
                    holder.coverMask.setVisibility(View.INVISIBLE);
                }
                if(media.isCollected()){
                    holder.collectView.setVisibility(View.VISIBLE);
                }else {
                    holder.collectView.setVisibility(View.INVISIBLE);
                }
            }

            // In limit mode, delete removes the bean directly. Single mode below uses
            // removeSelectedItem, which also shifts the index and reassigns a cover.
            if (mode == MODE_LIMIT) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(v -> removeItem(holder, v));
            }

            if (mode == MODE_SINGLE) {
                if (media.isCover()) {
                    Drawable coverMaskDrawable = ShapeDrawables.createSolidDrawable(Color.parseColor("#00B3F5"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_LEFT));
                    holder.coverMask.setBackground(coverMaskDrawable);
                    holder.coverMask.setVisibility(View.VISIBLE);
                } else {
                    holder.coverMask.setVisibility(View.INVISIBLE);
                }

                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(v -> removeSelectedItem(holder, v));
            }

            Drawable durationDrawable = ShapeDrawables.createSolidDrawable(Color.parseColor("#55000000"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.ALL));
            holder.durationView.setBackground(durationDrawable);

            LocalMedia localMedia = media.getLocalMedia();
            // Uses the local file path when LocalMedia is present. Otherwise it uses the URL for
            // dataType 1 and the cover image for any other data type.
            String imagePath = localMedia != null ? localMedia.getAvailablePath() : (media.getDataType() == 1 ? media.getUrl() : media.getCoverImg());

            // Only dataType 2 beans show a duration badge, with the text taken from getDuration.
            if (media.getDataType() == 2) {
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#55000000"), 20));
                holder.durationView.setText(media.getDuration());
            } else {
                holder.durationView.setVisibility(View.GONE);
            }

            Glide.with(holder.itemView.getContext())
                    .load(imagePath)
                    .centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4.0F))))
                    .placeholder(R.color.chat_background_color)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView);

            // The click lambda captures this bean and the bind-time position. A rebind after any
            // notify replaces both.
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(v -> onItemClicked(holder, position, media, v));
            }
            if (itemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(v -> onItemLongClicked(holder, v));
            }

        }

    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.gv_filter_image, parent, false);
        MediaViewHolder viewHolder = new MediaViewHolder(itemView);
        return viewHolder;
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView deleteView;
        TextView durationView;
        TextView coverMask;
        ImageView checkView;
        TextView coverNumView;
        ImageView collectView;

        public MediaViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.fiv);
            this.deleteView = itemView.findViewById(R.id.iv_del);
            this.durationView = itemView.findViewById(R.id.tv_duration);
            this.coverMask = itemView.findViewById(R.id.tv_cover);
            this.checkView = itemView.findViewById(R.id.iv_check);
            this.coverNumView = itemView.findViewById(R.id.tv_cover_num);
            this.collectView = itemView.findViewById(R.id.iv_collect);
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        this.itemLongClickListener = l;
    }

    /**
     * Does not refresh. getItemCount and binding use the new mode only after the next notify.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Copies the given elements into the internal list, so later changes to the caller's list are
     * not seen. The add tile and item count follow on the refresh.
     */
    public void setData(ArrayList<DSMediaBean> mediaList) {
        this.mediaList.clear();
        this.mediaList.addAll(mediaList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    /**
     * Does not refresh. The add-tile decision in getItemCount uses the new limit on the next
     * notify.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }


    public interface OnItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder holder, int position, View view);
    }

    /**
     * In single mode, onItemClick already receives a list index, one less than the adapter
     * position.
     */
    public interface OnItemClickListener {
        void onAddClick();

        void onItemClick(View view, int position);
    }

    /**
     * Copies the initial beans. mode stays MODE_PREVIEW until setMode is called.
     */
    public MediaGridAdapter(Context context, List<DSMediaBean> mediaList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mediaList.addAll(mediaList);
    }
}

/*
 * Lets the user pick a mood from a paged grid shown at the bottom of the screen. The constructor
 * loads three parallel resource arrays of names, ids and icons, and the same position indexes all
 * three throughout. The adapter shows the icon and name for each position. A click reports the id,
 * name and icon at that position to the listener, then cancels the dialog. The previous and next
 * buttons page through the grid one page at a time.
 */
package hk.calberio.kdg.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.beldelix.widget.GridViewPager;

public class MoodDialog extends AlertDialog {

    private Context context;

    private String[] names;

    private String[] ids;

    /**
     * Icons are read from this array by the same position as names and ids, so mood_res must have
     * at least as many entries as mood_names.
     */
    private TypedArray resIcons;

    private OnMoodSelectListener listener;

    public MoodDialog(Context context) {
        super(context,R.style.AwardDialog);
        this.context = context;
        names = context.getResources().getStringArray(R.array.mood_names);
        ids = context.getResources().getStringArray(R.array.mood_ids);
        resIcons = context.getResources().obtainTypedArray(R.array.mood_res);
    }

    public interface OnMoodSelectListener{
        public void onMoodSelected(String id, String name, Drawable drawable);
    }

    public void setOnMoodSelectListener(MoodDialog.OnMoodSelectListener listener){
        this.listener = listener;
    }

    /**
     * Replaces the window attributes with fresh ones anchored to the bottom edge, and lets a touch
     * outside cancel the dialog.
     */
    public void showAtBottom() {
        Window mWindow;
        mWindow = getWindow();
        final WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.gravity = Gravity.BOTTOM;
        mWindow.setAttributes(wl);
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mood);

        // init

        GridViewPager gridViewPager = (GridViewPager) findViewById(R.id.gridViewPager);

        gridViewPager.setGridSize(2,5);
        gridViewPager.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The item count comes from names alone; ids and icons must line up with it.
                return names.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MoodCell moodCell;
                // A reused view must carry its MoodCell as its tag, since the cast reads the
                // holder back from it.
                if (convertView == null) {
                    moodCell = new MoodCell(context,R.layout.cell_dialog_mood);
                    convertView = moodCell.getItemView();
                } else {
                    moodCell = (MoodCell)convertView.getTag();
                }
                moodCell.bindView(position);
                return convertView;
            }
        });

        gridViewPager.setOnItemClick(new hk.beldelix.widget.GridViewPager.OnPageItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                // listener is used with no null check, so setOnMoodSelectListener must be called
                // before any item can be clicked.
                listener.onMoodSelected(ids[position],names[position],resIcons.getDrawable(position));
                cancel();
            }
        });

        // The page icons are hidden, yet both buttons still respond, moving the pager one page
        // back or forward with animation.
        findViewById(R.id.icon_pre).setVisibility(View.GONE);
        findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridViewPager.setCurrentItem(gridViewPager.getCurrentItem()-1,true);
            }
        });

        findViewById(R.id.icon_next).setVisibility(View.GONE);
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridViewPager.setCurrentItem(gridViewPager.getCurrentItem()+1,true);
            }
        });

    }

    class MoodCell extends ViewHolder{


        public MoodCell(Context context, int layoutRes) {
            super(context, layoutRes);
        }

        /**
         * Fills the cell with the icon and name at index; index must be a valid position in names.
         */
        public void bindView(int index) {

            ((ImageView) itemView.findViewById(R.id.image)).setImageDrawable(resIcons.getDrawable(index));
            ((TextView) itemView.findViewById(R.id.text)).setText(names[index]);
        }
    }
}

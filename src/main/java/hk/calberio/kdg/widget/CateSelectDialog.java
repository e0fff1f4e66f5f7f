/*
 * Wraps a ListView whose adapter forwards the count and the rows to the ItemProvider. The provider
 * owns row creation and recycling, while the dialog handles selection, placement and sizing.
 * show() refreshes the list and recomputes the window height on every call, since the provider's
 * count may change between shows. The height assumes 48dp rows, the same height createItemView
 * gives.
 */
package hk.calberio.kdg.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Bottom dialog listing the rows an ItemProvider gives. Tapping a row (one without its own click
 * listener) tells the ItemSelectListener its index and closes the dialog. The list is at least
 * minHeight and at most maxHeight px tall when those are given (0 = no limit).
 */
public class CateSelectDialog extends Dialog {

    /**
     * Read on every adapter call, so its count and rows may change between shows.
     */
    public interface ItemProvider {
        int getCount();

        View getView(int position, View convertView);
    }

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    private final ItemProvider provider;
    /**
     * Pixel bounds for the window height, fixed at construction; 0 turns a bound off.
     */
    private final int minHeight, maxHeight;
    private ItemSelectListener itemSelectListener;
    private final ListView listView;

    public CateSelectDialog(Context context, ItemProvider provider) {
        this(context, provider, 0, 0);
    }

    public CateSelectDialog(Context context, ItemProvider provider, int minHeight, int maxHeight) {
        super(context, R.style.bottom_dialog);
        this.provider = provider;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return CateSelectDialog.this.provider.getCount();
            }

            @Override
            public Object getItem(int position) {
                // The position stands in as the item; selection reports only the index.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return CateSelectDialog.this.provider.getView(position, convertView);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss; with no listener a tap just closes the dialog.
                if (itemSelectListener != null) itemSelectListener.onItemSelected(position);
                dismiss();
            }
        });
        setContentView(listView);
        setCanceledOnTouchOutside(true);
    }

    public void setOnItemSelectedListener(ItemSelectListener listener) {
        itemSelectListener = listener;
    }

    @Override
    public void show() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            int rowHeight = DensityUtils.dpToPx(getContext(), 48);
            // Height is rows times one row's pixels: 10 rows of 96 px give 960 px. A maxHeight of
            // 600 cuts that to 600 and the list scrolls, while minHeight raises a short list.
            int height = provider.getCount() * rowHeight;
            if (maxHeight > 0) height = Math.min(height, maxHeight);
            // minHeight is applied last, so it wins when it is larger than maxHeight.
            lp.height = Math.max(height, minHeight);
            window.setAttributes(lp);
        }
        super.show();
    }

    /**
     * A row: one line of centred 16sp text, 48dp high.
     */
    public static View createItemView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setTextColor(Color.parseColor("#333333"));
        // This row height is the one show() assumes when it sizes the window.
        textView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 48)));
        return textView;
    }
}

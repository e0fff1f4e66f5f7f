/*
 * Base for adapter-backed views with one selected position and an optional selection listener;
 * subclasses lay out the items and supply the selected view.
 */
package com.prirario.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view showing the items of an adapter, one of which is selected.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }

    protected T adapter;
    protected int selectedPosition = -1;
    private OnItemSelectedListener onItemSelectedListener;

    public TosAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getAdapter() {
        return adapter;
    }

    public void setAdapter(T adapter) {
        this.adapter = adapter;
        // Resetting to -1 first makes setSelection(0) count as a change, so the listener hears
        // about the new adapter.
        selectedPosition = -1;
        setSelection(0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Selects the position (kept inside the adapter's range) and tells the listener.
     */
    public void setSelection(int position) {
        int count = getCount();
        int old = selectedPosition;
        // Example with 5 items: 9 becomes 4 and -3 becomes 0. An empty or missing adapter gives
        // -1.
        selectedPosition = count == 0 ? -1 : Math.max(0, Math.min(count - 1, position));
        requestLayout();
        invalidate();
        // The listener is told only when the position changes. requestLayout only schedules a
        // pass, so the view passed is whatever getSelectedView returns at this moment.
        if (onItemSelectedListener == null || old == selectedPosition) return;
        if (selectedPosition < 0) {
            onItemSelectedListener.onNothingSelected(this);
        } else {
            onItemSelectedListener.onItemSelected(this, getSelectedView(), selectedPosition, adapter.getItemId(selectedPosition));
        }
    }

    public abstract View getSelectedView();
}

/*
 * Pages a flat BaseAdapter across a ViewPager as grids of rowCount by columnCount items.
 * setAdapter wraps the item adapter in a GridPagerAdapter, whose page count is the item count
 * divided by the page size and rounded up. Each page is a GridView whose GridPageAdapter maps a
 * cell position back to an item position by adding pageIndex times the page size. A
 * DataSetObserver on the item adapter forwards changes to the pager adapter, and because
 * getItemPosition always answers POSITION_NONE, every page is rebuilt. Pages the pager removes go
 * into recycledViews and are reused before new GridViews are made.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GridViewPager extends ViewPager {

    public GridViewPager(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        // Kept for building GridViews in instantiateItem.
        this.context = context;
    }

    /**
     * Both counts must be positive, because getCount divides by their product. GridViews take the
     * column count only when a page is built, so call this before setAdapter.
     */
    public void setGridSize(int rowCount, int columnCount)
    {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }
    private BaseAdapter adapter;
    private DataSetObserver itemObserver;
    private Context context;
    public void setAdapter(BaseAdapter adapter)
    {
        // Detaches the observer from the previous item adapter, so its changes no longer refresh
        // the new pager.
        if (this.adapter != null && itemObserver != null) {
            this.adapter.unregisterDataSetObserver(itemObserver);
        }
        this.adapter = adapter;
        final GridPagerAdapter pagerAdapter = new GridPagerAdapter();
        // A new pager adapter is made on each call and captured here, so item adapter changes
        // always reach the pager now in use.
        itemObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                pagerAdapter.notifyDataSetChanged();
            }
        };
        adapter.registerDataSetObserver(itemObserver);
        // Calls ViewPager's setAdapter(PagerAdapter) overload, not this method.
        setAdapter(pagerAdapter);
    }
    private OnPageItemClickListener itemClickListener;
    public void setOnItemClick(OnPageItemClickListener listener)
    {
        itemClickListener = listener;
    }

    private int rowCount = 1;
    private int columnCount = 1;
    private int verticalSpacing;

    public void setVerticalSpacing(int verticalSpacing)
    {
        this.verticalSpacing = verticalSpacing;
    }
    public GridViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Page views handed back by destroyItem; instantiateItem takes them from the front, oldest
     * first.
     */
    private ArrayList<GridView> recycledViews = new ArrayList<GridView>();

    class GridPagerAdapter extends PagerAdapter
    {

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            ViewPager viewPager = (ViewPager)container;
            GridView gridView = (GridView)object;
            viewPager.removeView(gridView);
            // Kept for reuse; instantiateItem points its GridPageAdapter at another page.
            recycledViews.add(gridView);
        }

        @Override
        public int getCount() {
            int itemCount = adapter.getCount();
            int itemNumPerPage = rowCount * columnCount;
            // Ceiling division: 10 items on 2 by 3 pages gives 10 / 6 = 1, plus 1 for the
            // remainder of 4, so 2 pages; 0 items gives 0 pages.
            return itemCount / itemNumPerPage + (itemCount % itemNumPerPage > 0 ? 1 : 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            GridView gridView;
            // Column count and spacing are applied to every page, whether new or recycled.
            if(recycledViews.isEmpty())
            {
                gridView = new GridView(context);
                gridView.setNumColumns(columnCount);
                gridView.setVerticalSpacing(verticalSpacing);
                GridPageAdapter gridPageAdapter = new GridPageAdapter();
                gridPageAdapter.setPageIndex(position);
                gridView.setAdapter(gridPageAdapter);
            }
            else
            {
                gridView = recycledViews.remove(0);
                gridView.setNumColumns(columnCount);
                gridView.setVerticalSpacing(verticalSpacing);
                // The cast holds because every GridView built here is given a GridPageAdapter.
                GridPageAdapter gridPageAdapter = (GridPageAdapter) gridView.getAdapter();
                gridPageAdapter.setPageIndex(position);
                // Refreshes the recycled grid so it shows the items of its new page.
                gridPageAdapter.notifyDataSetChanged();
            }
            // Set on each instantiation so the listener uses this page's position; cell 2 on page
            // 1 of a 2 by 3 grid reports item 2 + 1 * 6 = 8.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int index, long id) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(index + position
                                * rowCount
                                * columnCount);
                    }
                }
            });
            addView(gridView, 0);
            return gridView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes ViewPager destroy and re-instantiate every page on notifyDataSetChanged, so
            // changed counts and contents appear.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }
    /**
     * Adapter for one page; the page index selects which slice of the item adapter it shows.
     */
    class GridPageAdapter extends BaseAdapter
    {
        int pageIndex;
        public void setPageIndex(int pageIndex)
        {
            this.pageIndex = pageIndex;
        }
        @Override
        public int getCount() {
            // The last page may hold fewer items than a full page
            int pageCount = rowCount * columnCount;
            // Measures how far this page's end runs past the items: with 10 items and 6 per page,
            // page 1 has 12 - 10 = 2 extra and shows 4, while page 0 has -4 and shows a full 6.
            int extraCount = (pageIndex + 1) * pageCount - adapter.getCount();
            return extraCount > 0 ? pageCount - extraCount : pageCount;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Turns the cell position into an item position; cell 3 on page 1 with 6 per page
            // becomes 9.
            position += pageIndex * rowCount * columnCount;
            return adapter.getView(position, convertView, parent);
        }

    }

    /**
     * Receives the position in the wrapped item adapter, not the cell index within a page.
     */
    public interface OnPageItemClickListener
    {
        public void onItemClicked(int position);
    }
}

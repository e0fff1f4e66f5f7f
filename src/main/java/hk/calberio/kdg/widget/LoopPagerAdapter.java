package hk.calberio.kdg.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Makes a fixed list of three or more views look endless by reporting a large count and wrapping
 * positions with modulo.
 */
public class LoopPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    public LoopPagerAdapter(ArrayList<View> views) {
         this.views = views;
    }


    /**
     * With three or more views the count is 1000 laps, for example 4 views give 4000; fewer views
     * do not loop and report their own number, as a page and its two neighbours need three views.
     */
    @Override
    public int getCount() {
        if (views.size() >= 3)
            return views.size() * 1000;
        else return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    /**
     * position % size picks the view, so the list must not be empty; position 7 with 3 views gives
     * index 1. A failed addView is ignored, and the view is still returned.
     */
    @Override
    public Object instantiateItem(View container, int position){
        try {
            ViewGroup group = (ViewPager) container;
            group.addView(views.get(position%views.size()), 0);
        } catch (Exception e) {

        }
        return views.get(position%views.size());
    }

    /**
     * Nothing is removed, so the same views stay in the pager and are reused across positions.
     */
    @Override
    public void destroyItem(View container, int position, Object object)
    {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}

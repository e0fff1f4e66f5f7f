/*
 * Shows a list of images as swipeable pages with an optional bottom bar of title, dots or page
 * number. The setters only store values and return the banner for chaining. start builds the dots
 * and a new pager adapter from those values and schedules turnPage, so it must be called after the
 * setters and again after any change. Page changes from swiping or from auto play both go through
 * showPage, which redraws the bar; the timer lives on a main-thread handler and is removed on
 * start and on detach.
 */
package hk.beldelix.widget.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import hk.beldelix.widget.banner.listener.OnBannerClickListener;
import hk.beldelix.widget.banner.loader.BannerImageLoader;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Image carousel. Styles: 0 no indicator, 1 dots, 2 page number, 3 page number and title,
 * 4 dots and title, 5 dots with the title beside them. Indicator gravity: 5 left, 6 centre,
 * 7 right. Pages turn by themselves every delay ms while auto play is on.
 */
public class Banner extends FrameLayout {
    private final ViewPager pager;
    private final LinearLayout indicator;
    private final TextView titleView;
    private final TextView numberView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Items are passed to the image loader as they are, so their type is whatever that loader
     * accepts.
     */
    private List<?> images = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private BannerImageLoader imageLoader;
    private OnBannerClickListener listener;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    private int bannerStyle = 1;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            // With one page or none, or once auto play is off, the runnable stops reposting
            // itself, which ends the loop.
            if (images.size() > 1 && autoPlay) {
                // Wraps to the first page after the last: with 3 images, page 2 goes to 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtils.dpToPx(context, 6);
        bottom.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        // With weight 1, the title takes the free width and pushes the dots and number to the
        // right end.
        bottom.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        indicator = new LinearLayout(context);
        bottom.addView(indicator);
        numberView = new TextView(context);
        numberView.setTextColor(Color.WHITE);
        bottom.addView(numberView);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    public Banner setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setIndicatorGravity(int gravity) {
        // Any value other than 5 or 7 centres the indicator.
        indicator.setGravity(gravity == 5 ? Gravity.START : gravity == 7 ? Gravity.END : Gravity.CENTER);
        return this;
    }

    public Banner setImageLoader(BannerImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        // A null list becomes empty; a given list is kept as it is, not copied.
        this.images = images == null ? new ArrayList<>() : images;
        return this;
    }

    public Banner setBannerTitles(List<String> titles) {
        this.titles = titles == null ? new ArrayList<String>() : titles;
        return this;
    }

    public Banner setTitles(List<String> titles) {
        return setBannerTitles(titles);
    }

    public Banner setOnBannerClickListener(OnBannerClickListener listener) {
        this.listener = listener;
        return this;
    }

    public Banner setOnBannerListener(OnBannerClickListener listener) {
        return setOnBannerClickListener(listener);
    }

    /**
     * Replaces the images and titles and starts again from the first page.
     */
    public void update(List<?> images, List<String> titles) {
        setImages(images);
        setBannerTitles(titles);
        start();
    }

    /**
     * Builds the pages and the indicator from what was set, then starts auto play.
     */
    public Banner start() {
        // Clears any pending turn first, so repeated start calls never run two timers.
        handler.removeCallbacks(turnPage);
        boolean dots = bannerStyle == 1 || bannerStyle == 4 || bannerStyle == 5;
        indicator.setVisibility(dots ? VISIBLE : GONE);
        numberView.setVisibility(bannerStyle == 2 || bannerStyle == 3 ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the title's weighted space, so the dots stay at the
        // right end.
        titleView.setVisibility(bannerStyle >= 3 ? VISIBLE : INVISIBLE);
        indicator.removeAllViews();
        int size = DensityUtils.dpToPx(getContext(), 6);
        // A single page gets no dots; each dot is 6 dp with 3 dp margins on both sides.
        for (int i = 0; dots && images.size() > 1 && i < images.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            indicator.addView(new View(getContext()), lp);
        }
        // A new adapter on every start resets the pager to the first page and to the current image
        // list.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                // Without a loader, the page is an empty ImageView.
                ImageView imageView = imageLoader != null ? imageLoader.createImageView(getContext()) : new ImageView(getContext());
                if (imageLoader != null) imageLoader.displayImage(getContext(), images.get(position), imageView);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so setting it after start still
                        // works.
                        if (listener != null) listener.onBannerClick(position);
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Fills in the dots, number and title for page 0 directly instead of waiting for a
        // page-change callback.
        showPage(0);
        // The first turn comes one delay after start.
        if (autoPlay) handler.postDelayed(turnPage, delayTime);
        return this;
    }

    private void showPage(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // The current dot is opaque white, and the others are white at alpha 0x88, about half.
            dot.setColor(i == position ? Color.WHITE : 0x88FFFFFF);
            indicator.getChildAt(i).setBackground(dot);
        }
        // Example: position 1 of 5 images reads "2/5"; a page without a title shows an empty text.
        numberView.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
        titleView.setText(position < titles.size() ? titles.get(position) : "");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it does not keep turning pages while detached; only another start
        // call restarts it after reattaching.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}

/*
 * Builds a six-stop slider: a SeekBar whose 0–100 progress snaps to 0, 20, 40, 60, 80 or 100 and
 * is reported as a value 0–5, with progress_view stretched over a row of five dots to show the
 * chosen stop. dotGroupWidth, the seekbar's width read at the first global layout, drives both
 * layoutDots and every bar width. User drags go through onProgressChanged and programmatic sets go
 * through setValueWhenReady and then applyValue. Both paths store value, notify the listener and
 * resize the bar, so listeners hear about programmatic sets too.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import hk.calberio.kdg.R;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class TimeSpentViewAddNewNormal extends LinearLayout {

    /**
     * Receives the snapped stop index, 0–5, after each drag or applyValue call.
     */
    public interface OnTimeSpentChangeListener {
        void onTimeSpentChanged(int value);
    }


    public TimeSpentViewAddNewNormal(Context context) {
        super(context);
        initViews(context);
    }

    public TimeSpentViewAddNewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    private FrameLayout rootLayout;
    private RelativeLayout dotGroup;
    private SeekBar seekBar;
    private View progressView;

    private OnTimeSpentChangeListener listener;

    /**
     * Seekbar width in pixels. 0 means not yet measured and is the signal that setValueWhenReady
     * must wait for a layout pass.
     */
    private int dotGroupWidth = 0;
    /**
     * Current stop: 0–5 from drags, or whatever number applyValue was given.
     */
    private int value = 0;

    public int getValue() {
        return value;
    }

    /**
     * Applies the value once the seekbar's width is measured.
     * If the width is already known, applies it immediately.
     */
    public void setValueWhenReady(final Context context, final int value) {
        if (seekBar == null) return;

        // With no width yet, the value is applied from a global-layout callback. That callback
        // keeps itself registered as long as the width it reads is still 0.
        if (dotGroupWidth == 0) {
            seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (dotGroupWidth == 0) {
                        dotGroupWidth = seekBar.getWidth();
                        layoutDots(context, dotGroupWidth);
                        applyValue(context, value);
                        if (dotGroupWidth != 0) {
                            seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    } else {
                        // The width was measured by initViews' listener in the meantime, so only
                        // the value is applied before detaching.
                        applyValue(context, value);
                        seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            applyValue(context, value);
        }
    }

    /**
     * Maps a stop index to progress and bar width. For example, width 400 px at density 2 with
     * value 3 gives progress 60 and width 400/5*3 + 10 = 250 px; integer division makes 403 give
     * the same 240 before the offset. Stops 4 and 5 both fill the whole width W. A value outside
     * 0–5 matches no case, leaves progress unchanged and sets the bar width to 0.
     */
    private void applyValue(Context context, int value) {
        this.value = value;
        // The setProgress calls below re-run onProgressChanged, which snaps and notifies again.
        // Each preset lies inside its own band there, so both paths land on the same stop, though
        // that path uses 28 dp rather than 24 dp for stop 0.
        seekBar.setMax(100);
        int progressViewWidth = 0;
        switch (value) {
            case 0:
                seekBar.setProgress(0);
                progressViewWidth = DensityUtils.dpToPx(context, 24.0F);
                break;
            case 1:
                seekBar.setProgress(20);
                progressViewWidth = dotGroupWidth / 5 + DensityUtils.dpToPx(context, 15.0F);
                break;
            case 2:
                seekBar.setProgress(40);
                progressViewWidth = dotGroupWidth / 2 + DensityUtils.dpToPx(context, 10.0F);
                break;
            case 3:
                seekBar.setProgress(60);
                progressViewWidth = dotGroupWidth / 5 * 3 + DensityUtils.dpToPx(context, 5.0F);
                break;
            case 4:
                seekBar.setProgress(80);
                progressViewWidth = dotGroupWidth;
                break;
            case 5:
                seekBar.setProgress(100);
                progressViewWidth = dotGroupWidth;
                break;
        }

        onValueChanged(this.value);
        if (listener != null) {
            listener.onTimeSpentChanged(this.value);
        }
        // Resizes progress_view, pinned left, to the width chosen above.
        if (rootLayout != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.findViewById(R.id.progress_view).getLayoutParams();
            layoutParams.width = progressViewWidth;
            layoutParams.gravity = Gravity.LEFT;
            rootLayout.findViewById(R.id.progress_view).setLayoutParams(layoutParams);
        }
    }


    public void setOnTimeSpentChangeListener(OnTimeSpentChangeListener listener) {
        this.listener = listener;
    }

    private void onValueChanged(int value) {
    }

    private void initViews(final Context context) {
        // Inflated without a parent, then added as this layout's only child, filling it.
        rootLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.timespent_view, null);
        addView(rootLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        dotGroup = (RelativeLayout) rootLayout.findViewById(R.id.dot_group);
        progressView = rootLayout.findViewById(R.id.progress_view);

        seekBar = (SeekBar) rootLayout.findViewById(R.id.seekbar);

        // One-time width measurement. The listener removes itself after the first pass even when
        // the width was 0, so later size changes don't reposition the dots.
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dotGroupWidth == 0) {
                    dotGroupWidth = seekBar.getWidth();
                    layoutDots(context, dotGroupWidth);

                }
                //noinspection deprecation
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int progressViewWidth = 0;
                seekBar.setMax(100);

                // Snaps any progress to a stop: 0–15→0, 16–35→20, 36–50→40, 51–65→60, 66–80→80,
                // above 80→100. setProgress re-enters this method, and each snapped value falls
                // back in its own band (for example, 60 is within 51–65), so the nested call
                // repeats the same outcome.
                if (progress >= 0 && progress <= 15) {
                    seekBar.setProgress(0);
                    progressViewWidth = DensityUtils.dpToPx(context, 28.0F);
                    value = 0;
                } else if (progress > 15 && progress <= 35) {
                    seekBar.setProgress(20);
                    progressViewWidth = dotGroupWidth / 5 + DensityUtils.dpToPx(context, 15.0F);
                    value = 1;

                } else if (progress > 35 && progress <= 50) {
                    seekBar.setProgress(40);
                    progressViewWidth = dotGroupWidth / 2 + DensityUtils.dpToPx(context, 10.0F);
                    value = 2;

                } else if (progress > 50 && progress <= 65) {
                    seekBar.setProgress(60);
                    progressViewWidth = dotGroupWidth / 5 * 3 + DensityUtils.dpToPx(context, 5.0F);
                    value = 3;

                } else if (progress > 65 && progress <= 80) {
                    seekBar.setProgress(80);
                    progressViewWidth = dotGroupWidth;
                    value = 4;
                } else if (progress > 80) {
                    seekBar.setProgress(100);
                    progressViewWidth = dotGroupWidth;
                    value = 5;
                }

                onValueChanged(value);
                if (listener != null) {
                    listener.onTimeSpentChanged(value);
                }

                // Same resize as in applyValue, using the band's width.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.findViewById(R.id.progress_view).getLayoutParams();
                layoutParams.width = progressViewWidth;
                layoutParams.gravity = Gravity.LEFT;
                rootLayout.findViewById(R.id.progress_view).setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starting at progress 20 fires onProgressChanged before any listener exists, so value
        // begins at 1. With dotGroupWidth still 0, the bar is just the 15 dp offset wide.
        seekBar.setMax(100);
        seekBar.setProgress(20);
    }

    /**
     * Resets the bar to 24 dp whatever value holds; setValueWhenReady follows with applyValue to
     * restore it. It then places five 9 dp dots in dot_group.
     */
    private void layoutDots(Context context, int dotGroupWidth) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.findViewById(R.id.progress_view).getLayoutParams();
        layoutParams.width = DensityUtils.dpToPx(context, 24.0F);
        layoutParams.gravity = Gravity.LEFT;
        rootLayout.findViewById(R.id.progress_view).setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams0.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams0.setMargins(DensityUtils.dpToPx(context, 12.0F), 0, 0, 0);

        // Dots one to four sit at left margins W/5, 2W/5, 3W/5 and 4W/5, each computed as (W/5)*n.
        // With W = 400 px they start at 80, 160, 240 and 320 px.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams1.setMargins(dotGroupWidth / 5, 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot1).setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams2.setMargins(dotGroupWidth / 5 * 2, 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot2).setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams3.setMargins(dotGroupWidth / 5 * 3, 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot3).setLayoutParams(layoutParams3);

        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams4.setMargins(dotGroupWidth / 5 * 4, 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot4).setLayoutParams(layoutParams4);

        // The fifth dot is anchored to the right edge with a 12 dp right margin instead of a
        // computed left margin, so its position doesn't depend on W.
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams5.setMargins(0, 0, DensityUtils.dpToPx(context, 12.0F), 0);
        rootLayout.findViewById(R.id.view_dot5).setLayoutParams(layoutParams5);
    }


}

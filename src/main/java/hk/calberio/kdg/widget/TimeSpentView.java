/*
 * Builds a five-stop slider: a SeekBar whose 0–100 progress is snapped to 0, 25, 50, 75 or 100 and
 * reported as a value 0–4, with a filled bar (progress_view) stretched to the chosen stop over a
 * row of five dots. Everything depends on one measurement, dotGroupWidth, read from the seekbar's
 * width at the first global layout. layoutDots places the dots from that width, and every bar
 * width is derived from it. User drags go through onProgressChanged and programmatic sets go
 * through setValueWhenReady and then applyValue. Both paths store value, notify the listener and
 * resize the bar, so a listener sees programmatic sets as well as touches.
 */
package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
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

@SuppressLint("InflateParams")
public class TimeSpentView extends LinearLayout {

    /**
     * Receives the snapped stop index, 0–4, after each drag or applyValue call.
     */
    public interface OnTimeSpentChangeListener {
        void onTimeSpentChanged(int value);
    }


    public TimeSpentView(Context context) {
        super(context);
        initViews(context);
    }

    public TimeSpentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    private FrameLayout rootLayout;
    private RelativeLayout dotGroup;
    private SeekBar seekBar;
    private View progressView;

    private OnTimeSpentChangeListener listener;

    /**
     * Seekbar width in pixels. 0 means not yet measured, which is the test setValueWhenReady uses
     * to decide whether to wait for layout.
     */
    private int dotGroupWidth = 0;
    /**
     * Current stop: 0–4 when set by a drag, or whatever number applyValue was given.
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

        // A width of 0 means layout hasn't run, so the value is deferred until a global layout can
        // supply a real width. If this listener runs while the width still reads 0, it stays
        // registered and tries again on the next pass.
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
                        // Reached when initViews' own layout listener measured the width first, so
                        // only the value needs applying before detaching.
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
     * value 3 gives progress 75 and width 400/4*3 + 10 = 310 px. The division comes first, so a
     * width of 401 still gives 300 before the offset. A value outside 0–4 matches no case:
     * progress stays, the bar width becomes 0, and value and listener still receive the number
     * given.
     */
    private void applyValue(Context context, int value) {
        this.value = value;
        // The setProgress calls below also run onProgressChanged, which snaps again and notifies
        // the listener. Each preset progress falls inside its own band there, so both paths reach
        // the same stop.
        seekBar.setMax(100);
        int progressViewWidth = 0;
        switch (value) {
            case 0:
                seekBar.setProgress(0);
                progressViewWidth = DensityUtils.dpToPx(context, 32.0F);
                break;
            case 1:
                seekBar.setProgress(25);
                progressViewWidth = dotGroupWidth / 4 + DensityUtils.dpToPx(context, 15.0F);
                break;
            case 2:
                seekBar.setProgress(50);
                progressViewWidth = dotGroupWidth / 2 + DensityUtils.dpToPx(context, 10.0F);
                break;
            case 3:
                seekBar.setProgress(75);
                progressViewWidth = dotGroupWidth / 4 * 3 + DensityUtils.dpToPx(context, 5.0F);
                break;
            case 4:
                seekBar.setProgress(100);
                progressViewWidth = dotGroupWidth;
                break;
        }

        onValueChanged(this.value);
        if (listener != null) {
            listener.onTimeSpentChanged(this.value);
        }
        // Writes the computed width onto progress_view; the bar is pinned to the left edge, so it
        // grows rightward.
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

        // Measures the seekbar once. This listener is removed after its first run even if the
        // width read was 0, which leaves any setValueWhenReady listener to retry, and later size
        // changes don't move the dots.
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

                // Snaps any progress to a stop: 0–15→0, 16–30→25, 31–50→50, 51–75→75, above
                // 75→100. setProgress re-enters this method, and each snapped value lands in its
                // own band (25 is within 16–30), so the nested call repeats the same result.
                if (progress >= 0 && progress <= 15) {
                    seekBar.setProgress(0);
                    progressViewWidth = DensityUtils.dpToPx(context, 32.0F);
                    value = 0;
                } else if (progress > 15 && progress <= 30) {
                    seekBar.setProgress(25);
                    progressViewWidth = dotGroupWidth / 4 + DensityUtils.dpToPx(context, 15.0F);
                    value = 1;

                } else if (progress > 30 && progress <= 50) {
                    seekBar.setProgress(50);
                    progressViewWidth = dotGroupWidth / 2 + DensityUtils.dpToPx(context, 10.0F);
                    value = 2;

                } else if (progress > 50 && progress <= 75) {
                    seekBar.setProgress(75);
                    progressViewWidth = dotGroupWidth / 4 * 3 + DensityUtils.dpToPx(context, 5.0F);
                    value = 3;

                } else if (progress > 75) {
                    seekBar.setProgress(100);
                    progressViewWidth = dotGroupWidth;
                    value = 4;
                }

                onValueChanged(value);
                if (listener != null) {
                    listener.onTimeSpentChanged(value);
                }

                // Same resize as in applyValue, using the width chosen by the band above.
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
        // Starting at the second stop fires onProgressChanged before any listener is attached, so
        // value begins at 1. Because dotGroupWidth is still 0 here, the bar is only the 15 dp
        // offset wide.
        seekBar.setMax(100);
        seekBar.setProgress(25);
    }

    /**
     * Places five 9 dp dots by left margin inside dot_group: 12 dp, W/4, W/2−5 dp, 3W/4−10 dp and
     * W−20 dp. With W = 400 px at density 2, they start at 24, 100, 190, 280 and 360 px. It also
     * resets the bar to the 32 dp first-stop width whatever value holds; setValueWhenReady calls
     * applyValue right after to restore it.
     */
    private void layoutDots(Context context, int dotGroupWidth) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.findViewById(R.id.progress_view).getLayoutParams();
        layoutParams.width = DensityUtils.dpToPx(context, 32.0F);
        layoutParams.gravity = Gravity.LEFT;
        rootLayout.findViewById(R.id.progress_view).setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams1.setMargins(DensityUtils.dpToPx(context, 12.0F), 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot1).setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams2.setMargins(dotGroupWidth / 4, 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot2).setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams3.setMargins(dotGroupWidth / 2 - DensityUtils.dpToPx(context, 5.0F), 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot3).setLayoutParams(layoutParams3);

        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams4.setMargins(dotGroupWidth / 4 * 3 - DensityUtils.dpToPx(context, 10.0F), 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot4).setLayoutParams(layoutParams4);

        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9.0F), DensityUtils.dpToPx(context, 9.0F));
        layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams5.setMargins(dotGroupWidth - DensityUtils.dpToPx(context, 20.0F), 0, 0, 0);
        rootLayout.findViewById(R.id.view_dot5).setLayoutParams(layoutParams5);
    }


}

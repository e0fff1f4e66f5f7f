/*
 * Builds a step slider from a SeekBar, a row of dot views and a coloured progress bar whose width
 * follows the chosen step. In untimed mode there are six steps, 0 to 5, placed in fifths of
 * trackWidth; in timed mode there are ten steps, 0 to 9, placed in ninths. Whether the user drags
 * or setValue is called, the progress is snapped to the step's fixed progress, value is stored,
 * the dots up to it are restyled, the bar is tinted and resized, and the listener is told. setType
 * must run after construction to place the dots and pick the first step. trackWidth is display
 * width minus 35dp unless setWidth replaces it.
 */
package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Inflates R.layout.timespent_view once in init; the lookups and casts below need that layout to
 * hold dot_group, progress_view with a GradientDrawable background inside a FrameLayout, seekbar,
 * and view_dot1 to view_dot10.
 */
@SuppressLint("InflateParams")
public class TimeSpentTypeView  extends LinearLayout{
	 //类型
    public final static int TYPE_UNTIMED = 0;
    public final static int TYPE_TIMED = 1;
    
    //关联参数 
    private Context context;
    private FrameLayout contentLayout;
    private RelativeLayout dotGroup;
    private SeekBar seekBar;
    private View progressView;
    
    /**
     * trackWidth is the pixel length that step positions divide; value is the current step; type
     * starts at 0, so the view acts as untimed until setType runs.
     */
    private int trackWidth = 0,value,type;
    /**
     * Left margins of the ten timed-mode dots, filled by computeDotOffsets.
     */
    private int[] dotOffsets = new int[10];
    
    //高亮构成
    private int highlightIndex = -1, progressColor;
    /**
     * Set by setWidth so layoutDots keeps a given width rather than measuring the display.
     */
    private boolean widthOverridden = false;
    private OnTimeSpentTypeChangeListener listener;

    
    /**
     * 根据width来计算dot的位置
     */
    private void computeDotOffsets() {
        // Dots 1 to 7 sit at i ninths of trackWidth; the first is pushed in 5dp and the last two
        // are pulled back. With trackWidth 900 a ninth is 100, so dot 3 is at 300, dot 8 at 800
        // minus 5dp and dot 9 at 900 minus 13dp; integer division drops the remainder first, so
        // 905 also gives 100.
        for (int i = 0; i < 10; i++) {
            int offset;
            switch (i) {
                case 0:
                    offset = DensityUtils.dpToPx(context, 5);
                    break;
                case 8:
                    offset = trackWidth/9*i - DensityUtils.dpToPx(context,5);
                    break;
                case 9:
                    offset = trackWidth - DensityUtils.dpToPx(context,13);
                    break;
                default:
                    offset = trackWidth/9*i;
                    break;
            }
            dotOffsets[i] = offset;
        }
    }
    
    //计算进度条对应的小方块区域
    private int computeTimedWidth() {
    	int width = 0;
        // Sets the seek bar to the step's progress as a side effect and returns the bar width:
        // step 0 is 25dp, step 9 is the full track, and step v in between is v ninths plus 20dp,
        // 15dp or 10dp for steps 1, 2 to 7 and 8. With trackWidth 900 and value 3 this gives
        // progress 40 and width 300 plus 15dp.
        switch (value) {
            case 0: {
                seekBar.setProgress(0);
                width =DensityUtils.dpToPx(context, 25);
                break;
            }
            case 1:{
                // (value+1)*10 puts step 1 at 20 and steps 2 to 7 at 30 to 80, the top of each
                // step's band in the seek bar listener, so the nested callback maps it back to the
                // same step.
                seekBar.setProgress((value+1)*10);
                width = trackWidth/9 * value + DensityUtils.dpToPx(context, 20);
                break;
            }
            case 8:{
                seekBar.setProgress(90);
                width = trackWidth/9 * value + DensityUtils.dpToPx(context, 10);
                break;
            }
            case 9:{
                seekBar.setProgress(100);
                width = trackWidth;
                break;
            }
            default: {
                seekBar.setProgress((value+1)*10);
                width = trackWidth/9 * value +DensityUtils.dpToPx(context, 15);
            }
            
        }
        return width;
    }
    
    
    public void setWidth(int width) {
    	// Only stores the width; dot offsets and bar width use it the next time setType, setValue
    	// or the seek bar listener runs.
    	widthOverridden = true;
    	this.trackWidth = width;
    }
    
    
    public TimeSpentTypeView(Context context) {
        super(context);
        init(context);
    }

    public TimeSpentTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        
        this.context = context;
        // init runs only from the constructors, so widthOverridden is still false here and the
        // display width minus 35dp is always taken.
        if (!widthOverridden){
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            trackWidth = dm.widthPixels-DensityUtils.dpToPx(context, 35);
        }
        
        contentLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.timespent_view, null);
        addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        dotGroup = (RelativeLayout) contentLayout.findViewById(R.id.dot_group);
        progressView = contentLayout.findViewById(R.id.progress_view);
        seekBar = (SeekBar) contentLayout.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        // Each setProgress below that changes the progress calls this listener again with
		        // fromUser false; every snapped progress falls in its own step's band, so the
		        // nested call picks the same step and sets the same progress, which ends the
		        // chain.
		        seekBar.setMax(100);
		        int w = 0;
		        switch(type) {
		        case TYPE_UNTIMED: {
		        	// Untimed bands: 0-15 gives step 0, 16-35 step 1, 36-50 step 2, 51-65 step 3,
		        	// 66-80 step 4 and above 80 step 5; a drag to 57 snaps to 60, step 3, with a
		        	// bar three fifths of trackWidth long.
		        	if (progress >=0 && progress<=15) {
		        		seekBar.setProgress(0);
		        		w = DensityUtils.dpToPx(context, 25);
		        		value = 0;
		        	} else if (progress > 15 && progress <= 35) {
		        		seekBar.setProgress(20);
		        		w = trackWidth/5 + DensityUtils.dpToPx(context, 5);
		        		value = 1;
		        	} else if (progress > 35 && progress <= 50) {
		        		seekBar.setProgress(40);
		        		w = trackWidth/5 * 2;
		        		value = 2;
		        	} else if (progress > 50 && progress <= 65) {
		        		seekBar.setProgress(60);
		        		w = trackWidth/5 * 3;
		        		value = 3;
		        	} else if (progress > 65 && progress <= 80) {
		        		seekBar.setProgress(80);
		        		w = trackWidth/5 * 4;
		        		value = 4;
		        	} else if (progress > 80) {
		        		seekBar.setProgress(100);
		        		w = trackWidth;
		        		value = 5;
		        	} 
		        	break;
		        }
		        case TYPE_TIMED: {
		        	// Timed bands are tens: 0-10 gives step 0, 11-20 step 1, and so on up to above
		        	// 90 as step 9; computeTimedWidth then snaps the progress and supplies the
		        	// width.
		        	if (progress >= 0 && progress <= 10) {
		        		value = 0;
           			} else if (progress > 10 && progress <= 20) {
           				value = 1;
           			} else if (progress > 20 && progress <= 30) {
           				value = 2;
           			} else if (progress > 30 && progress <= 40) {
           				value = 3;
           			} else if (progress > 40 && progress <= 50) {
           				value = 4;
           			} else if (progress > 50 && progress <= 60) {
           				value = 5;
           			} else if (progress > 60 && progress <= 70) {
           				value = 6;
           			} else if (progress > 70 && progress <= 80) {
           				value = 7;
           			} else if (progress > 80 && progress <= 90) {
           				value = 8;
           			} else if (progress > 90) {
           				value = 9;
           			}
           			w = computeTimedWidth();
           			break;
		        }
		        
		        default: break;
		        }
		        // For any other type, value keeps its last step and w stays 0, so the bar is set
		        // to zero width.
		        updateDotBackgrounds(value);
		        if (listener != null) listener.onValueChanged(value);
		        GradientDrawable gd = (GradientDrawable) progressView.getBackground();
		        // With highlightIndex 3, steps 3 and up use progressColor and steps 0 to 2 use the
		        // fixed colour.
		        if (highlightIndex != -1 && highlightIndex <= value) {
	                gd.setColor(progressColor);
	            } else {
	            	gd.setColor(Color.parseColor("#77b6ff"));
	            }
		        setProgressViewWidth(w);
			}
        });
        seekBar.setMax(100);
        // Progress 25 runs the listener while type is still untimed, which snaps it to 20 and step
        // 1 before any listener can be set.
        seekBar.setProgress(25);
    }

    public interface OnTimeSpentTypeChangeListener {
        public void onValueChanged(int newValue);
    }
    
    public int getValue() {
        return value;
    }

    /**
     * Dots past pos get timespent_dot and the rest get the reached background, except that the
     * first dot in untimed mode gets icon_diary_untimed. For pos 2, dots 0 to 2 are reached and
     * dots 3 up get timespent_dot; hidden dots are updated as well.
     */
    private void updateDotBackgrounds(int pos) {
        for (int i = 0; i < dotGroup.getChildCount(); i++) {
        	int v = R.drawable.bg_timespent_dot_trans;
        	if (type == TYPE_UNTIMED && i == 0){
        		v = R.drawable.icon_diary_untimed;
        	}
            dotGroup.getChildAt(i).setBackgroundResource(i > pos ? R.drawable.timespent_dot : v);
        }
    }
    
    /**
     * 定位点，利用位置定位来排序
     * @param context
     * @param width 定位之前，需要设置以下width，宽度
     */
    private void layoutDots(Context context, int width) {
        switch(type) {
            case TYPE_TIMED: {
                // Measures the display only if no width was set and trackWidth is still 0; init
                // normally sets it, so this usually keeps the earlier width.
                if (trackWidth == 0 && !widthOverridden) {
                    DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
                    trackWidth = dm.widthPixels-DensityUtils.dpToPx(this.context, 35);
                }
                computeDotOffsets();
                // The timed bar starts 20dp wide; each dot is a 9dp square, centred vertically and
                // placed by its left margin from dotOffsets.
                setProgressViewWidth(DensityUtils.dpToPx(context, 20));
                for (int i = 0; i < dotGroup.getChildCount(); i++) {
                    dotGroup.getChildAt(i).setVisibility(View.VISIBLE);
                }
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[0], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot1).setLayoutParams(lp);
                // The first dot's background is reset because untimed mode gives it the untimed
                // icon.
                contentLayout.findViewById(R.id.view_dot1).setBackgroundResource(R.drawable.timespent_dot);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[1], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot2).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[2], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot3).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[3], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot4).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[4], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot5).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[5], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot6).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[6], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot7).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[7], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot8).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[8], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot9).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(dotOffsets[9], 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot10).setLayoutParams(lp);

                break;
            }
            case TYPE_UNTIMED: {
                setProgressViewWidth(DensityUtils.dpToPx(context, 25));
                // Untimed mode uses only the first six dots; the rest are hidden and keep their
                // old layout params.
                for (int i = 0; i < dotGroup.getChildCount(); i++) {
                    if (i > 5) {
                        dotGroup.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        dotGroup.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                }
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                // Untimed dots sit at k fifths of width, moved left 10dp for the second dot and
                // 15dp for the rest, with the first fixed at 8dp. With width 1000 they are at 8dp,
                // 200 minus 10dp, then 400, 600, 800 and 1000, each minus 15dp.
                lp.setMargins(DensityUtils.dpToPx(context,8), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot1).setLayoutParams(lp);
                contentLayout.findViewById(R.id.view_dot1).setBackgroundResource(R.drawable.icon_diary_untimed);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(width/5 - DensityUtils.dpToPx(context,10), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot2).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(width/5*2 - DensityUtils.dpToPx(context,15), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot3).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(width/5*3 - DensityUtils.dpToPx(context,15), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot4).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(width/5*4 - DensityUtils.dpToPx(context,15), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot5).setLayoutParams(lp);
                
                lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 9), DensityUtils.dpToPx(context, 9));
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.setMargins(width-DensityUtils.dpToPx(context,15), 0, 0, 0);
                contentLayout.findViewById(R.id.view_dot6).setLayoutParams(lp);
            }
        }
    }
    
    /**
     * 在第index个，初始化设置高亮色和默认类型
     * @param type
     * @param highlightIndex
     */
    public void setType(int type, int highlightIndex) {
        
        this.type = type;
        this.highlightIndex = highlightIndex;
        layoutDots(context, this.trackWidth);
        // Passing the other type constant as the step selects step 1 for untimed and step 0 for
        // timed.
        applyValue(context, type == TYPE_UNTIMED ? TYPE_TIMED : TYPE_UNTIMED);
    }
    
    public void setOnTimeSpentTypeChangeListener(OnTimeSpentTypeChangeListener listener) {
        
        this.listener = listener;
    }
    
    public void setProgressColor(int color) {
        progressColor = color;
    }
    
    /**
     * 在某一段对应的progress，该现什么坐标value
     * @param context
     * @param value 某一段标题标识
     */
    private void applyValue(Context context, int value) {
        // value is stored before setProgress so any nested listener call starts from it; that call
        // also notifies, so a progress change can reach the listener twice with the same step.
        this.value = value;
        int w = 0;
        seekBar.setMax(100);
        switch(type) {
            case TYPE_UNTIMED: {
                // Untimed steps map to progress 0, 20, 40, 60, 80 and 100; a step outside 0 to 5
                // matches no case, so the progress is left alone and the bar width becomes 0.
                switch (value) {
                    case 0: seekBar.setProgress(0);w = DensityUtils.dpToPx(context, 25);break;
                    case 1:seekBar.setProgress(20);w = trackWidth/5 + DensityUtils.dpToPx(context, 5);break;
                    case 2:seekBar.setProgress(40);w = trackWidth/5 * 2;break;
                    case 3:seekBar.setProgress(60);w = trackWidth/5 * 3;break;
                    case 4:seekBar.setProgress(80);w = trackWidth/5 * 4;break;
                    case 5:{
                    	seekBar.setProgress(100);
                    	w = trackWidth;
                    }break;
                }
                break;
            }
            case TYPE_TIMED: {
                w = computeTimedWidth();                
                break;
            }
        }
        updateDotBackgrounds(value);
        GradientDrawable gd = (GradientDrawable) progressView.getBackground();
        if (highlightIndex != -1 && highlightIndex <= value) {
            gd.setColor(progressColor);
        } else {
        	gd.setColor(Color.parseColor("#77b6ff"));
        }
        if (listener !=null)listener.onValueChanged(value);
        if (contentLayout != null) {
        	setProgressViewWidth(w);
        }
    }
    
    private void setProgressViewWidth(int width) {
        // Reuses the bar's FrameLayout params and pins it left, so a new width grows or shrinks
        // the bar from its left edge.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        lp.width = width;
        lp.gravity = Gravity.LEFT;
        progressView.setLayoutParams(lp);
    }
    
    public void setValue(Context context, int value) {
    	// Returns without effect if init has not yet found the seek bar.
    	if (seekBar == null) {
    		return;
    	}
        applyValue(context, value);
    }
}

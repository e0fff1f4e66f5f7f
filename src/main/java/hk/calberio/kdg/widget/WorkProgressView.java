/*
 * Draws one column per JSON entry: stacked "self" bars rising from a baseline and "class" bars
 * hanging below a date strip. setData stores the array and reruns initView, which sets the sizes,
 * derives the view height and baseline from the largest counts, and builds a BarGroup per entry.
 * Each BarGroup's layoutBars fixes its bars' vertical positions. onDraw then centres the groups
 * horizontally, sets each bar's left and right edges, and draws the strip, the bars and a date
 * label. onMeasure forces the height to contentHeight.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws one group of bars per entry: "self" bars above the date strip, "class" bars below it.
 */
public class WorkProgressView extends View {
    ArrayList<BarGroup> groups;
    int groupSpacing = -1;
    int barHeight;
    int barWidth;
    int barGap;

    Paint selfPaint;
    Paint classPaint;
    Paint labelPaint;
    Paint gridPaint;

    Context context;

    int labelSpace;
    int contentHeight;
    int baseline;

    JSONArray data;
    /**
     * -1 means not yet computed. Each onDraw sets it from the current width and group count.
     */
    int startX = -1;

    class BarGroup {
        JSONObject data;
        Rect [] selfBars;
        Rect [] classBars;

        public BarGroup(JSONObject data) {
            this.data = data;
        }

        public void layoutBars() {
            // Bar counts come from optInt, so a missing key gives no bars, while a negative count
            // makes the array allocation throw.
            selfBars = new Rect[data.optInt("self")];
            classBars = new Rect[data.optInt("class")];
            for(int i = 0 ; i < selfBars.length ; i ++) {
                selfBars[i] = new Rect();
                // Self bars stack upward with a gap under each. With barHeight 5, barGap 3 and
                // baseline 24, bar 0 spans 16 to 21, bar 1 spans 8 to 13 and bar 2 spans 0 to 5.
                selfBars[i].top = baseline - (barHeight + barGap) * (1 + i);
                selfBars[i].left = 0;
                selfBars[i].bottom = selfBars[i].top + barHeight;
                selfBars[i].right = barWidth;
            }
            for(int i = 0 ; i < classBars.length ; i ++) {
                classBars[i] = new Rect();
                // Class bars start below the label space. With baseline 24 and labelSpace 18, bar
                // 0 spans 45 to 50 and bar 1 spans 53 to 58.
                classBars[i].top = baseline + labelSpace + barGap * (1 + i) + barHeight * i;
                classBars[i].left = 0;
                classBars[i].bottom = classBars[i].top + barHeight;
                classBars[i].right = barWidth;
            }

        }
    }

    public WorkProgressView(Context context) {
        super(context);
        initView(context);
    }

    public WorkProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    int seed = 100;

    private int randomInt(int min,int max){
        seed *= 2;
        Random random = new Random(seed);
        return random.nextInt(max)%(max-min+1) + min;
    }

    private Paint createPaint(int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(color);
        return p;
    }

    private void initView(Context context) {
        this.context = context;
        barWidth = DensityUtils.dpToPx(context, 26);
        barHeight = DensityUtils.dpToPx(context, 5);
        labelSpace = DensityUtils.dpToPx(this.context, 18);
        barGap = DensityUtils.dpToPx(context, 3);
        // A new list on each call, so setData replaces the previous groups rather than adding to
        // them.
        groups = new ArrayList<BarGroup>();
        groupSpacing = DensityUtils.dpToPx(this.context, 18);
        selfPaint = createPaint(Color.WHITE);
        classPaint = createPaint(Color.argb(255, 244, 233, 175));
        gridPaint = createPaint(Color.argb(50, 0, 0, 0));
        labelPaint = createPaint(Color.WHITE);
        labelPaint.setTextSize(DensityUtils.dpToPx(this.context, 9));

        // maxLeft and maxRight end up as the largest self and class counts across all entries.
        int maxLeft = 0, maxRight = 0;
        if(data !=null && data.length() > 0) {
            for(int i = 0 ; i < data.length(); i ++) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("date", 3+i);
                    jo.put("my", data.optJSONObject(i).optInt("self"));
                    jo.put("average", data.optJSONObject(i).optInt("class"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(jo.optInt("my")>maxLeft) maxLeft = jo.optInt("my");
                if(jo.optInt("average")>maxRight) maxRight = jo.optInt("average");
            }
        }
        // With maxLeft 3, maxRight 2, barHeight 5 and barGap 3, the height is 18 + 8 × 5 = 58 and
        // the baseline is 24. The last class bar then ends exactly at 58.
        contentHeight = labelSpace+ (barHeight + barGap)*(maxLeft+maxRight);
        baseline = (barHeight + barGap)*maxLeft;

        if(data !=null && data.length() > 0) {
            for(int i = 0 ; i < data.length() ; i ++) {
                groups.add(new BarGroup(data.optJSONObject(i)));
                groups.get(i).layoutBars();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centres the row: width 400, 5 groups, barWidth 26 and spacing 18 give (400 − (130 + 72))
        // / 2 = 99.
        startX = (getWidth()-(groups.size()*barWidth+(groups.size()-1)*groupSpacing))/2;
        int leftPadding=startX;

        // Grey strip across the full width, from 4 dp to 14 dp below the baseline, behind the date
        // labels.
        canvas.drawRect(0, baseline + DensityUtils.dpToPx(context, 4), getWidth(), baseline+DensityUtils.dpToPx(context, 14), gridPaint);

        for(int i = 0 ; i < groups.size() ; i ++) {
            for (Rect rect : groups.get(i).selfBars) {
                rect.left = leftPadding;
                rect.right = leftPadding + barWidth;
                canvas.drawRect(rect, selfPaint);
            }
            for(Rect rect : groups.get(i).classBars) {
                rect.left = leftPadding;
                rect.right = leftPadding + barWidth;
                canvas.drawRect(rect, classPaint);
            }

            String dateLabel="";
            try {
                // Takes characters 5–7 and 8–10, turning a yyyy-MM-dd shaped string into MM/dd. A
                // shorter string throws, and the label stays empty.
                dateLabel= groups.get(i).data.optString("date").substring(5,7)+"/"
                        +groups.get(i).data.optString("date").substring(8,10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Roughly centres the label under the bar, using half the text size as an estimate of
            // half the text width.
            canvas.drawText(dateLabel, leftPadding +barWidth/2-labelPaint.getTextSize()/2, baseline+DensityUtils.dpToPx(context, 13), labelPaint);
            leftPadding += groupSpacing +barWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always exactly contentHeight, whatever the parent allows; the width is
        // measured normally.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    public void setData(JSONArray data) {
        this.data = data;
        initView(context);
        // requestLayout is needed because new data can change contentHeight, and invalidate
        // redraws the bars.
        requestLayout();
        invalidate();
    }
}

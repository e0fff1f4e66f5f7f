package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb; a tap flips it. The track takes the
 * style colour when on and grey when off.
 */
public class BaseSwitchView extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean switchOn;
    private int styleColor = Color.parseColor("#00B3F5");

    public BaseSwitchView(Context context) {
        this(context, null);
    }

    public BaseSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchStatus(boolean on) {
        if (switchOn == on) return;
        switchOn = on;
        invalidate();
        onSwitchChanged(on);
    }

    public void setStytleColor(int color) {
        styleColor = color;
        invalidate();
    }

    /**
     * Called after the state changed, by a tap or by setSwitchStatus.
     */
    protected void onSwitchChanged(boolean on) {
    }

    @Override
    public void onClick(View v) {
        if (isEnabled()) setSwitchStatus(!switchOn);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(switchOn ? styleColor : Color.parseColor("#DDDDDD"));
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(switchOn ? w - r : r, r, r * 0.85f, paint);
    }
}

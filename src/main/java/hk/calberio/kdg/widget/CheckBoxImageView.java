/*
 * Image view that toggles between two drawables on each click and reports the new state to an
 * optional listener. Attributes give the unchecked image, the checked image and the starting
 * state. init applies them and registers the view as its own click handler.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import hk.calberio.kdg.R;

public class CheckBoxImageView extends ImageView implements View.OnClickListener{
	
	boolean checked;
	int checkedResId,uncheckedResId;
	OnCheckedChangeListener listener;
 
    /**
     * This constructor skips init, so no images are loaded, both resource ids stay 0 and no click
     * handler is registered.
     */
    public CheckBoxImageView(Context context) {
        super(context);
    }
 
    public CheckBoxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, -1);
    }
 
    public CheckBoxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
 
    private void init(AttributeSet attrs, int defStyle) {
    	 // Load attributes
        final TypedArray a;
        // defStyle -1 is the marker the two-argument constructor passes to mean no default style
        // attribute.
        if(defStyle!=-1)a=getContext().obtainStyledAttributes( attrs, R.styleable.CheckBoxImageView, defStyle, 0);
        else a=getContext().obtainStyledAttributes( attrs, R.styleable.CheckBoxImageView);
        // attribute indices: 0 normal image, 1 selected image, 2 checked
        uncheckedResId=a.getResourceId(0, 0);
        checkedResId=a.getResourceId(1, 0);
        checked=a.getBoolean(2, false);
        a.recycle();
        setImageResource(checked?checkedResId:uncheckedResId);
        setOnClickListener(this);
    }
    
    public boolean isChecked(){
    	return this.checked;
    }


	@Override
	public void onClick(View v) {
		// A click flips the state first, so both the image and the listener see the new value.
		checked=!checked;
		setImageResource(checked?checkedResId:uncheckedResId);
		// Notified only when a listener has been set.
		if(listener!=null)listener.onCheckedChanged(this, checked);
	}
	
	/**
	 * Changes the state and image without calling the listener, unlike a click.
	 */
	public void setChecked(boolean checked){
		this.checked=checked;
		setImageResource(checked?checkedResId:uncheckedResId);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
		this.listener=listener;
	}
	
	public interface OnCheckedChangeListener{
		public void onCheckedChanged(View v, boolean checked);
	}
}

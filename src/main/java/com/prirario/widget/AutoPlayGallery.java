/*
 * Advances a Gallery one item at a time on a timer and wraps back to the first item after the
 * last. start() lazily creates a Handler and posts a repeating Runnable on it. stop() clears every
 * pending callback, and detaching from the window calls stop().
 */
package com.prirario.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Gallery;

public class AutoPlayGallery extends Gallery {
	/**
	 * Milliseconds between advances; setDelay changes it for the next repost.
	 */
	int delay = 5000;
	Handler handler;
	boolean playing;
	int position;

	public AutoPlayGallery(Context context) {
		super(context);
		init();
	}


	public AutoPlayGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
	}
	
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			if (playing) {
				int count = getAdapter().getCount();
				position = getSelectedItemPosition();
				position ++;
				// The next index wraps: with 4 items, selected index 3 becomes 4, which equals
				// count, so it resets to 0.
				if (position == count)position = 0;
				// Wrapping back jumps with setSelection, while each forward step goes through the
				// right D-pad key so the Gallery animates the move.
				if (position == 0) {
					setSelection(position);
				} else {
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
				
				handler.postDelayed(this, delay);
			}else{
				// When not playing, the task still reposts itself, so it keeps polling at the same
				// delay until stop() removes it.
				handler.postDelayed(this, delay);
				
			}
		}
	};

	public void stop(){
		if (handler!=null) {
			handler.removeCallbacks(playRunnable);
			handler.removeCallbacksAndMessages(null);
		}
	}
	public void start(){
		if (getAdapter().getCount()<2) {
			//如果只有一个，幻灯片就不运行了
            playing = false;
        }else {
            playing = true;
        	if (handler==null) {
        		handler = new Handler();
			}
        	handler.removeCallbacks(playRunnable);
			handler.postDelayed(playRunnable, delay);
		}
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
}

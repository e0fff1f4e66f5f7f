/*
 * A horizontal bar of tab views supplied by a TabAdapter, with the selected index kept in mCurPos.
 * buildTabs asks the adapter for every view once and wires up click and focus listeners. Later
 * selection changes do not replace those views; they hand the existing child back to getView or
 * getSelectedView so the adapter can restyle it. Touches on the bar itself are consumed, and D-pad
 * focus can also select a tab depending on the last key passed to setKeyCode.
 */
package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.prirario.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class TabBarView extends LinearLayout {

	public interface OnItemSelectedListener{
		public void onItemSelected(int position); 
	}
	public interface OnItemClickListener{
		public void onItemClick(int position);
	}
    private OnItemSelectedListener regionListener;
    private OnItemClickListener mItemClickListener;
    
	/**
	 * Marks "nothing selected". It must stay above every real tab index, because positions are
	 * child indexes.
	 */
	private final int noSelection = 1000;

	private int mCurPos = noSelection;	
	private List<View> mItems = new ArrayList<View>();
	private TabAdapter mAdapter;
	/**
	 * True until buildTabs has added the children; rebuild sets it again so that the tabs are
	 * added once per build.
	 */
	private boolean mTabsChanged = true;
	private Context mContext;
	private int mKeycode = 0;
	private boolean mFocusLineAble = true;
	private boolean isGetFocus = true;
	private boolean isWeight = false;
	private View.OnClickListener mLastOnClickListener;
	boolean isSelectable = true ;
	/**
	 * The index of the tab that gets an 80 dp, bottom-aligned height. The default lies beyond any
	 * ordinary tab count.
	 */
	int specialPosition = 99999;

	public TabBarView(Context context) {
		super(context);
		mContext = context;
	}
	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	// 重新创建布局
	public void rebuild(){
		// 移除所有
		removeAllViews();
		
		// The selection is reset because the newly built children carry no selected styling.
		mTabsChanged = true;
		mCurPos = noSelection;
		
		buildTabs();
	}

	public int getCurrentPosition(){
		return mCurPos;
	}
	
	public void clearPosition(){
		mCurPos = noSelection;
	}
	
	public void setmLastOnClickListener(View.OnClickListener listener){
		this.mLastOnClickListener = listener;
	}
	
	/**
	 * reselectPosition()
	 * @param position
	 * 
	 * 让position位置重新选中并通知(即使该位置当前已被选中)
	 * 
	 * */
	public void reselectPosition(int position){
		// Clearing mCurPos first makes setSelection treat the position as new, so it restyles the
		// tab and notifies again.
		if(mCurPos==position){
			mCurPos = noSelection;
		}
		setSelection(position,true);		
	}
	
	/**
	 * reselectPositionNotify()
	 * @param position
	 * 
	 * 让position位置重新选中(即使该位置当前已被选中),notify决定是否通知
	 * 
	 * */
	public void reselectPositionNotify(int position,boolean notify){
		if(mCurPos==position){
			mCurPos = noSelection;
		}
		setSelection(position,notify);
		
	}
	
	/**
	 * deselectCurrent()
	 * 
	 * 根据当前选中的位置去掉当前的选中状态
	 * 
	 * */
	public void deselectCurrent(){
		// Restyles the current tab as unselected through getView. With noSelection, getChildAt
		// returns null and the adapter receives null as the view.
		mAdapter.getView(mCurPos, getChildAt(mCurPos));
		mCurPos = noSelection;
	}
	
	/**
	 * buildTabs()
	 * 
	 * 创建layout
	 * 
	 * */
	public void buildTabs() {
		// setAdapter must run first. Each view's id is set to its index, so the click and focus
		// handlers read the position back from getId.
		if(mTabsChanged) {						
			final int numTabs = mAdapter.getCount();			
			setOrientation(LinearLayout.HORIZONTAL);			
			for(int i = 0; i < numTabs; i++) {
				LinearLayout.LayoutParams params;
				final View itemView = mAdapter.getView(i, null);
				// The special index gets weight 1 with an 80 dp height. Otherwise the tabs share
				// the width with weight 1, unless isWeight is true, in which case each tab wraps
				// its content.
				if(i==specialPosition) {
					params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtils.dipToPx(mContext,80), 1.0f);
					params.gravity = Gravity.BOTTOM;
				} else if(!isWeight){
					params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
				} else{
					params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				
				addView(itemView, params);
				itemView.setId(i);
				itemView.setOnClickListener(new TabClickListener());
				
				itemView.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						
						System.out.println("setOnFocusChangeListener==="+hasFocus+" "+view.getId());
						
						if(!isGetFocus)
							return;
						if(hasFocus){
							// After a D-pad UP, focus that lands on a tab other than the selected
							// one is sent back to the selected tab, so moving up enters the bar at
							// the current selection.
							if(mKeycode == KeyEvent.KEYCODE_DPAD_UP){
								if(view.getId()==getCurrentPosition() || getCurrentPosition()==noSelection)
									mAdapter.onItemFocusChange(view, true);								
								else{
									getChildAt(getCurrentPosition()).requestFocus();
									mAdapter.onItemFocusChange(view, false);
								}
							}else{
								if(mFocusLineAble)									
									setSelection(view.getId(),true);
								mAdapter.onItemFocusChange(view, true);
							}
						}else 
							mAdapter.onItemFocusChange(view, hasFocus);
					}
				});
				// When mLastOnClickListener is set before buildTabs, it replaces TabClickListener
				// on the last tab, so tapping that tab neither selects it nor calls
				// mItemClickListener.
				if(i==mAdapter.getCount()-1){
					if(mLastOnClickListener!=null){
						itemView.setOnClickListener(mLastOnClickListener);
					}
				}
			}
			mTabsChanged = false;
		}		
	}
	
	/**
	 * selectPosition
	 * @param position
	 * 
	 * 根据传进来的位置让position位置选中并通知
	 * 
	 * */
	public void selectPosition(int position){
		setSelection(position,true);
	}
	
	/**
	 * setSelection()
	 * @param position
	 * 
	 * 根据传进来的位置让position位置选中,position小于0时取消当前选中;notify为true时通知监听
	 * 
	 * */
	public void setSelection(int position,boolean notify){
		// A negative position clears the selection, and re-selecting the same position does
		// nothing and sends no notification. For example, a move from 1 to 3 calls
		// getSelectedView(3), then getView(1), then onItemSelected(3) if notify is true.
		if(position<0){
			if(mCurPos == noSelection) return;
			//取消被选中的view
			mAdapter.getView(mCurPos, getChildAt(mCurPos));
			mCurPos = noSelection;
		}else if(mCurPos != position){
		
			final View newView = getChildAt(position);
			if(newView!=null)
				newView.setId(position);
			mAdapter.getSelectedView(position, newView);
			
			int prevPos = mCurPos;				
			if ( prevPos != noSelection ){			
				final View prevView = getChildAt(prevPos);			
				mAdapter.getView(prevPos, prevView);			
			}
			
			mCurPos = position;
			
			if(regionListener!=null&&notify){
				regionListener.onItemSelected(position);
			}
		}
	}
	
	public void setAdapter(TabAdapter adapter) {
		mAdapter = adapter;		
		buildTabs();
	}
	
	public View getTabView(int pos) {
		return this.getChildAt(pos);
	}
	
	/**
	 * setGetFocusSelectable()
	 * @param bool
	 * 
	 * 用户设置获得焦点时是否让该位置选中
	 * 
	 * */  
	public void setGetFocusSelectable(boolean bool){
		mFocusLineAble = bool;
	}
	
	/**
	 * onTouchEvent()
	 * 
	 * 屏蔽掉点击事件
	 * 
	 * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes touches on the bar's own area. Tab children still receive their
		// clicks, because they handle the touch first.
		return true;
	}
	
	public void setSelectIcon(int pos){
		// Marks and restyles the tab without restyling the previously selected one and without
		// notifying.
		mCurPos = pos;
		mAdapter.getSelectedView(pos, getChildAt(pos));
	}
	
	public boolean hasFocusedTab() {
		// Only the first tab's focus is checked.
		if(getChildCount() > 0) {
			return getChildAt(0).hasFocus();
		}
		
		return false;
	}
	
	public void setSpecialPosition(int position){
		specialPosition = position;
	}
	
	public void setKeyCode(int keyCode,KeyEvent e){
		mKeycode = keyCode;
	}
	
	public interface TabAdapter {		
		View getView(int position, View convertView);	
		View getSelectedView(int position, View convertView);
		void onItemFocusChange(View view,boolean selected);
		int getCount();
		
	}
	
	public void setIsGetFouse(boolean isgetFouse){
		isGetFocus = isgetFouse;
	}
	
	public void setIsWeight(boolean isWeight){
		this.isWeight = isWeight;
	}

	public void setOnItemClickListener(OnItemClickListener mOnClickListener){
		this.mItemClickListener = mOnClickListener;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		regionListener=listener;
	}
	
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        	// The position is read from the id that buildTabs assigned.
        	int pos = view.getId();
			if(isSelectable)
				setSelection(pos,true);		
			if(mItemClickListener != null){
				mItemClickListener.onItemClick(pos);
			}
        }
    }
    public void setSelectAble(boolean isSelectable){
    	this.isSelectable = isSelectable;
    }
}

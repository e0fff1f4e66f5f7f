/*
 * Shows a list in a popup anchored below a view. The caller sets the adapter and dismiss listener
 * first, then showAsDropDown rebuilds the popup from the layout resource and shows it. A click
 * that reaches the layout's root closes the popup.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import hk.calberio.kdg.R;

/**
 * 选择用户弹出窗
 *
 */
public class PopListWindow
{

	private PopupWindow popupWindow;
	private BaseAdapter adapter;
	private OnDismissListener dismissListener;
	private ListView listView;
	private Context context;

	public PopListWindow(Context context)
	{
		this.context = context;
	}

	public void dismiss()
	{
		// Needs a prior initPopup or showAsDropDown, because popupWindow is only created there.
		this.popupWindow.dismiss();
	}

	public ListView getListView()
	{
		// Null until the first initPopup; each later call returns the list of the newest popup.
		return listView;
	}

	/**
	 * Builds a new popup on every call, using the adapter and dismiss listener stored at that
	 * moment. So setAdapter and setOnDismissListener must come first.
	 */
	public void initPopup()
	{
		LinearLayout ll = (LinearLayout) View.inflate(context, R.layout.function_user_list_bg, null);

		listView = (ListView) ll.findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		// A click that reaches the root layout closes the popup.
		ll.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}

		});

		listView.setAdapter(adapter);

		popupWindow = new PopupWindow(ll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup on older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow.setOnDismissListener(dismissListener);
	}

	/**
	 * @param adapter the adapter to set
	 */
	public void setAdapter(BaseAdapter adapter)
	{
		this.adapter = adapter;
	}

	public void setOnDismissListener(OnDismissListener d)
	{
		this.dismissListener = d;
	}

	public void showAsDropDown(View v)
	{
		initPopup();
		// The popup is rebuilt on each show, so adapter or listener changes made since the last
		// show take effect.
		popupWindow.showAsDropDown(v);
	}

}

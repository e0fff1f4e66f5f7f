/*
 * Shows cart entries from the inherited JSON array as list rows by building a new ShoppingCartCell
 * for each row and passing it that row's object and the shared listener.
 */
package hk.calberio.kdg.eshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.eshop.widget.ShoppingCartCell;
import hk.beldelix.widget.BaseAdapter;

public class ShoppingCartAdapter extends BaseAdapter {
	private ShoppingCartCell.ShoppingCartListener listener;
	
	public ShoppingCartAdapter(final Context A_Context){
		super(A_Context);
	}

	public void setListener(ShoppingCartCell.ShoppingCartListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		// Null data counts as zero rows rather than failing.
		return data == null ? 0 : data.length();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		view = new ShoppingCartCell(context, 0).getItemView();
		ShoppingCartCell cell = (ShoppingCartCell)view.getTag();
		cell.bindCart(data.optJSONObject(position));
		// Stays null until setListener is called, so call it before rows render.
		cell.setListener(listener);
		return view;
	
	}
}

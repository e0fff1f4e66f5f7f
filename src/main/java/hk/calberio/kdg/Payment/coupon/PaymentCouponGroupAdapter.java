/*
 * Adapter that renders each row through a PaymentCouponGroupAdapter2 holder, binding dataList at
 * the row's position.
 */
package hk.calberio.kdg.Payment.coupon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.beldelix.widget.BaseAdapter;

public class PaymentCouponGroupAdapter extends BaseAdapter{

	public PaymentCouponGroupAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row takes its view from a fresh holder; the cast below needs that view's tag to be
		// the holder, so recycled rows rebind through it.
		if (convertView == null){
			PaymentCouponGroupAdapter2 holder = new PaymentCouponGroupAdapter2(context, 0);
			convertView = holder.getItemView();
		}
		((PaymentCouponGroupAdapter2)convertView.getTag()).bindView(dataList, position);
		return convertView;
	}
	
}

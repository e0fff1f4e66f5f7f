/*
 * Binds each JSON book record in the inherited data array to a borrow-list row showing cover,
 * name, author, publisher, and either a borrow count or a book code. Each row also carries a
 * selection mark. Selection state lives in each item's isCheck flag, so it stays with the data
 * rather than with the recycled view. setShowBookCode switches the mode for every row, but it only
 * takes effect when getView next runs, so visible rows need a notifyDataSetChanged to pick it up.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BookBorrowListAdapter extends BaseAdapter {

	/**
	 * When true, every row hides the check mark and shows bookCode where the borrow count would
	 * be; it defaults to false.
	 */
	private boolean showBookCode = false;

	public BookBorrowListAdapter(Context context) {
		super(context);
	}

	public void setShowBookCode(boolean showBookCode) {
		this.showBookCode = showBookCode;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;
		// Reuses the recycled row when one is offered; the texts and check image below are
		// rewritten for the new position each time.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_lib_book_borrow_list, null);
		} else {
			view = convertView;
		}
		final JSONObject item = data.optJSONObject(position);

		view.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));


		final TextView nameTv = view.findViewById(R.id.name_tv);
		final TextView authorTv = view.findViewById(R.id.author_tv);
		final TextView publisherTv = view.findViewById(R.id.publish_tv);
		final ImageView coverImg = view.findViewById(R.id.cover_img);
		final ImageView checkImg = view.findViewById(R.id.check_img);

		final TextView borrowedTv = view.findViewById(R.id.borrowed_tv);
		// bookBorrowedNum is read as a string and formatted into lib_borrowed_num; a missing key
		// gives an empty string from optString.
		borrowedTv.setText(context.getString(R.string.lib_borrowed_num, item.optString("bookBorrowedNum")));

		nameTv.setText(item.optString("libraryBookName"));
		authorTv.setText(item.optString("author"));
		publisherTv.setText(item.optString("publisher"));

		// Glide crops the cover to fill and rounds it by 4 dp, shows a rounded placeholder while
		// loading and bg_books_null on failure, and DiskCacheStrategy.ALL caches both the fetched
		// and the transformed image.
		Glide.with(coverImg)
		.load(item.optString("libraryBookCoverUrl"))
		.centerCrop()
		.apply(new RequestOptions()
				.transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4))))
		.placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DEDEDE"), 4))
		.error(R.drawable.bg_books_null)
		.transition(DrawableTransitionOptions.withCrossFade())
		.diskCacheStrategy(DiskCacheStrategy.ALL)
		.into(coverImg);

		// An absent isCheck reads as false, so rows start unchecked.
		if (item.optBoolean("isCheck")){
			checkImg.setImageResource(R.drawable.ico_yuan_p);
		}else {
			checkImg.setImageResource(R.drawable.ico_yuan);
		}


		// in book code mode the selection mark is hidden and the code replaces the borrow count
		if (showBookCode){
			checkImg.setVisibility(View.GONE);
			borrowedTv.setText(item.optString("bookCode"));
		}else {
			checkImg.setVisibility(View.VISIBLE);
			borrowedTv.setVisibility(View.VISIBLE);
		}


		// The click writes the inverted flag back into the JSONObject taken from data, then
		// notifyDataSetChanged redraws the rows so the icon branch above shows the new state.
		checkImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					item.put("isCheck", !item.optBoolean("isCheck"));
					notifyDataSetChanged();
				}catch (JSONException e) { e.printStackTrace(); }

			}
		});

		return view;
	}


}

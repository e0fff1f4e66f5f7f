/*
 * Renders each section object as a block with an optional title and a grid of book covers,
 * creating a fresh inner adapter for every section row. The outer getView hides the title when it
 * is empty, pads the section's items array to an even length, and passes it to the inner adapter.
 * The inner getView draws a rank badge, cover, name and a coloured classification tag, and opens
 * BookDetailActivity on tap. The public flags hasBookWrapper and isLibraryBook are read by the
 * inner adapter at draw and click time: the first decides where the book fields are found, the
 * second which id is sent.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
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
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.library.BookDetailActivity;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookGridAdapter extends BaseAdapter {

	/**
	 * When true the item itself is used as the book; when false the book is read from the item's
	 * book key, and an item without that key gets only its rank badge.
	 */
	public boolean hasBookWrapper = false;
	/**
	 * When true the detail screen receives libraryBookId, because the second putExtra under the
	 * same key overwrites the id.
	 */
	public boolean isLibraryBook = false;

	public BookGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_rank, null);
		}
		final JSONObject jsonObject = data.optJSONObject(position);

		TextView titleTv = convertView.findViewById(R.id.title_tv);

		if (TextUtils.isEmpty(jsonObject.optString("title"))){
			titleTv.setVisibility(View.GONE);
		}else{
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(jsonObject.optString("title"));
		}

		NoScrollGridView gridView = convertView.findViewById(R.id.gridView);
		// The inner adapter is rebuilt on every outer getView call, so its data always belongs to
		// the section now bound to this row.
		BaseAdapter adapter = new BaseAdapter(context) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_grid, null);
				}

				View view = convertView;
				final JSONObject item = data.optJSONObject(position);

				// Padding cells return the inflated view at once, with no cover, text or click
				// listener bound.
				if (item.optBoolean("isNull")){
					return convertView;
				}

				final ImageView coverImg = view.findViewById(R.id.cover_img);
				final TextView tagTv = view.findViewById(R.id.tag_tv);
				final TextView flagTv = view.findViewById(R.id.flag_tv);
				final TextView nameTv = view.findViewById(R.id.name_tv);

				// the first ten entries show their rank
				if (position < 10) {
					flagTv.setVisibility(View.VISIBLE);
					// Ranks are one-based: position 0 shows 1 and position 9 shows 10.
					flagTv.setText("" + (position + 1));
				} else {
					flagTv.setVisibility(View.GONE);
				}

				try {

					// notTag overrides the rank rule and hides the badge even among the first ten.
					if (item.optBoolean("notTag")) {
						flagTv.setVisibility(View.GONE);
					}

					final JSONObject book = hasBookWrapper ? item : item.optJSONObject("book");
					if (book != null){

						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, BookDetailActivity.class);
								intent.putExtra("id", book.optString("id"));

								if (isLibraryBook){
									intent.putExtra("id", book.optString("libraryBookId"));
								}

								context.startActivity(intent);
							}
						});

						String coverUrl = book.optString("coverUrl");

						Glide.with(coverImg)
						.load(coverUrl)
						.centerCrop()
						.apply(new RequestOptions()
								.transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 8))))
						.placeholder(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#DEDEDE"), DensityUtils.dpToPx(context, 4)))
						.error(R.drawable.bg_books_null)
						.transition(DrawableTransitionOptions.withCrossFade())
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(coverImg);

						nameTv.setText(book.optString("name"));


						// The tag text and both colours come from parentClassification.
						// Color.parseColor throws IllegalArgumentException on an empty or
						// malformed string, and the surrounding catch logs it before the cell is
						// returned.
						final JSONObject classification = book.optJSONObject("parentClassification");
						if (classification != null) {
							tagTv.setVisibility(View.VISIBLE);
							final String name = classification.optString("name");
							String fontColor = classification.optString("fontColor");
							String backgroundColor = classification.optString("backgroundColor");

							tagTv.setText(name);

							tagTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(backgroundColor), 50));
							tagTv.setTextColor(Color.parseColor(fontColor));
						} else {
							// INVISIBLE, unlike GONE, keeps the tag's layout space.
							tagTv.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return convertView;
			}

		};
		gridView.setAdapter(adapter);


		// pad an odd item count with an empty cell so every grid row is full
		JSONArray array = jsonObject.optJSONArray("items");
		// Example: five items become six once a cell flagged isNull is appended. The array is
		// changed in place, so its length is even afterwards and later redraws of this row add no
		// further padding.
		if (array != null && array.length() % 2 != 0){
			try {
				JSONObject itemNo = new JSONObject();
				itemNo.put("isNull", true);
				array.put(itemNo);
			}catch(JSONException e) { e.printStackTrace(); }

		}

		// setData runs after padding so the inner adapter sees the final count.
		adapter.setData(array);

		return convertView;
	}

}

/*
 * Binds library records to rows whose date lines and status badge depend on listType, one of the
 * four TYPE_ constants, and on the record's status code for that type. Every row shows the book
 * name and cover and opens BookDetailActivity with libraryBookId on tap; only the first row shows
 * the title bar. Within each type, a nested switch picks which timestamps fill the two date lines,
 * and which label and colour the rounded status badge gets. For some borrow statuses an
 * overdue-day count replaces the badge. listType is a plain field that must be set before the list
 * draws, and changing it later needs a redraw.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.content.Intent;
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
import hk.calberio.kdg.library.BookDetailActivity;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class BookListAdapter extends BaseAdapter {

	/**
	 * Values for listType; each selects one branch of the switch in getView, and any other value
	 * matches no case, so the date and status views keep whatever the layout or recycled row held.
	 */
	public static final int TYPE_BORROW = 0;
	public static final int TYPE_RESERVE = 1;
	public static final int TYPE_RENEW = 2;
	public static final int TYPE_LOST = 3;

	public int listType;
	public int sortOrder;

	public BookListAdapter(Context context) {
		super(context);
	}


	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_lib_book_list, null);
		} else {
			view = convertView;
		}
		final JSONObject item = data.optJSONObject(position);

		// The listener is replaced on every bind, so a recycled row always opens the book for its
		// current position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, BookDetailActivity.class);
				intent.putExtra("id", item.optString("libraryBookId"));
				context.startActivity(intent);
			}
		});


		// Row 0 doubles as the list header; both branches set visibility, so a recycled former
		// first row loses the bar again.
		if (position == 0){
			view.findViewById(R.id.title_bar_layout).setVisibility(View.VISIBLE);
		}else {
			view.findViewById(R.id.title_bar_layout).setVisibility(View.GONE);
		}

		// Each bind builds a new stroked white background with 4 as the corner argument and 2 as
		// the stroke argument.
		view.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));


		final TextView nameTv = view.findViewById(R.id.name_tv);
		final ImageView coverImg = view.findViewById(R.id.cover_img);
		final TextView startTimeTv = view.findViewById(R.id.start_time_tv);
		final TextView endTimeTv = view.findViewById(R.id.end_time_tv);
		final TextView expireTv = view.findViewById(R.id.expire_tv);
		final TextView statusTv = view.findViewById(R.id.status_tv);

		nameTv.setText(item.optString("libraryBookName"));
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



		switch (listType){
			case TYPE_BORROW:
				startTimeTv.setVisibility(View.VISIBLE);
				endTimeTv.setVisibility(View.VISIBLE);

				// borrowStatus 1 and 3 share the due-date layout with an overdue count. optInt
				// reads an absent status as 0, which matches no case here.
				switch (item.optInt("borrowStatus")){
					case 1:
					case 3:
						startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
						endTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));

						// expireDay is turned into a string before being formatted into
						// lib_expired_for_day; a missing value shows 0.
						expireTv.setText(context.getString(R.string.lib_expired_for_day, (item.optInt("expireDay") + "")));
						expireTv.setVisibility(View.VISIBLE);
						statusTv.setVisibility(View.GONE);
						break;
					case 2://已还
						startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
						endTimeTv.setText(context.getString(R.string.lib_return_date) + item.optString("returnTime"));

						// Returned, lost-in-progress and lost statuses swap the overdue text for a
						// badge, so exactly one of expireTv and statusTv is visible in each
						// handled case.
						expireTv.setVisibility(View.GONE);
						statusTv.setVisibility(View.VISIBLE);

						statusTv.setText(context.getString(R.string.lib_returned));
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#7EB900"), 50));
						break;
					case 4://遗失中
						startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
						// There is no return time for a lost book, so the return-date line shows a
						// dash placeholder.
						endTimeTv.setText(context.getString(R.string.lib_return_date) + "- - - ");

						expireTv.setVisibility(View.GONE);
						statusTv.setVisibility(View.VISIBLE);

						statusTv.setText(context.getString(R.string.lib_lost_ing));
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#B55DCE"), 50));
						break;
					case 5://已遗失
						startTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowStartTime"));
						endTimeTv.setText(context.getString(R.string.lib_return_date) + "- - - ");

						expireTv.setVisibility(View.GONE);
						statusTv.setVisibility(View.VISIBLE);

						statusTv.setText(R.string.lib_losted);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#B55DCE"), 50));
						break;
				}

				break;

			// Reserve rows start with both date lines and the badge visible and no expiry text.
			// Statuses 1 and 2 then hide the second date line, since only a reserve date applies
			// to them.
			case TYPE_RESERVE:
				startTimeTv.setVisibility(View.VISIBLE);
				endTimeTv.setVisibility(View.VISIBLE);

				expireTv.setVisibility(View.GONE);
				statusTv.setVisibility(View.VISIBLE);

				switch (item.optInt("reserveStatus")){
					case 1:
						startTimeTv.setVisibility(View.VISIBLE);
						endTimeTv.setVisibility(View.GONE);

						startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
						statusTv.setText(R.string.lib_ready_ing);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#B55DCE"), 50));
						break;

					case 2://待取书的
						startTimeTv.setVisibility(View.VISIBLE);
						endTimeTv.setVisibility(View.GONE);

						startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
						statusTv.setText(R.string.lib_borrow_can);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1C84EC"), 50));
						break;

					case 3:
						startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
						// A reservation with status 3 shows the borrow time on the second line;
						// status 0 shows dashes there instead.
						endTimeTv.setText(context.getString(R.string.lib_borrow_date) + item.optString("borrowTime"));
						statusTv.setText(R.string.lib_borrowed);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#7EB900"), 50));
						break;
					case 0:
						startTimeTv.setText(context.getString(R.string.lib_reserve_date) + item.optString("reserveStartTime"));
						endTimeTv.setText(context.getString(R.string.lib_borrow_date) + "- - -");
						statusTv.setText(R.string.lib_canceled);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F38E26"), 50));
						break;
				}

				break;

			// Renew rows order their dates by status. For 3 and 2, the apply date comes first and
			// the approval date second. For 1 and 0, the borrow end date comes first and the apply
			// date moves to the second line.
			case TYPE_RENEW:
				startTimeTv.setVisibility(View.VISIBLE);
				endTimeTv.setVisibility(View.VISIBLE);

				expireTv.setVisibility(View.GONE);
				statusTv.setVisibility(View.VISIBLE);

				switch (item.optInt("renewStatus")){
					case 3://不通过
						startTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
						endTimeTv.setText(context.getString(R.string.lib_approval_date) + item.optString("approverTime"));
						statusTv.setText(R.string.lib_pass_no);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F36292"), 50));
						break;

					case 2://通过
						startTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
						endTimeTv.setText(context.getString(R.string.lib_approval_date) + item.optString("approverTime"));
						statusTv.setText(R.string.lib_pass_yes);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#7EB900"), 50));
						break;

					case 1://审批中
						startTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));
						endTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
						statusTv.setText(R.string.lib_approval_wait);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#B55DCE"), 50));
						break;

					case 0://取消了的
						startTimeTv.setText(context.getString(R.string.lib_endtime_date) + item.optString("borrowEndTime"));
						endTimeTv.setText(context.getString(R.string.lib_apply_date) + item.optString("createTime"));
						statusTv.setText(R.string.lib_canceled);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F38E26"), 50));
						break;
				}

				break;
			// Lost rows always show the report time and the reason. Only the badge depends on
			// lostStatus, with 2 and 3 sharing the processed label and colour.
			case TYPE_LOST:
				startTimeTv.setVisibility(View.VISIBLE);
				endTimeTv.setVisibility(View.VISIBLE);

				expireTv.setVisibility(View.GONE);
				statusTv.setVisibility(View.VISIBLE);

				startTimeTv.setText(context.getString(R.string.lib_lost_date) + item.optString("createTime"));
				endTimeTv.setText(context.getString(R.string.lib_reason) + item.optString("reason"));

				switch (item.optInt("lostStatus")){
					case 1://挂失中
						statusTv.setText(R.string.lib_lost_ing);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#B55DCE"), 50));

						break;
					case 2://已处理
					case 3://已处理
						statusTv.setText(R.string.lib_processed);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#7EB900"), 50));

						break;
					case 0: //已取消
						statusTv.setText(R.string.lib_canceled);
						statusTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F38E26"), 50));
						break;
				}
				break;
		}

		// The same view is returned whether it was inflated or recycled, so every visibility this
		// type relies on must be set above.
		return view;
	}

}

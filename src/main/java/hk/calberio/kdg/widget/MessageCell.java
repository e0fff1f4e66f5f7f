/*
 * Renders one message or agenda row from its JSON into a reusable list cell, and wires the row's
 * taps to detail screens, chat, meetings, payments and file viewers. addContentView must run
 * before bindData: it builds the card frame and sets cellView and the overlay with id cellViewId,
 * and bindData uses both. bindData first puts every optional section back to its default, because
 * the holder is reused for other rows. It then styles the card by the row's "level" and fills the
 * sections for its data_type. Last, it attaches the row, group and more-button click handlers. The
 * fields item and pushExt are replaced on every bind, and listeners that read those fields see the
 * row bound at click time.
 */
package hk.calberio.kdg.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.prirario.widget.GuideGallery;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.AddFragActivity;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.agenda.HomeWorkActivity;
import hk.calberio.kdg.attendance.AttendanceActivity;
import hk.calberio.kdg.attendance.StudentProfileActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.tim.IMUserListActivity;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask.ResponseListener;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ExpandableLayout;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context and itemView are not declared in this class, so they come from ViewHolder; every view
 * lookup below runs against itemView.
 */
public class MessageCell extends ViewHolder {
	String homeworkTime = "1";
	/**
	 * Arbitrary view id given to the rounded overlay in addContentView, so that bindData can find
	 * that overlay again with findViewById; it must not clash with another id inside the row.
	 */
	int cellViewId = 11111111;
    private Dialog dialog;
	/**
	 * Passed to BaseActivity.showLoadingDialog and removeDialog around the meeting requests, so
	 * that both calls refer to the same dialog.
	 */
	public static final int DIALOG_LOADING = 1000;
    public static final int DIALOG_LOADING_FINISH = 1002;
	public static final int DIALOG_PROGRESS = 1003;
	private ItemActionListener itemListener;
	int layoutRes;
	View cellView;
	private EditText inputField;
	/**
	 * The row's "item" object for the current bind; bindData swaps a missing one for an empty
	 * JSONObject, so after a bind it is never null.
	 */
	private JSONObject item;
	/**
	 * Read at click time by the payment button listener, so it always reflects the latest bind;
	 * bindData guarantees it is a non-null object afterwards.
	 */
	private JSONObject pushExt;
	Fragment parentFragment;
	Fragment hostFragment;
	/**
	 * Set from the row's isFromAgenda flag on each bind; it decides whether pushExt is read,
	 * whether type 2 rows show the group header, and whether layout_left taps navigate.
	 */
	boolean isFromAgenda;
	/**
	 * Indexed by MiscUtils.getWeekdayFromString when the date header is built, so that method's
	 * result must be a valid index into this resource array.
	 */
	String[] weekNames;
	ViewPager viewPager;
	JSONArray jsonArray;
	private String extraText;
	private String extraText2;
	private String extraText3;
	/**
	 * viewPager is handed to the gallery on each bind.
	 */
	public MessageCell(Context context,Fragment parentFragment,Fragment hostFragment, int layoutRes, ViewPager viewPager) {
		super(context, layoutRes);
		this.layoutRes=layoutRes;
		this.parentFragment=parentFragment;
		this.hostFragment=hostFragment;
		// Loaded once per holder, so the weekday labels follow the locale active when the holder
		// was created.
		weekNames = context.getResources().getStringArray(R.array.weeks2);
		this.viewPager=viewPager;
	}
	/**
	 * Picks a file-type icon by substring, not by suffix, so the order of checks decides ties:
	 * "a.docx" matches ".doc", and "scan.pdf.png" gets the image icon because ".png" is tested
	 * first. An empty name from optString falls through to the generic file icon.
	 */
	private int getFileIcon(String fn){
		// Lowercasing lets ".PDF" or ".Jpg" match the lowercase patterns below.
		fn=fn.toLowerCase();
		if(fn.contains(".png")){
			return R.drawable.file_type_image;
		}
		else if(fn.contains(".jpg")){
			return R.drawable.file_type_image;
		}
		else if(fn.contains(".doc")){
			return R.drawable.file_type_doc;
		}
		else if(fn.contains(".pdf")){
			return R.drawable.file_type_pdf;
		}
		else if(fn.contains(".ppt")){
			return R.drawable.file_type_ppt;
		}
		else if(fn.contains(".xls")){
			return R.drawable.file_type_xls;
		}else if(fn.contains(".mp3")){
			return R.drawable.file_type_mp3;
		}else if(fn.contains(".mp4")){
			return R.drawable.file_type_mp4;
		}else{
			return R.drawable.file_type_file;
		}
	}

	/**
	 * 格式化秒数
	 * @param duration 单位是s
	 * @return 返回值是 04:58 或者 01:04:58
	 */
	public static String formatDuration(int duration) {
		SimpleDateFormat sdf;
		// The pattern is chosen by length: 298 seconds gives "04:58", while 3898 seconds reaches
		// the 3600 threshold and gives "01:04:58".
		if(duration>=3600) {
			sdf=new SimpleDateFormat("HH:mm:ss");
		}else {
			sdf=new SimpleDateFormat("mm:ss");
		}
		// The seconds become milliseconds, so the value can be formatted as an instant after the
		// epoch and the fields read as elapsed hours, minutes and seconds.
		duration = duration*1000;
		// A zero-offset zone stops the device's zone from shifting the hour field; without it, a
		// UTC+8 device would show 298 seconds as hours plus 04:58.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String time = sdf.format(duration);
		return time;
	}

    /**
     * Runs the choice made in the bottom menu from showFileOpenMenu: id tells which menu item was
     * tapped. Any id other than the two handled ones starts nothing, but the dialog is dismissed
     * in every case.
     */
    private void openFileWith(String url,CommonBottomMenuDialog dialog,int id){
        Intent _Intent = new Intent();  
        _Intent.setAction(android.content.Intent.ACTION_VIEW);  
        switch(id){
        // First option: hands the raw URL to whatever app handles ACTION_VIEW for it.
        case R.id.dialog_item1:
            _Intent.setData(Uri.parse(url));
            context.startActivity(_Intent);
        	break;
		// Second option: views the file in a web page instead of a native app.
		case R.id.dialog_item2:
			// PDFs open inside the app's web view: the file URL is appended as the "file"
			// parameter of a hosted viewer page, and isFinish is set as an extra.
			if(url.contains(".pdf")){
		    	Intent openpdf=new Intent(context,BaseWebViewActivity.class);
	    		url="https://cos.schoolapp.example/pdfViewer/viewer.html?file="+url;
				openpdf.putExtra("url", url);
				openpdf.putExtra("isFinish", true);
		    	context.startActivity(openpdf);
			}else{
				 // Other document types open through an external embedded document viewer in the
				 // browser, with the file URL passed as its url parameter.
				 _Intent.setData(Uri.parse("http://docs.google.com/gview?embedded=true&url="+url));
				 context.startActivity(_Intent);
			}
			break;
        }
        // Dismissal comes after startActivity, so the menu stays on screen until the launch call
        // returns.
        dialog.dismissDialog();
    }
    /**
     * Rebuilds the attachment list: the container is cleared first so a reused cell never keeps
     * another row's files, then one 60dp row is added per object in the array.
     */
    private void addExtraFiles(LinearLayout parentView,JSONArray array){
    	parentView.removeAllViews();
    	for(int i=0;i<array.length();i++){
    		final JSONObject fileJson =array.optJSONObject(i);
    		// Entries that are not JSON objects are skipped rather than rendered blank.
    		if(fileJson==null){
    			continue;
    		}
    		View content= View.inflate(context, R.layout.listcell_msg_extra, null);
    		parentView.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DensityUtils.dpToPx(context, 60)));
    		// The icon comes from the "ext" field through getFileIcon, while taps use "url", so
    		// the two can disagree.
    		content.findViewById(R.id.extea_img).setBackgroundResource(getFileIcon(fileJson.optString("ext")));
    		((TextView)content.findViewById(R.id.tv_extea_name)).setText(fileJson.optString("name"));
    		((TextView)content.findViewById(R.id.tv_extea_size)).setText(fileJson.optString("size"));
    		
    		content.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				try{
    					Intent _Intent = new Intent();  
    					_Intent.setAction(android.content.Intent.ACTION_VIEW);  
    					String url=fileJson.optString("url");
    					// Because contains is used, ".docx" and ".xlsx" URLs also get the
    					// open-with menu; others, such as ".ppt" or images, go straight to
    					// ACTION_VIEW.
    					if(url.contains(".pdf")||url.contains(".xls")||url.contains(".doc")){
    						showFileOpenMenu(url);
    					}else{
    						_Intent.setData(Uri.parse(url));
    						context.startActivity(_Intent);
    					}
    				}catch (Exception e) {
    					// Any launch failure, such as no app handling the URI, ends here with an
    					// invalid-address toast instead of a crash.
    					ToastUtils.showToastMessage(context.getString(R.string.url_invalid_address));
    					e.printStackTrace();
    				}
    			}
    		});
    	}
    }
    /**
     * Shows link preview cards. For a null or empty array it returns before touching the
     * container, which bindData has already hidden, so no cards appear.
     */
    private void addLinkInfos(LinearLayout parentView,JSONArray array){
    	// The check happens before setVisibility, so the container only becomes visible when there
    	// is at least one entry.
    	if(array==null||array.length()<=0){
    		return;
    	}
    	// Cleared after being made visible so cards from an earlier bind are not kept.
    	parentView.setVisibility(View.VISIBLE);
    	parentView.removeAllViews();
    	for(int i=0;i<array.length();i++){
    		final JSONObject linkJson =array.optJSONObject(i);
    		if(linkJson==null){
    			continue;
    		}
    		View rootView = View.inflate(context, R.layout.item_diary_linkinfo, null);
    		rootView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
					try {
						// Taps open "vurl", while the card shows "url" as its text, so the shown
						// address and the opened one can differ.
						Uri uri = Uri.parse(linkJson.optString("vurl"));
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show();
					}
    			}
    		});
    		// img fills the large preview, and icon is loaded through displayByType into the small
    		// icon slot.
    		ImageLoaderHelper.displayDefault(linkJson.optString("img"),
					(ImageView) rootView.findViewById(R.id.linkImageView));

    		ImageLoaderHelper.displayByType(linkJson.optString("icon"),
					(ImageView) rootView.findViewById(R.id.view_link_icon), 1);
    		((TextView)rootView.findViewById(R.id.textLinkTitle)).setText(linkJson.optString("title"));
    		((TextView)rootView.findViewById(R.id.textLinkUrl)).setText(linkJson.optString("url"));

    		 // Each card is a fixed 200dp tall; three links add 600dp to the row.
    		 parentView.addView(rootView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DensityUtils.dpToPx(context, 200)));
    	}
    }
	/**
	 * Builds the card frame once per holder: the cell content inflated from genericRes, with the
	 * round_bg overlay stacked over it in a FrameLayout. cellView must be set here before
	 * bindData, which styles it by level.
	 */
	protected void addContentView(int genericRes) {
		FrameLayout layout = new FrameLayout(context);
		ImageView bg=new ImageView(context);
		bg.setBackgroundResource(R.drawable.round_bg);
		// With the type-1 layout the frame goes straight into itemView; other layouts get an extra
		// type-1 wrapper shifted down by 166dp.
		if(layoutRes==R.layout.listcell_msg_type1){
			// cellView is assigned inside the addView call; it is the field bindData later gives
			// its level background.
			layout.addView(cellView=View.inflate(context, genericRes, null));
			// The overlay gets cellViewId so bindData can hide it on the first row of non-type-1
			// layouts.
			bg.setId(cellViewId);
			layout.addView(bg,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup)itemView).addView(layout);
		}else{
			// A fresh type-1 layout serves as an outer wrapper for the frame in non-type-1
			// layouts.
			ViewGroup view=(ViewGroup) View.inflate(context, R.layout.listcell_msg_type1, null);
			
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The 166dp top margin lowers the whole wrapped card inside itemView.
			params.topMargin=DensityUtils.dpToPx(context, 166);
			view.setLayoutParams(params);
			// The content is added first and the overlay second, so the overlay draws on top of
			// the content.
			layout.addView(cellView=View.inflate(context, genericRes, null));
			bg.setId(cellViewId);
			layout.addView(bg,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			// The frame goes inside the wrapper, and the wrapper, not the frame, is added to
			// itemView.
			view.addView(layout);
			((ViewGroup)itemView).addView(view);
		}
		//避免覆盖item点击事件
		((ViewGroup)itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
	}

	public void setItemListener(ItemActionListener itemListener) {
		this.itemListener=itemListener;
	}
	JSONObject arrayData;
	
	/**
	 * The json argument is not read; every call shows the same not-supported toast.
	 */
	private void showNotSupported(JSONObject json) {
		ToastUtils.showToastMessage(context.getString(R.string.not_support_funciton));
	}
	JSONObject defaultJson;
	/**
	 * 显示数据
	 */
	public void bindData(final JSONObject json,JSONObject json2, final int position,boolean finish,boolean isFisrt) {
		// A missing isFromAgenda flag reads as false.
		isFromAgenda=json.optBoolean("isFromAgenda");
		item=json.optJSONObject("item");
		// Cleared so a value from the row previously shown in this holder never carries over.
		pushExt=null;
		if(isFromAgenda&&json2!=null){
			pushExt=json2.optJSONObject("push_ext");
		}
		// Defaulting to empty objects means later optX calls return empty values rather than
		// throwing.
		if(item==null){
			item=new JSONObject();
		}
		if(pushExt==null){
			pushExt=new JSONObject();
		}
		TextView image_date = (TextView) itemView.findViewById(R.id.text_date);
		// The header is only updated when the row has a time and isFisrt is true; otherwise
		// layout_date keeps its current visibility.
		if(json.has("time")&&isFisrt) {
			// Compares the date token, the text before the first space, with json2's; rows "D1
			// 10:00" and "D1 08:30" share "D1", so the header is hidden for the second.
			if(position>0 && json2!=null){
				String date = json.optString("time").split(" ")[0];
				if(json2.has("time")){
					// The comparison ignores case, and the clock part after the space plays no
					// part in it.
					if (date.equalsIgnoreCase(json2.optString("time").split(" ")[0])) {
						itemView.findViewById(R.id.layout_date).setVisibility(View.GONE);
					} else {
						itemView.findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
						image_date.setText(date + " " + weekNames[MiscUtils.getWeekdayFromString(date)]);
					}
				}
			}else{
				// First row, or no json2 to compare with: the header is always shown with the date
				// and its weekday name.
				String date = json.optString("time").split(" ")[0];
				itemView.findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
				image_date.setText(date + " " + weekNames[MiscUtils.getWeekdayFromString(date)]);
			}
		}
		// The first row of a non-type-1 layout hides the round overlay; INVISIBLE rather than GONE
		// keeps its space in the frame.
		if (layoutRes != R.layout.listcell_msg_type1 && position == 0) {
			itemView.findViewById(cellViewId).setVisibility(View.INVISIBLE);
		} else {
			itemView.findViewById(cellViewId).setVisibility(View.VISIBLE);
		}
		// From here to the type switch, every optional section is reset to its default, so that a
		// recycled cell shows nothing left over from the row it displayed before.
		final ImageView logo=(ImageView) itemView.findViewById(R.id.image_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		TextView title=(TextView) itemView.findViewById(R.id.text_title);
		title.setText("");
		TextView isNoticeChargeView = (TextView) itemView.findViewById(R.id.text_is_notice_charge);
		isNoticeChargeView.setVisibility(View.GONE);
		View bottomView = itemView.findViewById(R.id.layout_bottom);
		bottomView.setVisibility(View.VISIBLE);
		// -1 is the ARGB int 0xFFFFFFFF, opaque white; the -16777216 used for the text colour
		// below is 0xFF000000, opaque black.
		bottomView.setBackgroundColor(-1);
		itemView.findViewById(R.id.view_homeWork).setVisibility(View.GONE);
		View layout_left = itemView.findViewById(R.id.layout_left);
		layout_left.setVisibility(View.GONE);
		View groupItemView = layout_left.findViewById(R.id.group_msg_view);
		groupItemView.setVisibility(View.GONE);
		TextView groupName = (TextView) groupItemView.findViewById(R.id.text_group_name);
		groupName.setPadding(0, 0, 0, 0);
		groupName.setText("");
		TextView groupTime = (TextView) groupItemView.findViewById(R.id.text_group_time);
		groupTime.setText("");
		groupTime.setPadding(0, 0,0,0);
		View homeworkProgress = itemView.findViewById(R.id.view_homework_progress);
		homeworkProgress.setVisibility(View.GONE);
		LinearLayout linkinfo=(LinearLayout) itemView.findViewById(R.id.view_linkinfo);
		linkinfo.setVisibility(View.GONE);
		LinearLayout extra=(LinearLayout) itemView.findViewById(R.id.layout_extra);
		extra.setVisibility(View.GONE);
		// A missing data_type reads as 0, which matches no case below, so such a row shows only
		// the reset defaults and its level styling.
		final int type=json.optInt("data_type");

		final GuideGallery gallery = (GuideGallery) itemView.findViewById(R.id.guideGallery);
		gallery.setPager(viewPager);
		ImageView guideimage=(ImageView) itemView.findViewById(R.id.image_guide);
		View bottomLine = itemView.findViewById(R.id.bottom_line);
		bottomLine.setVisibility(View.VISIBLE);

		// INVISIBLE keeps the button's space in the layout; later cases make it VISIBLE or GONE.
		View moreButton = itemView.findViewById(R.id.btn_add_diary);
		moreButton.setVisibility(View.INVISIBLE);
		
		// imgs is a comma-separated URL string; an absent or empty value hides both the gallery
		// and the single guide image.
		if(!item.has("imgs")||TextUtils.isEmpty(item.optString("imgs"))){
			gallery.setVisibility(View.GONE);
			guideimage.setVisibility(View.GONE);
		}else{
			// Type 3 shows only its first image in guideimage, with no bottom line; every other
			// type gets the swipeable gallery.
			if(type==3){
				bottomLine.setVisibility(View.GONE);
			}
			// Split once and captured by the adapter and the click listener below, so both index
			// the same array; "a.jpg,b.jpg" gives two pages.
			final String[] imgs=item.optString("imgs").split(",");
			if(type!=3){
				gallery.setVisibility(View.VISIBLE);
				guideimage.setVisibility(View.GONE);
				guideimage.setImageBitmap(null);
				gallery.setIndicatorStyle(R.drawable.bg_point_p
						, R.drawable.bg_point_n
						, DensityUtils.dpToPx(context, 6),
						DensityUtils.dpToPx(context, 6),
						DensityUtils.dpToPx(context, 6));
				FrameLayout.LayoutParams params =
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER | Gravity.BOTTOM);
				params.bottomMargin = DensityUtils.dpToPx(context, 65);
				gallery.setGuideLayoutParams(params);
				gallery.setSpacing(DensityUtils.dpToPx(context, 0));
				if(imgs.length>1){
					gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							DensityUtils.dpToPx(context, 288)));
				}else{
					gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							DensityUtils.dpToPx(context, 288)));
				}
				// The adapter serves one page per URL. getItem and getItemId are not used for
				// identity here, so they return null and 0.
				gallery.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return imgs.length;
					}

					@Override
					public Object getItem(int arg0) {
						return null;
					}

					@Override
					public long getItemId(int arg0) {
						return 0;
					}

					@Override
					public View getView(final int imagePosition, View paramView, ViewGroup paramViewGroup) {
						// A new page view is inflated for each call and filled from the URL at
						// this position.
						String imgUrl = imgs[imagePosition];
						// Gallery.LayoutParams are set explicitly because the page is inflated
						// with no parent, so the layout file gives it no size inside the gallery.
						View view = LayoutInflater.from(context).inflate(R.layout.item_message_viewpage, null);
						view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

						LinearLayout tagLayout = view.findViewById(R.id.tag_layout);
						ImageView typeImg = view.findViewById(R.id.type_img);
						TextView titleTV = view.findViewById(R.id.title_tv);
						ImageView imageView = view.findViewById(R.id.imageView);
						RelativeLayout maskLayout = view.findViewById(R.id.mask_layout);
						TextView timeTV = view.findViewById(R.id.time_tv);

						ImageLoaderHelper.displayDefault(imgUrl, imageView);


						// A URL containing "?fileId" marks a video entry: it gets the play icon,
						// the dark mask, the duration label and the tag row.
						if (imgUrl.contains("?fileId")) {
							timeTV.setVisibility(View.VISIBLE);
							typeImg.setImageResource(R.drawable.icon_msg_vod);
							maskLayout.setVisibility(View.VISIBLE);
							// The fileId is everything after the first '=': "cover.jpg?fileId=v9"
							// gives "v9".
							String fileId = imgUrl.substring(imgUrl.indexOf("=") + 1, imgUrl.length());
							JSONObject videoInfo = null;
							// video_info_json is a JSON string keyed by fileId. If it does not
							// parse, videoInfo stays null and the page keeps only the icon and
							// mask set above.
							try {
								videoInfo = new JSONObject(item.optString("video_info_json"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// If there is no entry for this fileId, the freshly inflated page
							// keeps its default time and title.
							if (videoInfo != null) {
							    if (!TextUtils.isEmpty(fileId)) {
                                    JSONObject json = videoInfo.optJSONObject(fileId);
                                    if (json != null) {
                                        // duration is in seconds and goes through formatDuration,
                                        // so 75 shows as "01:15".
                                        timeTV.setText(formatDuration(json.optInt("duration")));
                                        titleTV.setText(videoInfo.optJSONObject(fileId).optString("fileName"));
                                        JSONArray dataArray = new JSONArray();
                                        try {
                                            // Tags follow the locale, each list keeping one order:
                                            // phase, course, then every category, then every unit.
                                            // A Chinese locale reads the _zh keys and any other
                                            // locale the _en keys.
                                            if (TaskParams.isChineseLocale(context)) {
                                                if (!TextUtils.isEmpty(json.optString("phaseNames_zh"))) {
                                                    JSONObject itemJson = new JSONObject();
                                                    itemJson.put("name", json.optString("phaseNames_zh"));
                                                    dataArray.put(itemJson);
                                                }
                                                if (!TextUtils.isEmpty(json.optString("courseName_zh"))) {
                                                    JSONObject itemJson = new JSONObject();
                                                    itemJson.put("name", json.optString("courseName_zh"));
                                                    dataArray.put(itemJson);
                                                }
                                                // Category and unit values are JSON array strings,
                                                // one tag per element. If one fails to parse, the
                                                // catch below ends collection there, but the tags
                                                // gathered so far are still shown.
                                                if (!TextUtils.isEmpty(json.optString("categoryList_zh"))) {
                                                    JSONArray array = new JSONArray(json.optString("categoryList_zh"));
                                                    if (array.length() > 0) {
                                                        for (int index = 0; index < array.length(); index++) {
                                                            JSONObject itemJson = new JSONObject();
                                                            itemJson.put("name", array.optString(index));
                                                            dataArray.put(itemJson);
                                                        }
                                                    }
                                                }
                                                if (!TextUtils.isEmpty(json.optString("unitList_zh"))) {
                                                    JSONArray array = new JSONArray(json.optString("unitList_zh"));
                                                    if (array.length() > 0) {
                                                        for (int index = 0; index < array.length(); index++) {
                                                            JSONObject itemJson = new JSONObject();
                                                            itemJson.put("name", array.optString(index));
                                                            dataArray.put(itemJson);
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (!TextUtils.isEmpty(json.optString("phaseNames_en"))) {
                                                    JSONObject itemJson = new JSONObject();
                                                    itemJson.put("name", json.optString("phaseNames_en"));
                                                    dataArray.put(itemJson);
                                                }
                                                if (!TextUtils.isEmpty(json.optString("courseName_en"))) {
                                                    JSONObject itemJson = new JSONObject();
                                                    itemJson.put("name", json.optString("courseName_en"));
                                                    dataArray.put(itemJson);
                                                }
                                                if (!TextUtils.isEmpty(json.optString("categoryList_en"))) {
                                                    JSONArray array = new JSONArray(json.optString("categoryList_en"));
                                                    if (array.length() > 0) {
                                                        for (int index = 0; index < array.length(); index++) {
                                                            JSONObject itemJson = new JSONObject();
                                                            itemJson.put("name", array.optString(index));
                                                            dataArray.put(itemJson);
                                                        }
                                                    }
                                                }
                                                if (!TextUtils.isEmpty(json.optString("unitList_en"))) {
                                                    JSONArray array = new JSONArray(json.optString("unitList_en"));
                                                    if (array.length() > 0) {
                                                        for (int index = 0; index < array.length(); index++) {
                                                            JSONObject itemJson = new JSONObject();
                                                            itemJson.put("name", array.optString(index));
                                                            dataArray.put(itemJson);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The tag row is cleared before refilling, because the row
                                        // keeps no state between calls to getView.
                                        tagLayout.setVisibility(View.VISIBLE);
                                        tagLayout.removeAllViews();
                                        // Each tag is a 10dp grey label with a 1-width grey
                                        // stroke, a 5dp right margin between tags, and padding of
                                        // 5 by 1 dp.
                                        for (int index = 0; index < dataArray.length(); index++) {
                                            TextView textView = new TextView(context);
                                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                                            textView.setPadding(DensityUtils.dpToPx(context, 5),
                                                    DensityUtils.dpToPx(context, 1),
                                                    DensityUtils.dpToPx(context, 5),
                                                    DensityUtils.dpToPx(context, 1));
                                            textView.setBackground(ShapeDrawables.createStrokedDrawable(context, 2, 0,
                                                    Color.parseColor("#949494"), 1));
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.setMargins(0, 0, DensityUtils.dpToPx(context, 5),
                                                    0);
                                            textView.setLayoutParams(layoutParams);
                                            textView.setTextColor(Color.parseColor("#949494"));
                                            textView.setText(dataArray.optJSONObject(index).optString("name"));
                                            tagLayout.addView(textView);
                                        }
                                    }
                                }
							}
						} else {
							// Plain image page: no mask or tags, the picture icon, and the generic
							// class-photo title.
							timeTV.setVisibility(View.GONE);
							maskLayout.setVisibility(View.GONE);
							typeImg.setImageResource(R.drawable.icon_msg_picture);
							titleTV.setText(context.getString(R.string.class_photo));
							tagLayout.setVisibility(View.GONE);

						}

						return view;
					}
				});

				// Gallery taps split the same way as getView: video URLs open the player, and any
				// other URL opens the photo popup.
				gallery.getGallery().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
						// The fileId is cut out exactly as in getView, so the same key finds the
						// video entry.
						if (imgs[index].contains("?fileId")) {
							String imgUrl = imgs[index];
							String fileId = imgUrl.substring(imgUrl.indexOf("=") + 1, imgs[index].length());
							try {
								JSONObject videoInfo = new JSONObject(item.optString("video_info_json"));
								Intent intent = new Intent(context, SuperPlayerActivity.class);
								intent.putExtra("isBackOpenWindows", false);
								intent.putExtra("data", videoInfo.optString(fileId));
								context.startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
                            // The popup gets the whole imgs array and the tapped index, so paging
                            // inside it lines up with the gallery, video URLs included.
                            PhotoViewPopup picturePopup = new PhotoViewPopup(context, index);
                            picturePopup.setUrls(imgs);
                            picturePopup.show(view);
                        }
					}
				});
		  
			}else{
				// Type 3 rows show only imgs[0]; any further URLs are ignored.
				gallery.setVisibility(View.GONE);
				guideimage.setVisibility(View.VISIBLE);
				ImageLoaderHelper.displayDefault(imgs[0], guideimage);
			}
		}
		
		
		// The content block is reset to left-aligned black text on white before the type branches
		// restyle it.
		final ExpandableLayout content=(ExpandableLayout) itemView.findViewById(R.id.text_content);
		content.setTextGravity(Gravity.LEFT);
		content.setBackgroundColor(-1);
		// 0xFF000000, opaque black.
		content.setTextColor(-16777216);
		content.setVisibility(View.VISIBLE);

		RelativeLayout paylayout = itemView.findViewById(R.id.pay_relativeLayout);
		paylayout.setVisibility(View.GONE);
		RelativeLayout pay_bottomlayout = itemView.findViewById(R.id.pay_bottom_view);
		pay_bottomlayout.setVisibility(View.GONE);
        LinearLayout pay_content = itemView.findViewById(R.id.list_cell_container);
        pay_content.setBackgroundColor(-1);
		TextView sendUsername =(TextView)itemView.findViewById(R.id.text_link_school);
		sendUsername.setText("");
		View layout_calberio_msg = itemView.findViewById(R.id.layout_calberio_msg);
		layout_calberio_msg.setVisibility(View.GONE);
		
		View layoutCalendar=itemView.findViewById(R.id.layout_calendar);
		layoutCalendar.setVisibility(View.GONE);
		// level chooses the card colour and the bottom strip's fill, with only the bottom corners
		// rounded. Levels 1 to 5 are handled; any other value leaves both backgrounds as they
		// were.
		int chatType = json.optInt("level");
		switch (chatType){
			case 1:
				cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, DiaryCellFactory.PALE_PINK, 3));
				bottomView.setBackground(ShapeDrawables.createSolidDrawable(
						Color.WHITE,  ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
				content.setTextColor(Color.parseColor("#F46BA2"));
				break;
			case 2:
				cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, DiaryCellFactory.AMBER, 3));
				bottomView.setBackground(ShapeDrawables.createSolidDrawable(
						DiaryCellFactory.TRANSLUCENT_WHITE,  ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
				break;
			case 3:
				cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 3));
				bottomView.setBackground(ShapeDrawables.createSolidDrawable(
						DiaryCellFactory.TRANSLUCENT_WHITE,  ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
				break;
			case 4:
				cellView.setBackground(ShapeDrawables.createRoundedDrawable(context, DiaryCellFactory.TEAL_DARK, 3));
				bottomView.setBackground(ShapeDrawables.createSolidDrawable(
						DiaryCellFactory.PALE_TEAL,  ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
				break;
			case 5:
				cellView.setBackground(ShapeDrawables.createRoundedDrawable(context,  DiaryCellFactory.AMBER, 3));
				bottomView.setBackground(ShapeDrawables.createSolidDrawable(
						DiaryCellFactory.TRANSLUCENT_WHITE,  ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
				break;
		}

		// The sender comes from send_user, or from user when send_user is absent; it can still be
		// null, and every use below checks for that.
		final JSONObject send_user;
		if(item.has("send_user")){
			send_user=item.optJSONObject("send_user");
		}else{
			send_user=item.optJSONObject("user");
		}
		if(type==1){
			itemView.findViewById(R.id.bottom_notice_line).setVisibility(View.VISIBLE);
		}else{
			itemView.findViewById(R.id.bottom_notice_line).setVisibility(View.GONE);
		}
		itemView.findViewById(R.id.jitsi_layout).setVisibility(View.GONE);

		itemView.findViewById(R.id.im_reply_layout).setVisibility(View.GONE);
		switch (type) {
			// Notice row (data_type 1): content shows title and number, there is no logo, and the
			// title line reads "time   From sender". The sender is only added when send_user
			// exists and status is not "0".
			case 1:
				//通知
				content.setTitleAndText(item.optString("title"), item.optString("number"));
				logo.setVisibility(View.GONE);
				layout_left.setVisibility(View.VISIBLE);
				// important == 1 tints the content pale pink; any other value keeps white.
				if(item.optInt("important")==1){
					content.setBackgroundColor(DiaryCellFactory.PALE_PINK);
				}else{
					content.setBackgroundColor(-1);
				}
	    		// The time part comes from MiscUtils.formatTimeOfDay, and three spaces separate it
	    		// from the sender text.
	    		String timeAndSender = "";
	    		String notice_time = MiscUtils.formatTimeOfDay(json.optString("time"));
				timeAndSender = notice_time + "   ";
				if (send_user != null && !item.optString("status").equalsIgnoreCase("0")) {
					// The Chinese name is used in a Chinese locale or whenever name_en is empty;
					// an English locale with name_en "" still shows name_zh.
					if(TaskParams.isChineseLocale(context)||send_user.optString("name_en").equalsIgnoreCase("")) {
						timeAndSender += String.format(context.getString(R.string.from_send_user), send_user.optString("name_zh"));
					}else {
						timeAndSender += String.format(context.getString(R.string.from_send_user), send_user.optString("name_en"));
					}
				}
				//收费通知逻辑
				if (item.optInt("has_charge") == 1) {
					// Only a has_charge of 1 shows the charge tag, which the reset above hid.
					isNoticeChargeView.setVisibility(View.VISIBLE);
				}
				title.setText(timeAndSender);
				break;
			case 2:
			case 5:
				// Types 2 and 5 share this branch. The meeting section only appears when the item
				// has meeting_id and an exp_item object, which supplies the button label, title,
				// times and password.
				if(this.item.has("meeting_id")&&this.item.optJSONObject("exp_item")!=null){
					JSONObject meeting_model = this.item.optJSONObject("exp_item");
					itemView.findViewById(R.id.jitsi_layout).setVisibility(View.VISIBLE);
					LinearLayout jitsi_detail_btn_layout= (LinearLayout)itemView.findViewById(R.id.jitsi_detail_btn_layout);
					LinearLayout link_jitsi_layout= (LinearLayout)itemView.findViewById(R.id.link_jitsi_layout);
					if(item.optInt("important")==1){
						link_jitsi_layout.setBackgroundColor(DiaryCellFactory.PALE_PINK);
					}else{
						link_jitsi_layout.setBackgroundColor(Color.WHITE);
					}
					TextView link_jitsi= (TextView)itemView.findViewById(R.id.link_jitsi);
					link_jitsi.setText(meeting_model.optString("meeting_button_name"));
					link_jitsi.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1890ff"), 2));
					// The join listener keeps exp_item for the host check, but reads meeting_id
					// from the item field when tapped.
					link_jitsi.setOnClickListener(new MeetingJoinClickListener(meeting_model));

					LinearLayout jitsi_detail_layout = (LinearLayout)itemView.findViewById(R.id.jitsi_detail_layout);
					TextView jitsi_name_tv = (TextView)itemView.findViewById(R.id.jitsi_name_tv);
					TextView jitsi_start_date_tv = (TextView)itemView.findViewById(R.id.jitsi_start_date_tv);
					TextView jitsi_end_date_tv = (TextView)itemView.findViewById(R.id.jitsi_end_date_tv);
					TextView jitsi_pwd_tv = (TextView)itemView.findViewById(R.id.jitsi_password_tv);

					jitsi_name_tv.setText(context.getString(R.string.metting_name)+ "：" + meeting_model.optString("title"));
					jitsi_start_date_tv.setText(context.getString(R.string.metting_start_date)+"："+meeting_model.optString("start_time"));
					jitsi_end_date_tv.setText(context.getString(R.string.metting_end_date)+"：" +meeting_model.optString("end_time"));
					jitsi_pwd_tv.setText(context.getString(R.string.metting_password)+"：" +meeting_model.optString("pwd"));

					TextView jitsi_detail_btn = (TextView)itemView.findViewById(R.id.jitsi_detail_btn);
					// The open or closed state of the detail panel is stored in the item as
					// isJitsiDetailShow, so binding the same item again restores it.
					if(this.item.optBoolean("isJitsiDetailShow")){
						jitsi_detail_layout.setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_up);
					}else{
						jitsi_detail_layout.setVisibility(View.GONE);
						itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_down);
					}
					// Toggles the panel and writes the new state back into the item before
					// changing visibility, so a later bind shows the same state.
					itemView.findViewById(R.id.jitsi_detail_btn_layout).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The current visibility, not the stored flag, decides the direction
							// of the toggle.
							if(jitsi_detail_layout.getVisibility()==View.GONE){
								try {
									item.put("isJitsiDetailShow",true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								jitsi_detail_layout.setVisibility(View.VISIBLE);
								itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_up);
							}else{
								try {
									item.put("isJitsiDetailShow",false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								jitsi_detail_layout.setVisibility(View.GONE);
								itemView.findViewById(R.id.jitsi_arrow).setBackgroundResource(R.drawable.icon_meeting_detail_down);
							}
						}
					});
					// The help link opens the manual URL from AppConfig in whatever app handles
					// ACTION_VIEW.
					itemView.findViewById(R.id.jitsi_desc).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Uri uri = null;
							try {
								uri = Uri.parse(AppConfig.jitsiUserManualUrl);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show();
							}
							context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					});

				}else{
					itemView.findViewById(R.id.jitsi_layout).setVisibility(View.GONE);
				}
				// Reply section, shown only when hasReply is 1: the reply deadline, an unread
				// badge, and a tap that opens the user list or a one-to-one chat.
				if(this.item.optInt("hasReply")==1){
					itemView.findViewById(R.id.im_reply_layout).setVisibility(View.VISIBLE);
					TextView valid_date_tv = (TextView)itemView.findViewById(R.id.valid_date_tv);

					// replyEndDate is inserted into the localized template as plain text.
					String validText = String.format(context.getString(R.string.im_reply_before),
						this.item.optString("replyEndDate"));
					valid_date_tv.setText(validText);

					TextView unreadnum_tv = (TextView)itemView.findViewById(R.id.unreadnum_tv);
					// The badge shows only for a positive count, as the number followed by the
					// localized suffix, for example "3" plus the unread text.
					if(this.item.optInt("unReadMsgCount")>0){
						unreadnum_tv.setVisibility(View.VISIBLE);
						unreadnum_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1C84EC"), 20));
						unreadnum_tv.setText(this.item.optInt("unReadMsgCount") + context.getString(R.string.im_reply_unread));
					}else{
						unreadnum_tv.setVisibility(View.GONE);
					}

					// The conversation id is "c2c_" plus the environment prefix plus the sender
					// id, while the chat id passed when opening a chat below leaves out "c2c_".
					String conversationId = "c2c_" + TaskParams.getEnvironmentPrefix() + (send_user == null ? "" : send_user.optString("id"));
					final JSONObject senderJson = send_user;
					// The lookup runs only when there is a sender. It is asynchronous: isPinned
					// and hasPinned reach the sender JSON only if it returns before the tap, and
					// otherwise the bundle reads false for both.
					if (senderJson != null) V2TIMManager.getConversationManager().getConversation(conversationId,
					  new V2TIMValueCallback<V2TIMConversation>() {
						  @Override
						  public void onSuccess(V2TIMConversation conversation) {
							  // Pin state is recorded only for a conversation that already has a
							  // last message.
							  if (conversation.getLastMessage() != null) {
								  try {
									  senderJson.put("isPinned", conversation.isPinned());
									  senderJson.put("hasPinned", true);
								  } catch (JSONException e) {
									  e.printStackTrace();
								  }
							  }
						  }

						  @Override
						  public void onError(int code, String desc) {
							  Logger.log(desc);
						  }
					  });

					// Tap handling: if the sender is the current user, it lists the users who
					// replied; otherwise it opens a one-to-one chat, after checks for user type 2.
					itemView.findViewById(R.id.im_reply_layout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (senderJson == null) {
								return;
							}
							// Which id represents "me" depends on user type. Type 2 compares
							// against getUserId, every other type against getLoginUserId as a string.
							String myUserId = (TaskParams.getInstance(context).getUserType() == 2 ?
									TaskParams.getInstance(context).getUserId() :
									("" + TaskParams.getInstance(context).getLoginUserId()));
							String expectUserId = senderJson.optString("id");
							// A match means the current user sent the message, so the user list
							// opens with the message id, the deadline and the reply config.
							if (expectUserId.equals(myUserId)) {
								// 发送者是自己, 进入回复页面用户列表
								Intent intent = new Intent(context, IMUserListActivity.class);
								intent.putExtra("messageId", item.optString("id"));
								intent.putExtra("replyEndDate", item.optString("replyEndDate"));
								intent.putExtra("replyConfigJson", item.optJSONObject("replyConfigJson").toString());
								context.startActivity(intent);
							} else {
								// Only user type 2 goes through the IM switch and the first-use
								// tip; other types go straight to the chat.
								if (TaskParams.getInstance(context).getUserType() == 2) {
									// With IM turned off for the account, only an explanation
									// dialog appears and no chat opens.
									if (!TaskParams.getInstance(context).isImOn()) {
										showMsgDialog(context.getString(R.string.account_im_close), null, null);
										return;
									}
									// On the first IM use the flag is cleared and saved before the
									// tip dialog appears, so the tip shows once even if the user
									// cancels; the chat then opens only from the confirm callback.
									AppPrefsCache appPrefsCache = new AppPrefsCache();
									FirstUse firstUse = appPrefsCache.getFirstUse(context, TaskParams.getInstance(context).getLoginUserId());
									if (firstUse.firstIm) {
										firstUse.firstIm = false;
										new AppPrefsCache().saveFirstUse(context, firstUse);
										showMsgDialog(context.getString(R.string.account_share_tips), new MsgDialog.ConfirmCallback() {
											@Override
											public void onClick() {
												String chatName = TaskParams.isChineseLocale(context) || senderJson.optString("name_en").equalsIgnoreCase("") ? senderJson.optString("name_zh") : senderJson.optString("name_en");
												String chatId = TaskParams.getEnvironmentPrefix() + senderJson.optString("id");
												Bundle bundle = new Bundle();
												bundle.putInt("chatType", 1);
												bundle.putString("chatId", chatId);
												bundle.putString("chatName", chatName);
												bundle.putString("message_id", item.optString("id"));
												bundle.putInt("user_type", senderJson.optInt("type"));
												bundle.putString("user_img", senderJson.optString("head_img"));
												bundle.putString("mine_img", TaskParams.getInstance(context).getHeadImg());
												bundle.putString("mine_name", TaskParams.getInstance(context).getDisplayName());
												bundle.putString("user_type_name", context.getString(R.string.account_set_teacher));
												bundle.putInt("im_status", item.optInt("imStatus"));
												bundle.putString("replyEndDate", item.optString("replyEndDate"));
												bundle.putString("replyConfigJson", item.optJSONObject("replyConfigJson").toString());
												bundle.putInt("im_push", senderJson.optInt("im_push"));
												bundle.putBoolean("hasPinned", senderJson.optBoolean("hasPinned"));
												bundle.putBoolean("isPinned", senderJson.optBoolean("isPinned"));
												bundle.putBoolean("isClose", true);
												TUICore.startActivity("IMC2CChatActivity", bundle);
											}
										}, null);
										return;
									}
								}
								// Same bundle as in the confirm callback: chatType 1, the prefixed
								// sender id as chatId, and the sender's name picked with the same
								// locale rule as the title line.
								String chatName = TaskParams.isChineseLocale(context) || senderJson.optString("name_en").equalsIgnoreCase("") ? senderJson.optString("name_zh") : senderJson.optString("name_en");
								String chatId = TaskParams.getEnvironmentPrefix() + senderJson.optString("id");
								Bundle bundle = new Bundle();
								bundle.putInt("chatType", 1);
								bundle.putString("chatId", chatId);
								bundle.putString("chatName", chatName);
								bundle.putString("message_id", item.optString("id"));
								bundle.putInt("user_type", senderJson.optInt("type"));
								bundle.putString("user_img", senderJson.optString("head_img"));
								bundle.putString("mine_img", TaskParams.getInstance(context).getHeadImg());
								bundle.putString("mine_name", TaskParams.getInstance(context).getDisplayName());
								bundle.putString("user_type_name", context.getString(R.string.account_set_teacher));
								bundle.putInt("im_status", item.optInt("imStatus"));
								bundle.putString("replyEndDate", item.optString("replyEndDate"));
								bundle.putString("replyConfigJson", item.optJSONObject("replyConfigJson").toString());
								bundle.putInt("im_push", senderJson.optInt("im_push"));
								bundle.putBoolean("hasPinned", senderJson.optBoolean("hasPinned"));
								bundle.putBoolean("isPinned", senderJson.optBoolean("isPinned"));
								bundle.putBoolean("isClose", true);
								TUICore.startActivity("IMC2CChatActivity", bundle);
							}
						}
					});
				}else{
					itemView.findViewById(R.id.im_reply_layout).setVisibility(View.GONE);
				}
				// The more button is shown to every user type except 1; type 5 hides it again
				// below when there is a sender.
				if (TaskParams.getInstance(context).getUserType() != 1) {
					moreButton.setVisibility(View.VISIBLE);
				}
				content.setText(item.optString("content"));
				// The importance tint applies to type 2 here; type 5 gets its colour from level
				// further down.
				if (type == 2) {
					if(item.optInt("important")==1){
						content.setBackgroundColor(DiaryCellFactory.PALE_PINK);
					}else{
						content.setBackgroundColor(-1);
					}
				}
				// The group logo is loaded but stays hidden here; only the agenda type 2 branch
				// below makes it visible.
				JSONObject groups = item.optJSONObject("groups");
				if (groups != null) {
					logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
					logo.setVisibility(View.GONE);
					ImageLoaderHelper.displayByType(groups.optString("logo"), logo, 2);
					title.setText(groups.optString("name_zh") + context.getString(R.string.groups_info));
				}

				layout_left.setVisibility(View.VISIBLE);
				String sendUser = "";
				// For type 5 with a sender, the sender text is emptied and the logo and more
				// button are hidden, so the title shows only the time.
				if (send_user != null) {
					if(TaskParams.isChineseLocale(context)||send_user.optString("name_en").equalsIgnoreCase("")) {
						sendUser = String.format(context.getString(R.string.from_send_user), send_user.optString("name_zh"));
					}else {
						sendUser = String.format(context.getString(R.string.from_send_user), send_user.optString("name_en"));
					}
					if(type==5){
						moreButton.setVisibility(View.INVISIBLE);
						logo.setVisibility(View.GONE);
						sendUser="";
					}
				}

				// Type 5 uses a level-based tint: pink for level 1, light blue for any other
				// level.
				if(type==5){
					if(json.optInt("level")==1){
						content.setBackgroundColor(Color.parseColor("#FFE9F1"));
					}else{
						content.setBackgroundColor(Color.parseColor("#EBF7FE"));
					}
				}
				title.setText(MiscUtils.formatTimeOfDay(json.optString("time")) + "   " + sendUser);

				// The linked-school label appears only when is_relation is "1" and the user type
				// is 1.
				if(item.optString("is_relation").equalsIgnoreCase("1")&& TaskParams.getInstance(context).getUserType() == 1) {
					sendUsername.setVisibility(View.VISIBLE);
					sendUsername.setText(context.getString(R.string.link_school));
				}
				JSONArray array=item.optJSONArray("linkinfo");

				addLinkInfos(linkinfo,array);
				
				// Agenda rows of type 2 replace the title line with a group header: the logo, the
				// group name chosen by locale, and the time with the sender.
				if(isFromAgenda&&type==2){
					groupItemView.setVisibility(View.VISIBLE);
					logo.setVisibility(View.VISIBLE);
					title.setText("");
					layout_left.setVisibility(View.VISIBLE);
					groupName.setVisibility(View.VISIBLE);

					// An empty or missing name in the current locale falls back to the generic
					// groups label.
					if (groups != null) {
						if (TaskParams.isChineseLocale(context)) {
							groupName.setText(TextUtils.isEmpty(groups.optString("name_zh")) ? context.getString(R.string.groups_info) : groups.optString("name_zh"));
						} else {
							groupName.setText(TextUtils.isEmpty(groups.optString("name_en")) ? context.getString(R.string.groups_info) : groups.optString("name_en"));
						}
					} else {
						groupName.setText(context.getString(R.string.groups_info));
					}

					groupTime.setVisibility(View.VISIBLE);
					String groupNoticeTime = MiscUtils.formatTimeOfDay(json.optString("time"));
					groupTime.setText(groupNoticeTime + "   " + sendUser);
				}else{
					logo.setVisibility(View.GONE);
					groupName.setVisibility(View.GONE);
				}

				// The attachments block appears only when a files array exists; an empty array
				// shows the block with no rows.
				JSONArray files=item.optJSONArray("files");
				if(files!=null){
					extra.setVisibility(View.VISIBLE);
					addExtraFiles(extra, files);
				}
				break;
			// Homework row (data_type 3): a fixed handbook icon and a group header, with no
			// content text or more button.
			case 3:
				moreButton.setVisibility(View.GONE);
				logo.setVisibility(View.VISIBLE);
				logo.setImageResource(R.drawable.function_icon_handbook);
				groupItemView.setVisibility(View.VISIBLE);
				String group_name = "";
				// group_name stays "" unless groups is an object, so the header can show the
				// prefix alone.
				if (item.has("groups")) {
					JSONObject group = item.optJSONObject("groups");
					if (group != null) group_name = group.optString("name");
				}
				itemView.findViewById(R.id.text_content).setVisibility(View.GONE);
				layout_left.setVisibility(View.VISIBLE);
				groupName.setText(context.getString(R.string.item_title_3) + group_name);
				groupName.setVisibility(View.VISIBLE);
				groupTime.setText(MiscUtils.formatTimeOfDay(json.optString(("time"))));
				groupTime.setVisibility(View.VISIBLE);
				// A homework_num other than "0" shows the progress badge and indents the name and
				// time by 15dp to make room; "0" or a missing value shows neither.
				if (item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))) {
					groupName.setPadding(DensityUtils.dpToPx(context, 15), 0, 0, 0);
					groupTime.setPadding(DensityUtils.dpToPx(context, 15), 0, 0, 0);
					homeworkProgress.setVisibility(View.VISIBLE);
					TextView text_num = (TextView) homeworkProgress.findViewById(R.id.text_num);
					text_num.setText(item.optString("homework_num"));
				}
				break;
			// Calendar row (data_type 4): the calendar block replaces the content, bottom strip
			// and bottom line, and the more button follows the same user-type rule as types 2 and
			// 5.
			case 4:
				if (TaskParams.getInstance(context).getUserType() != 1) {
					moreButton.setVisibility(View.VISIBLE);
				}

				bottomLine.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				// The title and type come straight from the item into the calendar block.
				layoutCalendar.setVisibility(View.VISIBLE);
				bottomView.setVisibility(View.GONE); // hide bottom section
					TextView calendar_title =(TextView)layoutCalendar.findViewById(R.id.text_calendar_title);
					calendar_title.setText(item.optString("title"));
					TextView calendar_type =(TextView)layoutCalendar.findViewById(R.id.text_calendar_type);
					calendar_type.setText(item.optString("type"));
					if(json.optInt("is_read")==1){
						layoutCalendar.findViewById(R.id.text_calendar_time).setBackgroundColor(Color.parseColor("#FFFFFF"));

					}else{
						layoutCalendar.findViewById(R.id.text_calendar_time).setBackgroundColor(Color.parseColor("#F5FBFF"));

					}
					// Despite its name, this local holds the item's end_time, shown after the "to"
					// text.
					String startTime=item.optString("end_time");
					TextView timeView=(TextView)layoutCalendar.findViewById(R.id.text_calendar_time);
					try {
						// A start of "00:00" together with an end of "24:00" shows the all-day
						// label instead of a time range.
						if (item.optString("start_time").equalsIgnoreCase("00:00") && startTime.equalsIgnoreCase("24:00")) {
							timeView.setText(context.getString(R.string.agenda_all_day));
						} else {
							// In a Chinese locale the range stays on one line; otherwise the end
							// time moves to a second line.
							if(TaskParams.isChineseLocale(context)) {
								timeView.setText(item.optString("start_time") +context.getString(R.string.agenda_date_to) + startTime);

							}else {
								timeView.setText(item.optString("start_time") +context.getString(R.string.agenda_date_to)+"\n"+startTime);
							}
						}
						// is_read 2 gives blue time text, and any other value grey. The background
						// check above uses is_read 1 for white, so a value of 2 gives both blue
						// text and the light-blue background.
						if(json.optInt("is_read")==2){
							timeView.setTextColor(Color.parseColor("#59A3E7"));
						}else{
							timeView.setTextColor(Color.parseColor("#898989"));
						}

					} catch (Exception e) {
					}

				logo.setImageResource(R.drawable.function_icon_calendar);
				title.setText( context.getString(R.string.item_title_1));
				break;
			// Diary-style row (data_type 6): the logo is hidden, the content becomes white text on
			// teal, and the title carries only the time.
			case 6:
				layout_left.findViewById(R.id.image_logo).setVisibility(View.GONE);
				title.setText(MiscUtils.formatTimeOfDay(json.optString("time")) + "   ");
				content.setBackgroundColor(DiaryCellFactory.TEAL);
				content.setTextColor(DiaryCellFactory.WHITE);
				content.setText(item.optString("content"));
				break;
			// System card rows (data_types 7 and 8) use their own card instead of the content and
			// bottom strip; type 7 gets the attendance art flush right, and type 8 the comments
			// art inset by 10dp.
			case 7:
			case 8:
				bottomLine.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				layout_calberio_msg.setVisibility(View.VISIBLE);
				ExpandableLayout calberio_title =(ExpandableLayout)layout_calberio_msg.findViewById(R.id.calberio_msg_title);
				calberio_title.setText( item.optString("content"));
				calberio_title.setTextGravity(Gravity.LEFT);
				View image_right_bg = layout_calberio_msg.findViewById(R.id.image_calberio_right_bg);
				android.widget.RelativeLayout.LayoutParams right_msg_params = (RelativeLayout.LayoutParams) image_right_bg.getLayoutParams();
				// getLayoutParams returns the live params object; setLayoutParams below makes the
				// margin change take effect.
				if (type == 7) {
					image_right_bg.setBackgroundResource(R.drawable.card_attend_bg);
					right_msg_params.rightMargin = 0;
				} else {
					image_right_bg.setBackgroundResource(R.drawable.card_comments);
					right_msg_params.rightMargin = DensityUtils.dpToPx(context,10);
				}
				image_right_bg.setLayoutParams(right_msg_params);
				// Level 1 gives a pink card with pink text; any other level a blue card with blue
				// text.
				if(json.optInt("level")==1){
					layout_calberio_msg.setBackgroundColor(Color.parseColor("#FFE9F1"));
					calberio_title.setTextColor(Color.parseColor("#EF6A9A"));
				}else{
					layout_calberio_msg.setBackgroundColor(Color.parseColor("#EBF7FE"));
					calberio_title.setTextColor(Color.parseColor("#4A90E2"));
				}
				// The card tap reads push_ext from the row JSON itself, not the pushExt field, so
				// it works even outside the agenda; without push_ext it does nothing.
				layout_calberio_msg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject pushExt=json.optJSONObject("push_ext");
						if(pushExt==null){
							return;
						}
						int type_code=pushExt.optInt("type_code");
						// type_code 101 opens the leave detail web page built from the AppConfig
						// URL, with leave_id, the session token and the locale tag as query
						// parameters.
						if(type_code==101){
							int leave_id=pushExt.optInt("leave_id");
							StringBuilder params=new StringBuilder(AppConfig.attendanceLeaveDetailUrl+"?");
							params.append("leave_id=").append(leave_id).append("&token=");
							params.append(TaskParams.getInstance(context).getToken());
							params.append("&Accept-Language=").append(TaskParams.getInstance(context).getLocaleTag());
							Intent intent = new Intent(context, WebViewActivity.class);
							intent.putExtra("url", params.toString());
							intent.putExtra("title", context.getString(R.string.leave_apply));
							context.startActivity(intent);
						}else if(type_code==102){
							Intent attendIntent = new Intent(context, AttendanceActivity.class);
							attendIntent.putExtra("activityType",1);
							context.startActivity(attendIntent);
						}else if(type_code==742){
							if(pushExt.optInt("is_delete")==0){
								JSONObject jObject = null;
								try {
									// A copy of push_ext gets a "name" field: name_cn in a Chinese
									// locale, otherwise name_en, falling back to name_cn when
									// name_en is empty.
									jObject=new JSONObject(pushExt.toString());
									jObject.put("name", TaskParams.isChineseLocale(context) ? pushExt.optString("name_cn") : (pushExt.optString("name_en").equalsIgnoreCase("")?pushExt.optString("name_cn"):pushExt.optString("name_en")));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (jObject == null) return;
								Intent intent = StudentProfileActivity.createIntent(context, jObject.toString(), pushExt.optInt("stu_user_id")+"", 2);
								intent.putExtra("activityType",1);
								context.startActivity(intent);
							}
						}
					}
				});
				break;
				// Payment row (data_type 9): the pay card replaces the content, its title shows
				// the item's content, and pay_status decides the strip, status icon, pay button
				// and background below.
				case 9:
					content.setVisibility(View.GONE);
					bottomView.setBackgroundResource(R.drawable.pay_bottom_view_bg);
					paylayout.setVisibility(View.VISIBLE);
					final TextView pay_content_view_title=(TextView)itemView.findViewById(R.id.pay_content_view_title);
					pay_content_view_title.setText(item.optString("content"));
					final ImageView pay_status_image=(ImageView)itemView.findViewById(R.id.pay_status_image);
					pay_status_image.setVisibility(View.GONE);

					final TextView pay_msg_bottom_time=(TextView)itemView.findViewById(R.id.pay_msg_bottom_time);
					final TextView pay_msg_bottom_button=(TextView)itemView.findViewById(R.id.pay_msg_bottom_button);
					// The pay button starts hidden; only statuses 0, 2 and 4 show it.
					pay_msg_bottom_button.setVisibility(View.GONE);
					// The amount comes from the pushExt field, which bindData fills only for
					// agenda rows with json2 and leaves empty otherwise. The button text is set even when the button stays
					// hidden.
					pay_msg_bottom_button.setText("HK$"+this.pushExt.optString("amount"));
					// Only two user types act on a tap: a type 3 master student opens payments,
					// with currentItem 3 when pushExt's type_code is 105, and type 1 opens
					// payments; any other type does nothing.
					pay_msg_bottom_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(TaskParams.getInstance(context).getUserType()==3&&TaskParams.getInstance(context).isMasterStudent()){
								Intent intent = new Intent(context, PaymentActivity.class);
								if (pushExt.optInt("type_code") == 105) {
									intent.putExtra("currentItem", 3);
								}
								context.startActivity(intent);
							} else if (TaskParams.getInstance(context).getUserType() ==  1 ) {
								if (AppConfig.isAlternateEnvironment || AppConfig.isStagingEnvironment) {
									context.startActivity(new Intent(context, PaymentActivity.class));
								} else {
									context.startActivity(new Intent(context, PaymentActivity.class));
								}
							}
						}
					});
					// A relative time string, shown in the pay strip for statuses 2, 3, 51, 52 and
					// 53.
					String time = MiscUtils.formatRelativeTimestamp(context, json.optString("time"));
					int pay_status=item.optInt("pay_status");
					// Unpaid-looking states (0, 4, 53 and unknown values) use the pink background,
					// and the others the plain one; status 5 changes nothing beyond the defaults.
					switch (pay_status){
						// Status 0 sets the red wait icon but keeps it hidden, hides the gallery,
						// and shows the pay button.
						case 0:
							itemView.findViewById(R.id.guideGallery).setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							bottomView.setVisibility(View.GONE);
							pay_status_image.setVisibility(View.GONE);
							pay_status_image.setBackgroundResource(R.drawable.icon_wait_red);
							pay_msg_bottom_button.setVisibility(View.VISIBLE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
                        // Status 1 shows the plain wait icon with no button. A tap on the row then
                        // opens the notice detail, a jump made for this status only.
                        case 1:
							bottomView.setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_status_image.setVisibility(View.VISIBLE);
							pay_status_image.setBackgroundResource(R.drawable.icon_wait);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
                            break;
						// Status 2 is the only one that keeps the normal bottom strip and the
						// bottom line, besides showing the time and the button, and it uses zero
						// bottom padding.
						case 2:
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_msg_bottom_time.setText(time);
							pay_msg_bottom_button.setVisibility(View.VISIBLE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style);
							pay_content.setPadding(0, 0, 0, 0);
							break;
						// Status 3 shows the time with no button on the plain background.
						case 3:
							bottomView.setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_msg_bottom_time.setText(time);
							pay_msg_bottom_button.setVisibility(View.GONE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
						// Status 4 shows the red wait icon and the pay button on pink.
						case 4:
							bottomView.setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_status_image.setVisibility(View.VISIBLE);
							pay_status_image.setBackgroundResource(R.drawable.icon_wait_red);
							pay_msg_bottom_button.setVisibility(View.VISIBLE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
						// Status 5 keeps the reset state: the pay card is visible, the strip and
						// button are hidden.
						case 5:
							break;
						// Statuses 51 and 52 render like status 3.
						case 51:
						case 52:
							bottomView.setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_msg_bottom_time.setText(time);
							pay_msg_bottom_button.setVisibility(View.GONE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
						// Status 53 is like 51 and 52 but with the pink background.
						case 53:
							bottomView.setVisibility(View.GONE);
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_msg_bottom_time.setText(time);
							pay_msg_bottom_button.setVisibility(View.GONE);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
						// Any other status shows the red wait icon on pink with no button and no
						// time.
						default:
							pay_bottomlayout.setVisibility(View.VISIBLE);
							pay_status_image.setVisibility(View.VISIBLE);
							pay_status_image.setBackgroundResource(R.drawable.icon_wait_red);
							pay_content.setBackgroundResource(R.drawable.pay_content_bg_style_pink);
							pay_content.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 1));
							itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
							break;
					}
					break;
		}
		// groups is captured once for the layout_left tap; item is non-null at this point, so the
		// check only matters if that changes.
		final JSONObject object = item == null ? null : item.optJSONObject("groups");
		// The sender area leads to the group page only for types 2 and 5 from the agenda with a
		// groups object; otherwise a tap does nothing.
		layout_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((type != 5 && type != 2) || object == null || isFromAgenda == false) {
					return;
				}
				// The group page is AddFragActivity with activityType 3, given the group's name,
				// id and full JSON.
				Intent intent = new Intent(context, AddFragActivity.class);
				intent.putExtra("activityType",3);
				intent.putExtra("isNotice",false);
				intent.putExtra("isFromGroupInfo",true);
				intent.putExtra("title",object.optString("name"));
				intent.putExtra("groupsId",object.optInt("id"));
				intent.putExtra("js",object.toString());
				context.startActivity(intent);
			}
		});
		// A new listener on every bind snapshots this row's item, type and json for the edit menu.
		moreButton.setOnClickListener(new MoreMenuClickListener(item, type, json));
		// The row tap reads item and data_type from the captured json at click time; types other
		// than 1, 3, 6 and 9 do nothing.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local item shadows the field and may be null, unlike the field.
				JSONObject item =json.optJSONObject("item");
				int type = json.optInt("data_type");
				switch (type){
					case 1:// 通知
						// The notice detail screen gets the row through TaskParams.setExtraInfo,
						// not through an intent extra.
						TaskParams.getInstance(context).setExtraInfo(json);
						Intent intent = new Intent(context, NoticeDetailActivity.class);
						context.startActivity(intent);
						break;
					case 3:// 作业
						// Homework opens only when the item has imgs, and the whole row JSON is
						// passed as "js".
						if(item!=null&&item.has("imgs")){
							Intent intentHome = new Intent(context, HomeWorkActivity.class);
							intentHome.putExtra("js", json.toString());
							context.startActivity(intentHome);
						}
						break;
					case 6:
						Intent intentDiary = new Intent(context, DiaryDetailActivity.class);
						// The diary detail gets only the item id.
						intentDiary.putExtra("id", json.optJSONObject("item").optString("id"));
						context.startActivity(intentDiary);
						break;
					case 9:// 付款
						// Payment rows open the notice detail only when pay_status is 1.
						if (item.optInt("pay_status") == 1) {
							TaskParams.getInstance(context).setExtraInfo(json);
							Intent intentNotice = new Intent(context, NoticeDetailActivity.class);
							context.startActivity(intentNotice);
						}
						break;
				}
			}
		});
	}

	/**
	 * Plays a finish animation and marks an agenda row as read, but only when it is not important,
	 * was not sent by the current user, and has is_read 2.
	 */
	protected void markAsRead(JSONObject job) {
		JSONObject item=job.optJSONObject("item");
		int important=0;
		boolean sendForMe =false; // whether message is send by current login user
		if(item!=null){
			// The item's important flag is read here.
			important=job.optJSONObject("item").optInt("important")==1?1:0;
			// sendForMe stays false when there is no send_user.
			if (item.optJSONObject("send_user") != null) {
				sendForMe = item.optJSONObject("send_user").optString("id").equals(TaskParams.getInstance(context).getLoginUserId());
			}
		}
		// is_read must be exactly 2; once the method sets it to 1 below, calling it again for the
		// same row does nothing.
		if(important==0 && sendForMe == false &&job.optInt("is_read")==2){
			// Layouts without view_msg_finish skip everything, the read request included.
			View view_finish = itemView.findViewById(R.id.view_msg_finish);
			if (view_finish != null) {
				// A fade-in over 2.5 s combined with a scale-up from the centre over 1.5 s.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				alphaAnimation.setDuration(2500);
				ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(1500);
				// false lets each animation keep its own interpolator instead of sharing one.
				AnimationSet set = new AnimationSet(false);
				set.addAnimation(alphaAnimation);
				set.addAnimation(scaleAnimation);
				view_finish.setVisibility(View.VISIBLE);
				view_finish.startAnimation(set);

				// The mark-read request is sent with the row id and no listener, so its result is
				// ignored.
				TaskParams.getInstance(context).executeTask(TaskParams.markAgendaReadParams(job.optString("id")), null);
				try {
					// Set locally to 1 at once, so the row counts as read before the server
					// replies.
					job.put("is_read", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Callback with an action code and the related row data, stored through setItemListener.
	 */
	public static interface ItemActionListener{
		public void onAction(int action, JSONObject data);
	}
	/**
	 * Opens the "add new" menu under the more button. type holds the row's data_type.
	 */
	class MoreMenuClickListener implements View.OnClickListener {

		/**
		 * Snapshots taken at bind time, so the menu edits the row this button belonged to when it
		 * was bound.
		 */
		JSONObject item;
		int type;
		JSONObject json;
		
		public MoreMenuClickListener(JSONObject jsonObject, int type, JSONObject data) {
			this.item=jsonObject;
			this.type=type;
			this.json=data;
		}

		@Override
		public void onClick(View v) {
			// A focusable 130 by 40 dp popup under the button, with one entry that opens the edit
			// screen.
			View contentView = View.inflate(context, R.layout.add_diary_pop_view, null);
			PopupWindow popupWindow = new PopupWindow(contentView, DensityUtils.dpToPx(context, 130), DensityUtils.dpToPx(context, 40), true);
			// A transparent background drawable is set so that taps outside the popup close it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			contentView.findViewById(R.id.contentView).setOnClickListener(new AddNewMenuListener(popupWindow));
			popupWindow.showAsDropDown(v);
		}
		/**
		 * Handles the popup's single entry: it closes the popup, then opens AddNewActivity in
		 * modify mode with this row's images, title and create time.
		 */
		class AddNewMenuListener implements View.OnClickListener {
			final PopupWindow popupWindow;
			AddNewMenuListener(PopupWindow popupWindow) {
				this.popupWindow=popupWindow;
			}
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the new screen starts, so it is not left open
				// behind it.
				popupWindow.dismiss();
				Intent intent = new Intent(context, AddNewActivity.class);
				intent.putExtra("modifyNew", true);
				// Each image URL is mapped to its local cache path; an empty imgs string still
				// splits into one empty entry, so one path is looked up for "".
				String[] items = item.optString("imgs").split(",");
				String[] cacheImagePaths = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					String imageUrl = items[i];
					if (imageUrl != null) {
						cacheImagePaths[i] = ImageLoaderHelper.getCachedFilePath(imageUrl);
					}
				}
				intent.putExtra("imgs",cacheImagePaths);
				// Type 2 rows take the create time and content from the item; other types take the
				// title from json's item and the time from json.
				if (type == 2) {
					intent.putExtra("createTime", item.optString("create_time"));
					intent.putExtra("modifyTitle", item.optString("content"));
				} else {
					JSONObject jsonItem = json.optJSONObject("item");
					if (jsonItem != null) {
						intent.putExtra("modifyTitle", jsonItem.optString("title"));
					}
					intent.putExtra("createTime", json.optString("time"));
				}
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Shows a bottom menu of ways to open the file; openFileWith handles the chosen item and
	 * dismisses the menu.
	 */
	public void showFileOpenMenu(String url) {
		final CommonBottomMenuDialog dialog=new CommonBottomMenuDialog(this.context, R.layout.dialog_notice_open_file);
		dialog.setMenuListener((id)->{
			openFileWith(url, dialog,id);
		});
		dialog.show();
	}

	/**
	 * Shows a message dialog with no title; callbacks are set only when given, and any failure
	 * while building or showing it is printed, not thrown.
	 */
	protected void showMsgDialog(String content, MsgDialog.ConfirmCallback confirmCallback, MsgDialog.CancelCallback cancelCallback) {
		try {
			MsgDialog dialog = new MsgDialog(context, null, null, content);
			if(confirmCallback != null) {
				dialog.setConfirmListener(confirmCallback);
			}
			if(cancelCallback != null) {
				dialog.setCancelListener(cancelCallback);
			}
			dialog.showDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts joining a meeting: the host sends an update request, anyone else sends a status
	 * check, and both show the loading dialog until the callback removes it.
	 */
	class MeetingJoinClickListener implements View.OnClickListener {
		JSONObject meeting;

		public MeetingJoinClickListener(JSONObject meeting) {
			this.meeting = meeting;
		}

		@Override
		public void onClick(View v) {
			// The user is the host when host_user_id equals getUserId. context must be a
			// BaseActivity, because of the casts to show the dialog.
			if(meeting.optString("host_user_id").equals(TaskParams.getInstance(context).getUserId())){
				((BaseActivity)context).showLoadingDialog(DIALOG_LOADING);
				// The meeting_id comes from the item field at tap time, not from the meeting
				// object held by this listener.
				TaskParams.getInstance(context).executeTask(TaskParams.buildMeetingUpdateParams(item.optString("meeting_id")), new MeetingHostJoinCallback());
			} else {
				((BaseActivity)context).showLoadingDialog(DIALOG_LOADING);
				TaskParams.getInstance(context).executeTask(TaskParams.buildMeetingStatusParams(item.optString("meeting_id")),new MeetingJoinCallback());
			}
		}

		/**
		 * Of the ResponseListener methods, only onTaskResult acts; the other callbacks are left
		 * empty.
		 */
		class MeetingHostJoinCallback implements ResponseListener {
			@Override
			public void onTaskStart(TaskType task) {
			}

			@Override
			public void onTaskEnd(TaskType task) {
			}

			@Override
			public void onTaskProgress(TaskType task, int position, int total) {
			}

			@Override
			public void onTaskSuccess(TaskType task, Object param, Object result) {
			}

			@Override
			public void onTaskResult(TaskType task, Object result) {
				((BaseActivity)context).removeDialog(DIALOG_LOADING);
				// A null result closes the loading dialog and shows nothing more.
				if (result == null) return;
				if (result instanceof Error) {
					ToastUtils.showToastMessage(((Error) result).getMessage());
				} else {
					// Any result that is not an Error ends in the not-supported toast.
					showNotSupported(meeting);
				}
			}
		}

		/**
		 * Handles the status check for a participant: a data of 1 means the meeting can be joined,
		 * and any other value means it has not started.
		 */
		class MeetingJoinCallback implements ResponseListener {
			@Override
			public void onTaskStart(TaskType task) {
			}

			@Override
			public void onTaskEnd(TaskType task) {
			}

			@Override
			public void onTaskProgress(TaskType task, int position, int total) {
			}

			@Override
			public void onTaskSuccess(TaskType task, Object param, Object result) {
			}

			@Override
			public void onTaskResult(TaskType task, Object result) {
				((BaseActivity)context).removeDialog(DIALOG_LOADING);
				// A null result only closes the loading dialog.
				if (result == null) return;

				if (result instanceof Error) {
					ToastUtils.showToastMessage(((Error) result).getMessage());
				} else {
					// A successful result is expected to be the response JSONObject.
					JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
					int dataValue = json.optInt("data");
					// data 1 leads to the not-supported toast; any other value, 0 for example,
					// shows the please-wait dialog.
					if (dataValue == 1) {
						showNotSupported(meeting);
					} else {
						// 尚未开始呢, 请稍等
						try {
							// The wait dialog has no confirm or cancel callbacks, so it only
							// informs.
							MsgDialog dialog = new MsgDialog(context, null, null, context.getString(R.string.meeting_wait_tip));
							dialog.setConfirmListener(null);
							dialog.setCancelListener( null);
							dialog.showDialog();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
}

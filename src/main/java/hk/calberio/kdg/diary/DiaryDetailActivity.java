/*
 * Shows one diary entry identified by the launch intent's "id". The screen is built first; the
 * detail is then requested through UserSession, and when a DiaryRule comes back in onTaskResult,
 * bindRule paints the category colour, absolutely placed cells, image gallery, homework time bars,
 * comments and confirm control. Comment, confirm, delete and pull-to-refresh requests return along
 * the same path through onTaskResult, and a successful comment or an Event_Update_DiaryDetails
 * event reloads the detail. The adapters read rule, commentJson and replyId at draw time, so those
 * fields must be set before the adapters are notified.
 */
package hk.calberio.kdg.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.GuideGallery;
import com.prirario.widget.HorizontalListView;
import com.prirario.widget.StaticListView;
import com.prirario.widget.ViewFinder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.DiaryRule;
import hk.calberio.kdg.bean.DiaryRule.ItemInfo;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.map.GDMapActivity;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.share.ShareMenu;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.PictureDialog.PictureDialogListener;
import hk.calberio.kdg.widget.dialog.MsgDialog.CancelCallback;
import hk.calberio.kdg.widget.dialog.MsgDialog.ConfirmCallback;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.AppConfig;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ChangeTopView;
import hk.beldelix.widget.ChangeTopView.TopListener;
import hk.beldelix.widget.FullScreenDialog;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ShapeDrawables.CornerStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the BaseActivity hooks onTaskResult and onEventMainThread, and calls super in each
 * before its own handling.
 */
public class DiaryDetailActivity extends BaseActivity{
	ViewGroup contentView;
	ChangeTopView topView;
	BaseAdapter pictureAdapter,commentAdapter,emojiAdapter;
	GuideGallery guideGallery;
	
	/**
	 * rule is the last bound detail, read lazily by the picture adapter, the times click handler,
	 * the edit menu and sharing; shareRule gets the same object right after bindRule and is what
	 * the share menu receives.
	 */
	DiaryRule rule,shareRule;
	/**
	 * Comment array from the latest detail; the comment adapter reads it on every getCount and
	 * getView, so it must be replaced before the adapter is notified.
	 */
	JSONArray commentJson;
	/**
	 * Created on first use by showEditMenu and reused afterwards.
	 */
	PictureDialog editDialog;
	
	/**
	 * Diary id from the launch intent's "id" extra, used for every detail, confirm and delete
	 * request.
	 */
	String diaryId;
	
	StaticListView commentList;
	View inputBar;
	View topBar;
	
	View confirmButton;
	/**
	 * Holds the emoji string currently selected in the grid, or null. EmojiClickListener sets it,
	 * EmojiAdapter marks the matching cell, the send button passes it as the comment's reply
	 * parameter, and a successful comment clears it.
	 */
	String replyId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first because the detail result handled in onTaskResult writes to
		// views and adapters that it creates.
		initView();
		diaryId=getIntent().getStringExtra("id");
		// Passing this activity as the receiver routes the response to onTaskResult, where a
		// DiaryRule result is bound.
		UserSession.getInstance(this).executeTask(UserSession.buildDiaryDetailParams(diaryId), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	
	/**
	 * Builds the bottom comment bar from an emoji grid fed by the session config's "expres" array,
	 * a text field and a send button, then hands it to topView. The grid and the soft keyboard are
	 * kept apart, and the emoji button's background switches between the emoji and keyboard icons
	 * to show which one the next tap brings up.
	 */
	private void initInputBar(){
		inputBar=View.inflate(this, R.layout.diary_detail_input_bar,null);
		final GridView emojiGrid=(GridView)inputBar.findViewById(R.id.emoji_gridView);
		JSONArray emojis=UserSession.getInstance(this).getConfig().optJSONArray("expres");
		emojiGrid.setAdapter(emojiAdapter=new EmojiAdapter(this, emojis));
		final EditText commentEdit=(EditText)inputBar.findViewById(R.id.comment_editText);
		final View emoji=inputBar.findViewById(R.id.btn_emoji);
		
		emoji.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the grid is open, hiding it and toggling soft input brings the keyboard back.
				// Otherwise the keyboard is hidden first and the grid is shown 200 ms later, so
				// the grid appears after the keyboard has gone rather than alongside it.
				if(emojiGrid.getVisibility()==View.VISIBLE){
					emojiGrid.setVisibility(View.GONE);
					emoji.setBackgroundResource(R.drawable.diary_emoji_selector);
					AndroidUtils.toggleSoftInput(DiaryDetailActivity.this);
				}else{
					AndroidUtils.hideSoftInput(DiaryDetailActivity.this);
					emoji.setBackgroundResource(R.drawable.diary_softkeybord_selector);
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							emojiGrid.setVisibility(View.VISIBLE);
						}
					}, 200);
				}
			}
		});
		// Tapping the text field closes the grid and restores the emoji icon, so the keyboard that
		// opens does not share the space with it.
		commentEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emojiGrid.setVisibility(View.GONE);
				emoji.setBackgroundResource(R.drawable.diary_emoji_selector);
			}
		});
		inputBar.findViewById(R.id.btn_reply).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String diaryId=getIntent().getStringExtra("id");
				// A comment needs text or a selected emoji and is rejected only when both are
				// missing; empty text with an emoji selected still sends, carrying just replyId.
				if(TextUtils.isEmpty(commentEdit.getText().toString())&&replyId==null){
					Toast.makeText(DiaryDetailActivity.this, R.string.can_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				// The loading dialog stays until onTaskResult removes it; on success that branch
				// also clears the field and replyId and reloads the detail so the new comment
				// appears.
				showLoadingDialog(DIALOG_LOADING);
				UserSession.getInstance(DiaryDetailActivity.this).executeTask(UserSession.buildDiaryCommentParams(diaryId,commentEdit.getText().toString(),replyId), DiaryDetailActivity.this);
				emojiGrid.setVisibility(View.GONE);
				emoji.setBackgroundResource(R.drawable.diary_emoji_selector);
			}
		});
		topView.setBottomBar(inputBar);
	}
	/**
	 * Binds the comment list to commentJson through an adapter that reads the field at draw time,
	 * so bindRule only swaps the array and notifies. The current user's id is read once here;
	 * comments whose user_id matches it, ignoring case, use the own-side layout, and the rest use
	 * the other layout, which includes the author's name.
	 */
	private void initCommentList(){
		commentList=(StaticListView)findViewById(R.id.comment_listview);
			final String currentUserId=UserSession.getInstance(this).getStudentOrUserId();
		commentList.setAdapter(commentAdapter=new BaseListAdapter() {
			
			@Override
			public int getCount() {
				return commentJson==null?0:commentJson.length();
			}
			
			// Turns a create_time of the form yyyy-MM-dd HH:mm:ss into a display date. Splitting
			// on "-" gives three pieces, the third being dd HH:mm:ss, whose first two characters
			// are the day; fewer than three pieces gives an empty string. Chinese locales fill
			// year, month and day into user_center_ymd, and other locales reformat to MMM dd yyyy.
			public String formatCreateTime(String dateTime)
			{
				String[] createTime=dateTime.split("-");
				if(createTime==null||createTime.length<3)
					return "";
				String result;
				if(UserSession.isChineseLocale(DiaryDetailActivity.this))
				{
					result=String.format(getString(R.string.user_center_ymd), createTime[0],createTime[1],createTime[2].substring(0, 2));
				}
				else
				{
					result=AndroidUtils.convertDateFormat(dateTime, "yyyy-MM-dd HH:mm:ss", "MMM dd yyyy");
				}
				return result;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject comment=commentJson.optJSONObject(position);
				if(convertView==null)
					convertView=View.inflate(DiaryDetailActivity.this, R.layout.cell_diary_comment, null);
				if(comment==null)
					return convertView;
				View parentLayout=convertView.findViewById(R.id.parent_layout);
				View myLayout=convertView.findViewById(R.id.my_layout);
				TextView contentText;
				ImageView emojiImage;
				String userID=comment.optString("user_id");
				// Both layouts live in the same cell, and each branch shows one and hides the
				// other; a recycled cell needs this because it may last have shown the opposite
				// kind.
				if(currentUserId.equalsIgnoreCase(userID)){
					myLayout.setBackground(ShapeDrawables.createRoundedDrawable(DiaryDetailActivity.this.activityContext,Color.parseColor("#FFF1D2"),3));
					myLayout.setVisibility(View.VISIBLE);
					parentLayout.setVisibility(View.GONE);
					((TextView)convertView.findViewById(R.id.date_text2)).setText(formatCreateTime(comment.optString("create_time")));
					contentText=(TextView)convertView.findViewById(R.id.content_text2);
					ImageLoaderHelper.displayWithTimeout(comment.optString("head_img"),(ImageView)convertView.findViewById(R.id.my_header),R.drawable.user_pic_mask,R.drawable.user_pic_mask);
					emojiImage=(ImageView)convertView.findViewById(R.id.emojiImageView2);
				}else{
					myLayout.setVisibility(View.GONE);
					parentLayout.setBackground(ShapeDrawables.createRoundedDrawable(DiaryDetailActivity.this.activityContext,Color.parseColor("#FFFFFF"),3));
					parentLayout.setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.date_text)).setText(formatCreateTime(comment.optString("create_time")));
					((TextView)convertView.findViewById(R.id.identity_text)).setText(comment.optString("name"));
					contentText=(TextView)convertView.findViewById(R.id.content_text);
					ImageLoaderHelper.displayWithTimeout(comment.optString("head_img"),(ImageView)convertView.findViewById(R.id.parent_header),R.drawable.user_pic_mask,R.drawable.user_pic_mask);
					emojiImage=(ImageView)convertView.findViewById(R.id.emojiImageView);
				}
				// optString returns an empty string for a missing key, so a comment without
				// expre_img hides its emoji image; the same test hides empty content text below.
				String emojiUrl=comment.optString("expre_img");
				if(emojiUrl.equalsIgnoreCase("")){
					emojiImage.setVisibility(View.GONE);
				}else{
					emojiImage.setVisibility(View.VISIBLE);
					ImageLoaderHelper.displayDefault(emojiUrl, emojiImage);
				}
				
				contentText.setText(comment.optString("content"));
				contentText.setVisibility(View.VISIBLE);
				if(comment.optString("content").equalsIgnoreCase("")){
					contentText.setVisibility(View.GONE);
				}
				
				return convertView;
			}
		});
	}
	@SuppressLint("StringFormatInvalid")
	private void bindRule(DiaryRule rule){
		this.rule=rule;
		// The colour depends on both the category code and time_length, and is applied to the top
		// view and the content so they match.
		int color=DiaryCellFactory.getCategoryColor(rule.getDayInfo().optString("cate_code"),rule.getDayInfo().optInt("time_length"));
		guideGallery.setBackgroundResource(DiaryCellFactory.getCategoryIcon(rule.getDayInfo().optString("cate_code")));
		topView.setBackgroundColor(color);
		contentView.setBackgroundColor(color);
		((FrameLayout)contentView.findViewById(R.id.layout_content)).removeAllViews();
		for(ItemInfo item:rule.getContentList()){
			addItem(item,true);
		}
		for(ItemInfo item:rule.getInvalibList()){
			addItem(item,false);
		}
		// The gallery adapter computes its count from this.rule's imgs, so notifying after the
		// rule is set shows the new pictures.
		pictureAdapter.notifyDataSetChanged();

		findViewById(R.id.edit_reply).setBackground(ShapeDrawables.createRoundedDrawable(this.activityContext,Color.parseColor("#22000000"),3));
		
		TextView subjectText=(TextView)findViewById(R.id.text_subject);
		// The subject tag appears only when subject_names is non-empty; otherwise it is hidden,
		// which also removes a tag left from an earlier load.
		if(!rule.getJS().optString("subject_names").equalsIgnoreCase("")){
			subjectText.setBackground(ShapeDrawables.createRoundedDrawable(this.activityContext,Color.parseColor("#22000000"),3));
			subjectText.setText(rule.getJS().optString("subject_names"));
			subjectText.setVisibility(View.VISIBLE);
		}else{
			subjectText.setVisibility(View.GONE);
		}
		
		
		
		System.out.println("===dresult "+rule.getDayInfo());
		// The comment adapter reads this field directly and is notified here only when the new
		// array holds at least one comment.
		commentJson=rule.getCommentJson();
		if(commentJson!=null){
			if(commentJson.length()>0){
				commentAdapter.notifyDataSetChanged();
			}
		}
		
		final EditText reply=(EditText)contentView.findViewById(R.id.edit_reply);
		reply.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				contentView.findViewById(R.id.btn_reply).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// There are three outcomes. Already confirmed (confirm 1) shows the disabled on image;
		// unconfirmed with user type 3 shows the enabled off image; any other user type hides the
		// confirm block. Each image has a Chinese and an _en variant, chosen by locale.
		if(rule.getDayInfo().optInt("confirm")==1){
			confirmButton.setEnabled(false);
			contentView.findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
				if(UserSession.isChineseLocale(this)){
					confirmButton.setBackgroundResource(R.drawable.inner_endorse_on);
				}
				else{
					confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_on_en);
				}
			
		}else{
			if(UserSession.getInstance(this).getUserType()==3){
				confirmButton.setEnabled(true);
				contentView.findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
				if(UserSession.isChineseLocale(this)){
					confirmButton.setBackgroundResource(R.drawable.inner_endorse_off);
				}
				else
					confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_off_en);
			}else{
				contentView.findViewById(R.id.layout_confirm).setVisibility(View.GONE);
			}
		}
		// The homework bars come from the raw source JSON, not from the parsed cell list.
		showTimes(rule.getSrcJson());
		contentView.findViewById(R.id.layout_author).setVisibility(View.VISIBLE);
		ImageLoaderHelper.displayByType(rule.getDayInfo().optString("author_headimg"),(ImageView)contentView.findViewById(R.id.image_avatar),3);
		((TextView)contentView.findViewById(R.id.text_author)).setText(getString(R.string.author)+rule.getDayInfo().optString("author_name"));
		// The editor line is filled only when the day info has update_name. For Chinese locales,
		// update_time is cut at the first space and the date part split on "-" into year, month
		// and day for edit_info. Other locales append the editor name, the edit_info text and the
		// full value reformatted from yyyy-MM-dd to MMM dd yyyy.
		if(rule.getDayInfo().has("update_name")){
			String content=rule.getDayInfo().optString("update_time");
			String temp[]=content.split(" ");
			String dateString=temp[0];
			temp=dateString.split("-");
			if(UserSession.isChineseLocale(this))
				((TextView)contentView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.edit_info),rule.getDayInfo().optString("update_name"),temp[0],temp[1],temp[2]));
			else
				((TextView)contentView.findViewById(R.id.text_date)).setText(rule.getDayInfo().optString("update_name")+getString(R.string.edit_info)+MiscUtils.reformatDate(content,"yyyy-MM-dd"," MMM dd yyyy"));
		}
	}
	/**
	 * Draws the homework time bars from src.times. Entries whose my and average are both zero are
	 * dropped; optDouble defaults to 0 here, so entries missing both also drop. If nothing
	 * remains, the list and its two labels are not made visible.
	 */
	private void showTimes(JSONObject src)
	{
		JSONArray predata=null;
		if(src!=null)
			predata=src.optJSONArray("times");
		JSONArray times=null;
		if(predata!=null&&predata.length()>0)
		{
			times=new JSONArray();
			for(int i=0;i<predata.length();i++)
			{
				JSONObject json=predata.optJSONObject(i);
				if(json.optDouble("my",0)==0&&json.optDouble("average",0)==0)
				{
					continue;
				}
				times.put(json);
			}
		}
		if(times!=null&&times.length()>0)
		{
			final HorizontalListView timesList=(HorizontalListView) contentView.findViewById(R.id.horizontalListView);
			final JSONArray list=times;
			timesList.setAdapter(new BaseListAdapter() {
				
				@Override
				public int getCount() {
					return list==null?0:list.length();
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view=null;
					if(convertView==null)
						view=View.inflate(DiaryDetailActivity.this, R.layout.listcell_homework_time, null);
					else
						view=convertView;
					// Cached views are reused, so both bar rows are emptied before this position's
					// bars are added.
					LinearLayout classview = (LinearLayout) ViewFinder.findCachedView(view, R.id.view_class);
					classview.removeAllViews();
					LinearLayout myview=(LinearLayout) ViewFinder.findCachedView(view, R.id.view_my);
					myview.removeAllViews();

					JSONObject cjs=list.optJSONObject(position);
					if(cjs!=null)
					{
						TextView timeText=(TextView) view.findViewById(R.id.text_time);
						// "yyyy-MM-dd..." shown as "dd/MM"
						String dayMonth="";
						try
						{
							// Takes characters 8 to 9 and 5 to 6; a date shorter than ten
							// characters throws, and the label is left empty.
							dayMonth=cjs.optString("date").substring(8, 10)+"/"+cjs.optString("date").substring(5, 7);
						}
						catch(Exception e)
						{}
						timeText.setText(dayMonth);
						// Each unit of average or my becomes two bars, truncated: average 4.5
						// gives (int)(2*4.5) = 9 bars, and 3.2 gives 6.
						float x=2;
						int averageLen=(int)(x*cjs.optDouble("average"));
						if(averageLen>0)
						{
							for(int i=0;i<averageLen;i++)
							{
								View numV=View.inflate(DiaryDetailActivity.this, R.layout.item_homework_time, null);
								// For average bars, indexes 0 to 6 take the first colour and any
								// from 7 on take the second, so 9 bars split into 7 plus 2. OR-ing
								// 0xff000000 adds full alpha, since the literals carry none.
								int col=0x9fffee;
								if(i>=7)
									col=0x19ffdc;
								col=col|0xff000000;
								numV.findViewById(R.id.num_view).setBackgroundColor(col);
								classview.addView(numV);
							}
						}
						int myLen=(int)(x*cjs.optDouble("my"));
						if(myLen>0)
						{
							for(int i=0;i<myLen;i++)
							{
								View numV=View.inflate(DiaryDetailActivity.this, R.layout.item_homework_time, null);
								// For my bars above seven, the first myLen-7 take the tinted
								// colour and the last seven stay white; my 5 gives 10 bars, 3
								// tinted then 7 white. Seven or fewer bars are all white.
								int col=0xffffff;
								if(myLen>7&&i<myLen-7)
									col=0xffd3dd;
								col=col|0xff000000;
								numV.findViewById(R.id.num_view).setBackgroundColor(col);
								myview.addView(numV);
							}
						}
					}
					return view;
				}
			});
			// Tapping a day finds the first cell with cell_type "15" in the source detail and
			// shows its stitle with that day's my and average values; with no such cell, the tap
			// does nothing.
			timesList.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					JSONObject cjs=list.optJSONObject(position);
					if(cjs!=null)
					{
						JSONObject srcData=rule.getSrcJson().optJSONObject("detail");
						JSONArray rsData=null;
						if(srcData!=null)
							rsData=srcData.optJSONArray("cell");
						JSONObject typeCells=null;
						if(rsData!=null&&rsData.length()>0)
						{
							for(int i=0;i<rsData.length();i++)
							{
								JSONObject json=rsData.optJSONObject(i);
								if(json!=null&&json.optString("cell_type").equalsIgnoreCase("15"))
								{
									typeCells=json;
									break;
								}
							}
						}
						if(typeCells!=null)
						{
							String title=typeCells.optString("stitle");
							new HomeworkPopup(DiaryDetailActivity.this).showPopup(timesList, title, cjs.optString("my"), cjs.optString("average"));
						}
					}
				}
			});
			// Scrolls by the largest int so the list moves toward its far end before it is shown.
			timesList.smoothScrollTo(Integer.MAX_VALUE);
			timesList.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.progressText1).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.progressText2).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Small popup over the times list showing a title and the my and average values; a new
	 * instance is made per tap, and each dismisses its own window after three seconds.
	 */
	class HomeworkPopup
	{
		Context context;
		PopupWindow popup;
		public HomeworkPopup(Context context)
		{
			this.context=context;
		}
		private void showPopup(View anchor,String title,String my,String average)
		{
			View view=View.inflate(context, R.layout.pop_view_homework_num, null);
			view.setBackground(ShapeDrawables.createRoundedDrawable(DiaryDetailActivity.this.activityContext,Color.parseColor("#80000000"),3));
			((TextView) view.findViewById(R.id.textNum)).setText(title);
			((TextView) view.findViewById(R.id.textTime)).setText(my);
			((TextView) view.findViewById(R.id.textClassNum)).setText(average);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        int displayWidth = display.getWidth();
	        // The popup width is fixed at 110 dp, and half of it is reused in the vertical offset
	        // below.
	        int w=DensityUtils.dipToPx(context, 110);
	        popup=new PopupWindow(view,w , android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        popup.setFocusable(true);
	        // A background drawable, here transparent, together with focusable and
	        // outside-touchable settings lets a tap outside close the popup; PopupWindow needs the
	        // background for that on older platform versions.
	        popup.setBackgroundDrawable(new ColorDrawable(0));
	        popup.setOutsideTouchable(true);
	        if(DiaryDetailActivity.this!=null&&!DiaryDetailActivity.this.isFinishing()){
	        	// showAsDropDown starts at the anchor's bottom-left. The x offset is half the
	        	// screen width minus half the popup, which centres it when the anchor starts at x
	        	// 0; with a 1080 px display and w 330, x = 540 - 165 = 375. The y offset lifts it
	        	// by the anchor height plus half the popup width, placing it above the list.
	        	popup.showAsDropDown(anchor,displayWidth/2-w/2, -anchor.getHeight()-w/2);
                // Dismisses after 3000 ms unless the popup is already closed.
                new Handler().postDelayed(new Runnable() {
        			public void run() {
        					if(popup!=null){
        						if(popup.isShowing()){
            						popup.dismiss();
            					}
        					}
        			}
        		},3000);
	        }	       
			
		}
	}
	
	/**
	 * Shows a full-screen achievement card: mtitle and stitle, then from cell_data a prize image,
	 * four optional label/value rows and a status label. A null js, or a missing cell_data,
	 * returns before showFullScreen, so no dialog appears.
	 */
	private void showAchievementDialog(JSONObject js){
		if(js==null)
			return;
		View viewDialog=View.inflate(this, R.layout.dialog_diary_achievement, null);
		final FullScreenDialog dialog=new FullScreenDialog(this,viewDialog);
		dialog.setCanceledOnTouchOutside(false);
		viewDialog.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE,ShapeDrawables.buildCornerRadii(this.activityContext, 3, CornerStyle.TOP_ALL)));
		viewDialog.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FFFAC7"),ShapeDrawables.buildCornerRadii(this.activityContext, 3, CornerStyle.BOTTOM_ALL)));
		
		viewDialog.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		((TextView)viewDialog.findViewById(R.id.tv_title)).setText(js.optString("mtitle"));
		((TextView)viewDialog.findViewById(R.id.tv_stitle)).setText(js.optString("stitle"));
		JSONObject rs=js.optJSONObject("cell_data");
		if(rs==null)
			return;
		
		ImageLoaderHelper.displayDefault(rs.optString("prize_url"), (ImageView)viewDialog.findViewById(R.id.imageView));
		View hintText=(TextView)viewDialog.findViewById(R.id.tv_type_hint);
		TextView typeText=(TextView)viewDialog.findViewById(R.id.tv_type_value);
		// Each label/value pair is made visible only when its value is non-empty; the same pattern
		// repeats for org, date and ability_names.
		if(!rs.optString("cate_name").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("cate_name"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_org_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_org_value);
		if(!rs.optString("org").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("org"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_date_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_date_value);
		if(!rs.optString("date").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("date"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_ability_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_ability_value);
		if(!rs.optString("ability_names").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("ability_names"));
		}
		
		
		// When all four values are empty, the whole content area is hidden and only the top part
		// remains.
		if(rs.optString("cate_name").equalsIgnoreCase("")&&rs.optString("org").equalsIgnoreCase("")&&rs.optString("date").equalsIgnoreCase("")&&rs.optString("ability_names").equalsIgnoreCase(""))
		{
			viewDialog.findViewById(R.id.content_layout).setVisibility(View.GONE);
		}
		
		// Statuses 1, 2 and 3 each set their own text and background colour; 0, which optInt also
		// returns for a missing key, and any other value hide the label.
		int status=rs.optInt("status");		
		TextView tvstatus=(TextView)viewDialog.findViewById(R.id.tv_approval);
		if(status!=0){
			switch(status){
			case 1:
				tvstatus.setText(getString(R.string.record_sign2));
				tvstatus.setBackground(ShapeDrawables.createRoundedDrawable(this.activityContext,Color.parseColor("#3878DE"), 3));
				break;
			case 2:
				tvstatus.setText(getString(R.string.diary_sign2));
				tvstatus.setBackground(ShapeDrawables.createRoundedDrawable(this.activityContext,Color.parseColor("#E88A2D"), 3));
				break;
			case 3:
				tvstatus.setText(getString(R.string.record_sign3));
				tvstatus.setBackground(ShapeDrawables.createRoundedDrawable(this.activityContext,Color.parseColor("#E84F88"), 3));
				break;
			default:
				tvstatus.setVisibility(View.GONE);
				break;
			}
		}else{
			tvstatus.setVisibility(View.GONE);
		}
		
		
		dialog.showFullScreen();
	}
	/**
	 * Activity card built like the achievement card but without a prize image or status; a missing
	 * cell_data returns before showFullScreen, so no dialog appears.
	 */
	private void showActivityDialog(JSONObject js){
		View viewDialog=View.inflate(this, R.layout.dialog_diary_activity, null);
		final FullScreenDialog dialog=new FullScreenDialog(this,viewDialog);
		viewDialog.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE,ShapeDrawables.buildCornerRadii(this.activityContext, 3, CornerStyle.TOP_ALL)));
		viewDialog.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F3E6F7"),ShapeDrawables.buildCornerRadii(this.activityContext, 3, CornerStyle.BOTTOM_ALL)));
		
		dialog.setCanceledOnTouchOutside(false);
		((TextView)viewDialog.findViewById(R.id.tv_title)).setText(js.optString("mtitle"));
		((TextView)viewDialog.findViewById(R.id.tv_stitle)).setText(js.optString("stitle"));
		viewDialog.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		JSONObject rs=js.optJSONObject("cell_data");
		if(rs==null)
			return;
		View hintText=(TextView)viewDialog.findViewById(R.id.tv_type_hint);
		TextView typeText=(TextView)viewDialog.findViewById(R.id.tv_type_value);
		if(!rs.optString("cate_name").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("cate_name"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_org_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_org_value);
		if(!rs.optString("org").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("org"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_date_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_date_value);
		if(!rs.optString("date").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("date"));
		}
		
		hintText=(TextView)viewDialog.findViewById(R.id.tv_ability_hint);
		typeText=(TextView)viewDialog.findViewById(R.id.tv_ability_value);
		if(!rs.optString("ability_names").equalsIgnoreCase("")){
			hintText.setVisibility(View.VISIBLE);
			typeText.setVisibility(View.VISIBLE);
			typeText.setText(rs.optString("ability_names"));
		}
		dialog.showFullScreen();
	}
	/**
	 * Bottom menu for editing or deleting, built once and reused on later taps. Edit opens
	 * AddNewActivity with the diary JSON as a "data" string extra. Delete asks for confirmation
	 * and then sends the delete request, whose result closes this screen in onTaskResult.
	 */
	private void showEditMenu(){
		if(editDialog==null){
			editDialog=new PictureDialog(this, R.layout.dialog_edit);
			editDialog.setListener(new PictureDialogListener() {
				
				@Override
				public void onItemSelected(int viewId) {
					switch(viewId){
					case R.id.btn_edit:
						if(rule!=null){
							if(rule.getJS()!=null){
								Intent intent=new Intent(DiaryDetailActivity.this,AddNewActivity.class);
								intent.putExtra("data",rule.getJS().toString());
								startActivity(intent);
							}
						}
						break;
					case R.id.btn_del:
						showMsgDialog(getString(R.string.message_delete_diary), new ConfirmCallback() {
							
							@Override
							public void onClick() {
								showLoadingDialog(DIALOG_LOADING);
								UserSession.getInstance(DiaryDetailActivity.this).executeTask(UserSession.buildDiaryDeleteParams(diaryId), DiaryDetailActivity.this);
							}
						}, new CancelCallback() {
							
							@Override
							public void onClick() {
								
							}
						});
						break;
					case R.id.btn_cancel:
						editDialog.dismiss();
						break;
					}
				}
			});
		}
		editDialog.show();
	}
	/**
	 * Builds and shows the share menu and needs a loaded rule and a current user. The content uses
	 * the user's name and category name when cate_name exists, the title is the mtitle of the
	 * first type-13 cell, the image is the first imgs entry, and the link is AppConfig.helpPageUrl
	 * followed by the Base64 of the day id.
	 */
	private void shareDiary(){
		JSONObject user=UserSession.getInstance(this).getCurrentUser();
		if(rule==null||user==null)
			return;
		
		ShareMenu menu=new ShareMenu(this);
		if(rule.getDayInfo().has("cate_name")){		
			menu.setContent(getString(R.string.share_to_title, user.optString("name"), rule.getDayInfo().optString("cate_name")));
		}
		String dayId="";	
		if (rule.getDayInfo().has("id")){		
		  dayId =rule.getDayInfo().optString("id");
		 }
		
		menu.setDiaryRule(shareRule);
		String title="";
		JSONObject srcJson=rule.getSrcJson();
		// Without source JSON the method returns and no menu is shown.
		if(srcJson==null)
			return;
		JSONObject detailJson=null;
		JSONArray cellsJson=null;
		
		if(srcJson!=null)
			detailJson=srcJson.optJSONObject("detail");
		if(detailJson!=null)
			cellsJson=detailJson.optJSONArray("cell");
		if(cellsJson!=null&&cellsJson.length()>0){
			JSONObject titleJson=null;
			for(int i=0;i<cellsJson.length();i++){
				JSONObject json=cellsJson.optJSONObject(i);
				if(json!=null&&json.optInt("cell_type")==13){
					titleJson=json;
					title=titleJson.optString("mtitle");
					break;
				}
			}
		}
		menu.setTitle(title);
		String url="";
		// NO_WRAP keeps the Base64 text on one line with no trailing newline, so it can be
		// appended to the URL directly.
		String id= Base64.encodeToString(dayId.getBytes(), Base64.NO_WRAP); 
		url = AppConfig.helpPageUrl+id;
		if (rule.getDayInfo().has("imgs")){
			JSONArray imgs =rule.getDayInfo().optJSONArray("imgs");		
			if (imgs!=null&&imgs.length()>0){
				menu.setImageUrl(imgs.optString(0));			
			}

		}

		menu.setUrl(url);
		menu.showDiaryMenu();
	}
	/**
	 * Shows a teacher comment in a full-screen dialog, reusing DiaryCellFactory's binding, then
	 * lets the comment block wrap its content with a 15 dp top margin and a 110 dp minimum height.
	 */
	private void showTeacherCommentDialog(JSONObject js){
		View itemView=View.inflate(this,R.layout.cell_diary_teacher_comment, null);
		DiaryCellFactory.bindTeacherCommentCell(this, js, itemView,false);
		RelativeLayout commentlay=(RelativeLayout)itemView.findViewById(R.id.comment_main_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commentlay.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.topMargin = DensityUtils.dipToPx(this, 15);
		commentlay.setMinimumHeight(DensityUtils.dipToPx(this, 110));
		final FullScreenDialog dialog=new FullScreenDialog(this, itemView);
		dialog.setCanceledOnTouchOutside(false);
		itemView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.showFullScreen();
	}
	/**
	 * Builds the whole screen before any data arrives: a ChangeTopView root holding the content, a
	 * 45 dp top bar, the input bar, gallery, scroll and refresh callbacks, the confirm button and
	 * the comment list. Several listeners read rule or diaryId only when tapped.
	 */
	private void initView(){
		topView=new ChangeTopView(this);
		topView.setBackgroundColor(Color.parseColor("#EDEDED"));
		setContentView(topView);
		contentView=(ViewGroup)View.inflate(this, R.layout.content_diary_detail, null);
		topView.addContent(contentView);
		topView.setHorizontalMoveAble(true);
		topBar=View.inflate(this, R.layout.navbar_diary, null);
		topBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(this, 45)));
		topView.setTopBar(topBar);
		JSONObject user=UserSession.getInstance(this).getCurrentUser();
		if(user!=null)
			((TextView)topBar.findViewById(R.id.diary_navbar_title)).setText(user.optString("name"));
		initInputBar();
		topBar.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(UserSession.getInstance(this).getUserType()==2)
			topBar.findViewById(R.id.btn_edit).setVisibility(View.GONE);
		View editBtn=topBar.findViewById(R.id.btn_edit);
		// The edit button starts hidden for every user; onTaskResult shows it once a detail loads
		// and the user is a master student or the author.
		editBtn.setVisibility(View.GONE);
		editBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditMenu();
			}
		});
		topBar.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareDiary();
			}
		});
		guideGallery=(GuideGallery)contentView.findViewById(R.id.guideGallery);
		guideGallery.setIndicatorStyle(R.drawable.bg_point_p, R.drawable.bg_point_n, DensityUtils.dipToPx(this, 8), DensityUtils.dipToPx(this, 8), DensityUtils.dipToPx(this, 10));
		
		// Places the gallery's page indicator at the bottom right, 17 dp from the right edge and
		// 33 dp from the bottom.
		LayoutParams rightdownp=new LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.RIGHT|Gravity.BOTTOM);
		rightdownp.rightMargin=DensityUtils.dipToPx(this, 17);
		rightdownp.bottomMargin=DensityUtils.dipToPx(this, 33);
		guideGallery.setGuideLayoutParams(rightdownp);
		guideGallery.setAdapter(pictureAdapter=new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new center-cropped ImageView filling the gallery is created on every call
				// instead of reusing convertView.
				ImageView imageView=new ImageView(DiaryDetailActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				ImageLoaderHelper.displayDefault(rule.getDayInfo().optJSONArray("imgs").optString(position), imageView);
				return imageView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				// Returns zero until a rule with an imgs array has been bound, so the gallery
				// stays empty before the first result.
				return rule!=null&&rule.getDayInfo()!=null&&rule.getDayInfo().has("imgs")?(rule.getDayInfo().optJSONArray("imgs")==null?0:rule.getDayInfo().optJSONArray("imgs").length()):0;
			}
		});
		guideGallery.getGallery().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONArray array=rule.getDayInfo().optJSONArray("imgs");
				if(array!=null&&array.length()>0){
					// Opens the photo viewer at the tapped index with the full image array.
					PhotoViewPopup popup=new PhotoViewPopup(DiaryDetailActivity.this,position);					
					popup.setImagesArray(array);
					popup.show(view);
				}
			}
		});
		topView.setOnListener(new TopListener() {
			
			// At the top, the bar is transparent with white icons and round backgrounds; once
			// scrolled away, it gets a translucent light background, dark icons and no round
			// backgrounds.
			@Override
			public void onScrollToTop() {
				topBar.findViewById(R.id.layout_top).setBackgroundColor(0);
				topBar.findViewById(R.id.icon_back).setBackgroundResource(R.drawable.btn_icon_prev_w);
				topBar.findViewById(R.id.icon_edit).setBackgroundResource(R.drawable.btn_icon_edit_w);
				topBar.findViewById(R.id.icon_share).setBackgroundResource(R.drawable.btn_icon_share_w);
				topBar.findViewById(R.id.icon_round_l).setVisibility(View.VISIBLE);
				topBar.findViewById(R.id.icon_round_r).setVisibility(View.VISIBLE);
				topBar.findViewById(R.id.icon_round_r1).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollAway() {
				topBar.findViewById(R.id.layout_top).setBackgroundColor(Color.parseColor("#ddfffafa"));
				topBar.findViewById(R.id.icon_back).setBackgroundResource(R.drawable.btn_icon_prev_b);
				topBar.findViewById(R.id.icon_edit).setBackgroundResource(R.drawable.btn_icon_edit_b);
				topBar.findViewById(R.id.icon_share).setBackgroundResource(R.drawable.btn_icon_share_b);
				topBar.findViewById(R.id.icon_round_l).setVisibility(View.GONE);
				topBar.findViewById(R.id.icon_round_r).setVisibility(View.GONE);
				topBar.findViewById(R.id.icon_round_r1).setVisibility(View.GONE);
			}
			
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the detail, and onTaskResult turns the refresh indicator
				// off.
				UserSession.getInstance(DiaryDetailActivity.this).executeTask(UserSession.buildDiaryDetailParams(diaryId), DiaryDetailActivity.this);
			}
		});
		
		confirmButton=contentView.findViewById(R.id.btn_confirm);
		// Non-Chinese locales get the _en off image here; bindRule sets the final image for each
		// locale once data arrives.
		if(!UserSession.isChineseLocale(this))
			confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_off_en);		
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only a master student may confirm; anyone else sees a notice and no request is
				// sent. On success onTaskResult disables the button and shows the on image.
				if(!UserSession.getInstance(DiaryDetailActivity.this).isMasterStudent()){
					showSimpleMessage(getString(R.string.notice_main_parent_tip2));
					return;
				}
				showLoadingDialog(DIALOG_LOADING);
				UserSession.getInstance(DiaryDetailActivity.this).executeTask(UserSession.buildDiaryConfirmParams(diaryId), DiaryDetailActivity.this);
			}
		});
		
		initCommentList();
	}
	
	
	/**
	 * Adds one cell to the content FrameLayout at the item's absolute box, using its width and
	 * height and x and y as left and top margins. Valid items get a DiaryCellFactory cell plus a
	 * click action chosen by cell_type; invalid items get a placeholder in the same box.
	 */
	public void addItem(final ItemInfo item, boolean isValid){
		FrameLayout contentView=(FrameLayout)this.contentView.findViewById(R.id.layout_content);
		final LayoutParams pl=new LayoutParams(item.width,item.height);
		pl.leftMargin=item.x;
		pl.topMargin=item.y;
		View view=null;
		if(isValid){
			view=DiaryCellFactory.createCell(this, item.jsObj);
			// Click actions by type: 13 shows mtitle full screen at the content view's size, 14
			// opens the map, 16 the activity card, 17 the achievement card, 18 the teacher
			// comment, and 19 a single-image viewer. Any other type gets no click handler.
			switch(item.jsObj.optInt("cell_type")){
			case 13:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						View viewDialog=View.inflate(DiaryDetailActivity.this, R.layout.dialog_diary_detail, null);
						((TextView)viewDialog.findViewById(R.id.text_content)).setLayoutParams(new FrameLayout.LayoutParams(DiaryDetailActivity.this.contentView.getWidth(), DiaryDetailActivity.this.contentView.getHeight()));
						final FullScreenDialog dialog=new FullScreenDialog(DiaryDetailActivity.this,viewDialog);
						dialog.setCanceledOnTouchOutside(false);
						((TextView)viewDialog.findViewById(R.id.text_content)).setText(item.jsObj.optString("mtitle"));
						viewDialog.findViewById(R.id.btn_cross).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
						dialog.showFullScreen();
						
					}
				});
				break;
			case 14:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Any exception, such as a null location when cell_data is missing, is
						// swallowed and the map simply does not open.
						try{
							Intent intent=new Intent(DiaryDetailActivity.this,GDMapActivity.class);
							intent.putExtra("title", item.jsObj.optString("mtitle"));
							JSONObject location = item.jsObj.optJSONObject("cell_data");
							intent.putExtra("lat", location.optDouble("position_lat"));
							intent.putExtra("lng", location.optDouble("position_lon"));
							startActivity(intent);
						}catch(Exception e){}
					}
				});
				break;
			case 16:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						showActivityDialog(item.jsObj);
					}
				});
				break;
			case 17:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						showAchievementDialog(item.jsObj);
					}
				});
				break;
			case 18:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						showTeacherCommentDialog(item.jsObj);
					}
				});
				break;
			case 19:
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Without cell_data the tap does nothing; otherwise the viewer opens on
						// the single img URL at index 0.
						JSONObject rs=item.jsObj.optJSONObject("cell_data");
						if(rs==null)
							return;
						PhotoViewPopup popup=new PhotoViewPopup(DiaryDetailActivity.this,0);					
						popup.setUrl(rs.optString("img"));
						popup.show(view);
					}
				});
				break;
			}
		}else{
			view=DiaryCellFactory.createNoneCell(this);
		}
		contentView.addView(view,pl);
	}

	@SuppressLint("StringFormatMatches")
	@Override
	public void onTaskResult(TaskType type, Object result) {
		super.onTaskResult(type, result);
		removeDialog(DIALOG_LOADING);
		topView.setRefreshing(false);
		if(result instanceof Error){
			showSimpleMessage(((Error)result).getMessage());
			return;
		}
		switch(type){
		case TaskType_DiaryDetail:
			if(result instanceof DiaryRule){
				DiaryRule rule=(DiaryRule)result;
				bindRule(rule);
				shareRule=rule;
				if(this.rule==null){
					return;
				}
				UserSession session=UserSession.getInstance(this);
				String authorId=this.rule.getJS().optString("author_user_id");
				boolean canEdit=false;
				// Edit is allowed for a master student, or when author_user_id equals the current
				// student or user id.
				if(session.isMasterStudent()||authorId.equals(session.getStudentOrUserId()))
					canEdit=true;
				if(canEdit){
					topBar.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
				}
			}
			break;
		case TaskType_DiaryConfirm:
			// Mirrors the confirmed state that bindRule sets: the button is disabled and shows the
			// locale's on image.
			confirmButton.setEnabled(false);
			{
				if(UserSession.isChineseLocale(this)){
					confirmButton.setBackgroundResource(R.drawable.inner_endorse_on);
				}
				else
					confirmButton.setBackgroundResource(R.drawable.diaryinner_endorse_on_en);
			}
			break;
		case TaskType_DiaryComment:
			// Clearing replyId and notifying the emoji grid removes its check mark; the field is
			// emptied and the detail reloaded so the new comment appears.
			replyId=null;
			if(emojiAdapter!=null){
				emojiAdapter.notifyDataSetChanged();
			}
			((EditText)findViewById(R.id.comment_editText)).setText("");
			UserSession.getInstance(this).executeTask(UserSession.buildDiaryDetailParams(diaryId), this);
			AndroidUtils.hideSoftInput(DiaryDetailActivity.this);
			break;
		case TaskType_DiaryDelete:
			// The update event is posted before finish, so subscribers receive it with the result
			// even though this screen then closes.
			EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Diary,result));
			finish();
			break;
		}
	}

	@Override
	public void onEventMainThread(EventMessage msg) {
		super.onEventMainThread(msg);
		if(msg.type==EventType.Event_Update_DiaryDetails){
			topView.setRefreshing(true);
			UserSession.getInstance(this).executeTask(UserSession.buildDiaryDetailParams(diaryId), this);
		}
	}
	
	
}

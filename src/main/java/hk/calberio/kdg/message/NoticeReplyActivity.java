/*
 * Shows one notice to the signed-in user and lets them fill in its reply slip: radio, multi-select
 * and free-text questions with nested child questions, skip-to rules, per-option quotas and
 * amounts, and uploaded attachments. onCreate reads the notice from the TaskParams notice
 * settings, builds the page and asks the server for the questions. onTaskResult receives them,
 * handleNoticeData assembles the questions array, applySkipRules restores skip state, and
 * QuestionItemHolder renders each entry. Answer changes are written straight into the shared
 * questions JSON objects, followed by notifyDataSetChanged, so the JSON and not the views holds
 * the state. submitReply runs collectAnswers to check that JSON and flatten it into
 * teacherReplies, then sends it, optionally after a password check.
 */
package hk.calberio.kdg.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.prirario.widget.GuideGallery;
import com.prirario.widget.ViewHolder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.NoticeTeacherReplyData;
import hk.calberio.kdg.biometrics.VerifyDialog;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.cos.CosUploadActivity;
import hk.calberio.kdg.eshop.EShopNoticeGoodsActivity;
import hk.calberio.kdg.eshop.GoodsDetailActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.widget.CustomNoticeCountView;
import hk.calberio.kdg.widget.CustomSelectButton;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.MathUtil;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.RoundProgressBar;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ShapeDrawables.CornerStyle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通告回复页面
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoticeReplyActivity extends BaseActivity {
	/**
	 * Custom list that holds the header view, one row per entry of questions, and the upload
	 * footer added by initUploadView.
	 */
	FullListView 			listView;
	/**
	 * When false, handleNoticeData leaves the server questions out of questions. The TYPE_DOT
	 * row's click flips it, and the change only shows after the next question load.
	 */
	boolean includeQuestions = true;
	/**
	 * Header inflated in initListView; it holds the image gallery, the date text, the expired and
	 * replenish badges, and a top spacer that is later sized to the navbar.
	 */
	ViewGroup 				headerView;
	/**
	 * Adapter over questions; almost every click handler in QuestionItemHolder calls its
	 * notifyDataSetChanged so the list is redrawn from the JSON.
	 */
	BaseListAdapter 		questionAdapter;
	String 					noticeId;
	/**
	 * Notice JSON chosen in onCreate. Most methods read it without a null check, so they depend on
	 * onCreate having set it before initView runs.
	 */
	JSONObject 				notice;
	/**
	 * Image URLs split from the notice's comma-separated imgs field; null when the notice has
	 * none, and then the gallery is hidden.
	 */
	JSONArray 				noticeImages;
	/**
	 * Both navbar fields point at the same view; the list uses it to hide the bar while scrolling
	 * and to size the header spacer.
	 */
	View 					navbarContainer;
	View navbarView;
	/**
	 * Server response to the question request: list, reply_time, the annex settings (hasAnnex,
	 * annexNum, annexRequired, annexDescription) and use_reply_pwd. Null until the first
	 * TaskType_NoticeQuestion result, and several methods return early while it is null.
	 */
	JSONObject				replyInfo;
	/**
	 * Flat answer list rebuilt by collectAnswers on each submit and handed to
	 * buildTeacherReplyParams.
	 */
	ArrayList<NoticeTeacherReplyData> teacherReplies;
	int replyType;
	/**
	 * Set from has_charge in onCreate but forced to false when opened from the pay record; it
	 * controls the total-amount bar and the list's bottom padding.
	 */
	private boolean hasCharge;//是否关联付费项目
	private RelativeLayout totalReplyLayout;
	private TextView totalMoneyView;
	/**
	 * True when the notice's user id equals the current user id, compared ignoring case in
	 * onCreate.
	 */
	private boolean isOwnNotice;
	private GuideGallery guideGallery;
	private BaseAdapter noticeAdapter;


	/**
	 * Entries the list renders, in order: an optional TYPE_ANNEX group of notice files, a TYPE_DOT
	 * marker, then the server questions. Answers, skip flags and collapse flags are written into
	 * these objects in place.
	 */
	JSONArray questions;
	/**
	 * Copy of only the server questions, without the file group or the marker entry.
	 */
	JSONArray replyItems;
	/**
	 * Title prefixes for questions and child questions; onCreate replaces both with localized
	 * strings followed by a space.
	 */
	private String questionLabel = "问题";
	private String subQuestionLabel = "子问题";
	/**
	 * The opposite of update_student_reply from the server. It disables inputs and option clicks,
	 * hides the add and delete file controls, and makes submitReply stop with a message.
	 */
	boolean isReadOnly;
	/**
	 * Parsed anew from the string form of the notice settings, so changes made to it stay on this
	 * object.
	 */
	JSONObject 			pageData;
	/**
	 * Id of the agenda item that opened this page, sent with the read mark when is_read is not 1.
	 */
	String dataId;
	/**
	 * Taken from TaskParams.isMasterStudent in onCreate; in updateBottomBar and showReplyStatus a
	 * main parent always gets a reply button.
	 */
	boolean isMainParent;
	JSONArray fileList; // 通告附件列表
	/**
	 * Owned by this page once created; onActivityResult also puts a newly created array into
	 * replyInfo so both refer to the same array.
	 */
	private JSONArray annexFiles; // 回复上传的文件列表
	/**
	 * Upload footer inflated in initUploadView and filled by refreshAnnexList.
	 */
	View uploadView;
	private boolean isFinished;
	private boolean isLoaded;
	boolean isFirstChildSelected; //判断单选题的第一个选项是否被点击
	boolean isPayRecord; // 从通告缴费记录打开
	private boolean hasGoods; // 有商品关联
	
	/**
	 * Text after the first '=' of the last localaccess URL, passed on to GoodsDetailActivity.
	 */
	private String localAccessCode;
	/**
	 * Request code used when opening CosUploadActivity and checked again in onActivityResult.
	 */
	private static final int REQUEST_UPLOAD_FILE = 101;
	
	// 绑定总金额View
	private void bindTotalView (){
		// Needs the content view set, so initView calls it last. The visible-range callback and
		// calculateTotalMoney later use totalReplyLayout and totalMoneyView without null checks.
		totalReplyLayout = (RelativeLayout)findViewById(R.id.notice_totle_reply_relativeLayout);
		totalMoneyView = (TextView)totalReplyLayout.findViewById(R.id.notice_money_text_view);
	}
	
	/**
	 * Sets up the header's image pager: indicator dots anchored bottom-right with 17 dp and 45 dp
	 * margins, and an adapter that shows one centre-cropped ImageView per noticeImages URL.
	 * Tapping any image opens the whole image array in a PhotoViewPopup. It reads headerView, so
	 * it must run after initListView.
	 */
	protected void initGuideGallery() {
		guideGallery = (GuideGallery) headerView
				.findViewById(R.id.guideGallery);

		guideGallery.setIndicatorStyle(R.drawable.bg_point_p,
				R.drawable.bg_point_n,
				DensityUtils.dpToPx(this, 8),
				DensityUtils.dpToPx(this, 8),
				DensityUtils.dpToPx(this, 10));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);

		params.rightMargin = DensityUtils.dpToPx(this, 17);
		params.bottomMargin = DensityUtils.dpToPx(this, 45);

		guideGallery.setGuideLayoutParams(params);

		noticeAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				// getCount reads noticeImages on every call, so the pager follows whichever array
				// is current; getView builds a new ImageView each time rather than reusing
				// convertView.
				return noticeImages == null ? 0 : noticeImages
						.length();
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				 ImageView iv = new ImageView(NoticeReplyActivity.this);
				 iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				 iv.setLayoutParams(new Gallery.LayoutParams(
				 				Gallery.LayoutParams.MATCH_PARENT,Gallery.LayoutParams.MATCH_PARENT));

				ImageLoaderHelper.displayDefault(noticeImages
						.optString(position), iv);
				
				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returns early if the images were cleared after the view was built; the
						// popup receives the whole array, not only the tapped URL.
						if(noticeImages == null || noticeImages.length() == 0){
							return ;
						}
						PhotoViewPopup photoViewPopup = new PhotoViewPopup(NoticeReplyActivity.this, 0);
						photoViewPopup.setImagesArray(noticeImages);
						photoViewPopup.show(guideGallery);
					}
				});
				return iv;
			}
		};

		guideGallery.setAdapter(noticeAdapter);
	}
	
	/**
	 * Fills the header from notice: gallery visibility, the date range, the expired badge and the
	 * replenish badge. Without a notice only the bottom time row is changed.
	 */
	protected void initNoticeInfo() {
		if (notice != null) {
			int noticeType = notice.optInt("notice_type");
			if (noticeImages == null
					|| noticeImages.length() == 0) {
				findViewById(R.id.guideGallery).setVisibility(View.GONE);
			} else {
				findViewById(R.id.guideGallery).setVisibility(View.VISIBLE);
			}
			
			String start_date = notice.optString("start_date");
			String end_date = notice.optString("end_date");
			// Both dates are parsed and formatted again as yyyy-MM-dd around a localized joining
			// word; if either fails to parse, the catch leaves the date text as it was.
			DateFormat myDate = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date noticeStartDate = myDate.parse(start_date);
				Date noticeEndDate = myDate.parse(end_date);
				String dateStr = myDate.format(noticeStartDate)
						+ getString(R.string.notice_to)
						+ myDate.format(noticeEndDate);
				((TextView) findViewById(R.id.notice_start_date))
						.setText(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//过期标识
			if(isDatePassed(notice.optString("end_date"))){
				findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.notice_out_date).setVisibility(View.GONE);	
			}

			// student_status 3 shows the replenish badge; any other value, including a missing one
			// read as 0, hides it.
			if (notice.optInt("student_status") == 3) {
				findViewById(R.id.notice_replenish).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.notice_replenish).setVisibility(
						View.GONE);
			}
		}
		// The bottom time row is hidden whatever the notice holds.
		findViewById(R.id.bottom_time_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Builds the list: header, question adapter, refresh and scroll listeners, the navbar
	 * auto-hide link and the upload footer. It must run before loadNoticeQuestions,
	 * initGuideGallery, initNoticeInfo and any server result, because those use listView,
	 * headerView or uploadView.
	 */
	protected void initListView() {
		navbarContainer = navbarView = findViewById(R.id.notice_navbar);
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		headerView = (ViewGroup) View.inflate(this,
				R.layout.listcell_notice_question_header, null);
		listView.addHeader(headerView);

		listView.setAutoScrollToolBar(navbarView);
		listView.setIsAutoScroll(true);
		// A row view is inflated only when no recycled view is given; its QuestionItemHolder lives
		// in the view's tag and is bound again to whatever question now sits at position.
		listView.setAdapter(questionAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				return questions == null ? 0 : questions.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = new QuestionItemHolder(NoticeReplyActivity.this,
							R.layout.listcell_notice_question).getItemView();

				if (questions != null && questions.length() > 0) {
					JSONObject item = questions.optJSONObject(position);
					QuestionItemHolder holder = (QuestionItemHolder) convertView
							.getTag();
					holder.bindQuestion(position, item);
				}

				return convertView;
			}

		});

		// onLoadMore and onItemClick do nothing; only refresh, state changes and the scroll
		// listener below have effects.
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onLoadMore() {

			}

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads only for notice_type 1; for other types it just ends the
				// refresh state.
				if (notice.optInt("notice_type") != 1) {
					listView.resetState();
					return;
				}

				HashMap<String, Object> params = TaskParams
						.buildNoticeQuestionParams(noticeId);

				// Same request as loadNoticeQuestions, with the student id taken from the
				// launching intent; the reply comes back in onTaskResult.
				params.put("params_student_id" ,getIntent().getStringExtra("student_id"));
                TaskParams.getInstance(NoticeReplyActivity.this)
						.executeTask(params, NoticeReplyActivity.this);
			}

			@Override
			public void onStateChanged(int state) {
				// The state codes are only logged; the one real effect, after the switch, is
				// clearing focus from whatever view holds it on any state change.
				Logger.warnMessage("state>>>" + state);
				String message = "";
				switch (state) {
				case 1:
					message = "到底了";
					Logger.warnMessage("state>>>"+message + state);
					break;
				case FullListView.SCROLL_STATE_CHANGED:
					message = "开始/结束滑动";
					Logger.warnMessage("state>>>"+message + state);
					break;
				case 100:
					message = "停止";
					Logger.warnMessage("state>>>"+message + state);
					break;
				case FullListView.SCROLL_UP:
					message = "向上滑动";
					Logger.warnMessage("state>>>"+message + state);
					break;
				case FullListView.SCROLL_DOWN:
					message = "向下滑动";
					Logger.warnMessage("state>>>"+message + state);
					break;
				default:
					break;
				}
				//清除当前焦点
				View userView = NoticeReplyActivity.this.getCurrentFocus();
		         if (userView != null) {
		                 userView.clearFocus();
		         }
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});

		listView.setOnScrollChangedListener(new FullListView.OnScrollChangedListener() {

			@Override
			public void onVisibleRangeChanged(int startIndex, int size) {
				// Runs each time the visible range changes, so it re-applies the bottom panel
				// again and again. User type 2, or a notice_type other than 1, hides the reply bar
				// and total, drops the list padding and, for goods notices, shows a buy button
				// that opens EShopNoticeGoodsActivity with goods_ids.
				View bottomlayout = findViewById(R.id.replay_bottom_layout);
				View noticeDotLayout = bottomlayout
						.findViewById(R.id.notice_dot_layout);
				//商城底部面板
				View bottombuyBtnTv = (TextView) findViewById(R.id.notice_buy_btn);
				if (TaskParams.getInstance(NoticeReplyActivity.this)
						.getUserType() == 2
						|| notice.optInt("notice_type") != 1) {
					noticeDotLayout.setVisibility(View.GONE);
					listView.getPrototype().setPadding(0, 0, 0, 0);
					bottomlayout.setVisibility(View.GONE);
					totalReplyLayout.setVisibility(View.GONE);
					if (hasGoods) {
						bottombuyBtnTv.setVisibility(View.VISIBLE);
						bottombuyBtnTv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(NoticeReplyActivity.this,EShopNoticeGoodsActivity.class);
								intent.putExtra("goods_ids", notice.optString("goods_ids"));
								startActivity(intent);
							}
						});
					} else {
						bottombuyBtnTv.setVisibility(View.GONE);
					}
				}else {
					// Otherwise the reply bar shows, with the total when hasCharge. Both size
					// branches hide the dot layout and call updateBottomBar with false; the
					// short-range branch also makes the dot layout jump to list position 2 when
					// tapped.
					bottomlayout.setVisibility(View.VISIBLE);
					totalReplyLayout.setVisibility(hasCharge ? View.VISIBLE : View.GONE);
					if (size >= 2) {
						noticeDotLayout.setVisibility(View.GONE);
						updateBottomBar(false);
					}
					if (size < 2) {
						noticeDotLayout.setVisibility(View.GONE);
						noticeDotLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								listView.getPrototype().setSelection(2);
							}
						});
						updateBottomBar(false);
					}
				}
				
			}
		});

		// Posted so it runs after layout, when navbarView has a height: the header spacer is made
		// as tall as the navbar and the refresh header is offset by that height plus 50.
		listView.post(new Runnable() {

			@Override
			public void run() {
				View topBarLine = headerView.findViewById(R.id.top_bar_line);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)topBarLine.getLayoutParams();
				layoutParams.height = navbarView.getHeight();
				topBarLine.setLayoutParams(layoutParams);
				listView.setRefreshHeader(false, 0, navbarView.getHeight() + 50);
			}
		});
		
		// Adds the upload footer, so listView must already exist here.
		initUploadView();
	}
	
	/**
	 * Starts the question request for notice_type 1 with the refresh indicator running; the data
	 * arrives in onTaskResult. For any notice that has a notice_type the header's empty-content
	 * view is hidden.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void loadNoticeQuestions(){
		if (notice != null && notice.has("notice_type")) {
			int noticeType = notice.optInt("notice_type");

			// 回条加载数据
			if (noticeType == 1) {
				listView.startRefresh();

				HashMap<String, Object> params = TaskParams
						.buildNoticeQuestionParams(noticeId);

				params.put("params_student_id" ,getIntent().getStringExtra("student_id"));

				TaskParams.getInstance(this).executeTask(params, this);
			}

			headerView.findViewById(R.id.no_content_view).setVisibility(
					View.GONE);
		}
	}
	
	// 初始化文件上传视图; 
	public void initUploadView() {
		// Inflated without a parent; the white card stays hidden until refreshAnnexList finds
		// hasAnnex 1 in replyInfo.
		uploadView = LayoutInflater.from(this).inflate(R.layout.layout_notice_upload_file, null);
		// content-layout背景； 
		View contentLayout = uploadView.findViewById(R.id.content_layout);
		contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 3));
		contentLayout.setVisibility(View.GONE);
		
		// 添加文件按钮背景; 
		View addView = uploadView.findViewById(R.id.add_tv);
		addView.setBackground(ShapeDrawables.createStrokedDrawable(this, 5, 
		        Color.parseColor("#EBF3FE"), Color.parseColor("#D7EBFE"), 3));
		addView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 计算可上传的文件的数量； 
				int maxCount = replyInfo.optInt("annexNum");
				// Remaining slots are annexNum minus files already attached: annexNum 5 with 2
				// files gives canNum 3 and maxNum 5. At or over the limit a toast names the limit
				// and no upload starts.
				int realCount = maxCount;
				if (annexFiles != null && annexFiles.length() >= maxCount) {
					// 文件数量到达上限了，提示不能再添加文件； 
					ToastUtils.showToastMessage(String.format(getString(R.string.notice_upload_error_tip3), "" + maxCount));
					return;
				} else {
					if (annexFiles != null) {
						realCount -= annexFiles.length();
					}
				}
				
				// The upload result comes back in onActivityResult under REQUEST_UPLOAD_FILE.
				Intent intent = new Intent(NoticeReplyActivity.this.activityContext, CosUploadActivity.class);
				intent.putExtra("canNum", realCount);		// 最多上传几个； 
				intent.putExtra("maxNum", maxCount);		// 最大可上传数量；
				NoticeReplyActivity.this.startActivityForResult(intent, REQUEST_UPLOAD_FILE);
			}
		});
		
		listView.addFooter(uploadView);
	}
	
	/**
	 * WebView client for notice HTML: it keeps JavaScript on, adds the image-click script after
	 * each page loads, lets the user decide on certificate errors and sends every link out of the
	 * WebView.
	 */
	private class NoticeWebViewClient extends WebViewClient{
        WebView webView;
		public NoticeWebViewClient(WebView webView) {
            this.webView = webView;
        }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// JavaScript is switched on at both page start and page finish; the script injected by
			// injectImageClickScript needs it.
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			injectImageClickScript(view);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			// 证书错误时由用户选择是否继续
			showMsgDialog(getString(R.string.ssl_tips),new MsgDialog.ConfirmCallback() {
				
				@Override
				public void onClick() {
					handler.proceed();
				}
			},new MsgDialog.CancelCallback() {
				
				@Override
				public void onClick() {
					handler.cancel();
				}
			});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A URL containing localaccess opens the goods detail page with the notice id and type
			// 1; the code is everything after the first '=', so a URL ending in ?c=ab12 gives
			// ab12.
			if(url.contains("localaccess") ){
				localAccessCode = url.substring(url.indexOf("=") + 1);
				Intent intent = new Intent(NoticeReplyActivity.this, GoodsDetailActivity.class);
				intent.putExtra("noticeId", noticeId);
				intent.putExtra("code", localAccessCode);
				intent.putExtra("type", 1);
				startActivity(intent);
				return true;
			}		
			// Any other non-empty URL goes to an outside app through ACTION_VIEW. Returning true
			// in every case means the WebView itself never follows a link.
			if (!TextUtils.isEmpty(url)) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri contentUrl = Uri.parse(url);
				intent.setData(contentUrl);
				startActivity(intent);
			}
			return true;
		}
	}
	
	/**
	 * Wraps the notice's file list as one TYPE_ANNEX question whose options are the non-null file
	 * objects, so files render through the same row holder as questions. A null or empty list
	 * gives an empty array; otherwise the result has exactly one entry.
	 */
	protected JSONArray wrapAsQuestionGroup(JSONArray questions)
	{
		JSONArray questionGroup = new JSONArray();
		if(questions == null)
			questions = new JSONArray();
		
		// 文件列表包装为附件类型的问题；
			if(questions.length() > 0)
			{	
				JSONArray options = new JSONArray();
				for(int i = 0; i < questions.length(); i ++)
				{
					JSONObject question = questions.optJSONObject(i);
					if(question != null)
						options.put(question);
				}
				
				JSONObject objQuestion = new JSONObject();
				try {
					objQuestion.put("que_type", QuestionItemHolder.TYPE_ANNEX);
					objQuestion.put("options", options);
					questionGroup.put(objQuestion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		
		return questionGroup;
		
	}
	
	/**
	 * Sets the bottom bar: reply button, reply message, total-amount bar, shadows and the reply
	 * progress ring, from replyInfo, notice, hasGoods, hasCharge, isOwnNotice, isMainParent and
	 * the user type. It does nothing until replyInfo exists. isVisible decides the button and
	 * message in the not-own-notice branch; the list's scroll listener always passes false.
	 */
	private void updateBottomBar(boolean isVisible) {
		View bottombarView = findViewById(R.id.replay_bottom_layout);
		View dotLayout = bottombarView.findViewById(R.id.notice_dot_layout);
		if (replyInfo == null) {
			return;
		}
		Logger.warnMessage("isVisible====>" + isVisible);
		// 底部状态栏更新
		bottombarView.setVisibility(View.VISIBLE);

		View checkLayout = bottombarView.findViewById(R.id.check_layout);
		TextView teacherReplyBtn = (TextView) bottombarView
				.findViewById(R.id.btn_reply);
		// The button, total bar and both shadows start hidden, and each branch below turns back on
		// only what it needs.
		teacherReplyBtn.setVisibility(View.GONE);
		findViewById(R.id.notice_totle_reply_relativeLayout).setVisibility(View.GONE);
		TextView replymsgTv = (TextView) findViewById(R.id.tv_reply_msg);
		View replyShadow = bottombarView.findViewById(R.id.replyed_shadow);
		View btnReplyShadow = bottombarView.findViewById(R.id.btn_reply_shadow);
		btnReplyShadow.setVisibility(View.GONE);
		replyShadow.setVisibility(View.GONE);
		bottombarView.findViewById(R.id.check_layout_shadow);
		// Goods notices turn the reply button into a buy button with a cart icon; later branches
		// may change its text again.
		if (hasGoods) {
			//商品类通告 创建购买按钮
			Drawable drawableLeft = this.getResources().getDrawable(
					R.drawable.icon_cart_w);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			teacherReplyBtn.setGravity(Gravity.CENTER_VERTICAL);
			teacherReplyBtn.setCompoundDrawables(drawableLeft, null, null, null);
			teacherReplyBtn.setText(R.string.eshop_reply_buy);
		}
		if (isOwnNotice != true) {
			// 非本人通告时，显示回复情况，或者是否需要显示回复按钮；
			if (replyInfo.has("reply_time")) {
				// 非本人通告时，已经回复了
				if (hasGoods) {
					((RelativeLayout.LayoutParams) teacherReplyBtn.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.tv_reply_msg_buy);
					// Already replied on a goods notice: the button sits below the bought-message
					// line, is shown, and opens the goods list for goods_ids.
					TextView teacherBuyTv = (TextView) bottombarView.findViewById(R.id.tv_reply_msg_buy);
					teacherBuyTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
					teacherReplyBtn.setVisibility(View.VISIBLE);
					teacherReplyBtn.setText(R.string.eshop_buy_goods);
					teacherReplyBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(NoticeReplyActivity.this,EShopNoticeGoodsActivity.class);
							intent.putExtra("goods_ids", notice.optString("goods_ids"));
							startActivity(intent);		
						}
					});
				} else {
					replymsgTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
					if (isVisible) {
						replyShadow.setVisibility(View.VISIBLE);
					}
				}
			} else if (TaskParams.getInstance(this).getUserType() == 1) {
				// User type 1 who has not replied: the button and its shadow follow isVisible, and
				// the total also needs hasCharge.
				if (!isOwnNotice) {
					teacherReplyBtn
							.setVisibility(isVisible ? View.VISIBLE
									: View.GONE);
					findViewById(R.id.notice_totle_reply_relativeLayout)
							.setVisibility(isVisible && hasCharge ? View.VISIBLE
									: View.GONE);
					if (isVisible) {
						btnReplyShadow.setVisibility(View.VISIBLE);						
					}
				}
			} else if (isMainParent) {
				//是主家长
				teacherReplyBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.notice_totle_reply_relativeLayout)
						.setVisibility(hasCharge ? View.VISIBLE
								: View.GONE);
				if (isVisible) {
					btnReplyShadow.setVisibility(View.VISIBLE);						
				}
			} else {
				// Any other user sees the message line; the total bar is set twice and ends
				// hidden.
				replymsgTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				findViewById(R.id.notice_totle_reply_relativeLayout).setVisibility(
					isVisible && hasCharge ? View.VISIBLE : View.GONE);					
				findViewById(R.id.notice_totle_reply_relativeLayout)
				.setVisibility(View.GONE);
				if (isVisible) {
					replyShadow.setVisibility(View.VISIBLE);					
				}
			}
			// An open dot panel takes the place of the reply button and total bar.
			if (dotLayout.getVisibility() == View.VISIBLE) {
				teacherReplyBtn.setVisibility(View.GONE);
				findViewById(R.id.notice_totle_reply_relativeLayout).setVisibility(View.GONE);
			}
		}
		// Replies disabled without goods: the button and total are hidden, and user type 1 on a
		// charged notice sees the reply progress ring instead.
		if (notice.optInt("disable_reply") == 1 && hasGoods != true) {
			// 通告不可回复
			teacherReplyBtn.setVisibility(View.GONE);
			findViewById(R.id.notice_totle_reply_relativeLayout)
					.setVisibility(View.GONE);
			if (notice.optInt("has_charge") == 1
					&& TaskParams.getInstance(this).getUserType() == 1) {
				//上层阴影图隐藏
				btnReplyShadow.setVisibility(View.INVISIBLE);
				int noticeType = notice.optInt("notice_type");
				int percent = 0;
				TextView readmsgTv = (TextView) checkLayout
						.findViewById(R.id.reply_num);
				// 进度条
				RoundProgressBar replyProgressBar = (RoundProgressBar) checkLayout
						.findViewById(R.id.reply_progress);
				
				replyProgressBar.setVisibility(View.VISIBLE);
				//灰色
				replyProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
				try {
					// Percent is reply_num for notice_type 1, or read_num otherwise, divided by
					// send_num, times 100, truncated: 3 of 10 gives 30. Below 50 the count text
					// and ring are rose, at 50 or more teal.
					percent = (int) (((double) notice
							.optDouble(noticeType == 1 ? "reply_num"
									: "read_num") / (double) notice
							.optDouble("send_num")) * 100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (percent < 50) {
					readmsgTv
							.setTextColor(DiaryCellFactory.ROSE);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.ROSE);
				} else {
					readmsgTv
							.setTextColor(DiaryCellFactory.TEAL_MID);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
				}
				// 中文时数字与单位之间不加空格
				if(TaskParams.isChineseLocale(this)){
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ getString(R.string.notice_people));					
				}else{
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ " "
							+ getString(R.string.notice_people));						
				}
				replyProgressBar.setProgress(percent);
			}
		}else{
			// Own notice with status other than 0, for user type 1: the same progress ring
			// replaces the reply button and total.
			if(isOwnNotice && notice.optInt("status") != 0 && TaskParams.getInstance(this).getUserType() == 1){
				teacherReplyBtn.setVisibility(View.GONE);
				findViewById(R.id.notice_totle_reply_relativeLayout)
				.setVisibility(View.GONE);
				//上层阴影图隐藏
				btnReplyShadow.setVisibility(View.INVISIBLE);
				int noticeType = notice.optInt("notice_type");
				int percent = 0;
				TextView readmsgTv = (TextView) checkLayout
						.findViewById(R.id.reply_num);
				// 进度条
				RoundProgressBar replyProgressBar = (RoundProgressBar) checkLayout
						.findViewById(R.id.reply_progress);
				
				replyProgressBar.setVisibility(View.VISIBLE);
				//灰色
				replyProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
				try {
					// Same percent rule as above: 7 of 10 gives 70, shown in teal; the count text
					// has no space before the unit in a Chinese locale.
					percent = (int) (((double) notice
							.optDouble(noticeType == 1 ? "reply_num"
									: "read_num") / (double) notice
							.optDouble("send_num")) * 100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (percent < 50) {
					readmsgTv
							.setTextColor(DiaryCellFactory.ROSE);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.ROSE);
				} else {
					readmsgTv
							.setTextColor(DiaryCellFactory.TEAL_MID);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
				}
				// 中文时数字与单位之间不加空格
				if(TaskParams.isChineseLocale(this)){
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ getString(R.string.notice_people));					
				}else{
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ " "
							+ getString(R.string.notice_people));						
				}
				replyProgressBar.setProgress(percent);
			} else	if (notice.optInt("has_charge") == 1
					&& TaskParams.getInstance(this).getUserType() == 1) {
				// Charged notice for user type 1 outside the two cases above: the button and total
				// are hidden, and for someone else's notice with status 0 the method stops here
				// without a ring.
				teacherReplyBtn.setVisibility(View.GONE);
				findViewById(R.id.notice_totle_reply_relativeLayout)
				.setVisibility(View.GONE);
				if(!isOwnNotice && notice.optInt("status") == 0) return;
				//上层阴影图隐藏
				btnReplyShadow.setVisibility(View.INVISIBLE);
				int noticeType = notice.optInt("notice_type");
				int percent = 0;
				TextView readmsgTv = (TextView) checkLayout
						.findViewById(R.id.reply_num);
				// 进度条
				RoundProgressBar replyProgressBar = (RoundProgressBar) checkLayout
						.findViewById(R.id.reply_progress);
				
				replyProgressBar.setVisibility(View.VISIBLE);
				//灰色
				replyProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
				try {
					percent = (int) (((double) notice
							.optDouble(noticeType == 1 ? "reply_num"
									: "read_num") / (double) notice
							.optDouble("send_num")) * 100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (percent < 50) {
					readmsgTv
							.setTextColor(DiaryCellFactory.ROSE);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.ROSE);
				} else {
					readmsgTv
							.setTextColor(DiaryCellFactory.TEAL_MID);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
				}
			
				// 中文时数字与单位之间不加空格
				if(TaskParams.isChineseLocale(this)){
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ getString(R.string.notice_people));					
				}else{
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ " "
							+ getString(R.string.notice_people));						
				}
				replyProgressBar.setProgress(percent);
			}else if(notice.optInt("status") == 0 && TaskParams.getInstance(this).getUserType() == 1){
				teacherReplyBtn.setVisibility(View.GONE);
				findViewById(R.id.notice_totle_reply_relativeLayout)
				.setVisibility(View.GONE);
				if(!isOwnNotice) return;
				//上层阴影图隐藏
				btnReplyShadow.setVisibility(View.INVISIBLE);
				int noticeType = notice.optInt("notice_type");
				int percent = 0;
				TextView readmsgTv = (TextView) checkLayout
						.findViewById(R.id.reply_num);
				// 进度条
				RoundProgressBar replyProgressBar = (RoundProgressBar) checkLayout
						.findViewById(R.id.reply_progress);
				
				replyProgressBar.setVisibility(View.VISIBLE);
				//灰色
				replyProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
				try {
					percent = (int) (((double) notice
							.optDouble(noticeType == 1 ? "reply_num"
									: "read_num") / (double) notice
							.optDouble("send_num")) * 100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (percent < 50) {
					readmsgTv
							.setTextColor(DiaryCellFactory.ROSE);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.ROSE);
				} else {
					readmsgTv
							.setTextColor(DiaryCellFactory.TEAL_MID);
					replyProgressBar
							.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
				}
				// 中文时数字与单位之间不加空格
				if(TaskParams.isChineseLocale(this)){
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ getString(R.string.notice_people));					
				}else{
					readmsgTv.setText(notice
							.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ " "
							+ getString(R.string.notice_people));						
				}
				replyProgressBar.setProgress(percent);
			}
		}
	}
	
	/**
	 * Sums the money for the current answers into totalMoneyView, and does nothing while that view
	 * is not visible. For each radio or multi question with a user_answer, each chosen option adds
	 * MathUtil.divide(amount, targetquota), amount defaulting to 0 and targetquota to 1. If the
	 * chosen option has children, the chosen options of those children are added instead of the
	 * option itself. Options of amount 100 with targetquota 2 and amount 30 with none give 50 +
	 * 30.
	 */
	private void calculateTotalMoney(){
		if(totalMoneyView.getVisibility() != View.VISIBLE) return;
		Double result = 0d;
		JSONArray contentArray = questions;
		//同步问题
		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject objQuestion = contentArray.optJSONObject(i);
			int queType = 0;
			queType = objQuestion.optInt("que_type");
			if(queType != QuestionItemHolder.TYPE_RADIO && queType != QuestionItemHolder.TYPE_MULTI) continue;
			// Questions without a user_answer add nothing; children are tested the same way
			// through their own user_answer.
			if(objQuestion.has("user_answer")){
				JSONArray options = objQuestion.optJSONArray("options");
				if(options == null || options.length() <= 0) continue;
				for (int j = 0; j < options.length(); j++) {
					JSONObject option = options.optJSONObject(j);		
					if(option == null || !hasAnswerId(objQuestion.optString("user_answer"), option.optInt("id"))) continue;
					JSONArray childs = option.optJSONArray("childs");
					if(childs != null && childs.length() > 0){
						for (int k= 0; k < childs.length(); k++) {
							JSONObject child = childs.optJSONObject(k);
							if(child == null) continue;
							if(!child.has("user_answer")) continue;
							JSONArray options2 = child.optJSONArray("options");
							if(options2 == null) continue;
	    					String user_answer = child.optString("user_answer");
							for (int l = 0; l < options2.length(); l++) {
								JSONObject option2 = options2.optJSONObject(l);
								if(hasAnswerId(user_answer, option2.optInt("id"))){
									Double temp = MathUtil.divide(option2.optDouble("amount",0),option2.optDouble("targetquota",1));
									result = MathUtil.add(result, temp);
								}
								
							}
						}
					}else{
						Double temp = MathUtil.divide(option.optDouble("amount",0),option.optDouble("targetquota",1));
						result = MathUtil.add(result, temp);
					}
				}

			}
		}
		// The Double is shown with Double.toString, so a sum of 80 shows as 80.0.
		totalMoneyView.setText(result.toString());
	}
	
	// 初始化显示
	private void initView() {
		// Order matters: initListView creates listView and headerView before loadNoticeQuestions,
		// initGuideGallery and initNoticeInfo use them, and bindTotalView at the end needs the
		// content view.
		setContentView(R.layout.activity_notice_details);

		initListView();
		// notice_type 2 reserves 100 px of bottom padding; otherwise a charged notice reserves 60.
		if (notice.optInt("notice_type") == 2) {
			listView.setPadding(0, 0, 0, 100);
		} else if (hasCharge) {
			listView.setPadding(0, 0, 0, hasCharge ? 60 : 20);
		}

		loadNoticeQuestions();

		initGuideGallery();

		initNoticeInfo();

		((TextView) findViewById(R.id.navbar_top_title))
				.setText(getIntent().getStringExtra("user_name") + " 回條");
		// The title is the intent's user_name plus a fixed suffix, given full width and 15 dp of
		// margin above and below.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = DensityUtils.dpToPx(this, 15);
		titleParams.bottomMargin = DensityUtils.dpToPx(this, 15);
		((TextView) findViewById(R.id.navbar_top_title)).setLayoutParams(titleParams);
		((TextView) findViewById(R.id.notice_number_tv)).setText(notice
				.optString("number"));

		findViewById(R.id.temp_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// The submit button is always shown and runs the same submitReply path as the bottom reply
		// button.
		findViewById(R.id.submit_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.submit_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitReply();
			}
		});
		//去掉底部菜单的显示
		findViewById(R.id.notice_dot_layout).setVisibility(View.GONE);
		//绑定总数据视图
		bindTotalView();

	}
	
	// 插入图片的点击js代码
	 private void injectImageClickScript(WebView view) {
	 // Collects the src of every img into one comma-joined string with a trailing comma, and makes
	 // each image call openImage with that whole list on the JavaScript object named imagelistner.
	 // NoticeWebViewClient runs it after each page finishes.
	 view.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); var imgs = \"\";for(var i=0;i<objs.length;i++){imgs += objs[i].src + \",\";}for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {  window.imagelistner.openImage(imgs);    }  } })()");
	 }

	// 接收来自js调用的方法
	public class ImageJsBridge {
		private Context context;
		WebView 	webView;
		public ImageJsBridge(Context context, WebView webView) {
			this.context = context;
			this.webView = webView;
		}

		/**
		 * Splits the list from the injected script, where split drops the trailing empty piece,
		 * and opens all images in a popup. Bridge calls arrive off the UI thread, so the popup is
		 * built inside runOnUiThread.
		 */
		@JavascriptInterface
		public void openImage(String urlslist) {
			System.out.println("===imgs>" + urlslist);
			if (urlslist == null || urlslist.length() == 0) {
				return;
			}
			final String[] imgs = urlslist.split(",");
			NoticeReplyActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PhotoViewPopup photoViewPopup = new PhotoViewPopup(NoticeReplyActivity.this, 0);
					photoViewPopup.setUrls(imgs);
					photoViewPopup.show(webView);
				}
			});
		}
	}

	/**
	 * Row holder for the question list. The row layout holds one section per type; bindQuestion
	 * hides all of them, then shows and fills the one matching que_type. The TYPE_ constants are
	 * the que_type values: 1 radio, 2 multi-select, 3 text, 4 file group, 5 marker, 6 reply time,
	 * 7 tip.
	 */
	class QuestionItemHolder extends ViewHolder {
		public static final int TYPE_RADIO = 1;
		public static final int TYPE_MULTI = 2;
		public static final int TYPE_REMARK = 3;
		public static final int TYPE_ANNEX = 4;
		public static final int TYPE_DOT = 5;
		public static final int TYPE_TIME = 6;
		public static final int TYPE_TIP = 7;

		public QuestionItemHolder(Context context, int layoutId) {
			super(context, layoutId);
		}

		/**
		 * Ties an EditText to one field of a question object. The question is read from the tag
		 * rather than the captured parameter. The watcher left from an earlier bind of this
		 * recycled view is removed before a new one is added.
		 */
		protected void bindEditText(final EditText edittext,
				final JSONObject question, final String field) {
			edittext.setEnabled(!isReadOnly);
			
			edittext.setOnClickListener(focusSelectListener);

			edittext.setTag(question);

			TextWatcher oldWatcher = (TextWatcher) edittext.getTag(R.id.remark);
			if (oldWatcher != null) {
				edittext.removeTextChangedListener(oldWatcher);
			}
			TextWatcher watcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						((JSONObject) edittext.getTag()).put(field, edittext
								.getText().toString().trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// The watcher is stored under the R.id.remark tag key so the next bind of this
			// EditText can find and remove it.
			edittext.setTag(R.id.remark, watcher);
			edittext.addTextChangedListener(watcher);

			// setText runs after the watcher is attached, so it fires afterTextChanged and writes
			// the trimmed text back; a field missing from the question is therefore stored as an
			// empty string once the row is bound.
			edittext.setText(question.optString(field));

		}

		// 构建子问题视图
		protected  View buildChildView(final JSONObject objQuestion,
				final JSONArray questions,final JSONObject child){
			// Builds the card for one child question of a chosen option. objQuestion is the parent
			// question and questions is the child array that child skip rules act on. A skipped
			// child gets a grey card and a skipped suffix on its title; isItemExpand true
			// collapses the card to its title.
			final int isSkipQuestion = child.optBoolean("isSkipQuestion") ? 1 :0;
			View view = (RelativeLayout)View.inflate(context, R.layout.notice_list_child, null);
			LinearLayout childlayout = (LinearLayout)view.findViewById(R.id.child);
			childlayout.removeAllViews();
			// Subsidy marker in the parent's radio section; a chosen child option with
			// has_subsidize 1 makes it visible.
			final TextView tv = (TextView)itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(child.optString("question"));
			final int queType = child.optInt("que_type");
			TextView child_top_title = (TextView)view.findViewById(R.id.child_top_title);
			TextView child_top_right = (TextView)view.findViewById(R.id.child_top_right);
			
			
			// Flips isItemExpand and redraws; the toggle is visible only on skipped children, so
			// this is how a collapsed skipped child is opened.
			child_top_right.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if(child.optBoolean("isItemExpand")){
							child.put("isItemExpand", false);
						}else{
							child.put("isItemExpand", true);
						}
						
					}catch (JSONException e) {
						e.printStackTrace();
					}
					questionAdapter.notifyDataSetChanged();
				}
			});
		
			
			if(isSkipQuestion == 1){
				
				view.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0F0F0"),
						3));
				child_top_title.setText(subQuestionLabel+child.optString("no")+" ("+getString(R.string.skip_skipped)+")");
				child_top_right.setVisibility(View.VISIBLE);
			}else{
				
				view.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F7F7F7"),
						3));
				child_top_title.setText(subQuestionLabel+child.optString("no"));
				child_top_right.setVisibility(View.GONE);
			}
			if(child.optBoolean("isItemExpand")){
				child_top_right.setText(R.string.vod_read_more);
				childlayout.setVisibility(View.GONE);
				title.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20));
				
			}else{
				child_top_right.setText(R.string.vod_retract);
				childlayout.setVisibility(View.VISIBLE);
				title.setPadding(0, 0, 0, 0);
			}
			
			
			switch (queType) {
			case QuestionItemHolder.TYPE_RADIO:
			case QuestionItemHolder.TYPE_MULTI:
				final JSONArray options = child.optJSONArray("options");
				if(options == null || options.length() <= 0) break;
				final TextView supportView1 = tv;
				for (int i = 0; i < options.length(); i++) {
					final JSONObject option = options.optJSONObject(i);
					if(option == null) continue;
					final CustomSelectButton selectButton = new CustomSelectButton(context);
					selectButton.setMargins(15, 0, 0, 0);
					
					selectButton.setSelectText(option.optString("content"), "#282828", 15, false);
					// The amount is prefixed with $ and shown only when amount is non-empty.
					selectButton.setAmountText("$"+ option.optString("amount"), "#8AC14F", 15, true, !option.optString("amount").equals(""));
					// checked reflects the answer when the card was built; each click redraws the
					// list, which builds new buttons with fresh values.
					final boolean checked = hasAnswerId(child.optString("user_answer"), option.optInt("id"));
					
					if(queType == QuestionItemHolder.TYPE_RADIO){
						selectButton.setIconResAndSize(checked ? R.drawable.form_radio_on : R.drawable.form_radio_off, 23,23);
					}else if(queType == QuestionItemHolder.TYPE_MULTI){
						selectButton.setIconResAndSize(checked ? R.drawable.form_check_sq_on : R.drawable.form_check_sq_off1, 23,23);
					}
					
					if(checked && option.optInt("has_subsidize") == 1 ){
						supportView1.setVisibility(View.VISIBLE);
					}
					if(option.optInt("has_subsidize") == 1 ){
						selectButton.setSupportVisibility(true);
						selectButton.setOriginalAmountText("$"+ option.optString("original_amount"), "#646464", 11, true, !option.optString("original_amount").equals(""));
					}
					
					if(option.optInt("has_limit_num") == 1 ){
						selectButton.setNumberLimitVisibility(true);
					}
					// skipQuestionNo 0 means no skip, -1 skips to the end, and any other value is
					// the target number, inside the child list when skipChild is true.
					int skipNo = option.optInt("skipQuestionNo");
					if(skipNo != 0){
						selectButton.setSkipTipsVisibility(true);
						if(skipNo == -1 ){
							selectButton.setSkipTipsText(getString(R.string.skip_to_end));
						}else{
							final boolean skipChild = option.optBoolean("skipChild");
							if(skipChild){
								selectButton.setSkipTipsText(getString(R.string.skip_jump_to_child_question)+" "+skipNo);
							}else{
								selectButton.setSkipTipsText(getString(R.string.skip_jump_to_question)+" "+skipNo);
							}
						}
					}
					
					selectButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(isReadOnly) return;
							
							switch (queType) {
							case QuestionItemHolder.TYPE_RADIO:
								// Tapping the already chosen radio option, or any option of a
								// skipped child, does nothing.
								if(checked)
									return;
								//是否被跳题了
								if(child.optBoolean("isSkipQuestion")) return;
								
								try {
									// Child radio answers are stored as the int id; hasAnswerId
									// compares against the string form, so the id still matches.
									child.put("user_answer", option.optInt("id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								//是否有补助
								if(option.optInt("has_subsidize") == 1 ){
									supportView1.setVisibility(View.VISIBLE);
								}else{
									
									supportView1.setVisibility(View.GONE);
								}
								
								//是否跳题
								if(option.optBoolean("skipChild")){
									// With skipChild the skip runs between sibling children.
									// Otherwise it is applied to top-level questions from the
									// parent's number, and applySkipToChild with from equal to to
									// only clears skip flags on the later siblings without
									// skipping any.
									applySkipToChild(questions, child.optInt("no"), option.optInt("skipQuestionNo"));
									 
								}else{
									applySkipTo(objQuestion.optInt("no"),option.optInt("skipQuestionNo"));
									applySkipToChild(questions, child.optInt("no"), child.optInt("no"));
								}

								questionAdapter.notifyDataSetChanged();
								break;
							case QuestionItemHolder.TYPE_MULTI:
								
								//给选项赋值
								String answer =  child.optString("user_answer");
								// Multi-select children toggle the id in the comma list: a checked
								// id is removed, an unchecked one appended, so "4" plus 7 becomes
								// "4,7".
								if(checked){
									//去掉支持按钮
									supportView1.setVisibility(View.GONE);
								 	// The id is removed as a whole entry of the comma-separated answer.
								 	answer = removeAnswerId(answer, option.optInt("id"));
								}else{
									
									//判断是否是补助
									if(option.optInt("has_subsidize") == 1){
										supportView1.setVisibility(View.VISIBLE);
										
									}
									answer = answer+(answer.length() > 0 ? ","+option.optInt("id") : option.optInt("id")+"");
								}
								try {
									child.put("user_answer",answer);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								questionAdapter.notifyDataSetChanged();
								break;
							default:
								break;
							}
							
						}
					});
					childlayout.addView(selectButton);
					//如果有当前选项有名额选项
    				int maxquota = option.optInt("maxquota",0);
    				// Child options show the quota counter only when maxquota is above 1, while
    				// top-level options use any non-zero maxquota. The counter is visible only for
    				// a chosen option, and its value is saved as a string targetquota.
    				if(maxquota > 1){
    					final JSONObject countParam = option;
    					final CustomNoticeCountView countView = new CustomNoticeCountView(context);
    					countView.setRange(maxquota, countParam.optInt("minquota"));
    					countView.setCurruntCountText(countParam.optInt("targetquota"));
    					countView.setmRootViewVisibility(checked);
    					countView.setMClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int count = countView.getCurruntCount();
								//同步问题
								try {
									countParam.put("targetquota", ""+count);
									questionAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						});
    					childlayout.addView(countView);
    				}
				}
				
			
				break;
			case QuestionItemHolder.TYPE_REMARK:
				// Text child: a new EditText is built on every redraw, and bindEditText keeps
				// user_answer in step with it.
				EditText remark = new EditText(context);
				remark.setEnabled(!isReadOnly);
				remark.setBackgroundColor(Color.WHITE);
				remark.setText(child.optString("user_answer"));
				remark.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 70)));
				remark.setGravity(Gravity.LEFT | Gravity.TOP);
				remark.setTextSize(15);
				remark.setTextColor(Color.parseColor("#282828"));
				bindEditText(remark, child, "user_answer");
				childlayout.addView(remark);
				break;

			
			
			}
			
			return view;
			
		}
		
		/**
		 * Picks a file icon by substring of the lowercased name, tested in this order, so a name
		 * containing both .png and .pdf gets the image icon; anything unmatched gets the generic
		 * icon. .doc also matches .docx, .ppt matches .pptx and .xls matches .xlsx.
		 */
		protected int getFileIconRes(String filename)
		{
			int resId = R.drawable.file_type_file;
			String name = filename.toLowerCase();
			if(name.contains(".png"))
				resId = R.drawable.file_type_image;
			else if(name.contains(".jpeg") || name.contains(".jpg"))
				resId = R.drawable.file_type_image;
			else if(name.contains(".doc"))
				resId = R.drawable.file_type_doc;
			else if(name.contains(".pdf"))
				resId = R.drawable.file_type_pdf;
			else if(name.contains(".ppt"))
				resId = R.drawable.file_type_ppt;
			else if(name.contains(".xls"))
				resId = R.drawable.file_type_xls;
			else if(name.contains(".mp3"))
				resId = R.drawable.file_type_mp3;
			else if(name.contains(".mp4"))
				resId = R.drawable.file_type_mp4;
			
			return resId;
		}
		
		/**
		 * Called before each bind so a recycled row does not keep focus in a text field that now
		 * belongs to a different question.
		 */
		protected void clearRemarkFocus() {
			// 清除备注框的焦点；
			itemView.findViewById(R.id.item_radio).findViewById(R.id.remark).clearFocus();
			itemView.findViewById(R.id.item_multiselect).findViewById(R.id.notice_mul_remark).clearFocus();
			itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark).clearFocus();
			itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark_edit).clearFocus();
		}

		/**
		 * Renders one entry of questions into this row, reading and writing state directly on
		 * objQuestion. It ends by recomputing the total, so the total follows every redraw.
		 */
		public void bindQuestion(final int position,
				final JSONObject objQuestion) {

			if (objQuestion == null) {
				return;
			}

			LinearLayout line = (LinearLayout) itemView;

			// Every section is hidden first because a recycled row may last have shown another
			// type.
			for (int i = 0; i < line.getChildCount(); i++) {
				View child = line.getChildAt(i);

				child.setVisibility(View.GONE);
			}

			int queType = objQuestion.optInt("que_type");

			TextView replyMsg = (TextView) itemView
					.findViewById(R.id.reply_msg);

			clearRemarkFocus();

			switch (queType) {
			case TYPE_RADIO: {
				final boolean isSkipQuestion = objQuestion
						.optBoolean("isSkipQuestion");
				
				View itemView_layout = itemView
						.findViewById(R.id.item_radio);
				itemView_layout.setVisibility(View.VISIBLE);
				TextView title = (TextView) itemView.findViewById(R.id.title);
				title.setText(objQuestion.optString("question"));

				EditText remark_layout = (EditText) itemView_layout
						.findViewById(R.id.remark);

				bindEditText(remark_layout, objQuestion, "user_remark");
				remark_layout.setEnabled(!isSkipQuestion);
				
				if(!isReadOnly){
					remark_layout.setEnabled(!isSkipQuestion);
				}

				TextView radio_top_title = (TextView) itemView
						.findViewById(R.id.radio_top_title);
				RelativeLayout radioContentLayout = (RelativeLayout) itemView
						.findViewById(R.id.radio_content_layout);
				radioContentLayout.setVisibility(View.VISIBLE);
				TextView radio_top_right = (TextView) itemView
						.findViewById(R.id.radio_top_right);
				// The collapse toggle, visible only on skipped questions, flips isItemExpand and
				// redraws.
				radio_top_right.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (objQuestion.optBoolean("isItemExpand")) {
								objQuestion.put("isItemExpand", false);
							} else {
								objQuestion.put("isItemExpand", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						questionAdapter.notifyDataSetChanged();
					}
				});

				// 跳题提示
				View radio_top_tips_layout = (RelativeLayout) itemView
						.findViewById(R.id.radio_top_tips_layout);
				// The tip icon, visible for isskip 1 on questions that are not skipped, explains
				// the skip rule in a dialog.
				radio_top_tips_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showMsgDialog(getString(R.string.skip_question_tip),
								null, null);
					}
				});

				itemView.findViewById(R.id.child_layout).setVisibility(View.GONE);
				final TextView tv = (TextView) itemView
						.findViewById(R.id.item_radio).findViewById(
								R.id.support_view);

				JSONArray options = objQuestion.optJSONArray("options");
				
				LinearLayout radio_layout = (LinearLayout) itemView
						.findViewById(R.id.radio_layout);
				radio_layout.removeAllViews();
				
				if (options != null && options.length() > 0) {
					final LinearLayout content = radio_layout;
					final TextView supportView = tv;
					
					// Holds the children of the chosen option; they are drawn below the options
					// after the loop.
					JSONArray childs = null;
					for (int i = 0; i < options.length(); i++) {
						final JSONObject option = options.optJSONObject(i);
						if (option == null)
							continue;
						// Radio answers are stored here as the id in string form; hasAnswerId also
						// matches a single id with no commas.
						final boolean checked = hasAnswerId(objQuestion.optString(
								"user_answer"), option.optInt("id"));
						
						CustomSelectButton selectButton = new CustomSelectButton(context);
						if(checked){
							
							selectButton.setSelectText(option.optString("content"), "#7ab7fc", 15, false);
							selectButton.setAmountText("$"+ option.optString("amount"), "#7ab7fc", 15, true, !option.optString("amount").equals(""));
						}else{
							selectButton.setSelectText(option.optString("content"), "#282828", 15, false);
							selectButton.setAmountText("$"+ option.optString("amount"), "#282828", 15, true, !option.optString("amount").equals(""));
						}
	
						selectButton.setIconResAndSize(checked ? R.drawable.form_radio_on : R.drawable.form_radio_off, 23,23);
						
						
						selectButton.setMargins(15, 0, 0, 0);
						final int skipNo = option.optInt("skipQuestionNo");
						
						if(skipNo != 0){
							selectButton.setSkipTipsVisibility(true);
							if(skipNo == -1 ){
								selectButton.setSkipTipsText(getString(R.string.skip_to_end));
							}else{
								selectButton.setSkipTipsText(getString(R.string.skip_jump_to_question)+" "+skipNo);	
							}
						}
						
						selectButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Taps do nothing in read-only mode or on a skipped question.
								if (isReadOnly) {
									return;
								}
								
								if(objQuestion.optBoolean("isSkipQuestion")){
									return ;
								}
								//点击时判断是否是在选中第一个
								
								if(v == content.getChildAt(0)){
									// isFirstChildSelected is true only when the first view of the
									// options layout was tapped; any other tap also hides the
									// subsidy marker.
									isFirstChildSelected = true;
								}else{
									isFirstChildSelected = false;
									
									//没有点击第一个选项，取消支持的显示
									supportView.setVisibility(View.GONE);
									
								}
								
								// Tapping the already chosen option keeps its answer, but the skip
								// and child reset below still run.
								if(!checked){
									try {
										objQuestion.put("user_answer",""
												+ option.optInt("id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Re-applies the skip for the tapped option; a skipNo of 0
								// un-skips the questions after this one and re-applies their own
								// skips, as described at applySkipTo.
								applySkipTo(
										objQuestion.optInt("no"),
										skipNo);
								// 切换选项时，清空子问题的回答和跳题状态
								JSONArray childs = option
										.optJSONArray("childs");
								// Children of the tapped option lose their answers, skip flags and
								// collapse flags, so choosing an option again starts its children
								// blank.
								if (childs != null) {
									for (int i = 0; i < childs.length(); i++) {
										try {
											childs.optJSONObject(i).put(
													"user_answer", "");
											childs.optJSONObject(i).put(
													"isSkipQuestion", false);
											childs.optJSONObject(i).put(
													"isItemExpand", false);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								
								questionAdapter.notifyDataSetChanged();
								
							}
						});
						
						content.addView(selectButton);
						
						// Only the chosen option's children are drawn.
						if (checked) {
							childs = option.optJSONArray("childs");
						}
						int maxquota = option.optInt("maxquota", 0);
						 // The counter appears for any non-zero maxquota, ranges between minquota
						 // and maxquota, and is visible only for the chosen option.
						 if (maxquota != 0) {
							final JSONObject countParam = option;
						final CustomNoticeCountView countView = new CustomNoticeCountView(
								context);
						countView.setRange(maxquota, countParam.optInt("minquota"));
						countView.setCurruntCountText(countParam
								.optInt("targetquota"));
						countView.setmRootViewVisibility(checked);
						countView
								.setMClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int count = countView
												.getCurruntCount();
										// 同步问题
										try {
											countParam.put("targetquota", ""
													+ count);
											questionAdapter
													.notifyDataSetChanged();
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								});
						radio_layout.addView(countView);

					}
					}

					View divider = itemView.findViewById(
							R.id.item_radio).findViewById(R.id.child_layout_line);
					divider.setVisibility(View.GONE);
					LinearLayout childLayout1 = (LinearLayout) itemView
							.findViewById(R.id.child_layout);
					childLayout1.removeAllViews();
					// The child area is INVISIBLE, keeping its space, when no chosen option has
					// children.
					childLayout1.setVisibility(View.INVISIBLE);
					if (childs != null) {
						if (childs.length() > 0) {
							divider.setVisibility(View.VISIBLE);
							childLayout1.setVisibility(View.VISIBLE);
							for (int j = 0; j < childs.length(); j++) {

								
								JSONObject child = childs.optJSONObject(j);
								
								childLayout1.addView(buildChildView(
										objQuestion, childs, child));
							}
						}
					}
				}
				
				// Skipped questions get a grey card, a skipped suffix and the collapse toggle;
				// others are white and show the skip tip only when isskip is 1.
				if (isSkipQuestion == true) {
					itemView_layout.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#F0F0F0"),
									3));
					remark_layout.setBackground(ShapeDrawables
							.createSolidDrawable(
									Color.parseColor("#F0F0F0"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					// 该问题被跳到了
					radio_top_title.setText(questionLabel
							+ objQuestion.optString("no") + " ("
							+ getString(R.string.skip_skipped) + ")");
					radio_top_right.setVisibility(View.VISIBLE);
					radio_top_tips_layout.setVisibility(View.GONE);

				} else {
					itemView_layout.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#FFFFFF"),
									3));
					remark_layout.setBackground(ShapeDrawables
							.createSolidDrawable(
									Color.parseColor("#FFFFFF"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					radio_top_title.setText(questionLabel
							+ objQuestion.optString("no"));
					radio_top_right.setVisibility(View.GONE);
					if (objQuestion.optInt("isskip") == 1) {
						radio_top_tips_layout.setVisibility(View.VISIBLE);
					} else {
						radio_top_tips_layout.setVisibility(View.GONE);
					}
				}

				// isItemExpand true means collapsed: the content is hidden, the toggle reads
				// read-more and the title gets 20 dp of bottom padding.
				if (objQuestion.optBoolean("isItemExpand")) {
					radio_top_right.setText(R.string.vod_read_more);
					radioContentLayout.setVisibility(View.GONE);
					title.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20));
				} else {
					radio_top_right.setText(R.string.vod_retract);
					radioContentLayout.setVisibility(View.VISIBLE);
					title.setPadding(0, 0, 0, 0);
				}
			}
				break;
			case TYPE_MULTI: {
				// Multi-select: user_answer is a comma list of ids, and the children of every
				// chosen option are merged into one list.
				final boolean isSkipQuestion = objQuestion
						.optBoolean("isSkipQuestion");
				// 多选题目;
				View itemView_multi = itemView
						.findViewById(R.id.item_multiselect);
				itemView_multi.setVisibility(View.VISIBLE);
				TextView title_pay = (TextView) itemView
						.findViewById(R.id.title_pay);
				title_pay.setText(objQuestion.optString("question"));

				EditText remark_edittext = (EditText) itemView_multi
						.findViewById(R.id.notice_mul_remark);
				bindEditText(remark_edittext, objQuestion, "user_remark");
				// bindEditText has already filled the field; this setText fires the watcher once
				// more with the same text.
				remark_edittext.setText(objQuestion.optString("user_remark"));
				
				if (!isReadOnly) {
					remark_edittext.setEnabled(!isSkipQuestion);
				}

				TextView multi_top_title = (TextView) itemView
						.findViewById(R.id.multi_top_title);
				RelativeLayout multiContentLayout = (RelativeLayout) itemView
						.findViewById(R.id.multi_content_layout);
				TextView multi_top_right = (TextView) itemView
						.findViewById(R.id.multi_top_right);
				multi_top_right.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (objQuestion.optBoolean("isItemExpand")) {
								objQuestion.put("isItemExpand", false);
							} else {
								objQuestion.put("isItemExpand", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						questionAdapter.notifyDataSetChanged();
					}
				});
				// 跳题提示
				View multi_top_tips_layout = (RelativeLayout) itemView
						.findViewById(R.id.multi_top_tips_layout);
				multi_top_tips_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showMsgDialog(getString(R.string.skip_question_tip),
								null, null);
					}
				});

				JSONArray options = objQuestion.optJSONArray("options");

				LinearLayout layout_multi_select = (LinearLayout) itemView
						.findViewById(R.id.select_layout);
				layout_multi_select.removeAllViews();

				if (options != null && options.length() > 0) {
					// 已选选项的子问题
					JSONArray childs = new JSONArray();
					for (int i = 0; i < options.length(); i++) {
						final JSONObject option = options.optJSONObject(i);
						if (option == null)
							continue;
						final CustomSelectButton selectButton =
								new CustomSelectButton(context);
						boolean checked = hasAnswerId(objQuestion.optString("user_answer"),
								option.optInt("id"));
						// Children of every chosen option are gathered into childs, so child skip
						// rules in buildChildView act on this merged list.
						if (checked) {
							JSONArray option_childs = option
									.optJSONArray("childs");
							if (option_childs != null && option_childs.length() > 0) {
								for (int j = 0; j < option_childs.length(); j++) {
									if (option_childs.optJSONObject(j) != null) {
										childs.put(option_childs.optJSONObject(j));
									}
								}
							}
						}
						
						selectButton.setIconResAndSize(checked ? R.drawable.form_check_sq_on : R.drawable.form_check_sq_off1, 23,23);
						
						if(checked){
							selectButton.setSelectText(option.optString("content"), "#7ab7fc", 15, false);
							selectButton.setAmountText("$"+ option.optString("amount"), "#7ab7fc", 15, true, !option.optString("amount").equals(""));
						}else{
							selectButton.setSelectText(option.optString("content"), "#282828", 15, false);
							selectButton.setAmountText("$"+ option.optString("amount"), "#282828", 15, true, !option.optString("amount").equals(""));
						}

						selectButton.setMargins(15, 0, 0, 0);

						//绑定点击事件
						final boolean isCheck = checked;
						
						selectButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(isReadOnly) return;
								if(objQuestion.optBoolean("isSkipQuestion")) return;
								String answer =  objQuestion.optString("user_answer");
								// Toggle: removing keeps the other ids in order, adding appends,
								// so "3,8" plus 5 becomes "3,8,5" and removing 8 from that gives
								// "3,5".
								if(isCheck){
									// The id is removed as a whole entry of the comma-separated answer.
									answer = removeAnswerId(answer, option.optInt("id"));
								}else{
									if(answer.equalsIgnoreCase("")){
										answer += option.optInt("id");
									}else{
										answer = answer+","+option.optInt("id");
									}
									
								}
								
								try {
									objQuestion.put("user_answer",answer);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Multi-select clicks change only user_answer; they do not call
								// applySkipTo or applySkipToChild.
								questionAdapter.notifyDataSetChanged();
							}
						});
						
						

						layout_multi_select.addView(selectButton);
						
						int maxquota = option.optInt("maxquota", 0);
						
						 if (maxquota != 0) {
							final JSONObject countParam = option;
						final CustomNoticeCountView countView = new CustomNoticeCountView(
								context);
						countView.setRange(maxquota, countParam.optInt("minquota"));
						countView.setCurruntCountText(countParam
								.optInt("targetquota"));
						countView.setmRootViewVisibility(checked);
						countView
								.setMClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int count = countView
												.getCurruntCount();
										// 同步问题
										try {
											countParam.put("targetquota", ""
													+ count);
											questionAdapter
													.notifyDataSetChanged();
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								});
						layout_multi_select.addView(countView);

					}
					}

					View divider = itemView.findViewById(R.id.childs_layout_line);
					divider.setVisibility(View.GONE);
					LinearLayout childLayout1 = (LinearLayout) itemView
							.findViewById(R.id.item_multiselect).findViewById(
									R.id.childs_layout);
					childLayout1.removeAllViews();

					if (childs.length() > 0) {
						divider.setVisibility(View.VISIBLE);
						final JSONArray questions = childs;
						for (int j = 0; j < childs.length(); j++) {

							
							JSONObject child = childs.optJSONObject(j);
							
							childLayout1.addView(buildChildView(
									objQuestion, questions, child));

						}
					}
				}

				if (isSkipQuestion == true) {
					itemView_multi.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#F0F0F0"),
									3));
					remark_edittext.setBackground(ShapeDrawables
							.createSolidDrawable(
									Color.parseColor("#F0F0F0"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					// 该问题被跳到了
					multi_top_title.setText(questionLabel
							+ objQuestion.optString("no") + " ("
							+ getString(R.string.skip_skipped) + ")");
					multi_top_right.setVisibility(View.VISIBLE);
					multi_top_tips_layout.setVisibility(View.GONE);

				} else {
					itemView_multi.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#FFFFFF"),
									3));
					remark_edittext.setBackground(ShapeDrawables
							.createSolidDrawable(
									Color.parseColor("#FFFFFF"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					multi_top_title.setText(questionLabel
							+ objQuestion.optString("no"));
					multi_top_right.setVisibility(View.GONE);
					if (objQuestion.optInt("isskip") == 1) {
						multi_top_tips_layout.setVisibility(View.VISIBLE);
					} else {
						multi_top_tips_layout.setVisibility(View.GONE);
					}
				}

				if (objQuestion.optBoolean("isItemExpand")) {
					multi_top_right.setText(R.string.vod_read_more);
					multiContentLayout.setVisibility(View.GONE);
					title_pay.setPadding(0, 0, 0,
							DensityUtils.dpToPx(context, 20));
				} else {
					multi_top_right.setText(R.string.vod_retract);
					multiContentLayout.setVisibility(View.VISIBLE);
					title_pay.setPadding(0, 0, 0, 0);
				}

			}
				break;
			case TYPE_REMARK: {
				// Text question: one EditText bound to user_answer and one to user_remark; both
				// are disabled when read-only, and also when the question is skipped.
				final boolean isSkipQuestion = objQuestion
						.optBoolean("isSkipQuestion");
				View otherRemarkLayout = itemView
						.findViewById(R.id.item_remark);
				otherRemarkLayout.setVisibility(View.VISIBLE);
				
				TextView title_other_remark = (TextView)itemView
						.findViewById(R.id.title_other_remark);
				title_other_remark.setText(objQuestion.optString("question"));
				EditText taskEditText = (EditText) itemView
						.findViewById(R.id.other_remark_edit);
				bindEditText(taskEditText, objQuestion, "user_answer");
				taskEditText.setEnabled(!isReadOnly);

				EditText remarkEdittext = (EditText) itemView
						.findViewById(R.id.item_remark).findViewById(R.id.other_remark);
				bindEditText(remarkEdittext, objQuestion, "user_remark");

				remarkEdittext.setEnabled(!isReadOnly);
				if (!isReadOnly) {
					taskEditText.setEnabled(!isSkipQuestion);
					remarkEdittext.setEnabled(!isSkipQuestion);
				}

				TextView remark_top_title = (TextView) itemView
						.findViewById(R.id.remark_top_title);
				RelativeLayout remarkContentLayout = (RelativeLayout) itemView
						.findViewById(R.id.remark_content_layout);
				TextView remark_top_right = (TextView) itemView
						.findViewById(R.id.remark_top_right);
				remark_top_right.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (objQuestion.optBoolean("isItemExpand")) {
								objQuestion.put("isItemExpand", false);
							} else {
								objQuestion.put("isItemExpand", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						questionAdapter.notifyDataSetChanged();
					}
				});

				// 跳题提示
				View remark_top_tips_layout = (RelativeLayout) itemView
						.findViewById(R.id.remark_top_tips_layout);
				remark_top_tips_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showMsgDialog(getString(R.string.skip_question_tip),
								null, null);
					}
				});
				
				if (isSkipQuestion == true) {
					otherRemarkLayout.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#F0F0F0"),
									3));
					remarkEdittext
							.setBackground(ShapeDrawables.createSolidDrawable(
									Color.parseColor("#F0F0F0"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					// 该问题被跳到了
					remark_top_title.setText(questionLabel
							+ objQuestion.optString("no") + " ("
							+ getString(R.string.skip_skipped) + ")");
					remark_top_right.setVisibility(View.VISIBLE);
					remark_top_tips_layout.setVisibility(View.GONE);

				} else {

					otherRemarkLayout.setBackground(ShapeDrawables
							.createRoundedDrawable(context,
									Color.parseColor("#FFFFFF"),
									3));
					remarkEdittext
							.setBackground(ShapeDrawables.createSolidDrawable(
									Color.parseColor("#FFFFFF"),
									ShapeDrawables.buildCornerRadii(
											context,
											3,
											CornerStyle.BOTTOM_ALL)));
					remark_top_title.setText(questionLabel
							+ objQuestion.optString("no"));
					remark_top_right.setVisibility(View.GONE);
					if (objQuestion.optInt("isskip") == 1) {
						remark_top_tips_layout.setVisibility(View.VISIBLE);
					} else {
						remark_top_tips_layout.setVisibility(View.GONE);
					}

				}

				if (objQuestion.optBoolean("isItemExpand")) {
					remark_top_right.setText(R.string.vod_read_more);
					remarkContentLayout.setVisibility(View.GONE);
					title_other_remark.setPadding(0, 0, 0,
							DensityUtils.dpToPx(context, 20));
				} else {
					remark_top_right.setText(R.string.vod_retract);
					remarkContentLayout.setVisibility(View.VISIBLE);
					title_other_remark.setPadding(0, 0, 0, 0);
				}

			}
				break;
			case TYPE_ANNEX: {
				itemView.findViewById(R.id.item_annex).setVisibility(
						View.VISIBLE);

				// Lists the notice's files from the options of the group built by
				// wrapAsQuestionGroup; each icon comes from the file URL and the last row has no
				// divider.
				JSONArray options = objQuestion.optJSONArray("options");
				if (options != null && options.length() > 0) {
					LinearLayout annex_list_layout = (LinearLayout) itemView
							.findViewById(R.id.annex_list_layout);
					annex_list_layout.removeAllViews();
					annex_list_layout.setBackgroundColor(Color.parseColor("#F1FBFF"));
					
					for (int i = 0; i < options.length(); i++) {
						final JSONObject annex = options.optJSONObject(i);
						if (annex == null)
							continue;
						
						CustomSelectButton selectButton = new CustomSelectButton(context);
						selectButton.setSelectText(annex.optString("name"), "#282828", 15, true);
						selectButton.setBottomText(annex.optString("size"), "#5E575F", 13, true);

						selectButton.setIconSize(28,28);
						
						selectButton.getImageView().setImageResource(
								getFileIconRes(annex.optString("url")));

						selectButton.setMargins(8, 0, 8, 0);
						
						selectButton.setDriverVisibility(i == options.length() - 1 ? View.GONE : View.VISIBLE);
						
						
						selectButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									String url = annex.optString("url");
									// PDF, spreadsheet and document URLs open the choice menu;
									// anything else goes straight to ACTION_VIEW, and a failure to
									// start it shows an invalid-address toast.
									if (url.contains(".pdf") || url.contains(".xls")|| url.contains(".doc")) {
										showFileOpenMenu(url);
									} else {
										Uri contentUrl = Uri.parse(url);
										intent.setData(contentUrl);
										context.startActivity(intent);
								    }
								} catch (Exception e) {
									ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
									e.printStackTrace();
								}
							}
						});

						annex_list_layout.addView(selectButton);
						
						selectButton.setBackground(ShapeDrawables
								.createRoundedDrawable(context,
										Color.parseColor("#F1FBFF"),
										3));
					}
				}
			}
				break;
			// Marker row: notice_dot is hidden for every user type while its shadow is shown; the
			// dot's click flips includeQuestions and scrolls to list position 2.
			case TYPE_DOT:
				final View notice_dot = itemView.findViewById(R.id.notice_dot);

				if (TaskParams.getInstance(context).getUserType() == 2) {
					 notice_dot.setVisibility(View.GONE);
				} else {
					 notice_dot.setVisibility(View.GONE);
				}
				
				itemView.findViewById(R.id.layout_dot_shadow).setVisibility(
						View.VISIBLE);

				notice_dot.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						includeQuestions = !includeQuestions;
						listView.getPrototype().setSelection(2);
					}
				});
				break;
			// Reply-time row: time is parsed as yyyy-MM-dd HH:mm:ss and shown as relative time
			// after name; a parse failure leaves the text as it was, still on the blue background.
			case TYPE_TIME:
				replyMsg.setVisibility(View.VISIBLE);
				try {
					Date replyTime = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").parse(objQuestion
							.optString("time"));
					String replyTimeStr = MiscUtils.formatRelativeMillis(
							context, replyTime.getTime());
					replyMsg.setText(String
							.format(getString(R.string.notice_reply_time),
									objQuestion.optString("name"),
									replyTimeStr));
				} catch (Exception el) {
					el.printStackTrace();
				}
				replyMsg.setBackground(ShapeDrawables.createRoundedDrawable(

				context, Color.parseColor("#BFE5F5"),
						3));
				break;
			case TYPE_TIP:
				// Tip row: shows the fixed main-parent tip text.
				replyMsg.setText(getString(R.string.notice_main_parent_tip));
				replyMsg.setVisibility(View.VISIBLE);
				
				break;
			}
			//处理总金额
			calculateTotalMoney();
		}

	}//QuestionItemHolder

	protected void checkNoticeType(boolean isVisible) {
		int noticeType = notice.optInt("notice_type");
	}

	/**
	 * Applies a skip from the question numbered from to the one numbered to, matching the no
	 * field, not array positions. Numbers strictly between are marked skipped, collapsed and
	 * cleared; to -1 skips every number after from up to questions.length(), and to 0 skips
	 * nothing. First, skip flags from from's position onward are reset and, unless to is -1, the
	 * chosen skip options of later questions are applied again recursively. So from 2 and to 5
	 * skips 3 and 4, then re-checks questions numbered 5 and up.
	 */
	public void applySkipTo(int from, int to) {
		List<Integer> availableIndex = new ArrayList<Integer>();
		if (to == -1) {
			for (int i = from + 1; i < questions.length() + 1; i++) {
				availableIndex.add(i);
			}
		}else{
			
			for (int i = from + 1; i < to; i++) {
				availableIndex.add(i);
			}	
		}
		// clearIndex lists the question numbers whose own skips are applied again: from to onward,
		// or from from + 1 when to is 0; for -1 nothing is applied again.
		List<Integer> clearIndex = new ArrayList<Integer>();
		// 需要重新检查跳题的问题
		if(to != -1){
			if(to != 0){
				for (int i = to ; i < questions.length(); i++) {
					clearIndex.add(i);
				}
				
	
			}else{
				for (int i = from + 1; i < questions.length(); i++) {
					clearIndex.add(i);
				}
			}
		}
		
		// startIndex is the array position of the question numbered from; entries without a number
		// read as 0, so from 0 starts at position 0.
		int startIndex = 0;
		
		if(from != 0){
			for (int i = 0; i < questions.length(); i++) {
				if(from == questions.optJSONObject(i).optInt("no"))
					startIndex = i;
			}
		}
		//初始化
		for (int i = startIndex; i < questions.length(); i++) {
			// Flags are reset from startIndex to the end before any question is marked again.
			JSONObject n = questions.optJSONObject(i);
			try {
				n.put("isSkipQuestion", false);
				n.put("isItemExpand", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//重新应用后面问题中已选选项的跳题
		for (int j = 0; j < clearIndex.size(); j++) {
			// Questions are found by their no field; the nested call for a chosen skip option may
			// reset and mark later entries once more.
			for (int i = 0; i < questions.length(); i++) {
				if (clearIndex.get(j) == questions.optJSONObject(i).optInt(
						"no")){
					
					JSONObject clearQuestion = questions.optJSONObject(i);
					//判断该问题是否有选中的问题选项，并且是否有跳题操作
					JSONArray clearoptions = null;
					String user_answer = clearQuestion.optString("user_answer");
					clearoptions = clearQuestion.optJSONArray("options");
					if(!TextUtils.isEmpty(user_answer) && clearoptions != null){
						for (int m = 0; m < clearoptions.length(); m++) {
							JSONObject clearoption = clearoptions.optJSONObject(m);
							
							// An option counts as chosen when its id is an entry of the
							// comma-separated user_answer string.
							boolean isClearOptionChecked = hasAnswerId(user_answer, clearoption.optInt("id"));
							if(isClearOptionChecked && clearoption.has("skipQuestionNo")){
								//嵌套跳题
								applySkipTo(clearQuestion.optInt("no"), clearoption.optInt("skipQuestionNo"));
								// 遍历child

								JSONArray childs = clearoption.optJSONArray("childs");
								// Children of that chosen option are checked too; their chosen
								// skip options act within the child list or on top-level
								// questions, the same split as in buildChildView.
								if(childs != null && childs.length() > 0){
									for (int l = 0; l < childs.length(); l++) {
										JSONObject currentChild = childs.optJSONObject(l);
										String  child_useranswer = currentChild.optString("user_answer");
										JSONArray currentChilds = currentChild.optJSONArray("options");
										if(currentChilds != null){
											for (int k = 0; k < currentChilds.length(); k++) {
												JSONObject childoption = currentChilds.optJSONObject(k);
												boolean isChildOptionChecked = hasAnswerId(child_useranswer, childoption.optInt("id"));
												if(isChildOptionChecked && childoption.has("skipQuestionNo")){
													//子问题内的嵌套跳题
													if(childoption.optBoolean("skipChild")){
														applySkipToChild(childs, currentChild.optInt("no"), childoption.optInt("skipQuestionNo"));
													}else{
														applySkipTo(clearQuestion.optInt("no"), childoption.optInt("skipQuestionNo"));
														applySkipToChild(childs, currentChild.optInt("no"), currentChild.optInt("no"));
													}
												}
												
											}
										}
										
									}
								}

							}
						}
	
					}
						
				}
			}
		}

		for (int j = 0; j < availableIndex.size(); j++) {

			// The scan starts at array position from, and only entries whose no is listed in
			// availableIndex are changed.
			for (int i = from; i < questions.length(); i++) {
				// 获取问题的跳题范围;
				if (availableIndex.get(j) == questions.optJSONObject(i).optInt(
						"no")) {
					try {
						JSONObject question = questions.optJSONObject(i);
						question.put("isSkipQuestion", true);
						question.put("isItemExpand", true);
						// A skipped question loses its answer, each option's user_answer and every
						// child's user_answer; user_remark is kept.
						question.put("user_answer", "");
						JSONArray options = question.optJSONArray("options");
						if (options != null){
							for (int q = 0; q < options.length(); q++) {
								JSONObject optionsObj = options.optJSONObject(q);
								optionsObj.put("user_answer", "");
								JSONArray childs = optionsObj
										.optJSONArray("childs");
								if (childs != null) {
									for (int o = 0; o < childs.length(); o++) {
										try {
											childs.optJSONObject(o).put(
													"user_answer", "");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	//子问题被跳题的情况；
	public void applySkipToChild(JSONArray array,int from, int to){
		//子问题的数组；
		JSONArray childs = array;
		
		// Same skip rule inside one child array: numbers strictly between from and to are skipped
		// and cleared, with to -1 meaning the end. Flags are reset from array position from onward
		// first; when from equals to nothing is skipped, so the call only un-skips later siblings.
		// From 1 and to 4 skips the children numbered 2 and 3.
		List<Integer> availableIndex = new ArrayList<Integer>();
		if (to == -1) {
			for (int i = from + 1; i < childs.length() + 1; i++) {
				availableIndex.add(i);
			}
		}else{
			
			for (int i = from + 1; i < to  ; i++) {
				availableIndex.add(i);
			}	
		}
		
		// Reset covers positions from onward, which for children numbered from 1 are the ones
		// after the child numbered from.
		for (int k = from; k < childs.length(); k++) {
			JSONObject child = childs.optJSONObject(k);
			try {
				child.put("isSkipQuestion", false);
				child.put("isItemExpand", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		for (int j = 0; j < availableIndex.size(); j++) {
			
			for (int k = from; k < childs.length(); k++) {
				if(availableIndex.get(j) == childs.optJSONObject(k).optInt("no")){
					
					
					try {
						JSONObject child = childs.optJSONObject(k);
						child.put("isSkipQuestion", true);
						child.put("isItemExpand", true);
						child.put("user_answer", "");
						
						JSONArray options = child.optJSONArray("options");
						if (options != null){
							for (int q = 0; q < options.length(); q++) {
								options.optJSONObject(q).put("user_answer", "");
								JSONArray childs1 = options.optJSONObject(q)
										.optJSONArray("childs");
								if (childs1 != null) {
									for (int o = 0; o < childs1.length(); o++) {
										try {
											childs1.optJSONObject(o).put(
													"user_answer", "");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			
		}
	}

	/**
	 * Adds a multi-select answer for question id no; a second call for the same id joins the
	 * answers with a comma and replaces the remark.
	 */
	protected void addMultiAnswer(int no, String answer, String remark) {
		NoticeTeacherReplyData findObj = null;

		for (NoticeTeacherReplyData obj : teacherReplies) {
			if (obj.question == no) {
				findObj = obj;
				break;
			}
		}

		if (findObj == null) {
			findObj = new NoticeTeacherReplyData();
			findObj.question = no;
			findObj.answer = answer;
			findObj.remark = remark;
			teacherReplies.add(findObj);
		} else {
			findObj.answer = (findObj.answer + "," + answer);
			findObj.remark = remark;
		}
	}

	/**
	 * Sets or overwrites the answer for no; a null remark keeps the previous remark.
	 */
	protected void setSingleAnswer(int no, String answer, String remark) {
		NoticeTeacherReplyData findObj = null;

		for (NoticeTeacherReplyData obj : teacherReplies) {
			if (obj.question == no) {
				findObj = obj;
				break;
			}
		}

		if (findObj == null) {
			findObj = new NoticeTeacherReplyData();
			findObj.question = no;
			findObj.answer = answer;
			if (remark != null)
				findObj.remark = remark;
			teacherReplies.add(findObj);
		} else {
			findObj.answer = (answer);
			if (remark != null)
				findObj.remark = remark;
		}
	}

	/**
	 * Replaces any entry for no with a new one; break ends the loop right after remove, so
	 * iteration never continues over the changed list.
	 */
	protected void saveRemarkAnswer(int no, String answer, String remark) {
		NoticeTeacherReplyData findObj = new NoticeTeacherReplyData();
		for(NoticeTeacherReplyData question : teacherReplies)
		{
			if(question.question == no)
			{
				teacherReplies.remove(question);
				break;
			}
		}
		findObj.question = no;
		findObj.answer = answer;
		
		if (remark != null)
			findObj.remark = remark;
		
		teacherReplies.add(findObj);

	}

	/**
	 * Rebuilds teacherReplies from questions and reports whether every required answer is there.
	 * Only entries holding user_answer or user_remark are looked at, and marker entries are passed
	 * over. Answers that are not skipped are saved first, then checked: an empty answer fails a
	 * non-skipped text question or a non-skipped question with options. Children of chosen options
	 * are checked and saved the same way. Returns false for an empty list or at the first failure,
	 * leaving teacherReplies partly filled.
	 */
	public boolean collectAnswers() {
		teacherReplies = new ArrayList<NoticeTeacherReplyData>();
		JSONArray contentArray =  questions;
		if(contentArray == null || contentArray.length() == 0){
			return false;
		}
		//同步问题
		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject objQuestion = contentArray.optJSONObject(i);
			int queType = 0;
			if(objQuestion == null || QuestionItemHolder.TYPE_DOT == objQuestion.optInt("que_type")) continue;
			queType = objQuestion.optInt("que_type");
			if (objQuestion.has("user_answer") || objQuestion.has("user_remark")) {
				JSONArray options ;
				options = objQuestion.optJSONArray("options");
				// 在答案中的选项id后附加名额
				String user_answer = objQuestion.optString("user_answer");
				for(int k = 0; options != null && k < options.length(); k++)
				{
					JSONObject option = options.optJSONObject(k);			
						String key = option.optString("id");
						int targetquota = option.optInt("targetquota",0);
						// Chosen options with a targetquota get it appended to their id: answer
						// "3,8" with option 8 at targetquota 2 becomes "3,8_2".
						if(hasAnswerId(user_answer, option.optInt("id")) && targetquota != 0){
							user_answer = appendQuota(user_answer, key, targetquota);
						}
					
				}
				// The question's id field, not its display number, goes into the no parameter.
				if(!objQuestion.optBoolean("isSkipQuestion")){
					//直接保存answer和remark； 
					saveAnswer(queType, objQuestion.optInt("id"), user_answer,
							objQuestion.optString("user_remark"));					
				}
				
				if(queType != QuestionItemHolder.TYPE_REMARK){
					// The check uses the stored user_answer, without quota suffixes.
					if(objQuestion.optString("user_answer").equalsIgnoreCase("")){
						if(options == null || options.length() <= 0 || objQuestion.optBoolean("isSkipQuestion")){
							continue;
						}else{
							
							return false;							
						}
					}
				}else{
					if(objQuestion.optString("user_answer").equalsIgnoreCase("") && !objQuestion.optBoolean("isSkipQuestion")){
						return false;
					}
				}
				if(options == null || options.length() <= 0) continue;
				for (int j = 0; j < options.length(); j++) {
					JSONObject option = options.optJSONObject(j);		
					JSONArray childs = null;
					// Only the children of chosen options are checked and saved.
					if(option != null && hasAnswerId(objQuestion.optString("user_answer"), option.optInt("id"))){
						childs = option.optJSONArray("childs");
						
					}
					if(childs != null && childs.length() > 0){
						for (int k= 0; k < childs.length(); k++) {
							JSONObject child = childs.optJSONObject(k);
							if(child == null) continue;

							JSONArray options2 = child.optJSONArray("options");
							int child_queType = child.optInt("que_type");
							if(child_queType != QuestionItemHolder.TYPE_REMARK){
								if(child.optString("user_answer").equalsIgnoreCase("")
										&& options2 != null && options2.length() > 0 && !child.optBoolean("isSkipQuestion")){
									return false;
								}
							}else{
								if(child.optString("user_answer").equalsIgnoreCase("") && !child.optBoolean("isSkipQuestion")){
									return false;
								}
							}
							Log.v("AppLog", "id=="+child.optInt("id"));
							if(child.has("user_answer") || child.has("user_remark")){
								String user_answer1 = child.optString("user_answer");
								for(int l = 0; options2 != null && l < options2.length();l ++)
								{
									JSONObject option2 = options2.optJSONObject(l);
									String key = option2.optString("id");
									int targetquota = option2.optInt("targetquota",0);
									if(hasAnswerId(user_answer1, option2.optInt("id")) && targetquota != 0){
										user_answer1 = appendQuota(user_answer1, key, targetquota);
									}
								}
								//被跳过的子问题不保存答案
								if(!child.optBoolean("isSkipQuestion")){
								 	saveAnswer(child_queType, child.optInt("id"), user_answer1,
											child.optString("user_remark"));
								 }
								
								
							}
						}
					}
				}
			}
		}//答案处理结束
		Log.v("AppLog ","answer=="+new Gson().toJson(teacherReplies) );
	return true;
}

	/**
	 * True when id is one whole entry of the comma list after trimming: "3, 12" holds 3 and 12 but
	 * not 1 or 2. An empty answer holds nothing.
	 */
	private boolean hasAnswerId(String answer, int id) {
		for (String item : answer.split(",")) {
			if (item.trim().equals("" + id)) return true;
		}
		return false;
	}

	/**
	 * Drops every entry equal to id and every empty entry, joining the rest with commas: "3,12,,5"
	 * without 12 gives "3,5". Kept entries keep their own spacing.
	 */
	private String removeAnswerId(String answer, int id) {
		StringBuilder builder = new StringBuilder();
		for (String item : answer.split(",")) {
			if (item.trim().length() == 0 || item.trim().equals("" + id)) continue;
			if (builder.length() > 0) builder.append(",");
			builder.append(item);
		}
		return builder.toString();
	}

	/**
	 * Adds _quota to entries exactly equal to key, with no trimming: ("3,12", "12", 2) gives
	 * "3,12_2". split with -1 keeps empty entries, so the number of commas does not change.
	 */
	private String appendQuota(String answer, String key, int quota) {
		String[] items = answer.split(",", -1);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) builder.append(",");
			builder.append(items[i].equals(key) ? key + "_" + quota : items[i]);
		}
		return builder.toString();
	}

	/**
	 * Routes by question type: 1 overwrites, 2 joins with an earlier answer for the same id, 3
	 * replaces; other types are not saved.
	 */
	public void saveAnswer(int QueType, int no, String answer, String remark) {
		switch (QueType) {
		case 1:
			setSingleAnswer(no, answer, remark);
			break;
		case 2:
			addMultiAnswer(no, answer, remark);
			break;
		case 3:
			saveRemarkAnswer(no, answer, remark);
			break;
		}
	}

	/**
	 * Image test by substring of the lowercased path: .png, .jpg or .jpeg anywhere in it counts.
	 */
	public boolean isImageFile(String path) {
		String checkPath = path.toLowerCase();
		if (checkPath.contains(".png"))
			return true;

		if (checkPath.contains(".jpg"))
			return true;

		if (checkPath.contains(".jpeg"))
			return true;

		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On back key-down, finishes if MainActivity is in the task, otherwise starts it; the
		// event still goes on to super afterwards, so the normal back handling runs as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(CalberioApp.getInstance().isActivityInTask(MainActivity.class))
			{
				this.finish();
			}
			else
			{
				startActivity(new Intent(this, MainActivity.class));
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		// Every result first ends the list's refresh state and closes the loading dialog.
		super.onTaskResult(taskType, result);
		listView.resetState();
		removeDialog(DIALOG_LOADING);

		JSONObject data = result instanceof JSONObject ? (JSONObject) result
				: null;

		// A null result stops here; an Error result is shown as a dialog and nothing else happens.
		if (result == null)
			return;

		if (result instanceof Error) {
			showMsgDialog(((Error) result).getMessage(), null, null);
		} else {
			switch (taskType) {

			case TaskType_NoticeQuestion:
				// Question data: annexFiles is replaced only when the response carries that array,
				// so files added on this page survive otherwise. The service-charge label depends
				// on is_show_service.
				replyInfo = data;
				if(replyInfo.optJSONArray("annexFiles") != null)
					annexFiles = replyInfo.optJSONArray("annexFiles");
				isReadOnly = !replyInfo.optBoolean("update_student_reply");
				handleNoticeData(replyInfo);
				if(replyInfo.optInt("is_show_service") == 1){
					((TextView)findViewById(R.id.notice_service_charge_view)).setText(R.string.notice_total_service_charge);
				}else{
					((TextView)findViewById(R.id.notice_service_charge_view)).setText(R.string.notice_total_service_no);
				}
				
				refreshAnnexList();
				break;
			// Reply accepted: a client remind request is sent with no result handler, then the
			// page closes.
			case TaskType_NoticeReply:
				TaskParams.getInstance(this).executeTask(
						TaskParams.buildClientRemindParams(), null);
				this.finish();
				break;
			case TaskType_AgendaRead:
				if (data != null) {
					// The read mark posts Event_AgendaMsgRead with pageData, except when opened
					// from the pay record.
					if (!isPayRecord) {
						EventBus.getDefault().post(
								new EventMessage(EventType.Event_AgendaMsgRead,
										pageData));
					}
				}
				break;
			case TaskType_TeacherReply:
				setResult(RESULT_OK);
				finish();
				break;
			// After login verification the reply is sent with the teacherReplies collected
			// earlier.
			case TaskType_UserLoginOnlyVerify:
				HashMap<String, Object> paramss = TaskParams.buildTeacherReplyParams(
						noticeId, teacherReplies,
						replyType, getIntent().getStringExtra("student_id"), 
						getIntent().getStringExtra("notice_student_id"),
						annexFiles);
				TaskParams.getInstance(this).executeTask(paramss,
						NoticeReplyActivity.this);
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Uploaded files arrive as a JSON array string under data and are appended to annexFiles;
		// a newly created annexFiles is also put into replyInfo. An empty result changes nothing,
		// and parse errors are only logged.
		if (requestCode == REQUEST_UPLOAD_FILE && resultCode == RESULT_OK) {
			try {
				// 上传完成的文件加入回复文件列表
				JSONArray uploadedFiles = new JSONArray(data.getStringExtra("data"));
				if (uploadedFiles.length() == 0) {
					return;
				}
				if (annexFiles == null) {
					annexFiles = new JSONArray();
					for (int i = 0; i < uploadedFiles.length(); i++) {
						annexFiles.put(uploadedFiles.optJSONObject(i));
					}
					replyInfo.put("annexFiles", annexFiles);
				} else {
					for (int i = 0; i < uploadedFiles.length(); i++) {
						annexFiles.put(uploadedFiles.optJSONObject(i));
					}
				}
				refreshAnnexList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds questions from a question response: the file group first, then, when list is
	 * non-empty, the marker and, if includeQuestions, every non-null server question, also copied
	 * to replyItems. The bottom bar shows progress for an author of user type 1 and reply status
	 * otherwise. Skip rules are applied from saved answers before the list redraws.
	 */
	private void handleNoticeData(JSONObject data) {
		if (data == null)
			return;
		// Emptied here; collectAnswers fills it again on submit.
		teacherReplies = new ArrayList<NoticeTeacherReplyData>();
		
		JSONArray qList = data.optJSONArray("list");
		questions = new JSONArray();
		replyItems = new JSONArray();
		// Starts again from fileList, so a reload never doubles the file group.
		questions = wrapAsQuestionGroup(fileList);
		if (isOwnNotice
				&& TaskParams.getInstance(this).getUserType() == 1) {
			updateReplyProgress();
		} else {
			showReplyStatus(data);
		}

		// 构建问题列表；
		if (qList != null && qList.length() > 0) {
			
			JSONObject objDot = new JSONObject();
			try {
				objDot.put("que_type", QuestionItemHolder.TYPE_DOT);
				questions.put(objDot);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (includeQuestions)
				for (int i = 0; i < qList.length(); i++) {
					JSONObject item = qList.optJSONObject(i);

					if (item != null) {
						questions.put(item);
						replyItems.put(item);
					}
				}
		}
		applySkipRules();
		questionAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Restores skip state after loading by replaying the skip of each chosen option: options with
	 * skipQuestionNo call applySkipTo, and others look through their children for chosen child
	 * options that skip. Entries are handled in list order, so a later question's skip is applied
	 * after an earlier one's.
	 */
	public void applySkipRules() {
		if (questions != null && questions.length() > 0) {
			for (int k = 0; k < questions.length(); k++) {
				JSONObject question = questions.optJSONObject(k);
				String user_answer = question.optString("user_answer");

				// 遍历options
				JSONArray options = question.optJSONArray("options");
				if (options != null) {
					for (int i = 0; i < options.length(); i++) {
						JSONObject option = options.optJSONObject(i);
						if (hasAnswerId(user_answer, option.optInt("id"))) {
							if (option.has("skipQuestionNo")) {
								applySkipTo(question.optInt("no"),
										option.optInt("skipQuestionNo"));
							}else{
								//嵌套跳题
								// 遍历child

								JSONArray childs = option
										.optJSONArray("childs");
								if (childs != null) {
									for (int l = 0; l < childs.length(); l++) {
										JSONObject currentChild = childs
												.optJSONObject(l);
										String child_useranswer = currentChild
												.optString("user_answer");
										JSONArray currentChilds = currentChild
												.optJSONArray("options");
										if (currentChilds != null) {
											for (int j = 0; j < currentChilds
													.length(); j++) {
												JSONObject childoption = currentChilds
														.optJSONObject(j);
												if (child_useranswer
														.contains(""
																+ childoption
																		.optInt("id"))
														&& childoption
																.has("skipQuestionNo")) {
													// 子问题内的嵌套跳题
													if (childoption
															.optBoolean("skipChild")) {

														applySkipToChild(
																childs,
																currentChild
																		.optInt("no"),
																childoption
																		.optInt("skipQuestionNo"));
													} else {
														applySkipTo(
																question.optInt("no"),
																childoption
																		.optInt("skipQuestionNo"));
														applySkipToChild(
																childs,
																currentChild
																		.optInt("no"),
																currentChild
																		.optInt("no"));
													}
												}

											}

										}
									}
								}

							}
						}
					}
				}

			}
		}
	}
	
	/**
	 * Bottom bar for users who are not the author of type 1; notice here is the replyInfo object
	 * passed by handleNoticeData, not the notice field.
	 */
	private void showReplyStatus(JSONObject notice) {
		TextView replymsgtv = (TextView) findViewById(R.id.tv_reply_msg);
		View replyBtn = findViewById(R.id.btn_reply);
		TextView replymsgtvbuy = (TextView) findViewById(R.id.tv_reply_msg_buy);
		// Once replied, both message lines show the reply username and the reply_time text as
		// received.
		if (notice.has("reply_time")) {
			//已回复，底部显示回复时间
			replymsgtv.setBackgroundColor(Color.parseColor("#fbfbfb"));
			replymsgtvbuy.setBackgroundColor(Color.parseColor("#fbfbfb"));
			try {
				Date replyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(notice.optString("reply_time"));
				String replyTimeStr = MiscUtils.formatRelativeMillis(this,
						replyTime.getTime());
				String replyText = String.format(
						getString(R.string.notice_reply_time),
						notice.optString("reply_username"), notice.optString("reply_time"));
				replymsgtv.setText(replyText);
				replymsgtvbuy.setText(replyText);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			replymsgtv.setVisibility(View.GONE);
			replymsgtvbuy.setVisibility(View.GONE);
			// Not replied: a main parent's button submits; a user of type 1 on someone else's
			// notice gets a visible submit button and the total when charged; anyone else sees the
			// main-parent tip in blue on white.
			if (isMainParent) {
				// 是主家长需要回复
				replyBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						submitReply();
					}
				});

			} else if (!isOwnNotice
					&& TaskParams.getInstance(this).getUserType() == 1) {
				replyBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.notice_totle_reply_relativeLayout)
						.setVisibility(hasCharge ? View.VISIBLE : View.GONE);

				replyBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						submitReply();
					}
				});
			}
			 else {
					replymsgtv.setText(getString(R.string.notice_main_parent_tip));
					replymsgtv.setTextColor(Color.parseColor("#7AB7FC"));
					replymsgtv.setBackgroundColor(Color.WHITE);
				}
		}
	}
	
	/**
	 * Checks and sends the reply. Read-only shows a fixed message; a failed collectAnswers or
	 * missing replyInfo shows the check-answer message; annexRequired 1 with no files shows a
	 * toast. Without use_reply_pwd 1 the reply goes at once; otherwise a VerifyDialog sends it
	 * from onVerified. collectAnswers must run first because buildTeacherReplyParams reads
	 * teacherReplies.
	 */
	public void submitReply()
	{
		if (isReadOnly) {
			showMsgDialog("審批通告已發出，無法回覆", null, null);
			return;
		}
		if (collectAnswers() == false || replyInfo == null) {
			showMsgDialog(
					getString(R.string.notice_check_answer),
					null, null);
			return;
		}
		if(replyInfo.optInt("annexRequired") == 1){
			if(annexFiles == null || annexFiles.length() == 0){
				ToastUtils.showToastMessage(getString(R.string.notice_upload_null_tip));
				return;
			} 
		}
		if(replyInfo.optInt("use_reply_pwd") != 1){
			showLoadingDialog(DIALOG_LOADING);
			HashMap<String, Object> params = TaskParams
					.buildTeacherReplyParams(noticeId,
							teacherReplies, replyType, getIntent().getStringExtra("student_id"),
							getIntent().getStringExtra("notice_student_id"), annexFiles);

			TaskParams.getInstance(
					NoticeReplyActivity.this).executeTask(params,
					NoticeReplyActivity.this);			
		}else{
			AppPrefsCache appPrefs = new AppPrefsCache();
			boolean isReplayNotice = appPrefs.getCurrentVerifyBean(activityContext).isReplayNotice();
			// The stored verify setting decides the dialog variant; when isReplayNotice is false
			// the dialog is built with 0 and shows its guide.
			if(isReplayNotice){
				VerifyDialog verifyPasswordDialog = new VerifyDialog(activityContext);
				verifyPasswordDialog.setCallback(new VerifyDialog.VerifyCallback() {
					
					@Override
					public void onVerified() {
						showLoadingDialog(DIALOG_LOADING);
						HashMap<String, Object> params = TaskParams
								.buildTeacherReplyParams(noticeId,
										teacherReplies, replyType, getIntent().getStringExtra("student_id"),
										getIntent().getStringExtra("notice_student_id"), annexFiles);

						TaskParams.getInstance(
								NoticeReplyActivity.this).executeTask(params,
								NoticeReplyActivity.this);
					}
					
					@Override
					public void onClose() {
				
						
					}
				});
				verifyPasswordDialog.showDialog();
			}else{
				VerifyDialog verifyPasswordDialog = new VerifyDialog(activityContext,0);
				verifyPasswordDialog.setShowGuide(true);
				verifyPasswordDialog.setCallback(new VerifyDialog.VerifyCallback() {
					
					@Override
					public void onVerified() {
						showLoadingDialog(DIALOG_LOADING);
						HashMap<String, Object> params = TaskParams
								.buildTeacherReplyParams(noticeId,
										teacherReplies, replyType, getIntent().getStringExtra("student_id"),
										getIntent().getStringExtra("notice_student_id"), annexFiles);

						TaskParams.getInstance(
								NoticeReplyActivity.this).executeTask(params,
								NoticeReplyActivity.this);
					}
					
					@Override
					public void onClose() {

					}
				});
				verifyPasswordDialog.showDialog();
			}
		}	
		
	}
	
	/**
	 * Progress ring for user type 1: reply_num for notice_type 1, or read_num, over send_num as a
	 * percent; 12 of 40 gives 30 and rose, 50 or more is teal. is_repay 1 makes the bar background
	 * transparent.
	 */
	private void updateReplyProgress(){
		int noticeType = notice.optInt("notice_type");
		View bottombarView = findViewById(R.id.replay_bottom_layout);
		if (TaskParams.getInstance(this).getUserType() == 1) {
			// 底部状态栏更新

			View checkLayout = bottombarView
					.findViewById(R.id.check_layout);
			TextView replyProgressView = (TextView) checkLayout
					.findViewById(R.id.reply_num);
			RoundProgressBar replyProgressBar = (RoundProgressBar) checkLayout
					.findViewById(R.id.reply_progress);
			replyProgressBar.setVisibility(View.VISIBLE);
			replyProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);

			if (notice.optInt("is_repay") == 1) {
				bottombarView.setBackgroundColor(Color.TRANSPARENT);
			}

			JSONObject user = notice.optJSONObject("user");
			// The count text and ring become invisible when the notice belongs to another user id.
			if (user != null
					&& !user.optString("id").equalsIgnoreCase(
							TaskParams.getInstance(this).getUserId())) {
				// 不是自己的通告，隐藏通告进度视图；
				checkLayout.findViewById(R.id.reply_num).setVisibility(
						View.INVISIBLE);
				replyProgressBar.setVisibility(View.INVISIBLE);
			}

			// 计算进度占比，让进度条显示；
			int percent = 0;
			try {
				percent = (int) (((double) notice
						.optDouble(noticeType == 1 ? "reply_num"
								: "read_num") / (double) notice
						.optDouble("send_num")) * 100);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (percent < 50) {
				// 显示为红色
				replyProgressView
						.setTextColor(DiaryCellFactory.ROSE);
				replyProgressBar
						.setCricleProgressColor(DiaryCellFactory.ROSE);
			} else {
				// 显示为青色
				replyProgressView
						.setTextColor(DiaryCellFactory.TEAL_MID);
				replyProgressBar
						.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
			}

			// A Chinese locale puts no space before the unit, so the text reads 12/40 followed
			// directly by the unit.
			replyProgressView.setText(TaskParams.isChineseLocale(this) ? 
					notice.optInt(noticeType == 1 ? "reply_num"
									: "read_num")
							+ "/"
							+ notice.optInt("send_num")
							+ getString(R.string.notice_people)
											: 
				notice.optInt(noticeType == 1 ? "reply_num"
								: "read_num")
						+ "/"
						+ notice.optInt("send_num")
						+ " "
						+ getString(R.string.notice_people));

			replyProgressBar.setProgress(percent);
		}
	}
	
	@Override
	public void onBtnBackClick(View view) {		
		// Same MainActivity check as the back key handler.
		if(CalberioApp.getInstance().isActivityInTask(MainActivity.class))
		{
			this.finish();
		}
		else
		{
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening from the pay record uses the settings object itself as the notice, turns
		// hasCharge off and marks nothing read.
		isPayRecord = getIntent().getBooleanExtra("isPayRecord", false);
		try {
			// A failure here leaves pageData null, and onCreate then builds no page.
			pageData = new JSONObject(TaskParams.getInstance(this)
					.getNoticeSettings().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		questionLabel = getString(R.string.skip_question) + " ";
		subQuestionLabel = getString(R.string.skip_child_question) + " ";
		isMainParent = TaskParams.getInstance(this).isMasterStudent();
		if (pageData != null) {
			if(isPayRecord)
				notice = pageData;
			else{
				// data_type 9 keeps the notice under item.notice; other types use item directly.
				if (pageData.optInt("data_type") == 9) 
					notice = pageData.optJSONObject("item").optJSONObject("notice");
				else notice = pageData.optJSONObject("item");
			}
			if (notice != null) {
				// 判断是否是自己的通告；
				JSONObject user = notice.optJSONObject("user");
				if (user != null
						&& user.optString("id").equalsIgnoreCase(
								TaskParams.getInstance(this).getUserId())) {
					isOwnNotice = true;
				}

				if(!isPayRecord){
					dataId = pageData.optString("id");
					// Items not yet read are marked read; the answer comes back as
					// TaskType_AgendaRead.
					if (pageData.optInt("is_read") != 1) {
						TaskParams
								.getInstance(this)
								.executeTask(
										TaskParams.markAgendaReadParams(dataId),
										this);
					}					
				}

				// Notice files become the first questions entry now, so the first render already
				// shows them before any server data.
				if(notice.has("files")){
					fileList = notice.optJSONArray("files");
					// 将文件列表包装成问题格式, 便于渲染;
					questions = wrapAsQuestionGroup(fileList);
				}
				
				// imgs is a comma list of URLs; each piece goes into noticeImages unchanged.
				if (notice.has("imgs") && notice.optString("imgs").length() > 0) {
					String[] imgUrls = notice.optString("imgs").split(",");

					if (imgUrls != null && imgUrls.length > 0) {
						noticeImages = new JSONArray();
						for (int i = 0; i < imgUrls.length; i++) {
							noticeImages.put(imgUrls[i]);
						}
					}
				}
				hasCharge = notice.optInt("has_charge")==1?true:false;
				if (isPayRecord) {
					hasCharge = false;
				}
				// noticeId, hasCharge and hasGoods must be set before initView, which reads them
				// while building the page.
				noticeId = notice.optString("id");
				if (notice.optInt("has_goods") == 1) {
					hasGoods = true;

				}
				
				initView();
				
				// Redraws the list once more 500 ms after the page is built.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						questionAdapter.notifyDataSetChanged();
					}
				}, 500);
			
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onEventMainThread(EventMessage message) {
		super.onEventMainThread(message);
		// Becoming or losing main-parent status requests the questions again, so the reply state
		// is reloaded through onTaskResult.
		switch ((EventType) message.type) {
		case Event_BecomeMainParent:
			HashMap<String, Object> params = TaskParams
					.buildNoticeQuestionParams(noticeId);

			params.put("params_student_id" ,getIntent().getStringExtra("student_id"));
			TaskParams.getInstance(NoticeReplyActivity.this)
					.executeTask(params, NoticeReplyActivity.this);
			break;
		case Event_LostMainParent: {
			HashMap<String, Object> paramss = TaskParams
					.buildNoticeQuestionParams(noticeId);
			paramss.put("params_student_id" ,getIntent().getStringExtra("student_id"));
			TaskParams.getInstance(NoticeReplyActivity.this).executeTask(
					paramss, NoticeReplyActivity.this);
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 判断当前日期是否超过指定日期
	 * @param endDate   指定日期(yyyy-MM-dd)
	 * @return
	 */
	protected  boolean  isDatePassed(String endDate){
		boolean result = false;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date replyDate = format.parse(endDate); 
			// Today is cut to midnight by formatting and parsing again, so an end date of today
			// gives false and yesterday gives true; an unparsable date also gives false.
			Date currentData = format.parse(format.format(new Date()));
			long replyMill = replyDate.getTime();
			long currentMill  = currentData.getTime();
			if(currentMill > replyMill){
				result = true;   //当前日期超过指定日期
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * Set on every bound EditText: a tap focuses it and moves the caret to the end of its text.
	 */
	OnClickListener focusSelectListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			EditText edittext = (EditText) v;
			edittext.requestFocus();
			edittext.setSelection(edittext.getText().toString().length());
		}
	};
	
	/**
	 * 更新上传文件列表；
	 * **/
	public void refreshAnnexList() {
		// Rebuilds the upload footer from replyInfo and annexFiles. With hasAnnex 1 the card
		// shows; edit mode shows the description and add button, read-only mode hides them and
		// hides the card when there are no files. A new adapter is set on each call.
		if (replyInfo == null) {
			return;
		}
		
		LinearLayout contentLayout = (LinearLayout)uploadView.findViewById(R.id.content_layout);
		TextView title = (TextView)uploadView.findViewById(R.id.title_tv);
		TextView desc = (TextView)uploadView.findViewById(R.id.desc_tv);
		TextView addTv = (TextView)uploadView.findViewById(R.id.add_tv);
		
		if (replyInfo.optInt("hasAnnex") == 1) {
			contentLayout.setVisibility(View.VISIBLE);
			
			if (!isReadOnly) {
				title.setText(R.string.notice_upload_information);
				desc.setVisibility(View.VISIBLE);
				desc.setText(replyInfo.optString("annexDescription"));
				addTv.setVisibility(View.VISIBLE);
			} else {
				// 展示模式；
				title.setText(R.string.notice_information);
				desc.setVisibility(View.GONE);
				addTv.setVisibility(View.GONE);
				if (annexFiles == null || annexFiles.length() == 0) {
					contentLayout.setVisibility(View.GONE);
				}
			}
			
			NoScrollListView noScrollListView = (NoScrollListView)uploadView.findViewById(R.id.listView);
			noScrollListView.setAdapter(new BaseAdapter() {
				
				@Override
			    public int getCount() {
					return annexFiles == null ? 0 : annexFiles.length();
				}
				
				@Override
			    public Object getItem(int position) {
					return null;
				}
				
				@Override
			    public long getItemId(int position) {
					return 0;
				}
				
				@Override
			    public View getView(final int position, View convertView, ViewGroup parent) {
					// 显示项目；
					if (convertView == null) {
						convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_notice_cos_file, null);
					}
					
					// content-layout背景； 
					LinearLayout contentLayout = (LinearLayout)convertView.findViewById(R.id.content_layout);
					// Only the last row gets rounded bottom corners.
					if(position == annexFiles.length() - 1){
						contentLayout.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1FBFF"),
	                        ShapeDrawables.buildCornerRadii(activityContext, 3, CornerStyle.BOTTOM_ALL)));
					}else {
						contentLayout.setBackgroundColor(Color.parseColor("#F1FBFF"));
					}
					
					TextView name = (TextView)convertView.findViewById(R.id.name_tv);
					TextView size = (TextView)convertView.findViewById(R.id.size_tv);
					ImageView image = (ImageView)convertView.findViewById(R.id.image_iv);
					ImageView deleteImg = (ImageView)convertView.findViewById(R.id.delete_img);
					//展示模式下隐藏删除按钮
					if(!isReadOnly){
						deleteImg.setVisibility(View.VISIBLE);					
					}else{
						deleteImg.setVisibility(View.GONE);
					}
					
					deleteImg.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Deleting removes the entry from annexFiles itself, the array
							// replyInfo may also hold, and redraws the list.
							annexFiles.remove(position);
							notifyDataSetChanged();
						}
					});
					
					final JSONObject file = annexFiles.optJSONObject(position);
					
					final String fileName = file.optString("name");
					name.setText(fileName);
					
					if (isImageFile(fileName)) {
						// 图片文件； 
						image.setImageResource(R.drawable.file_upload_jpg);
					} else {
						image.setImageResource(R.drawable.file_upload_doc);
					}
					
					// The size field is read as a long and formatted by FileUtil.formatFileSize.
					size.setText(FileUtil.formatFileSize(file.optLong("size")));
					
					convertView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Image files, judged by name, open in a photo popup; other files go
							// to ACTION_VIEW, with an invalid-address toast if nothing can open
							// them.
							if (isImageFile(fileName)) {
								// 图片文件； 
								PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, 0);
								photoViewPopup.setUrl(file.optString("url"));
								photoViewPopup.show(v);
							} else {
								// 其他文件； 
								try {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri contentUrl = Uri.parse(file.optString("url"));
									intent.setData(contentUrl);
									activityContext.startActivity(intent);
								} catch (Exception e) {
									ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
									e.printStackTrace();
								}
							}
						}
					});
					
					return convertView;
				}
			});
		} else {
			contentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 展示文件打开菜单
	 * @param href
	 */
	public void showFileOpenMenu(String href) {

		// Bottom menu for document links: item 1 opens the URL in an outside app; item 2 opens a
		// PDF in BaseWebViewActivity through a hosted viewer page, and other files in an online
		// document viewer through ACTION_VIEW, the URL encoded as a query value in both cases. Any
		// choice closes the menu.
		CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activityContext,R.layout.dialog_notice_open_file);
		dialog.setMenuListener(viewId -> {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				switch(viewId) {
				case R.id.dialog_item1:
					Uri contentUrl = Uri.parse(href);
					intent.setData(contentUrl);
					activityContext.startActivity(intent);
						break;
				case R.id.dialog_item2:
					
					if (href.contains(".pdf")) {
						Intent webview = new Intent(activityContext, BaseWebViewActivity.class);
						webview.putExtra("url", "https://files.example/pdfViewer/viewer.html?file=" + Uri.encode(href));
						webview.putExtra("isFinish", true);
						activityContext.startActivity(webview);
					} else {
						Uri uri = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(href));
						intent.setData(uri);
						activityContext.startActivity(intent);
					}
					break;
				default:
					break;
			}
			dialog.dismissDialog();
		});
		dialog.show();
	}
}

/*
 * Shows one community article in a WebView with a native author header and bottom bar. onCreate
 * reads the launch intent, including an "articledetail" deep link, and requests the article
 * details through UserSession. onTaskResult then fills the header and bar, and only after that
 * sets up the WebView and loads the article's h5 page. Bar clicks, URLs the page tries to open and
 * JsBridge calls either start other activities, run further UserSession tasks whose replies return
 * to onTaskResult, or call JavaScript functions on the page. articleJson and authorJson hold the
 * server data and are edited in place when follow and collect requests succeed.
 */
package hk.calberio.kdg.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.CommunitySearchActivity;
import hk.calberio.kdg.community.SponsorDetailActivity;
import hk.calberio.kdg.community.growth.GrowthDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.share.ShareMenu;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppState;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;
import hk.beldelix.KeyboardHeightWatcher;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章 详情.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DailyArticleDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Stays null until the article details arrive, because initWebView is only called from
	 * onTaskResult; onDestroy and onKeyDown check for that null.
	 */
	private WebView webView;
	/**
	 * onActivityResult passes it the picked Uri (for request code 0) or null on cancel, then
	 * clears it so it is answered only once.
	 */
	private ValueCallback<Uri> filePathCallback;

	private ProgressBar progressBar;

	/**
	 * Built from the "jsData" extra; it stays null when the extra is missing, empty or not JSON.
	 * It is only read when the login dialog saves the state to return to.
	 */
	private JSONObject jsData;
	/**
	 * 文章json
	 */
	private JSONObject articleJson;
	/**
	 * 作者json
	 */
	private JSONObject authorJson;
	/**
	 * 用户头像
	 */
	private ImageView authorHeadImg;
	/**
	 * 用户昵称
	 */
	private TextView authorNameTv;
	/**
	 * 创建时间
	 */
	private TextView createTimeTv;
	/**
	 * 关注按钮
	 */
	private LinearLayout followBtn;
	/**
	 * The same view that initView hides as bottom_layout; the keyboard watcher in onCreate hides
	 * it while the soft keyboard is up and shows it again afterwards.
	 */
	private LinearLayout bottomLayout;
	/**
	 * 评论数
	 */
	private TextView commentNumTv;
	/**
	 * 评论既输入评论
	 */
	private TextView commentTv;
	private RelativeLayout commentLayout;
	private LinearLayout channelLayout;
	/**
	 * 收藏
	 */
	private LinearLayout collectLayout;
	/**
	 * 查看数
	 */
	private LinearLayout watchLayout;
	/**
	 * 点赞
	 */
	private LinearLayout likeLayout;
	/**
	 * 分享
	 */
	private LinearLayout shareLayout;
	/**
	 * 收藏
	 */
	private TextView collectTv;
	private ImageView collectImg;
	/**
	 * 查看
	 */
	private TextView watchTv;
	/**
	 * Set from the sponsor-check reply and false until that reply arrives; openMerchantPage uses
	 * it to choose between the sponsor page and the merchant page.
	 */
	private boolean isSponsor;

	/**
	 * 初始化视图内容.
	 */
	private void initView() {
		authorHeadImg = findViewById(R.id.author_head_img);
		authorNameTv = findViewById(R.id.author_name_tv);
		createTimeTv = findViewById(R.id.create_time_tv);
		followBtn = findViewById(R.id.follow_btn);
		followBtn.setOnClickListener(this);
		// The follow button starts in the stroked style; updateFollowState swaps between this and
		// a filled style once the author's follow state is known.
		followBtn.setBackground(ShapeDrawables.createStrokedDrawable(
				activityContext, 50, 0, Color.parseColor("#E99D3D"), 1));

		bottomLayout = findViewById(R.id.bottom_layout);

		commentNumTv = findViewById(R.id.comment_num_tv);
		commentNumTv.setBackground(ShapeDrawables.createRoundedDrawable(
				activityContext, Color.parseColor("#F7598F"), 20));
		commentTv = findViewById(R.id.comment_tv);
		commentTv.setBackground(ShapeDrawables.createRoundedDrawable(
				activityContext, Color.parseColor("#F8F8F8"), 40));
		commentLayout = findViewById(R.id.comment_layout);
		channelLayout = findViewById(R.id.channel_layout);
		collectLayout = findViewById(R.id.collect_layout);
		watchLayout = findViewById(R.id.watch_layout);
		likeLayout = findViewById(R.id.like_layout);
		shareLayout = findViewById(R.id.share_layout);

		commentTv.setOnClickListener(this);
		channelLayout.setOnClickListener(this);
		collectLayout.setOnClickListener(this);
		watchLayout.setOnClickListener(this);
		likeLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);

		// Only the comment entry and the collect and share actions stay in the bar; like and watch
		// are hidden, although watchTv still receives the read count.
		commentLayout.setVisibility(View.VISIBLE);
		likeLayout.setVisibility(View.GONE);

		collectImg = findViewById(R.id.collect_img);
		collectTv = findViewById(R.id.collect_tv);
		collectTv.setText(R.string.collect);
		watchTv = findViewById(R.id.watch_tv);
		watchLayout.setVisibility(View.GONE);
		progressBar = findViewById(R.id.webview_progress_bar);
		// INVISIBLE keeps the bar's space in the layout but blocks clicks until the details reply
		// makes it VISIBLE, so the bar handlers run only once articleJson is set.
		findViewById(R.id.bottom_layout).setVisibility(View.INVISIBLE);
	}

	/**
	 * A null jsData is stored as an empty string, which readIntentData then fails to parse,
	 * leaving jsData null in the new activity.
	 */
	public static Intent createIntent(Context context, JSONObject jsData,
			String id) {
		Intent intent = new Intent(context, DailyArticleDetailActivity.class);
		intent.putExtra("jsData", jsData != null ? jsData.toString() : "");
		intent.putExtra("id", id);
		return intent;
	}

	private void readIntentData() {
		// A deep link with host "articledetail" (any letter case) copies its "articleid" query
		// parameter into the "id" extra, which onCreate reads right after this method returns.
		if (getIntent().getData() != null
				&& getIntent().getData().getHost()
						.equalsIgnoreCase("articledetail")) {
			Uri uri = getIntent().getData();
			getIntent().putExtra("id", uri.getQueryParameter("articleid"));
			checkLockScreen();
		}
		// For deep links and createIntent(null) the extra is null or empty, so the constructor
		// throws and jsData stays null.
		try {
			jsData = new JSONObject(getIntent().getStringExtra("jsData"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置webView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Runs once per successful details reply, just before the article URL is loaded.
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {

			// After each page load the cache mode changes to cache-first and network images are
			// allowed.
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				view.getSettings().setCacheMode(
						WebSettings.LOAD_CACHE_ELSE_NETWORK);
				view.getSettings().setBlockNetworkImage(false);

				progressBar.setVisibility(View.GONE);
			}

			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {

				super.onReceivedSslError(view, handler, error);

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Every intercepted URL keeps cache-first loading with network images allowed,
				// because returning true loads no new page and onPageFinished does not run again.
				view.getSettings().setBlockNetworkImage(false);

				view.getSettings().setCacheMode(
						WebSettings.LOAD_CACHE_ELSE_NETWORK);

				Intent intent = null;
				// "transfer?" URLs carry a type and an id. Types 1 to 6 build an intent at once,
				// while 7, 8 and 9 send a request, with a non-empty id, whose reply opens the page
				// from onTaskResult. For example, type 4 with id 12 opens
				// ActivityClassDetailActivity for "12" in mode 1, and type 5 uses mode 2.
				if (url.contains("transfer?")) {// 跳转
					String jumpType = MiscUtils.extractUrlParam(url, "type");
					String jumpId = MiscUtils.extractUrlParam(url, "id");
					switch (jumpType) {
					// 社区文章
					case "1":
						intent = DailyArticleDetailActivity.createIntent(
								activityContext, null, jumpId);
						break;
					// 话题详情
					case "3":
						intent = DailyTopicDetailActivity.createIntentWithId(
								activityContext, null, jumpId);
						break;
					// 活动详情
					case "4":
						intent = ActivityClassDetailActivity.createIntent(
								activityContext, jumpId, null, 1);
						break;
					// class详情
					case "5":
						intent = ActivityClassDetailActivity.createIntent(
								activityContext, jumpId, null, 2);
						break;
					case "6":// 商品详情
						intent = new Intent(activityContext,
								EShopGoodsDetailActivity.class);
						intent.putExtra("id", jumpId);
						break;
					case "7":
						if (!TextUtils.isEmpty(jumpId)) {
							showLoadingDialog(DIALOG_LOADING);

							UserSession.getInstance(activityContext)
									.executeTask(
											UserSession
													.getEShopChannelDataParams(jumpId),
											DailyArticleDetailActivity.this);
						}
						break;
					case "8":
						if (!TextUtils.isEmpty(jumpId)) {
							showLoadingDialog(DIALOG_LOADING);
							UserSession.getInstance(activityContext)
									.executeTask(
											UserSession
													.buildBaseGoodsTypesParams(jumpId),
											DailyArticleDetailActivity.this);
						}
						break;
					case "9":
						if (!TextUtils.isEmpty(jumpId)) {
							showLoadingDialog(DIALOG_LOADING);

							UserSession.getInstance(activityContext)
									.executeTask(
											UserSession
													.buildGoodsTypesParams(jumpId),
											DailyArticleDetailActivity.this);
						}
						break;
					}
					// Types 7 to 9 and unmatched types leave intent null, so nothing is started
					// here.
					if (intent != null) {
						startActivity(intent);
					}
					// Returning true keeps the WebView on the article for every transfer URL, even
					// when the type matched no case.
					return true;
				}
				// Signed-out users (userRole 0) get the login dialog; signed-in users see the push
				// dialog only when the push setting is 2, and otherwise nothing happens.
				if (url.contains("openpush?")) {
					if (userRole == 0) {
						showLoginDialog();
					} else {
						if (UserSession.getInstance(activityContext)
								.getPushSetting() == 2) {
							showOpenPushDialog();
						}
					}

					return true;
				}
				// Every other URL is passed to CommonEventUtil, and returning true means the
				// WebView itself never navigates away from the article.
				CommonEventUtil.handleWebEvent(activityContext, view, url, null);
				return true;
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(null, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			/**
			 * 设置网页加载的进度条
			 */
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is shown again on every progress step and hidden at 100, so a second
				// load in the same page shows it again.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			// A page video going full screen is placed in frame_web_video, and the screen is
			// forced to landscape and full screen; onHideCustomView undoes each of these steps.
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				((FrameLayout) (findViewById(R.id.frame_web_video))).addView(
						view);
				customViewCallback = callback;
				// 设置全屏

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			protected View customView;
			@SuppressWarnings("unused")
			protected View videoContainer;
			protected CustomViewCallback customViewCallback;

			@Override
			public void onHideCustomView() {
				// The callback is told once and cleared, so a repeated hide does not notify it
				// twice.
				if (customViewCallback != null) {

					customViewCallback.onCustomViewHidden();
					customViewCallback = null;
				}
				((FrameLayout) (findViewById(R.id.frame_web_video)))
						.removeAllViews();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDatabasePath(this.getDir("databases", 0).getPath());
		webSettings.setGeolocationDatabasePath(this
				.getDir("geolocation", 0).getPath());
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		// The page calls the JsBridge methods under the name "imagelistner", so changing that
		// string breaks the page scripts.
		webView.addJavascriptInterface(new JsBridge(activityContext, webView),
				"imagelistner");

		// 隐藏webview缩放按钮
		webSettings.setBuiltInZoomControls(false);
		// 禁用放缩
		webSettings.setSupportZoom(false);
		// 禁用文字缩放
		webSettings.setDisplayZoomControls(false);
		// createInstance must run before getInstance, which throws IllegalStateException if no
		// instance exists.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Does nothing before the details arrive; the TaskType_GetDailyArticleCollect reply flips the
	 * local collected flag.
	 */
	private void collectArticle() {
		if (articleJson == null) {
			return;
		}
		showLoadingDialog(DIALOG_LOADING);
		UserSession.getInstance(this).executeTask(
				UserSession.buildDailyArticleCollectParams(articleJson
						.optString("id")), this);

	}

	/**
	 * The reply arrives as TaskType_GetDailyArticleDetails in onTaskResult, which removes the
	 * loading dialog shown here.
	 */
	private void loadArticleDetail(String id) {
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession
				.buildDailyArticleDetailsParams(id);
		UserSession.getInstance(this).executeTask(params, this);
	}

	/**
	 * The reply to this request toggles authorJson's "followed" value locally instead of reading a
	 * state from the server.
	 */
	private void followAuthor() {
		if (authorJson == null) {
			return;
		}
		showLoadingDialog(DIALOG_LOADING);

		HashMap<String, Object> params = UserSession
				.dailyFavSubmitUserParams(authorJson.optString("id"));
		UserSession.getInstance(this).executeTask(params, this);
	}

	/**
	 * 加载赞助商详情
	 */
	private void loadAuthorDetail() {
		// No loading dialog is shown here, so the TaskType_Sponsor_CheckSponsor reply sets
		// isSponsor in the background.
		if (authorJson == null) {
			return;
		}

		HashMap<String, Object> merTask = UserSession
				.sponsorCheckParams(authorJson.optString("id"));
		UserSession.getInstance(this).executeTask(merTask, this);
	}

	private void updateCollectState() {
		if (articleJson == null) {
			return;
		}
		// Only 1 counts as collected; 2, which onTaskResult writes after un-collecting, and a
		// missing value (0) both show the collect state.
		if (articleJson.optInt("collected") == 1) {
			collectImg
					.setImageResource(R.drawable.icon_bookmark_collect_on);
			collectTv.setText(R.string.collected);
		} else {
			collectImg
					.setImageResource(R.drawable.icon_bookmark_collect_off);
			collectTv.setText(R.string.collect);
		}
	}

	private void bindArticleData() {
		if (articleJson == null) {
			return;
		}

		// The comment count is shown even when the article has no create_user, but the header,
		// follow and collect state are then left as initView set them.
		setCommentNum(articleJson.optInt("comment_num"));

		if (authorJson == null) {
			return;
		}
		ImageLoaderHelper.displayByType(authorJson.optString("head_img"),
				authorHeadImg, 3);
		authorNameTv.setText(authorJson.optString("name"));
		createTimeTv.setText(MiscUtils.formatRelativeDay(this,articleJson.optString("publish_time")));
		watchTv.setText(articleJson.optString("read_count"));

		updateFollowState();
		updateCollectState();
	}

	private void updateFollowState() {
		if (authorJson == null) {
			return;
		}
		// Compared as a string: "1" shows followed, while "2", other values or a missing key show
		// the follow button.
		if (authorJson.optString("followed").equalsIgnoreCase("1")) {
			((ImageView) findViewById(R.id.follow_img))
					.setImageResource(R.drawable.icon_follow_mer_on);
			((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_followed);

			((TextView) findViewById(R.id.follow_tv)).setTextColor(Color
					.parseColor("#E99D3D"));
			followBtn.setBackground(ShapeDrawables.createStrokedDrawable(
					activityContext, 50, 0, Color.parseColor("#E99D3D"), 1));
		} else {
			((ImageView) findViewById(R.id.follow_img))
					.setImageResource(R.drawable.icon_follow_mer_off);
			((TextView) findViewById(R.id.follow_tv)).setText(R.string.community_follow);

			((TextView) findViewById(R.id.follow_tv)).setTextColor(Color.WHITE);
			followBtn.setBackground(ShapeDrawables.createRoundedDrawable(
					activityContext, Color.parseColor("#E99D3D"), 50));
		}
	}

	/**
	 * The article title goes into the share content and share_content into the share title, and
	 * the first image's "cover" is used when "imgs" is not empty.
	 */
	private void shareArticle() {
		ShareMenu shareMenu = new ShareMenu(this);
		shareMenu.setContent(articleJson.optString("title"));
		shareMenu.setTitle(articleJson.optString("share_content"));
		if (articleJson.optJSONArray("imgs") != null
				&& articleJson.optJSONArray("imgs").length() > 0) {
			shareMenu.setImageUrl(articleJson.optJSONArray("imgs")
					.optJSONObject(0).optString("cover"));
		}
		shareMenu.setUrl(articleJson.optString("share_url"));
		shareMenu.showWebViewMenu();
	}

	/**
	 * Replaces the inherited dialog with one whose login button saves the return state through
	 * AppState before opening LoginActivity; the window is 320dp wide and centred.
	 */
	@Override
	protected void showLoginDialog() {
		final Dialog dialog = new Dialog(this, R.style.AwardDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_desc_tologin, null);
		dialog.setContentView(customView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		customView.findViewById(R.id.login_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						JSONObject jsonObject = new JSONObject();
						try {
							// Type 1, the caller's jsData and the article id are what
							// AppState.saveIntentDetail keeps for coming back to this article
							// after login.
							jsonObject.put("type", 1);
							jsonObject.put("data", jsData);
							jsonObject.put("id",
									getIntent().getStringExtra("id"));
							AppState.saveIntentDetail(
									DailyArticleDetailActivity.this, jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						startActivity(new Intent(DailyArticleDetailActivity.this,
								LoginActivity.class));
						dialog.dismiss();
					}
				});
		customView.findViewById(R.id.close_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 320.0F), Gravity.CENTER);
	}

	@Override
	public void onTaskResult(ApiTask.TaskType task_type, Object result) {
		super.onTaskResult(task_type, result);
		// The loading dialog is removed for every reply, including the sponsor check, push and
		// setting replies that never showed it.
		removeDialog(DIALOG_LOADING);

		if (result instanceof Error) {
			showSimpleMessage(((Error) result).getMessage());
			return;
		}

		// Replies that are neither an Error nor a JSONObject leave jsonObject null, and most cases
		// below then do nothing.
		JSONObject jsonObject = null;
		if (result instanceof JSONObject) {
			jsonObject = (JSONObject) result;
		}

		switch (task_type) {
		case TaskType_GetDailyArticleDetails:
			if (jsonObject != null) {
				// authorJson must be set before loadAuthorDetail and bindArticleData, and the
				// WebView is set up only now, so its null checks in onDestroy and onKeyDown matter
				// until this point.
				articleJson = jsonObject;
				authorJson = articleJson.optJSONObject("create_user");
				loadAuthorDetail();
				bindArticleData();

				initWebView();
				// h5_details is assumed to already hold a query string: for example "…?id=5" with
				// locale tag "en" becomes "…?id=5&Accept-Language=en".
				String url = jsonObject.optString("h5_details")
						+ "&Accept-Language="
						+ UserSession.getInstance(this).getLocaleTag();
				webView.loadUrl(url);

				findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
				// An isShare value of 1 hides sharing; any other value, or a missing key, shows
				// it.
				if (articleJson.optInt("isShare") == 1) {
					shareLayout.setVisibility(View.GONE);
				} else {
					shareLayout.setVisibility(View.VISIBLE);
				}

			}
			break;
		case TaskType_GetDailySubmitFavUserParams:
			if (jsonObject != null) {
				try {
					// Flips "1" to "2" and any other value to "1", so the local state moves on
					// without the server's reply saying which state it is now in.
					authorJson.put("followed", authorJson.optString("followed")
							.equalsIgnoreCase("1") ? "2" : "1");
					updateFollowState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case TaskType_GetDailyArticleCollect:
			if (jsonObject != null) {
				try {
					// Same toggle for collect: 1 becomes 2 and anything else becomes 1.
					articleJson
							.put("collected",
									articleJson.optInt("collected") == 1 ? 2
											: 1);
					updateCollectState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case TaskType_V3_EShop_Channel_Data:
			// The reply to a type 7 transfer URL; the merchants page opens only when the reply
			// holds a "channel" object.
			if (jsonObject != null && jsonObject.optJSONObject("channel") != null) {
				Intent intent = new Intent(activityContext,
						CommunityMerchantsActivity.class);
				intent.putExtra("name", jsonObject.optJSONObject("channel").optString("name"));
				intent.putExtra("id", jsonObject.optJSONObject("channel").optString("id"));
				startActivity(intent);
			}
			break;

		// Reply to a type 8 transfer URL. type_code is a one-element JSON array string, so a code
		// "A1" is sent as ["A1"].
		case TaskType_Get_Base_Goods_Types:
			if (jsonObject != null) {
				Intent intent = new Intent(activityContext, GoodsListActivity.class);
				intent.putExtra("title", getString(R.string.community_classification));
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(jsonObject.optString("code"));
				intent.putExtra("type_code", jsonArray.toString());
				intent.putExtra("type_name", jsonObject.optString("name"));
				startActivity(intent);
			}
			break;
		// Reply to a type 9 transfer URL; it is built like the type 8 case but also passes
		// channel_id as "cancel_id".
		case TaskType_Get_Goods_Types:
			if (jsonObject != null) {
				Intent intent = new Intent(activityContext, GoodsListActivity.class);
				intent.putExtra("title", getString(R.string.community_classification));
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(jsonObject.optString("code"));
				intent.putExtra("type_code", jsonArray.toString());
				intent.putExtra("cancel_id", jsonObject.optString("channel_id"));
				intent.putExtra("type_name", jsonObject.optString("name"));
				startActivity(intent);
			}
			break;
		case TaskType_Sponsor_CheckSponsor:
			isSponsor = jsonObject.optBoolean("checkSponsor");
			break;
		// Reply to the setting request sent from the push dialog: it stores close_daily "2" on the
		// saved user, clears firstCommunityPush for this user, and sends the interest submission
		// when the daily config says interests exist.
		case TaskType_GetDailySetting:
			JSONObject jsonData = UserSession.getInstance(activityContext)
					.getInfo();
			try {
				jsonData.optJSONObject("user").put("close_daily", "2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UserSession.getInstance(activityContext).saveUserInfo(jsonData);

			FirstUse firstUse = new AppState().getFirstUse(this,
					UserSession.getInstance(this).getLoginUserId());
			firstUse.firstCommunityPush = false;
			new AppState().saveFirstUse(this, firstUse);
			if (UserSession.getInstance(this).getDailyConfig().isHasDailyInterested()) {
				showLoadingDialog(DIALOG_LOADING);
				UserSession.getInstance(this).executeTask(
						UserSession.buildDailyInterestSubmitParams(), this);
			}

			break;
		case TaskType_Update_Push_Status:
			// Sent together with the setting request from showOpenPushDialog, so the push flag is
			// saved locally once the server accepts it.
			UserSession.getInstance(activityContext).setPushEnabled(1);
			break;
		}

	}

	/**
	 * Sponsors open SponsorDetailActivity and other authors open CommunityMerchantsActivity;
	 * before the sponsor check returns, isSponsor is false and the merchant page is used.
	 */
	public void openMerchantPage() {
		if (authorJson == null) {
			return;
		}
		if (isSponsor) {
			Intent intent = new Intent(activityContext,
					SponsorDetailActivity.class);
			intent.putExtra("id", authorJson.optString("id"));
			activityContext.startActivity(intent);
		} else {
			Intent intent = new Intent(this, CommunityMerchantsActivity.class);
			intent.putExtra("name", authorJson.optString("name"));
			intent.putExtra("id", authorJson.optString("id"));
			startActivity(intent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK and RESULT_CANCELED answer filePathCallback; other result codes leave it
		// waiting.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0 && null != filePathCallback) {
				Uri result = null;
				if (data != null && resultCode == Activity.RESULT_OK) {
					result = data.getData();
				}
				filePathCallback.onReceiveValue(result);
				filePathCallback = null;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (null != filePathCallback) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}
		}

		// The page script is refreshed whatever the result code.
		if (requestCode == REQUEST_TAG_LEVEL) {
			// 101 comes back from GrowthDetailActivity, started by getTagLevel, and the page then
			// reloads its ladder list.
			webView.loadUrl("javascript:getLadderList()");
		}

		if (requestCode == REQUEST_COMMENT) {
			// 102 comes back from the all-comments page started by goToAllComment, and the page
			// then reloads its comments.
			webView.loadUrl("javascript:initComment()");
		}

	}

	@Override
	public void onClick(View v) {
		// Follow, collect and writing a comment need a signed-in user (userRole not 0); opening
		// the author, sharing and viewing all comments do not.
		switch (v.getId()) {
		case R.id.follow_btn:
			if (userRole == 0) {
				showLoginDialog();
				return;
			}
			followAuthor();
			break;
		case R.id.collect_layout:
			if (userRole == 0) {
				showLoginDialog();
				return;
			}
			collectArticle();
			break;
		case R.id.channel_layout:
			openMerchantPage();
			break;
		case R.id.share_layout:
			shareArticle();
			break;
		case R.id.comment_tv:
			if (userRole == 0) {
				showLoginDialog();
				return;
			}
			// Writing a comment and viewing all comments are both handed to the page script, which
			// opens its own input or calls back through JsBridge.
			webView.loadUrl("javascript:showCommentInput()");
			break;
		case R.id.comment_layout:
			webView.loadUrl("javascript:gotoAll()");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.activity_daily_article_detail);
		// readIntentData must run before the "id" extra is read, because a deep link writes that
		// extra there.
		readIntentData();
		initView();

		String id = getIntent().getStringExtra("id");
		loadArticleDetail(id);

		// Hides the bottom bar while the soft keyboard is shown, so it does not sit over the
		// comment input.
		new KeyboardHeightWatcher(findViewById(R.id.content_layout))
				.addListener(new KeyboardHeightWatcher.OnKeyboardChangeListener() {
					@Override
					public void onHidden() {
						bottomLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onShown(int height) {
						bottomLayout.setVisibility(View.GONE);
					}
				});

	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView exists only after a successful details reply, hence the null check.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps back through the WebView history. On JELLY_BEAN and later the key
			// is consumed; on older versions it is passed on as well, which also runs the default
			// back handling.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				int currentVersion = Build.VERSION.SDK_INT;
				if (currentVersion >= Build.VERSION_CODES.JELLY_BEAN) {
					return true;

				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The page calls these methods on the WebView's own thread, not the UI thread, so methods that
	 * touch views post that work with runOnUiThread.
	 */
	public class JsBridge {
		private Context context;
		WebView webView;

		public JsBridge(Context context, WebView webView) {
			this.context = context;
			this.webView = webView;
		}

		@JavascriptInterface
		public void openImage(String index, String imageUrls) {
			// Parsed before any other check, so a non-numeric index throws NumberFormatException
			// out of this call.
			int pagerIndex = Integer.parseInt(index);
			if (imageUrls == null || imageUrls.length() == 0) {
				return;
			}

			if (pagerIndex < 0 || pagerIndex < 0
					|| pagerIndex >= imageUrls.length()) {
				return;
			}
			// imageUrls is a comma-separated list of URLs. With "a.jpg,b.jpg", index 1 opens on
			// b.jpg, and index 2 is dropped by the check in run().
			final String urls[] = imageUrls.split(",");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pagerIndex < urls.length) {
						PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, pagerIndex);
						photoViewPopup.setUrls(urls);
						photoViewPopup.show(webView);
					}
				}
			});

		}

		@JavascriptInterface
		public void checkToken(String json) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoginDialog();
				}
			});
		}

		@JavascriptInterface
		public void getTagLevel(final String json) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject(json);
						Intent intent = new Intent(activityContext,
								GrowthDetailActivity.class);
						if (UserSession.isChineseLocale(activityContext)) {
							intent.putExtra("title",
									jsonObject.optString("tag_Class_NameZh"));
						} else {
							intent.putExtra("title",
									jsonObject.optString("tag_Class_NameEn"));
						}

						intent.putExtra("tagClassGroupId",
								jsonObject.optString("tagClassGroupId"));
						intent.putExtra("tagClassId",
								jsonObject.optString("tagClassId"));

						// For each level, a synthetic first tag is placed before the real tags. It
						// uses the level's allChildTagId and names, and its "num" is the sum of
						// the tags' nums: tags of 2 and 3 give "5", and a sum of 0 gives "".
						JSONArray jsonArray = new JSONArray();
						JSONArray levels = jsonObject.optJSONArray("data");
						for (int i = 0; i < levels.length(); i++) {
							try {
								JSONObject level = levels.optJSONObject(i);
								/** 增加 无 */
								JSONObject noJsonObject = new JSONObject();
								noJsonObject.put("id",
										level.optString("allChildTagId"));
								noJsonObject.put("nameZh",
										level.optString("skillLevelNameZh"));
								noJsonObject.put("nameEn",
										level.optString("skillLevelNameEn"));
								noJsonObject.put("contentNum",
										level.optString("contentNum"));
								int sum = 0;
								if (level.optJSONArray("tags") != null) {
									for (int j = 0; j < level
											.optJSONArray("tags").length(); j++) {
										sum += level.optJSONArray("tags")
												.optJSONObject(j).optInt("num");
									}
								}
								String countNum = "";
								if (sum != 0) {
									countNum = sum + "";
								}
								noJsonObject.put("num", countNum);

								JSONArray tagsArray = new JSONArray();
								tagsArray.put(noJsonObject);

								JSONArray oldTagsArray = level
										.optJSONArray("tags");
								for (int j = 0; oldTagsArray != null && j < oldTagsArray.length(); j++) {
									tagsArray.put(oldTagsArray.optJSONObject(j));
								}

								level.put("tags", tagsArray);
								jsonArray.put(level);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Picks the last level flagged myLevel, or level 0 when none is flagged.
						int currPosition = 0;
						for (int i = 0; i < jsonArray.length(); i++) {
							if (jsonArray.optJSONObject(i).optBoolean(
									"myLevel")) {
								currPosition = i;
							}
						}
						try {
							jsonArray.optJSONObject(currPosition).put("isCheck",
									true);

							// A myCheckTagId such as "12/34" is reduced to "34", and "-1" selects
							// the synthetic first tag; every tag gets myLevel and isCheck true
							// only when it matches.
							String checkId = jsonArray.optJSONObject(currPosition)
									.optString("myCheckTagId");
							if (!TextUtils.isEmpty(checkId)) {
								String checkIds[] = checkId.split("/");
								if (checkIds.length > 1) {
									checkId = checkIds[1];
								}

								// 获取标签的id
								JSONArray tagsArray = jsonArray.optJSONObject(
										currPosition).optJSONArray("tags");
								for (int i = 0; i < tagsArray.length(); i++) {
									if (i == 0) {
										if ("-1".equals(checkId)) {
											tagsArray.optJSONObject(i).put(
													"myLevel", true);
											tagsArray.optJSONObject(i).put("isCheck", true);
										} else {
											tagsArray.optJSONObject(i).put(
													"myLevel", false);
											tagsArray.optJSONObject(i).put(
													"isCheck", false);
										}
									} else {
										if (tagsArray.optJSONObject(i)
												.optString("id").equals(checkId)) {
											tagsArray.optJSONObject(i).put(
													"myLevel", true);
											tagsArray.optJSONObject(i).put("isCheck", true);
										} else {
											tagsArray.optJSONObject(i).put(
													"myLevel", false);
											tagsArray.optJSONObject(i).put("isCheck", false);
										}
									}
								}
							} else {
								// With no checked id, the synthetic first tag of the current level
								// is marked instead.
								jsonArray.optJSONObject(currPosition)
										.optJSONArray("tags").optJSONObject(0).put("myLevel", true);
								jsonArray.optJSONObject(currPosition)
										.optJSONArray("tags").optJSONObject(0).put("isCheck", true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						intent.putExtra("currPosition", currPosition);
						intent.putExtra("data", jsonArray.toString());
						intent.putExtra("source", "article");
						intent.putExtra("source_id", getIntent().getStringExtra("id"));
						startActivityForResult(intent, REQUEST_TAG_LEVEL);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		}

		@JavascriptInterface
		public void goArticleDetail(String json) {

			try {
				JSONObject jsonObject = new JSONObject(json);
				Intent intent = DailyArticleDetailActivity.createIntent(context,
						jsonObject, jsonObject.optString("id"));
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@JavascriptInterface
		public void goToAllComment(String json) {

			// Signed-out users get the login dialog; signed-in users open the comment list at a
			// URL relative to AppConfig.currentBaseUrl, started for a result so the page reloads
			// its comments afterwards.
			if (userRole == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginDialog();
					}
				});
			} else {
				try {
					JSONObject jsonObject = new JSONObject(json);
					Intent intent = new Intent(activityContext,
							CommentWebActivity.class);
					intent.putExtra("title",
							getString(R.string.eshop_comment_all));
					intent.putExtra("url", AppConfig.currentBaseUrl
							+ jsonObject.optString("url"));
					startActivityForResult(intent, REQUEST_COMMENT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@JavascriptInterface
		public void goToCommentDetail(String json) {

			// Same login rule and URL building as goToAllComment, but started without a result, so
			// the page does not reload when it closes.
			if (userRole == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginDialog();
					}
				});
			} else {
				try {
					JSONObject jsonObject = new JSONObject(json);
					Intent intent = new Intent(activityContext,
							CommentWebActivity.class);
					intent.putExtra("title",
							getString(R.string.eshop_comment_reply_detail));
					intent.putExtra("url", AppConfig.currentBaseUrl
							+ jsonObject.optString("url"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@JavascriptInterface
		public void goArticleList(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Intent intent = new Intent(DailyArticleDetailActivity.this,
						CommunitySearchActivity.class);
				intent.putExtra("keyword", jsonObject.optString("name"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void goAuthor() {
			openMerchantPage();
		}

		@JavascriptInterface
		public void sendCommentNumber(String json) {
			try {
				final JSONObject jsonObject = new JSONObject(json);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCommentNum(jsonObject.optInt("commentNumber"));
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Request codes matched in onActivityResult to choose which page script to call.
	 */
	private static final int REQUEST_TAG_LEVEL = 101;
	private static final int REQUEST_COMMENT = 102;

	@Override
	protected void onResume() {
		super.onResume();
		// 社区文章详情页||type=click_article||sourceId=文章id
		trackEvent(CalberioApp.defaultTabKey, "", "click_article", getIntent().getStringExtra("id"));
	}

	public void setCommentNum(int commentNum) {
		// Zero hides the badge, and counts over 99 are capped: 150 shows "99+" and 7 shows "7".
		if (commentNum != 0) {
			commentNumTv.setVisibility(View.VISIBLE);
			if (commentNum > 99) {
				commentNumTv.setText("99+");
			} else {
				commentNumTv.setText(commentNum + "");
			}

		} else {
			commentNumTv.setVisibility(View.GONE);
		}
	}

	/**
	 * The confirm button sends the daily-setting and push-status requests together and closes the
	 * dialog; their replies are handled in onTaskResult. The window is 270dp wide and centred.
	 */
	public void showOpenPushDialog() {
		final Dialog dialog = new Dialog(this, R.style.AwardDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_open_push, null);
		dialog.setContentView(customView);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		customView.findViewById(R.id.img_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		customView.findViewById(R.id.certain_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						UserSession.getInstance(activityContext).executeTask(UserSession.buildDailySettingParams(false), DailyArticleDetailActivity.this);
						UserSession.getInstance(activityContext).executeTask(UserSession.buildPushStatusParams(1), DailyArticleDetailActivity.this);
						dialog.dismiss();
					}
				});
		AndroidUtils.setDialogWindowParams(dialog, this, DensityUtils.dp2px(this, 270.0F), Gravity.CENTER);
	}

}

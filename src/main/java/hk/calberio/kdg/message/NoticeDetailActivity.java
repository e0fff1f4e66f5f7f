/*
 * Shows one notice or questionnaire taken from the agenda data held by TaskParams. The screen has
 * its HTML body in a WebView header, an image gallery, attachment rows, a question list and a
 * bottom bar for replying, paying or watching reply progress. onCreate picks the notice and calls
 * initView. For notice_type 1, initContent requests the questions and onTaskResult hands them to
 * handleQuestionResult, which rebuilds the questions array the list adapter draws.
 * QuestionViewHolder rows write answers, skip flags and collapse flags straight into those JSON
 * objects, and skipQuestions and skipChildQuestions rewrite them when a choice jumps ahead.
 * submitReply uses collectAnswers to flatten them into replyAnswers and sends the reply, sometimes
 * only after a VerifyDialog succeeds.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseWebViewActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.bean.NoticeReplyData;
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
import hk.welrolor.AppConfig;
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

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's WebView runs JavaScript both for the notice HTML itself and for the script that
 * addImageClickListener injects after each page load.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoticeDetailActivity extends BaseActivity  {

    /**
     * Request code for CosUploadActivity, which is started from the footer's add button. A
     * RESULT_OK return appends the picked files to annexFiles in onActivityResult and redraws the
     * footer.
     */
    private static final int REQUEST_UPLOAD_FILE = 101;
    /**
     * Request code for PaymentActivity. onActivityResult restarts the list refresh for this code
     * whatever result code comes back.
     */
    private static final int REQUEST_PAYMENT = 102;

    //图片适配器
    private BaseAdapter galleryAdapter;
    //Gallery图片列表
    private JSONArray imageArray;
    /**
     * Footer view added to the list by initUploadFileView. updateAnnexLayout later decides whether
     * its content, description and add button show.
     */
    private View uploadFileView;
    //通知的文件
    private JSONArray noticeFiles;
    //上传的附件
    private JSONArray annexFiles;
    //主数据源
    private JSONObject agendaData;
    /**
     * navBar and topBarView are set to the same view in initListView. Its measured height sizes
     * the header's top line and the refresh header offset.
     */
    View navBar;
    View topBarView;
    //公告数据
    private JSONObject notice;
    /**
     * Question list. The notice body, gallery and dates sit in its header view, and the attachment
     * upload section sits in its footer.
     */
    private FullListView listView;
    /**
     * Adapter over questions. Each row is a QuestionViewHolder bound to one JSON object of that
     * array, so any change to those objects shows after notifyDataSetChanged.
     */
    private BaseListAdapter questionAdapter;
    //后台返回题目
    private JSONArray questionList;
    //问卷的问题
    private JSONArray questions;
    /**
     * Header inflated in initListView. initContent, initGallery and the posted layout fix look up
     * the WebView, no-content hint, gallery and top line inside it, so it must exist before they
     * run.
     */
    private ViewGroup headerView;
    /**
     * 公告或通知的ID
     */
    private String noticeId;
    /**
     * 消息ID
     */
    private String agendaId;
    //回传的答案
    private ArrayList<NoticeReplyData> replyAnswers;
    //是否已回复
    private boolean isReplied;
    /**
     * Read once in onCreate from TaskParams. When true, the user gets the reply button, payment
     * button states and upload access in branches that otherwise depend on a particular role
     * value.
     */
    private boolean isMasterStudent;
    //问卷数据
    private JSONObject questionResult;
    /**
     * Passed unchanged into every buildNoticeReplyParams call.
     */
    private int replyCode;
    //是否是发送者
    private boolean isSender;
    /**
     * True only for charge notices (has_charge 1) opened outside the payment record. It gates the
     * total-amount bar and the larger bottom padding of the list.
     */
    private boolean showTotalAmount;
    //总金额的布局
    private RelativeLayout totalReplyLayout;
    //总金额
    private TextView totalAmountView;
    //是否选中第一个选项
    boolean firstOptionSelected;
    //是否来自缴费记录
    boolean isPayRecord;
    //商品编码
    private String goodsCode;
    //是否有商品
    private boolean hasGoods;
    private boolean extraFlag;
    /**
     * Image carousel in the header, fed from imageArray by the adapter built in initGallery.
     */
    private GuideGallery guideGallery;
    //是否显示题目
    private boolean showQuestions = true;
    //题号前缀
    private String questionPrefix = "问题";
    /**
     * onCreate replaces both prefixes with localized strings plus a trailing space. Row titles are
     * the prefix plus the question's no, e.g. prefix + "3", and skipped rows add the skipped label
     * in brackets.
     */
    private String childQuestionPrefix = "子问题";
    /**
     * Shared by every EditText bound through bindEditText. A tap focuses the field and moves the
     * caret after the last character, e.g. to index 5 for the text "hello".
     */
    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText editText = (EditText) view;
            editText.requestFocus();
            editText.setSelection(editText.getText().toString().length());
        }
    };

    /**
     * Injects a script that gathers every img src into one comma-terminated string and makes each
     * image call openImage on the bridge named imagelistner with that whole list. Any tap
     * therefore opens the full set. The name must match the one given to addJavascriptInterface in
     * initContent. The call has to run after the page finishes loading, or the images are not yet
     * in the document.
     */
    private void addImageClickListener(final WebView webView) {
        webView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName(\"img\"); "
                + "var imgs = \"\";"
                + "for(var i=0;i<objs.length;i++){"
                + "imgs += objs[i].src + \",\";"
                + "}"
                + "for(var i=0;i<objs.length;i++)  {"
                + "    objs[i].onclick=function()  "
                + "    {"
                + "  window.imagelistner.openImage(imgs);    "
                + "}  " + "} " + "})()");
    }

    public class ImageJsInterface {
        private Context context;
        WebView webView;

        public ImageJsInterface(Context context,WebView webView) {
            this.context = context;
            this.webView=webView;
        }
        /**
         * Page script calls this on a thread other than the UI thread, so the popup is created
         * inside runOnUiThread.
         */
        @JavascriptInterface
        public void openImage(String data) {
            System.out.println("===imgs>"+data);
            // An empty string means the page had no images, so nothing opens.
            if(data==null || data.length()==0) return;
            // The script leaves a trailing comma, which split drops: "a.png,b.png," gives two
            // urls, not three.
            final String[] urls=data.split(",");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhotoViewPopup popup=new PhotoViewPopup(NoticeDetailActivity.this, 0);
                    popup.setUrls(urls);
                    // The popup is anchored on the WebView that received the tap.
                    popup.show(webView);

                }
            });

        }
    }
    /**
     * Keeps JavaScript on across loads, adds the image-tap script when a page finishes and sends
     * every clicked link outside the WebView.
     */
    private class NoticeWebViewClient extends WebViewClient {
        WebView webView;
        public NoticeWebViewClient(WebView webView) {
            this.webView = webView;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs before addImageClickListener, whose javascript: url needs scripting enabled.
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);
            // html加载完成之后，添加监听图片的点击js函数
            addImageClickListener(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // Goods links: everything after the first '=' becomes goodsCode. A url ending in
                // "localaccess?code=A12" opens GoodsDetailActivity with code A12, this noticeId
                // and type 1.
                if (url.contains("localaccess")) {
                    goodsCode = url.substring(url.indexOf("=")+1);
                    Intent intent = new Intent(NoticeDetailActivity.this, GoodsDetailActivity.class);
                    intent.putExtra("noticeId",noticeId);
                    intent.putExtra("code", goodsCode);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    return true;
                }
                // Any other non-empty url goes to whatever app handles ACTION_VIEW. A failure,
                // such as no matching app, is caught and only printed.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning true in all cases keeps the WebView itself from navigating away from the
            // notice body.
            return true;
        }
    }
    /**
     * 公告详情页面的底部控制
     * @param isVisibleUserToSee
     */
    private void updateBottomLayout(boolean isVisibleUserToSee) {
        // isVisibleUserToSee is true when the list shows row 2 or later and after each question
        // fetch, and false while the dot shortcut is up. The method reruns on every visible-range
        // change, so it first resets the bottom controls and then applies the branch that matches
        // the notice, role and reply state.
        final View replayBottomLayout = findViewById(R.id.replay_bottom_layout);
        View dotLayout = replayBottomLayout.findViewById(R.id.notice_dot_layout);
        // Nothing changes until the first question result arrives, because several branches read
        // questionResult.
        if(questionResult==null) return;
        Logger.warnMessage("isVisible====>" + isVisibleUserToSee);
        replayBottomLayout.setVisibility(View.VISIBLE);
        final View checkLayout = replayBottomLayout.findViewById(R.id.check_layout);
        String status;
        // Charge notices open the ChargeNotice page and all others the GeneralNotice page, with
        // the notice id and the session token in the query string.
        if (hasCharge()) {
            status = "ChargeNotice";
        } else {
            status = "GeneralNotice";
        }
        final String url = AppConfig.currentBaseUrl + "app_h5/mobile/app-nest/#/" + status + "?id=" + notice.optString("id") + "&token=" + TaskParams.getInstance(activityContext).getToken();
        // Tapping the check area opens NoticeWebActivity with that url and the whole notice passed
        // as a JSON string.
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext,NoticeWebActivity.class);
                intent.putExtra("url",url);
                intent.putExtra("data",notice.toString());
                startActivity(intent);
            }
        });
        final TextView btnReply = (TextView) replayBottomLayout.findViewById(R.id.btn_reply);
        // The reply button, total bar and both shadows start hidden on every call, so each branch
        // below turns on only what it needs.
        btnReply.setVisibility(View.GONE);
        totalReplyLayout.setVisibility(View.GONE);
        final LinearLayout replyMsgLayout = (LinearLayout) findViewById(R.id.reply_msg_layout);
        final TextView tvReplyMsg = (TextView) findViewById(R.id.tv_reply_msg);
        final View replyedShadow = replayBottomLayout.findViewById(R.id.replyed_shadow);
        final View btnReplyShadow = replayBottomLayout.findViewById(R.id.btn_reply_shadow);
        btnReplyShadow.setVisibility(View.GONE);
        replyedShadow.setVisibility(View.GONE);
        View checkLayoutShadow = replayBottomLayout.findViewById(R.id.check_layout_shadow);
        // Goods notices relabel the reply button as a buy button with a cart icon on its left. The
        // bounds must be set because setCompoundDrawables draws nothing without them.
        if(hasGoods){
            Drawable drawable= getResources().getDrawable(R.drawable.icon_cart_w);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            btnReply.setGravity(Gravity.CENTER_VERTICAL);
            btnReply.setCompoundDrawables(drawable,null,null,null);
            btnReply.setText(R.string.eshop_reply_buy);
        }
        // A sender gets only the check area, and only while isVisibleUserToSee is true.
        if (isSender) {
            //如果是发送者，根据权限来判断是否显示已回复
            checkLayout.setVisibility(isVisibleUserToSee ? View.VISIBLE : View.GONE);

        } else {
            // reply_time present means a reply already exists; updateReplyStatus tests the same
            // key.
            if (questionResult.has("reply_time")) {
                if(hasGoods){
                    // For goods, the button moves below the buy message and becomes a link to the
                    // notice's goods list, built from goods_ids.
                    RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) btnReply.getLayoutParams();
                    lp.addRule(RelativeLayout.BELOW,R.id.tv_reply_msg_buy);
                    TextView tvReplyMsgBuy = (TextView) replayBottomLayout.findViewById(R.id.tv_reply_msg_buy);
                    tvReplyMsgBuy.setVisibility(isVisibleUserToSee ? View.VISIBLE : View.GONE);
                    btnReply.setVisibility(View.VISIBLE);
                    btnReply.setText(R.string.eshop_buy_goods);
                    btnReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NoticeDetailActivity.this, EShopNoticeGoodsActivity.class);
                            intent.putExtra("goods_ids", notice.optString("goods_ids"));
                            startActivity(intent);
                        }
                    });
                }else{
                    // Non-goods replies show the replied message and its shadow only while
                    // visible.
                    replyMsgLayout.setVisibility(isVisibleUserToSee ? View.VISIBLE : View.GONE);
                    if (isVisibleUserToSee) replyedShadow.setVisibility(View.VISIBLE);

                }

            } else {
                // No reply yet. The role value, the charge and allow_reply flags and
                // isMasterStudent decide who sees the reply button.
                int role = this.userRole;
                if (role == 1) {
                    if (!isSender) {
                        btnReply.setVisibility(isVisibleUserToSee ? View.VISIBLE : View.GONE);
                        totalReplyLayout.setVisibility(isVisibleUserToSee && showTotalAmount ? View.VISIBLE : View.GONE);
                        if (isVisibleUserToSee) btnReplyShadow.setVisibility(View.VISIBLE);
                    }
                } else if (role == 2 && !hasCharge() && isAllowReply()) {
                    btnReply.setVisibility(View.VISIBLE);
                    totalReplyLayout.setVisibility(showTotalAmount ? View.VISIBLE : View.GONE);
                    if (isVisibleUserToSee) btnReplyShadow.setVisibility(View.VISIBLE);
                } else if (isMasterStudent) {
                    btnReply.setVisibility(View.VISIBLE);
                    totalReplyLayout.setVisibility(showTotalAmount ? View.VISIBLE : View.GONE);
                    if (isVisibleUserToSee) btnReplyShadow.setVisibility(View.VISIBLE);
                } else {
                    replyMsgLayout.setVisibility(isVisibleUserToSee ? View.VISIBLE : View.GONE);
                    totalReplyLayout.setVisibility(isVisibleUserToSee && showTotalAmount ? View.VISIBLE : View.GONE);
                    totalReplyLayout.setVisibility(View.GONE);
                    isReplied = true;
                    if (isVisibleUserToSee) replyedShadow.setVisibility(View.VISIBLE);
                }
            }
            //显示底部数点图标，则上面的回复按钮或提示信息就清掉
            if (dotLayout.getVisibility() == View.VISIBLE) {
                // While the dot shortcut is showing, it takes the place of the reply button and
                // total bar.
                btnReply.setVisibility(View.GONE);
                totalReplyLayout.setVisibility(View.GONE);
            }
        }
        // disable_reply 1 on a notice without goods blocks replying outright: the buttons stay
        // hidden, isReplied is set and the method ends here. Charge notices for role 1 still get
        // the progress ring.
        if (notice.optInt("disable_reply") == 1 && !hasGoods) {
            btnReply.setVisibility(View.GONE);
            totalReplyLayout.setVisibility(View.GONE);
            isReplied = true;
            if (hasCharge() && this.userRole == 1) {
                btnReplyShadow.setVisibility(View.INVISIBLE);
                checkLayoutShadow.setVisibility(View.GONE);
                checkLayout.setVisibility(View.VISIBLE);
                int noticeType = notice.optInt("notice_type");
                TextView tvReplyNum = (TextView) checkLayout
                        .findViewById(R.id.reply_num);
                int progress = 0;
                RoundProgressBar roundProgressBar = (RoundProgressBar) checkLayout
                        .findViewById(R.id.reply_progress);
                roundProgressBar.setVisibility(View.VISIBLE);
                roundProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
                try {
                    // Ratio as a percentage: notice_type 1 counts reply_num, others count
                    // read_num. With 12 of 40, 12/40*100 = 30. A send_num of 0 does not throw: 0/0
                    // gives NaN, which casts to 0, and 5/0 gives Infinity, which casts to
                    // Integer.MAX_VALUE.
                    progress = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num") * 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Below 50 percent the ring and count are drawn in rose, from 50 up in teal; the
                // 30 from the example above is rose.
                if (progress < 50) {
                    roundProgressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
                    tvReplyNum.setTextColor(DiaryCellFactory.ROSE);
                } else {
                    roundProgressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                    tvReplyNum.setTextColor(DiaryCellFactory.TEAL_MID);
                }
                // The count reads reply/sent followed by the people label, e.g. 12/40 and the
                // label. Only outside Chinese locales is there a space before the label.
                tvReplyNum.setText(TaskParams.isChineseLocale(this) ? (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people)) : (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people)));
                roundProgressBar.setProgress(progress);
            }
            return;
        }
        //如果是发送者，则仍然可以查看
        if (isSender && notice.optInt("status") != 0 && TaskParams.getInstance(this).getUserType() == 1) {
            btnReply.setVisibility(View.GONE);
            totalReplyLayout.setVisibility(View.GONE);
            isReplied = false;
            btnReplyShadow.setVisibility(View.INVISIBLE);
            checkLayoutShadow.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            int noticeType = notice.optInt("notice_type");
            TextView tvReplyNum = (TextView) checkLayout
                    .findViewById(R.id.reply_num);
            int progress = 0;
            RoundProgressBar roundProgressBar = (RoundProgressBar) checkLayout
                    .findViewById(R.id.reply_progress);
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
            try {
                progress = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num") * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (progress < 50) {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
                tvReplyNum.setTextColor(DiaryCellFactory.ROSE);
            } else {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                tvReplyNum.setTextColor(DiaryCellFactory.TEAL_MID);
            }
            tvReplyNum.setText(TaskParams.isChineseLocale(this) ? (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people)) : (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people)));
            roundProgressBar.setProgress(progress);
            return;
        }
        // Charge notices for role 1 keep both reply controls hidden. A non-sender on status 0 sees
        // nothing more; everyone else gets the progress ring.
        if (hasCharge() && this.userRole == 1) {
            btnReply.setVisibility(View.GONE);
            totalReplyLayout.setVisibility(View.GONE);
            isReplied = false;
            // A non-sender on status 0 leaves with an empty bottom bar.
            if (!isSender && notice.optInt("status") == 0) return;
            btnReplyShadow.setVisibility(View.INVISIBLE);
            checkLayoutShadow.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            int noticeType = notice.optInt("notice_type");
            TextView tvReplyNum = (TextView) checkLayout
                    .findViewById(R.id.reply_num);
            int progress = 0;
            RoundProgressBar roundProgressBar = (RoundProgressBar) checkLayout
                    .findViewById(R.id.reply_progress);
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
            try {
                progress = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num") * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (progress < 50) {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
                tvReplyNum.setTextColor(DiaryCellFactory.ROSE);
            } else {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                tvReplyNum.setTextColor(DiaryCellFactory.TEAL_MID);
            }
            tvReplyNum.setText(TaskParams.isChineseLocale(this) ? (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people)) : (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people)));
            roundProgressBar.setProgress(progress);
            return;
        }
        // Status 0 for user type 1 hides the reply controls; only a sender then sees the progress
        // ring.
        if (notice.optInt("status") == 0 && TaskParams.getInstance(this).getUserType() == 1) {
            //如果隐藏回复按钮需要同时隐藏
            btnReply.setVisibility(View.GONE);
            totalReplyLayout.setVisibility(View.GONE);
            isReplied = false;
            // Non-senders stop here with the reply controls hidden.
            if (!isSender) return;
            btnReplyShadow.setVisibility(View.INVISIBLE);
            checkLayoutShadow.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            int noticeType = notice.optInt("notice_type");
            TextView tvReplyNum = (TextView) checkLayout
                    .findViewById(R.id.reply_num);
            int progress = 0;
            RoundProgressBar roundProgressBar = (RoundProgressBar) checkLayout
                    .findViewById(R.id.reply_progress);
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
            try {
                progress = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num") * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (progress < 50) {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
                tvReplyNum.setTextColor(DiaryCellFactory.ROSE);
            } else {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                tvReplyNum.setTextColor(DiaryCellFactory.TEAL_MID);
            }
            tvReplyNum.setText(TaskParams.isChineseLocale(this) ? (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people)) : (notice.optInt(noticeType == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people)));
            roundProgressBar.setProgress(progress);
        }

    }

    /**
     * 处理题目数据
     *
     * @param result
     */
    private void handleQuestionResult(JSONObject result) {
        // A null result leaves questions and the list as they are.
        if (result == null) return;

        // Answers are rebuilt from scratch on each result; collectAnswers fills the list again
        // before a reply.
        replyAnswers = new ArrayList<>();
        JSONArray questionArray = result.optJSONArray("list");
        questions = new JSONArray();
        questionList = new JSONArray();
        // When noticeFiles has entries, the rebuilt list starts with the attachment row, so the
        // dot row and server questions follow it.
        questions = buildAnnexQuestions(noticeFiles);
        // Senders with user type 1 get the reply progress. Everyone else gets the replied message
        // or the reply button wiring from updateReplyStatus.
        boolean isShowParentReplyLayout = isSender && TaskParams.getInstance(this).getUserType() == 1;

        if (isShowParentReplyLayout) {
            showSenderReplyProgress();
        } else {
            updateReplyStatus(result);
        }
        if (questionArray != null && questionArray.length() > 0) {
            //isreply 是否回复该通知 0否 1是
            isReplied = result.optInt("isreply") == 1;
            if(isSender) isReplied=true;
            updateQuestionState(true);
            // A TYPE_DOT row separates the attachment row from the questions. It is added only
            // when the server sent at least one question.
            JSONObject divider = new JSONObject();
            try {
                divider.put("que_type", QuestionViewHolder.TYPE_DOT);
                questions.put(divider);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Server questions go both to questions, which the list draws, and to questionList;
            // null entries are dropped.
            if (showQuestions) {
                for (int i = 0; i < questionArray.length(); i++) {
                    JSONObject item = questionArray.optJSONObject(i);
                    if (item != null) {
                        questions.put(item);
                        questionList.put(item);
                    }
                }
            }
        }
        // Skip flags are rebuilt from any answers already in the data before the list is redrawn.
        applySkipRules();
        questionAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化总金额布局和总金额控件
     */
    private void initTotalAmountView() {
        // Must run before updateBottomLayout, updateReplyStatus or the scroll listener touch
        // totalReplyLayout or totalAmountView.
        totalReplyLayout = (RelativeLayout) findViewById(R.id.notice_totle_reply_relativeLayout);
        totalAmountView = (TextView) totalReplyLayout.findViewById(R.id.notice_money_text_view);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // setContentView comes first. initListView then creates the header, adapter and footer
        // that initContent, initGallery and initNoticeInfo look up.
        setContentView(R.layout.activity_notice_details);
        initListView();

        // Bottom padding in pixels: 100 for notice_type 2, 60 for other notices that show the
        // total bar, and unchanged otherwise.
        if (notice.optInt("notice_type") == 2) {
            listView.setPadding(0, 0, 0, 100);

        } else {

            if (showTotalAmount)
                listView.setPadding(0, 0, 0, showTotalAmount ? 60 : 20);
        }
        // Content, gallery and dates fill the header created by initListView; the title and number
        // come from the notice fields.
        initContent();
        initGallery();
        initNoticeInfo();
        TextView tv = (TextView) findViewById(R.id.navbar_top_title);
        tv.setText(notice.optString("title"));
        TextView tvNumberTv = (TextView) findViewById(R.id.notice_number_tv);
        tvNumberTv.setText(notice.optString("number"));
        initTotalAmountView();


    }

    /**
     * Compares dates at day level: today is formatted and parsed back, which drops the time of
     * day. On the end date itself the values are equal and the result is false; from the next day
     * it is true. An unparsable or empty end date also yields false.
     */
    protected boolean isOutOfDate(String time) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date endTime = formatter.parse(time);
            Date today = formatter.parse(formatter.format(new Date()));
            return today.getTime() > endTime.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 同题目信息整理成可回复数据
     *
     * @return
     */
    public boolean collectAnswers() {
        // Walks questions in list order, skipping null and dot rows, and returns false at the
        // first required question left blank. On true, replyAnswers holds one entry per answered,
        // non-skipped question and child. Rows with neither user_answer nor user_remark, such as
        // the attachment row, are passed over.
        replyAnswers = new ArrayList<>();
        if (questions == null && questions.length() == 0) return false;
        for (int i = 0; i < questions.length(); i++) {

            JSONObject object = questions.optJSONObject(i);

            if (object == null || QuestionViewHolder.TYPE_DOT == object.optInt("que_type"))
                continue;
            if (object.has("user_answer") || object.has("user_remark")) {
                int type = object.optInt("que_type");
                JSONArray options = object.optJSONArray("options");
                String answer = object.optString("user_answer");
                // Selected options with a non-zero targetquota get a quantity suffix: answer
                // "11,12" with option 12 at targetquota 3 becomes "11,12_3". Matching still works
                // for later options because only the matched part changes.
                if (options != null && options.length() > 0) {
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject obj = options.optJSONObject(j);
                        String id = obj.optString("id");
                        boolean selected = isOptionSelected(answer, id);
                        int target = obj.optInt("targetquota", 0);

                        if (selected && target != 0) {
                            answer = appendQuota(answer, id, target);
                        }
                    }

                }

                // A skipped question adds nothing here, but its children are still walked below.
                if (!object.optBoolean("isSkipQuestion"))
                    addAnswer(type, object.optInt("id"), answer, object.optString("user_remark"));
                // Required rule: a choice question with options needs a non-empty user_answer, and
                // a remark question always does, unless skipped. The test reads the stored answer,
                // not the suffixed copy.
                if (type != QuestionViewHolder.TYPE_REMARK) {
                    if (object.optString("user_answer").equalsIgnoreCase("")  && options != null && options.length() > 0 && !object.optBoolean("isSkipQuestion"))
                        return false;
                } else {
                    if (object.optString("user_answer").equalsIgnoreCase("") && !object.optBoolean("isSkipQuestion"))
                        return false;
                }

                // Child questions are checked only under options selected in the parent's stored
                // answer, with the same required rule and quantity suffix, and added after their
                // parent.
                if (options != null && options.length() > 0) {
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject obj = options.optJSONObject(j);
                        JSONArray childs=null;
                        if (obj != null && isOptionSelected(object.optString("user_answer"), obj.optInt("id") + ""))
                            childs = obj.optJSONArray("childs");
                        if (childs != null && childs.length() > 0) {
                            for (int k = 0; k < childs.length(); k++) {
                                JSONObject child = childs.optJSONObject(k);
                                if (child != null) {
                                    JSONArray childOptions = child.optJSONArray("options");
                                    int childType = child.optInt("que_type");
                                    if (childType != QuestionViewHolder.TYPE_REMARK) {
                                        if (child.optString("user_answer").equalsIgnoreCase("")&& childOptions != null && childOptions.length() > 0 && !child.optBoolean("isSkipQuestion"))
                                            return false;
                                    } else {
                                        if (child.optString("user_answer").equalsIgnoreCase("") && !child.optBoolean("isSkipQuestion"))
                                            return false;
                                    }
                                    Log.v("AppLog", "id==" + child.optInt("id"));
                                    if (child.has("user_answer") || child.has("user_remark")) {
                                        answer = child.optString("user_answer");

                                        for (int m = 0; childOptions != null && m < childOptions.length(); m++) {
                                            JSONObject chiobj = childOptions.optJSONObject(m);
                                            String chiid = chiobj.optString("id");
                                            int chitarget = chiobj.optInt("targetquota", 0);
                                            if (isOptionSelected(answer, chiid) && chitarget != 0) {
                                                answer = appendQuota(answer, chiid, chitarget);
                                            }
                                        }
                                        if (!child.optBoolean("isSkipQuestion"))
                                            addAnswer(childType, child.optInt("id"), answer, child.optString("user_remark"));

                                    }

                                }
                            }
                        }
                    }
                }

            }
        }
        // Logs the collected answers as JSON through Gson for debugging.
        Log.v("AppLog ", "answer==" + new Gson().toJson(replyAnswers));
        return true;
    }

    /**
     * 添加通知的附件状态，用作显示用。
     *
     * @param msgFileArr
     */
    protected JSONArray buildAnnexQuestions(JSONArray msgFileArr) {
        // Wraps all non-null file objects into one TYPE_ANNEX row. Two files give [{que_type:4,
        // options:[f1,f2]}]; null or empty input gives an empty array.
        JSONArray questionArray = new JSONArray();
        if (msgFileArr == null) msgFileArr = new JSONArray();
        if (msgFileArr.length() > 0) {
            final JSONArray fileArr = new JSONArray();
            for (int i = 0; i < msgFileArr.length(); i++) {
                JSONObject item = msgFileArr.optJSONObject(i);
                if (item != null) {
                    fileArr.put(item);
                }
            }
            JSONObject object = new JSONObject();
            try {
                object.put("que_type", QuestionViewHolder.TYPE_ANNEX);
                object.put("options", fileArr);
                questionArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questionArray;


    }

    /**
     * 初始化附带图片列表
     */
    protected void initGallery() {
        // Indicator dot sizes and spacing are given in dp and converted to pixels.
        guideGallery = (GuideGallery) headerView.findViewById(R.id.guideGallery);
        guideGallery.setIndicatorStyle(R.drawable.bg_point_p, R.drawable.bg_point_n, DensityUtils.dpToPx(this, 8.0F),
                DensityUtils.dpToPx(this, 8.0F), DensityUtils.dpToPx(this, 10.0F));

        // The indicator sits at the bottom right, 17dp from the right edge and 45dp from the
        // bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        params.rightMargin = DensityUtils.dpToPx(this, 17.0F);
        params.bottomMargin = DensityUtils.dpToPx(this, 45.0F);
        guideGallery.setGuideLayoutParams(params);
        // Reads imageArray on each call, so it shows nothing while imageArray is null.
        guideGallery.setAdapter(galleryAdapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return imageArray == null ? 0 : imageArray.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Makes a fresh ImageView for each position, center-cropped to fill the gallery
                // cell; convertView is not reused.
                ImageView image = new ImageView(NoticeDetailActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                ImageLoaderHelper.displayDefault(imageArray.optString(position), image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping any image opens the popup over the whole imageArray, not just
                        // the tapped one.
                        if (imageArray == null || imageArray.length() == 0) return;
                        PhotoViewPopup popup = new PhotoViewPopup(NoticeDetailActivity.this, 0);
                        popup.setImagesArray(imageArray);
                        popup.show(guideGallery);
                    }
                });
                return image;
            }


        });
    }


    /**
     * 初始化公告通知
     */
    protected void initNoticeInfo() {
        // Does nothing when notice is null.
        if (notice != null) {
            notice.optInt("notice_type");
            // The gallery shows only when onCreate parsed at least one image url.
            if (imageArray != null && imageArray.length() != 0) findViewById(R.id.guideGallery).setVisibility(View.VISIBLE);
            else findViewById(R.id.guideGallery).setVisibility(View.GONE);
            String startDate = notice.optString("start_date");
            String endDate = notice.optString("end_date");
            //显示有效日期
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing and then formatting puts both dates in yyyy-MM-dd form before they are
            // joined with the "to" string. If either date is missing or malformed, the date text
            // is left as it was.
            try {
                Date startTime = formatter.parse(startDate);
                Date endTime = formatter.parse(endDate);
                String date = formatter.format(startTime) + getString(R.string.notice_to) + formatter.format(endTime);
                TextView tvStartDate = (TextView) findViewById(R.id.notice_start_date);
                tvStartDate.setText(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The out-of-date badge uses the same day-level rule as isOutOfDate.
            if (isOutOfDate(notice.optString("end_date")))
                findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
            else findViewById(R.id.notice_out_date).setVisibility(View.GONE);
            // student_status 3 shows the replenish marker; onTaskResult writes 3 after a reply
            // past the end date.
            if (notice.optInt("student_status") == 3)
                findViewById(R.id.notice_replenish).setVisibility(View.VISIBLE);
            else findViewById(R.id.notice_replenish).setVisibility(View.GONE);

        }
    }

    /**
     * 初始化内容以及问卷的显示基本信息
     */
    protected void initListView() {
        // Sets up the list header, the question adapter, the refresh and scroll listeners and the
        // upload footer. It must run before initContent, initGallery and initNoticeInfo.
        topBarView = navBar = findViewById(R.id.notice_navbar);
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        headerView = (ViewGroup) View.inflate(this, R.layout.listcell_notice_question_header, null);

        listView.addHeader(headerView);
        listView.setAutoScrollToolBar(navBar);
        listView.setIsAutoScroll(true);
        // A row view is created only when there is none to reuse. bindQuestion hides every section
        // first, so a reused row shows only the section for its current que_type.
        listView.setAdapter(questionAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return questions == null ? 0 : questions.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = new QuestionViewHolder(NoticeDetailActivity.this, R.layout.listcell_notice_question).getItemView();
                if (questions != null && questions.length() > 0) {
                    final JSONObject data = questions.optJSONObject(position);
                    // The holder is read back from the row view's tag.
                    QuestionViewHolder holder = (QuestionViewHolder) convertView.getTag();
                    holder.bindQuestion(position, data);
                }
                return convertView;
            }
        });


        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Only questionnaires (notice_type 1) refetch on pull; other notices end the
                // refresh at once.
                if (notice.optInt("notice_type") != 1) {
                    listView.resetState();
                    return;
                }
                // The result comes back to this activity's onTaskResult.
                TaskParams.getInstance(NoticeDetailActivity.this).executeNotForceTask(TaskParams.buildNoticeQuestionParams(noticeId), NoticeDetailActivity.this);

            }

            @Override
            public void onStateChanged(int state) {
                Logger.warnMessage("state>>>" + state);
                // Scroll states are only logged.
                switch (state) {
                    case 1:
                        Logger.warnMessage("state>>>到底了" + state);
                        break;
                    case 100:
                        Logger.warnMessage("state>>>停止" + state);
                        break;
                    case FullListView.SCROLL_UP:
                        Logger.warnMessage("state>>>向上滑动" + state);
                        break;
                    case FullListView.SCROLL_DOWN:
                        Logger.warnMessage("state>>>向下滑动" + state);
                        break;
                    case FullListView.SCROLL_STATE_CHANGED:
                        Logger.warnMessage("state>>>开始/结束滑动" + state);
                        break;

                }
                //解决界面定位问题
                View focusCurrentEditText = NoticeDetailActivity.this.getCurrentFocus();
                // Any focused view loses focus on every state change, including an EditText inside
                // a row that is scrolling away.
                if (focusCurrentEditText != null) {
                    focusCurrentEditText.clearFocus();
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // The bottom bar is recomputed whenever the range of visible rows changes.
        listView.setOnScrollChangedListener(new FullListView.OnScrollChangedListener() {
            @Override
            public void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem) {
                final View replayBottomLayout = findViewById(R.id.replay_bottom_layout);
                View dotLayout = replayBottomLayout.findViewById(R.id.notice_dot_layout);
                final TextView buyBtn= (TextView) findViewById(R.id.notice_buy_btn);
                // Role 2 on charge notices or where replies are not allowed, and every
                // non-questionnaire notice, get no bottom bar. The separate buy button appears
                // only for goods notices.
                if ((userRole == 2 && (hasCharge() || !isAllowReply())) || notice.optInt("notice_type") != 1) {
                    dotLayout.setVisibility(View.GONE);
                    // The list's own bottom padding is cleared because no bottom bar covers it.
                    listView.getPrototype().setPadding(0, 0, 0, 0);
                    replayBottomLayout.setVisibility(View.GONE);
                    totalReplyLayout.setVisibility(View.GONE);
                    if(hasGoods){
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NoticeDetailActivity.this, EShopNoticeGoodsActivity.class);
                                intent.putExtra("goods_ids", notice.optString("goods_ids"));
                                startActivity(intent);
                            }
                        });
                    }else{
                        buyBtn.setVisibility(View.GONE);
                    }
                    return;
                }
                replayBottomLayout.setVisibility(View.VISIBLE);
                totalReplyLayout.setVisibility(showTotalAmount ? View.VISIBLE : View.GONE);
                // From row 2 onward the dot shortcut hides and updateBottomLayout runs as visible.
                // Above that the dot shows, jumps to row 2 when tapped, and updateBottomLayout
                // runs as not visible.
                if (lastVisibleItem >= 2) {
                    dotLayout.setVisibility(View.GONE);
                    updateBottomLayout(true);
                }
                if (lastVisibleItem < 2) {
                    dotLayout.setVisibility(View.VISIBLE);
                    dotLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listView.getPrototype().setSelection(2);
                        }
                    });
                    updateBottomLayout(false);
                }
            }
        });
        // Posted so it runs after layout, when navBar has its measured height. The header's top
        // line is made that tall, and the refresh header is offset by that height plus 50.
        listView.post(new Runnable() {
            @Override
            public void run() {
                //用于解决标题头被固定时的修正
                final View lineView= headerView.findViewById(R.id.top_bar_line);
                RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) lineView.getLayoutParams();
                lp.height=navBar.getHeight();
                lineView.setLayoutParams(lp);
                listView.setRefreshHeader(false, 0, navBar.getHeight() +50);
            }
        });
        // The footer is added after the adapter is set.
        initUploadFileView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initContent() {
        if(notice!=null && notice.has("notice_type")) {
            if (notice.optInt("notice_type") == 1) {
                listView.startRefresh();
                TaskParams.getInstance(this).executeNotForceTask(TaskParams.buildNoticeQuestionParams(noticeId), this);
            }
            if (!notice.optString("content").equalsIgnoreCase("")) {
                WebView webView = (WebView) headerView.findViewById(R.id.web_view);
                webView.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new NoticeWebViewClient(webView));
                webView.getSettings().setJavaScriptEnabled(true);
                // Registered under imagelistner, the name the injected script calls.
                webView.addJavascriptInterface(new ImageJsInterface(this,webView), "imagelistner");
                webView.loadDataWithBaseURL("", notice.optString("content").replaceAll("src=\"//", "src=\"https://"), "text/html", "UTF-8", null);
                headerView.findViewById(R.id.no_content_view).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.web_view).setVisibility(View.GONE);
                headerView.findViewById(R.id.no_content_view).setVisibility(View.VISIBLE);
                // The hint points to the attachments when noticeFiles has entries, and otherwise
                // just says there is no content.
                String content = getString((noticeFiles != null && noticeFiles.length() > 0) ? R.string.notice_no_content_check_file : R.string.notice_no_content);
                TextView tvNoContentHint = (TextView) headerView.findViewById(R.id.no_content_hint);
                tvNoContentHint.setText(content);
            }
        }


    }

    /**
     * 初始化上传附件的底部布局
     */
    public void initUploadFileView() {
        // Inflated without a parent. Its content stays hidden until updateAnnexLayout shows it.
        uploadFileView = LayoutInflater.from(this).inflate(R.layout.layout_notice_upload_file, null);
        uploadFileView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 3));
        uploadFileView.findViewById(R.id.content_layout).setVisibility(View.GONE);
        uploadFileView.findViewById(R.id.add_tv).setBackground(ShapeDrawables.createStrokedDrawable(this,
                5, Color.parseColor("#EBF3FE"), Color.parseColor("#D7EBFE"),
                3));
        uploadFileView.findViewById(R.id.add_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-senders may add files, and a role 3 user only when a master student.
                if (!isSender && (userRole != 3 || isMasterStudent)) {
                    // annexNum is the upload cap from the question result. With a cap of 5 and 3
                    // files, canNum is 2; at 5 files a toast names the cap and nothing opens.
                    int annexNum = questionResult.optInt("annexNum");
                    if (annexFiles != null && annexFiles.length() >= annexNum) {
                        ToastUtils.showToastMessage(String.format(getString(R.string.notice_upload_error_tip3), "" + annexNum));
                        return;
                    }
                    int canNum = annexFiles != null ? annexNum - annexFiles.length() : annexNum;
                    Intent intent = new Intent(activityContext, CosUploadActivity.class);
                    intent.putExtra("canNum", canNum);
                    intent.putExtra("maxNum", annexNum);
                    startActivityForResult(intent, REQUEST_UPLOAD_FILE);
                }
            }
        });
        listView.addFooter(uploadFileView);
    }

    /**
     * Both flags are true only when the field is 1, and false while notice is null.
     */
    public boolean isAllowReply(){
        return notice!=null && notice.optInt("allow_reply")==1;
    }
    public boolean hasCharge(){
        return notice!=null && notice.optInt("has_charge")==1;
    }

    /**
     * Matches id exactly against each comma-separated part: "1,12" contains "12" but not "2", and
     * a suffixed part such as "12_3" does not match "12". An empty answer never matches a
     * non-empty id.
     */
    private static boolean isOptionSelected(String answer, String id) {
        for (String part : answer.split(",")) {
            if (part.equals(id)) return true;
        }
        return false;
    }

    /**
     * Adds _target to every part equal to id and rejoins the parts: ("11,12", "12", 3) gives
     * "11,12_3".
     */
    private static String appendQuota(String answer, String id, int target) {
        String[] parts = answer.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(id)) parts[i] = id + "_" + target;
        }
        return TextUtils.join(",", parts);
    }

    /**
     * Drops every part equal to id and every empty part: ("3,,5,3", "3") gives "5", and removing
     * the only id gives an empty string.
     */
    private static String removeOption(String answer, String id) {
        StringBuilder builder = new StringBuilder();
        for (String part : answer.split(",")) {
            if (part.length() == 0 || part.equals(id)) continue;
            if (builder.length() > 0) builder.append(",");
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Shows the sender's reply or read counts in the ring, but only for role 1. When the notice's
     * sender field is not 1, the count and ring are hidden instead.
     */
    private void showSenderReplyProgress() {
        int type = notice.optInt("notice_type");
        final View bottomLayout = findViewById(R.id.replay_bottom_layout);
        if (userRole == 1) {
            View checkLayout = bottomLayout.findViewById(R.id.check_layout);
            final TextView tvReplyNum = (TextView) checkLayout
                    .findViewById(R.id.reply_num);
            RoundProgressBar roundProgressBar = (RoundProgressBar) checkLayout
                    .findViewById(R.id.reply_progress);
            roundProgressBar.setVisibility(View.VISIBLE);
            roundProgressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);

            // is_repay 1 makes the bottom bar background transparent.
            if (notice.optInt("is_repay") == 1) {
                bottomLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            if (notice.optInt("sender") != 1) {
                checkLayout.findViewById(R.id.reply_num).setVisibility(View.INVISIBLE);
                roundProgressBar.setVisibility(View.INVISIBLE);
                return;
            }
            int progress = 0;
            try {
                // Same ratio rule as updateBottomLayout: 12 replies of 40 sent give 30, drawn in
                // rose.
                progress = (int) (notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num") * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (progress < 50) {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
                tvReplyNum.setTextColor(DiaryCellFactory.ROSE);
            } else {
                roundProgressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                tvReplyNum.setTextColor(DiaryCellFactory.TEAL_MID);
            }
            tvReplyNum.setText(TaskParams.isChineseLocale(this) ? (notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people)) : (notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people)));
            roundProgressBar.setProgress(progress);
            // The bottom bar and check area are shown only after the counts are filled in.
            bottomLayout.setVisibility(View.VISIBLE);
            checkLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * 根据回复结果更新回复提示及缴费按钮
     */
    private void updateReplyStatus(final JSONObject result) {
        // The pay button starts hidden on each call and is shown again only by a matching
        // order_status.
        TextView toPayBtn = (TextView) findViewById(R.id.to_pay_btn);
        toPayBtn.setVisibility(View.GONE);
        LinearLayout replyMsgLayout = (LinearLayout) findViewById(R.id.reply_msg_layout);
        TextView tvReplyMsg = (TextView) findViewById(R.id.tv_reply_msg);
        View btnReply = findViewById(R.id.btn_reply);
        TextView tvReplyMsgBuy = (TextView) findViewById(R.id.tv_reply_msg_buy);
        // With reply_time present, the message shows who replied and the raw reply_time text. The
        // parse on the next line acts as a gate: a reply_time that fails to parse skips setting
        // the text.
        if (result.has("reply_time")) {
            replyMsgLayout.setBackgroundColor(Color.parseColor("#fbfbfb"));
            tvReplyMsgBuy.setBackgroundColor(Color.parseColor("#fbfbfb"));
            try {
                MiscUtils.formatRelativeMillis(this, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(result.optString("reply_time")).getTime());
                String replyTime = String.format(getString(R.string.notice_reply_time),
                        result.optString("reply_username"), result.optString("reply_time"));
                tvReplyMsg.setVisibility(View.VISIBLE);
                tvReplyMsg.setText(replyTime);
                tvReplyMsgBuy.setText(replyTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isMasterStudent) {
                // Clearing the old listener first stops a previous pay action from staying on the
                // button when order_status is 31 or 3.
                toPayBtn.setOnClickListener(null);
                // order_status 2 gives a clickable payment_intent button that opens
                // PaymentActivity for this result's order_id. 31 shows payment_process and 3 shows
                // payment_paid, both with a muted background and no click action. Other values
                // keep the button hidden.
                if (result.optInt("order_status") == 2) {
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_intent);
                    toPayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#2885EB"), 50));
                    toPayBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activityContext, PaymentActivity.class);
                            intent.putExtra("is_show", true);
                            intent.putExtra("order_id", result.optString("order_id"));
                            startActivityForResult(intent, REQUEST_PAYMENT);
                        }
                    });
                } else if (result.optInt("order_status") == 31) {
                    toPayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#CAD2DA"), 50));
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_process);
                } else if (result.optInt("order_status") == 3) {
                    toPayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#CAD2DA"), 50));
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_paid);
                }
            }
        } else {
            // No reply yet: the reply button is wired to submitReply for master students, user
            // type 2, and non-sender user type 1, who also get the button and total bar shown
            // here. Anyone else sees the main-parent tip instead.
            replyMsgLayout.setVisibility(View.GONE);
            tvReplyMsg.setVisibility(View.GONE);
            tvReplyMsgBuy.setVisibility(View.GONE);
            if (isMasterStudent) {
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReply();
                    }
                });
            } else if (TaskParams.getInstance(this).getUserType() == 2) {
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReply();
                    }
                });
            } else if (!isSender && TaskParams.getInstance(this).getUserType() == 1) {
                btnReply.setVisibility(View.VISIBLE);
                totalReplyLayout.setVisibility(showTotalAmount ? View.VISIBLE : View.GONE);
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReply();
                    }
                });
            } else {
                tvReplyMsg.setText(getString(R.string.notice_main_parent_tip));
                tvReplyMsg.setTextColor(Color.parseColor("#7AB7FC"));
                replyMsgLayout.setBackgroundColor(Color.WHITE);
            }
        }
    }

    /**
     * 计算总金额
     */
    private void updateTotalAmount() {
        // Returns early when the amount view's own visibility is not VISIBLE. It is called after
        // every row bind.
        if (totalAmountView.getVisibility() != View.VISIBLE) return;
        Double total = 0.0;
        // Sums radio and multi questions that hold an answer. A selected option with children adds
        // the amounts of the children's selected options; a selected option without children adds
        // its own. Each amount goes through MathUtil.divide by targetquota, which defaults to 1,
        // and is added with MathUtil.add.
        for (int i = 0; i < questions.length(); i++) {
            JSONObject object = questions.optJSONObject(i);
            int type = object.optInt("que_type");
            if (type != QuestionViewHolder.TYPE_RADIO && type != QuestionViewHolder.TYPE_MULTI)
                continue;
            if (!object.has("user_answer")) continue;
            JSONArray options = object.optJSONArray("options");
            if (options != null && options.length() > 0) {
                for (int i1 = 0; i1 < options.length(); i1++) {
                    JSONObject object1 = options.optJSONObject(i1);
                    JSONArray childs = null;
                    if (object1 != null && isOptionSelected(object.optString("user_answer"), object1.optInt("id") + ""))
                        childs = object1.optJSONArray("childs");
                    if (childs != null && childs.length() > 0) {
                        for (int k = 0; k < childs.length(); k++) {
                            JSONObject child = childs.optJSONObject(k);
                            if (child != null && child.has("user_answer")) {
                                JSONArray childOptions = child.optJSONArray("options");
                                String answer = child.optString("user_answer");
                                for (int m = 0; childOptions != null && m < childOptions.length(); m++) {
                                    JSONObject chiobj = childOptions.optJSONObject(m);
                                    if (isOptionSelected(answer, chiobj.optInt("id") + ""))
                                        total = MathUtil.add(total, MathUtil.divide(chiobj.optDouble("amount", 0), chiobj.optDouble("targetquota", 1)));
                                }
                            }
                        }
                    } else if (object1 != null && isOptionSelected(object.optString("user_answer"), object1.optInt("id") + "")) {
                        total = MathUtil.add(total, MathUtil.divide(object1.optDouble("amount", 0), object1.optDouble("targetquota", 1)));
                    }
                }
            }
        }
        // The running Double is shown through toString, so whole sums end in ".0".
        totalAmountView.setText(total.toString());
    }

    /**
     * Binds one list row. The row layout holds one section per que_type, and bindQuestion shows
     * only the matching one.
     */
    class QuestionViewHolder extends ViewHolder {

        /**
         * 题目类型，Radio
         */
        public static final int TYPE_RADIO = 1;
        /**
         * 题目类型，Multi
         */
        public static final int TYPE_MULTI = 2;
        /**
         * 题目类型，Remark
         */
        public static final int TYPE_REMARK = 3;
        /**
         * 题目类型，ANNEX
         */
        public static final int TYPE_ANNEX = 4;
        /**
         * 题目类型，底部默认内容
         */
        public static final int TYPE_DOT = 5;
        /**
         * 回复时间
         */
        public static final int TYPE_REPLY_TIME = 6;
        /**
         * 回复文案
         */
        public static final int TYPE_PARENT_TIP = 7;


        public QuestionViewHolder(Context context, int resourceId) {super(context, resourceId);}


        /**
         * The watcher writes the trimmed text into column of the object held in the tag. The tag
         * is reset on each bind, so typing lands in the question currently shown. setText runs
         * last, after the watcher is attached, so it also writes the trimmed value back.
         */
        protected void bindEditText(final EditText editText, final JSONObject object, final String column) {
            // Inputs are read-only once the notice counts as replied.
            editText.setEnabled(!isReplied);
            editText.setOnClickListener(editTextClickListener);
            editText.setTag(object);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        ((JSONObject) editText.getTag()).put(column, editText.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            editText.setText(object.optString(column));
        }

        /**
         * Builds one child question card under parent. siblings is the child list it belongs to,
         * which skipChildQuestions walks. supportView is the parent row's subsidy label.
         */
        protected View createChildView(final JSONObject parent, final JSONArray siblings, final JSONObject question) {
            final boolean isSkipQuestion=question.optBoolean("isSkipQuestion");
            View child_parent = (RelativeLayout) View.inflate(context, R.layout.notice_list_child, null);
            final LinearLayout linearLayout = (LinearLayout) child_parent.findViewById(R.id.child);
            linearLayout.removeAllViews();
            final TextView supportView = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
            TextView tv_child_top_title = (TextView) child_parent.findViewById(R.id.title);

            tv_child_top_title.setText(question.optString("question"));
            final int questionType=question.optInt("que_type");
            TextView childLayout_Title= (TextView) child_parent.findViewById(R.id.child_top_title);
            TextView child_top_right= (TextView) child_parent.findViewById(R.id.child_top_right);
            // The toggle flips isItemExpand. True means collapsed: the options are hidden and the
            // label reads show more.
            child_top_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(question.optBoolean("isItemExpand"))
                            question.put("isItemExpand",false);
                        else
                            question.put("isItemExpand",true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    questionAdapter.notifyDataSetChanged();
                }
            });
            RelativeLayout childLayout_tips_layout = (RelativeLayout) child_parent.findViewById(R.id.child_top_tips_layout);
            childLayout_tips_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMsgDialog(getString(R.string.skip_question_tip),null,null);
                }
            });
            // Skipped children get a grey card, the skipped suffix in the title and the expand
            // toggle.
            if(isSkipQuestion) {

                child_parent.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                childLayout_Title.setText(childQuestionPrefix + question.optString("no") + " (" + getString(R.string.skip_skipped) + ")");
                child_top_right.setVisibility(View.VISIBLE);
            }else{
                child_parent.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F7F7F7"), 3));
                childLayout_Title.setText(childQuestionPrefix + question.optString("no"));
                child_top_right.setVisibility(View.GONE);
            }

            if (question.optBoolean("isItemExpand")) {
                child_top_right.setText(R.string.skip_show_more);
                linearLayout.setVisibility(View.GONE);
                tv_child_top_title.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20.0F));
            } else {
                child_top_right.setText(R.string.skip_show_less);
                linearLayout.setVisibility(View.VISIBLE);
                tv_child_top_title.setPadding(0, 0, 0, 0);
            }
            switch (questionType) {
                case TYPE_RADIO:
                case TYPE_MULTI: {
                    JSONArray options = question.optJSONArray("options");
                    if (options != null && options.length() > 0) {
                        for (int j = 0; j < options.length(); j++) {
                            final JSONObject option = options.optJSONObject(j);
                            if (option != null) {
                                CustomSelectButton selectButton = new CustomSelectButton(context);
                                selectButton.setMargins(15, 0, 0, 0);
                                selectButton.setSelectText(option.optString("content"),
                                        "#282828", 15, false);
                                // The amount is prefixed with "$" and shown only when the option
                                // has a non-empty amount.
                                selectButton.setAmountText("$" + option.optString("amount"),
                                        "#8AC14F",
                                        15,
                                        true,
                                        !option.optString("amount").equals(""));

                                // checked is fixed at bind time. After a click the adapter is
                                // notified and the card is rebuilt with fresh values.
                                final boolean checked = isOptionSelected(question.optString("user_answer"), option.optInt("id") + "");
                                if(questionType==TYPE_RADIO) {
                                    selectButton.setIconResAndSize(checked?R.drawable.form_radio_on:R.drawable.form_radio_off, 23, 23);

                                }else if(questionType==TYPE_MULTI){
                                    selectButton.setIconResAndSize(checked?R.drawable.form_check_sq_on:R.drawable.form_check_sq_off1, 23, 23);

                                }
                                // A checked option with has_subsidize 1 turns on the parent row's
                                // subsidy label.
                                if(checked && option.optInt("has_subsidize")== 1 )
                                    supportView.setVisibility(View.VISIBLE);
                                // Subsidized options show the support mark and, when present, the
                                // original amount.
                                if (option.optInt("has_subsidize") == 1) {
                                    selectButton.setSupportVisibility(true);
                                    selectButton.setOriginalAmountText("$" + option.optString("original_amount"), "#646464", 11, true, !option.optString("original_amount").equals(""));
                                }

                                if (option.optInt("has_limit_num") == 1)
                                    selectButton.setNumberLimitVisibility(true);
                                // skipQuestionNo 0 means no jump and -1 means jump to the end.
                                // skipChild chooses between the child-jump and main-jump text.
                                int skipQuestionNo=option.optInt("skipQuestionNo");
                                if (skipQuestionNo != 0) {
                                    selectButton.setSkipTipsVisibility(true);
                                    if(skipQuestionNo==-1){
                                        selectButton.setSkipTipsText(getString(R.string.skip_to_end));
                                    }else {
                                        if(option.optBoolean("skipChild"))
                                        {
                                            selectButton.setSkipTipsText(getString(R.string.skip_jump_to_child_question)+" " + skipQuestionNo);
                                        }else {
                                            selectButton.setSkipTipsText(getString(R.string.skip_jump_to_question)+" " + skipQuestionNo);
                                        }
                                    }
                                }
                                final CustomSelectButton buttonView=selectButton;
                                final TextView supportRef=supportView;
                                selectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Nothing changes once the notice counts as replied.
                                        if (isReplied) return;
                                        switch (questionType) {
                                            case TYPE_RADIO: {
                                                // Radio: tapping the already checked option, or any
                                                // option in a skipped child, does nothing. The id is
                                                // stored as a number, which optString later reads
                                                // back as text.
                                                if (checked)
                                                    return;
                                                if (question.optBoolean("isSkipQuestion")) return;
                                                try {
                                                    question.put("user_answer",option.optInt("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if(option.optInt("has_subsidize") == 1 )
                                                     supportRef.setVisibility(View.VISIBLE);
                                                else
                                                    supportRef.setVisibility(View.GONE);
                                                // A child-level jump skips the sibling children
                                                // between this child and the target. Otherwise the
                                                // main-level jump runs from the parent's no. The
                                                // child-level call, with this child's own no as both
                                                // start and target, has an empty range, so it only
                                                // resets flags and reapplies other answered
                                                // siblings' jumps.
                                                if(option.optBoolean("skipChild")){
                                                    skipChildQuestions(siblings,parent.optInt("no"),question.optInt("no"),option.optInt("skipQuestionNo"));
                                                }else{
                                                    skipQuestions(parent.optInt("no"),option.optInt("skipQuestionNo"));
                                                    skipChildQuestions(siblings,parent.optInt("no"),question.optInt("no"),question.optInt("no"));
                                                }
                                                questionAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                            // Multi: toggles this id in the answer, e.g. "4"
                                            // becomes "4,7" when 7 is added and "7" when 4 is
                                            // removed.
                                            case TYPE_MULTI: {
                                                String answer = question.optString("user_answer");
                                                if(checked){
                                                    supportRef.setVisibility(View.GONE);
                                                    answer = removeOption(answer, option.optInt("id") + "");

                                                }else{
                                                    if(option.optInt("has_subsidize") == 1 )
                                                        supportRef.setVisibility(View.VISIBLE);
                                                    answer +=  (answer.length() > 0 ?(","+option.optInt("id")):( option.optInt("id")) + "");

                                                }
                                                try {
                                                    question.put("user_answer", answer);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                questionAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                });
                                linearLayout.addView(buttonView);
                                // Child options show the quantity counter only when maxquota is
                                // above 1; main rows show it for any non-zero maxquota.
                                int maxquota = option.optInt("maxquota", 0);
                                if (maxquota > 1) {
                                    final CustomNoticeCountView noticeCountView = new CustomNoticeCountView(context);
                                    noticeCountView.setRange(maxquota, option.optInt("minquota"));
                                    noticeCountView.setCurruntCountText(option.optInt("targetquota"));
                                    noticeCountView.setmRootViewVisibility(checked);
                                    noticeCountView.setMClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int count = noticeCountView.getCurruntCount();
                                            try {
                                                // The count is stored as a string. optInt reads it
                                                // back as a number for the next bind and for the
                                                // quota suffix.
                                                option.put("targetquota", count + "");

                                                questionAdapter.notifyDataSetChanged();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });
                                    linearLayout.addView(noticeCountView);
                                }

                            }
                        }
                    }
                    break;
                }
                // A free-text child writes into the child's own user_answer.
                case TYPE_REMARK: {
                    EditText mulRemark = new EditText(context);
                    mulRemark.setEnabled(!isReplied);
                    mulRemark.setBackgroundColor(Color.WHITE);
                    mulRemark.setText(question.optString("user_answer"));
                    mulRemark.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 70.0F)));
                    mulRemark.setGravity(Gravity.TOP | Gravity.LEFT);
                    mulRemark.setTextSize(15);
                    mulRemark.setTextColor(Color.parseColor("#282828"));

                    bindEditText(mulRemark, question, "user_answer");
                    linearLayout.addView(mulRemark);
                    break;
                }
            }
            return child_parent;

        }

        /**
         * Matches substrings of the lowercased url, and the first match wins: ".docx" maps to the
         * doc icon, ".xlsx" to xls, and anything unmatched to the generic file icon.
         */
        protected int getFileIconRes(String url) {
            url = url.toLowerCase();
            if(url.contains(".png"))return R.drawable.file_type_image;
            if(url.contains(".jpeg")) return R.drawable.file_type_image;
            if(url.contains(".jpg")) return R.drawable.file_type_image;
            if(url.contains(".doc")) return R.drawable.file_type_doc;
            if(url.contains(".pdf")) return R.drawable.file_type_pdf;
            if(url.contains(".ppt")) return R.drawable.file_type_ppt;
            if(url.contains(".xls")) return R.drawable.file_type_xls;
            if (url.contains(".mp3")) return R.drawable.file_type_mp3;
            if (url.contains(".mp4")) return R.drawable.file_type_mp4;
            return R.drawable.file_type_file;

        }

        /**
         * Drops focus from the four editors a recycled row may hold before it is rebound.
         */
        protected void clearAllFocus() {
            itemView.findViewById(R.id.item_radio).findViewById(R.id.remark).clearFocus();
            itemView.findViewById(R.id.item_multiselect).findViewById(R.id.notice_mul_remark).clearFocus();
            itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark).clearFocus();
            itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark_edit).clearFocus();
        }

        /**
         * A null entry leaves the row as it was.
         */
        public void bindQuestion(final int position, final JSONObject question) {
            if (question == null) return;
            ViewGroup group = (LinearLayout) itemView;
            // Every section of the row is hidden first; the switch then shows only the one for
            // this type.
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setVisibility(View.GONE);
            }
            final int questionType = question.optInt("que_type");
            //通知阅读时间
            final TextView replyMsg = (TextView) itemView.findViewById(R.id.reply_msg);
            clearAllFocus();
            switch (questionType) {
                case TYPE_RADIO: {
                    final boolean isSkipQuestion=question.optBoolean("isSkipQuestion");
                    final View questionLayout = itemView.findViewById(R.id.item_radio);
                    questionLayout.setVisibility(View.VISIBLE);
                    final TextView questionNumber = (TextView) itemView.findViewById(R.id.title);
                    questionNumber.setText(question.optString("question"));
                    final EditText remark = (EditText) questionLayout.findViewById(R.id.remark);
                    bindEditText(remark, question, "user_remark");
                    // The remark stays editable only while the notice is unreplied and the
                    // question is not skipped.
                    remark.setEnabled(!isReplied && !isSkipQuestion);
                    if(!isReplied) {
                         remark.setEnabled(!isSkipQuestion);
                    }

                    final TextView titleTv = (TextView) itemView.findViewById(R.id.radio_top_title);

                    final RelativeLayout childLayout = (RelativeLayout) itemView.findViewById(R.id.radio_content_layout);
                    childLayout.setVisibility(View.VISIBLE);
                    final TextView childLayout_Title= (TextView) itemView.findViewById(R.id.radio_top_right);
                    // Collapse toggle; isItemExpand true hides the options.
                    childLayout_Title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(question.optBoolean("isItemExpand"))
                                    question.put("isItemExpand",false);
                                else
                                    question.put("isItemExpand",true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });
                    // The tips area opens a dialog explaining skip questions.
                    RelativeLayout childLayout_tips_layout = (RelativeLayout) itemView.findViewById(R.id.radio_top_tips_layout);
                    childLayout_tips_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMsgDialog(getString(R.string.skip_question_tip),null,null);
                        }
                    });
                    itemView.findViewById(R.id.child_layout).setVisibility(View.GONE);
                    final TextView supportView = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
                    JSONArray options = question.optJSONArray("options");
                    final LinearLayout radioLayout = (LinearLayout) itemView.findViewById(R.id.radio_layout);
                    radioLayout.removeAllViews();
                    if (options != null && options.length() > 0) {
                        // Children of the checked option, if any, are drawn below the options.
                        JSONArray childs=null;
                        for (int j = 0; j < options.length(); j++) {
                            final JSONObject option = options.optJSONObject(j);
                            if (option != null) {
                                final TextView supportRef=supportView;

                                final boolean checked = isOptionSelected(question.optString("user_answer"), option.optInt("id") + "");
                                CustomSelectButton selectButton = new CustomSelectButton(context);
                                // The checked option's text and amount are drawn in the highlight
                                // color, and the others in the normal text color.
                                if(checked){
                                    selectButton.setSelectText(option.optString("content"),
                                            "#7ab7fc", 15, false);

                                    selectButton.setAmountText("$" + option.optString("amount"),
                                            "#7ab7fc",
                                            15,
                                            true,
                                            !option.optString("amount").equals(""));
                                }else{
                                    selectButton.setSelectText(option.optString("content"),
                                            "#282828", 15, false);

                                    selectButton.setAmountText("$" + option.optString("amount"),
                                            "#282828",
                                            15,
                                            true,
                                            !option.optString("amount").equals(""));
                                }

                                selectButton.setIconResAndSize(checked?R.drawable.form_radio_on:R.drawable.form_radio_off, 23, 23);
                                selectButton.setMargins(15, 0, 0, 0);

                                // Main rows use only the main-question jump text, even if an
                                // option carries skipChild.
                                final int skipQuestionNo=option.optInt("skipQuestionNo");
                                if (skipQuestionNo != 0) {
                                    selectButton.setSkipTipsVisibility(true);
                                    if(skipQuestionNo==-1){
                                        selectButton.setSkipTipsText(getString(R.string.skip_to_end));
                                    }else {
                                        selectButton.setSkipTipsText(getString(R.string.skip_jump_to_question)+" " + skipQuestionNo);
                                    }
                                }
                                final CustomSelectButton buttonView=selectButton;
                                buttonView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Main radio click: ignored once replied or while this
                                        // question is skipped.
                                        if (isReplied) return;
                                        if (question.optBoolean("isSkipQuestion")) return;
                                        // firstOptionSelected records whether this is the first
                                        // button in the layout; any other option also hides the
                                        // subsidy label.
                                        if(v==radioLayout.getChildAt(0)){
                                            firstOptionSelected=true;
                                        }else {
                                            firstOptionSelected = false;
                                            supportRef.setVisibility(View.GONE);
                                        }
                                        // The answer is stored only when it changes, but the jump
                                        // and the child reset below run on every tap.
                                        if (!checked) try {
                                            question.put("user_answer", "" + option.optInt("id"));


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // With no skipQuestionNo the value is 0. That clears skips
                                        // after this question and reapplies the jumps of later
                                        // answered questions.
                                        skipQuestions(question.optInt("no"),skipQuestionNo);
                                        // The clicked option's children get blank answers and
                                        // cleared skip and collapse flags.
                                        JSONArray optionChilds=option.optJSONArray("childs");
                                        if(optionChilds!=null)
                                        for (int k = 0; k < optionChilds.length(); k++) {
                                            try {
                                                optionChilds.optJSONObject(k).put("user_answer","");
                                                optionChilds.optJSONObject(k).put("isSkipQuestion",false);
                                                optionChilds.optJSONObject(k).put("isItemExpand",false);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        questionAdapter.notifyDataSetChanged();
                                    }
                                });
                                radioLayout.addView(buttonView);
                                // For a radio row at most one option is checked, so childs ends up
                                // holding that option's children.
                                if (checked) {
                                    childs = option.optJSONArray("childs");
                                }

                                int maxquota = option.optInt("maxquota", 0);
                                // Quantity counter for any option with a maxquota; it is visible
                                // only while the option is checked.
                                if (maxquota != 0) {
                                    final CustomNoticeCountView noticeCountView = new CustomNoticeCountView(context);
                                    noticeCountView.setRange(maxquota, option.optInt("minquota"));
                                    noticeCountView.setCurruntCountText(option.optInt("targetquota"));
                                    noticeCountView.setmRootViewVisibility(checked);
                                    final JSONObject data = option;
                                    noticeCountView.setMClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int count = noticeCountView.getCurruntCount();
                                            try {
                                                data.put("targetquota", count + "");

                                                questionAdapter.notifyDataSetChanged();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                    radioLayout.addView(noticeCountView);
                                }

                            }
                        }
                        // The child block is hidden unless the checked option has children.
                        final View childLayoutLine=itemView.findViewById(R.id.item_radio).findViewById(R.id.child_layout_line);
                        childLayoutLine.setVisibility(View.GONE);
                        LinearLayout childGroup = (LinearLayout) itemView.findViewById(R.id.child_layout);
                        childGroup.removeAllViews();
                        childGroup.setVisibility(View.INVISIBLE);
                        if (childs != null && childs.length() > 0) {
                            childLayoutLine.setVisibility(View.VISIBLE);
                            childGroup.setVisibility(View.VISIBLE);
                            for (int k = 0; k < childs.length(); k++) {
                                final JSONObject child = childs.optJSONObject(k);
                                View childView=createChildView(question,childs,child);
                                childGroup.addView(childView);
                            }
                        }

                    }
                     // Skipped questions get a grey card, the skipped suffix and the expand
                     // toggle. Other questions show the skip tips area only when isskip is 1.
                     if(isSkipQuestion) {
                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                         remark.setBackground(ShapeDrawables.createSolidDrawable(
                                 Color.parseColor("#F0F0F0"),
                                 ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        titleTv.setText(questionPrefix+question.optString("no")+" (" + getString(R.string.skip_skipped) + ")");
                         childLayout_Title.setVisibility(View.VISIBLE);
                         childLayout_tips_layout.setVisibility(View.GONE);
                     }else{
                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                         remark.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FFFFFF"),
                                 ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                         titleTv.setText(questionPrefix+question.optString("no"));
                        childLayout_Title.setVisibility(View.GONE);
                         if (question.optInt("isskip") == 1) {
                             childLayout_tips_layout.setVisibility(View.VISIBLE);
                         } else {
                             childLayout_tips_layout.setVisibility(View.GONE);
                         }

                     }
                    // isItemExpand true collapses the row, hiding the options and giving the
                    // question text 20dp of bottom padding.
                    if (question.optBoolean("isItemExpand")) {
                        childLayout_Title.setText(R.string.skip_show_more);
                        childLayout.setVisibility(View.GONE);
                        questionNumber.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20.0F));
                    } else {
                        childLayout_Title.setText(R.string.skip_show_less);
                        childLayout.setVisibility(View.VISIBLE);
                        questionNumber.setPadding(0, 0, 0, 0);
                    }
                    break;
                }
                // Multi rows gather the children of every checked option into one list, in option
                // order, and each child card uses that list as its siblings.
                case TYPE_MULTI: {
                    final boolean isSkipQuestion=question.optBoolean("isSkipQuestion");
                    View questionLayout = itemView.findViewById(R.id.item_multiselect);
                    questionLayout.setVisibility(View.VISIBLE);

                    final TextView questionNumber = (TextView) itemView.findViewById(R.id.title_pay);
                    questionNumber.setText(question.optString("question"));
                    EditText remark = (EditText) questionLayout.findViewById(R.id.notice_mul_remark);
                    bindEditText(remark, question, "user_remark");
                    remark.setText(question.optString("user_remark"));
                    if(!isReplied) {
                        remark.setEnabled(!isSkipQuestion);
                    }
                    TextView titleTv = (TextView) itemView.findViewById(R.id.multi_top_title);
                    RelativeLayout childLayout = (RelativeLayout) itemView.findViewById(R.id.multi_content_layout);
                    TextView childLayout_Title= (TextView) itemView.findViewById(R.id.multi_top_right);
                    childLayout_Title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(question.optBoolean("isItemExpand"))
                                    question.put("isItemExpand",false);
                                else
                                    question.put("isItemExpand",true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });
                    RelativeLayout childLayout_tips_layout = (RelativeLayout) itemView.findViewById(R.id.multi_top_tips_layout);
                    childLayout_tips_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMsgDialog(getString(R.string.skip_question_tip),null,null);
                        }
                    });
                    JSONArray options = question.optJSONArray("options");
                    final LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.select_layout);
                    linearLayout.removeAllViews();
                    if (options != null && options.length() > 0) {
                        JSONArray childs=new JSONArray();
                        for (int j = 0; j < options.length(); j++) {
                            final JSONObject option = options.optJSONObject(j);
                            if (option != null) {
                                //选择题的基本样式
                                final CustomSelectButton buttonView = new CustomSelectButton(context);
                                final boolean checked;
                                if (isOptionSelected(question.optString("user_answer"), option.optInt("id") + "")) {
                                    JSONArray optionChilds = option.optJSONArray("childs");
                                    if (optionChilds != null && optionChilds.length() > 0) {
                                        for (int k = 0; k < optionChilds.length(); k++) {
                                            JSONObject child = optionChilds.optJSONObject(k);
                                            if (child != null) {
                                                childs.put(child);
                                            }
                                        }
                                    }
                                    checked = true;
                                } else {
                                    checked = false;
                                }
                                buttonView.setIconResAndSize(checked?R.drawable.form_check_sq_on:R.drawable.form_check_sq_off1, 23, 23);
                                if(checked) {
                                    buttonView.setSelectText(option.optString("content"),
                                            "#7ab7fc", 15, false);

                                    buttonView.setAmountText("$" + option.optString("amount"),
                                            "#7ab7fc",
                                            15,
                                            true,
                                            !option.optString("amount").equals(""));
                                }else {
                                    buttonView.setSelectText(option.optString("content"),
                                            "#282828", 15, false);

                                    buttonView.setAmountText("$" + option.optString("amount"),
                                            "#282828",
                                            15,
                                            true,
                                            !option.optString("amount").equals(""));
                                }
                                buttonView.setMargins(15, 0, 0, 0);
                                buttonView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isReplied) return;
                                        if (question.optBoolean("isSkipQuestion")) return;
                                        String answer = question.optString("user_answer");

                                        // Toggles this id: from "" adding 4 gives "4", then adding
                                        // 7 gives "4,7", and removing 4 gives "7".
                                        if (checked) {
                                            answer = removeOption(answer, option.optInt("id") + "");
                                        }else{
                                            if(answer.equalsIgnoreCase("")){
                                                answer+=option.optInt("id");
                                            }else{
                                                answer+=","+option.optInt("id");
                                            }
                                        }
                                        try {
                                            question.put("user_answer", answer);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        questionAdapter.notifyDataSetChanged();


                                    }
                                });

                                linearLayout.addView(buttonView);
                                // Quantity counter for options with a maxquota, shown while the
                                // option is checked.
                                int maxquota = option.optInt("maxquota", 0);
                                if (maxquota != 0) {
                                    final CustomNoticeCountView noticeCountView = new CustomNoticeCountView(context);
                                    noticeCountView.setRange(maxquota, option.optInt("minquota"));
                                    noticeCountView.setCurruntCountText(option.optInt("targetquota"));
                                    noticeCountView.setmRootViewVisibility(checked);
                                    noticeCountView.setMClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int count = noticeCountView.getCurruntCount();
                                            try {
                                                option.put("targetquota", count + "");

                                                questionAdapter.notifyDataSetChanged();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });

                                    linearLayout.addView(noticeCountView);
                                }

                            }
                        }

                        final View childsLayoutLine=itemView.findViewById(R.id.childs_layout_line);
                        childsLayoutLine.setVisibility(View.GONE);
                        LinearLayout childsLayout= (LinearLayout) itemView.findViewById(R.id.item_multiselect).findViewById(R.id.childs_layout);
                        childsLayout.removeAllViews();
                        if (childs.length() > 0) {
                            childsLayoutLine.setVisibility(View.VISIBLE);
                            for (int k = 0; k < childs.length(); k++) {
                                final JSONObject child = childs.optJSONObject(k);
                                View childView=createChildView(question,childs,child);
                                childsLayout.addView(childView);
                            }
                        }
                    }
                    if(isSkipQuestion){
                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                        remark.setBackground(ShapeDrawables.createSolidDrawable(
                                Color.parseColor("#F0F0F0"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        titleTv.setText(questionPrefix+question.optString("no")+" (" + getString(R.string.skip_skipped) + ")");
                        childLayout_Title.setVisibility(View.VISIBLE);
                        childLayout_tips_layout.setVisibility(View.GONE);
                    }else{
                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                        remark.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FFFFFF"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        titleTv.setText(questionPrefix+question.optString("no"));
                        childLayout_Title.setVisibility(View.GONE);
                        if (question.optInt("isskip") == 1) {
                            childLayout_tips_layout.setVisibility(View.VISIBLE);
                        } else {
                            childLayout_tips_layout.setVisibility(View.GONE);
                        }

                    }
                    if (question.optBoolean("isItemExpand")) {
                        childLayout_Title.setText(R.string.skip_show_more);
                        childLayout.setVisibility(View.GONE);
                        questionNumber.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20.0F));
                    } else {
                        childLayout_Title.setText(R.string.skip_show_less);
                        childLayout.setVisibility(View.VISIBLE);
                        questionNumber.setPadding(0, 0, 0, 0);
                    }
                    break;
                }
                // Remark rows bind two editors: the answer field to user_answer and the note field
                // to user_remark.
                case TYPE_REMARK: {
                    final boolean isSkipQuestion=question.optBoolean("isSkipQuestion");
                    View questionLayout = itemView.findViewById(R.id.item_remark);
                    questionLayout.setVisibility(View.VISIBLE);
                    final TextView questionTittle = (TextView) itemView.findViewById(R.id.title_other_remark);
                    questionTittle.setText(question.optString("question"));
                    EditText otherRemarkEdit = (EditText) itemView.findViewById(R.id.other_remark_edit);
                    bindEditText(otherRemarkEdit, question, "user_answer");
                    otherRemarkEdit.setEnabled(!isReplied);
                    EditText otherRemark = (EditText) itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark);
                    bindEditText(otherRemark, question, "user_remark");
                    otherRemark.setEnabled(!isReplied);
                    if(!isReplied) {
                            otherRemarkEdit.setEnabled(!isSkipQuestion);
                            otherRemark.setEnabled(!isSkipQuestion);
                        }
                    TextView titleTv = (TextView) itemView.findViewById(R.id.remark_top_title);
                    RelativeLayout childLayout = (RelativeLayout) itemView.findViewById(R.id.remark_content_layout);
                    TextView childLayout_Title= (TextView) itemView.findViewById(R.id.remark_top_right);
                    childLayout_Title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if(question.optBoolean("isItemExpand"))
                                    question.put("isItemExpand",false);
                                else
                                    question.put("isItemExpand",true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });
                    RelativeLayout childLayout_tips_layout = (RelativeLayout) itemView.findViewById(R.id.remark_top_tips_layout);
                    childLayout_tips_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMsgDialog(getString(R.string.skip_question_tip),null,null);
                        }
                    });
                    if(isSkipQuestion)  {

                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                        otherRemark.setBackground(ShapeDrawables.createSolidDrawable(
                                Color.parseColor("#F0F0F0"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));

                        titleTv.setText(questionPrefix+question.optString("no")+" (" + getString(R.string.skip_skipped) + ")");
                        childLayout_Title.setVisibility(View.VISIBLE);
                        childLayout_tips_layout.setVisibility(View.GONE);
                        }else{
                        questionLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                        otherRemark.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#FFFFFF"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        titleTv.setText(questionPrefix+question.optString("no"));
                        childLayout_Title.setVisibility(View.GONE);
                        if (question.optInt("isskip") == 1) {
                            childLayout_tips_layout.setVisibility(View.VISIBLE);
                        } else {
                            childLayout_tips_layout.setVisibility(View.GONE);
                        }

                    }
                    if (question.optBoolean("isItemExpand")) {
                        childLayout_Title.setText(R.string.skip_show_more);
                        childLayout.setVisibility(View.GONE);
                        questionTittle.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20.0F));
                    } else {
                        childLayout_Title.setText(R.string.skip_show_less);
                        childLayout.setVisibility(View.VISIBLE);
                        questionTittle.setPadding(0, 0, 0, 0);
                    }
                    break;
                }
                // One button per attachment with its name, size and type icon; the last has no
                // divider.
                case TYPE_ANNEX: {
                    View annexLayout = itemView.findViewById(R.id.item_annex);
                    annexLayout.setVisibility(View.VISIBLE);
                    JSONArray options = question.optJSONArray("options");
                    if (options != null && options.length() > 0) {
                        LinearLayout annexListLayout = (LinearLayout) itemView.findViewById(R.id.annex_list_layout);
                        annexListLayout.removeAllViews();
                        annexListLayout.setBackgroundColor(Color.parseColor("#F1FBFF"));
                        for (int j = 0; j < options.length(); j++) {
                            final JSONObject option = options.optJSONObject(j);
                            if (option != null) {
                                final CustomSelectButton selectButton = new CustomSelectButton(context);

                                selectButton.setSelectText(option.optString("name"), "#282828", 15, true);
                                selectButton.setBottomText(option.optString("size"), "#5E575F", 13, true);
                                selectButton.setIconSize(28, 28);
                                selectButton.getImageView().setImageResource(getFileIconRes(option.optString("url")));
                                selectButton.setMargins(8, 0, 8, 0);
                                selectButton.setDriverVisibility(j==options.length()-1?View.GONE:View.VISIBLE);

                                selectButton
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    Intent intent = new Intent();
                                                    intent.setAction("android.intent.action.VIEW");

                                                    String url=option.optString("url");
                                                    // Urls containing .pdf, .xls or .doc, which also
                                                    // covers .xlsx and .docx, go through the open-file
                                                    // menu. Others go straight to ACTION_VIEW, and
                                                    // failures show a toast.
                                                    if(!url.contains(".pdf") && !url.contains(".xls") && !url.contains(".doc")){
                                                        Uri content_url = Uri.parse(url);
                                                        intent.setData(content_url);
                                                        context.startActivity(intent);
                                                    }else {
                                                        showOpenFileDialog(url);
                                                    }
                                                } catch (Exception e) {
                                                    ToastUtils.showToastMessage("無效地址");
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                annexListLayout.addView(selectButton);
                                selectButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F1FBFF"), 3));
                            }

                        }
                    }
                    break;

                }
                // Hidden for role 2 on charge notices or where replying is not allowed.
                case TYPE_DOT: {
                    final View dotLayout= itemView.findViewById(R.id.notice_dot);
                    if (userRole == 2 && (hasCharge() || !isAllowReply()))
                        dotLayout.setVisibility(View.GONE);
                    else
                        dotLayout.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.layout_dot_shadow).setVisibility(View.VISIBLE);
                    // Tapping flips showQuestions and scrolls the list to row 2.
                    dotLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showQuestions = !showQuestions;
                            listView.getPrototype().setSelection(2);

                        }
                    });
                    break;
                }
                // Reply-time rows show the name and a relative time parsed from yyyy-MM-dd
                // HH:mm:ss. On a parse failure only the visibility and background are applied.
                case TYPE_REPLY_TIME: {
                    replyMsg.setVisibility(View.VISIBLE);
                    try {
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date replyTime = formatter.parse(question.optString("time"));
                        String date = MiscUtils.formatRelativeMillis(context,replyTime.getTime());
                        replyMsg.setText(String.format(getString(R.string.notice_reply_time), question.optString("name"), date));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    replyMsg.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#BFE5F5"), 3));
                    break;
                }
                case TYPE_PARENT_TIP: {
                    replyMsg.setText(getString(R.string.notice_main_parent_tip));
                    replyMsg.setVisibility(View.VISIBLE);
                    break;

                }
                default:
                    break;
            }
            // The total is recalculated after every row bind.
            updateTotalAmount();
        }
    }

    /**
     * Rebuilds skip flags from stored answers. For each selected option that has a skipQuestionNo
     * key, the main jump runs from the question's no. Otherwise the option's children are checked:
     * a selected child option with a skip key runs either a child-level jump, or a main jump
     * followed by a flag reset on the children.
     */
    public void applySkipRules() {
        if (questions != null && questions.length() > 0) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject object = questions.optJSONObject(i);
                String answer = object.optString("user_answer");
                JSONArray options = object.optJSONArray("options");
                if(options!=null) {
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.optJSONObject(j);
                        if (isOptionSelected(answer, option.optInt("id") + "")) {
                            if (option.has("skipQuestionNo")) {
                                skipQuestions(object.optInt("no"), option.optInt("skipQuestionNo"));
                            } else {
                                JSONArray childs = option.optJSONArray("childs");
                                if (childs != null) {
                                    for (int k = 0; k < childs.length(); k++) {
                                        JSONObject child = childs.optJSONObject(k);
                                        String chiAnswer = child.optString("user_answer");
                                        JSONArray chiOptions = child.optJSONArray("options");
                                        if (chiOptions != null) {
                                            for (int m = 0; m < chiOptions.length(); m++) {
                                                JSONObject chiOption = chiOptions.optJSONObject(m);
                                                if (isOptionSelected(chiAnswer, chiOption.optInt("id") + "") && chiOption.has("skipQuestionNo")) {

                                                    if (chiOption.optBoolean("skipChild")) {
                                                        skipChildQuestions(childs, object.optInt("no"), child.optInt("no"), chiOption.optInt("skipQuestionNo"));
                                                    } else {
                                                        skipQuestions(object.optInt("no"), chiOption.optInt("skipQuestionNo"));
                                                        skipChildQuestions(childs, object.optInt("no"), child.optInt("no"), child.optInt("no"));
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

    protected void updateQuestionState(boolean visible) {
        notice.optInt("notice_type");
    }

    /**
     * Only radio, remark and multi types are recorded; other types add nothing.
     */
    public void addAnswer(int type, int id, String answer, String remark) {
        switch (type) {
            case QuestionViewHolder.TYPE_RADIO: {
                addRadioAnswer(id, answer, remark);
                break;
            }
            case QuestionViewHolder.TYPE_REMARK: {
                addRemarkAnswer(id, answer, remark);
                break;
            }

            case QuestionViewHolder.TYPE_MULTI: {
                addMultiAnswer(id, answer, remark);
                break;
            }

        }
    }


    /**
     * Answers for the same question id are merged: an existing "3" and a new "5" become "3,5", and
     * the remark is replaced.
     */
    protected void addMultiAnswer(final int id, String answer, String remark) {
        NoticeReplyData replyData = null;
        for (int i = 0; i < replyAnswers.size(); i++) {
            //是否存在该题目id回复
            if (replyAnswers.get(i).question_id.equalsIgnoreCase(id + ""))
            {
                replyData = replyAnswers.get(i);
                break;
            }

        }
        if (replyData == null) {
            replyData = new NoticeReplyData();
            replyData.question_id = id + "";
            replyData.answer = answer;
            replyData.remark = remark;
            replyAnswers.add(replyData);

        } else {
            replyData.answer = replyData.answer + "," + answer;
            replyData.remark = remark;
        }
    }

    /**
     * A repeated id replaces the stored answer; a null remark keeps the one already stored.
     */
    protected void addRadioAnswer(final int id, String answer, String remark) {
        NoticeReplyData replyData = null;
        for (int i = 0; i < replyAnswers.size(); i++) {
            //是否存在该题目id回复
            if (replyAnswers.get(i).question_id.equalsIgnoreCase(id + ""))
            {
                replyData = replyAnswers.get(i);
                break;
            }

        }
        if (replyData == null) {
            replyData = new NoticeReplyData();
            replyData.question_id = id + "";
            replyData.answer = answer;
            if (remark != null)
                replyData.remark = remark;
            replyAnswers.add(replyData);
        } else {
            replyData.answer = answer;
            if (remark != null)
                replyData.remark = remark;
        }
    }

    /**
     * 子问题跳题：清空并标记被跳过的子问题
     */
    public void  skipChildQuestions(JSONArray questions,int prefixNo, int startIndex, int finalIndex) {
        // startIndex and finalIndex are child question numbers. Children numbered startIndex+1 up
        // to finalIndex-1 are skipped, so a start of 1 and a target of 4 mark children 2 and 3.
        // For -1 the bound is length()+1, so every number through length() is included.
        final ArrayList<Integer> childNeedClearIndexs=new ArrayList<Integer>();
        if(finalIndex ==-1) {
            for (int j = startIndex + 1; j < questions.length() + 1; j++) {
                childNeedClearIndexs.add(j);
            }
        }else{
            for (int j = startIndex + 1; j < finalIndex; j++) {
                childNeedClearIndexs.add(j);
            }
        }
        // Children from finalIndex on, or after startIndex when finalIndex is 0, get their own
        // jumps reapplied after the range is marked.
        final ArrayList<Integer> currentNeedClearIndexs=new ArrayList<Integer>();
        if(finalIndex !=-1 ) {
            if (finalIndex == 0) {
                for (int j = startIndex + 1; j < questions.length(); j++) {
                    currentNeedClearIndexs.add(j);
                }
            } else {
                for (int j = finalIndex; j < questions.length(); j++) {
                    currentNeedClearIndexs.add(j);
                }
            }
        }
        // Skip and collapse flags are cleared from array index startIndex to the end before any
        // are set again.
        for (int j = startIndex ; j < questions.length(); j++) {
            try {
                JSONObject question=questions.optJSONObject(j);
                question.put("isSkipQuestion",false);
                question.put("isItemExpand",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            // An empty range, e.g. a target right after the start or equal to it, reapplies the
            // jumps of every answered sibling and returns. A child-level jump recurses only when
            // it reaches more than one child ahead, so from child 2 a target of 3 does not recurse
            // but 4 does; a target of -1 recurses while children remain.
            if(childNeedClearIndexs.size()==0){
                for(int i=0;i<questions.length();i++){
                    JSONObject object=questions.optJSONObject(i);
                    String chiAnswer=object.optString("user_answer");
                    if (TextUtils.isEmpty(chiAnswer)) {
                        continue;
                    }
                    JSONArray chiOptions=object.optJSONArray("options");
                    for (int j = 0; chiOptions != null && j < chiOptions.length(); j++) {
                        JSONObject chiOption = chiOptions.optJSONObject(j);
                        if (isOptionSelected(chiAnswer, chiOption.optString("id")) && chiOption.has("skipQuestionNo")) {

                            if (chiOption.optBoolean("skipChild")) {
                                if (chiOption.optInt("skipQuestionNo") - object.optInt("no") > 1
                                        || chiOption.optInt("skipQuestionNo") == -1 && questions.length() - object.optInt("no") >= 1) {
                                    skipChildQuestions(questions,prefixNo,object.optInt("no"), chiOption.optInt("skipQuestionNo"));
                                }
                            } else {
                                skipQuestions(prefixNo,chiOption.optInt("skipQuestionNo"));
                            }
                        }
                    }
                }
                return;
            }
        // Each child whose no is in the range is marked skipped and collapsed. Its answer, its
        // options' answers and their children's answers are blanked.
        for (int i = 0; i <childNeedClearIndexs.size(); i++) {
            for (int j = startIndex; j < questions.length(); j++) {
                if (childNeedClearIndexs.get(i)==questions.optJSONObject(j).optInt("no")) {
                   try {
                       JSONObject object = questions.optJSONObject(j);
                       object.put("isSkipQuestion", true);
                       object.put("isItemExpand",true);
                       object.put("user_answer", "");
                       JSONArray options = object.optJSONArray("options");
                       if(options!=null) {
                           for (int k = 0; k < options.length(); k++) {
                               options.optJSONObject(k).put("user_answer", "");
                               JSONArray childs = options.optJSONObject(k).optJSONArray("childs");
                               if (childs != null) {
                                   for (int m = 0; m < childs.length(); m++) {
                                       try {
                                           childs.optJSONObject(m).put("user_answer", "");
                                       } catch (JSONException e) {
                                           e.printStackTrace();
                                       }
                                   }
                               }
                           }
                       }
                   }catch (JSONException e){
                       e.printStackTrace();
                   }
                }
            }
        }
        // Answered children after the range then reapply their own jumps.
        for (int i = 0; i <currentNeedClearIndexs.size(); i++) {
            for (int j = 0; j < questions.length(); j++) {
                JSONObject object=questions.optJSONObject(j);
                if (currentNeedClearIndexs.get(i)==object.optInt("no")) {
                    String chiAnswer=object.optString("user_answer");
                    JSONArray chiOptions=object.optJSONArray("options");
                    if (!TextUtils.isEmpty(chiAnswer)) {
                        for (int k = 0; chiOptions != null && k < chiOptions.length(); k++) {
                            JSONObject chiOption = chiOptions.optJSONObject(k);
                            if (isOptionSelected(chiAnswer, chiOption.optString("id")) && chiOption.has("skipQuestionNo")) {

                                if (chiOption.optBoolean("skipChild")) {
                                    skipChildQuestions(questions,prefixNo,object.optInt("no"), chiOption.optInt("skipQuestionNo"));
                                } else {
                                    skipQuestions(prefixNo,chiOption.optInt("skipQuestionNo"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 主问题跳题：清空并标记被跳过的问题
     */
    public void  skipQuestions(int prefixNo,final int finalIndex) {
        // Main-level jump from question prefixNo: numbers prefixNo+1 up to finalIndex-1 are
        // skipped, or through questions.length() for -1. From 2 to 5 skips 3 and 4. A finalIndex
        // of 0 skips nothing and only reapplies jumps from prefixNo+1 on.
        final ArrayList<Integer> childNeedClearIndexs=new ArrayList<Integer>();
        if(finalIndex ==-1) {
            for (int j = prefixNo + 1; j < questions.length() + 1; j++) {
                childNeedClearIndexs.add(j);
            }
        }else{
            for (int j = prefixNo + 1; j <finalIndex; j++) {
                childNeedClearIndexs.add(j);
            }
        }
        final ArrayList<Integer> currentNeedClearIndexs=new ArrayList<Integer>();
        if(finalIndex !=-1 ) {
            if (finalIndex == 0) {
                for (int j = prefixNo+ 1; j < questions.length(); j++) {
                    currentNeedClearIndexs.add(j);
                }
            } else {
                for (int j = finalIndex; j < questions.length(); j++) {
                    currentNeedClearIndexs.add(j);
                }
            }
        }
        // startIndex is the array position of the last row whose no equals prefixNo, or 0 when
        // prefixNo is 0; flags are cleared from there to the end.
        int startIndex=0;
        if(prefixNo!=0) {
            for (int i = 0; i < questions.length(); i++) {
                    if (prefixNo == questions.optJSONObject(i).optInt("no")) {
                        startIndex = i;
                    }
            }
        }
        for (int j = startIndex ; j < questions.length(); j++) {
            try {
                JSONObject question=questions.optJSONObject(j);
                question.put("isSkipQuestion",false);
                question.put("isItemExpand",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Later answered questions reapply their own main and nested child jumps. This runs before
        // the range below is marked, so the marking here comes last.
        for (int i = 0; i <currentNeedClearIndexs.size(); i++) {
            for (int j = 0; j <questions.length(); j++) {
                if (currentNeedClearIndexs.get(i)==questions.optJSONObject(j).optInt("no")) {
                    JSONObject object=questions.optJSONObject(j);
                    String chiAnswer=object.optString("user_answer");
                    JSONArray chiOptions=object.optJSONArray("options");
                    if (TextUtils.isEmpty(chiAnswer)||chiOptions==null) {
                        continue;
                    }
                    for (int k = 0; k < chiOptions.length(); k++) {
                        JSONObject chiOption = chiOptions.optJSONObject(k);
                        if (isOptionSelected(chiAnswer, chiOption.optString("id"))) {

                            if (chiOption.has("skipQuestionNo")) {
                                skipQuestions(object.optInt("no"), chiOption.optInt("skipQuestionNo"));
                            }
                            JSONArray childs = chiOption.optJSONArray("childs");
                            if (childs != null&&childs.length()>0) {
                                for (int m = 0; m < childs.length(); m++) {
                                    JSONObject child = childs.optJSONObject(m);
                                    String chiChiAnswer = child.optString("user_answer");
                                    JSONArray chiChiOptions = child.optJSONArray("options");
                                    if (chiChiOptions != null) {
                                        for (int n = 0; n < chiChiOptions.length(); n++) {
                                            JSONObject chiChiOption = chiChiOptions.optJSONObject(n);
                                            if (isOptionSelected(chiChiAnswer, chiChiOption.optInt("id") + "") && chiChiOption.has("skipQuestionNo")) {

                                                if (chiChiOption.optBoolean("skipChild")) {
                                                    skipChildQuestions(childs, child.optInt("no"), object.optInt("no"), chiChiOption.optInt("skipQuestionNo"));
                                                } else {
                                                    skipQuestions(object.optInt("no"), chiChiOption.optInt("skipQuestionNo"));
                                                    skipChildQuestions(childs,object.optInt("no"), child.optInt("no"), child.optInt("no"));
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
        // Rows in the range are marked skipped and collapsed, and their answers are blanked at
        // every level. The scan starts at array index prefixNo.
        for (int i = 0; i <childNeedClearIndexs.size(); i++) {
            for (int j = prefixNo; j < questions.length(); j++) {
                if (childNeedClearIndexs.get(i)==questions.optJSONObject(j).optInt("no")) {
                    try {
                        JSONObject object = questions.optJSONObject(j);
                        object.put("isSkipQuestion", true);
                        object.put("isItemExpand",true);
                        object.put("user_answer", "");
                        JSONArray options = object.optJSONArray("options");
                        if(options!=null) {
                        for (int k = 0; k < options.length(); k++) {
                            options.optJSONObject(k).put("user_answer", "");
                            JSONArray childs = options.optJSONObject(k).optJSONArray("childs");
                            if (childs != null) {
                                for (int m = 0; m < childs.length(); m++) {
                                    try {
                                        childs.optJSONObject(m).put("user_answer", "");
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
     * Replaces any existing entry by removing it and appending a new one, so the remark answer
     * moves to the end. Breaking right after remove keeps the for-each from failing with
     * ConcurrentModificationException.
     */
    protected void addRemarkAnswer(int id, String answer, String remark) {
        NoticeReplyData replyData = new NoticeReplyData();
        for (NoticeReplyData data : replyAnswers) {
            if (data.question_id.equalsIgnoreCase("" + id)) {
                replyAnswers.remove(data);
                break;
            }
        }
        replyData.question_id = id + "";
        replyData.answer = answer;
        if (remark != null)
            replyData.remark = remark;
        replyAnswers.add(replyData);
    }


    /**
     * Back key down finishes this screen when CalberioApp reports MainActivity in the task, and
     * otherwise starts MainActivity. The event is still passed on to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                finish();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Every result first ends the list refresh and closes the loading dialog. A null result stops
     * there, and an Error result is shown in a message dialog.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        listView.resetState();
        removeDialog(DIALOG_LOADING);
        if (result == null) return;
        if (result instanceof Error) {
            showMsgDialog(((Error) result).getMessage(), null, null);
            return;
        }
        final JSONObject object = result instanceof JSONObject ? (JSONObject) result : null;
        switch (taskType) {
            case TaskType_NoticeQuestion: {
                // The result is kept for later reads: annex rules, the reply password flag and the
                // bottom bar. annexFiles is replaced only when the server sends an array, so
                // locally added files otherwise stay.
                questionResult = object;
                if (object.optJSONArray("annexFiles") != null)
                    annexFiles = questionResult.optJSONArray("annexFiles");
                handleQuestionResult(questionResult);
                final TextView serviceTextView= (TextView) findViewById(R.id.notice_service_charge_view);
                // included_handling_charges 1 shows the service-charge note, worded according to
                // is_show_service. Otherwise the note is made invisible but keeps its space.
                if(questionResult.optInt("included_handling_charges")==1){
                    serviceTextView.setVisibility(View.VISIBLE);
                    if(questionResult.optInt("is_show_service")==1){
                        serviceTextView.setText(R.string.notice_total_service_charge);
                    }else{
                        serviceTextView.setText(R.string.notice_total_service_no);
                    }
                }else{
                    serviceTextView.setVisibility(View.INVISIBLE);
                }

                // The attachment section and bottom bar are refreshed after the new questions are
                // in place.
                updateAnnexLayout();
                updateBottomLayout(true);
                break;
            }
            case TaskType_AgendaRead: {
                // Posts the read event with agendaData through EventBus, except when the screen
                // was opened from the payment record.
                if (object != null && !isPayRecord)
                    EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, agendaData));
                break;
            }
            //提交回复
            case TaskType_NoticeReply: {
                // A successful reply logs a tracking event for charge notices and fires a reminder
                // request whose result is not handled here. It then marks the notice replied and
                // restarts the list refresh.
                if (hasCharge()) {
                    trackEvent("", "", "school_confirm_order", "");
                }
                TaskParams.getInstance(this).executeNotForceTask(TaskParams.buildClientRemindParams(), null);

                isReplied = true;
                listView.startRefresh();
                // A reply after the end date sets student_status to 3, the value initNoticeInfo
                // uses for the replenish marker.
                if (isOutOfDate(notice.optString("end_date"))) {
                    if (notice != null)
                        try {
                            notice.put("student_status", 3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
                if (!isPayRecord)
                    EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, agendaData));
                final TextView btnReply = (TextView) findViewById(R.id.btn_reply);
                // Without goods, payment opens only for charge notices with no approval step, an
                // order_id in the response and the first radio option chosen. With goods, the
                // goods list opens instead.
                if(!hasGoods) {
                    btnReply.setVisibility(View.GONE);
                    totalReplyLayout.setVisibility(View.GONE);
                    if(!hasCharge()) break;
                    if(object.optInt("has_approval")==1) break;
                    if(TextUtils.isEmpty(object.optString("order_id")))break;
                    if(!firstOptionSelected) break;
                    Intent intent = new Intent(activityContext, PaymentActivity.class);
                    intent.putExtra("is_show", true);
                    intent.putExtra("order_id", object.optString("order_id"));
                    startActivityForResult(intent,REQUEST_PAYMENT);
                }else {
                    btnReply.setText(R.string.eshop_buy_goods);
                    totalReplyLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(this, EShopNoticeGoodsActivity.class);
                    intent.putExtra("goods_ids",notice.optString("goods_ids"));
                    startActivity(intent);
                }
                break;
            }
            case TaskType_UserLoginOnlyVerify:{
                    // Sends the reply with the current answers, replyCode and annexFiles.
                    TaskParams.getInstance(this).executeNotForceTask(TaskParams.buildNoticeReplyParams(noticeId, replyAnswers, replyCode,annexFiles), this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Menu item 1 opens the file url in any app that handles ACTION_VIEW. Item 2 opens pdfs in
     * BaseWebViewActivity through a hosted viewer page, and other files through an online document
     * viewer, each with the url encoded as a parameter. The dialog is dismissed whichever item was
     * picked.
     */
    private void onOpenFileMenuClick(final String path, final CommonBottomMenuDialog dialog, int childId) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
                switch (childId){
                    case R.id.dialog_item1:{
                        Uri content_url = Uri.parse(path);
                        intent.setData(content_url);
                        activityContext.startActivity(intent);
                        break;
                    }
                    case R.id.dialog_item2:{
                        Logger.log(path);
                        if(path.contains(".pdf")){
                            Intent intent1 = new Intent (activityContext, BaseWebViewActivity.class);
                            intent1.putExtra("url", "https://cos.school-app.example/pdfViewer/viewer.html?file="+Uri.encode(path));
                            intent1.putExtra("isFinish", true);
                            activityContext.startActivity(intent1);
                        }else {
                            Uri content_url = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(path));
                            intent.setData(content_url);
                            activityContext.startActivity(intent);
                        }
                        break;
                    }
                    default:
                        break;
                }
        dialog.dismissDialog();
    }

    /**
     * Bottom menu for documents; each menu tap is handled by onOpenFileMenuClick with this path.
     */
    public void showOpenFileDialog(final String path) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activityContext, R.layout.dialog_notice_open_file);
        dialog.setMenuListener(new CommonBottomMenuDialog.OnMenuItemClickListener() {
            @Override
            public void onItemClick(int childId) {
                onOpenFileMenuClick(path, dialog, childId);
            }
        });

        dialog.show();

    }

    /**
     * Same rule as the back key: finish when MainActivity is in the task, otherwise start it.
     */
    @Override
    public void onBtnBackClick(View v) {
        if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Draws the upload footer from questionResult and annexFiles. It does nothing before the first
     * question result. The footer stays hidden unless hasAnnex is 1 and the user is not a role 2
     * user on a charge notice or on one that disallows replies.
     */
    public void updateAnnexLayout() {
        if (questionResult == null) return;
        final LinearLayout file = (LinearLayout) uploadFileView.findViewById(R.id.content_layout);
        if (questionResult.optInt("hasAnnex") != 1) {
            file.setVisibility(View.GONE);
            return;
        }
        if (userRole == 2 && (hasCharge() || !isAllowReply())) {
            file.setVisibility(View.GONE);
            return;
        }
        TextView tv_title = (TextView) uploadFileView.findViewById(R.id.title_tv);
        TextView tv_desc = (TextView) uploadFileView.findViewById(R.id.desc_tv);
        TextView tv_add = (TextView) uploadFileView.findViewById(R.id.add_tv);
        LinearLayout nullView = (LinearLayout) uploadFileView.findViewById(R.id.null_layout);
        file.setVisibility(View.VISIBLE);
        file.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 3));
        tv_add.setBackground(ShapeDrawables.createStrokedDrawable(this,
                5, Color.parseColor("#EBF3FE"), Color.parseColor("#D7EBFE"),
                3));
        tv_add.setTextColor(Color.parseColor("#1C84EC"));
        // Before replying, the footer invites uploads with the description and add button. After
        // replying it is a read-only list, with an empty placeholder when no file was sent.
        if (!isReplied) {
            tv_title.setText(R.string.notice_upload_information);
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText(questionResult.optString("annexDescription"));
            tv_add.setVisibility(View.VISIBLE);
            nullView.setVisibility(View.GONE);
        } else {
            tv_title.setText(R.string.notice_information);
            tv_desc.setVisibility(View.GONE);
            tv_add.setVisibility(View.GONE);
            if (annexFiles == null || annexFiles.length() == 0) {
                nullView.setVisibility(View.VISIBLE);
                nullView.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1FBFF"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));

            }
        }
        // Senders, and role 3 users who are not master students, see a read-only list when files
        // exist, and otherwise the upload layout on a grey background.
        if (isSender || (userRole == 3 && !isMasterStudent)) {
            if (annexFiles != null && annexFiles.length() > 0) {
                tv_title.setText(R.string.notice_information);
                tv_desc.setVisibility(View.GONE);
                tv_add.setVisibility(View.GONE);
                nullView.setVisibility(View.GONE);
            } else {
                tv_title.setText(R.string.notice_upload_information);
                tv_desc.setVisibility(View.VISIBLE);
                tv_desc.setText(questionResult.optString("annexDescription"));
                tv_add.setVisibility(View.VISIBLE);
                nullView.setVisibility(View.GONE);
                file.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#CCCCCC"), 3));
                tv_add.setBackground(ShapeDrawables.createStrokedDrawable(this,
                        5, Color.parseColor("#BDC2CA"), Color.parseColor("#B9C0C9"),
                        3));

                tv_add.setTextColor(Color.parseColor("#4776BA"));

            }
        }
        NoScrollListView fileListView = (NoScrollListView) uploadFileView.findViewById(R.id.listView);

        // A new adapter is set on every call, so the list reflects the current annexFiles.
        fileListView.setAdapter(new BaseAdapter() {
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
                if (convertView == null) {
                    convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_notice_cos_file, null);
                }
                final LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
                // Only the last row gets rounded bottom corners.
                if (position == annexFiles.length() - 1) {
                    contentLayout.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1FBFF"),
                            ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));

                } else {
                    contentLayout.setBackgroundColor(Color.parseColor("#F1FBFF"));
                }
                TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                TextView size_tv = (TextView) convertView.findViewById(R.id.size_tv);
                ImageView image_iv = (ImageView) convertView.findViewById(R.id.image_iv);
                ImageView delete_img = (ImageView) convertView.findViewById(R.id.delete_img);
                // Files can be deleted only before replying. Deleting removes the entry at this
                // position from annexFiles and redraws the list.
                if (!isReplied) {
                    delete_img.setVisibility(View.VISIBLE);
                } else delete_img.setVisibility(View.GONE);
                delete_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        annexFiles.remove(position);
                        notifyDataSetChanged();
                    }
                });
                final JSONObject object = annexFiles.optJSONObject(position);
                final String name = object.optString("name");

                name_tv.setText(name);
                // Image names open in the photo popup; anything else opens via ACTION_VIEW, with a
                // toast on failure.
                if (isImageFile(name))
                    image_iv.setImageResource(R.drawable.file_upload_jpg);
                else image_iv.setImageResource(R.drawable.file_upload_doc);
                size_tv.setText(FileUtil.formatFileSize(object.optLong("size")));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isImageFile(name)) {
                            PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, 0);
                            photoViewPopup.setUrl(object.optString("url"));
                            photoViewPopup.show(view);
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");

                                Uri content_url = Uri.parse(object.optString("url"));
                                intent.setData(content_url);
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
    }

    /**
     * Matches substrings of the lowercased name, so "A.JPG" counts as an image.
     */
    public boolean isImageFile(String name) {
        name = name.toLowerCase();
        if (name.contains(".png")) return true;
        if (name.contains(".jpg")) return true;
        if (name.contains(".jpeg")) return true;
        return false;
    }

    /**
     * Runs only for unreplied questionnaires. It stops with a dialog when a required answer is
     * missing, and with a toast when attachments are required but none were added.
     */
    public void submitReply() {
        if (notice.optInt("notice_type") == 1 && !isReplied) {
            if (!collectAnswers()) {
                showMsgDialog(getString(R.string.notice_check_answer), null, null);
                return;
            }
            if (questionResult.optInt("annexRequired") == 1) {
                if (annexFiles == null || annexFiles.length() == 0) {
                    ToastUtils.showToastMessage(getString(R.string.notice_upload_null_tip));
                    return;
                }
            }

            // Without the reply password flag, the reply is sent at once behind the loading
            // dialog.
            if (questionResult.optInt("use_reply_pwd") != 1) {
                showLoadingDialog(DIALOG_LOADING);
                final HashMap<String, Object> params = TaskParams.buildNoticeReplyParams(noticeId, replyAnswers, replyCode,annexFiles);
                TaskParams.getInstance(this).executeNotForceTask(params, this);
                return;
            }
            // Otherwise a VerifyDialog must succeed first; the cached verify settings choose
            // between the plain dialog and the one with a guide. Closing the dialog sends nothing.
            if (new AppPrefsCache().getCurrentVerifyBean(activityContext).isReplayNotice()) {
                VerifyDialog verifyDialog=new VerifyDialog(activityContext);
                verifyDialog.setCallback(new VerifyDialog.VerifyCallback() {
                    @Override
                    public void onVerified() {
                        showLoadingDialog(DIALOG_LOADING);
                        TaskParams.getInstance(NoticeDetailActivity.this).executeNotForceTask(TaskParams.buildNoticeReplyParams(noticeId, replyAnswers, replyCode,annexFiles), NoticeDetailActivity.this);
                    }
                    @Override
                    public void onClose() {
                    }

                });
                verifyDialog.showDialog();
            } else {
                VerifyDialog verifyDialog=new VerifyDialog(activityContext,0);
                verifyDialog.setShowGuide(true);
                verifyDialog.setCallback(new VerifyDialog.VerifyCallback() {
                    @Override
                    public void onVerified() {
                        showLoadingDialog(DIALOG_LOADING);
                        TaskParams.getInstance(NoticeDetailActivity.this).executeNotForceTask(TaskParams.buildNoticeReplyParams(noticeId, replyAnswers, replyCode,annexFiles), NoticeDetailActivity.this);
                    }
                    @Override
                    public void onClose() {
                    }

                });
                verifyDialog.showDialog();
            }

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uploads return a JSON array string under "data". Its entries are appended to annexFiles,
        // which is created if needed; an empty array changes nothing.
        if (requestCode == REQUEST_UPLOAD_FILE && resultCode == RESULT_OK) {
            try {
                JSONArray files = new JSONArray(data.getStringExtra("data"));
                if (files.length() == 0) return;
                if (annexFiles == null) {
                    annexFiles = new JSONArray();
                    for (int i = 0; i < files.length(); i++) {
                        annexFiles.put(files.optJSONObject(i));
                    }
                } else {
                    for (int i = 0; i < files.length(); i++) {
                        annexFiles.put(files.optJSONObject(i));
                    }
                }
                updateAnnexLayout();
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        // Any return from payment restarts the list refresh, whatever the result code.
        if (requestCode == REQUEST_PAYMENT) {
            listView.startRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isPayRecord must be read first: it decides where the notice comes from and whether read
        // events and the total bar apply.
        isPayRecord=getIntent().getBooleanExtra("isPayRecord",false);
        try {
             // agendaData is parsed from the string form of the notice settings in TaskParams. A
             // failure leaves it null, and the screen then returns before any layout is set.
             agendaData= new JSONObject(TaskParams.getInstance(this).getNoticeSettings().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        questionPrefix=getString(R.string.skip_question)+" ";
        childQuestionPrefix=getString(R.string.skip_child_question)+" ";
        isMasterStudent=TaskParams.getInstance(this).isMasterStudent();
        if(agendaData==null) return;
        // From the payment record the settings object is the notice itself. data_type 9 nests the
        // notice under item.notice, and other types use item directly.
        if(isPayRecord){
            notice=agendaData;
        }else {

            if (agendaData.optInt("data_type") == 9) {
                //通知消息
                notice = agendaData.optJSONObject("item").optJSONObject("notice");
            } else {
                notice = agendaData.optJSONObject("item");
            }
        }
        if(notice==null) return;
        // sender 1 makes this user the sender, which also marks the notice replied so every input
        // is read-only.
        if(notice.optInt("sender")==1) {
            isSender=true;
            isReplied=true;
        }
        if(!isPayRecord) {

        agendaId = agendaData.optString("id");
        // An unread agenda item triggers a mark-read request for agendaId, sent only outside the
        // payment record.
        if (agendaData.optInt("is_read") != 1) {
            TaskParams.getInstance(this).executeNotForceTask(TaskParams.markAgendaReadParams(agendaId), this);
        }
        }

        // Attachments are shown right away as the annex row, before the question request returns.
        if(notice.has("files")) {
            noticeFiles = notice.optJSONArray("files");
            questions = buildAnnexQuestions(noticeFiles);
        }

        // imgs is a comma-separated url list, copied into imageArray for the gallery.
        if (notice.has("imgs") && notice.optString("imgs").length() > 0) {
            String[] imgs = notice.optString("imgs").split(",");
            if (imgs != null && imgs.length > 0) {
                imageArray = new JSONArray();
                for (int i = 0; i < imgs.length; i++) {
                    imageArray.put(imgs[i]);
                }
            }
        }
        // The total bar follows has_charge, except that it never shows for the payment record.
        showTotalAmount = hasCharge();
        if(isPayRecord) showTotalAmount=false;
        noticeId = notice.optString("id");

        if(notice.optInt("has_goods")==1){
            hasGoods=true;
        }
        // initView runs only after every field it reads (notice, noticeFiles, imageArray,
        // showTotalAmount, hasGoods) has been set.
        initView();
        trackEvent("", "", "enter_notice_detail", noticeId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the extra info held by TaskParams when the screen is destroyed.
        TaskParams.getInstance(NoticeDetailActivity.this).setExtraInfo(null);
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            // Gaining or losing main-parent status refetches the questions, so the reply state is
            // redrawn through onTaskResult.
            case Event_BecomeMainParent:
                TaskParams.getInstance(this).executeNotForceTask(TaskParams.buildNoticeQuestionParams(noticeId), this);
                break;
            case Event_LostMainParent:
                TaskParams.getInstance(this).executeNotForceTask(TaskParams.buildNoticeQuestionParams(noticeId), this);
                break;
            default:
                break;
        }
    }
}

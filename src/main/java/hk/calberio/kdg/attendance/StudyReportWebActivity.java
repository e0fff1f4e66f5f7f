/*
 * Shows a study report web page in a WebView, in one of two modes chosen by the "pageType" extra:
 * a class mode whose title opens a grade and class picker, or a student mode with a name, class
 * and photo header. initView parses the optional "data" JSON, marks the grade and class that match
 * its gradeCode and classCode as checked, sets up the WebView and then loads the "url" extra with
 * the locale tag appended. The page calls back through the JsBridge registered as "imagelistner"
 * to open new instances of this activity, play a video, show images or record a course id. In
 * class mode, tapping the title builds a popup of two lists over gradeList and classList, and its
 * confirm button runs a JavaScript function on the loaded page using the chosen classCode and the
 * last courseId.
 */
package hk.calberio.kdg.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ColorProgressBar;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * The click listener serves only the title view in class mode; both the hardware back key and the
 * nav bar back button step back through WebView history before finishing.
 */
public class StudyReportWebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the "pageType" extra; initView falls back to PAGE_TYPE_CLASS when the extra is
     * absent.
     */
    public static final int PAGE_TYPE_CLASS = 1;
    public static final int PAGE_TYPE_STUDENT = 2;
    private ColorProgressBar progressBar;
    protected WebView webView;
    private TextView titleView;
    private String url;
    /**
     * Parsed "data" extra; stays null when the extra is empty or is not valid JSON, which skips
     * both the grade setup and the student header.
     */
    private JSONObject data;
    private int pageType;
    private ImageView headImage;
    private LinearLayout studentMsgLayout;
    private TextView nameView;
    private TextView classView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set to true by the first onPageFinished and never reset; the confirm button needs it because
     * it calls functions defined by the page.
     */
    private boolean pageLoaded;
    private CustomPopupWindow popupWindow;
    /**
     * className and classCode hold the current popup selection; classCode starts from data and is
     * cleared whenever a grade is tapped, so confirm requires a class to be picked again.
     */
    String className;
    String classCode;
    String gradeName;
    /**
     * The two adapters refer to each other through these fields: a grade tap refreshes
     * rightAdapter after switching classList.
     */
    BaseAdapter leftAdapter;
    BaseAdapter rightAdapter;
    /**
     * Entries of data's gradeItems other than those with id "-1"; each grade object carries an
     * "isCheck" flag that initView and the popup set in place.
     */
    private JSONArray gradeItems;
    /**
     * gradeList is assigned the gradeItems array itself in showClassPopup, so check flags changed
     * in the popup stay in effect at the next opening even when the popup is dismissed without
     * confirming.
     */
    JSONArray gradeList = null;
    JSONArray classList = null;
    /**
     * "-1" means changeItem has not been called; confirm then calls searGradeData instead of
     * searGradeList.
     */
    String courseId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_report_web);
        initView();
    }

    private void initView() {
        swipeRefresh = findViewById(R.id.swiperefreshlayout);
        // Reloads the stored url, which already carries the locale suffix; onPageFinished stops
        // the refresh indicator.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(url);
            }
        });
        // Disabled right after the listener is set, so the pull gesture does not start a refresh
        // here.
        swipeRefresh.setEnabled(false);
        titleView = findViewById(R.id.navbar_top_title);
        progressBar = findViewById(R.id.webview_progress_bar);
        webView = findViewById(R.id.webview_view);
        headImage = findViewById(R.id.student_head_img);
        studentMsgLayout = findViewById(R.id.student_msg_layout);
        nameView = findViewById(R.id.name_tv);
        classView = findViewById(R.id.class_tv);
        titleView.setText(getIntent().getStringExtra("title"));
        // goDetail opens pages with "isBlue" set, which switches the nav bar to the colored style
        // and the light back icon.
        if (getIntent().getBooleanExtra("isBlue", false)) {
            findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#5c9be4"));
            titleView.setTextColor(Color.WHITE);
            findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        }
        // A parse failure is only logged and leaves data null.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("data"))) {
            try {
                data = new JSONObject(getIntent().getStringExtra("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data != null) {
            // Reads the grade name from the key "gradleName" exactly as spelled.
            gradeName = data.optString("gradleName");
            className = data.optString("className");
            // Filters out placeholder grades, e.g. [{id:"-1"},{id:"3",code:"K1"}] leaves only the
            // second entry in gradeItems.
            if (data.optJSONArray("gradeItems") != null) {
                gradeItems = new JSONArray();
                for (int i = 0; i < data.optJSONArray("gradeItems").length(); i++) {
                    if (!data.optJSONArray("gradeItems").optJSONObject(i).optString("id").equals("-1")) {
                        gradeItems.put(data.optJSONArray("gradeItems").optJSONObject(i));
                    }
                }
            }
            // Marks the grade whose "code" equals gradeCode, and inside it the class whose "id"
            // equals classCode; e.g. gradeCode "K2" and classCode "12" check grade K2 and its
            // class 12. When nothing matches, no flag is set and showClassPopup falls back to the
            // first grade.
            String gradeCode = data.optString("gradeCode");
            classCode = data.optString("classCode");
            try {
                if (gradeItems != null) {
                    for (int i = 0; i < gradeItems.length(); i++) {
                        if (gradeItems.optJSONObject(i).optString("code").equals(gradeCode)) {
                            gradeItems.optJSONObject(i).put("isCheck", true);
                            // The class_list null test sits in the loop condition, so a grade
                            // without a class list is marked but its classes are skipped.
                            for (int j = 0; gradeItems.optJSONObject(i).optJSONArray("class_list") != null && j < gradeItems.optJSONObject(i).optJSONArray("class_list").length(); j++) {
                                if (gradeItems.optJSONObject(i).optJSONArray("class_list").optJSONObject(j).optString("id").equals(classCode)) {
                                    gradeItems.optJSONObject(i).optJSONArray("class_list").optJSONObject(j).put("isCheck", true);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        pageType = getIntent().getIntExtra("pageType", PAGE_TYPE_CLASS);
        if (pageType == PAGE_TYPE_CLASS) {
            titleView.setVisibility(View.VISIBLE);
            headImage.setVisibility(View.GONE);
            studentMsgLayout.setVisibility(View.GONE);
            titleView.setOnClickListener(this);
            // The arrow is shown only when there are grades to pick; onClick applies the same
            // test, so without grades a title tap does nothing.
            if (gradeItems != null && gradeItems.length() > 0) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_right_b), null);
            }
        } else {
            titleView.setVisibility(View.GONE);
            headImage.setVisibility(View.VISIBLE);
            studentMsgLayout.setVisibility(View.VISIBLE);
            // The student header fields come from the same JSON that shipStudent forwards as
            // "data".
            if (data != null) {
                nameView.setText(data.optString("name"));
                classView.setText(data.optString("gradeClass"));
                ImageLoaderHelper.displayByType(data.optString("img"), headImage, 3);
            }
        }

        // Clients and the JavaScript interface are installed before the first loadUrl so the first
        // page already sees them.
        setupWebView();
        // Appends with "&", so the incoming url is expected to carry a query string already; e.g.
        // a url ending in "?id=5" becomes "?id=5&Accept-Language=" plus the session's locale tag.
        // The result is kept in the field for swipe refresh.
        url = getIntent().getStringExtra("url") + "&Accept-Language=" + UserSession.getInstance(this).getLocaleTag();
        webView.loadUrl(url);
    }

    /**
     * Configures zoom, storage, JavaScript and caching, installs the page and progress callbacks,
     * and exposes the JsBridge to page scripts.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // No cache is used, so each load and each refresh fetches the report again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar and reveals the WebView once the page is done, and
                // enables the popup's confirm action.
                pageLoaded = true;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The user decides through a dialog: confirm calls proceed on the handler and
                // cancel calls cancel.
                showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        handler.proceed();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                        handler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The decision is delegated to CommonEventUtil with the original "url" extra, not
                // the field carrying the locale suffix; its boolean is returned as whether the
                // WebView should skip loading the url itself.
                return CommonEventUtil.loadSameSiteOrOpenOutside(StudyReportWebActivity.this, view, url, getIntent().getStringExtra("url"));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only shows the bar while below 100; hiding it is left to onPageFinished.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        });
        JsBridge myJavaScriptInterface = new JsBridge(activityContext, webView);
        // Page scripts reach the bridge methods under the name "imagelistner".
        webView.addJavascriptInterface(myJavaScriptInterface, "imagelistner");
    }

    /**
     * Its annotated methods are called from page JavaScript on a thread other than the UI thread,
     * which is why openImage posts its view work with runOnUiThread.
     */
    public class JsBridge {
        private Context context;
        WebView webView;

        public JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @android.webkit.JavascriptInterface
        public void shipStudent(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            try {
                JSONObject dataObj = new JSONObject(data);
                Intent intent = new Intent(StudyReportWebActivity.this, StudyReportWebActivity.class);
                intent.putExtra("url", dataObj.optString("url"));
                intent.putExtra("data", data);
                intent.putExtra("pageType", PAGE_TYPE_STUDENT);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void shikGrade(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            try {
                JSONObject dataObj = new JSONObject(data);
                Intent intent = new Intent(StudyReportWebActivity.this, StudyReportWebActivity.class);
                intent.putExtra("url", dataObj.optString("url"));
                intent.putExtra("data", data);
                intent.putExtra("title", dataObj.optString("className") + " " + getString(R.string.study_report));
                intent.putExtra("pageType", PAGE_TYPE_CLASS);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void openImage(String itemIndex, String imageUrls) {
            final int position = Integer.parseInt(itemIndex);
            final String[] images = imageUrls.split(",");
            if (imageUrls.length() == 0) {
                return;
            }
            if (position < 0) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position < images.length) {
                        PhotoViewPopup photoViewPopup = new PhotoViewPopup(activityContext, position);
                        photoViewPopup.setUrls(images);
                        photoViewPopup.show(webView);
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void playmovie(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            try {
                JSONObject dataObj = new JSONObject(data);
                Intent intent = new Intent(StudyReportWebActivity.this, SuperPlayerActivity.class);
                intent.putExtra("data", dataObj.toString());
                intent.putExtra("isBackOpenWindows", false);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void goDetail(String data) {
            try {
                JSONObject dataObj = new JSONObject(data);
                Intent intent = new Intent(StudyReportWebActivity.this, StudyReportWebActivity.class);
                intent.putExtra("url", AppConfig.lifeHistoryDetailUrl + "?item_id=" + dataObj.optString("item_id") + "&item_img=" + dataObj.optString("item_img"));
                intent.putExtra("isBlue", true);
                intent.putExtra("title", "");
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void changeItem(String data) {
            try {
                JSONObject dataObj = new JSONObject(data);
                courseId = dataObj.optString("courseId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 表示按返回键
            if (event.getAction() == KeyEvent.ACTION_UP) { // 表示在抬起時運行下面代碼
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBtnBackClick(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navbar_top_title:
                if (gradeItems != null && gradeItems.length() > 0) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_down_b), null);
                    showClassPopup(titleView);
                }
                break;
        }
    }

    /**
     * Rebuilds both adapters and a new popup on each opening, picking the visible class list from
     * the current check flags.
     */
    private void showClassPopup(final View view) {
        try {
            gradeList = gradeItems;
            if (gradeList != null) {
                boolean hasCheck = false;
                // When several grades are checked the last one wins; onClick ensures gradeList is
                // not empty before this runs.
                for (int i = 0; i < gradeList.length(); i++) {
                    if (gradeList.optJSONObject(i).optBoolean("isCheck")) {
                        classList = gradeList.optJSONObject(i).optJSONArray("class_list");
                        hasCheck = true;
                    }
                }
                // With no checked grade the first grade's classes are shown and classCode is
                // cleared, so confirm rejects until a class is tapped.
                if (!hasCheck) {
                    classList = gradeList.optJSONObject(0).optJSONArray("class_list");
                    classCode = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout menuView = (LinearLayout) View.inflate(this, R.layout.function_study_report, null);
        ListView lv_group = (ListView) menuView.findViewById(R.id.left_listview);
        ListView lv_child = (ListView) menuView.findViewById(R.id.right_listview);
        // One row per grade; tapping a row's text selects the grade.
        leftAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return gradeList != null ? gradeList.length() : 0;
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
                    convertView = LayoutInflater.from(StudyReportWebActivity.this).inflate(R.layout.item_study_report_class, null);
                }

                // Only the first row gets 10dp top padding and every row gets 10dp bottom padding,
                // giving 10dp between rows and above the list.
                if (position == 0) {
                    convertView.setPadding(DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10), DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10));
                } else {
                    convertView.setPadding(DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 0), DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10));
                }

                JSONObject gradeObject = gradeList.optJSONObject(position);

                final TextView textView = convertView.findViewById(R.id.item_title);
                textView.setText(gradeObject.optString("name"));

                int radius = DensityUtils.dpToPx(StudyReportWebActivity.this, 2);
                // A checked row gets the filled rounded background with white text, an unchecked
                // row the outlined background.
                if (gradeObject.optBoolean("isCheck")) {
                    textView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#5c9be4"), radius));
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setBackground(ShapeDrawables.createStrokedDrawable(StudyReportWebActivity.this, radius, Color.WHITE, Color.parseColor("#EDEDED"), 1));
                    textView.setTextColor(Color.parseColor("#282828"));
                }
                // For every grade this clears classCode and unchecks all its classes, then checks
                // only the tapped grade, points classList at its classes and refreshes both lists;
                // so a grade change always needs a new class pick before confirm.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < gradeList.length(); i++) {
                            try {
                                classCode = "";
                                if (gradeList.optJSONObject(i).optJSONArray("class_list") != null) {
                                    for (int j = 0; j < gradeList.optJSONObject(i).optJSONArray("class_list").length(); j++) {
                                        gradeList.optJSONObject(i).optJSONArray("class_list").optJSONObject(j).put("isCheck", false);
                                    }
                                }
                                if (i == position) {
                                    gradeName = gradeList.optJSONObject(i).optString("name");
                                    gradeList.optJSONObject(i).put("isCheck", true);
                                    classList = gradeList.optJSONObject(i).optJSONArray("class_list");
                                    rightAdapter.notifyDataSetChanged();
                                } else {
                                    gradeList.optJSONObject(i).put("isCheck", false);
                                }
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return convertView;
            }
        };
        lv_group.setAdapter(leftAdapter);
        // Selection is handled by the click listeners on each row's text view, so this listener
        // does nothing.
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Rows for the classes of the currently checked grade, drawn with the same padding and
        // check styles as the grade list.
        rightAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return classList != null ? classList.length() : 0;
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
                    convertView = LayoutInflater.from(StudyReportWebActivity.this).inflate(R.layout.item_study_report_class, null);
                }

                if (position == 0) {
                    convertView.setPadding(DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10), DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10));
                } else {
                    convertView.setPadding(DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 0), DensityUtils.dpToPx(StudyReportWebActivity.this, 20), DensityUtils.dpToPx(StudyReportWebActivity.this, 10));
                }

                JSONObject classObject = classList.optJSONObject(position);

                final TextView textView = convertView.findViewById(R.id.item_title);
                textView.setText(classObject.optString("name"));
                int radius = DensityUtils.dpToPx(StudyReportWebActivity.this, 2);
                if (classObject.optBoolean("isCheck")) {
                    textView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#5c9be4"), radius));
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setBackground(ShapeDrawables.createStrokedDrawable(StudyReportWebActivity.this, radius, Color.WHITE, Color.parseColor("#EDEDED"), 1));
                    textView.setTextColor(Color.parseColor("#282828"));
                }

                // Checks the tapped class and unchecks the rest, taking classCode from its "id"
                // and className from its "short_name".
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < classList.length(); i++) {
                            try {
                                if (i == position) {
                                    classList.optJSONObject(i).put("isCheck", true);
                                    classCode = classList.optJSONObject(i).optString("id");
                                    className = classList.optJSONObject(i).optString("short_name");
                                } else {
                                    classList.optJSONObject(i).put("isCheck", false);
                                }
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return convertView;
            }
        };
        lv_child.setAdapter(rightAdapter);
        TextView confirmBtn = menuView.findViewById(R.id.confirm_btn);
        // Requires a chosen class and a finished page load. classCode is concatenated unquoted, so
        // it is read as a JavaScript expression: classCode "12" gives
        // "javascript:searGradeData(12)", and after changeItem set courseId "5" it gives
        // "javascript:searGradeList(12,5)". The title is rebuilt from className, a fixed suffix
        // and the study_report string.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(classCode)) {
                    showSimpleMessage("請選擇班級");
                    return;
                }
                if (!pageLoaded) {
                    return;
                }
                gradeItems = gradeList;
                titleView.setText(className + "班 " + getString(R.string.study_report));
                popupWindow.dismiss();
                if (courseId.equals("-1")) {
                    webView.loadUrl("javascript:searGradeData(" + classCode + ")");
                } else {
                    webView.loadUrl("javascript:searGradeList(" + classCode + "," + courseId + ")");
                }
            }
        });
        // Full width and wrapping its content; focusable and outside-touchable with a transparent
        // background, so a touch outside it dismisses it.
        popupWindow = new CustomPopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        // Puts back the right arrow that onClick switched to the down arrow.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.arrow_right_b), null);
            }
        });
        // Drops the popup down under the title view that was tapped.
        popupWindow.showAsDropDown(view);
    }

}

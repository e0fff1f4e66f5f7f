/*
 * Builds a profile screen of up to four pages, each a pull-to-refresh list whose header is a
 * WebView, and switches between them with a tab bar. Showing a tab hides the other lists and
 * starts a refresh if that page has not finished loading yet; the refresh listener builds a URL
 * from the user session and loads it into that list's WebView. One WebViewClient per view ends the
 * refresh, sets the matching loaded flag and sends localaccess links to native screens. A
 * JavaScript bridge lets the pages open the life-history and video screens. A dream-editor result
 * or a record or avatar update event refreshes the left and right lists again.
 */
package hk.calberio.kdg.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.prirario.widget.PullToRefreshListView;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.attendance.StudyReportWebActivity;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.vod.SuperPlayerActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppConfig;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment2 {
    protected TabBarView tabBar;
    PullToRefreshListView leftListView;
    PullToRefreshListView rightListView;
    PullToRefreshListView centerListView;
    PullToRefreshListView studyListView;
    WebView leftWebView;
    WebView rightWebView;
    WebView centerWebView;
    WebView studyWebView;
    /**
     * Each flag is set only in onPageFinished and is never cleared here; while a flag is false,
     * choosing its tab starts a refresh.
     */
    boolean centerLoaded;
    boolean leftLoaded;
    boolean rightLoaded;
    boolean studyLoaded;
    /**
     * Labels for the tab bar; its length is the tab count, four with video and three without.
     */
    protected String[] tabNames;
    /**
     * Holds the courseId last sent by a page through JsInterface.changeItem, or "" when the JSON
     * has no such key.
     */
    private String selectedCourseId;

    /**
     * Sets up the four lists the same way: find the list in rootView, give it a WebView header
     * from createWebView, attach a BaseListAdapter and install a refresh listener that loads that
     * page's URL. rootView must already be inflated.
     */
    private void initListViews() {

        // info is read once and captured by the listeners below; when it is null, the left and
        // right URLs carry only the language parameter.
        final JSONObject info = UserSession.getInstance(activity).getInfo();


        leftListView = (PullToRefreshListView)rootView.findViewById(R.id.leftListView);
        leftWebView = createWebView(leftListView);
        leftListView.addHeaderView(leftWebView);
        leftListView.setAdapter(new BaseListAdapter());
        leftListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String student_id = UserSession.getInstance(activity).getUserId();
                // With info present and user id 42, the query starts as
                // ?stu_user_id=42&token=<token>. The next line adds the language tag with ? when
                // the query is still empty and with & otherwise.
                String paramStr = info==null ? "" : "?stu_user_id="+student_id+"&token="+info.optString("token");
                paramStr +=(paramStr.isEmpty() ? "?" : "&")+"Accept-Language="+UserSession.getInstance(activity).getLocaleTag();
                leftWebView.loadUrl(AppConfig.profileInfoUrl+paramStr);
                Logger.warnMessage("====>>"+AppConfig.profileInfoUrl);
            }
        });


        rightListView = (PullToRefreshListView)rootView.findViewById(R.id.rightListView);
        rightWebView = createWebView(rightListView);
        rightListView.addHeaderView(rightWebView);


        rightListView.setAdapter(new BaseListAdapter());
        rightListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String student_id = UserSession.getInstance(activity).getUserId();
                String paramStr = info==null? "" : "?stu_user_id="+student_id+"&token="+info.optString("token");
                paramStr +=(paramStr.isEmpty() ? "?" : "&")+"Accept-Language="+UserSession.getInstance(activity).getLocaleTag();
                rightWebView.loadUrl(AppConfig.profileDetailUrl+paramStr);
            }
        });

        centerListView = (PullToRefreshListView)rootView.findViewById(R.id.centerListView);
        centerWebView = createWebView(centerListView);
        centerListView.addHeaderView(centerWebView);
        centerListView.setAdapter(new BaseListAdapter());
        centerListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String student_id = UserSession.getInstance(activity).getUserId();
                // Unlike the left and right pages, this query sends no token, and the language tag
                // is added only when info is non-null, so a null info loads the bare account URL.
                String paramStr = info==null?"":"?stu_user_id="+student_id+"&Accept-Language="+UserSession.getInstance(activity).getLocaleTag();
                centerWebView.loadUrl(AppConfig.profileAccountUrl+paramStr);
            }
        });

        studyListView = (PullToRefreshListView)rootView.findViewById(R.id.studyListView);
        studyWebView = createWebView(studyListView);
        studyListView.addHeaderView(studyWebView);
        studyListView.setAdapter(new BaseListAdapter());
        studyListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // uid holds the session token, not the token field of the info object used by the
                // other pages.
                String uid = UserSession.getInstance(activity).getToken();
                // An accountState of 1 (a field of the base class) loads the AllReport page keyed
                // by school code; any other value loads SdtPatriarch, which also sends the user
                // id.
                String url = (accountState==1 ? AppConfig.appNestUrl + "AllReport?token=" + uid +
                        "&schoolCode=" + UserSession.getInstance(activity).getSchoolCode() +
                        "&Accept-Language="+ UserSession.getInstance(activity).getLocaleTag()
                        :
                        AppConfig.appNestUrl +"SdtPatriarch?token="+ uid +"&user_id="+UserSession.getInstance(activity).getUserId() +
                                "&schoolCode=" + UserSession.getInstance(activity).getSchoolCode() +
                                "&Accept-Language="+ UserSession.getInstance(activity).getLocaleTag());
                // Once loaded, the study page is rebuilt with a fresh WebView
                if (studyLoaded){
                    // studyWebView is reassigned inline, so the loadUrl below and the next refresh
                    // both use the new view; the old view is only removed from the list.
                    studyListView.removeHeaderView(studyWebView);
                    studyListView.addHeaderView(studyWebView= createWebView(studyListView));
                }
                studyWebView.loadUrl(url);
            }
        });
    }

    /**
     * Each call makes a separate WebView bound to one list. Its client ends that list's refresh
     * and uses the list id to choose which loaded flag to set. The view also gets its own
     * JsInterface.
     */
    private WebView createWebView(final PullToRefreshListView listView) {
        WebView webView = new WebView(activity);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);//支持页面的缩放
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);//启用内置缩放装置
        settings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        settings.setDomStorageEnabled(true);//设置dom存储APi可用
        settings.setAllowFileAccess(true);//设置可以访问文件
        settings.setLoadWithOverviewMode(false);
        // JavaScript must be on for the pages to reach the imagelistner bridge added below.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置所有页面加载方式
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag is chosen by list id; any list other than left, right or study sets
                // centerLoaded.
                view.setVisibility(View.VISIBLE);
                listView.finishRefresh();
                if (listView.getId()== R.id.leftListView) {
                    leftLoaded = true;
                }else if (listView.getId()== R.id.rightListView){
                    rightLoaded = true;
                }else if (listView.getId()== R.id.studyListView){
                    studyLoaded = true;
                }else{
                    centerLoaded = true;

                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The page load waits for the user's answer: confirming calls proceed and
                // continues the load, cancelling calls cancel and stops it.
                showDialogMessage(getString(R.string.ssl_tips), new MsgDialog.ConfirmCallback() {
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
                // Only localaccess URLs are handled natively here; every other URL goes to
                // CommonEventUtil with the current base URL, and its return value tells the
                // WebView whether to skip loading the URL itself.
                Uri parsedUri = Uri.parse(url);
                String scheme = parsedUri.getScheme();
                String h = parsedUri.getHost();
                if (scheme.equalsIgnoreCase("localaccess") && parsedUri.getQueryParameterNames() != null) {
                    String type = parsedUri.getQueryParameter("type");
                    if (type != null) {
                        if (type.equalsIgnoreCase("openDiary")) {
                            Intent it = new Intent(activity, DiaryDetailActivity.class);
                            it.putExtra("id", parsedUri.getQueryParameter("id"));
                            startActivity(it);
                            return true;
                        }
                    }
                    if (h.equals("gotopage")) {
                        JSONObject dreamObj = new JSONObject();
                        try {
                            dreamObj.put("dream_img", parsedUri.getQueryParameter("dream_img"));
                            dreamObj.put("dream_name", parsedUri.getQueryParameter("dream_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent it = new Intent(activity, AddMyDreamAcitivity.class);
                        it.putExtra("dreamObj", new JSONObject().toString());
                        it.putExtra("dreamObj", dreamObj.toString());
                        startActivityForResult(it, 1034);
                        return true;
                    }
                }
                return CommonEventUtil.loadSameSiteOrOpenOutside(activity, view, url, AppConfig.currentBaseUrl);
            }
        });

        // Page scripts reach the bridge as window.imagelistner; each WebView gets its own
        // JsInterface bound to it.
        webView.addJavascriptInterface(new JsInterface(activity, webView), "imagelistner");
        return webView;
    }

    /**
     * 网页交互接口
     */
    public class JsInterface {
        private Context context;
        WebView webView;

        public JsInterface(Context c, WebView webView) {
            context = c;
            this.webView = webView;
        }

        /**
         * Bridge methods are called on a WebView background thread; malformed JSON is printed and
         * ignored.
         */
        @JavascriptInterface
        public void changeItem(final String jsonString) {
            try{
                JSONObject obj = new JSONObject(jsonString);


                selectedCourseId = obj.optString("courseId");

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void goLifeListory(final String jsonString) {
            try{
                JSONObject obj = new JSONObject(jsonString);
                Intent intent = new Intent(activity,StudyReportWebActivity.class);

                String url = AppConfig.lifeHistoryUrl+"?code="+Uri.encode(obj.optString("code"))+"&studentid="+UserSession.getInstance(activity).getUserId()+"&token="+UserSession.getInstance(activity).getToken()
                        +"&all_count="+Uri.encode(obj.optString("all_count"))+"&item_img="+Uri.encode(obj.optString("item_img"))+"&start_date="+Uri.encode(obj.optString("start_date"))+"&name="+Uri.encode(obj.optString("name"));
                intent.putExtra("url", url
                );
                intent.putExtra("isBlue", true);
                intent.putExtra("title", obj.optString("name"));
                startActivity(intent);
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void playmovie(final String jsonString) {

            // A null or empty string is ignored. Otherwise the text must parse as a JSON object,
            // which is serialised again and passed as the data extra.
            if (TextUtils.isEmpty(jsonString))
                return;

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                Intent intent = new Intent(activity, SuperPlayerActivity.class);
                intent.putExtra("data", jsonObject.toString());
                intent.putExtra("isBackOpenWindows", false);
                startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * initView runs in onCreate, so rootView, the lists and the tab bar exist before the
     * fragment's view is needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * initListViews must run before initTabs, because the tab-selection listener set up there uses
     * the list fields it assigns.
     */
    private void initView() {
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_profile, null);
        initListViews();
        initTabs();

        // Hosts other than ProfileActivity keep the layout's default visibility for the back
        // button.
        if (activity instanceof ProfileActivity){
            rootView.findViewById(R.id.btn_go_back).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, RecordActivity.class));
            }
        });
    }

    /**
     * Without video, index 2 of profile_tabnames is dropped. Positions then map as 0 left, 1
     * center, 2 right; with video they map as 0 left, 1 center, 2 study, 3 right. The array needs
     * at least four entries.
     */
    protected void initTabs(){
        if (UserSession.getInstance(activity).hasVideo()) {
            tabNames = getResources().getStringArray(R.array.profile_tabnames);
        } else {
            String[] internals = getResources().getStringArray(R.array.profile_tabnames);
            tabNames = new String[]{internals[0], internals[1], internals[3]};
        }

        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int position, View convertView) {
                return buildView(convertView, position,false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return buildView(convertView, position,true);
            }


            // Reuses convertView when one is given. The selected tab differs only by its bottom
            // line, and INVISIBLE keeps that line's space, so both states have the same size.
            public View buildView(View convertView, int position, boolean hasFocus){
                if(convertView==null){
                    convertView = View.inflate(activity, R.layout.profile_tab_item, null);
                }
                ((TextView)convertView.findViewById(R.id.text_name)).setText(tabNames[position]);

                if(hasFocus){
                    convertView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                }else{
                    convertView.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            @Override
            public void onItemFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public int getCount() {
                return tabNames.length;
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // All four lists are hidden first, so only the chosen one is visible afterwards. A
                // page is loaded from here only until its first load finishes.
                rightListView.setVisibility(View.GONE);
                leftListView.setVisibility(View.GONE);
                centerListView.setVisibility(View.GONE);
                studyListView.setVisibility(View.GONE);
                if (position==0) {
                    leftListView.setVisibility(View.VISIBLE);
                    if (!leftLoaded)
                        leftListView.startRefresh();
                } else if (position==1) {
                    centerListView.setVisibility(View.VISIBLE);
                    if (!centerLoaded)
                        centerListView.startRefresh();
                } else if (position==2 && UserSession.getInstance(activity).hasVideo()) {
                    studyListView.setVisibility(View.VISIBLE);
                    if (!studyLoaded)
                        studyListView.startRefresh();
                }else {
                    rightListView.setVisibility(View.VISIBLE);
                    if (!rightLoaded) {
                        rightListView.startRefresh();
                    }
                }
            }
        });

        // The first tab index comes from the host activity's item extra, default 0 (left list); it
        // must be below tabNames.length, e.g. 0 to 2 without video.
        tabBar.selectPosition(activity.getIntent().getIntExtra("item",0));

    }

    /**
     * Request 1034 is the dream editor opened from a gotopage link; on RESULT_OK both the left and
     * right pages are reloaded. Other codes and results are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1034:
                    if(leftListView!=null)
                        leftListView.startRefresh();
                    if (rightListView!=null)
                        rightListView.startRefresh();
                    break;
            }
        }
    }

    @Override
    public void onEventMainThread(EventMessage message){
        super.onEventMainThread(message);
        // Record and avatar updates refresh only the left and right lists, whatever their loaded
        // flags; the center and study pages keep what they show.
        if (message.type == EventType.Event_Update_Record || message.type == EventType.Event_Update_Avater){
            if(leftListView!=null)
                leftListView.startRefresh();
            if (rightListView!=null)
                rightListView.startRefresh();
        }
    }
}

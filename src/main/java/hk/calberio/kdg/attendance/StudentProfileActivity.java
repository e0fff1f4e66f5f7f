/*
 * Shows one student's profile as tabs built from a string array: an attendance web page, a memo
 * list where memos can be posted with photos, and the student's parents. initViews creates one
 * FullListView per tab, and the adapters, tabData and listViews lists share one index per tab.
 * Choosing a tab shows its list and, if it has no rows yet, sends a request through
 * UserSession.executeTask; onTaskSuccess writes the reply into tabData using the tab index passed
 * as "tag_". Photos for a memo come from the camera or album, are decoded on a background thread
 * by startPhotoSync into the static ImageUtils lists, and submitComment uploads each encoded
 * thumbnail in turn before saving the memo with the returned file names.
 */
package hk.calberio.kdg.attendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.message.AddNewMessageActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentProfileActivity extends BaseActivity{

    /**
     * One adapter per tab, appended in tab order by createTabListView, so adapters.get(i) belongs
     * to listViews.get(i) and tabData.get(i).
     */
    ArrayList<BaseAdapter> adapters;
    /**
     * Row data per tab, read directly by the adapters on every getCount and getView; an entry
     * stays null until that tab's request returns.
     */
    ArrayList<JSONArray> tabData;
    ArrayList<FullListView> listViews;
    TabBarView tabBar;
    LinearLayout photoContainer;
    /**
     * Server file names returned by each upload in a memo's photo chain; submitComment joins them
     * into "params_imgs" and then clears the list.
     */
    ArrayList<String> uploadedFileNames=null;
    /**
     * Index into ImageUtils.encodedThumbs of the upload now in flight; onTaskSuccess advances it
     * after each upload reply.
     */
    int uploadIndex=0;
    /**
     * Photos picked for the next memo; an entry is either a [bitmap, path] list built by
     * startPhotoSync or a String that refreshPhotoGrid loads as an image URL.
     */
    ArrayList<Object>photoItems=null;
    /**
     * Output path handed to the camera screen; onActivityResult adds it to the selected paths and
     * startPhotoSync compares against it to pick the camera decode mode.
     */
    String cameraFilePath;
    /**
     * Built once on the first showPhotoPicker call and reused afterwards.
     */
    PictureDialog pictureDialog;

    /**
     * The extras set here are what the activity reads: "studentObj" as a JSON string for the
     * header, "userid" for every request, and "tabIndex" for the tab chosen at start.
     */
    public static Intent createIntent(Context context, String studentObj, String userId, int tabIndex) {
        Intent intent = new Intent(context, StudentProfileActivity.class);
        intent.putExtra("studentObj", studentObj);
        intent.putExtra("userid", userId);
        intent.putExtra("tabIndex", tabIndex);
        return intent;
    }

    private FullListView createTabListView(final int position){
        FullListView listView=new FullListView(this);
        WebView webView=null;
        View header=null;
        // Empty-state view for the memo and parent tabs; updateNoneView later replaces its text
        // and hides its image depending on what was loaded.
        View wrapper = View.inflate(this, R.layout.none_data,null);
        ((ImageView)wrapper.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
        ((TextView)wrapper.findViewById(R.id.text_none)).setText(getString(R.string.att_no_record));
        switch (position){
            case 0:
                // Tab 0 has no rows of its own; the attendance page sits in the list header and
                // the adapter stays empty.
                adapters.add(new BaseListAdapter());
                // The page URL carries the session token, the student id and the locale tag as
                // query parameters; loadWebUrl builds the same URL again on refresh.
                header = createWebView(listView, AppConfig.attendanceStudentDetailUrl+"?"+"token="+UserSession.getInstance(this).getToken()+"&"+"stu_user_id="+getIntent().getStringExtra("userid")+"&"+"Accept-Language="+UserSession.getInstance(this).getLocaleTag());
                listView.addHeader(header);
                break;
            case 1:
                listView.setNoneView(wrapper);
                adapters.add(new MemoListAdapter(activityContext,position));
                break;
            case 2:
                listView.setNoneView(wrapper);
                adapters.add(new ParentListAdapter(activityContext, position));
                break;
        }
        listView.setAdapter(adapters.get(position));
        // Only tab 0 has a header, so for the other tabs this is null; onRefresh reads it only in
        // case 0.
        final WebView finalWebView=header!=null ? (WebView) header.findViewById(R.id.webview_view) : webView;
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                switch (position){
                    case 0:
                        loadWebUrl(position, finalWebView);
                        break;
                    case 1:
                        loadMemoList(position);
                        break;
                    case 2:
                        loadParentList(position);
                        break;
                }
                listView.setAdapter(adapters.get(position));
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onStateChanged(int newState) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            }
        });
        return listView;
    }

    /**
     * Builds the header that holds the attendance page, with JavaScript on and JsBridge exposed to
     * the page as "runAndroidJs". After every page finish the client stops the list's refresh
     * state and calls is_Norecords in the page; runJs resizes the web view when the page calls it.
     */
    private View createWebView(final FullListView listView,final String url){
        final View noneView=listView.getNoneView();
        if (noneView!=null){
            noneView.setVisibility(View.GONE);
        }
        View layout = View.inflate(this, R.layout.listcell_header_atte_webview,null);
        final WebView wv = (WebView) layout.findViewById(R.id.webview_view);
        wv.addJavascriptInterface(new JsBridge(wv), "runAndroidJs");
        WebSettings settings = wv.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView webview, final SslErrorHandler handler, SslError error) {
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
                if (noneView!=null){
                    noneView.setVisibility(View.GONE);
                }
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme=uri.getScheme();
                }
                if (scheme != null && scheme.equalsIgnoreCase("localaccess")) {
                    if (uri.getQueryParameterNames() != null) {
                        String type = uri.getQueryParameter("type");
                        if (type != null && type.equalsIgnoreCase("openDiary")) {
                            Intent intent = new Intent(activityContext, DiaryDetailActivity.class);
                            intent.putExtra("id", uri.getQueryParameter("id"));
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the pull-to-refresh state started by the list, so the spinner stops once
                // the page has loaded.
                listView.resetState();
                // Asks the page whether it has records; the page answers through
                // runAndroidJs.runJs, which sets the web view height.
                wv.loadUrl("javascript:is_Norecords()");
                if (noneView!=null){
                    noneView.setVisibility(View.GONE);
                }
            }
        });
        wv.loadUrl(url);
        return layout;
    }

    /**
     * Installs the tab bar adapter and selection listener, then selects the tab given by the
     * "tabIndex" extra, defaulting to 0. It must run after the lists are built, because the
     * listener indexes listViews and tabData.
     */
    private void setupTabs(String[]tabNames){
        tabBar = (TabBarView) findViewById(R.id.attendance_tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            // Recycles the tab cell when given one, sets its name and shows the underline only for
            // the selected tab, with a 10dp margin on each side of the line.
            private View getEachView(View view, final int position, boolean selected) {
                if (view == null) {
                    view = View.inflate(activityContext, R.layout.item_tab_line, null);
                }

                TextView textView = (TextView) view.findViewById(R.id.text_name);
                textView.setTextColor(Color.parseColor("#363636"));
                textView.setText(tabNames[position]);
                View viewLine = view.findViewById(R.id.line);
                if (selected) {
                    viewLine.setVisibility(View.VISIBLE);
                } else {
                    viewLine.setVisibility(View.INVISIBLE);
                }
                int spacing = DensityUtils.dipToPx(activityContext, 10);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewLine.getLayoutParams();
                params.leftMargin = spacing;
                params.rightMargin = spacing;
                viewLine.setLayoutParams(params);
                return view;
            }

            @Override
            public View getView(int position, View convertView) {
                return getEachView(convertView, position, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return getEachView(convertView, position, true);
            }

            @Override
            public int getCount() {
                // A null name array gives no tabs at all.
                return tabNames == null ? 0 : tabNames.length;
            }

            @Override
            public void onItemFocusChange(View v, boolean hasFocus) {

            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                listViews.get(position).setNoneViewVisibility(View.GONE);
                LinearLayout contentView = (LinearLayout) findViewById(R.id.contentView);
                for (int i = 0; i < contentView.getChildCount(); i++) {
                    contentView.getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
                }
                View bottom_view=findViewById(R.id.bottom_view);
                // Both bottom buttons are hidden first and then re-enabled per tab: the comment
                // button for memos and the message button for parents once any parent rows are
                // loaded.
                bottom_view.findViewById(R.id.btn_comment).setVisibility(View.GONE);
                bottom_view.findViewById(R.id.btn_im).setVisibility(View.GONE);
                JSONArray jsonArray=tabData.get(position);
                switch (position){
                    case 1:
                        bottom_view.findViewById(R.id.btn_comment).setVisibility(View.VISIBLE);
                        // Loads only when the tab has no rows, so switching back keeps earlier
                        // rows, while an empty reply is fetched again each time the tab is chosen.
                        if (jsonArray==null || jsonArray.length()==0){
                            loadMemoList(position);
                        }
                        break;
                    case 2:
                        if (jsonArray==null || jsonArray.length()==0){
                            loadParentList(position);
                            bottom_view.findViewById(R.id.btn_im).setVisibility(View.GONE);
                        }else{
                            bottom_view.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                        }

                        break;
                }
            }
        });
        int currentItem=getIntent().getIntExtra("tabIndex",0);
        tabBar.selectPosition(currentItem);
    }

    /**
     * Sets up the title bar, the optional student header and one list per tab name. The title
     * starts as "attendance record" and switches to "student profile" only if the "studentObj"
     * extra parses; a missing or malformed extra is caught and the header stays hidden.
     */
    private void  initViews() {
        findViewById(R.id.navbar_top).setBackgroundColor(getResources().getColor(R.color.attandence_theme));
        ((TextView)findViewById(R.id.navbar_top_title)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.attendance_record));
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        //student info
        JSONObject studentObj=null;
        try {
            studentObj = new JSONObject(getIntent().getStringExtra("studentObj"));
        }catch (Exception e){
            e.printStackTrace();
        }

        if(studentObj!=null){
            ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.student_profile));
            findViewById(R.id.layout_student).setVisibility(View.VISIBLE);
            ImageLoaderHelper.displayByType(studentObj.optString("head_img"), (ImageView) findViewById(R.id.image_avator), 3);
            ((TextView)findViewById(R.id.text_name)).setText(studentObj.optString("name"));
            // Prefers "stu_classno" for the class text and falls back to "classno" when that key
            // is absent.
            if (studentObj.has("stu_classno")){
                ((TextView)findViewById(R.id.text_class)).setText(studentObj.optString("stu_classno"));
            }else {
                ((TextView)findViewById(R.id.text_class)).setText(studentObj.optString("classno"));
            }
        }
        String[] tabNames=getResources().getStringArray(R.array.attendance_student_tab_names2);

        // The three lists are re-created and contentView is emptied so that tab indices start at 0
        // in every list.
        adapters=new ArrayList<>();
        tabData=new ArrayList<>();
        listViews=new ArrayList<>();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentView);
        layout.removeAllViews();

        for (int a=0;a<tabNames.length;a++){
            FullListView listView=createTabListView(a);
            layout.addView(listView);
            listViews.add(listView);
            // A null placeholder per tab keeps tabData index-aligned with listViews and marks the
            // tab as not loaded yet.
            tabData.add(null);
        }
        setupTabs(tabNames);
    }

    /**
     * Loads the page for a tab into the given web view. Case 0 rebuilds the attendance URL from
     * the current token and locale; case 1 builds a profile account URL with the same parameters.
     * Within this class only onRefresh for tab 0 calls this method.
     */
    private void loadWebUrl(int position,WebView webView){
        String url = "";
        String userId;
        switch (position){
            case 0:
                userId=getIntent().getStringExtra("userid");
                url = AppConfig.attendanceStudentDetailUrl+"?"+"token="+UserSession.getInstance(this).getToken()+"&"+"stu_user_id="+userId+"&"+"Accept-Language="+UserSession.getInstance(this).getLocaleTag();
                break;
            case 1:
                url= AppConfig.profileAccountUrl +"?"+"stu_user_id="+getIntent().getStringExtra("userid")+"&token="+UserSession.getInstance(this).getToken()+"&Accept-Language="+UserSession.getInstance(activityContext).getLocaleTag();
                break;
        }
        webView.loadUrl(url);
    }

    private void loadMemoList(int position){
        // Puts the list into its refreshing state before the request; onTaskSuccess calls
        // resetState when the reply arrives.
        listViews.get(position).startRefresh();
        HashMap<String, Object> map = new HashMap<>();
        // The tab index goes out as the task tag, so onTaskSuccess can store the memos in the tab
        // that asked for them.
        map.put("tag_", position);
        map.put("taskType", ApiTask.TaskType.TaskType_AtteMemoList);
        map.put("params_user_id", getIntent().getStringExtra("userid"));
        UserSession.getInstance(activityContext).executeTask(map, this);
    }

    private void loadParentList(int position){
        listViews.get(position).startRefresh();
        // The request map for the parent list comes from UserSession.userParentsParams; only the
        // tag is added here.
        HashMap<String, Object> map = UserSession.userParentsParams(getIntent().getStringExtra("userid"));
        map.put("tag_", position);
        UserSession.getInstance(activityContext).executeTask(map, this);
    }

    /**
     * Receives calls from the attendance page and resizes the web view it was created with.
     */
    class JsBridge {
        WebView webView;

        public JsBridge(WebView view) {
            this.webView = view;
        }

        /**
         * 此处是JS回调Android的函数。
         * 注意：这里是运行在webview线程的，不能够直接更新UI。
         * @param isNoRecord
         */
        @JavascriptInterface
        public void runJs(String isNoRecord) {
            System.out.println("=====isNoRecord>" + isNoRecord);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A value of "2", in any case, sets the height to the screen height minus
                    // 100dp; any other value, including null, makes the web view match its parent
                    // in both directions.
                    if ("2".equalsIgnoreCase(isNoRecord)) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        layoutParams.height = getWindowManager().getDefaultDisplay().getHeight() - DensityUtils.dipToPx(activityContext, 100);
                        webView.setLayoutParams(layoutParams);
                    } else {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }

                }
            });

        }

    }

    /**
     * Memo rows for one tab: teacher avatar, name, date, comment text and up to two rows of image
     * thumbnails. Teachers also get a per-row menu that deletes the memo.
     */
    class MemoListAdapter extends BaseListAdapter{
        /**
         * Number of thumbnails in the first image row; createImageView also uses it to find the
         * first image of each row.
         */
        int numColumns = 3;
        Context context;
        int position;
        public MemoListAdapter(Context context,int position) {
            this.context = context;
            this.position=position;
        }


        @Override
        public int getCount() {
            // Returns 0 until the tab's data has been loaded, or when the tab index is past the
            // end of tabData.
            if (tabData==null || position>=tabData.size() || tabData.get(position)==null){
                return 0;
            }
            return tabData.get(position).length();
        }

        /**
         * Every image except those at index 0, 3, 6 and so on gets a 10dp left margin, so the
         * first image of each row sits flush; in the second row j starts at 3, so only images 4
         * and 5 get the margin.
         */
        private ImageView createImageView(int index, int width, int height) {
            int offset_size = DensityUtils.dipToPx(context, 10.0F);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
            ImageView imageView = new ImageView(context);
            if (index % numColumns != 0) {
                param.leftMargin = offset_size;
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(param);
            return imageView;
        }

        /**
         * Rounded 4dp background with a 1dp border; all eight radii, an x and y value for each
         * corner, are equal, and the shape is attached only to the enabled state.
         */
        private StateListDrawable createSelectorBackground(Context context, int color, int borderColor) {
            int borderRadius = DensityUtils.dipToPx(context, 4.0F);
            StateListDrawable drawable = new StateListDrawable();
            float[] radii = new float[]{(float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius,
                    (float) borderRadius};
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadii(radii);
            shape.setStroke(DensityUtils.dipToPx(context, 1.0F), borderColor);
            drawable.addState(new int[]{android.R.attr.state_enabled}, shape);
            return drawable;

        }

        private TextView createDeleteButton(){
            TextView view=new TextView(context);
            view.setTextSize(16f);
            view.setText(getString(R.string.delete));
            view.setBackgroundDrawable(createSelectorBackground(context,Color.WHITE,Color.parseColor("#cccccc")));
            view.setTextColor(Color.parseColor("#363636"));
            view.setPadding(DensityUtils.dipToPx(context, 20.0F),DensityUtils.dipToPx(context, 10.0F),DensityUtils.dipToPx(context, 20.0F),0);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView==null){
                convertView = View.inflate(context, R.layout.listcell_teacher_memo,null);
                holder=new ViewHolder();
                holder.avatar=(ImageView)convertView.findViewById(R.id.image_avator);
                holder.selectView=convertView.findViewById(R.id.btn_select);
                holder.selectView.setVisibility(View.INVISIBLE);
                holder.nameView=(TextView)convertView.findViewById(R.id.text_name);
                holder.dateView=(TextView)convertView.findViewById(R.id.text_date);
                holder.contentView=(TextView)convertView.findViewById(R.id.text_content);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            JSONArray jsonArray=tabData.get(this.position);
            final JSONObject memo=jsonArray.optJSONObject(position);

            if (memo!=null){
                ImageLoaderHelper.displayByType(memo.optString("tea_head_img"), holder.avatar, 3);
                holder.nameView.setText(memo.optString("tea_name"));
                // The date is cleared first so that a short or missing "create_time" leaves the
                // field blank rather than showing a recycled row's date. substring(0, 10) keeps
                // the first ten characters, and a shorter string throws, which is ignored here.
                holder.dateView.setText("");
                try {
                    holder.dateView.setText(memo.optString("create_time").substring(0,10));
                }catch (Exception e){
                }
                holder.contentView.setText(memo.optString("comment"));
            }
            // For user type 1 the row's menu button is shown and wired; otherwise it keeps the
            // INVISIBLE state set when the row was inflated.
            if (UserSession.getInstance(context).getUserType()==1){
                //teacher
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View popView=createDeleteButton();
                        // Focusable popup holding only the delete button, shown under the tapped
                        // menu button.
                        final PopupWindow window=new PopupWindow(popView, DensityUtils.dipToPx(context, 90.0F),DensityUtils.dipToPx(context, 40.0F),true);
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                                showLoadingDialog(DIALOG_LOADING);
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("params_id", memo.optString("id"));
                                // The memo id, a String, is the tag, so onTaskSuccess knows which
                                // memo to drop from the list.
                                params.put("tag_", memo.optString("id"));
                                params.put("taskType", ApiTask.TaskType.TaskType_AtteDelMemo);
                                UserSession.getInstance(context).executeTask(params, StudentProfileActivity.this);
                            }
                        });
                        window.showAsDropDown(v);
                    }
                });
            }
            convertView.findViewById(R.id.bg_view).setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.WHITE,3));
            // "imgs" is a comma-separated list of image URLs, so "a,b" gives two images; a missing
            // key gives "", which splits to [""] and shows no images.
            bindImages(convertView,memo!=null ? memo.optString("imgs").split(",") : null);
            return convertView;
        }

        class ViewHolder{
            ImageView avatar;
            View selectView;
            TextView nameView,dateView,contentView;
        }


        /**
         * Clears and hides both image rows on each bind, because recycled rows still hold the
         * previous memo's images.
         */
        private void bindImages(View layout,final String[]imgs){
            LinearLayout image_list_view1 = (LinearLayout) layout.findViewById(R.id.image_list_view1);
            LinearLayout image_list_view2 = (LinearLayout) layout.findViewById(R.id.image_list_view2);
            image_list_view1.removeAllViews();
            image_list_view2.removeAllViews();
            image_list_view1.setVisibility(View.GONE);
            image_list_view2.setVisibility(View.GONE);
            if (imgs==null || imgs.length==0 || imgs[0].equalsIgnoreCase("")){

            }else{
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                int divide_line_offset = DensityUtils.dipToPx(context, 10.0F);
                // Thumbnail size comes from the screen width: a 750 px wide screen gives 750 * 180
                // / 750 = 180 px, minus the 10dp offset in pixels; integer division drops any
                // fraction.
                int imageWidth = (width * 180) / 750 - divide_line_offset;

                // Up to numColumns images go in the first row; with five images, indices 0 to 2
                // fill row one and 3 to 4 go to row two.
                for (int i = 0; i < (imgs.length <= this.numColumns ? imgs.length : this.numColumns); i++) {
                    image_list_view1.setVisibility(View.VISIBLE);
                    ImageView imageView = createImageView(i, imageWidth, imageWidth);
                    ImageLoaderHelper.displayDefault(imgs[i], imageView);
                    image_list_view1.addView(imageView);
                    final int position=i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the viewer at the tapped image's index over the whole URL
                            // array, so the user can page through all of the memo's images.
                            PhotoViewPopup popup = new PhotoViewPopup(context, position);
                            popup.setUrls(imgs);
                            popup.show(v);
                        }
                    });
                }

                // Every image past the first row goes into the second row; the row itself has no
                // count limit.
                if (imgs.length > this.numColumns) {
                    image_list_view2.setVisibility(View.VISIBLE);
                    for (int j = this.numColumns; j < imgs.length; j++) {
                        ImageView imageView = createImageView(j, imageWidth, imageWidth);
                        ImageLoaderHelper.displayDefault(imgs[j], imageView);
                        image_list_view2.addView(imageView);
                        final int position=j;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PhotoViewPopup popup = new PhotoViewPopup(context, position);
                                popup.setUrls(imgs);
                                popup.show(v);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Parent rows for one tab, with avatar, name, phone and an identity label.
     */
    class ParentListAdapter extends BaseListAdapter{
        Context context;
        int position;
        public ParentListAdapter(Context context,int position) {
            this.context = context;
            this.position=position;
        }

        /**
         * Maps the parent type code to a label: 1, 2 and 3 have their own strings, and any other
         * value, including the 0 that optInt gives for a missing key, maps to "other".
         */
        public String identityLabel(int t){
            if (t == 1){
                return getString(R.string.identify_father);
            }else if (t == 2){
                return getString(R.string.identify_mother);
            }else if (t == 3){
                return getString(R.string.identify_guardian);
            }
            return getString(R.string.identify_other);
        }

        @Override
        public int getCount() {
            if (tabData==null || position>=tabData.size() || tabData.get(position)==null){
                return 0;
            }
            return tabData.get(position).length();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(context, R.layout.listcell_parent,null);
            }

            JSONArray jsonArray=tabData.get(this.position);
            JSONObject parentObj=jsonArray.optJSONObject(position);

            if (parentObj!=null){
                ImageView avator = (ImageView) convertView.findViewById(R.id.user_header);
                ImageLoaderHelper.displayByType(parentObj.optString("head_img"), avator, 3);
                ((TextView) convertView.findViewById(R.id.text_name)).setText(parentObj.optString("name"));
                ((TextView) convertView.findViewById(R.id.text_phone)).setText(parentObj.optString("phone"));
                TextView identify = (TextView) convertView.findViewById(R.id.text_identity);
                // A main parent, "ismaster" equal to "1", gets the main-parent icon and the
                // main-parent suffix appended to the label.
                if (parentObj.optString("ismaster").equalsIgnoreCase("1")) {
                    convertView.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                    identify.setText(identityLabel(parentObj.optInt("type_name")) + getString(R.string.atte_main_parent));
                } else {
                    convertView.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                    identify.setText(identityLabel(parentObj.optInt("type_name")));
                }
            }
            return convertView;
        }
    }

    /**
     * Sends a memo in two phases. If encoded thumbnails are waiting, it starts the upload chain
     * and returns; after the last upload onTaskSuccess clears the thumbnails and calls this again,
     * and this second pass saves the memo with the uploaded names.
     */
    private void  submitComment(int position){
        if (ImageUtils.encodedThumbs.size()>0){
            showLoadingDialog(DIALOG_LOADING_FINISH);
            startUpload();
            return;
        }
        String comment=((EditText)findViewById(R.id.comment_editText)).getText().toString().trim();
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object>params=new HashMap<>();
        params.put("params_user_id",getIntent().getStringExtra("userid"));
        params.put("params_comment",comment);
        params.put("tag_",position);
        if (uploadedFileNames!=null && uploadedFileNames.size()>0){
            String imgs="";
            for (String file:uploadedFileNames){
                // Names are joined with a trailing comma: ["a.jpg", "b.jpg"] gives "a.jpg,b.jpg,".
                imgs=imgs+file+",";
            }
            params.put("params_imgs",imgs);
            // Cleared after use so the next memo does not reuse these files.
            uploadedFileNames.clear();
        }
        params.put("taskType",ApiTask.TaskType.TaskType_AtteSaveMemo);
        UserSession.getInstance(this).executeTask(params,this);
    }

    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object result, Object tag) {
        super.onTaskSuccess(taskType, result, tag);
        removeDialog(DIALOG_LOADING);
        int position=0;
        if (tag instanceof Integer){
            position=(int)tag;
        }
        // On any error both loading dialogs are closed, the message is shown and the list's
        // refresh state is reset; the reset is wrapped because the position may not match a list.
        if (result instanceof Error) {
            removeDialog(DIALOG_LOADING_FINISH);
            showMsgDialog(((Error)result).getMessage(), null, null);
            try {
                listViews.get(position).resetState();
            }catch (Exception e){

            }
            return;
        }

        JSONObject resultObject = null;
        if (result instanceof JSONObject) {
            resultObject = (JSONObject) result;
        }

        switch (taskType){
            case TaskType_AtteMemoList:
                if (resultObject!=null){
                    // The reply's memos replace the tab's rows, then the empty view is updated for
                    // that array.
                    tabData.set(position,resultObject.optJSONArray("memos"));
                    adapters.get(position).notifyDataSetChanged();
                    listViews.get(position).resetState();
                    updateNoneView(position,resultObject.optJSONArray("memos"),taskType);
                }
                break;
            case TaskType_AtteLeaveList:
                if (resultObject!=null){
                    // Leave replies are stored the same way, under the "leaves" key.
                    tabData.set(position,resultObject.optJSONArray("leaves"));
                    adapters.get(position).notifyDataSetChanged();
                    listViews.get(position).resetState();
                    updateNoneView(position,resultObject.optJSONArray("leaves"),taskType);
                }
                break;
            case TaskType_UserParents:
                if (resultObject!=null){
                    JSONArray arr = resultObject.optJSONArray("parents");
                    tabData.set(position,arr);
                    adapters.get(position).notifyDataSetChanged();
                    listViews.get(position).resetState();
                    View bottom_view=findViewById(R.id.bottom_view);
                    // The message button depends on the reply, so it appears only when the student
                    // has at least one parent.
                    if(arr!=null && arr.length()>0){
                        bottom_view.findViewById(R.id.btn_im).setVisibility(View.VISIBLE);
                    } else{
                        bottom_view.findViewById(R.id.btn_im).setVisibility(View.GONE);
                    }
                    updateNoneView(position,resultObject.optJSONArray("parents"),taskType);
                }
                break;
            case TaskType_AtteSaveMemo:
                // After a save the keyboard is hidden and the input cleared before the new memo is
                // added.
                AndroidUtils.hideSoftInput(this);
                ((EditText)findViewById(R.id.comment_editText)).setText("");
                JSONArray memos;
                if (resultObject!=null){
                    memos=tabData.get(position);
                    if (memos==null){
                        memos=new JSONArray();
                    }
                    // The saved memo from the reply is appended to the local rows rather than
                    // reloading the list, and the list scrolls to its last row so the new memo is
                    // visible.
                    memos.put(resultObject.optJSONObject("memo"));
                    tabData.set(position,memos);
                    int pos=listViews.get(position).getPrototype().getCount()-1;
                    listViews.get(position).getPrototype().smoothScrollToPosition(pos);
                }
                adapters.get(position).notifyDataSetChanged();
                findViewById(R.id.horizontalListView).setVisibility(View.GONE);
                Toast.makeText(this,getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                // Clears the picked photos and the static picker state so the next memo starts
                // empty.
                resetPhotoAlbum();
                break;
            case TaskType_Uploadfile:
                // Each successful upload adds its server name; when uploadIndex passes the last
                // thumbnail the chain ends. With two thumbnails: the first reply moves the index
                // to 1 and uploads thumbnail 1, the second moves it to 2, which is past index 1,
                // so the thumbnails are cleared and submitComment saves the memo.
                if (result instanceof JSONObject) {
                    if (uploadedFileNames==null){
                        uploadedFileNames=new ArrayList<>();
                    }
                    uploadedFileNames.add(((JSONObject) result).optString("name"));
                }
                uploadIndex=uploadIndex+1;
                if (uploadIndex>ImageUtils.encodedThumbs.size()-1){
                    ImageUtils.encodedThumbs.clear();
                    removeDialog(DIALOG_LOADING_FINISH);
                    submitComment(tabBar.getCurrentPosition());
                }else{
                    uploadFile(ImageUtils.encodedThumbs.get(uploadIndex));
                }
                break;
            case TaskType_AtteDelMemo:
                // The tag here is a memo id, not a position, so the current tab is used as the
                // list to edit.
                position=tabBar.getCurrentPosition();
                JSONArray delMemos=tabData.get(position);
                JSONArray newMemos=new JSONArray();
                if (delMemos!=null && delMemos.length()>0){
                    // Rebuilds the rows without any memo whose id equals the tag, compared without
                    // case; null entries are dropped as well.
                    for (int a=0;a<delMemos.length();a++){
                        JSONObject jo=delMemos.optJSONObject(a);
                        if (jo==null){
                            continue;
                        }
                        String id=jo.optString("id");
                        if (id.equalsIgnoreCase(tag.toString())){
                            //deleted object;
                            continue;
                        }
                        newMemos.put(jo);
                    }
                }
                tabData.set(position,newMemos);
                adapters.get(position).notifyDataSetChanged();
                // Passes the memo list type so an empty result shows the memo-specific empty text.
                updateNoneView(position,newMemos, ApiTask.TaskType.TaskType_AtteMemoList);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1001://拍照返回
                        if(resultCode==123)return;
                        ImageUtils.selectedPaths.add(cameraFilePath);
                        startPhotoSync();
                        break;
                    case 1002://从相册返回
                        startPhotoSync();
                        break;
                }
                break;
        }
    }

    /**
     * Click handler dispatched by view id for the leave, add-photo, send and message buttons.
     */
    public void onClick(View view){
        Intent intentInput;
        switch (view.getId()){
            case R.id.btn_leave:
                JSONObject jsonObject = UserSession.getInstance(this).getCurrentUser().optJSONObject("purviews");
                // Leave requests need both the "leave" and "leaveFuntion" flags under "purviews"
                // equal to "1"; otherwise a message explains the feature is unavailable.
                if (jsonObject!=null && jsonObject.optString("leave").equalsIgnoreCase("1") && jsonObject.optString("leaveFuntion").equalsIgnoreCase("1")){
                    intentInput = new Intent(this, LeaveApplyActivity.class);
                    startActivityForResult(intentInput, 10023);
                }else{
                    showSimpleMessage(getString(R.string.function_use_attendance));
                }
                break;
            case R.id.comment_icon_image://添加图片
                showPhotoPicker();
                break;
            case R.id.btn_reply://提交
                String content=((EditText)findViewById(R.id.comment_editText)).getText().toString().trim();
                // A memo needs either text or at least one pending encoded thumbnail; with
                // neither, a toast asks the user to add content.
                if (content.equalsIgnoreCase("") && (ImageUtils.encodedThumbs==null || ImageUtils.encodedThumbs.size()==0)){
                    Toast.makeText(this,getString(R.string.atte_add_pic), Toast.LENGTH_SHORT).show();
                    return;
                }
                submitComment(tabBar.getCurrentPosition());
                break;
            case R.id.btn_im:
                //可以发个人信息
                JSONArray jsonArray=tabData.get(tabBar.getCurrentPosition());
                // Opens a new message to the student's parents only when the current tab has
                // parent rows; the parent count and the school group id go along as extras.
                if (jsonArray!=null && jsonArray.length()>0) {
                    int gid = UserSession.getInstance(this).getInfo().optInt("school_groups_id");
                    Intent intent = new Intent(this, AddNewMessageActivity.class);
                    intent.putExtra("fromProfile", true);
                    intent.putExtra("userIds",getIntent().getStringExtra("userid"));
                    intent.putExtra("groups_id", gid);
                    intent.putExtra("parentNum", jsonArray.length());
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_attendance_record);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Clears the static photo-picker state on exit so the next screen using ImageUtils starts
        // with nothing selected.
        resetPhotoAlbum();
        super.onDestroy();
    }

    /**
     * Shows or hides a list's empty view from the rows just loaded. Non-empty data hides it; empty
     * or null data shows it with text chosen by task type and user type, and the image is always
     * hidden.
     */
    public void updateNoneView(int position,JSONArray dataOfView,ApiTask.TaskType tt) {
        FullListView view = listViews.get(position);
        if(dataOfView != null && dataOfView.length() > 0){
            view.setNoneViewVisibility(View.GONE);
            return;
        }

        ViewGroup wrapper = (ViewGroup) view.getNoneView();
        view.setNoneViewVisibility(View.VISIBLE);
        if (wrapper != null) {
            int type=UserSession.getInstance(this).getUserType();
            String tips="";
            wrapper.findViewById(R.id.image_none).setVisibility(View.GONE);
            switch (tt){
                // Empty memo lists get the teacher text for user type 1 and the student text for
                // any other type.
                case TaskType_AtteMemoList:
                    if (type==1){
                        //teacher
                        tips=getString(R.string.att_no_record_remark_teacher);
                    }else{
                        //parent student
                        tips=getString(R.string.att_no_record_remark_stu);
                    }
                    break;
                case TaskType_AtteLeaveList:
                    // Only user type 3 gets leave-specific text; other types fall through to the
                    // generic no-record text below.
                    if (type==3){
                        //student
                        tips=getString(R.string.att_no_record_remark_leave);
                    }
                    break;
                case TaskType_UserParents:
                    tips=getString(R.string.att_no_record_parents_teacher);
                    break;
            }
            // Any case that left the text empty falls back to the generic no-record string.
            if (tips.equalsIgnoreCase("")){
                tips = getString(R.string.att_no_record);
            }
            ((TextView) wrapper.findViewById(R.id.text_none)).setText(tips);
        }
    }

    /**
     * Resets all shared picker state: photoItems, selected paths, bitmaps, encoded thumbnails, the
     * decode cursor and the cache in FileUtils. lastRotation goes back to 0 so the next
     * startPhotoSync starts at the first path, and maxSelection goes back to 9.
     */
    private void resetPhotoAlbum(){
        photoItems=null;
        //清楚选中照片的路径
        if (ImageUtils.selectedPaths.size()!=0){
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<String>();
        }
        //清除选中照片的缩率图
        if (ImageUtils.bitmaps.size()!=0){
            for (int i=0;i<ImageUtils.bitmaps.size();i++){
                // Each bitmap is recycled before the list is dropped; photoItems is nulled earlier
                // in this method so the grid no longer refers to them.
                ImageUtils.bitmaps.get(i).recycle();
            }
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
            System.gc();
        }
        if (ImageUtils.encodedThumbs.size()!=0){
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<String>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection=9;
        FileUtils.clearCache();
    }

    /**
     * Rebuilds the photo strip under the input: one cell per picked photo, each with a remove icon
     * and a tap-to-preview viewer, plus an "add" cell at the end while fewer than maxSelection
     * photos are picked.
     */
    private void refreshPhotoGrid(){
        if (photoContainer==null)photoContainer=(LinearLayout)findViewById(R.id.horizontalListView);
        if (photoItems==null){
            photoItems=new ArrayList<>();
        }
        photoContainer.removeAllViews();
        // Four cells fit across the screen width minus 50dp; each cell is square.
        int width = (getWindowManager().getDefaultDisplay().getWidth()- DensityUtils.dipToPx(this, 50.0F))/4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,width);
        params.topMargin = DensityUtils.dipToPx(this, 8.0F);
        params.bottomMargin= DensityUtils.dipToPx(this, 8.0F);
        params.rightMargin= DensityUtils.dipToPx(this, 5);

        // The strip's visibility follows ImageUtils.encodedThumbs, not photoItems.
        if (ImageUtils.encodedThumbs.size()>0){
            photoContainer.setVisibility(View.VISIBLE);
        }else{
            photoContainer.setVisibility(View.GONE);
        }
        System.out.println("size===restore>"+ImageUtils.encodedThumbs+"__"+photoItems.size());
        boolean canAdd=true;
        int count;
        // With maxSelection 6 and two photos the count is 3: cells 0 and 1 are photos and cell 2
        // is the add cell. With six photos the count stays 6 and no add cell is drawn.
        if (photoItems.size()>=ImageUtils.maxSelection){
            count=photoItems.size();
            canAdd=false;
        }else{
            count=photoItems.size()+1;
        }
        for(int i=0;i<count;i++){
            View view;
            if(!canAdd || i!=count-1){
                view= LayoutInflater.from(this).inflate(R.layout.photoalbum_cell,null);
                // A list entry shows its bitmap at index 0; a String entry is loaded as an image
                // URL.
                if (photoItems.get(i) instanceof ArrayList){
                    ((ImageView)view.findViewById(R.id.imageView)).setImageBitmap((Bitmap)(((ArrayList)photoItems.get(i)).get(0)));
                }else if (photoItems.get(i) instanceof String){
                    ImageLoaderHelper.displayByType((String)photoItems.get(i), (ImageView) view.findViewById(R.id.imageView), 0);
                }
                final int position=i;
                view.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePhoto(position);
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoViewPopup popup=new PhotoViewPopup(activityContext,position);
                        popup.setImageList(photoItems);
                        popup.show(v);
                    }
                });
            }else{
                view = LayoutInflater.from(this).inflate(R.layout.addnew_picadd_view, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhotoPicker();
                    }
                });
            }
            photoContainer.addView(view, params);
            photoContainer.postInvalidate();
        }
        removeDialog(DIALOG_LOADING_FINISH);
    }

    /**
     * Removes one picked photo from photoItems, drops its bitmap and path from the ImageUtils
     * lists by value, and removes the encoded thumbnail at the same index, so that list is
     * expected to follow photoItems' order. A failed thumbnail removal is ignored.
     */
    private void removePhoto(int position){
        if (photoItems==null){
            photoItems=new ArrayList<>();
        }
        Object obj= photoItems.get(position);
        if (obj instanceof ArrayList){
            ImageUtils.bitmaps.remove(((ArrayList<Object>)obj).get(0));
            ImageUtils.selectedPaths.remove(((ArrayList<Object>)obj).get(1));
        }
        photoItems.remove(obj);
        try {
            if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0) {
                ImageUtils.encodedThumbs.remove(position);
            }
        }catch (Exception e){}
        // The decode cursor is set to the number of remaining paths, so a later startPhotoSync
        // only decodes paths added after this point.
        ImageUtils.lastRotation = ImageUtils.selectedPaths.size();
        refreshPhotoGrid();
    }

    /**
     * The first call clears any earlier picker state and builds the dialog; later calls reuse the
     * same dialog and keep the current selection.
     */
    private void showPhotoPicker(){
        if (pictureDialog==null){
            resetPhotoAlbum();
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int whichItem) {
                    // Choosing any item lowers the selection limit to 6, which refreshPhotoGrid
                    // then uses for the add cell.
                    ImageUtils.maxSelection = 6;
                    switch (whichItem) {
                        case R.id.dialog_item1:
                            // The camera writes to a new file whose path is kept in cameraFilePath
                            // for onActivityResult under request code 1001.
                            final File file = FileHelper.createCameraImageFile(activityContext);
                            cameraFilePath = file.getAbsolutePath();
                            Intent intent = new Intent(activityContext, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", cameraFilePath);
                            startActivityForResult(intent, 1001);
                            break;

                        case R.id.dialog_item2:
                            Intent n = new Intent(activityContext, PhotoAlbumActivity.class);
                            startActivityForResult(n, 1002);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * Uploads one encoded thumbnail as a POST. The tag is the upload task type, which
     * onTaskSuccess treats as position 0, and the server file name is the current time in
     * milliseconds followed by ".jpg".
     */
    private void uploadFile(String fileName){
        HashMap<String,Object>params=new HashMap<>();
        params.put("taskType",ApiTask.TaskType.TaskType_Uploadfile);
        params.put("isPost",true);
        params.put("params_file",fileName);
        params.put("tag_",ApiTask.TaskType.TaskType_Uploadfile);
        params.put("params_fileName",new Date().getTime()+".jpg");
        UserSession.getInstance(this).executeTask(params,this);
    }

    /**
     * Starts the upload chain from the first thumbnail; callers must first check that
     * encodedThumbs is not empty.
     */
    private void startUpload(){
        if (uploadedFileNames==null){
            uploadedFileNames=new ArrayList<>();
        }
        uploadedFileNames.clear();
        uploadIndex=0;
        uploadFile(ImageUtils.encodedThumbs.get(0));
    }


    /**
     * Decodes newly selected photos off the main thread. The Handler is created on the calling
     * thread, the main thread when reached from onActivityResult, and receives: 2 to show the
     * loading dialog, 1 to redraw the grid when done, and 3 to close the dialog after a failed
     * path.
     */
    public void startPhotoSync() {
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        showLoadingDialog(DIALOG_LOADING_FINISH);
                        break;
                    case 1:
                        refreshPhotoGrid();
                        System.out.println("size===restores=" + ImageUtils.encodedThumbs.size());
                        break;
                    case 3:
                        removeDialog(DIALOG_LOADING_FINISH);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message m = new Message();
                m.what = 2;
                handler.sendMessage(m);
                // The loop ends only when the cursor reaches the number of selected paths; both
                // success and failure advance it, so every path is tried once.
                while (true) {
                    System.out.println("size====max="+ImageUtils.lastRotation+",,"+ImageUtils.selectedPaths);

                    if (ImageUtils.lastRotation >= ImageUtils.selectedPaths.size()) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                        break;
                    }
                    try {
                        String path = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
                        // The second argument is true only for the photo just taken with the
                        // camera, since that path equals cameraFilePath.
                        Bitmap bm = ImageUtils.decodeScaled(path, path.equalsIgnoreCase(cameraFilePath));
                        System.out.println("size=22===" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                        if (photoItems==null){
                            photoItems=new ArrayList<>();
                        }
                        // Each picked photo is stored as a two-element list of [bitmap, path].
                        // refreshPhotoGrid and removePhoto read index 0 as the bitmap and index 1
                        // as the path.
                        // The saved name is the file name without folder or extension, e.g.
                        // "/dir/IMG_1.jpg" gives "IMG_1". A path with no '.' makes substring
                        // throw, which lands in the catch below.
                        FileUtils.saveBitmap(bm, "" + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                        ArrayList<Object> arrayList = new ArrayList<>();
                        arrayList.add(bm);
                        arrayList.add(path);
                        photoItems.add(arrayList);
                        ImageUtils.bitmaps.add(bm);
                        // The cursor advances after the bitmap is stored. If an exception is
                        // thrown, the catch below moves the cursor past the failing path and
                        // the loop goes on with the later paths.
                        ImageUtils.lastRotation++;
                        System.out.println("size=222===__" + ImageUtils.lastRotation + "___" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);

                    } catch (Exception e) {
                        System.out.println("size====e==" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
                        System.out.println("size====e>" + e.getMessage());
                        e.printStackTrace();
                        ImageUtils.lastRotation++;
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                    }
                }
            }
        });
        thread.start();
    }
}

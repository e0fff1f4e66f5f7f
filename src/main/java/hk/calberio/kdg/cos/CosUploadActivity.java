/*
 * Lets a user pick documents or gallery images and uploads them one at a time to a Tencent COS
 * bucket using temporary credentials, then hands the upload records back to the calling screen.
 * onCreate requests a temporary token. onTaskResult applies that token to build the COS service
 * and transfer manager, then opens either the system file chooser or the PictureSelector gallery,
 * as chosen by an intent extra. Both selection paths fill selectedFiles with one JSON entry per
 * file, show the entries in the list and start uploadNextFile. Each upload's UI-thread callbacks
 * move currentIndex forward to the next entry. When the last entry is handled, onAllUploadsDone
 * either closes the screen or leaves the error messages on view, and confirmAndFinish puts the
 * collected uploadResults into the result intent.
 */
package hk.calberio.kdg.cos;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLTask;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.tuicore.util.FileUtil;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.util.GlideImageEngine;
import hk.calberio.kdg.belvaria.util.LubanCompressEngine;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.FileHelper;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for activityContext, the loading and message dialogs and the onTaskResult
 * callback. The list, the index and the result array are only changed on the UI thread, because
 * every upload callback posts its work there with runOnUiThread.
 */
public class CosUploadActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    private static final int REQUEST_CODE_FILE = 100;
    /**
     * Holds one JSONObject per chosen file with name, path and size. A desc is added when the file
     * is rejected or its upload fails, and progress holds an int percent once bytes are sent. A
     * non-empty desc makes uploadNextFile skip the entry, makes onAllUploadsDone count it as an
     * error, and makes the row show the text instead of the progress bar.
     */
    private JSONArray selectedFiles;
    private String secretId;
    private String secretKey;
    private String sessionToken;
    private String bucket;
    private String region;
    private String remotePathPrefix;
    /**
     * Set just before each upload begins and read again in the success callback to rebuild the
     * same remote path; this works because only one upload runs at a time.
     */
    private long uploadTimestamp;
    private long expiredTime;
    /**
     * Byte limit taken from the token response. Files from the file chooser that are larger get a
     * desc and are never uploaded. optLong yields 0 when the key is absent, so in that case every
     * non-empty chosen file is over the limit.
     */
    private long maxFileSize;
    private String maxFileSizeText;
    /**
     * Index into selectedFiles of the file being uploaded now; the progress, success and fail
     * callbacks all write to the entry at this index.
     */
    private int currentIndex;

    /**
     * Records of finished uploads (path, name, size, url), returned to the caller as a JSON string
     * under the extra named data.
     */
    private JSONArray uploadResults;

    //是否正在上传数据
    private boolean uploading;

    /**
     * Number of files the caller allows: it caps the gallery selection, and the file chooser path
     * aborts when more URIs than this come back.
     */
    private int canNum;

    private int maxNum;

    private int selectorType;//0-文件，1-相册

    private void  initView(){
        findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndFinish();
            }
        });
        // Hidden until a selection arrives, then made visible by both selection paths. The empty
        // click listeners here and on content_layout make those views clickable, so taps on them
        // are absorbed instead of reaching views beneath.
        findViewById(R.id.match_layout).setVisibility(View.GONE);
        findViewById(R.id.match_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.content_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE, ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.ALL)));
        findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.confirm_btn).setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE, ShapeDrawables.buildCornerRadii(activityContext, 5, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
        // Also ends the screen through confirmAndFinish; onAllUploadsDone makes this button
        // visible when any file ends with a desc.
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndFinish();
            }
        });

        listView = (ListView)findViewById(R.id.listView);
        // Each row is bound from the JSONObject at its position in the array passed to setData, so
        // changing that JSON and calling notifyDataSetChanged is how progress and errors reach the
        // screen.
        listView.setAdapter(adapter=new BaseAdapter(CosUploadActivity.this){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when the list has no view to reuse; reused views keep their
                // old visibility, which the desc branch below resets both ways.
                if(convertView == null){
                    convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_cos_file, null);
                }
                JSONObject jsonObject= dataArray.optJSONObject(position);
                ImageView image_iv = (ImageView) convertView.findViewById(R.id.image_iv);
                TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                TextView progress_tv = (TextView) convertView.findViewById(R.id.progress_tv);
                TextView size_tv = (TextView) convertView.findViewById(R.id.size_tv);
                TextView desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);

                name_tv.setText(jsonObject.optString("name"));
                size_tv.setText(FileUtil.formatFileSize(jsonObject.optLong("size")));
                // Before the first progress callback there is no progress key, so optInt gives 0
                // and optString gives an empty string, which leaves the percent text blank; a
                // stored 25 shows as 25%.
                progress_bar.setProgress(jsonObject.optInt("progress"));
                if(TextUtils.isEmpty(jsonObject.optString("progress"))){
                    progress_tv.setText("");
                }else{
                    progress_tv.setText(jsonObject.optString("progress")+"%");
                }
                // A desc (rejection or failure text) replaces the progress bar and percent for
                // that row; rows without one show progress again.
                if(!TextUtils.isEmpty(jsonObject.optString("desc"))){
                    desc_tv.setVisibility(View.VISIBLE);
                    desc_tv.setText(jsonObject.optString("desc"));
                    progress_bar.setVisibility(View.GONE);
                    progress_tv.setVisibility(View.GONE);
                }else{
                    desc_tv.setVisibility(View.GONE);
                    progress_bar.setVisibility(View.VISIBLE);
                    progress_tv.setVisibility(View.VISIBLE);
                }


                return convertView;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cos_upload);

        // canNum and maxNum default to 0 when the extras are absent; with canNum 0 any file
        // chooser result exceeds the limit, and the gallery runs in single mode.
        canNum = getIntent().getIntExtra("canNum", 0);
        maxNum = getIntent().getIntExtra("maxNum", 0);
        selectorType = getIntent().getIntExtra(SELECTOR_TYPE_EXTRA, TYPE_FILE);

        initView();

        // No picker opens here; the picker opens in onTaskResult after the token has been applied,
        // so credentials exist before any file is picked.
        requestTmpToken();
    }

    /**
     * Passes this activity as the listener, so the response is handled in onTaskResult, whose
     * TaskType_Cos_Tmp_Token case opens the picker. The loading dialog shown here is removed at
     * the start of onTaskResult.
     */
    private void requestTmpToken(){
        showLoadingDialog(DIALOG_LOADING);

        HashMap<String, Object> params = UserSession.buildCosTmpTokenParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Intent extra the caller sets to choose the document chooser (TYPE_FILE, the default when the
     * extra is missing) or the image gallery (TYPE_GALLERY).
     */
    public static final String SELECTOR_TYPE_EXTRA = "selector_type";
    public static final int TYPE_FILE = 0;
    public static final int TYPE_GALLERY = 1;

    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/pdf"});

        // 允许选择多个文件
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);


        startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_CODE_FILE);
    }

    /**
     * Builds the gallery's look from four parts (title bar, bottom bar, main list style and window
     * animations) that are attached to one PictureSelectorStyle and passed to setSelectorUIStyle.
     */
    private PictureSelectorStyle createPictureSelectorStyle() {
        PictureSelectorStyle style=new PictureSelectorStyle();

        TitleBarStyle numberTitleBarStyle =new TitleBarStyle();
        numberTitleBarStyle.setTitleBackgroundColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));
        numberTitleBarStyle.setTitleLeftBackResource(R.drawable.ps_ic_black_back);
        numberTitleBarStyle.setTitleTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_black));
        numberTitleBarStyle.setTitleCancelTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        numberTitleBarStyle.setDisplayTitleBarLine(true);


        BottomNavBarStyle numberBottomNavBarStyle =new BottomNavBarStyle();
        numberBottomNavBarStyle.setBottomNarBarBackgroundColor(Color.parseColor("#EEEEEE"));
        numberBottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        numberBottomNavBarStyle.setBottomPreviewNormalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        numberBottomNavBarStyle.setBottomPreviewSelectTextColor(ContextCompat.getColor(activityContext, R.color.gesture_select_color));
        numberBottomNavBarStyle.setCompleteCountTips(false);
        numberBottomNavBarStyle.setBottomEditorTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));
        numberBottomNavBarStyle.setBottomOriginalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_53575e));

        SelectMainStyle mainStyle= new SelectMainStyle();
        mainStyle.setStatusBarColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));
        mainStyle.setDarkStatusBarBlack(true);
        mainStyle.setSelectNormalTextColor(ContextCompat.getColor(activityContext, R.color.ps_color_9b));
        mainStyle.setSelectTextColor(ContextCompat.getColor(activityContext, R.color.gesture_select_color));

        mainStyle.setPreviewSelectBackground(R.drawable.selector_check_blue);
        mainStyle.setSelectBackground(R.drawable.selector_check_blue);
        mainStyle.setSelectText(getString(R.string.ps_done_front_num));
        mainStyle.setMainListBackgroundColor(ContextCompat.getColor(activityContext, R.color.ps_color_white));

        PictureWindowAnimationStyle windowAnimationStyle=new PictureWindowAnimationStyle();
        windowAnimationStyle.setActivityEnterAnimation(R.anim.ps_anim_up_in);
        windowAnimationStyle.setActivityExitAnimation(R.anim.ps_anim_down_out);
        style.setWindowAnimationStyle(windowAnimationStyle);

        style.setTitleBarStyle(numberTitleBarStyle);
        style.setBottomBarStyle(numberBottomNavBarStyle);
        style.setSelectMainStyle(mainStyle);
        return style;
    }

    /**
     * Uses single mode when canNum is 1 or less, and otherwise multiple mode with canNum as the
     * cap. Only images are listed, a camera entry is shown, and the Luban engine may produce
     * compressed copies.
     */
    private void openGallery() {
        int mode= SelectModeConfig.MULTIPLE;
        if(canNum<=1){
            mode=SelectModeConfig.SINGLE;
        }
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectorUIStyle(createPictureSelectorStyle())
                .setImageEngine(GlideImageEngine.createGlideEngine())
                .setCompressEngine(new LubanCompressEngine())
                .setMaxSelectNum(canNum)
                .setSelectedData(null)
                .setLanguage(getLanguageCode())
                .setSelectionMode(mode)
                .isDisplayCamera(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Building the list and starting the uploads is posted to the UI thread,
                        // the same thread where the upload callbacks change the adapter and
                        // currentIndex.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    selectedFiles=new JSONArray();
                                    for(int i=0;i<result.size();i++){
                                        LocalMedia media = result.get(i);
                                        JSONObject jsonObject=new JSONObject();
                                        String path;
                                        String name;
                                        long size;
                                        // Without a compressed copy, the picked content path is
                                        // resolved to a file path and the picker's own size and
                                        // name are used. With a compressed copy, that file's real
                                        // length and name are used, so the size shown matches the
                                        // bytes uploaded.
                                        if(TextUtils.isEmpty(media.getCompressPath())) {
                                            String realPath = FileHelper.getPath(activityContext, Uri.parse(media.getPath()));
                                            path = realPath;
                                            size=media.getSize();
                                            name=media.getFileName();
                                        }else{
                                            path = media.getCompressPath();
                                            File file = new File(path);
                                            size=file.length();
                                            name=file.getName();
                                        }
                                        jsonObject.put("name", name);
                                        jsonObject.put("path", path);
                                        jsonObject.put("size", size);
                                        selectedFiles.put(jsonObject);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                adapter.setData(selectedFiles);
                                CosUploadActivity.this.findViewById(R.id.match_layout).setVisibility(View.VISIBLE);


                                // Starts the sequential upload at the first entry with a fresh
                                // result list; while uploading is true, close and back ask for
                                // confirmation before leaving.
                                uploading=true;
                                currentIndex=0;
                                uploadResults=new JSONArray();
                                uploadNextFile();



                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        CosUploadActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK&&requestCode == REQUEST_CODE_FILE&&data != null) {
            Uri[] uris = null;

            // 获取选中的多个文件的 URI
            ClipData clipData = data.getClipData();
            // Multiple picks arrive as ClipData items, copied here into a URI array.
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            }

            // A non-null data string replaces the clip array, leaving that single URI in uris.
            String uriString = data.getDataString();
            if (uriString != null) {
                uris = new Uri[]{Uri.parse(uriString)};
            }

            if(uris!=null&&uris.length>0) {

                // Too many files aborts the whole selection. For example, with canNum 3 and 4
                // URIs, a toast with 3 filled into the message is shown and the screen closes.
                if(uris.length>canNum){
                    String msg=getString(R.string.notice_upload_error_tip3);
                    ToastUtils.showToastMessage(String.format(msg, ""+canNum));
                    finish();
                    return;
                }
                selectedFiles=new JSONArray();
                for(int i=0;i<uris.length;i++){
                    try {
                        JSONObject jsonObject=new JSONObject();
                        // Each URI is resolved to a file path so that File can supply the name and
                        // length here and FileInputStream can read the bytes later.
                        String path = FileHelper.getPath(this, (Uri) uris[i]);
                        File file = new File(path);
                        jsonObject.put("path", path);
                        jsonObject.put("name", file.getName());
                        jsonObject.put("size", file.length());

                        // The type is checked before the size, so a file failing both gets only
                        // the type message. Either desc keeps the file in the list but makes
                        // uploadNextFile skip it.
                        if(!isAllowedFileType(file.getName())){
                            jsonObject.put("desc", getString(R.string.notice_upload_error_tip2));
                        }else if(file.length()>maxFileSize){
                            String msg=getString(R.string.notice_upload_error_tip1);
                            String s = String.format(msg, maxFileSizeText);
                            jsonObject.put("desc", s);
                        }

                        selectedFiles.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.setData(selectedFiles);
                CosUploadActivity.this.findViewById(R.id.match_layout).setVisibility(View.VISIBLE);


                uploading=true;
                currentIndex=0;
                uploadResults=new JSONArray();
                uploadNextFile();


            }
        }else{
            finish();
        }
        // The superclass is called on every path, including after finish.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private CosXmlServiceConfig serviceConfig;
    private CosXmlService cosXmlService;
    private TmpSecretCredentialProvider credentialProvider;
    private TransferManager transferManager;

    /**
     * Computes the percent with long arithmetic before the int cast: 512000 of 2048000 bytes gives
     * 51200000 / 2048000 = 25. Only the entry at currentIndex is updated, then the list redraws.
     */
    private void updateProgress(long complete, long target){
        try {
            selectedFiles.optJSONObject(currentIndex).put("progress", (int) (complete * 100 / target));
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The COS progress listener calls this from its own callback, so the JSON write and the redraw
     * are posted to the UI thread.
     */
    private void postProgress(long complete, long target) {
        runOnUiThread(() -> updateProgress(complete,target));
    }

    /**
     * Copies the token response into fields, then builds the credential provider, an HTTPS
     * CosXmlService for the region and a TransferManager with default settings. A null response
     * leaves all of these unset, and an exception while building leaves transferManager null. In
     * both cases uploadNextFile returns at once and nothing is uploaded.
     */
    private void applyTmpCredentials(JSONObject jsonObject) {
        if(jsonObject != null){
            secretId = jsonObject.optString("tmpSecretId");// 临时密钥id
            secretKey = jsonObject.optString("tmpSecretKey");// 临时密钥key
            sessionToken = jsonObject.optString("sessionToken");// 临时密钥token

            bucket = jsonObject.optString("bucket");//存储桶
            region = jsonObject.optString("region");//服务器地区

            // Prefix for every object key. It is joined directly to the timestamp with no
            // separator added, so any folder slash has to be part of the value itself.
            remotePathPrefix=jsonObject.optString("path");

            expiredTime = jsonObject.optLong("expiredTime");//密钥过期时间
            maxFileSize = jsonObject.optLong("maxSize");//最大上传文件大小
            // Formatted once here and filled into the too-large message in onActivityResult.
            maxFileSizeText=FileUtil.formatFileSize(maxFileSize);

            credentialProvider = new TmpSecretCredentialProvider(secretId, secretKey, sessionToken, expiredTime);

            try {
                serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)
                        .isHttps(true) // 使用 HTTPS 请求
                        .builder();
                cosXmlService = new CosXmlService(this, serviceConfig, credentialProvider);

                TransferConfig transferConfig = new TransferConfig.Builder().build();
                transferManager = new TransferManager(cosXmlService, transferConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the entry at currentIndex. The index moves forward only in the result callbacks, or
     * here for skipped entries, so one transfer is in flight at a time. Returns without moving on
     * when transferManager is null or the index has no entry.
     */
    private void uploadNextFile(){
        if(transferManager==null){
            return;
        }
        JSONObject jsonObject = selectedFiles.optJSONObject(currentIndex);
        if(jsonObject==null){
            return;
        }
        // Skips an entry that has a desc by moving the index forward and recursing; if it is the
        // last entry, the run ends through onAllUploadsDone.
        if(!TextUtils.isEmpty(jsonObject.optString("desc"))){
            if(currentIndex+1< selectedFiles.length()){
                currentIndex+=1;
                uploadNextFile();
            }else{
                onAllUploadsDone();
            }
            return;
        }
        String path = jsonObject.optString("path");
        File file = new File(path);
        uploadTimestamp=System.currentTimeMillis();
        // The object key is prefix, millisecond timestamp, underscore and file name: prefix docs/,
        // time 1000 and a.pdf give docs/1000_a.pdf. The same name uploaded at different
        // milliseconds therefore gets different keys.
        String cosPath = remotePathPrefix+uploadTimestamp+"_"+file.getName();
        FileInputStream fileInputStream=null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                // Recording the error as desc makes the recursive call below see it and step past
                // this entry instead of opening it again.
                jsonObject.put("desc", e.toString());
            } catch (JSONException je) {
                je.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            uploadNextFile();
            return;
        }
        // Streams the file into the bucket under cosPath; the listeners set next report progress
        // and the final outcome.
        COSXMLTask cosxmlTask = transferManager.upload(bucket, cosPath, fileInputStream);
        cosxmlTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                postProgress(complete, target);
            }
        });
        cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                // Casts to the upload task result to read accessUrl, then does the list work on
                // the UI thread.
                COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(uploadResults==null){
                            uploadResults=new JSONArray();
                        }
                        try {

                            JSONObject jsonObject = selectedFiles.optJSONObject(currentIndex);
                            JSONObject upladResult=new JSONObject();
                            // Rebuilds the path from the same prefix and the uploadTimestamp that
                            // was set before this upload; the size is stored in its string form.
                            upladResult.put("path", remotePathPrefix+uploadTimestamp + "_" +jsonObject.optString("name"));
                            upladResult.put("name", jsonObject.optString("name"));
                            upladResult.put("size", jsonObject.optString("size"));
                            upladResult.put("url", cosxmlResult.accessUrl);
                            uploadResults.put(upladResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Moves to the next entry, or ends the run after the last one; this
                        // chained call is what keeps the uploads sequential.
                        if(currentIndex+1< selectedFiles.length()){
                            currentIndex+=1;
                            uploadNextFile();
                        }else{
                            onAllUploadsDone();
                        }
                    }
                });
            }
            @Override
            public void onFail(CosXmlRequest request, @Nullable CosXmlClientException exception, @Nullable CosXmlServiceException serviceException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A client exception (its errorCode) or a service exception (getErrorCode)
                        // becomes the entry's desc. The row then shows it, onAllUploadsDone counts
                        // it as an error, and the run continues with the next file.
                        if (exception != null) {
                            exception.printStackTrace();
                            try {
                                selectedFiles.optJSONObject(currentIndex).put("desc", exception.errorCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            serviceException.printStackTrace();
                            try {
                                selectedFiles.optJSONObject(currentIndex).put("desc", serviceException.getErrorCode());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        if(currentIndex+1< selectedFiles.length()){
                            currentIndex+=1;
                            uploadNextFile();
                        }else{
                            onAllUploadsDone();
                        }
                    }
                });
            }
        });
        cosxmlTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {

            }
        });
    }

    /**
     * While uploads are running, asks the user first; confirming returns whatever has finished so
     * far, and cancelling keeps the screen and the running uploads. RESULT_OK with the data extra
     * is set only when at least one upload succeeded; otherwise the screen closes with no result
     * set.
     */
    public void confirmAndFinish(){
        if(uploading){
            showMsgDialog(getString(R.string.notice_upload_cancel_tip), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    if(uploadResults!=null&&uploadResults.length()>0) {
                        Intent intent = new Intent();
                        intent.putExtra("data", uploadResults.toString());
                        setResult(Activity.RESULT_OK, intent);
                    }
                    CosUploadActivity.this.finish();
                }
            }, new MsgDialog.CancelCallback() {
                @Override
                public void onClick() {

                }
            });
        }else{
            if(uploadResults!=null&&uploadResults.length()>0) {
                Intent intent = new Intent();
                intent.putExtra("data", uploadResults.toString());
                setResult(Activity.RESULT_OK, intent);
            }
            CosUploadActivity.this.finish();
        }
    }
    /**
     * Clears uploading, then checks every entry for a desc. With none, confirmAndFinish closes the
     * screen at once, now without the dialog. With any, the list stays up and the confirm button
     * is shown so the messages can be read.
     */
    public void onAllUploadsDone(){
        uploading=false;
        boolean hasError=false;
        if(selectedFiles!=null){
            for(int i=0;i< selectedFiles.length();i++){
                if(!TextUtils.isEmpty(selectedFiles.optJSONObject(i).optString("desc"))){
                    hasError=true;
                }
            }
        }
        if(!hasError){
            confirmAndFinish();
        }else{
            CosUploadActivity.this.findViewById(R.id.confirm_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the COS service only if it was built; it stays null when the token never
        // arrived or building it failed.
        if (cosXmlService != null) {
            cosXmlService.release();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Routes only the key-down half of Back to confirmAndFinish and consumes it, so one press
        // triggers it once.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
            confirmAndFinish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Tests for substrings of the lower-cased name, so a.PNG matches, as does any name that
     * contains .png anywhere.
     */
    public boolean isImageFile(String fileName) {
        String fileExtension = fileName.toLowerCase();
        return (fileExtension.contains(".png") || fileExtension.contains(".jpg")||fileExtension.contains(".jpeg"));
    }

    /**
     * Uses the same substring test, so .doc and .xls also accept .docx and .xlsx; for example,
     * report.DOCX lower-cases to report.docx, which contains .doc.
     */
    public boolean isAllowedFileType(String fileName) {
        String fileExtension = fileName.toLowerCase();
        return (fileExtension.contains(".png") || fileExtension.contains(".jpg")||fileExtension.contains(".jpeg")||fileExtension.contains(".doc")
                ||fileExtension.contains(".pdf")||fileExtension.contains(".xls"));
    }

    /**
     * Dismisses the loading dialog for every result. A null result does nothing more, and an Error
     * is shown in a message dialog; in both cases the screen stays open and no picker appears.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);

        if (result == null) {
            return;
        }
        if(result instanceof Error){
            showMsgDialog(((Error) result).getMessage(),  null, null);
            return;
        }
        JSONObject jsonObject=null;
        // Any result that is not a JSONObject leaves jsonObject null; applyTmpCredentials ignores
        // null, yet the picker below still opens.
        if(result instanceof JSONObject){
            jsonObject= (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_Cos_Tmp_Token:
                applyTmpCredentials(jsonObject);

                // Opens the picker that matches selectorType; a value that is neither constant
                // opens nothing.
                if(selectorType==TYPE_FILE){
                    openFileChooser();
                }
                if(selectorType==TYPE_GALLERY){
                    openGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 when UserSession reports a Chinese locale and 2 otherwise; openGallery passes the
     * value to setLanguage.
     */
    public int getLanguageCode() {
        int language = 2;
        if(UserSession.isChineseLocale(this)){
            language=1;
        }
        return language;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }
}

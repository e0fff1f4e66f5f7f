/*
 * Uploads a list of picked media items one at a time and returns the list, with keys or URLs
 * filled in, to the calling screen. Startup asks the server for temporary storage credentials, and
 * their reply builds a COS client before the walk over items begins. Items with dataType 1 go
 * straight to the bucket through the transfer manager. Other items first need an upload signature
 * from a second request and are then sent through the video publisher. Each item's completion
 * calls nextMedia, so currentIndex, mediaList and the uploading flag are shared state read by all
 * these asynchronous callbacks.
 */
package hk.calberio.kdg.cos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.luck.picture.lib.entity.LocalMedia;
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

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.FileHelper;
import hk.beldelix.videoupload.TXUGCPublish;
import hk.beldelix.videoupload.publish.PublishCallback;
import hk.beldelix.videoupload.publish.PublishParams;
import hk.beldelix.videoupload.publish.PublishResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CosDSUploadActivity extends BaseActivity {
    /**
     * Built in initCosClient from the token reply and released in onDestroy.
     */
    private CosXmlService cosXmlService;
    private CosXmlServiceConfig serviceConfig;
    /**
     * Stays null until the token reply is handled, or if building the client threw;
     * uploadCurrentMedia checks it before doing any work.
     */
    private TransferManager transferManager;

    private TextView progressText;
    /**
     * True from startUpload until the pass ends; handleBack uses it to choose between asking to
     * cancel and returning the list.
     */
    private boolean uploading = false;
    private String secretId, secretKey, region;
    private String sessionToken;
    /**
     * expiredTime is passed to the credential provider along with the temporary keys.
     */
    private long expiredTime, maxSize;
    /**
     * cosPath is the prefix placed in front of every uploaded object key.
     */
    private String bucket, cosPath;
    /**
     * Millisecond time of the latest upload start, put into the object key so files that share a
     * name but start at different milliseconds get different keys.
     */
    private long startTime;
    /**
     * Index into mediaList of the item in flight; result callbacks write to this index, so it must
     * not move until that item finishes.
     */
    private int currentIndex;

    private ArrayList<DSMediaBean> mediaList;
    private TmpSecretCredentialProvider credentialProvider;
    private TXUGCPublish publisher;
    /**
     * Signature payload from the latest sign reply, handed to the publisher.
     */
    private String data = "";

    /**
     * Runs when the index passes the last item. An item whose url is still empty counts as failed.
     * For three items where only the second failed, the retry choice restarts at index 0, and the
     * two items that already have a url are skipped.
     */
    private void checkUploadsThenExit() {
        uploading = false;
        boolean hasFail = false;
        if (mediaList != null)
            for (int i = 0; i < mediaList.size(); i++) {
                if (TextUtils.isEmpty(mediaList.get(i).getUrl())) {
                    hasFail = true;
                    break;
                }
            }

        if (hasFail) {
            showMsgDialog(getString(R.string.ds_tips11), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    startUpload();
                }
            }, new MsgDialog.CancelCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            });
        } else {
            // Every item has a url, and uploading is now false, so handleBack returns the list
            // instead of asking to cancel.
            handleBack();
        }
    }

    /**
     * An absent extra becomes an empty list, and uploadCurrentMedia then shows its
     * nothing-to-upload dialog.
     */
    private void readMediaList() {
        mediaList = getIntent().getParcelableArrayListExtra("mediaList");
        if (mediaList == null)
            mediaList = new ArrayList<>();
    }

    /**
     * Advances or ends the pass. With three items, index 2 gives 3 < 3 as false, so the pass ends
     * rather than reading past the list.
     */
    private void nextMedia() {
        if (currentIndex + 1 < mediaList.size()) {
            currentIndex++;
            uploadCurrentMedia();
        } else {
            checkUploadsThenExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cos_dsupload);
        readMediaList();
        initView();
        // The token request must come first; its reply in onTaskResult builds the client and
        // starts uploading.
        requestTmpToken();
    }

    /**
     * The reply arrives in onTaskResult as TaskType_Cos_Tmp_Token, which also removes this loading
     * dialog.
     */
    private void requestTmpToken() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildCosTmpTokenParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestUploadConfig() {
        // isAlbum only picks which signature request is sent; onTaskResult handles both replies
        // the same way.
        boolean isAlbum = getIntent().getBooleanExtra("isAlbum", false);
        if (isAlbum) {
            HashMap<String, Object> params = UserSession.buildUploadSignParams("album");
            UserSession.getInstance(this).executeTask(params, this);
        } else {
            HashMap<String, Object> params = UserSession.buildDslaUploadSignParams();
            UserSession.getInstance(this).executeTask(params, this);
        }
    }

    /**
     * Missing keys become empty strings or 0 through optString and optLong. If the reply is null
     * or the builder throws, transferManager stays null, and uploadCurrentMedia shows its
     * init-failure dialog instead of uploading.
     */
    private void initCosClient(JSONObject resultObject) {
        if (resultObject != null) {
            secretId = resultObject.optString("tmpSecretId");
            secretKey = resultObject.optString("tmpSecretKey");
            sessionToken = resultObject.optString("sessionToken");
            bucket = resultObject.optString("bucket");
            region = resultObject.optString("region");
            cosPath = resultObject.optString("path");
            expiredTime = resultObject.optLong("expiredTime");
            maxSize = resultObject.optLong("maxSize");
            credentialProvider = new TmpSecretCredentialProvider(secretId, secretKey, sessionToken, expiredTime);
            try {
                serviceConfig = new CosXmlServiceConfig.Builder()
                        .setRegion(region)
                        .isHttps(true)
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
     * Restarts from index 0 on every call, retries included.
     */
    private void startUpload() {
        // Shows the progress overlay that contains progressText.
        findViewById(R.id.rl_dialog).setVisibility(View.VISIBLE);
        uploading = true;
        currentIndex = 0;
        uploadCurrentMedia();
    }

    /**
     * Handles the item at currentIndex. Items that are already done, or that have no local file,
     * move on through nextMedia at once; the others move on from their upload callback or from the
     * signature reply.
     */
    private void uploadCurrentMedia() {
        if (transferManager == null) {
            showMsgDialog("初始化失敗,請重新操作", new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }
        if (mediaList == null || mediaList.size() == 0) {
            showMsgDialog("未發現上傳資源", new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            }, null);
            return;
        }

        // A url set earlier in this pass or a previous one marks the item as done.
        DSMediaBean mediaBean = mediaList.get(currentIndex);
        if (!TextUtils.isEmpty(mediaBean.getUrl())) {
            nextMedia();
            return;
        }

        LocalMedia localMedia = mediaBean.getLocalMedia();

        // With no local file there is nothing to send, so the item keeps an empty url and counts
        // as failed at the end.
        if (localMedia == null) {
            nextMedia();
            return;
        }
        // Shows a 1-based count: index 1 of 4 items reads as 2/4.
        progressText.setText(getString(R.string.ds_progress_up) + " " + (currentIndex + 1) + "/" + mediaList.size());
        if (mediaBean.getDataType() == 1) {//图片
            String localPath = null;
            // A cropped image uploads its cropped file; otherwise the content path is resolved to
            // a file path.
            if (localMedia.isCut()) {
                localPath = localMedia.getCutPath();
            } else {
                localPath = FileHelper.getPath(this, Uri.parse(localMedia.getPath()));
            }
            File file = new File(localPath);
            startTime = System.currentTimeMillis();
            // Example: prefix a/, start time 1000 and photo.jpg give the key a/1000_photo.jpg.
            String cosKey = cosPath + startTime + "_" + file.getName();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The transfer runs in the background, and the listeners attached below post their
            // work back to the UI thread.
            COSXMLTask cosxmlTask = transferManager.upload(bucket, cosKey, inputStream);
            cosxmlTask.setCosXmlProgressListener(new CosXmlProgressListener() {
                @Override
                public void onProgress(long complete, long total) {
                    runOnUiThread(() -> refreshProgress());
                }

                private static void refreshProgress() {

                }
            });
            cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                    runOnUiThread(() -> onResult(cosxmlResult));
                }

                private void onResult(COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult) {
                    // Stores the object key, not a full URL, as the item's url; currentIndex still
                    // points here because nothing advances before this callback.
                    mediaList.get(currentIndex).setUrl(cosKey);
                    nextMedia();
                }

                @Override
                public void onFail(CosXmlRequest request, @Nullable CosXmlClientException exception, @Nullable CosXmlServiceException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (exception != null) {
                                exception.printStackTrace();
                            } else {
                                e.printStackTrace();
                            }

                            // A failed item keeps its empty url, so checkUploadsThenExit counts it
                            // as failed and offers a retry.
                            nextMedia();

                        }
                    });
                }
            });
            cosxmlTask.setTransferStateListener(new TransferStateListener() {
                @Override
                public void onStateChanged(TransferState state) {

                }
            });

        } else {
            // Only items without a cover get one. This upload's callbacks never call nextMedia, so
            // the pass carries on through the signature request below without waiting for it.
            if (TextUtils.isEmpty(mediaBean.getCoverImg())) {//尝试上传封面
                String localPath = localMedia.getVideoThumbnailPath();
                File file = new File(localPath);
                startTime = System.currentTimeMillis();
                String cosKey = cosPath + startTime + "_" + file.getName();
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                COSXMLTask cosxmlTask = transferManager.upload(bucket, cosKey, inputStream);
                cosxmlTask.setCosXmlResultListener(new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                        COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult = (COSXMLUploadTask.COSXMLUploadTaskResult) result;
                        runOnUiThread(() -> onResult(cosxmlResult));
                    }

                    // Unlike the image path, the cover stores the full accessUrl from the result
                    // rather than the object key.
                    private void onResult(COSXMLUploadTask.COSXMLUploadTaskResult cosxmlResult) {
                        // Written to the item this cover was uploaded for.
                        mediaBean.setCoverImg(cosxmlResult.accessUrl);
                    }

                    @Override
                    public void onFail(CosXmlRequest request, @Nullable CosXmlClientException exception, @Nullable CosXmlServiceException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (exception != null) {
                                    exception.printStackTrace();
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
            // Its reply leads to uploadVideoWithSign, or, if the reply is an Error, straight to
            // nextMedia.
            requestUploadConfig();
        }
    }

    /**
     * Called with the signature reply. Publishes the current item's real file path with the
     * server's signature data. Result code 0 stores the returned url. Any other code leaves the
     * url empty, and both cases advance.
     */
    private void uploadVideoWithSign(JSONObject resultObject) {
        data = resultObject.optString("data");
        // A new publisher and listener are created for each item, and the listener reads
        // currentIndex when its result arrives.
        publisher = new TXUGCPublish(getApplicationContext(), "independence_android");
        publisher.setListener(new PublishCallback() {

            @Override
            public void onProgress(long complete, long total) {
                runOnUiThread(() -> refreshProgress());
            }

            private static void refreshProgress() {

            }

            @Override
            public void onResult(PublishResult uploadResult) {
                runOnUiThread(() -> handleResult(uploadResult));
            }

            private void handleResult(PublishResult uploadResult) {
                if (uploadResult.code == 0) {
                    mediaList.get(currentIndex).setUrl(uploadResult.url);
                }

                nextMedia();
            }

        });

        PublishParams params = new PublishParams();
        params.signData = data;
        params.filePath = mediaList.get(currentIndex).getLocalMedia().getRealPath();

        publisher.publish(params);
    }

    private void initView() {
        progressText = findViewById(R.id.all_tv);
    }

    /**
     * While uploading, back only asks whether to cancel. Confirming finishes without setting a
     * result, and declining lets the pass continue. Otherwise a non-empty list is returned with
     * RESULT_OK, and an empty one finishes with no result set.
     */
    public void handleBack() {
        if (uploading) {
            showMsgDialog(getString(R.string.notice_upload_cancel_tip), new MsgDialog.ConfirmCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            }, new MsgDialog.CancelCallback() {
                @Override
                public void onClick() {

                }
            });
        } else {
            if (mediaList != null && mediaList.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("mediaList", mediaList);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is caught on key down and sent through handleBack; key up and other keys go to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultData) {
        super.onTaskResult(taskType, resultData);
        removeDialog(DIALOG_LOADING);
        if (resultData == null) {
            return;
        }
        if (resultData instanceof Error) {
            showMsgDialog(((Error) resultData).getMessage(), null, null);
            if (taskType == ApiTask.TaskType.TaskType_DSLA_Activity_getDslaUploadSign
                    || taskType == ApiTask.TaskType.TaskType_Video_V2_GetUploadSign) {
                nextMedia();
            }
            return;
        }
        // Replies that are not JSON become null, so initCosClient builds nothing.
        JSONObject resultObject = resultData instanceof JSONObject ? (JSONObject) resultData : null;
        switch (taskType) {
            case TaskType_Cos_Tmp_Token:
                initCosClient(resultObject); //获取token后初始化COS
                startUpload();
                break;
            case TaskType_DSLA_Activity_getDslaUploadSign:
            case TaskType_Video_V2_GetUploadSign:
                uploadVideoWithSign(resultObject); //获取上传签名后上传视频
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only if the token reply was handled, hence the null check.
        if (cosXmlService != null) {
            cosXmlService.release();
        }
    }
}

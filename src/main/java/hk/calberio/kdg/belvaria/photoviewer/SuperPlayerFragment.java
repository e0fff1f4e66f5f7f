/*
 * Plays one media item in an embedded cloud VOD player view. The media bean and a screen
 * orientation arrive as fragment arguments, and onCreate inflates the layout, reads them and sets
 * up the player and cover image. Playback follows page visibility: becoming visible sends a
 * play-sign request through TaskParams, and onTaskResult passes the returned appId and sign to
 * playWithSign, which plays the file id taken from the bean's URL. Hiding the page or destroying
 * the fragment resets the player.
 */
package hk.calberio.kdg.belvaria.photoviewer;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.tencent.liteav.demo.play.SuperPlayerModel;
import com.tencent.liteav.demo.play.SuperPlayerVideoId;
import com.tencent.liteav.demo.play.SuperPlayerView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.photoview.PhotoView;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 腾讯云点播 播放器
 *
 */
public class SuperPlayerFragment extends BaseFragment2 implements SuperPlayerView.OnSuperPlayerViewCallback {

    private DSMediaBean mediaBean;

    /**
     * Filled from the bean in readArguments: fileId is the bean's URL and is what the player
     * plays, while mediaId is its id and is what the sign request sends.
     */
    private String fileId;
    private String mediaId;
    private String mediaName;

    public SuperPlayerView superPlayerView;

    private PhotoView photoView;
    private int screenOrientation;

    /**
     * Stores the bean as a parcelable and the orientation as an int, under the same keys
     * readArguments reads back; fragments built this way always have non-null arguments.
     */
    public static SuperPlayerFragment newInstance(final DSMediaBean dsMediaBean, int screenOrientation) {
        SuperPlayerFragment fragment = new SuperPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable("mediaBean", dsMediaBean);
        args.putInt("screenOrientation", screenOrientation);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Can run twice, once from onCreate and again from setUserVisibleHint when mediaId is still
     * empty. A null bean leaves all three strings null, and a missing orientation falls back to 0.
     */
    private void readArguments() {
        mediaBean = getArguments().getParcelable("mediaBean");
        if (mediaBean != null) {
            mediaName = mediaBean.getCoverImg();
            fileId = mediaBean.getUrl();
            mediaId = mediaBean.getId();
        }

        screenOrientation = getArguments().getInt("screenOrientation", 0);

    }

    /**
     * The answer arrives asynchronously in onTaskResult under the DSLA play-sign task type, which
     * is what eventually starts playback.
     */
    private void requestPlaySign() {
        // The progress id 1000 must match the dismissDialog(DIALOG_LOADING) call in onTaskResult.
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
            HashMap<String, Object> params = TaskParams.buildDslaPlaySignParams(mediaId);
            TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Plays a direct URL with appId 0, skipping the sign request and the file-id path entirely.
     */
    private void playUrl(String url) {
        SuperPlayerModel model = new SuperPlayerModel();
        model.appId = 0;
        model.url = url;
        superPlayerView.playWithModel(model);
    }

    /**
     * Identifies the video by fileId plus the server's sign rather than by URL. optInt and
     * optString do not throw, so missing keys give appId 0 and an empty sign; any exception from
     * the player is shown as a toast.
     */
    private void playWithSign(JSONObject jsonObject) {
        SuperPlayerModel model = new SuperPlayerModel();
        try {
            model.appId = jsonObject.optInt("appId");
            SuperPlayerVideoId videoId = new SuperPlayerVideoId();
            videoId.fileId = fileId;
            videoId.pSign = jsonObject.optString("sign");
            model.videoId = videoId;
            model.title ="";
            superPlayerView.playWithModel(model);
        } catch (Exception e) {
            ToastUtils.showToastMessage(e.getMessage());
        }

    }

    /**
     * The orientation change is posted 100 ms later on a Handler bound to the calling thread
     * rather than applied at once. The cover image comes from the local file's path when the bean
     * has local media, otherwise from its cover image URL.
     */
    private void initView() {
        superPlayerView = rootView.findViewById(R.id.superVodPlayerView);
        superPlayerView.setIsBackOpenWindows(false);
        superPlayerView.setBelvaRiaView();
        superPlayerView.setPlayerViewCallback(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(screenOrientation);
            }
        }, 100);

        photoView = rootView.findViewById(R.id.photoview);
        if (mediaBean.getLocalMedia() == null) {
            ImageLoaderHelper.displayByType(mediaBean.getCoverImg(), photoView, 1);
        } else {
            ImageLoaderHelper.displayByType(mediaBean.getLocalMedia().getAvailablePath(), photoView, 1);
        }

    }

    /**
     * The loading dialog is dismissed before the result is inspected, so it closes on success, on
     * error and on ignored results alike. An Error shows its message, a non-JSONObject result is
     * dropped, and only the DSLA play-sign task starts playback.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        dismissDialog(BaseActivity.DIALOG_LOADING);
        if (object instanceof Error) {
            Error error = (Error) object;
            showMessage(error.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject)
            jsonObject = (JSONObject) object;
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_getDslaPlaySign:
                playWithSign(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * The view is inflated and wired here, so superPlayerView already exists when onDestroy resets
     * it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_video, null);
        readArguments();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        superPlayerView.resetPlayer();
    }

    /**
     * Every time the page becomes visible a fresh sign request is sent, and the arguments are
     * re-read first if mediaId is still empty. Hiding resets the player, with a null check because
     * this can be called before onCreate has found the view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (TextUtils.isEmpty(mediaId)) {
                readArguments();
            }
            requestPlaySign();
        } else {
            if (superPlayerView != null)
                superPlayerView.resetPlayer();
        }
    }

    /**
     * The player callbacks below exist only to satisfy the interface registered in initView; each
     * body is empty, so these player events cause no action here.
     */
    @Override
    public void onClickSmallReturnBtn() {

    }

    @Override
    public void onStartFullScreenPlay() {

    }

    @Override
    public void onClickFloatCloseBtn() {

    }

    @Override
    public void onClickCloseBtn() {

    }

    @Override
    public void onStartFloatWindowPlay() {

    }

    @Override
    public void onSeekTo(int position) {

    }

    @Override
    public void onPlayEnd() {

    }

    @Override
    public void onProgressGo() {

    }

    @Override
    public void onProgressBack() {

    }

    @Override
    public void onSendBarrageView(View view) {

    }

    @Override
    public void onDanmuToggle(boolean isShow) {

    }

    @Override
    public void onStopFullScreenPlay() {

    }

    @Override
    public void onStartPlay() {

    }

    @Override
    public void onSendBarrage(String content, EditText editText) {

    }

    @Override
    public void onCurrentTime(long current, long duration) {

    }
}

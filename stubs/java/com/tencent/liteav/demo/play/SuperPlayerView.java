// Stand-in for the Tencent SuperPlayer kit (cannot be had here): a player view that draws nothing. It plays the
// model on the TXVodPlayer stand-in, which without a licence starts nothing: the view stays loading (state 3) after
// playWithModel and ended (4) after a reset, and reports no play, time or end, only mode changes and seeks.
package com.tencent.liteav.demo.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXVodPlayer;

public class SuperPlayerView extends FrameLayout {
    public static final int PLAYSTATE_LOADING = 3;
    public static final int PLAYSTATE_END = 4;
    public static final int PLAYMODE_WINDOW = 1;
    public static final int PLAYMODE_FULLSCREEN = 2;
    public static final int PLAYMODE_FLOAT = 3;

    private final TXVodPlayer player;
    private OnSuperPlayerViewCallback callback;
    private int playState = PLAYSTATE_END;
    private int playMode = PLAYMODE_WINDOW;

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new TXVodPlayer(context);
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
        this.callback = callback;
    }

    public void playWithModel(SuperPlayerModel model) {
        playState = PLAYSTATE_LOADING;
        if (!TextUtils.isEmpty(model.url)) {
            player.startVodPlay(model.url);
        } else if (model.videoId != null) {
            player.startVodPlay(new TXPlayInfoParams(model.appId, model.videoId.fileId, model.videoId.pSign));
        }
    }

    public int getPlayState() {
        return playState;
    }

    public int getPlayMode() {
        return playMode;
    }

    /** Float mode only when SuperPlayerGlobalConfig allows a float window. */
    public void requestPlayMode(int mode) {
        if (mode == playMode || mode == PLAYMODE_FLOAT && !SuperPlayerGlobalConfig.getInstance().enableFloatWindow) return;
        int old = playMode;
        playMode = mode;
        if (callback == null) return;
        if (old == PLAYMODE_FULLSCREEN) callback.onStopFullScreenPlay();
        if (mode == PLAYMODE_FULLSCREEN) callback.onStartFullScreenPlay();
        if (mode == PLAYMODE_FLOAT) callback.onStartFloatWindowPlay();
    }

    /** Nothing plays, so there is nothing to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }

    /** seconds from the start. */
    public void onSeekTo(long time) {
        player.seek((int) time);
        if (callback != null) callback.onSeekTo((int) time);
    }

    public void resetPlayer() {
        player.stopPlay(true);
        playState = PLAYSTATE_END;
    }

    public void release() {
        player.stopPlay(true);
    }

    /** Closes the float window: play stops and the view is back in window mode. */
    public void closeWindows() {
        if (playMode == PLAYMODE_FLOAT) {
            resetPlayer();
            playMode = PLAYMODE_WINDOW;
        }
    }

    public void setIsBackOpenWindows(boolean isBackOpenWindows) {
    }

    /** Switches the kit's controls to the app's own look; the stand-in shows no controls. */
    public void setBelvaRiaView() {
    }

    /** Barrages (danmaku) are drawn by the kit's overlay, which the stand-in does not have. */
    public void sendBarrage(String text, Bitmap head, boolean isSelf) {
    }

    public void setDanmakuSwitchShow(boolean show) {
    }

    public void setDanmakuSwitchCheck(boolean checked) {
    }

    public void setmDanmuViewShow(boolean show) {
    }

    public interface OnSuperPlayerViewCallback {
        void onStartFullScreenPlay();

        void onStopFullScreenPlay();

        void onClickFloatCloseBtn();

        void onClickSmallReturnBtn();

        void onClickCloseBtn();

        void onStartFloatWindowPlay();

        void onPlayEnd();

        void onProgressBack();

        void onProgressGo();

        void onSeekTo(int position);

        void onSendBarrageView(View view);

        void onStartPlay();

        void onCurrentTime(long current, long duration);

        void onDanmuToggle(boolean on);

        void onSendBarrage(String text, EditText editText);
    }
}

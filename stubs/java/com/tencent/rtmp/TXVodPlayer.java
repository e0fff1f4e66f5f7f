// Stand-in for Tencent LiteAV (cannot be had here, it decodes with native libraries): the VOD player. From LiteAV 10.7,
// startVodPlay plays only once TXLiveBase#setLicence has been accepted, else playback fails (black screen). The
// TXLiveBase stand-in refuses every licence, so this player starts nothing: no play event, no progress, never playing;
// pause, resume, seek and stop have nothing to act on.
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
    }

    public int startVodPlay(String url) {
        return 0;
    }

    public int startVodPlay(TXPlayInfoParams params) {
        return 0;
    }

    public boolean isPlaying() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    /** seconds from the start. */
    public int seek(int time) {
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        return 0;
    }
}

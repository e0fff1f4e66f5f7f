// Stand-in for Tencent LiteAV (cannot be had here, it decodes with native libraries): a player that decodes
// nothing and keeps time. On the main looper it reports the start (2004), the position every second (2005, with
// EVT_PLAY_PROGRESS_MS and EVT_PLAY_DURATION_MS) and the end (2006). The duration is read from a local file's
// metadata; for other sources it is unknown (0) and play runs until stopped.
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private boolean started;
    private boolean playing;
    private int progressMs;
    private int durationMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            progressMs += 1000;
            if (durationMs > 0 && progressMs >= durationMs) {
                progressMs = durationMs;
                reportProgress();
                playing = false;
                started = false;
                event(PLAY_EVT_PLAY_END, new Bundle());
                return;
            }
            reportProgress();
            handler.postDelayed(this, 1000);
        }
    };

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public int startVodPlay(String url) {
        return begin(localDurationMs(url));
    }

    public int startVodPlay(TXPlayInfoParams params) {
        return begin(0);
    }

    private int begin(int duration) {
        stopPlay(true);
        durationMs = duration;
        progressMs = 0;
        started = true;
        playing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                event(PLAY_EVT_PLAY_BEGIN, new Bundle());
                reportProgress();
                handler.postDelayed(tick, 1000);
            }
        });
        return 0;
    }

    private static int localDurationMs(String url) {
        if (url == null || url.contains("://") && !url.startsWith("file://")) return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(Uri.parse(url).getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void reportProgress() {
        Bundle bundle = new Bundle();
        bundle.putInt("EVT_PLAY_PROGRESS_MS", progressMs);
        bundle.putInt("EVT_PLAY_DURATION_MS", durationMs);
        event(PLAY_EVT_PLAY_PROGRESS, bundle);
    }

    private void event(int event, Bundle bundle) {
        if (listener != null) listener.onPlayEvent(this, event, bundle);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (started && !playing) {
            playing = true;
            handler.postDelayed(tick, 1000);
        }
    }

    /** seconds from the start. */
    public int seek(int time) {
        progressMs = durationMs > 0 ? Math.min(time * 1000, durationMs) : time * 1000;
        if (started) reportProgress();
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        started = false;
        handler.removeCallbacksAndMessages(null);
        return 0;
    }
}

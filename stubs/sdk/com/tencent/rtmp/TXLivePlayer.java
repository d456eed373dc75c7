package com.tencent.rtmp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent LiteAV SDK's live player (the SDK ships only ARM native code that can't
 * load on the JVM). It decodes and draws nothing: it keeps its view, settings, URL and play state,
 * and reports to its listener on the main thread what starting the URL gives — the first frame for
 * a URL it can read (rtmp:// for PLAY_TYPE_LIVE_RTMP, http:// or https:// for PLAY_TYPE_LIVE_FLV,
 * with a host), PLAY_ERR_NET_DISCONNECT for any other.
 */
public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView playerView;
    private TXLivePlayConfig config = new TXLivePlayConfig();
    private boolean mute;
    private boolean hardwareDecode;

    private String url;
    private boolean started;
    private boolean paused;
    /** The first frame is owed to the listener but held back while paused. */
    private boolean firstFramePending;
    /** Counts starts and stops, so an event posted for an earlier play is dropped. */
    private int session;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean enableHardwareDecode(boolean enable) {
        hardwareDecode = enable;
        return true;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    /**
     * Starts playing url, stopping what played before. Returns 0 when the URL can be read, -1 when
     * not; either way the outcome reaches the listener, and an unreadable URL ends the play.
     */
    public int startPlay(String url, int playType) {
        stopPlay(false);
        this.url = url;
        started = true;
        paused = false;
        final int current = session;
        if (url != null && canRead(url, playType)) {
            firstFramePending = true;
            mainHandler.post(() -> {
                if (current == session) deliverFirstFrame();
            });
            return 0;
        }
        mainHandler.post(() -> {
            if (current != session) return;
            started = false;
            notifyEvent(TXLiveConstants.PLAY_ERR_NET_DISCONNECT);
        });
        return -1;
    }

    /** Stops playing; events not yet delivered for this play are dropped. */
    public int stopPlay(boolean clearLastFrame) {
        session++;
        started = false;
        paused = false;
        firstFramePending = false;
        url = null;
        if (playerView != null) {
            playerView.stop(clearLastFrame);
        }
        return 0;
    }

    public void pause() {
        if (started) {
            paused = true;
        }
    }

    public void resume() {
        if (started && paused) {
            paused = false;
            deliverFirstFrame();
        }
    }

    /** True from a start until stop, except while paused. */
    public boolean isPlaying() {
        return started && !paused;
    }

    private void deliverFirstFrame() {
        if (firstFramePending && !paused) {
            firstFramePending = false;
            notifyEvent(TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME);
        }
    }

    private void notifyEvent(int event) {
        if (listener != null) {
            listener.onPlayEvent(event, new Bundle());
        }
    }

    private static boolean canRead(String url, int playType) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null || uri.getHost().isEmpty()) {
            return false;
        }
        if (playType == PLAY_TYPE_LIVE_RTMP) {
            return scheme.equalsIgnoreCase("rtmp");
        }
        if (playType == PLAY_TYPE_LIVE_FLV) {
            return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
        }
        return false;
    }
}

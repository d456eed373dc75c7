// Stand-in for PLDroidPlayer (com.pili.pldroid.player), a video player that is not served and
// decodes in native code. This file: the player view, a FrameLayout holding a TextureView. No
// video is decoded: start() opens the source (a readable local file, a file: URI, or an http(s)
// URL answering 2xx within the prepare timeout, 10 s unless set) and then reports rendering start
// and, as long as it plays, a rendered frame every half second through the info listener (the
// player reports each frame it renders); a source that can't be opened is reported through the
// error listener. Playing, looping, volume and aspect ratio are kept.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A video player view.
 */
public class PLVideoTextureView extends FrameLayout {

    /** Scale the video to fill the view, cropping what overflows. */
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextureView textureView;
    private AVOptions options = new AVOptions();
    private String videoPath;
    private boolean playing = false;
    private boolean looping = false;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int aspectRatio = 0;
    private PLOnInfoListener infoListener;
    private PLOnErrorListener errorListener;
    /** Bumped by every start and stop, so the answer of an older start is dropped. */
    private int session = 0;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    /** Sets the source; a playing video stops. */
    public void setVideoPath(String path) {
        stopPlayback();
        videoPath = path;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        errorListener = listener;
    }

    /** True from start until stopPlayback or an error. */
    public boolean isPlaying() {
        return playing;
    }

    /** Opens the source and plays it. */
    public void start() {
        if (playing) {
            return;
        }
        playing = true;
        final int current = ++session;
        final String path = videoPath;
        final int timeout = options.getInteger(AVOptions.KEY_PREPARE_TIMEOUT, 10000);
        new Thread(() -> {
            final boolean opened = canOpen(path, timeout);
            mainHandler.post(() -> {
                if (current != session) {
                    return;
                }
                if (opened) {
                    if (infoListener != null) {
                        infoListener.onInfo(PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                    reportFrame(current);
                } else {
                    playing = false;
                    session++;
                    if (errorListener != null) {
                        errorListener.onError(PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
                    }
                }
            });
        }, "PLVideoTextureView").start();
    }

    /** Reports a rendered frame, and the next one in half a second, while this start is current. */
    private void reportFrame(int current) {
        if (current != session) {
            return;
        }
        if (infoListener != null) {
            infoListener.onInfo(PLOnInfoListener.MEDIA_INFO_VIDEO_FRAME_RENDERING, 0);
        }
        mainHandler.postDelayed(() -> reportFrame(current), 500);
    }

    public void stopPlayback() {
        playing = false;
        session++;
    }

    private static boolean canOpen(String path, int timeout) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int code = connection.getResponseCode();
                return code >= 200 && code < 300;
            } catch (IOException | IllegalArgumentException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.isFile() && file.canRead();
    }
}

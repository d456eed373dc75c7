/*
 * Encodes frames drawn onto a surface into H.264 and hands each encoded buffer to a listener.
 * prepare configures and starts a MediaCodec encoder, returns its input surface and starts a
 * private handler thread, and every drain of the encoder then runs on that thread. Callers draw
 * into the surface and call notifyEncode to queue a drain. stop queues a final drain that ends the
 * input, tells the listener the recording finished, releases the codec and surface and then ends
 * the thread. mLocker guards mHandler so notifyEncode and stop agree on whether work is still
 * accepted, and prepare has to run before either of them.
 */
package com.solrorel.vshow.beautylibrary.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.brivivo.wutasdk.util.Size;
import com.solrorel.vshow.beautylibrary.media.MediaHelper;
import com.solrorel.vshow.beautylibrary.utils.D;

import java.nio.ByteBuffer;

/**
 * 视频录制模块, 媒体编码相关
 */

class WTVideoRecorder {

    private static final String TAG = "WTVideoRecorder";

    /**
     * The value is in microseconds, the unit MediaCodec.dequeueOutputBuffer takes for its timeout.
     */
    private static final int DEQUE_TIME_OUT = 5000; // 5ms

    /* media related */
    private MediaCodec mEncoder;
    private Surface mSurface;
    private final Size mVideoSize = new Size();
    private int mRotation = 0;

    /* codec thread */
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Guards mHandler: notifyEncode and stop read or clear it under this lock, and the final drain
     * task takes it to wake the thread waiting in stop.
     */
    private final Object mLocker = new Object();

    /**
     * Receives encoded frames, output format changes and the end-of-recording callback, all on the
     * codec thread.
     */
    private final WTVideoRecorderListener mListener;
    WTVideoRecorder(WTVideoRecorderListener listener) {
        mListener = listener;
    }

    /**
     * Any failure while creating, configuring or starting the codec is thrown to the caller. The
     * returned surface is where frames must be drawn for the encoder to receive them.
     */
    Surface prepare(int width, int height, int rotation) throws Exception {
        // configure encoder
        mRotation = rotation;
        mVideoSize.set(width, height);
        mEncoder = MediaCodec.createEncoderByType("video/avc");

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        // Surface color format means input arrives only through the input surface, which is why no
        // input buffers are ever queued in this class.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        int fps = 20;
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaHelper.Video.calcBitRate(width, height, fps, MediaHelper.Quality.HIGH));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, fps);
        }
        // The interval is in seconds, so at 20 fps a key frame comes about every 200 frames unless
        // requestSyncFrame asks for one earlier.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // get surface
        mSurface = mEncoder.createInputSurface();
        // The input surface must be created after configure and before start, as MediaCodec
        // requires.
        mEncoder.start();
        // start thread
        mThread = new HandlerThread("WTVideoRecorder_" + System.currentTimeMillis());
        mThread.start();
        // Every encode call runs on this looper, so the codec is only drained from one thread.
        mHandler = new Handler(mThread.getLooper());
        return mSurface;
    }

    /**
     * Returns false before prepare or after stop, when there is no handler; otherwise it queues
     * one drain of whatever output is ready and returns true at once.
     */
    boolean notifyEncode() {
        synchronized (mLocker) {
            if(mHandler != null) {
                mHandler.post(() -> encode(false));
                return true;
            }
            return false;
        }
    }

    /**
     * Blocks the caller for up to one second waiting for the final drain; wait releases mLocker,
     * so the queued task can take the lock to call notifyAll. After a timeout stop goes on anyway.
     * Exceptions are swallowed, and mHandler is cleared in every case so later notifyEncode calls
     * return false.
     */
    void stop () {
        synchronized(mLocker) {
            try {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        encode(true);
                        synchronized (mLocker) {
                            mLocker.notifyAll();
                        }
                    });
                    mLocker.wait(1000);
                    // Quit only after the queued drain tasks, including the final one, have run.
                    mHandler.post(mThread::quit);
                } else {
                    mThread.quit();
                }
            }catch (Exception e) {
            }
            mHandler = null;
        }
    }

    /**
     * Asks the running encoder to produce a key frame soon; 0 is the value this parameter key
     * takes.
     */
    private void requestSyncFrame(MediaCodec codec) {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    /**
     * Exceptions while draining are printed and swallowed, so on the last call the listener is
     * still told the recording finished, and only after that are the codec and surface released.
     */
    private void encode(boolean endOfStream) {
        try {
            // dequeue media data
            dequeueOutputBuffers(mEncoder, endOfStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 录制结束
        if (endOfStream) {
            mListener.onVideoRecordFinished();
            //释放资源
            releaseInternal();
        }
    }

    /**
     * With isLast false it returns at the first "try again later", so each call drains only what
     * is ready. With isLast true it ends the input first and keeps polling until the end-of-stream
     * buffer appears or the retries run out.
     */
    private void dequeueOutputBuffers(MediaCodec encoder, boolean isLast) {
        if(isLast) {
            // Input comes from the surface, so end of input has to be signalled this way rather
            // than with a flagged input buffer.
            encoder.signalEndOfInputStream();
        }
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // retries left while waiting for the end-of-stream flag
        int endLoop = 5;
        while(true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, DEQUE_TIME_OUT);
            if(outputBufferIndex >= 0) {

                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                if(outputBuffer == null) {
                    D.e(TAG, "Never comes here");
                    break;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not passed on as a frame.
                    bufferInfo.size = 0;
                }

                //把编码后的数据交给监听者
                if (bufferInfo.size > 0) {
                    // A false return makes the encoder request a key frame.
                    boolean need_sync_frame = mListener.onVideoOneFrameEncoded(outputBuffer, bufferInfo);
                    if(!need_sync_frame) {
                        requestSyncFrame(encoder);
                    }
                }

                //释放该输出缓冲区
                encoder.releaseOutputBuffer(outputBufferIndex,false);

                //录制结束
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    D.e(TAG, "Video End Of Stream!!!");
                    break;      // out of while
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat audioFormat = encoder.getOutputFormat();
                mListener.onVideoOutputFormatChanged(audioFormat);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array is stale after this status, and later indices refer to the
                // refreshed one.
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // On the last call endLoop starts at 5 and is never reset, so at most six 5 ms
                // dequeues time out and five 5 ms sleeps run, about 55 ms in all, before the loop
                // gives up without the end-of-stream flag.
                if (!isLast || endLoop <= 0) {
                    break;
                }
                D.e(TAG, "Waiting End of stream flag!");
                endLoop --;
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                D.e(TAG, "Unexpected media codec status : " + outputBufferIndex);
                break;
            }
        }
    }

    /**
     * Each release has its own try, so a failure on the encoder does not keep the surface from
     * being released; both fields are nulled afterwards either way.
     */
    private void releaseInternal() {
        try {
            if (mEncoder != null) {
                mEncoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mSurface != null) {
                mSurface.release();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        mSurface = null;
        mEncoder = null;
    }
}

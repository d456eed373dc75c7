/*
 * Wraps textures from a GL thread in a TRTC video frame for custom video capture. startGLThread
 * creates a GLThread with this object as its listener. When the thread's SurfaceTexture is
 * available, a Surface built on it is registered with the beauty manager as its encode target.
 * Each processed texture is reported to the OnFrameChangedListener through one reused
 * TRTCVideoFrame, and the texture id is returned unchanged. Destroying the SurfaceTexture
 * unregisters and releases that Surface.
 */
package com.solrorel.vshow.modules.avchat.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.view.Surface;

import com.tencent.trtc.TRTCCloudDef;
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager;

public class TRTCAVChatCustomVideoCapturer implements GLThread.IGLSurfaceTextureListener {
    private Surface mEncodeSurface = null;
    private TRTCCloudDef.TRTCVideoFrame videoFrame;

    //预览宽高
    private int previewWidth,previewHeight;
    private boolean isFirstFrame = true;
    private boolean mIsStarting;
    private WTBeautySDKManager wtBeautySDKManager;
    private GLThread mGLThread; //GLThread对象
    private OnFrameChangedListener onFrameChangedListener;

    public TRTCAVChatCustomVideoCapturer(WTBeautySDKManager wtBeautySDKManager,OnFrameChangedListener onFrameChangedListener) {
         this.wtBeautySDKManager = wtBeautySDKManager;
         //初始化视频帧及其纹理
        videoFrame = new TRTCCloudDef.TRTCVideoFrame();
        videoFrame.texture = new TRTCCloudDef.TRTCTexture();
        this.onFrameChangedListener = onFrameChangedListener;
        if(mIsStarting){
            stopGLThread();
        }
        mIsStarting = false;
    }

    /**
     * Synchronized with stopGLThread, so a repeat call while running returns early. isFirstFrame
     * is reset so the next texture callback fills the frame fields again.
     */
    public synchronized void startGLThread() {
        if (mIsStarting) {
            return;
        }
        mIsStarting = true;
        isFirstFrame = true;

        mGLThread = new GLThread();
        // 设置 GLThread 的回调监听
        mGLThread.setListener(this);
        // 启动 GLThread
        mGLThread.start();
    }

    /**
     * 停止 GLThread
     */
    public synchronized void stopGLThread() {
        if (!mIsStarting) {
            return;
        }
        mIsStarting = false;

        if (mGLThread != null) {
            mGLThread.stop();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture) {

        // previewWidth gets the manager's preview height and previewHeight its width. The input
        // size, buffer size, encode registration and frame dimensions all use this same swapped
        // pair.
        previewWidth = wtBeautySDKManager.getPreviewHeight();
        previewHeight = wtBeautySDKManager.getPreviewWidth();

        // 设置 GLThread 的美颜输入纹理的宽高
        mGLThread.setInputSize(previewWidth, previewHeight);

        // 设置 SurfaceTexture 默认的 buffer 的大小
        texture.setDefaultBufferSize(previewWidth, previewHeight);

        // 使用 SurfaceTexture 生成一个 Surface
        mEncodeSurface = new Surface(texture);
        // 注册编码通道，处理编码输出数据
        wtBeautySDKManager.registerEncodeSurface(mEncodeSurface,previewWidth,previewHeight);

    }

    @Override
    public int onTextureProcess(int textureId, EGLContext eglContext14) {

        // The frame fields are set only on the first frame. Later callbacks pass the same object
        // unchanged, so a different texture id or context arriving later is not copied into it.
        if(isFirstFrame){
            videoFrame.texture.textureId = textureId;
            videoFrame.texture.eglContext14 = eglContext14;
            videoFrame.width = previewWidth;
            videoFrame.height = previewHeight;
            videoFrame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_Texture_2D;
            videoFrame.bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE;
        }
        //回调
        onFrameChangedListener.onFrameChanged(isFirstFrame,videoFrame);
        isFirstFrame = false;

        return textureId;
    }

    @Override
    public void onSurfaceTextureDestroy(SurfaceTexture texture) {
        // The Surface is unregistered before it is released. Nulling it afterwards makes a
        // repeated destroy call do nothing.
        if (mEncodeSurface != null) {
            wtBeautySDKManager.unregisterEncodeSurface(mEncodeSurface);
            mEncodeSurface.release();
            mEncodeSurface = null;
        }
    }

    public interface OnFrameChangedListener {
        void onFrameChanged(boolean isFirstFrame,TRTCCloudDef.TRTCVideoFrame videoFrame);
    }
}

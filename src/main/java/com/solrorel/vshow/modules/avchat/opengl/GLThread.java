/*
 * Runs one HandlerThread that owns an EGL context and turns frames drawn into an external OES
 * texture into plain RGBA 2D textures. start() creates the thread and posts initGL; after that,
 * every frame-available callback runs drawFrame on the same thread, and stop() posts releaseGL and
 * then ends the thread. The EGL handles and GL object ids are read and written only from work
 * running on that thread. The input size is the one value other threads set, and drawFrame picks
 * it up from the next frame on. The listener is called on the GL thread at setup, on every frame,
 * and at teardown.
 */
package com.solrorel.vshow.modules.avchat.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A thread with its own EGL context for TRTC custom capture: it owns a SurfaceTexture (an external
 * OES texture) that a producer draws the beautified camera picture into, copies every new frame
 * into a 2D texture of the input size and hands that texture, with the EGL context, to the
 * listener, which sends it to TRTC.
 */
public class GLThread {

    /**
     * Called on the GL thread: the SurfaceTexture to draw into once it exists, each frame's 2D
     * texture, and the SurfaceTexture again before it is released.
     */
    public interface IGLSurfaceTextureListener {
        void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);

        int onTextureProcess(int textureId, EGLContext eglContext);

        void onSurfaceTextureDestroy(SurfaceTexture surfaceTexture);
    }

    /**
     * Passes each corner through unchanged and runs its texture coordinate through the
     * SurfaceTexture matrix, so the sampled region and orientation follow the producer's buffer.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * Sampling an external OES texture needs this extension and the samplerExternalOES type, not
     * sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    // A full-screen quad as a triangle strip, and the texture coordinates of its corners.
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Paired in order with POSITIONS: clip corner (-1,-1) samples (0,0), (1,1) samples (1,1), so
     * the whole texture maps onto the whole target before uTexMatrix is applied.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private HandlerThread thread;
    private Handler handler;
    private IGLSurfaceTextureListener listener;
    /**
     * Volatile because setInputSize is called from the caller's thread while drawFrame reads the
     * size on the GL thread.
     */
    private volatile int inputWidth;
    private volatile int inputHeight;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private SurfaceTexture surfaceTexture;
    /**
     * Texture the SurfaceTexture writes each frame into.
     */
    private int oesTextureId;
    private int outputTextureId;
    private int frameBufferId;
    /**
     * Size of the current output texture; 0 means none exists yet, so the first frame with a valid
     * size creates one.
     */
    private int outputWidth;
    private int outputHeight;
    private int program;
    /**
     * Refilled from the SurfaceTexture on every frame before drawing.
     */
    private final float[] texMatrix = new float[16];
    private final FloatBuffer positionBuffer = floatBuffer(POSITIONS);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

    public void setListener(IGLSurfaceTextureListener listener) {
        this.listener = listener;
    }

    /**
     * Size of the frames the producer draws; the output texture follows it from the next frame.
     */
    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    /**
     * Guarded by the same lock as stop(), so a second start before stop does nothing. initGL is
     * posted rather than called because an EGL context is current only on the thread that makes it
     * current.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("GLThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::initGL);
    }

    /**
     * Releases the GL objects on the GL thread, then ends the thread.
     */
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        // quitSafely still runs messages that were already queued, so releaseGL runs on the GL
        // thread before the looper ends.
        handler.post(this::releaseGL);
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    private void initGL() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes into index 0 and the minor into index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for a single config: 8 bits per RGBA channel, ES 2.0 renderable, and able to back a
        // pbuffer surface.
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT means this context shares objects with no other context.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        // Nothing is shown from this thread, so a 1x1 off-screen surface is enough to make the
        // context current; the frames go to a framebuffer.
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttributes, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        program = createProgram();
        oesTextureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Frame callbacks arrive on the GL thread's handler, where this context is current, so
        // updateTexImage and the draw calls can run there.
        final Handler frameHandler = handler;
        surfaceTexture.setOnFrameAvailableListener(texture -> drawFrame(), frameHandler);
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surfaceTexture);
        }
    }

    private void drawFrame() {
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest frame before the size check, so a frame that is then dropped for lack
        // of a size is still taken from the queue.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        int width = inputWidth;
        int height = inputHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        // For example, input 720x1280 against the initial 0x0 output rebuilds the texture and
        // framebuffer at 720x1280; later frames of the same size reuse them.
        if (width != outputWidth || height != outputHeight) {
            createOutput(width, height);
        }

        // Drawing into this framebuffer writes into outputTextureId, at the full input size set by
        // the viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // Four strip vertices make two triangles that cover all of clip space, so every output
        // pixel is sampled once.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinding leaves default bindings behind for whatever runs next on this context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The copy must be complete before another context reads the texture.
        GLES20.glFinish();

        if (listener != null) {
            listener.onTextureProcess(outputTextureId, eglContext);
        }
    }

    /**
     * The 2D texture the frames are copied into, attached to a framebuffer.
     */
    private void createOutput(int width, int height) {
        // Old objects are deleted first, so a size change never leaves the previous texture or
        // framebuffer allocated.
        deleteOutput();
        outputTextureId = createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTextureId);
        // A null pixel pointer only allocates storage; drawFrame fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outputTextureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        outputWidth = width;
        outputHeight = height;
    }

    private void deleteOutput() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (outputTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTextureId}, 0);
            outputTextureId = 0;
        }
        // Zeroing the size makes the next valid frame rebuild the output.
        outputWidth = 0;
        outputHeight = 0;
    }

    private void releaseGL() {
        if (surfaceTexture != null) {
            if (listener != null) {
                // The listener hears of the teardown before release, while the SurfaceTexture is
                // still usable.
                listener.onSurfaceTextureDestroy(surfaceTexture);
            }
            // Clearing the listener stops any further drawFrame calls for this SurfaceTexture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        deleteOutput();
        if (oesTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            oesTextureId = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The display is shared with the rest of the process, so it is left initialised.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        // External OES textures accept only clamp-to-edge wrapping and non-mipmap filters; the
        // same settings are used for the 2D output.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }

    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The linked program keeps what it needs from the shaders.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct, native-order storage is what glVertexAttribPointer reads from; 4 bytes per
        // float, so 8 values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinding to 0 makes GL read from the first value instead of after the last one put.
        buffer.put(values).position(0);
        return buffer;
    }
}

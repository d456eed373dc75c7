/*
 * Shared lifecycle for the SDK, gated by the started flag: pause and destroy do nothing until
 * started, and resume starts the SDK if it has not started yet. start either calls an injected
 * Initializer or copies and loads the native library for the device ABI itself. Either way it then
 * refreshes state, prepares the helper, initializes NativeBridge and calls the onStarted hook. The
 * context is held only weakly and is replaced on each resume. Subclasses extend the lifecycle
 * through package-private hooks that run after the shared steps, except onDestroy, which runs
 * before NativeBridge.destroy.
 */
package com.brivivo.wutasdk;

import android.content.Context;
import android.os.Build;

import com.brivivo.wutasdk.camera.CameraSession;
import com.brivivo.wutasdk.common.AssetUtil;
import com.brivivo.wutasdk.jni.NativeBridge;
import com.brivivo.wutasdk.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * SDK的基础类
 */
public abstract class BaseSdk implements WTSDKLifeCycle {

    /**
     * Shared camera singleton; pause and resume forward to it.
     */
    private final CameraSession config = CameraSession.INSTANCE;
    private boolean started = false;
    /**
     * Not cleared by destroy, so a later start skips copying and loading the library again.
     */
    private boolean libraryLoaded = false;
    /**
     * Weak, so the SDK does not keep the context alive; cleared on destroy and replaced on resume.
     */
    private WeakReference contextRef;
    /**
     * When set before start, start calls it instead of loading the native library itself.
     */
    private Initializer initializer;
    private SdkState state = SdkState.INSTANCE;
    final SdkHelper helper = SdkHelper.INSTANCE;

    BaseSdk() {}

    /**
     * Subclass hooks, no-ops by default, each called after the matching shared steps.
     */
    void onStarted() {}
    void onResume(Context context) {}
    void onPause() {}
    void onDestroy() {}

    /**
     * 销毁SDK
     */
    @Override
    public final void destroy() {
        // Repeated calls return here; started is cleared first, so a later start begins fresh.
        if (!started) {
            return;
        }
        started = false;
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = null;
        // Runs while NativeBridge is still alive, since destroy comes after it.
        onDestroy();
        NativeBridge.destroy();
    }

    /**
     * 设置SDK初始化器
     * @param initializer SDK初始化时注入
     */
    public void init(Initializer initializer) {
        // Only has an effect if called before start, which is where it is read.
        this.initializer = initializer;
    }

    /**
     * 暂停SDK
     */
    @Override
    public final void pause() {
        if (!started) {
            return;
        }
        config.pause();
        NativeBridge.pause();
        onPause();
    }

    /**
     * 恢复SDK，未启动时则启动
     * @param context SDK上下文
     * @param argsArr 启动参数
     */
    @Override
    public final void resume(Context context, int[] argsArr) {
        // Already started: swap in the new context and rerun refresh and prepare against it before
        // resuming the native side.
        if (started) {
            if (contextRef != null) {
                contextRef.clear();
            }
            contextRef = new WeakReference<>(context);
            config.resume(context);
            state.refresh();
            helper.prepare(context);
            NativeBridge.resume(context);
            onResume(context);
        } else {
            try {
                // Start failures, including library loading, are printed rather than thrown.
                // Because start resets started on failure, the next resume tries again.
                start(context, argsArr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 开启SDK
     * @param context SDK上下文
     * @param argsArr 启动参数
     */
    @Override
    @SneakyThrows
    public final void start(Context context, int[] argsArr) {
        // Injected path: skips copying and loading the library and does the shared init steps
        // itself.
        if (initializer != null) {
            if (started) return;
            started = true;
            contextRef = new WeakReference<>(context);
            initializer.initialize();
            state.refresh();
            helper.prepare(context);
            NativeBridge.init(context, argsArr);
            onStarted();
            // Marked loaded so that a later start without an initializer skips loading.
            libraryLoaded = true;
            return;
        }

        if (started) return;
        // Set before loading and reset in the catch, so a failed load leaves the SDK unstarted.
        started = true;
        contextRef = new WeakReference<>(context);

        try {
            if (!libraryLoaded) {
                // 加载动态库
                File dataPath = new File(context.getFilesDir().getParent(), "localLibs");
                if (!dataPath.isDirectory() && !dataPath.mkdirs()) {
                    throw new IllegalStateException("Load WuTa library failed!");
                }
                final String model_name = "model.bin";
                // Each entry under assets/libs names an ABI folder that ships the library.
                List<String> abi = Arrays.asList(context.getAssets().list("libs"));

                String architecture;
                // Picks the device's primary ABI, or the newest older ARM ABI found in assets.
                // Example: an arm64-v8a device whose assets hold only armeabi-v7a loads
                // armeabi-v7a. Any non-ARM ABI leaves the string empty and fails below.
                String candidate = Build.CPU_ABI;
                if ("arm64-v8a".equals(candidate)) {
                    if (abi.contains("arm64-v8a")) {
                        architecture = "arm64-v8a";
                    } else if (abi.contains("armeabi-v7a")) {
                        architecture = "armeabi-v7a";
                    } else if (abi.contains("armeabi")) {
                        architecture = "armeabi";
                    } else {
                        architecture = "";
                    }
                } else if ("armeabi-v7a".equals(candidate)) {
                    if (abi.contains("armeabi-v7a")) {
                        architecture = "armeabi-v7a";
                    } else if (abi.contains("armeabi")) {
                        architecture = "armeabi";
                    } else {
                        architecture = "";
                    }
                } else if ("armeabi".equals(candidate)) {
                    if (abi.contains("armeabi")) {
                        architecture = "armeabi";
                    } else {
                        architecture = "";
                    }
                } else {
                    architecture = "";
                }
                if (architecture.isEmpty()) {
                    throw new Exception("Unsupported cpu arch");
                }
                AssetUtil.copyAsset(context, "face/" + model_name, new File(dataPath, model_name));
                File libraryPath = new File(dataPath, "libwutasdk.so");
                AssetUtil.copyAsset(context, "libs/" + architecture + "/" + "libwutasdk.so", libraryPath);
                Logger.log("Loading Library: ABI: " + architecture + ", " + libraryPath.getName());
                // System.load needs an absolute path, hence getAbsolutePath.
                System.load(libraryPath.getAbsolutePath());
                libraryLoaded = true;
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            // UnsatisfiedLinkError is caught as well, because System.load throws it as an Error.
            // The failure is rethrown as a checked Exception, which SneakyThrows lets through
            // without a throws clause.
            started = false;
            contextRef = null;
            throw new Exception("Load WuTa Library Failed!: " + ex.getMessage());
        }
        // Shared init steps, the same ones the injected path runs.
        state.refresh();
        helper.prepare(context);
        NativeBridge.init(context, argsArr);
        onStarted();
    }
}

/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the settings of the current pick.
 */
package com.luck.picture.lib.config;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What the builder set for the pick under way (one at a time). A limit of 0 means none. The
 * statics belong to the in-page picker (PictureSelectorFragment): the engine it draws with, and
 * the listener it reports every change of its selection to when shouldCallbackImmediately is set.
 */
public final class PictureSelectionConfig {
    public static ImageEngine imageEngine;
    public static OnResultCallbackListener<LocalMedia> listener;
    public static boolean shouldCallbackImmediately;

    private static PictureSelectionConfig instance = new PictureSelectionConfig();

    /** PictureMimeType.ofAll() or ofImage(). */
    public int chooseMode = PictureMimeType.ofAll();
    /** Only the camera: no list. */
    public boolean isOpenCamera;
    /** A camera button above the list. */
    public boolean isCamera = true;
    public int themeStyleId;
    public int selectionMode = PictureConfig.MULTIPLE;
    public int maxSelectNum = 9;
    /** At most this many videos; 0 means maxSelectNum. */
    public int maxVideoSelectNum = 1;
    /** Dims the files that can't be added any more. */
    public boolean isMaxSelectEnabledMask;
    /** Larger files are not listed, in MB. */
    public float filterMaxFileSize;
    /** Longer or shorter videos are not listed, in seconds. */
    public int videoMaxSecond;
    public int videoMinSecond;
    /** A single picked image is cut to aspectRatioX:aspectRatioY, at most cropWidth x cropHeight. */
    public boolean enableCrop;
    public int cropWidth;
    public int cropHeight;
    public int aspectRatioX;
    public int aspectRatioY;
    /** The picked files, checked when the list opens. */
    public List<LocalMedia> selectionMedias = new ArrayList<>();
    /**
     * The picker reads each file from its path, so with or without this there is nothing to copy
     * into the app's own storage; the list shows whole, on one page, without preview or rotation,
     * whatever isPreviewEggs, isPageStrategy and rotateEnabled say.
     */
    public boolean isAndroidQTransform;
    public boolean isPreviewEggs;
    public boolean isPageStrategy = true;
    public boolean rotateEnabled = true;
    /** Where the pick goes instead of an activity result. */
    public OnResultCallbackListener<LocalMedia> resultListener;

    public static PictureSelectionConfig getInstance() {
        return instance;
    }

    /**
     * Starts over with the default settings and forgets the in-page picker's engine and listener.
     */
    public static PictureSelectionConfig getCleanInstance() {
        imageEngine = null;
        listener = null;
        shouldCallbackImmediately = false;
        return newInstance();
    }

    /**
     * Default settings for a new pick; the in-page picker's statics stay.
     */
    public static PictureSelectionConfig newInstance() {
        instance = new PictureSelectionConfig();
        return instance;
    }
}

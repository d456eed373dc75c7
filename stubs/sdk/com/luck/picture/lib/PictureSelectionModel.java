/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the settings of one pick, then its start.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelectionModel {
    private final Activity activity;
    final PictureSelectionConfig config;

    PictureSelectionModel(Activity activity, PictureSelectionConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public PictureSelectionModel imageEngine(ImageEngine engine) {
        PictureSelectionConfig.imageEngine = engine;
        return this;
    }

    public PictureSelectionModel theme(int themeStyleId) {
        config.themeStyleId = themeStyleId;
        return this;
    }

    public PictureSelectionModel isCamera(boolean isCamera) {
        config.isCamera = isCamera;
        return this;
    }

    /**
     * This setting is only stored, and no picker code here reads it; the same holds for
     * isPreviewEggs, isPageStrategy and rotateEnabled. In the library, each of them changes how
     * media is loaded, previewed or cropped.
     */
    public PictureSelectionModel isAndroidQTransform(boolean transform) {
        config.isAndroidQTransform = transform;
        return this;
    }

    /** PictureConfig.SINGLE or MULTIPLE. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        config.selectionMode = selectionMode;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        config.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel maxVideoSelectNum(int maxVideoSelectNum) {
        config.maxVideoSelectNum = maxVideoSelectNum;
        return this;
    }

    public PictureSelectionModel isMaxSelectEnabledMask(boolean mask) {
        config.isMaxSelectEnabledMask = mask;
        return this;
    }

    /** Files larger than this many MB are not listed. */
    public PictureSelectionModel queryMaxFileSize(float megabytes) {
        config.filterMaxFileSize = megabytes;
        return this;
    }

    public PictureSelectionModel videoMaxSecond(int seconds) {
        config.videoMaxSecond = seconds;
        return this;
    }

    public PictureSelectionModel videoMinSecond(int seconds) {
        config.videoMinSecond = seconds;
        return this;
    }

    /** The files checked when the list opens. */
    public PictureSelectionModel selectionData(List<LocalMedia> selection) {
        config.selectionMedias = selection == null ? new ArrayList<>() : new ArrayList<>(selection);
        return this;
    }

    /**
     * In this stub, a crop needs no crop screen: PictureSelectorActivity.crop cuts a single picked
     * image on its own. The library opens an interactive crop screen instead.
     */
    public PictureSelectionModel isEnableCrop(boolean enableCrop) {
        config.enableCrop = enableCrop;
        return this;
    }

    public PictureSelectionModel cropImageWideHigh(int width, int height) {
        config.cropWidth = width;
        config.cropHeight = height;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        config.aspectRatioX = x;
        config.aspectRatioY = y;
        return this;
    }

    public PictureSelectionModel rotateEnabled(boolean rotateEnabled) {
        config.rotateEnabled = rotateEnabled;
        return this;
    }

    public PictureSelectionModel isPreviewEggs(boolean previewEggs) {
        config.isPreviewEggs = previewEggs;
        return this;
    }

    public PictureSelectionModel isPageStrategy(boolean pageStrategy) {
        config.isPageStrategy = pageStrategy;
        return this;
    }

    /**
     * Opens the picker; the pick comes back to the activity's onActivityResult with requestCode
     * (PictureSelector.obtainMultipleResult reads it).
     */
    public void forResult(int requestCode) {
        activity.startActivityForResult(new Intent(activity, PictureSelectorActivity.class), requestCode);
    }

    /**
     * Opens the picker; the pick goes to listener.
     */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        config.resultListener = listener;
        activity.startActivity(new Intent(activity, PictureSelectorActivity.class));
    }
}

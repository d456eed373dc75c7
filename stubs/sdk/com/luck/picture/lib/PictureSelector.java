/*
 * Stand-in for PictureSelector (com.luck.picture.lib): the only served v2 lacks three members this
 * app calls (obtainMultipleResultFromPreviewBack, PictureSelectionConfig.shouldCallbackImmediately,
 * PictureSelectorFragment.updateSelectData), so this is a small working picker of its own. It
 * lists the image and video files of the device's picture folders, lets the user pick within the
 * limits set, and gives them back as LocalMedia.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /**
     * A pick from the list of files of the given kind (PictureMimeType.ofAll() or ofImage()).
     */
    public PictureSelectionModel openGallery(int chooseMode) {
        PictureSelectionConfig config = PictureSelectionConfig.newInstance();
        config.chooseMode = chooseMode;
        return new PictureSelectionModel(activity, config);
    }

    /**
     * A photo taken with the camera app, nothing else.
     */
    public PictureSelectionModel openCamera(int chooseMode) {
        PictureSelectionModel model = openGallery(chooseMode);
        model.config.isOpenCamera = true;
        return model;
    }

    /**
     * The media of a picker's OK result; empty when there are none.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        ArrayList<LocalMedia> result = data == null ? null : data.getParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION);
        return result == null ? new ArrayList<>() : result;
    }

    /**
     * The selection of a picker that was left with back after its selection changed (a cancelled
     * result with PictureConfig.EXTRA_CHANGE_SELECTED_DATA set); empty when there is none.
     */
    public static List<LocalMedia> obtainMultipleResultFromPreviewBack(Intent data) {
        return obtainMultipleResult(data);
    }
}

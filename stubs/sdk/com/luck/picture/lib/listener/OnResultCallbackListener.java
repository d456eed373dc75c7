/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the listener a pick is handed to instead of an activity result.
 */
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    /**
     * The picked media, in the order they were picked.
     */
    void onResult(List<T> result);

    void onCancel();
}

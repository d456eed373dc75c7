/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: what the picker draws its thumbnails with.
 */
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

public interface ImageEngine {
    /**
     * Shows the image at url (a local path for the picker's own files) in imageView.
     */
    void loadImage(Context context, String url, ImageView imageView);
}

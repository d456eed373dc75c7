/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: selection modes and the keys of the result intent.
 */
package com.luck.picture.lib.config;

public final class PictureConfig {
    /** One file a pick: picking another replaces it. */
    public static final int SINGLE = 1;
    /** Several files a pick, up to the maximum counts. */
    public static final int MULTIPLE = 2;

    /** The picked media of a result intent (an ArrayList of LocalMedia). */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";
    /** Set on a cancelled result whose selection differs from the one the picker opened with. */
    public static final String EXTRA_CHANGE_SELECTED_DATA = "isChangeSelectedData";

    private PictureConfig() {
    }
}

/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the kinds of media a picker lists.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private static final int ALL = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;
    private static final int AUDIO = 3;

    /** Images and videos. */
    public static int ofAll() {
        return ALL;
    }

    /** Images only. */
    public static int ofImage() {
        return IMAGE;
    }

    /**
     * The kind of a MIME type: 2 for video/*, 3 for audio/*, 1 for anything else.
     */
    public static int getMimeType(String mimeType) {
        if (mimeType != null && mimeType.startsWith("video")) return VIDEO;
        if (mimeType != null && mimeType.startsWith("audio")) return AUDIO;
        return IMAGE;
    }

    private PictureMimeType() {
    }
}

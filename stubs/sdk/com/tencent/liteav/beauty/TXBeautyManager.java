package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent LiteAV SDK's beauty filter settings (the SDK ships only ARM native code
 * that can't load on the JVM, and it is the engine that would apply them): holds the style,
 * levels, filter picture and motion template it is given.
 */
public class TXBeautyManager {
    private int beautyStyle;
    private int beautyLevel;
    private int whitenessLevel;
    private int ruddyLevel;
    private int eyeScaleLevel;
    private int faceSlimLevel;
    private int faceVLevel;
    private int chinLevel;
    private int faceShortLevel;
    private int noseSlimLevel;
    private int eyeLightenLevel;
    private int toothWhitenLevel;
    private int wrinkleRemoveLevel;
    private int pounchRemoveLevel;
    private int smileLinesRemoveLevel;
    private int foreheadLevel;
    private int eyeDistanceLevel;
    private int eyeAngleLevel;
    private int mouthShapeLevel;
    private int noseWingLevel;
    private int nosePositionLevel;
    private int lipsThicknessLevel;
    private int faceBeautyLevel;
    private Bitmap filter;
    private String motionTmpl = "";
    private boolean motionMute;

    /** 0, 1 or 2: which of the three skin-smoothing styles. */
    public void setBeautyStyle(int beautyStyle) {
        this.beautyStyle = beautyStyle;
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void setWhitenessLevel(int level) {
        whitenessLevel = level;
    }

    public void setRuddyLevel(int level) {
        ruddyLevel = level;
    }

    public void setEyeScaleLevel(int level) {
        eyeScaleLevel = level;
    }

    public void setFaceSlimLevel(int level) {
        faceSlimLevel = level;
    }

    public void setFaceVLevel(int level) {
        faceVLevel = level;
    }

    public void setChinLevel(int level) {
        chinLevel = level;
    }

    public void setFaceShortLevel(int level) {
        faceShortLevel = level;
    }

    public void setNoseSlimLevel(int level) {
        noseSlimLevel = level;
    }

    public void setEyeLightenLevel(int level) {
        eyeLightenLevel = level;
    }

    public void setToothWhitenLevel(int level) {
        toothWhitenLevel = level;
    }

    public void setWrinkleRemoveLevel(int level) {
        wrinkleRemoveLevel = level;
    }

    public void setPounchRemoveLevel(int level) {
        pounchRemoveLevel = level;
    }

    public void setSmileLinesRemoveLevel(int level) {
        smileLinesRemoveLevel = level;
    }

    public void setForeheadLevel(int level) {
        foreheadLevel = level;
    }

    public void setEyeDistanceLevel(int level) {
        eyeDistanceLevel = level;
    }

    public void setEyeAngleLevel(int level) {
        eyeAngleLevel = level;
    }

    public void setMouthShapeLevel(int level) {
        mouthShapeLevel = level;
    }

    public void setNoseWingLevel(int level) {
        noseWingLevel = level;
    }

    public void setNosePositionLevel(int level) {
        nosePositionLevel = level;
    }

    public void setLipsThicknessLevel(int level) {
        lipsThicknessLevel = level;
    }

    public void setFaceBeautyLevel(int level) {
        faceBeautyLevel = level;
    }

    /** The colour lookup picture of the filter; null clears the filter. */
    public void setFilter(Bitmap image) {
        filter = image;
    }

    /** Path of a motion template's folder; empty clears it. */
    public void setMotionTmpl(String path) {
        motionTmpl = path == null ? "" : path;
    }

    public void setMotionMute(boolean mute) {
        motionMute = mute;
    }
}

// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the face adjustments. The app saves ordinals, so the order stays as it is.
package com.brivivo.wutasdk;

/**
 * Face adjustments: big eyes, thin face, small face, skin smoothing, chin, mouth, thin nose.
 */
public enum FaceType {
    DA_YAN,
    SHOU_LIAN,
    XIAO_LIAN,
    MO_PI,
    XIA_BA,
    ZUI_XING,
    SHOU_BI
}

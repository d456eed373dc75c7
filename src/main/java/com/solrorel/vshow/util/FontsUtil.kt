/*
 * Loads three typefaces from the app's assets once, when the object is first accessed. The
 * application instance must already exist by then, and every caller shares the same objects.
 */
package com.solrorel.vshow.util

import android.graphics.Typeface
import com.solrorel.vshow.VShowApplication

object FontsUtil {
    val centuryGothicBold = Typeface.createFromAsset(
        VShowApplication.getInstance().assets,
        "CenturyGothicBold.ttf"
    )!!

    val centuryGothicRegular = Typeface.createFromAsset(
        VShowApplication.getInstance().assets,
        "CenturyGothicRegular.ttf"
    )!!

    val futuraBold = Typeface.createFromAsset(
        VShowApplication.getInstance().assets,
        "Futura_vshow.ttf"
    )!!

}

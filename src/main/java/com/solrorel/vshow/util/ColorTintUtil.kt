/*
 * Builds ColorStateList tints, caching stateless single-colour tints in a map keyed by colour
 * value so repeated requests for one colour return the same instance. Both accent colours are
 * resolved once from the application context when the object is first used, and their getters
 * check the cache before building through getColorTintFromColor.
 */
package com.solrorel.vshow.util

import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication

object ColorTintUtil{

    private val context = VShowApplication.instance

    /**
     * A plain HashMap with no size limit and no locking, so it keeps every distinct colour it is
     * given.
     */
    private val tintCache = HashMap<Int, ColorStateList>()

    private val accentColor = ContextCompat.getColor(context, R.color.colorAccent)
    private val accentColorPink = ContextCompat.getColor(context, R.color.colorAccentPink)

    fun getColorTint(states: Array<IntArray>, colors: IntArray) : ColorStateList{
        // single-color tints without state conditions are cached by color
        if(states.size == 1 && states[0].isEmpty() && colors.size == 1) {
            val colorStateList = tintCache[colors[0]] ?:
            ColorStateList(states, colors)
            tintCache[colors[0]] = colorStateList
            return colorStateList
        }
        else
            return ColorStateList(states, colors)

    }

    /**
     * Returns a resolved colour int, not a ColorStateList.
     */
    fun getColorTintFromResId(colorResId: Int) =
            ContextCompat.getColor(context, colorResId)

    fun getColorTintFromColor(color: Int) =
            getColorTint(arrayOf( intArrayOf() ), intArrayOf(color))

    fun getColorAccentTint() : ColorStateList {
        return tintCache[accentColor] ?: getColorTintFromColor(accentColor)
    }

    fun getColorAccentPinkTint() : ColorStateList {
        return tintCache[accentColorPink] ?: getColorTintFromColor(accentColorPink)
    }

}

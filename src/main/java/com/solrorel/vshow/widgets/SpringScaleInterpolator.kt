/*
 * Returns 1 plus a sine wave damped by 2^(-10·input), so it starts at 0, overshoots, then settles
 * at 1; factor sets the wave period.
 */
package com.solrorel.vshow.widgets

import android.view.animation.Interpolator
import kotlin.math.pow

class SpringScaleInterpolator(private val factor: Float) : Interpolator {
    override fun getInterpolation(input: Float): Float {
        return (2.0.pow((-10 * input).toDouble()) * Math.sin(((input - factor / 4) * (2 * Math.PI)) / factor) + 1).toFloat()
    }

}

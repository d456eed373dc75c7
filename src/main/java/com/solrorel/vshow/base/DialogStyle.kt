/*
 * Two dialog styles: a normal one and a bottom one.
 */
package com.solrorel.vshow.base

enum class DialogStyle {
    STYLE_NORMAL_DIALOG, STYLE_BOTTOM_DIALOG
}

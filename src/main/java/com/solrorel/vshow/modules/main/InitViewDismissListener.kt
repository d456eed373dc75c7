/*
 * When the sheet is dismissed, this listener asks the fragment to re-evaluate its layout through
 * checkSquareLayout.
 */
package com.solrorel.vshow.modules.main

import android.content.DialogInterface

internal class InitViewDismissListener (val action: InitViewClickAction) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        action.fragment.checkSquareLayout()
    }
}

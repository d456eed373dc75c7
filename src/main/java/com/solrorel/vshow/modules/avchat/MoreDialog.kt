/*
 * Shows a bottom-anchored options dialog with three image buttons (makeup, switch camera, HD
 * mode), without dimming what lies behind it. A click on any button goes to the caller's listener
 * and then closes the dialog. Press effects are added to the buttons in show and removed in
 * dismiss, so they exist only while the dialog is open. The HD button's selected state and
 * visibility can be set from outside.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.util.PressEffectUtil

class MoreDialog(context: Context, onButtonClickListener: View.OnClickListener)
    : AppCompatDialog(context, 0) {

    /**
     * The caller's handler runs before dismiss, so the dialog is still showing while the handler
     * runs.
     */
    private val onClickListener = View.OnClickListener { view ->
        onButtonClickListener.onClick(view)
        dismiss()
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Set after setWindowAttributes so the dialog spans the full screen width, and a dim
        // amount of 0 leaves the screen behind it undimmed.
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0F)
        setCancelable(true)
        setContentView(R.layout.dialog_avchat_more)
        initView()
    }

    override fun show() {
        PressEffectUtil.addPressEffect(arrayOf<View>(
                findViewById<ImageView>(R.id.makeupButton)!!,
                findViewById<ImageView>(R.id.switchCameraButton)!!,
                findViewById<ImageView>(R.id.hdModeButton)!!
        ))
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
        // Runs after super.dismiss, so press effects are removed on every close, whether from a
        // button click or a cancel.
        PressEffectUtil.removePressEffect(arrayOf<View>(
                findViewById<ImageView>(R.id.makeupButton)!!,
                findViewById<ImageView>(R.id.switchCameraButton)!!,
                findViewById<ImageView>(R.id.hdModeButton)!!
        ))
    }

    fun setHDModeButtonSelected(isSelected: Boolean) {
        val b = findViewById<ImageView>(R.id.hdModeButton)!!
        b.isSelected = isSelected
    }

    fun setHDModeButtonVisibility(visibility: Int) {
        val b = findViewById<ImageView>(R.id.hdModeButton)!!
        // The visibility is only written when it actually changes.
        if (b.visibility != visibility) {
            b.visibility = visibility
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.makeupButton)!!.setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.switchCameraButton)!!.setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.hdModeButton)!!.setOnClickListener(onClickListener)

    }
}

/*
 * Shows a bottom-anchored dialog with a grid of strings that the user picks from through
 * SelInfoAdapter, and a subtitle that tracks how many are picked. The caller sets the title, data
 * and pick limit, then calls one of the two show overloads. OK reports the picks either as one
 * "/"-joined string or as a list of positions. setData must come before the first show, because
 * onCreate builds the adapter from the list held at that moment.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.dialog_bsel_info.*

class BSelInfoDialog(context: Context) : AppCompatDialog(context, 0) {

    private var list = arrayListOf<String>()
    private var count = 0

    private var callback: ((String) -> Unit)? = null
    private var callbackPos: ((ArrayList<Int>) -> Unit)? = null

    private var type = -1
    private lateinit var adapter : SelInfoAdapter

    init {
        setWindowAttributes()
        setContentView(R.layout.dialog_bsel_info)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter takes the list and count as they are now, so later setData or setSelCount
        // calls do not reach it. Its callback gets the current picks and rewrites the subtitle:
        // with count 5 and two picks it shows "2/5".
        adapter = SelInfoAdapter(context, list, count) {
            when {
                count < 0 -> {
                    selInfoSubTitle.text = ""
                }
                count == 0 -> {
                    selInfoSubTitle.text = context.getString(R.string.select_more_than_one)
                }
                else -> {
                    selInfoSubTitle.text = context.getString(R.string.select_top, "${it.size}/$count")
                }
            }
        }

        val paint = Paint()
        paint.textSize = ScreenUtil.dp2px(15).toFloat()
        val padding = ScreenUtil.dp2px(32)
        // Each grid span is one pixel of the usable row width, so span sizes below are pixel
        // widths.
        val spanCount = ScreenUtil.screenWidth - ScreenUtil.dp2px(8) - ScreenUtil.dp2px(24)


        val gridLayoutManager = GridLayoutManager(context, spanCount)
        // each item spans its measured text width plus padding, capped at the full row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Measured width 100 px and padding 64 px gives 100 * 1.2 + 64 = 184 spans.
                val dwidth = paint.measureText(list[position]) * 1.2 + padding
                val width = dwidth.toInt()
                return if (width > spanCount) {
                    spanCount
                } else {
                    width
                }
            }
        }

        selInfoList.layoutManager = gridLayoutManager
        selInfoList.adapter = adapter

        selInfoCancel.onClick {
            dismiss()
        }

        selInfoOk.onClick {
            // With nothing picked, OK only dismisses.
            if (adapter.selList.isNotEmpty()) {
                // The String callback wins over callbackPos, and neither is cleared, so both may
                // stay set after the dialog is shown both ways.
                if (callback != null) {
                    val builder = StringBuilder()
                    adapter.selList.forEach {
                        builder.append(list[it])
                        builder.append("/")
                    }
                    // Picks [0, 2] of ["a", "b", "c"] give "a/" and then "a/c/", and the trailing
                    // slash is cut to leave "a/c". The order follows selList.
                    callback!!.invoke(builder.substring(0, builder.length - 1).toString())
                } else if (callbackPos != null) {
                    callbackPos!!.invoke(adapter.selList)
                }
            }
            dismiss()
        }

        PressEffectUtil.addPressEffect(selInfoCancel,
                selInfoOk)
    }

    override fun dismiss() {
        super.dismiss()
        PressEffectUtil.removePressEffect(selInfoCancel,
                selInfoOk)
    }

    fun setTitle(title: String) {
        selInfoTitle.text = title
    }

    fun setData(list: ArrayList<String>) {
        this.list = list
    }

    // A negative count clears the subtitle, zero shows the "more than one" text, and a positive
    // count shows "0/count".
    fun setSelCount(count: Int) {
        this.count = count
        when {
            count < 0 -> {
                selInfoSubTitle.text = ""
            }
            count == 0 -> {
                selInfoSubTitle.text = context.getString(R.string.select_more_than_one)
            }
            else -> {
                selInfoSubTitle.text = context.getString(R.string.select_top, "0/$count")
            }
        }
    }

    fun show(callback: (String) -> Unit) {
        this.callback = callback
        super.show()
    }

    fun show(type: Int, callback: (ArrayList<Int>) -> Unit) {
        this.callbackPos = callback
        this.type = type
        super.show()
    }

    // This runs in init before setContentView. It makes the window full-width, wrap-height and
    // pinned to the bottom, with no background inset.
    private fun setWindowAttributes() {
        val window = window!!
        // set dimmedBg and padding to (0,0,0,0)
        window.setBackgroundDrawable(ColorDrawable(0))
        window.decorView.setPadding(0, 0, 0, 0)

        window.attributes = window.attributes.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // set gravity to BOTTOM, and set animations
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.BSheetDialog)
        window.setDimAmount(0.4f)
    }
}

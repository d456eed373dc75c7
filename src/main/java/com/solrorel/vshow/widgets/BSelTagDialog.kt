package com.solrorel.vshow.widgets

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.solrorel.vshow.R
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.dialog_bsel_tag.*

class BSelTagDialog(context: Context): AppCompatDialog(context, 0) {

    private var dynamicTopicList = arrayListOf<DynamicTopicList.DynamicTopic>()
    private var count = 0

    private var callback: ((DynamicTopicList.DynamicTopic) -> Unit)? = null
    private var callbackList: ((ArrayList<DynamicTopicList.DynamicTopic>) -> Unit)? = null

    private var curSelTopic : DynamicTopicList.DynamicTopic? = null
    private lateinit var allTopicAdapter: AllTopicAdapter

    init {
        setWindowAttributes()
        setContentView(R.layout.dialog_bsel_tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The chosen topics go to the callback given to show, else straight to the activity. The
        // dialog's context wraps the one given to the constructor, and that base context is cast
        // to AddDynamicActivity. A selection made with any other constructor context and no
        // callback throws on that cast.
        allTopicAdapter = AllTopicAdapter(context, dynamicTopicList, count) {
            if (callbackList != null) callbackList?.invoke(it) else if (context is ContextWrapper) {
                (context as ContextWrapper).baseContext.run {
                    (this as AddDynamicActivity).setSelectTopic(it)
                }
            }
        }

        val paint = Paint()
        paint.textSize = ScreenUtil.dp2px(15).toFloat()
        val padding = ScreenUtil.dp2px(32)
        // This is the row width in pixels, used as the span count so one span equals one pixel.
        val spanCount = ScreenUtil.screenWidth - ScreenUtil.dp2px(8) - ScreenUtil.dp2px(24)


        val gridLayoutManager = GridLayoutManager(context, spanCount)
        // each item spans its measured text width plus padding, capped at the full row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // At density 3, a topic name measuring 100px takes 100 * 1.2 + 96 = 216 spans,
                // capped at the row width.
                val dwidth = paint.measureText(dynamicTopicList[position].topicName) * 1.2 + padding
                val width = dwidth.toInt()
                return if (width > spanCount) {
                    spanCount
                } else {
                    width
                }
            }
        }

        selTopicList.layoutManager = gridLayoutManager
        selTopicList.adapter = allTopicAdapter
    }

    override fun dismiss() {
        super.dismiss()
    }

    // The adapter keeps the list it received in onCreate, while the span lookup reads this field.
    // Call this before the first show() so both use the same list.
    fun setData(list: ArrayList<DynamicTopicList.DynamicTopic>) {
        dynamicTopicList = list
    }

    // This is read only when the adapter is built in onCreate, so later calls do not reach it.
    fun setSelCount(count: Int) {
        this.count = count
    }

    fun show(callbackList: (ArrayList<DynamicTopicList.DynamicTopic>) -> Unit) {
        this.callbackList = callbackList
        super.show()
    }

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

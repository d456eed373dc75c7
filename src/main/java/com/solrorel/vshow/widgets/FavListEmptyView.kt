/*
 * Shows an image and a hint for an empty or failed list inside a RecyclerView2, serving as its
 * IActionView. onBindToRecyclerView must run before the view is attached or tapped, because it
 * sets the lateinit recyclerView that the layout listener and the click handlers use. Status
 * changes from the list swap the image and the text. While attached, the view copies the list's
 * height into its own layout params. Tapping the image or the hint in the no-data or failed state
 * asks the list to refresh.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.recyclerview2.IActionView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class FavListEmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IActionView {

    private lateinit var recyclerView: RecyclerView2
    /**
     * Last status shown; null until the first call, so whatever status arrives first is applied.
     */
    private var loadStatus: LoadStatus? = null
    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Passes the list's new height.
            onLayoutChanged(bottom - top)
        }
    }
    /**
     * Custom no-data text; when it is empty, the no_more_data string is shown instead.
     */
    private var hint = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.fav_list_empty_view, this, true)
        val constraintLayout = findViewById<ConstraintLayout>(R.id.contentLayout)
        val layoutParams = constraintLayout.layoutParams
        val screenHeight = ScreenUtil.screenHeight
        // Content height is the screen height minus the screen width and ScreenUtil.dp2px(44); for
        // example, 2000 - (1080 + 132) = 788 if dp2px(44) returns 132.
        layoutParams.height = screenHeight - (resources.displayMetrics.widthPixels + ScreenUtil.dp2px(44))
        val imageView = findViewById<ImageView>(R.id.emptyImageView)
        // Only the two terminal states restart loading; taps in any other state do nothing.
        imageView.onClick {
            if (loadStatus == LoadStatus.STATUS_NO_MORE_DATA || loadStatus == LoadStatus.STATUS_LOAD_FAILED) {
                recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING, true)
            }
        }
        val textView = findViewById<TextView>(R.id.emptyHintView)
        textView.onClick {
            if (loadStatus == LoadStatus.STATUS_NO_MORE_DATA || loadStatus == LoadStatus.STATUS_LOAD_FAILED) {
                recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING, true)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered only while attached, so the list drops the listener once this view leaves the
        // window; throws if onBindToRecyclerView has not run yet.
        recyclerView.addOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recyclerView.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun onBindToRecyclerView(
        recyclerView: RecyclerView2,
        layoutParams: ViewGroup.LayoutParams
    ) {
        // Adopts the layout params that the list supplies; onLayoutChanged later edits their
        // height.
        this.setLayoutParams(layoutParams)
        this.recyclerView = recyclerView
    }

    override fun onRecyclerViewLoadStatusChanged(status: LoadStatus) {
        // Repeated statuses are ignored, so setNoDataText only takes effect at the next change
        // into STATUS_NO_MORE_DATA.
        if (status != this.loadStatus) {
            this.loadStatus = status
            when (status) {
                LoadStatus.STATUS_LOAD_FAILED -> {
                    ImageLoader.displayImage(context, R.drawable.wgz_icon, this.findViewById(R.id.emptyImageView))
                    this.findViewById<TextView>(R.id.emptyHintView).setText(R.string.load_failure)
                }
                LoadStatus.STATUS_NO_MORE_DATA -> {
                    ImageLoader.displayImage(context, R.drawable.wgz_icon, this.findViewById(R.id.emptyImageView))
                    val textView = this.findViewById<TextView>(R.id.emptyHintView)
                    textView.text = if (hint.isEmpty()) context.getString(R.string.no_more_data) else hint
                }
                LoadStatus.STATUS_REFRESHING -> {
                    ImageLoader.displayAnimatedWebp(
                        context,
                        R.drawable.recycler_loading,
                        this.findViewById(R.id.emptyImageView)
                    )
                    this.findViewById<TextView>(R.id.emptyHintView).setText(R.string.loading_list)
                }
                else -> {
                    // Any other status clears both the image and the text.
                    this.findViewById<ImageView>(R.id.emptyImageView).setImageBitmap(null)
                    this.findViewById<TextView>(R.id.emptyHintView).text = ""
                }
            }
        }
    }

    fun setNoDataText(hint: String) {
        this.hint = hint
    }

    private fun onLayoutChanged(height: Int) {
        // Requests layout only when the height really changes, so an unchanged height starts no
        // extra layout pass.
        if (this.getLayoutParams().height != height) {
            this.getLayoutParams().height = height
            this.parent?.requestLayout()
        }
    }

    /**
     * Returns itself as the view that the list inserts.
     */
    override fun getView(): FavListEmptyView {
        return this
    }
}

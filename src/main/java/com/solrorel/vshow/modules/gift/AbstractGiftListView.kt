/*
 * Shows a grid of gifts, lets the user select one by tapping, and sends the selected gift by
 * touching its wave view. A quick release sends once, while holding a combo-capable gift starts a
 * combo that ends with a cancel callback on release. Subclasses supply the gifts through
 * loadData(callback), and the base view requests them only while a user is logged in: on attached,
 * on refreshData and on each userLogin local broadcast. Selection lives in selectedPosition and
 * selectedGift, and binding the selected row stores its wave and hint views so the touch handler,
 * the long-press runnable and forceStopSend can animate them.
 */
package com.solrorel.vshow.modules.gift

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.solrorel.vshow.R
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.CircularWaveView

import kotlinx.android.synthetic.main.widgets_abstract_gift_list_view.view.*

abstract class AbstractGiftListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), IGiftListView {
    private lateinit var onSendListener: IGiftListView.OnSendListener
    // One instance is given to every item view, and initView sizes it before the adapter exists,
    // so a change here affects all items at once.
    private val itemParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Pulses the selected gift's image between full and 80% size around its centre, reversing
    // forever; the single instance is started on the selected row and cleared on every bind.
    private val selectedItemAnimation = ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 400L
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }
    // The position comes from the tag that onBindViewHolder stores on each item view, so that tag
    // must stay an Int.
    private val onItemClickListener = View.OnClickListener { onItemClicked(it.tag as Int) }
    // Returning true consumes the whole gesture, so the wave view keeps receiving the ACTION_UP or
    // ACTION_CANCEL that the send logic waits for.
    private val onWaveViewOnTouchListener = View.OnTouchListener { _, event ->
        onWaveViewTouched(event)
        true
    }
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // The waveform starts with no delay and then has one on-segment, and it plays once because
    // startVibrate passes -1 as the repeat index.
    private val vibratorPattern = longArrayOf(0L, 0x18L)

    // Runs 100 ms after ACTION_DOWN on a combo gift; once it has run, longPressing makes the
    // matching release report onCancel instead of onSend.
    private val longPressedRunnable = object : Runnable {
        override fun run() {
            longPressing = true
            selectComboHintView?.visibility = View.VISIBLE
            selectedWaveView?.startAnimation()
            selectedWaveView?.alpha = 1f

            selectedGift?.let {
                onSendListener.onStartCombo(it)
            }
        }
    }
    // Construction requires a context that resolves to an activity, because the !! throws
    // otherwise; image loading in both adapters uses this activity.
    private val activity = OtherUtil.findContextTargetActivity(context)!!
    private val datas = ArrayList<GiftList.Gift>()
    // Registered only while the view is attached to the window, so a login that happens while it
    // is detached triggers no reload.
    private val userLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadData()
        }
    }

    // Set when the selected row is bound and cleared on dialog dismissal, so these stay null until
    // the selected row is bound again.
    private var selectedWaveView: CircularWaveView? = null
    private var selectComboHintView: TextView? = null
    private var selectedGift: GiftList.Gift? = null
    private var longPressing = false
    private var singleSelectedCallback: ((GiftList.Gift) -> Unit)? = null
    private var selectedPosition = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_abstract_gift_list_view, this, true)
        initView()
    }

    // giftDialog and parent are not used. A null listener keeps the previous one, and because the
    // field is lateinit, a send with no listener ever set throws.
    override fun attached(giftDialog: GiftDialog?, parent: ViewPager?, onSendListener: IGiftListView.OnSendListener?) {
        onSendListener?.let { this.onSendListener = it }
        loadData()
    }

    override fun onShowingChanged(showing: Boolean) {
        // Rebinding the selected row restarts its pulse animation and stores its holder views
        // again.
        listView.adapter!!.notifyItemChanged(selectedPosition)
    }

    override fun refreshData() {
        loadData()
    }

    // forceStop makes the next release on a combo gift return early, so that gesture fires neither
    // onSend nor onCancel; only a new ACTION_DOWN on a combo gift resets it.
    override fun forceStopSend() {
        forceStop = true
        longPressing = false
        selectComboHintView?.text = ""
        selectedWaveView?.stopAnimation()
        selectedWaveView?.alpha = 0f
    }

    override fun onGiftDialogDismissed() {
        // Passing -1 clears the selection and rebinds the old row as unselected before the stored
        // holder views are released.
        onItemClicked(-1)
        selectComboHintView = null
        selectedWaveView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LocalBroadcastManager.getInstance(context).registerReceiver(userLoginReceiver, IntentFilter("com.solrorel.vshow.action.userLogin"))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(userLoginReceiver)
    }

    /**
     * 设置单独选择礼物
     * 如果设置后，长按等动作将无效，点击礼物即为选择礼物
     * @param callback callback
     */
    fun singleSelectedCallback(callback: (GiftList.Gift) -> Unit) {
        this.singleSelectedCallback = callback
    }

    private fun initView() {

        // Item height is fixed at 84 dp, while the item width and span count come from the grid
        // helper using the screen width.
        val itemHeight = ScreenUtil.dp2px(84)
        val attributes = OtherUtil.calcGridViewItemAttributes(resources.displayMetrics.widthPixels, itemHeight, 0, 4)
        itemParams.width = attributes.itemWidth
        itemParams.height = itemHeight
        listView.layoutManager = GridLayoutManager(context, attributes.spanCount, RecyclerView.VERTICAL, false)
        listView.adapter = GiftAdapter()
    }

    // When a single-select callback is set, a valid position only goes to that callback, with no
    // highlight or combo handling. Otherwise any combo is stopped and the old and new rows are
    // rebound; for example, tapping position 3 while 1 is selected rebinds 1 as plain and 3 as
    // raised, and -1 leaves nothing selected.
    private fun onItemClicked(position: Int) {
        if (singleSelectedCallback != null && position >= 0 && position < datas.size) {
            singleSelectedCallback!!.invoke(datas[position])
            return
        }


        forceStopSend()
        val oldSelectedPosition = selectedPosition
        selectedPosition = position
        selectedGift = if (position >= 0) datas[position] else null
        listView.adapter!!.notifyItemChanged(oldSelectedPosition)
        listView.adapter!!.notifyItemChanged(selectedPosition)
    }

    private var forceStop = false
    // Trace for a combo gift: ACTION_DOWN posts the runnable, and holding past 100 ms sets
    // longPressing and calls onStartCombo; ACTION_UP then removes the runnable, resets the wave
    // and calls onCancel. Releasing within 100 ms removes the runnable before it runs, so
    // longPressing stays false and the release vibrates and calls onSend. A gift whose combo is 0
    // never posts the runnable.
    private fun onWaveViewTouched(event: MotionEvent) {
        selectedGift?.also { gift ->
            val isComboAllowed = gift.combo != 0
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isComboAllowed) {
                        forceStop = false
                        handler.postDelayed(longPressedRunnable, 100)
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isComboAllowed && forceStop) {
                        return
                    }

                    handler.removeCallbacks(longPressedRunnable)
                    // The local copy keeps whether the combo had started before the field is
                    // cleared for the next gesture.
                    val longPressing = longPressing
                    this.longPressing = false
                    if (isComboAllowed) {
                        selectComboHintView?.text = ""
                        selectedWaveView?.stopAnimation()
                        selectedWaveView?.alpha = 0f
                    }
                    if (!longPressing) {
                        // A cancelled gesture that never reached a combo sends nothing; only a
                        // real release sends.
                        if (event.action == MotionEvent.ACTION_UP) {
                            startVibrate()
                            selectedGift?.let { gift ->
                                onSendListener.onSend(gift)
                            }
                        }
                    } else {
                        selectedGift?.let { gift ->
                            onSendListener.onCancel(gift)
                        }
                    }
                }
            }
        }
    }

    // API 26 and later use VibrationEffect, and older versions use the pattern overload; in both
    // cases -1 means the pattern is not repeated.
    private fun startVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(vibratorPattern, -1))
        } else {
            vibrator.vibrate(vibratorPattern, -1)
        }
    }

    // When no user is logged in, nothing is requested and the current items stay. A null or empty
    // result also keeps the old list, while a non-empty result replaces it and clears the
    // selection.
    private fun loadData() {
        if (UserHelper.isLogin()) {
            loadData {
                val list = it.giftList
                if (!list.isNullOrEmpty()) {
                    datas.let { data ->
                        data.clear()
                        data.addAll(list)
                        selectedPosition = -1
                        selectedGift = null
                        listView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    // Subclasses fetch the gift list and pass it to the callback, which then changes the backing
    // list and notifies the adapter.
    abstract fun loadData(callback: (GiftList) -> Unit)

    private inner class GiftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val giftListItem: View = itemView.findViewById(R.id.giftListItem)
        val imgView: ImageView = itemView.findViewById(R.id.img)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val priceView: TextView = itemView.findViewById(R.id.price)
        val sendButton: View = itemView.findViewById(R.id.sendButton)
        val giftInfoLayout: View = itemView.findViewById(R.id.giftInfoLayout)
        val waveView: CircularWaveView = itemView.findViewById(R.id.waveView)
        val comboHintView: TextView = itemView.findViewById(R.id.comboHintView)
        private val flagsView: RecyclerView = itemView.findViewById(R.id.flags)

        private val flagItemParams = RecyclerView.LayoutParams(ScreenUtil.dp2px(24), ScreenUtil.dp2px(12))
        private val flags = ArrayList<String>()
        private val flagAdapter = FlagAdapter()

        init {
            // Every item shares itemParams, so every cell gets the size computed in initView.
            itemView.layoutParams = itemParams
            itemView.setOnClickListener(onItemClickListener)
            waveView.setOnTouchListener(onWaveViewOnTouchListener)
            priceView.typeface = FontsUtil.centuryGothicBold

            flagsView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            flagsView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // spacing between stacked flag icons
                    if (parent.getChildAdapterPosition(view) > 0) {
                        outRect.top = ScreenUtil.dp2px(2)
                    }
                }
            })
            flagsView.adapter = flagAdapter
        }

        // The tags are copied into the holder's own list, so a later change to the caller's list
        // does not affect the adapter until setFlags is called again.
        fun setFlags(flags: List<String>) {
            this.flags.clear()
            this.flags.addAll(flags)
            flagAdapter.notifyDataSetChanged()
        }

        private inner class FlagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.layoutParams = flagItemParams
            }
        }

        // Creates one centred ImageView per flag URL, sized 24 by 12 dp through flagItemParams.
        private inner class FlagAdapter : RecyclerView.Adapter<FlagViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagViewHolder {
                val itemView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                return FlagViewHolder(itemView)
            }

            override fun getItemCount(): Int {
                return flags.size
            }

            override fun onBindViewHolder(holder: FlagViewHolder, position: Int) {
                val url = flags[position]
                ImageLoader.displayImage(activity, url, holder.itemView as ImageView)
            }
        }
    }

    private inner class GiftAdapter : RecyclerView.Adapter<GiftViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
            val itemView = inflater.inflate(R.layout.gift_list_item, parent, false)
            return GiftViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
            val gift = datas[position]
            ImageLoader.displayImage(activity, gift.filename, holder.imgView, 0x90, 0x90)
            holder.nameView.text = gift.name
            holder.priceView.text = OtherUtil.format3Num(gift.price)
            holder.imgView.clearAnimation()
            if (position == selectedPosition) {
                // Binding the selected row stores its wave and hint views, which the long-press
                // runnable and forceStopSend then animate.
                selectedWaveView = holder.waveView
                selectComboHintView = holder.comboHintView
                holder.giftListItem.isSelected = true
                holder.priceView.isSelected = true
                holder.nameView.isSelected = true
                holder.waveView.visibility = View.VISIBLE
                holder.imgView.startAnimation(selectedItemAnimation)
                // The send button's alpha records whether the raised state is already applied, so
                // rebinding an already raised row does not restart the 17 dp upward slide, which
                // takes 240 ms.
                if (holder.sendButton.alpha != 1f) {
                    holder.giftInfoLayout.animate().cancel()
                    holder.giftInfoLayout.animate().translationY(-ScreenUtil.dp2px(17).toFloat()).duration = 240L
                    holder.giftInfoLayout.animate().start()
                    holder.sendButton.alpha = 1f
                }
            } else {
                holder.giftListItem.isSelected = false
                holder.priceView.isSelected = false
                holder.nameView.isSelected = false
                holder.waveView.visibility = View.GONE
                // A row that loses selection snaps back without animation, and its alpha is reset
                // so it can be raised again later.
                if (holder.sendButton.alpha != 0f) {
                    holder.giftInfoLayout.animate().cancel()
                    holder.giftInfoLayout.translationY = 0f
                    holder.sendButton.alpha = 0f
                }
            }
            var tips = gift.tips
            // Null or empty tips become an empty list, so a recycled holder drops the flags of the
            // gift it showed before.
            if (tips == null || tips.isEmpty()) {
                tips = ArrayList()
            }
            holder.setFlags(tips)
            // This tag is what onItemClickListener reads to find the tapped position.
            holder.itemView.tag = position
        }

        override fun onViewAttachedToWindow(holder: GiftViewHolder) {
            super.onViewAttachedToWindow(holder)
            PressEffectUtil.addPressEffect(holder.itemView)
        }

        override fun onViewDetachedFromWindow(holder: GiftViewHolder) {
            super.onViewDetachedFromWindow(holder)
            // Resetting here means a selected row that scrolls back into view has alpha 0 again,
            // so its bind plays the upward slide once more.
            holder.giftInfoLayout.animate().cancel()
            holder.giftInfoLayout.translationY = 0f
            holder.sendButton.alpha = 0f
            PressEffectUtil.removePressEffect(holder.itemView)
        }
    }
}

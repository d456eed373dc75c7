/*
 * A bottom-anchored gift picker that fetches two gift lists from the server, text gifts and
 * ordinary gifts, and shows one of them in a grid depending on a switch, along with the user's
 * coin balance. Construction sets up the window and grid and starts both list requests. Each
 * response fills its own cache, and the grid's backing list `datas` is refilled from whichever
 * cache matches the switch. `show(listener)` registers a local broadcast receiver for coin updates
 * and refreshes coins from the server; `dismiss()` unregisters that receiver, so each `show`
 * should be paired with a `dismiss`.
 */
package com.solrorel.vshow.modules.chat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.dialog_text_gift.*

//文字礼物对话框
class TextGiftDialog(private val activity: Activity) : AppCompatDialog(activity, 0) {

        // Stored by show(listener) and called with the gift at the tapped cell's bound position.
        private var onItemClickListener: ((gift: GiftList.Gift) -> Unit)? = null
        // When set, receives the new switch state before the displayed list is swapped.
        private var textGiftChangeCallback: ((isChecked: Boolean) -> Unit)? = null

        // Undoes what show(listener) set up (receiver registration and the recharge button's press
        // effect) before the dialog closes.
        override fun dismiss() {
            LocalBroadcastManager.getInstance(this@TextGiftDialog.context).unregisterReceiver(refreshCoinsReceiver)
            PressEffectUtil.removePressEffect(rechargeButton)
            super.dismiss()
        }

        // Resets the switch first, so every showing starts on the ordinary gift list.
        fun show(onItemClickListener: (gift: GiftList.Gift) -> Unit) {
            // This fires the checked-change listener only if the switch was on, which copies
            // giftList back into datas.
            textGiftSwitch.isChecked = false
            LocalBroadcastManager.getInstance(this@TextGiftDialog.context).registerReceiver(refreshCoinsReceiver,
                    refreshCoinsIntentFilter)
            updateCoinsFromServer()
            this.onItemClickListener = onItemClickListener
            PressEffectUtil.addPressEffect(rechargeButton)
            show()
        }

        // Index in datas of the highlighted cell; -1 highlights nothing. After each list swap it
        // is clamped into range: with 7 selected and a new list of 5 items it becomes 4, and with
        // an empty list it becomes 0.
        private var selectedPosition = -1

    // Sizes the grid from the screen width, wires the recharge button, and makes the switch choose
    // which cached list fills datas.
    private fun initView() {
        val itemHeight = ScreenUtil.dp2px(84)
        // The returned itemWidth sizes every cell and spanCount becomes the grid's column count,
        // with each cell 84dp tall.
        val itemDpInfo = OtherUtil.calcGridViewItemAttributes(activity.resources.displayMetrics.widthPixels, itemHeight, 0, 4)
        // itemParams is one shared object given to every item view, so it has to be sized here
        // before the adapter creates any holder.
        itemParams.width = itemDpInfo.itemWidth
        itemParams.height = itemHeight
        this.recyclerView.layoutManager = GridLayoutManager(this@TextGiftDialog.context, itemDpInfo.spanCount, RecyclerView.VERTICAL, false)
        this.recyclerView.adapter = GiftAdapter()
        onClick(rechargeButton) {
            RechargeDialog.show(activity)
        }
        // Each toggle replaces the contents of datas with a copy of the matching cache rather than
        // pointing at the cache itself.
        textGiftSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (textGiftChangeCallback != null) {
                textGiftChangeCallback?.invoke(isChecked)
            }
                if (isChecked) {
                    this.datas.clear()
                    this.datas.addAll(this.textGiftList)
                this.selectedPosition = if (this.selectedPosition >= this.datas.size)
                        if (this.datas.isNotEmpty()) this.datas.size - 1 else 0
                    else this.selectedPosition
                    this.recyclerView.adapter!!.notifyDataSetChanged()
                } else {
                    this.datas.clear()
                    this.datas.addAll(this.giftList)
                this.selectedPosition = if (this.selectedPosition >= this.datas.size)
                        if (this.datas.isNotEmpty()) this.datas.size - 1 else 0
                    else this.selectedPosition
                    this.recyclerView.adapter!!.notifyDataSetChanged()
                }
            }
    }

    //文字礼物列表
    private fun initTextGiftData() {
        // Requests the text gift list. A failed or empty response leaves the previous textGiftList
        // untouched.
        post(this,"user/info")
                .addParam("infos", Apis.getApiUserInfo("gift_list"))
                .addParam("is_gift_text", 1) //表明获取的是文字礼物列表
                .addParam("type", 1)
                .addParam("created_in", "avchat")
                .addParam("created_in_id", 0).start(GiftList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (!it.giftList.isNullOrEmpty()) {
                        this.textGiftList.clear()
                        this.textGiftList.addAll(it.giftList)
                            if (this.textGiftSwitch.isChecked) { //如果点开自动显示文字礼物
                                this.datas.clear()
                                this.datas.addAll(it.giftList)
                            this.selectedPosition = if (this.selectedPosition >= this.datas.size)
                                    if (this.datas.isNotEmpty()) this.datas.size - 1 else 0
                                else this.selectedPosition
                                this.recyclerView.adapter!!.notifyDataSetChanged()
                            }
                        }
                }
                }
    }

    // 非文字礼物列表
    private fun initGiftData() {
        // Requests the ordinary gift list with the same parameters minus the text flag. A failed
        // or empty response keeps the previous giftList.
        post(this,"user/info")
                .addParam("infos", Apis.getApiUserInfo("gift_list"))
                .addParam("type", 1)
                .addParam("created_in", "avchat")
                .addParam("created_in_id", 0).start(GiftList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (!it.giftList.isNullOrEmpty()) {
                        this.giftList.clear()
                        this.giftList.addAll(it.giftList)
                        if (!this.textGiftSwitch.isChecked) { //默认查询的是非文字礼物，让默认显示非文字礼物
                                this.datas.clear()
                                this.datas.addAll(it.giftList)
                            this.selectedPosition = if (this.selectedPosition >= this.datas.size)
                                    if (this.datas.isNotEmpty()) this.datas.size - 1 else 0
                                else this.selectedPosition
                                this.recyclerView.adapter!!.notifyDataSetChanged()
                            }
                        }
                }
                }
    }

    // The receiver reads a "coins" string extra, and the !! throws if a broadcast of this action
    // arrives without it.
    private val refreshCoinsIntentFilter = IntentFilter("com.solrorel.vshow.action.refreshCoins")
    private val refreshCoinsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCoins(intent.getStringExtra("coins")!!)
        }
    }

    // Shows the balance formatted by format3Num. It is public, so outside code can push a new
    // balance directly.
    fun updateCoins(coins: String) {
        this.coinsView.text = OtherUtil.format3Num(coins)
    }

    // Fetches the current balance each time the dialog is shown. On a request error the displayed
    // value is left as it was.
    private fun updateCoinsFromServer() {
        post(this,"user/info")
                .addParam("infos", Apis.getApiUserInfo("coins"))
                .start(User::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        updateCoins(it.coins)
                    }
                }
    }

    // Starts as WRAP_CONTENT and is resized by initView; every GiftViewHolder assigns this same
    // instance to its item view.
    private val itemParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // Holds one grid cell plus a small vertical list of flag images. Each findViewById uses !!, so
    // a layout without these ids fails when the holder is created.
    inner class GiftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgView = itemView.findViewById<View>(R.id.img)!! as ImageView
        val nameView = itemView.findViewById<View>(R.id.name)!! as TextView
        val priceView = itemView.findViewById<View>(R.id.price)!! as TextView
        private val flagsView = itemView.findViewById<View>(R.id.flags)!! as RecyclerView
        private val flagItemParams = RecyclerView.LayoutParams(ScreenUtil.dp2px(24), ScreenUtil.dp2px(12))
        private val flags = ArrayList<String>()
        private val flagAdapter = FlagAdapter()
        val giftListItem = itemView.findViewById<View>(R.id.giftListItem)!!

        // Copies the flags into this holder's own list so the nested adapter never depends on the
        // caller's list.
        fun setFlags(flags: List<String>) {
            this.flags.clear()
            this.flags.addAll(flags)
            this.flagAdapter.notifyDataSetChanged()
        }

        init {
            itemView.layoutParams = itemParams
            // The tag is the position written in onBindViewHolder, and it is used to look up the
            // gift in datas.
            itemView.setOnClickListener {
                if (onItemClickListener != null) {
                    onItemClickListener?.invoke(datas[it.tag as Int])
                }
            }
            priceView.typeface = FontsUtil.centuryGothicBold
            flagsView.layoutManager = LinearLayoutManager(this@TextGiftDialog.context, RecyclerView.VERTICAL, false)
            // Adds a 1dp gap above every flag except the first, so the flags stack without a
            // leading gap.
            flagsView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                    if (itemPosition != 0) {
                        outRect.set(0, ScreenUtil.dp2px(1), 0, 0)
                    }
                }
            })
            flagsView.adapter = flagAdapter
        }

        // Every flag view in this holder shares the 24dp by 12dp flagItemParams.
        private inner class FlagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.layoutParams = flagItemParams
            }
        }

        private inner class FlagAdapter : RecyclerView.Adapter<FlagViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagViewHolder {
                // Flag views are built in code with no layout file. CENTER_INSIDE keeps each image
                // within the small flag slot without enlarging it.
                val imageView = ImageView(this@TextGiftDialog.context)
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                return FlagViewHolder(imageView)
            }

            override fun getItemCount() = this@GiftViewHolder.flags.size

            override fun onBindViewHolder(holder: FlagViewHolder, position: Int) {
                ImageLoader.displayImage(activity,flags[position], holder.itemView as ImageView)
            }
        }
    }

    private val datas = ArrayList<GiftList.Gift>()
    private val textGiftList = ArrayList<GiftList.Gift>() //文字礼物列表
    private val giftList = ArrayList<GiftList.Gift>() //非文字礼物列表

        // Runs after every property above has been initialized; initView depends on itemParams and
        // datas, so this block must stay below those declarations.
        init {
            setWindowAttributes(this@TextGiftDialog, DialogStyle.STYLE_BOTTOM_DIALOG)
            // Stretches the dialog across the full screen width.
            window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Leaves the content behind the dialog undimmed.
            window!!.setDimAmount(0f)
            setContentView(R.layout.dialog_text_gift)
            initView()
            initTextGiftData()
            // Both requests run independently, and whichever finishes first fills only its own
            // cache. datas is filled only from the response that matches the current switch state.
            initGiftData() //获取非文字礼物，用于切换文字显示
        }

    private inner class GiftAdapter : RecyclerView.Adapter<GiftViewHolder>() {

        private val inflater = LayoutInflater.from(this@TextGiftDialog.context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GiftViewHolder(inflater.inflate(R.layout.gift_list_item, parent, false))

        override fun getItemCount() = this@TextGiftDialog.datas.size

        /**
         * Fills a cell and sets or clears the highlight on every bind, because holders are
         * recycled and would otherwise keep another cell's state.
         */
        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
            val gift = datas[position]
            // Loads the gift image with the extra size arguments 144 and 144.
            ImageLoader.displayImage(activity, gift.filename, holder.imgView, 144,144)
            holder.nameView.text = gift.name
            holder.priceView.text = OtherUtil.format3Num(gift.price)
            if(position === selectedPosition) {
               holder.giftListItem.isSelected = true
               holder.priceView.isSelected =  true
                holder.nameView.isSelected =  true
            } else {
               holder.giftListItem.isSelected = false
               holder.priceView.isSelected =  false
                holder.nameView.isSelected =  false
            }
            val tips = gift.tips
            // A null or empty tips value becomes an empty list, which clears flags left over from
            // a recycled cell.
            holder.setFlags(if (tips == null || tips.isEmpty()) ArrayList() else gift.tips)
            // Records the bound position for the click handler in GiftViewHolder's init.
            holder.itemView.tag = position
        }


        /**
         * The press effect is added while the cell is attached to the window and removed on
         * detach, so recycled views don't accumulate effects.
         */
        override fun onViewAttachedToWindow(holder: GiftViewHolder) {
            super.onViewAttachedToWindow(holder)
            PressEffectUtil.addPressEffect(holder.itemView)
        }

        override fun onViewDetachedFromWindow(holder: GiftViewHolder) {
            super.onViewDetachedFromWindow(holder)
            PressEffectUtil.removePressEffect(holder.itemView)
        }

    }
    }

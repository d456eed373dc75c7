package com.solrorel.vshow.modules.gift

import androidx.viewpager.widget.ViewPager

interface IGiftListView {
    interface OnSendListener {
        fun onSend(gift: IGift)
        fun onCancel(gift: IGift)
    }

    fun getTitle(): String
    /**
     * Any of the dialog, ViewPager or listener may be null, so implementations must tolerate
     * nulls.
     */
    fun attached(giftDialog: GiftDialog?, parent: ViewPager?, onSendListener: OnSendListener?)
    fun onShowingChanged(showing: Boolean)
    fun onGiftDialogDismissed()
    fun refreshData()
    fun forceStopSend()
}

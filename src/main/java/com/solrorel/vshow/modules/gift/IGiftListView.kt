package com.solrorel.vshow.modules.gift

import androidx.viewpager.widget.ViewPager

interface IGiftListView {
    interface OnSendListener {
        fun onSend(gift: IGift)
        fun onCancel(gift: IGift)

        /**
         * A long press on a combo gift started a combo; its release ends it with onCancel.
         */
        fun onStartCombo(gift: IGift)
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

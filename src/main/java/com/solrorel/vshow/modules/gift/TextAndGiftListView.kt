/*
 * Loads the gift list for a page that sends gifts with text, using the same "user/info" request as
 * the avchat list plus is_gift_text=1. The list reaches the callback only on success. The page
 * title comes from the gift string resource.
 */
package com.solrorel.vshow.modules.gift

import android.content.Context
import android.util.AttributeSet
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode

class TextAndGiftListView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractGiftListView(context, attrs, defStyleAttr) {
    override fun loadData(callback: (GiftList) -> Unit) {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("gift_list"))
                .addParam("is_gift_text", 1)
                .addParam("type", 1)
                .addParam("created_in", "avchat")
                .addParam("created_in_id", 0)
                .start(GiftList::class.java) {
                    // Failed requests are dropped silently: the callback never fires and the page
                    // keeps whatever it showed before.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        callback(it)
                    }
                }
    }

    override fun getTitle(): String {
        return context.getString(R.string.gift)
    }

}

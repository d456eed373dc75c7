/*
 * Loads the gift list for a gift page by posting a "user/info" request for gift_list info, with
 * type 1 and creation context "avchat", id 0. The list reaches the callback only when the request
 * succeeds. The page title comes from the gift string resource.
 */
package com.solrorel.vshow.modules.gift

import android.content.Context
import android.util.AttributeSet
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode

class AVChatGiftListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AbstractGiftListView(context, attrs, defStyleAttr) {

    override fun loadData(callback: (GiftList) -> Unit) {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("gift_list"))
                .addParam("type", 1)
                .addParam("created_in", "avchat")
                .addParam("created_in_id", 0)
                .start(GiftList::class.java){
                    // On any other error code the callback is never called, so the page receives
                    // no data and no error signal.
                    if(it.requestErrorCode== ErrorCode.NO_ERROR) {
                        callback(it)
                    }
                }
    }

    override fun getTitle(): String {
        return context.getString(R.string.gift)
    }

}

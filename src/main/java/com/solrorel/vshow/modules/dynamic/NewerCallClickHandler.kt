/*
 * Click handler for a new-user row that passes the adapter's activity and the row's uid to
 * AVChatManager.call.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.avchat.AVChatManager

internal class NewerCallClickHandler(private val adapter: SquareActivity.NewerAdapter,
                            private val data: NewUserList.UserInfo
) : (View)->Unit {

    override fun invoke(it: View) {
        AVChatManager.call(adapter.activity, data.uid)
    }
}

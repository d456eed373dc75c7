/*
 * Shared response handler: only a reply with NO_ERROR makes IndexMsgEvent update messages with -2,
 * and any error is ignored.
 */
package com.solrorel.vshow.modules.party

import com.solrorel.vshow.modules.chat.observer.IndexMsgEvent
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode

object MarkReadCallback  : (BaseResponseEntity) -> Unit{
    override fun invoke(p1: BaseResponseEntity) {
        if (p1.requestErrorCode == ErrorCode.NO_ERROR) {
            IndexMsgEvent.getInstance().onUpdateMessage(-2)
        }
    }

}

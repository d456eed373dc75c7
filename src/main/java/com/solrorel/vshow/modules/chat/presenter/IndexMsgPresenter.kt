/*
 * Registers itself with the shared IndexMsgEvent singleton on construction and forwards each Int
 * notification to updateMessageList of the wrapped fragment; stop must be called to unregister.
 */
package com.solrorel.vshow.modules.chat.presenter

import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.modules.chat.observer.IndexMsgEvent
import com.solrorel.vshow.modules.main.IndexMsgFragment
import com.solrorel.vshow.modules.message.MessageFragment
import com.solrorel.vshow.modules.message.SystemMessageFragment
import java.util.Observable
import java.util.Observer

// 监听首页消息事件，通知对应的消息页面刷新列表
class IndexMsgPresenter(view: BaseFragment) : Observer {
    private var view: BaseFragment

    init {
        this.view = view
    }

    /**
     * Runs after the view is assigned above, so an immediate notification already finds view set.
     */
    init {
        IndexMsgEvent.getInstance().addObserver(this)
    }

    override fun update(
        observable: Observable?,
        arg: Any?
    ) {
        if (observable is IndexMsgEvent) {
            // Views of any other type are ignored; a null or non-Int arg makes the cast throw.
            if (view is MessageFragment){
                (view as MessageFragment).updateMessageList(arg as Int)
            } else if (view is IndexMsgFragment){
                (view as IndexMsgFragment).updateMessageList(arg as Int)
            } else if (view is SystemMessageFragment){
                (view as SystemMessageFragment).updateMessageList(arg as Int)
            }
        }
    }

    /**
     * Without this call, the singleton keeps this presenter and its fragment reachable and
     * notified.
     */
    fun stop() {
        IndexMsgEvent.getInstance().deleteObserver(this)
    }
}

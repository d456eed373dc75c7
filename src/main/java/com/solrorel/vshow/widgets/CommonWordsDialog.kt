/*
 * Shows the user's saved chat-up phrases as a single-choice list and hands the chosen one back to
 * the caller. show(callback) stores the callback, registers a local broadcast receiver and fetches
 * the list from "user-chat-up/index". Each successful response replaces datas, clamps selPosition
 * and redraws the list. The chat-up button returns the phrase at selPosition, or null, and saves
 * that index in preferences; close returns null. Both buttons dismiss, which unregisters the
 * receiver. The edit button opens ChatUpWordsActivity, and a "refreshCommentWords" broadcast makes
 * the dialog fetch again.
 */
package com.solrorel.vshow.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.ChatUpWordsActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.dialog_common_words.*

/**
 * 常用搭讪语对话框
 */
class CommonWordsDialog(context: Context) : AppCompatDialog(context, 0) {
    private var callback: ((ChatUpList.ChatUpText?) -> Unit)? = null
    private val datas = ArrayList<ChatUpList.ChatUpText>()
    // Index of the highlighted row, starting from the index saved by the last chat-up click; it is
    // written back to preferences only on that click, not on close.
    var selPosition = PreferencesManager.chatUpWordsPosition
    private lateinit var adapter: WordsAdapter
    private var broadcastManager: LocalBroadcastManager? = null
    // Registered in receiveRefresh and unregistered in dismiss, so broadcasts trigger a refetch
    // only between show(callback) and dismiss.
    private val mAdDownLoadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            //获取用户常用语
            getWordsFromServer()
        }
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setDimAmount(0.3f)
        setContentView(R.layout.dialog_common_words)

        // Not cancelable, so close and chat-up are the ways out, and both report back through the
        // callback.
        setCancelable(false)
        dialogCommonWordsClose.onClick {
            callback?.invoke(null)
            dismiss()
        }
        // 搭讪
        dialogCommonWordsChatUp.onClick {
            // Returns null when nothing was loaded or the index is past the list; for example,
            // with 3 phrases and selPosition 5 the caller gets null.
            callback?.invoke(if (datas.isEmpty() || selPosition >= datas.size) null else datas[selPosition])
            PreferencesManager.editConfig().setChatUpWordsPosition(selPosition).apply()
            dismiss()
        }
        // 编辑常用语
        dialogCommonWordsSet.onClick {
            context.startActivity(Intent(context, ChatUpWordsActivity::class.java))
        }
        dialogCommonWordsList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = WordsAdapter()
        dialogCommonWordsList.adapter = adapter

        // 添加点击效果
        PressEffectUtil.addPressEffect(dialogCommonWordsClose, dialogCommonWordsChatUp, dialogCommonWordsSet)
    }

    override fun dismiss() {
        // 移除点击效果
        PressEffectUtil.removePressEffect(dialogCommonWordsClose, dialogCommonWordsChatUp, dialogCommonWordsSet)
        // Null when show(callback) was never called, in which case there is no receiver to remove.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)

        super.dismiss()

    }

    fun show(callback: (ChatUpList.ChatUpText?) -> Unit) {
        this.callback = callback
        // The receiver is registered before the first fetch, so a refresh sent while phrases are
        // edited in ChatUpWordsActivity is handled.
        receiveRefresh()
        getWordsFromServer()
        show()
    }

    /**
     * 获取用户常用语
     */
    private fun getWordsFromServer() {
        post(this, "user-chat-up/index")
                .addParam("is_setting", 0)
                .start(ChatUpList::class.java) {
                    // On an error, the previous list, selection and visibility stay as they were.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        datas.clear()
                        if (!it.data.isNullOrEmpty())
                            datas.addAll(it.data)
                        // Clamps a stale index: a saved position of 4 with 2 phrases returned
                        // becomes 0, while position 1 stays 1.
                        selPosition = if (selPosition >= datas.size) 0 else selPosition

                        // 显示或隐藏 空视图和 列表
                        if (datas.isEmpty()) {
                            dialogCommonWordsEmpty.visibility = View.VISIBLE
                            dialogCommonWordsList.visibility = View.GONE
                        } else {
                            dialogCommonWordsEmpty.visibility = View.GONE
                            dialogCommonWordsList.visibility = View.VISIBLE
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
    }

    private fun receiveRefresh() {
        broadcastManager = LocalBroadcastManager.getInstance(context)
        val intent = IntentFilter()
        intent.addAction("com.solrorel.vshow.action.refreshCommentWords")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intent)

    }

    inner class WordsAdapter : RecyclerView.Adapter<WordsViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordsViewHolder {
            return WordsViewHolder(inflater.inflate(R.layout.item_words, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: WordsViewHolder, position: Int) {
            // Checkbox and text selection both follow selPosition, so exactly one row appears
            // chosen when the index is in range.
            holder.itemWordsSel.isChecked = position == selPosition
            holder.itemWordsText.isSelected = position == selPosition
            holder.itemWordsText.text = datas[position].content
            holder.itemView.onClick {
                // position is the value captured at bind time; notifyDataSetChanged rebinds every
                // row, so the old row unchecks and listeners get current positions.
                selPosition = position
                notifyDataSetChanged()
            }
        }
    }

    inner class WordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemWordsSel = itemView.findViewById<CheckBox>(R.id.itemWordsSel)
        val itemWordsText = itemView.findViewById<TextView>(R.id.itemWordsText)
    }
}

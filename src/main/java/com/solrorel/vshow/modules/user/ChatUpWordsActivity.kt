/*
 * Shows the user's list of chat-up phrases from the server and lets them add, edit and delete
 * phrases, with an edit mode that swaps each row's review status for edit and delete buttons.
 * getWordsFromServer replaces the shared `datas` list and sets which views are visible.
 * WordsAdapter reads `datas` and `isEdit` on every bind. The add, edit and delete actions each
 * send a request, then reload, patch or remove entries locally. Pressing back sends a local
 * broadcast so other screens can reload their phrases.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.modules.dynamic.ChatUpDialog
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class ChatUpWordsActivity : AppBarActivity() {

    /**
     * Backing list for WordsAdapter. It is cleared and refilled on each successful fetch and
     * changed in place by edit and delete. Its size also sets the limit of five for the add
     * button.
     */
    val datas = ArrayList<ChatUpList.ChatUpText>()
    /**
     * When true, rows show delete and edit buttons and the add button is hidden. When false, rows
     * show their review status.
     */
    private var isEdit = false
    /**
     * Shown to the left of the status text only for rows whose checked_state is neither 0 nor 1.
     */
    private lateinit var drawable: Drawable
    private lateinit var adapter: WordsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_up_words)
        setTitle(getString(R.string.chat_up_words))

        val extraButtonLayout = LayoutInflater.from(this)
            .inflate(R.layout.withdrawal_activity_extra_button_layout, null, false)
        setExtraButtonLayout(extraButtonLayout)
        // isEdit is still false here, so the button always starts with the edit label.
        findViewById<TextView>(R.id.integralRecordButton).text =
            getString(if (isEdit) R.string.cancel else R.string.edit)
        drawable = resources.getDrawable(R.drawable.cuowu_icon, null)
        // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to the
        // intrinsic size once here.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        findViewById<RecyclerView2>(R.id.chatUpWordsList).apply {
            layoutManager = LinearLayoutManager(this@ChatUpWordsActivity)
            // Inside this apply, `adapter` is the RecyclerView's property, so the same instance is
            // also stored in the activity field for later notify calls.
            adapter = WordsAdapter().apply {
                this@ChatUpWordsActivity.adapter = this
            }
        }
        // With load-more off, only pull-to-refresh (STATUS_REFRESHING) triggers a refetch.
        findViewById<RecyclerView2>(R.id.chatUpWordsList).setEnableLoadMore(false)
        findViewById<RecyclerView2>(R.id.chatUpWordsList).setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                getWordsFromServer()
            }
        }

        getWordsFromServer()

        // Toggling rebinds every row so each one switches between buttons and status.
        findViewById<TextView>(R.id.integralRecordButton).onClick {
            isEdit = !isEdit
            findViewById<TextView>(R.id.integralRecordButton).text =
                getString(if (isEdit) R.string.cancel else R.string.edit)
            // Add is shown only outside edit mode and with fewer than five phrases. For example,
            // with 5 phrases it stays hidden in both modes.
            findViewById<TextView>(R.id.chatUpWordsAdd).visibility =
                if (isEdit || datas.size >= 5) View.GONE else View.VISIBLE
            adapter.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.chatUpWordsAdd).onClick { add() }

        PressEffectUtil.addPressEffect(
            findViewById<TextView>(R.id.integralRecordButton),
            findViewById<TextView>(R.id.chatUpWordsAdd)
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This is sent only from the back-press path, after the activity has begun finishing.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("com.solrorel.vshow.action.refreshCommentWords"))
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
            findViewById<TextView>(R.id.integralRecordButton),
            findViewById<TextView>(R.id.chatUpWordsAdd)
        )
    }

    /**
     * Sends is_setting=1. On a failed request `datas` and the views are left as they were.
     */
    fun getWordsFromServer() {
        post(this, "user-chat-up/index")
            .addParam("is_setting", 1)
            .start(ChatUpList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // A null or empty data field leaves the list empty, which shows the empty view
                    // and hides the edit button.
                    datas.clear()
                    if (!it.data.isNullOrEmpty()) {
                        datas.addAll(it.data!!)
                    }

                    if (datas.isNotEmpty()) {
                        findViewById<TextView>(R.id.chatUpWordsEmpty).visibility = View.GONE
                        findViewById<RecyclerView2>(R.id.chatUpWordsList).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.integralRecordButton).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.chatUpWordsEmpty).visibility = View.VISIBLE
                        findViewById<RecyclerView2>(R.id.chatUpWordsList).visibility = View.GONE
                        findViewById<TextView>(R.id.integralRecordButton).visibility = View.GONE
                    }

                    if (isEdit || datas.size >= 5) {
                        findViewById<TextView>(R.id.chatUpWordsAdd).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.chatUpWordsAdd).visibility = View.VISIBLE
                    }

                    adapter.notifyDataSetChanged()
                }
                // Ends a pull-to-refresh, whether the request succeeded or failed.
                findViewById<RecyclerView2>(R.id.chatUpWordsList)
                    .setLoadStatus(LoadStatus.STATUS_NORMAL)
            }
    }

    /**
     * Item id 0 opens the edit dialog and id 1 deletes the phrase at this position.
     */
    fun longClick(position: Int) {
        BSheetDialog.Builder(this)
            .addItem(0, R.string.edit)
            .addItem(1, getString(R.string.delete), Color.parseColor("#FF2C55"))
            .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                override fun onItemClick(id: Int) {
                    when (id) {
                        0 -> edit(position)
                        1 -> delete(position)
                    }
                }
            })
            .build()
            .show()
    }

    private fun add() {
        // The dialog starts empty. Only id 0 with non-empty text sends a store request.
        ChatUpDialog(this).show("") { id, text ->
            if (id == 0 && text.isNotEmpty()) {
                post(this, "user-chat-up/store")
                    .addParam("id", "")
                    .addParam("content", text)
                    .start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            // After a successful add, the full list is reloaded rather than
                            // inserted locally.
                            getWordsFromServer()
                        }
                    }
            }
        }
    }

    fun edit(position: Int) {
        // The item is captured before the dialog opens, so the callback updates this object even
        // if it has moved in the list.
        val info = datas[position]
        ChatUpDialog(this).show(info.content) { id, text ->
            if (id == 0 && text.isNotEmpty() && text != info.content) {
                post(this, "user-chat-up/store")
                    .addParam("id", info.id)
                    .addParam("content", text)
                    .start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            info.content = text
                            // The row is patched locally without a refetch. checked_state goes
                            // back to 0, so the row shows the auditing status again.
                            info.checked_state = 0
                            datas[position] = info
                            adapter.notifyItemChanged(position)
                        }
                    }
            }
        }
    }

    fun delete(position: Int) {
        // Returns early when the position passed in is out of range.
        if (position >= datas.size) {
            return
        }
        post(this, "user-chat-up/delete")
            .addParam("id", datas[position].id)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    datas.removeAt(position)
                    // In edit mode, add stays hidden only while phrases remain. For example,
                    // deleting the last phrase in edit mode leaves the list empty, so add becomes
                    // visible.
                    findViewById<TextView>(R.id.chatUpWordsAdd).visibility =
                        if ((isEdit && datas.isNotEmpty()) || datas.size >= 5) View.GONE else View.VISIBLE
                    if (datas.isEmpty()) {
                        // An empty list leaves edit mode and resets the button label to edit,
                        // although that button is hidden.
                        isEdit = false
                        findViewById<TextView>(R.id.chatUpWordsEmpty).visibility = View.VISIBLE
                        findViewById<RecyclerView2>(R.id.chatUpWordsList).visibility = View.GONE
                        findViewById<TextView>(R.id.integralRecordButton).visibility = View.GONE
                        findViewById<TextView>(R.id.integralRecordButton).text =
                            getString(if (isEdit) R.string.cancel else R.string.edit)
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter.notifyItemRemoved(position)
                        // Rebinds the rows after the removed one so their click handlers pick up
                        // the shifted positions. For example, removing position 1 from 4 items
                        // leaves 3, so rows 1 and 2 are rebound.
                        adapter.notifyItemRangeChanged(position, adapter.itemCount - position)
                    }
                }
            }
    }

    /**
     * Caches the row's text, delete, edit and status views so each bind skips the lookups.
     */
    inner class WordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemEditWordsText = itemView.findViewById<TextView>(R.id.itemEditWordsText)
        val itemEditWordsDelete = itemView.findViewById<TextView>(R.id.itemEditWordsDelete)
        val itemEditWordsEdit = itemView.findViewById<TextView>(R.id.itemEditWordsEdit)
        val itemEditWordsStatus = itemView.findViewById<TextView>(R.id.itemEditWordsStatus)
    }

    inner class WordsAdapter : RecyclerView.Adapter<WordsViewHolder>() {
        private val inflater = LayoutInflater.from(this@ChatUpWordsActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordsViewHolder {
            return WordsViewHolder(inflater.inflate(R.layout.item_edit_words, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * Rows read `datas` and `isEdit` directly, so any change to either needs a notify call
         * before it shows.
         */
        override fun onBindViewHolder(holder: WordsViewHolder, position: Int) {
            val info = datas[position]
            holder.itemEditWordsText.text = info.content

            if (isEdit) {
                holder.itemEditWordsDelete.visibility = View.VISIBLE
                holder.itemEditWordsEdit.visibility = View.VISIBLE
                holder.itemEditWordsStatus.visibility = View.GONE
            } else {
                holder.itemEditWordsDelete.visibility = View.GONE
                holder.itemEditWordsEdit.visibility = View.GONE
                holder.itemEditWordsStatus.visibility = View.VISIBLE
            }

            // A value of 0 is shown as auditing and 1 as audited. Any other value is shown as
            // failed, with the error icon.
            when (info.checked_state) {
                0 -> {
                    holder.itemEditWordsStatus.text = getString(R.string.auditing)
                    holder.itemEditWordsStatus.setTextColor(resources.getColor(R.color.mediumTextColor))
                    holder.itemEditWordsStatus.setCompoundDrawables(null, null, null, null)
                }
                1 -> {
                    holder.itemEditWordsStatus.text = getString(R.string.audited)
                    holder.itemEditWordsStatus.setTextColor(Color.parseColor("#37D5B1"))
                    holder.itemEditWordsStatus.setCompoundDrawables(null, null, null, null)
                }
                else -> {
                    holder.itemEditWordsStatus.text = getString(R.string.audit_failed)
                    holder.itemEditWordsStatus.setTextColor(Color.parseColor("#FF2C55"))
                    holder.itemEditWordsStatus.setCompoundDrawables(drawable, null, null, null)
                }
            }

            // These handlers capture the bind-time position, which is why delete rebinds the rows
            // that shift.
            holder.itemEditWordsDelete.onClick { delete(position) }
            holder.itemEditWordsEdit.onClick { edit(position) }
            // Returning true consumes the long press.
            holder.itemView.setOnLongClickListener { longClick(position);true; }
            // The press effect is added on every bind and removed again in onViewRecycled.
            PressEffectUtil.addPressEffect(
                holder.itemEditWordsDelete,
                holder.itemEditWordsEdit
            )
        }

        override fun onViewRecycled(holder: WordsViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(
                holder.itemEditWordsDelete,
                holder.itemEditWordsEdit
            )
        }

    }
}

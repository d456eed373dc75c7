/*
 * Lists search history keywords, treating position 0 as a header row with a clear button and every
 * later position as a keyword. The backing list is shared with SearchHistoryFragment, which puts a
 * placeholder at index 0 for that header, so each change made here is seen there. Tapping a
 * keyword calls SearchActivity.search. Long-pressing a keyword opens a bottom sheet whose delete
 * item reports through OnItemDeleteListener before removing the entry. The header's clear button
 * empties the list once the server call succeeds.
 */
package com.solrorel.vshow.modules.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.widgets.BSheetDialog
import java.util.ArrayList

class SearchHistoryAdapter(private val context: SearchActivity, val mDatas: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemDeleteListener: OnItemDeleteListener? = null

    companion object {
        private val SEARCH_HISTORY_CONTENT = 1
        private val SEARCH_HISTORY_HEAD = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SEARCH_HISTORY_CONTENT)
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false))
        else
            ViewHolderFoot(LayoutInflater.from(parent.context).inflate(R.layout.item_search_head, parent, false))
    }

    /**
     * Click handlers capture the bound position; notifyDataSetChanged after each removal rebinds
     * every row, so the captured indexes follow the shorter list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            SEARCH_HISTORY_CONTENT -> {
                (holder as ViewHolder).let {
                    it.name.text = mDatas[position]
                    it.name.setOnClickListener {
                        context.search(mDatas[position])
                    }
                    it.name.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View?): Boolean {
                            delKeyWord(position)
                            return true
                        }
                    })
                }
            }
            SEARCH_HISTORY_HEAD -> {
                (holder as ViewHolderFoot).clear.setOnClickListener {
                    // The list is emptied only when the request returns NO_ERROR; the header
                    // placeholder goes too, so the item count drops to zero.
                    Requester.post("search/clear", "clear").start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            mDatas.clear()
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    private fun delKeyWord(position: Int) {
        BSheetDialog.Builder(context)
                .addItem(0, R.string.delete)
                .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(which: Int) {
                        // With no registered listener the delete item does nothing and the entry
                        // stays.
                        if (onItemDeleteListener != null) {
                            // The count is taken before removal and leaves out the header: for
                            // ["", "a"] it is 1, which tells the listener the last keyword is
                            // being deleted.
                            onItemDeleteListener!!.onItemDelete(mDatas.size - 1, mDatas[position])
                            mDatas.removeAt(position)
                            notifyDataSetChanged()
                        }
                    }
                }).build().show()

    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    fun setonItemDeleteListener(onItemDeleteListener: OnItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView

        init {
            name = itemView.findViewById(R.id.tv_name)
        }
    }


    /**
     * Receives the keyword count from before the deletion and the keyword being deleted.
     */
    interface OnItemDeleteListener {
        fun onItemDelete(count: Int, delKey: String)
    }

    inner class ViewHolderFoot(inflate: View) : RecyclerView.ViewHolder(inflate) {
        val clear: TextView

        init {
            clear = inflate.findViewById(R.id.clear_search_history)
        }
    }

    /**
     * Position 0 is the header whatever string it holds, so the data list must reserve index 0 for
     * it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) SEARCH_HISTORY_HEAD else SEARCH_HISTORY_CONTENT
    }
}

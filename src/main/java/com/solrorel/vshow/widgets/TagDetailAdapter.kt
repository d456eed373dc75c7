/*
 * Binds each tag name into a selectable pill. The selected state comes from the hosting
 * AddTagActivity's currentSelectedTagArr, not from this adapter's data. A tap adds or removes the
 * tag through the activity, with at most six selected. Every row is then rebound so each pill's
 * look follows the activity's list.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.UserTagList
import com.solrorel.vshow.modules.user.AddTagActivity
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ToastUtils

/**
 * 标签详情Adapter
 */
class TagDetailAdapter(
    private val context : Context,
    private val mDatas: ArrayList<UserTagList.TagData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sel_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val name = mDatas[position].name
        (holder as ViewHolder).name.text = name
        // The context must be an AddTagActivity; any other context fails this cast on the first
        // bind.
        if ((context as AddTagActivity).currentSelectedTagArr.contains(name)) {
            // Selected tags show the check icon, a white-tinted filled background and accent text;
            // unselected ones show an outline and primary text.
            holder.selBox.visibility = View.VISIBLE
            holder.name.background = context.getDrawable(R.drawable.bg_solid_222_radius_50)
            holder.name.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xffffffffL.toInt())
            holder.name.setTextColor(context.resources.getColor(R.color.colorAccent))

        } else {
            holder.selBox.visibility = View.GONE
            holder.name.background = context.getDrawable(R.drawable.bg_stroke_666_radius_100)
            holder.name.backgroundTintList = null
            holder.name.setTextColor(context.resources.getColor(R.color.primaryTextColor))
        }
        holder.name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The name is read back from the view, so the click acts on the tag the holder
                // shows at click time.
                if (context.currentSelectedTagArr.contains(holder.name.text)) {
                    context.removeSelectedTag(holder.name.text.toString())
                } else {
                    // With six already selected, a seventh is refused with a toast; the deselect
                    // branch has no such limit.
                    if (context.currentSelectedTagArr.size >= 6) {
                        ToastUtils.showToast(R.string.max_tag_num)
                    } else {
                        context.addSelectedTag(holder.name.text.toString())
                    }
                }
                // Rebinds every row so the clicked pill switches style.
                notifyDataSetChanged()
            }
        })
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById<View>(R.id.tv_name) as TextView
        val selBox: ImageView = v.findViewById(R.id.itemSel)
    }
}

/*
 * Lists proof photos for a guild, optionally in edit mode. In edit mode with fewer than six
 * photos, a trailing extra cell acts as an add button that asks the hosting CreateGuildActivity to
 * pick the remaining number of photos. Photo cells load their image and pass taps to the listener
 * set through setOnItemClickListener. In edit mode, a long press on a photo opens a bottom sheet
 * whose delete item calls delPhoto on the host.
 */
package com.solrorel.vshow.modules.guild

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.user.AlbumViewHolder
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.RoundImageView

class GuildProofAdapter(val context: Context, var photoList: List<User.Photo>, private val isEdit: Boolean) : RecyclerView.Adapter<AlbumViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listener: ((Int, RoundImageView) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return AlbumViewHolder(inflater.inflate(R.layout.item_album, parent, false))
    }

    override fun getItemCount(): Int {
        // With isEdit and 4 photos this gives 5 items, the last being the add cell. With 6 photos
        // it gives 6 items and no add cell.
        return if (isEdit && photoList.size < 6) photoList.size + 1 else photoList.size
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        holder.itemAlbumLabel.visibility = View.GONE
        if (isEdit && photoList.size < 6 && position == photoList.size) {
            holder.itemAlbumImage.setImageResource(R.drawable.xc_add)
            holder.itemAlbumImage.onClick {
                if (context is CreateGuildActivity)
                    // Requests the free slots, for example 6 - 4 = 2. If the context is not a
                    // CreateGuildActivity, the tap does nothing.
                    context.selProof(6 - photoList.size)
            }
            // Returning true consumes the long press with no action. This replaces any delete
            // listener left on the view from when it showed a photo.
            holder.itemAlbumImage.setOnLongClickListener { true }
        } else {
            ImageLoader.displayImage(context, photoList[position].filename, holder.itemAlbumImage)
            // The position is captured at bind time. If no listener is set, the tap is ignored.
            holder.itemAlbumImage.onClick { if (listener != null) listener!!(position, holder.itemAlbumImage) }
            if (isEdit) {
                holder.itemAlbumImage.setOnLongClickListener {
                    val builder = BSheetDialog.Builder(context)
                    // The item id 2 is the one onItemClick checks for before deleting.
                    builder.addItem(2, context.getString(R.string.delete))
                    builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                        override fun onItemClick(id: Int) {
                            if (id == 2 && context is CreateGuildActivity) {
                                context.delPhoto(photoList[position])
                            }
                        }
                    })
                    builder.build().show()
                    true
                }
            }
        }
    }

    fun setOnItemClickListener(listener: (Int, RoundImageView) -> Unit) {
        this.listener = listener
    }
}

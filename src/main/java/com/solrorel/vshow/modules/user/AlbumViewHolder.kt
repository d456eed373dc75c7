/*
 * Holds the image, label and delete views of one album list item, looked up once when the holder
 * is created.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.RoundImageView

class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each !! makes construction fail if the item layout lacks that id.
     */
    val itemAlbumImage: RoundImageView = itemView.findViewById<RoundImageView>(R.id.itemAlbumImage)!!
    val itemAlbumLabel: TextView = itemView.findViewById<TextView>(R.id.itemAlbumLabel)!!
    val itemAlbumDel: ImageView = itemView.findViewById<ImageView>(R.id.itemAlbumDel)!!
}

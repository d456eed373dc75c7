/*
 * Lists room members as 36dp circular avatars in a RecyclerView. Tapping an avatar stores that
 * user's uid as selected, rebinds that item so it shows the highlight padding, and opens a
 * UserInfoCardDialog for that uid. When the card closes, the selection resets to 0 and every item
 * is rebound. Each view's tag holds its bound position, which links a tap back to its data row.
 */
package com.solrorel.vshow.modules.avchat

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.UserInfoCardDialog

class RoomUserListAdapter(
        private val activity: Activity,
        private val datas: List<RoomUserList.Data>
) : RecyclerView.Adapter<RoomUserListViewHolder>() {

    private val itemSize = ScreenUtil.dp2px(36)
    private val selectedAvatarPadding = ScreenUtil.dp2px(2)

    /**
     * A value of 0 means no avatar is selected.
     */
    private var selectedUid = 0
    private var userInfoCardDialog: UserInfoCardDialog? = null
    private val onItemClickListener = View.OnClickListener { view ->
        // The view's tag holds the adapter position set in onBindViewHolder
        val position = view.tag as Int
        try {
            // If the tagged position is no longer in datas, the lookup throws, the selection is
            // cleared and no card opens.
            selectedUid = datas[position].uid
        } catch (e: Throwable) {
            selectedUid = 0
            return@OnClickListener
        }
        notifyItemChanged(position)

        val dialog = UserInfoCardDialog(activity)
        userInfoCardDialog = dialog
        dialog.setOnDismissListener {
            selectedUid = 0
            // Rebinds every item rather than one, because only the uid is kept and not the
            // highlighted row's position.
            notifyDataSetChanged()
        }
        dialog.show(selectedUid)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomUserListViewHolder {
        val v = RoundImageView(activity).apply {
            setBackgroundResource(R.drawable.room_user_list_avatar_bg)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setCircle(true)
            layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
            isFocusable = true
            isClickable = true
            setOnClickListener(onItemClickListener)
        }
        return RoomUserListViewHolder(v)
    }

    override fun getItemCount() = datas.size

    override fun onBindViewHolder(holder: RoomUserListViewHolder, position: Int) {
        val data = datas[position]
        // For example, the selected user gets 2dp padding on each side, so the image is inset and
        // the background drawable shows around it.
        val padding = if (data.uid == selectedUid) selectedAvatarPadding else 0
        ImageLoader.displayImage(activity, data.avatar, holder.avatarView, 168, 168)
        holder.avatarView.setPadding(padding, padding, padding, padding)
        holder.avatarView.tag = position
    }

    /**
     * Dismisses the last card opened, and does nothing if no card has been shown yet.
     */
    fun hideUserInfoCard() = userInfoCardDialog?.dismiss()
}

/*
 * Acts on the more-menu sheet of a dynamic by item position: 0 asks for confirmation and deletes
 * the dynamic, 1 opens the report screen, and any other position does nothing. The server deletes
 * the dynamic first, and the local removal, toast and holder callback follow only when the
 * response has no error.
 */
package com.solrorel.vshow.modules.dynamic

import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog

class MoreMenuListener(private val holder: DynamicViewHolder) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(position: Int) {
        when (position) {
            0 -> {
                SelectDialog.Builder(holder.activity).setMessage(R.string.delete_dynamic_sure)
                        .setListener { which, _ ->
                            if (which == 0) {
                                post(
                                        holder.activity,
                                        "dynamic/delete"
                                ).addParam(
                                        "id",
                                        holder.dynamic.id
                                ).start { resp: BaseResponseEntity ->
                                    if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                                        DynamicManager.deleteDynamic(
                                                holder.activity,
                                                holder.dynamic.id
                                        )
                                        ToastUtils.showToast(R.string.delete_success)
                                        // delCallback is optional. When it is null, the dynamic is
                                        // still removed through DynamicManager, but the holder is
                                        // not told.
                                        holder.delCallback?.invoke()
                                    }
                                }
                            }
                        }.build().show()
            }
            1 -> {
                // Passes the "dynamic" type, the dynamic id and its author's uid to the report
                // screen.
                ReportActivity.to(
                        holder.activity,
                        "dynamic",
                        holder.dynamic.id,
                        holder.dynamic.created_by_user.uid
                )
            }
        }
    }
}

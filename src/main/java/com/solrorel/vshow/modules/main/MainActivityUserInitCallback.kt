/*
 * Reacts to a successful user-init response by showing at most one welcome prompt, in priority
 * order: a coin gift dialog, then a prize screen, then a VIP dialog, otherwise loading today's
 * recommendation directly. Each dialog path calls getTodayRecommend when dismissed, so the
 * recommendation load always follows the prompt. It then may request location, asks for
 * notifications once, and marks the activity initialised. A response with any other error code
 * changes nothing.
 */
package com.solrorel.vshow.modules.main

import android.content.Intent
import com.solrorel.vshow.base.launchWithIODispatcher
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.model.UserInitData
import com.solrorel.vshow.modules.other.AssetsPreLoader
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import java.io.File

internal class MainActivityUserInitCallback(private val activity: MainActivity) : (UserInitData) -> Unit {

    override fun invoke(userInit: UserInitData) {
        // 检测是否新人
        if (userInit.requestErrorCode == ErrorCode.NO_ERROR) {
            // Missing data or new_coins counts as 0, so the coin branch is skipped.
            val giveAwayCoins = userInit.data?.new_coins ?: 0
            val signPrize = userInit.data?.new_prize
            val vipModal = userInit.data?.vip_modal
            if (giveAwayCoins > 0) {
                // If the asset is not available, the recommendation is loaded at once so the flow
                // still moves on without the dialog.
                AssetsPreLoader.getAsset("give_away_coins") {
                    if (it != null) {
                        // Unzipping runs on the IO dispatcher, and the dialog is shown back on the
                        // main dispatcher because it touches the UI.
                        activity.launchWithIODispatcher {
                            val savePath = File(FileDirs.fileDir, "give_away_coins_res").absolutePath
                            OtherUtil.unzipFile(File(it.localPath), savePath)
                            withMainDispatcher {
                                GiveAwayCoinsDialog(activity).apply {
                                    setOnDismissListener {
                                        activity.getTodayRecommend()
                                    }
                                    show(giveAwayCoins.toString(), savePath)
                                }
                            }
                        }
                    } else {
                        activity.getTodayRecommend()
                    }
                }
            } else if (signPrize != null) {
                // Setting newMoney to 1 suppresses the notification prompt further down in this
                // method.
                activity.newMoney = 1
                activity.startActivityForResult(
                    Intent(activity, FemaleNewerDialog::class.java)
                        .putExtra("title", signPrize.title)
                        .putExtra("prize", signPrize.prize)
                        .putExtra("unit", signPrize.unit)
                        .putExtra("tips", signPrize.tips1),
                    32
                )
            } else if (vipModal != null) {
                VIPTipsDialog(activity).apply {
                    setOnDismissListener {
                        activity.getTodayRecommend()
                    }
                    show(vipModal)
                }
            } else {
                activity.getTodayRecommend()
            }

            // Location is fetched unless both a coin gift and a prize are present; for example,
            // coins 5 with a null prize still fetches it. The location result is discarded.
            if (giveAwayCoins == 0 || signPrize == null) {
                // 获取下定位信息
                if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) {
                    LocationManager.getLocation { _, _, _, _, _, _, _ -> }
                }
            }
            // 检测通知权限
            if (activity.requestNotification || activity.newMoney == 1) {
                // 新人 或者 已经弹窗 则不再弹窗了
            } else {
                // 非新人 并且 没弹窗则 弹窗询问
                PermissionUtil.requestEnableNotifications {
                }
                // Recording the request keeps later invocations from prompting again.
                activity.requestNotification = true
            }
            // Set only on the success path, so a failed init leaves isInit unchanged.
            activity.isInit = true
        }
    }
}

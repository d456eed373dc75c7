/*
 * Asks for confirmation in a dialog before wiping the app's local data. Choosing option 0 clears
 * the data, finishes the activities tracked by ActivityList and ends the process.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.util.DataCleanUtil
import com.solrorel.vshow.widgets.SelectDialog
import kotlin.system.exitProcess

class ClearDataClickListener (private val activity: SettingsActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        SelectDialog.Builder(activity)
                .setMessage("确定清除本地数据？\n清除数据将退出APP")
                .setListener { selectId, flag ->
                    if (selectId == 0) {
                        // Data is cleared first, then open activities are closed, and only then is
                        // the process stopped with status 0.
                        DataCleanUtil.cleanApplicationData(activity)
                        ActivityList.finishAllActivities()
                        exitProcess(0)
                    }
                }
                .build()
                .show()
    }

}

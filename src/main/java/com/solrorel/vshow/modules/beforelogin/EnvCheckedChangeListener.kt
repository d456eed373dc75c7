/*
 * Saves the chosen environment code, applies it to the running application, then broadcasts it as
 * an "envChanged" intent with an "env" extra.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.widget.RadioGroup
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager

internal object EnvCheckedChangeListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(
        group: RadioGroup?,
        checkedId: Int
    ) {
        // Any id other than the two test buttons maps to 0, including -1 when the group's
        // selection is cleared.
        val env = when (checkedId) {
            R.id.testEnvInternal -> 1
            R.id.testEnvOversea  -> 2
            else -> 0
        }

        PreferencesManager.editConfig().setEnv(env).apply()
        VShowApplication.instance.setEnvironment(env)
        MsgCenter.sendIntent(Intent("envChanged").putExtra("env", env))
    }
}

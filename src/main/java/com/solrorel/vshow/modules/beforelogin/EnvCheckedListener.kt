/*
 * Stores the chosen test environment, applies it to the running application and broadcasts the
 * change. The order is persist, then apply, then notify.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.widget.RadioGroup

import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager

object EnvCheckedListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Maps the checked radio button to an environment code: testEnvInternal is 1 and
        // testEnvOversea is 2. Every other id, including onlineEnv, falls through to 0.
        val env = when (checkedId) {
            R.id.testEnvInternal -> 1
            R.id.testEnvOversea -> 2
            else -> 0
        }
        PreferencesManager.editConfig().setEnv(env).apply()
        VShowApplication.instance.setEnvironment(env)
        // Sends an "envChanged" intent with the new code through MsgCenter, so listeners can react
        // without holding a reference here.
        val intent = Intent("envChanged")
        intent.putExtra("env", env)
        MsgCenter.sendIntent(intent)
    }
}

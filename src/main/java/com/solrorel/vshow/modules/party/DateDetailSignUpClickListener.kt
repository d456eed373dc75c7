/*
 * After an identity check, asks how to sign up for the date with a centered dialog. Its two
 * buttons map to activity.signUp, with the photo path on the positive button and the plain path on
 * the negative one.
 */
package com.solrorel.vshow.modules.party

import android.view.Gravity
import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.widgets.SelectDialog

class DateDetailSignUpClickListener(private val activity: DateDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        UserHelper.checkIdentity(activity) { isGoodIdentity: Boolean ->
            if (isGoodIdentity) {
                SelectDialog.Builder(activity)
                        .setTitle(R.string.sign_up)
                        .setMessage(R.string.sign_up_hint)
                        .setMessageGravity(Gravity.CENTER)
                        .setNegativeButtonText(R.string.sign_up_anyway)
                        .setPositiveButtonText(R.string.sign_up_photo)
                        .setListener { which: Int, isChecked: Boolean ->
                            // 1: positive (sign up with photo), 0: negative (sign up anyway)
                            if (which == 1) {
                                // The photo choice passes false and the anyway choice passes true.
                                // Any other value of which does nothing.
                                activity.signUp(false)
                            } else if (which == 0) {
                                activity.signUp(true)
                            }
                        }
                        .build()
                        .show()
            }

        }
    }

}

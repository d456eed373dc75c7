/*
 * Click handler for a new-user row that passes the adapter's activity and the row's uid to
 * HomePageActivity.to.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.modules.user.HomePageActivity

internal class NewerUserClickHandler(private val adapter: SquareActivity.NewerAdapter,
                            private val data: NewUserList.UserInfo
) : (View)->Unit {

    override fun invoke(it: View) {
        HomePageActivity.to(adapter.activity, data.uid)
    }


}

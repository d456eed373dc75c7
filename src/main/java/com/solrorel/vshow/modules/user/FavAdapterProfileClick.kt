/*
 * Opens the home page of a tapped favourites-list row's user by passing its uid and the adapter's
 * activity to HomePageActivity.to.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import com.solrorel.vshow.model.User

class FavAdapterProfileClick(private val adapter: FansAndFavActivity.FavAdapter,
                             private val user: User) : Function1<View, Unit> {

    override fun invoke(v: View) {
        HomePageActivity.to(adapter.activity, user.uid)
    }

}

/*
 * Fills the profile screen of a HomePageActivity from a loaded User by implementing the (User) ->
 * Unit callback. On success it shows or hides the disabled-account stamp and writes the text
 * fields. It then chooses which album, dynamic and action sections to show, based on the counts,
 * the account state and whether the shown uid equals the stored PreferencesManager.uid. It also
 * writes back activity.user, needRefresh, photoPrivate, fav and chatUp. On an error code it only
 * closes the activity, and only for the initial load.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.GradientTranslateAnimationView

/**
 * The callback changes only the given activity's views and fields. initData decides whether a
 * failed load closes the screen; when it is false, a failure leaves the current content in place.
 */
internal class UserInfoCallback(private val activity: HomePageActivity, private val initData: Boolean) : (User) -> Unit {

    override fun invoke(user: User) {
        if (user.requestErrorCode == ErrorCode.NO_ERROR) {
            // This is cleared only on a response without an error, so a failed load leaves
            // needRefresh as it was.
            activity.needRefresh = false
            // state -1 marks a disabled account
            if (user.state == -1) {
                activity.findViewById<ImageView>(R.id.disableUserFlag).visibility = View.VISIBLE
            } else {
                activity.findViewById<ImageView>(R.id.disableUserFlag).visibility = View.GONE
            }
            // This compares against the user held before this response. The delete and stamp step
            // runs only when the account turns disabled: the previous user was not disabled, or
            // was null, and the new one is. A reload of an account already marked disabled does
            // not delete or animate again.
            if (activity.user?.state == -1) {
                // ignore it
            } else {
                if (user.state == -1) {
                    // Removes this user's entry from MessageManager before the stamp is shown.
                    MessageManager.getInstance().delete(user.uid)
                    (activity.findViewById<ImageView>(R.id.disableUserFlag).layoutParams as ConstraintLayout.LayoutParams)
                            .topMargin = ScreenUtil.statusBarHeight
                    activity.findViewById<ImageView>(R.id.disableUserFlag)
                            .postDelayed(HomePageDisabledStampRunnable(activity), 200)
                }
            }
            // The user is stored only after the comparison above, which needs the previous value.
            activity.user = user
            activity.findViewById<TextView>(R.id.showNameView).text = user.nickname
            // The original nickname appears in parentheses only when it differs from the displayed
            // one. For example, "Sam" shown with original "Samuel" gives "(Samuel)".
            if (user.nickname != user.originNickname) {
                activity.findViewById<TextView>(R.id.nicknameView).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.nicknameView).text = "(${user.originNickname})"
            } else {
                activity.findViewById<TextView>(R.id.nicknameView).visibility = View.GONE
            }
            // Gender 2 selects the girl icon, and every other value, including 0, selects the boy
            // icon.
            activity.findViewById<ImageView>(R.id.userGenderIcon).setImageResource(if (user.gender == 2) R.drawable.girl else R.drawable.boy)
            // The age has the constellation appended after a middle dot. For example, age 25 with
            // "Leo" gives "25·Leo", and an empty constellation gives just "25".
            activity.findViewById<TextView>(R.id.userAge).text = "${user.age}${if (user.detailData.constellation.isNotEmpty()) "·${user.detailData.constellation}" else ""}"
            activity.findViewById<TextView>(R.id.userJob).visibility = if (user.detailData.job.isNotEmpty()) View.VISIBLE else View.GONE
            activity.findViewById<TextView>(R.id.userJob).text = user.detailData.job
            // The distance shows only outside the abroad channel, when viewing someone else's
            // profile, and when the text is non-empty.
            activity.findViewById<TextView>(R.id.userDistance).visibility = if (!ChannelLibrary.isAbroad() && activity.uid != PreferencesManager.uid && user.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
            activity.findViewById<TextView>(R.id.userDistance).text = user.distance_text
            activity.findViewById<TextView>(R.id.userArea).visibility = if (user.country.isEmpty() && user.detailData.city.isEmpty()) View.GONE else View.VISIBLE
            // For country "CN" with a city, the province is prefixed unless it is empty or equals
            // the city. "Guangdong" and "Shenzhen" give "Guangdong·Shenzhen", while "Beijing" and
            // "Beijing" give "Beijing". In every other case, including CN with an empty city, the
            // country's display name is shown instead.
            activity.findViewById<TextView>(R.id.userArea).text = if (user.country == "CN" && user.detailData.city.isNotEmpty()) "${if (user.detailData.province.isNotEmpty() && user.detailData.province != user.detailData.city) "${user.detailData.province}·" else ""}${user.detailData.city}" else LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))
            activity.findViewById<TextView>(R.id.userIdView).text = "VSHOW ID:${user.uid}"
            activity.findViewById<TextView>(R.id.userSign).text = user.sign
            // Units are added only to non-empty values. "170" becomes "170cm", and an empty value
            // stays blank.
            activity.findViewById<TextView>(R.id.userHeight).text = if (user.detailData.height.isNotEmpty()) "${user.detailData.height}cm" else ""
            activity.findViewById<TextView>(R.id.userWeight).text = if (user.detailData.weight.isNotEmpty()) "${user.detailData.weight}kg" else ""
            activity.findViewById<TextView>(R.id.userCity).text = user.detailData.city
            activity.findViewById<TextView>(R.id.userExpect).text = user.detailData.mate_require
            activity.findViewById<TextView>(R.id.userEmotion).text = user.detailData.love
            // The online badge never shows on the user's own profile.
            activity.findViewById<TextView>(R.id.onlineView).visibility = if (activity.uid != PreferencesManager.uid && user.is_online == 1) View.VISIBLE else View.GONE

            // The date section is hidden on every successful load, whatever the user's data.
            activity.findViewById<ConstraintLayout>(R.id.userDateLayout).visibility = View.GONE

            // A disabled account hides its photos even when albumCount is above zero.
            if (user.albumCount > 0 && user.state != -1) {
                activity.findViewById<ConstraintLayout>(R.id.userAlbumLayout).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.userNoAlbum).visibility = View.GONE
                activity.findViewById<TextView>(R.id.userAddAlbum).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.userAlbumImageList).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.userAlbumCount).text = activity.getString(R.string._album, user.albumCount)
                // A null photoPrivate falls back to 0. The raw value is still what setImageList
                // receives.
                activity.photoPrivate = user.userSetting.photoPrivate?.toInt() ?: 0
                activity.setImageList(true, activity.findViewById<LinearLayout>(R.id.userAlbumImageList),
                        user.photoList, user.userSetting.photoPrivate, user.gender)
            } else {
                // Old thumbnails are removed first, so a reload with no album leaves no stale
                // images.
                activity.findViewById<LinearLayout>(R.id.userAlbumImageList).removeAllViews()
                // Only the profile owner gets the empty album section with its add prompt.
                // Visitors see the section hidden.
                if (activity.uid == PreferencesManager.uid) {
                    activity.findViewById<ConstraintLayout>(R.id.userAlbumLayout).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.userNoAlbum).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.userAddAlbum).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.userAlbumImageList).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.userAlbumCount).text = activity.getString(R.string._album, user.albumCount)
                } else {
                    activity.findViewById<ConstraintLayout>(R.id.userAlbumLayout).visibility = View.GONE
                }
            }

            // Dynamics and date posts are counted together. For example, 3 dynamics and 2 date
            // posts give 5 on the label, and 0 plus 0 falls to the empty branch.
            if (user.dynamicCount + user.datePublishCount > 0 && user.state != -1) {
                activity.findViewById<ConstraintLayout>(R.id.userDynamicLayout).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.userNoDynamic).visibility = View.GONE
                activity.findViewById<TextView>(R.id.userAddDynamic).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.userDynamicImageList).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.userDynamicCount).text = activity.getString(R.string._dynamic, user.dynamicCount + user.datePublishCount)
                activity.setImageList(false, activity.findViewById<LinearLayout>(R.id.userDynamicImageList),
                        user.dynamicPhotoList, user.userSetting.photoPrivate, user.gender)
            } else {
                // Unlike the album branch, the dynamic image list is not cleared here. It is only
                // hidden for the owner, or its whole section is hidden for visitors.
                if (activity.uid == PreferencesManager.uid) {
                    activity.findViewById<ConstraintLayout>(R.id.userDynamicLayout).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.userNoDynamic).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.userAddDynamic).visibility = View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.userDynamicImageList).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.userDynamicCount).text = activity.getString(R.string._dynamic, user.dynamicCount + user.datePublishCount)
                } else {
                    activity.findViewById<ConstraintLayout>(R.id.userDynamicLayout).visibility = View.GONE
                }
            }

            activity.findViewById<ConstraintLayout>(R.id.userBaseInfoLayout).visibility = View.VISIBLE
            // For a disabled account the info, tag and more-button views are hidden, while the
            // base info block stays visible.
            activity.findViewById<ConstraintLayout>(R.id.userInfoLayout).visibility = if (user.state == -1) View.GONE else View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.userTagLayout).visibility = if (user.state == -1) View.GONE else View.VISIBLE
            activity.findViewById<ImageView>(R.id.moreButton).visibility = if (user.state == -1) View.GONE else View.VISIBLE
            activity.fav = user.isFav
            activity.chatUp = user.isFirstChat
            // Follow is offered only to visitors, only when fav is 0, and never for a disabled
            // account.
            activity.findViewById<TextView>(R.id.followButton).visibility = if (activity.uid != PreferencesManager.uid && activity.fav == 0 && user.state != -1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (activity.uid == PreferencesManager.uid) {
                activity.findViewById<ConstraintLayout>(R.id.otherUserHomePageActionButtonLayout).visibility = View.GONE
            } else {
                activity.findViewById<ConstraintLayout>(R.id.otherUserHomePageActionButtonLayout).visibility = View.VISIBLE
                // Any non-zero isDating switches the avatar from the black mask to the animated
                // gradient mask and shows the dating row and the animated call button. Zero
                // reverses every one of these visibilities.
                if (user.isDating != 0) {
                    activity.findViewById<View>(R.id.avatarBottomBlackMask).visibility = View.GONE
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).visibility = View.VISIBLE
                    // The gradient view is made four times the screen width. For example, a 1080
                    // px wide display gives 4320 px.
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).layoutParams.width = 4 * activity.getResources().displayMetrics.widthPixels
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).setColors(
                            intArrayOf(0x80F833FF.toInt(), 0x805F4BFF.toInt(), 0x8000FFE3.toInt()))
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).setFading(
                            GradientTranslateAnimationView.Orientation.VERTICAL, floatArrayOf(0f, 0.5f), floatArrayOf(0f, 1f))
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).setDuration(3400)
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).setRadius(0f)

                    activity.findViewById<LinearLayout>(R.id.datingLayout).visibility = View.VISIBLE
                    ImageLoader.displayAnimatedWebp(activity, R.drawable.vshow_0_45s, activity.findViewById<ImageView>(R.id.datingAnimation))

                    activity.findViewById<GradientTranslateAnimationView>(R.id.datingCallButton).setColors(
                            intArrayOf(0xFFFF22EB.toInt(), 0xFFFF3ECA.toInt(), 0xFFFF5DA7.toInt(), 0xFFFF7788.toInt(),
                                    0XFFFF916A.toInt(), 0XFFFF7788.toInt(), 0XFFFF5DA7.toInt(), 0XFFFF3ECA.toInt()))
                    activity.findViewById<GradientTranslateAnimationView>(R.id.datingCallButton).setDuration(1000)
                    // The call button's corner radius is 20 dp converted to pixels, while the
                    // avatar mask above uses radius 0.
                    activity.findViewById<GradientTranslateAnimationView>(R.id.datingCallButton).setRadius(ScreenUtil.dp2px(20).toFloat())
                    ImageLoader.displayAnimatedWebp(activity, R.drawable.calling_animation, activity.findViewById<ImageView>(R.id.callAnimationView))
                    activity.findViewById<TextView>(R.id.notDatingCallButton).visibility = View.GONE
                    activity.findViewById<GradientTranslateAnimationView>(R.id.datingCallButton).visibility = View.VISIBLE
                } else {
                    activity.findViewById<LinearLayout>(R.id.datingLayout).visibility = View.GONE
                    activity.findViewById<GradientTranslateAnimationView>(R.id.datingCallButton).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.notDatingCallButton).visibility = View.VISIBLE
                    activity.findViewById<GradientTranslateAnimationView>(R.id.avatarBottomMask).visibility = View.GONE
                    activity.findViewById<View>(R.id.avatarBottomBlackMask).visibility = View.VISIBLE
                }
                // The chat-up button is hidden only when chatUp is non-zero and the stored
                // PreferencesManager.userGender is 2. Every other combination shows it.
                activity.findViewById<TextView>(R.id.chatUpButton).visibility = if (activity.chatUp != 0 && PreferencesManager.userGender == 2) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            // This final assignment sets the action bar's visibility for both branches above. It
            // is hidden for the owner and also for a disabled account, even though the visitor
            // branch made it visible.
            activity.findViewById<ConstraintLayout>(R.id.otherUserHomePageActionButtonLayout).visibility =
                    if ((activity.uid == PreferencesManager.uid) || user.state == -1) View.GONE else View.VISIBLE
        } else {
            // On a failed request, the activity closes with its exit transition only on the
            // initial load. A failed refresh keeps what is already displayed.
            if (initData) {
                activity.finishAfterTransition()
            }
        }
    }
}

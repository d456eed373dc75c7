/*
 * Binds one date posting, held as a Dynamic record, into a RecyclerView row: the author header,
 * follow and more buttons, photo grid, text with a translate toggle, date details, liker avatars,
 * comment count and the sign-up or chat button. Every click listener is set once in init and reads
 * the lateinit date field, so setData must run before any click can be handled. Server actions go
 * through activity.post, and on success they ask DateManager and DynamicManager to refresh the
 * same id. Photos are drawn into a GridLayout from pooled ImageViews and open PhotoViewerActivity
 * with a shared transition; toDateDetail passes the whole record as JSON.
 */
package com.solrorel.vshow.modules.party

import android.app.ActivityOptions
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.dynamic.ImageViewPool
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.TranslateUtil
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog

/**
 * The class of the hosting activity changes the row: MyDateListActivity and UserDateListActivity
 * show the more button for the user's own dates, and only DateListActivity, UserDateListActivity
 * and MainActivity receive sign-up calls.
 */
class DateViewHolder(val activity: RootActivity, itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once per holder; each lookup marked with !! throws at construction if
     * the inflated layout lacks that id.
     */
    private val nickname = itemView.findViewById<TextView>(R.id.itemDateNickname)
    private val itemDynamicGender = itemView.findViewById<GenderView>(R.id.itemDateGender)
    private val info = itemView.findViewById<TextView>(R.id.itemDateInfo)
    val avatar = itemView.findViewById<RoundImageView>(R.id.itemDateAvatar)
    val itemDateFollow = itemView.findViewById<TextView>(R.id.itemDateFollow)!!
    val itemDateMore = itemView.findViewById<ImageView>(R.id.itemDateMore)!!
    private val itemDateStatus = itemView.findViewById<ImageView>(R.id.itemDateStatus)!!
    val itemDateLikeText = itemView.findViewById<TextView>(R.id.itemDateLikeText)!!
    val itemDateCommentText = itemView.findViewById<TextView>(R.id.itemDateCommentText)!!
    val itemDatePhoto = itemView.findViewById<GridLayout>(R.id.itemDatePhoto)!!
    val itemDateLocal = itemView.findViewById<TextView>(R.id.itemDateLocal)!!
    val itemDateSignUp = itemView.findViewById<TextView>(R.id.itemDateSignUp)!!
    private val itemDateChat = itemView.findViewById<TextView>(R.id.itemDateChat)!!
    private val itemDateReleaseTime = itemView.findViewById<TextView>(R.id.itemDateReleaseTime)!!
    private val content = itemView.findViewById<TextView>(R.id.itemDateContent)!!
    private val itemDateTheme = itemView.findViewById<TextView>(R.id.itemDateTheme)!!
    private val itemDateTime = itemView.findViewById<TextView>(R.id.itemDateTime)!!
    private val itemDateTranslate = itemView.findViewById<TextView>(R.id.itemDateTranslate)!!
    private val itemDateCity = itemView.findViewById<TextView>(R.id.itemDateCity)!!
    private val itemDateExcept = itemView.findViewById<TextView>(R.id.itemDateExcept)!!
    private val itemDateNumber = itemView.findViewById<TextView>(R.id.itemDateNumber)!!
    private val likesLayout = itemView.findViewById<LinearLayout>(R.id.itemDateLikes)!!
    private val likeOne = itemView.findViewById<RoundImageView>(R.id.itemDateLikeOne)!!
    private val likeTwo = itemView.findViewById<RoundImageView>(R.id.itemDateLikeTwo)!!
    private val likeThree = itemView.findViewById<RoundImageView>(R.id.itemDateLikeThree)!!
    /**
     * Each holder fetches its own drawables so that the bounds set in init apply to this row's
     * TextViews.
     */
    private val likeDrawable = ContextCompat.getDrawable(activity, R.drawable.dt_yizan_press)!!
    private val unLikeDrawable = ContextCompat.getDrawable(activity, R.drawable.dt_yizan_noraml)!!
    private val addressDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_dingwei_s)!!


    /**
     * Ratio of the usable row width (screen width minus 112dp) to a 248dp reference; photo cells,
     * margins and the grid height are multiplied by it. When the usable width equals the scaled
     * 248dp, scale is 1 and cells keep their nominal size.
     */
    private var scale = (ScreenUtil.screenWidth - ScreenUtil.dp2px(112)).toFloat() / ScreenUtil.dp2pxByScale(248f)

    init {
        // setCompoundDrawables draws a drawable with the bounds it already has, so each drawable
        // is given its intrinsic size here, before any row uses it.
        likeDrawable.setBounds(0, 0, likeDrawable.intrinsicWidth, likeDrawable.intrinsicHeight)
        unLikeDrawable.setBounds(0, 0, unLikeDrawable.intrinsicWidth, unLikeDrawable.intrinsicHeight)
        addressDrawable.setBounds(0, 0, addressDrawable.intrinsicWidth, addressDrawable.intrinsicHeight)
        // A tap anywhere on the row that no child consumes opens the detail page with no action.
        itemView.onClick {
            //详情
            toDateDetail(null)
        }
        // Opens the author's home page, keyed by uid.
        avatar.onClick {
            activity.startActivity(Intent(activity, HomePageActivity::class.java).putExtra("uid", date.created_by_user.uid))
        }
        // The request is sent only when the identity check passes. On success the button hides at
        // once, and both managers record the uid as followed (the flag 1).
        itemDateFollow.onClick {
            UserHelper.checkIdentity(activity) {
                if (it) {
                    activity.post("user-fav/create")
                            .addParam("fuid", date.created_by_user.uid)
                            .start {
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    itemDateFollow.visibility = View.GONE
                                    DateManager.followUser(activity, date.created_by_user.uid.toString(), 1)
                                    DynamicManager.followUser(activity, date.created_by_user.uid.toString(), 1)
                                }
                            }
                }
            }
        }
        // Opens the detail page with the "comment" action, again only after the identity check
        // passes.
        itemDateCommentText.onClick {
            //评论
            UserHelper.checkIdentity(activity) {
                if (it) {
                    toDateDetail("comment")
                }
            }
        }
        // The value sent depends on like_at: a positive timestamp means already liked, so 0 is
        // sent, and otherwise 1. For example, like_at "0" sends value 1.
        itemDateLikeText.onClick {
            //点赞
            UserHelper.checkIdentity(activity) {
                if (it) {
                    activity.post("dynamic/like")
                            .addParam("id", date.id)
                            .addParam("created_in", "date")
                            .addParam("value", if (date.like_at.toLong() > 0) 0 else 1)
                            .start(DynamicDetail::class.java) {
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    // Both managers reload this id. The icon choice that follows
                                    // reads like_at as it stood before the request, because this
                                    // callback does not change date: a row liked earlier gets the
                                    // unliked icon. Text colour and count are left for the next
                                    // bind.
                                    DateManager.updateDynamic(activity, date.id)
                                    DynamicManager.updateDynamic(activity, date.id)
                                    if (date.like_at.toLong() > 0) {
                                        itemDateLikeText.setCompoundDrawables(unLikeDrawable, null, null, null)
                                    } else {
                                        itemDateLikeText.setCompoundDrawables(likeDrawable, null, null, null)
                                    }
                                }
                            }
                }
            }
        }
        // The author's own button opens the details instead of signing up.
        itemDateSignUp.onClick {
            if (date.created_by_user.uid == PreferencesManager.uid) {
                toDateDetail(null)
            } else {
                UserHelper.checkIdentity(activity) {
                    if (it) {
                        // Dialog position 1 calls signUp with false and position 0 calls it with
                        // true. Each activity type repeats the same call, and any other host does
                        // nothing.
                        SelectDialog.Builder(activity)
                                .setTitle(R.string.sign_up)
                                .setMessage(R.string.sign_up_hint)
                                .setMessageGravity(Gravity.CENTER)
                                .setNegativeButtonText(R.string.sign_up_anyway)
                                .setPositiveButtonText(R.string.sign_up_photo)
                                .setListener { position, values ->
                                    if (position == 1) {
                                        if(activity is DateListActivity) {
                                            activity.signUp(date.id, false) {
                                                // signUp hands back an id. The button turns into
                                                // chat only when that id still matches the bound
                                                // record, so a row rebound to another date in the
                                                // meantime is left unchanged.
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }else if (activity is UserDateListActivity){
                                            activity.signUp(date.id, false) {
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }else if (activity is MainActivity){
                                            activity.signUp(date.id, false) {
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }
                                    } else if (position == 0) {
                                        if(activity is DateListActivity) {
                                            activity.signUp(date.id, true) {
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }else if (activity is UserDateListActivity){
                                            activity.signUp(date.id, true) {
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }else if (activity is MainActivity){
                                            activity.signUp(date.id, true) {
                                                if (it == date.id) {
                                                    itemDateSignUp.visibility = View.GONE
                                                    itemDateChat.visibility = View.VISIBLE
                                                }
                                            }
                                        }
                                    }
                                }.build().show()
                    }
                }
            }
        }

        // Opens the bottom sheet. Its items depend on whether the viewer wrote the date.
        itemDateMore.onClick { more() }

        // The map opens only when both coordinates are present and neither parses to zero. For
        // example, latitude "0" or an empty longitude does nothing.
        itemDateLocal.onClick {
            if (date.latitude.isNotEmpty() && date.longitude.isNotEmpty()
                    && date.latitude.toDouble() != 0.0 && date.longitude.toDouble() != 0.0) {
                activity.startActivity(Intent(activity, MarkOnMapViewActivity::class.java)
                        .putExtra("address", date.address)
                        .putExtra("latitude", date.latitude)
                        .putExtra("longitude", date.longitude)
                        .putExtra("name", date.addressName))
            }
        }
        // Toggles between the translated and original text and stores the state on the record
        // itself, so a rebind of the same record keeps the label.
        itemDateTranslate.onClick {
            if (!date.is_translate) {
                //要翻译
                val date = date
                TranslateUtil.translate(date.content) {
                    if (!it.isNullOrEmpty() && this@DateViewHolder.date === date) {
                        content.text = it
                    }
                }
                // The flag is set before the translation arrives, so the label below switches to
                // the original-text string at once.
                date.is_translate = true
            } else {
                //原文
                content.text = date.content
                date.is_translate = false
            }
            // The label names the action still possible: original text while translated, translate
            // otherwise.
            itemDateTranslate.text = activity.getString(if (date.is_translate) {
                R.string.original_text
            } else {
                R.string.translate
            })
        }

    }

    /**
     * Set only by setData. Reading it sooner, as any listener above does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var date: Dynamic

    /**
     * Fully resets every view that a recycled row may have changed: visibility, text, drawables,
     * the photo grid and the like avatars.
     */
    fun setData(date: Dynamic) {
        this.date = date
        ImageLoader.displayImage(activity, date.created_by_user.avatar, avatar, 168, 168)
        nickname.text = date.created_by_user.nickname
        itemDynamicGender.visibility = View.VISIBLE
        itemDynamicGender.setGenderAngAge(date.created_by_user.gender, date.created_by_user.age)
        info.visibility = View.VISIBLE
        info.setCompoundDrawables(addressDrawable, null, null, null)
        // Shows the country display name for the author's stored country, with the location icon
        // at the left.
        info.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(date.created_by_user.country))


        // In these lists the more button appears only on the user's own dates. Follow is offered
        // only on other users' dates they have not yet faved (isFav 0).
        if (activity is MyDateListActivity || activity is UserDateListActivity) {
            itemDateMore.visibility = if (date.created_by_user.uid == PreferencesManager.uid) View.VISIBLE else View.GONE
            itemDateFollow.visibility = if (date.created_by_user.uid != PreferencesManager.uid
                    && date.created_by_user.isFav == 0) View.VISIBLE else View.GONE
        } else {
            // Elsewhere the more button is always hidden, and follow follows the same rule as
            // above.
            itemDateMore.visibility = View.GONE
            if (date.created_by_user.uid == PreferencesManager.uid) {
                itemDateFollow.visibility = View.GONE
            } else {
                itemDateFollow.visibility = if (date.created_by_user.isFav == 0) View.VISIBLE else View.GONE
            }
        }

        // A null or empty photos string hides the grid. loadImage can still collapse the grid to
        // zero height if every entry is blank.
        if (!date.photos.isNullOrEmpty()) {
            itemDatePhoto.visibility = View.VISIBLE
            loadImage(date, itemDatePhoto)
        } else {
            itemDatePhoto.visibility = View.GONE
        }
        if (date.text.isNotEmpty()) {
            content.visibility = View.VISIBLE
            content.text = date.text
            // Translate is offered only for other users' posts whose content TranslateUtil reports
            // as needing translation.
            itemDateTranslate.visibility = if (date.created_by_user.uid != PreferencesManager.uid
                    && TranslateUtil.isNeedTranslate(date.content)) View.VISIBLE else View.GONE
            itemDateTranslate.text = activity.getString(if (date.is_translate) {
                R.string.original_text
            } else {
                R.string.translate
            })
        } else {
            content.visibility = View.GONE
            itemDateTranslate.visibility = View.GONE
        }
        // date_state "1" shows the status icon. more() offers closing the date only when the state
        // is not "1".
        itemDateStatus.visibility = if (date.date_state == "1") View.VISIBLE else View.GONE
        itemDateReleaseTime.text = date.created_time
        itemDateTheme.text = date.type_name
        itemDateTime.text = date.date_time
        itemDateCity.text = "${date.city}·"
        itemDateLocal.text = date.addressName
        itemDateExcept.text = "${activity.getString(R.string.expect_it)}:${date.expect_tags}"
        itemDateNumber.text = "${activity.getString(R.string.add_party_number)}:${date.expect_num}${activity.getString(R.string._presonal)}"
        // Comments are shown only when comment_permission is "0"; the count is shown as the server
        // sent it.
        itemDateCommentText.visibility = if (date.comment_permission == "0") View.VISIBLE else View.GONE
        itemDateCommentText.text = date.comment_count
        setLikes()
        // The author always sees this button. Others see it only when apply_state is "1",
        // date_state is "0" and apply_at is "0". For example, apply_at "1" hides it, and the next
        // line shows chat instead.
        itemDateSignUp.visibility = if (date.created_by_user.uid != PreferencesManager.uid && (date.apply_state != "1" || date.date_state != "0" || date.apply_at != "0")) View.GONE else View.VISIBLE
        itemDateChat.visibility = if (date.created_by_user.uid != PreferencesManager.uid && date.apply_at == "1") View.VISIBLE else View.GONE
        // The two strings take the applicant count as a format argument, and an empty apply_count
        // counts as 0.
        itemDateSignUp.text = activity.getString(if (date.created_by_user.uid == PreferencesManager.uid) R.string.date_list_view_sign_up else R.string.date_list_sign_up, if (date.apply_count.isEmpty()) 0 else date.apply_count.toInt())
    }

    /**
     * Shows at most three liker avatars from like_list_short. A list of four or more shows the
     * first three, and an empty list hides the whole strip.
     */
    private fun setLikes() {
        when (date.like_list_short.size) {
            0 -> likesLayout.visibility = View.GONE
            1 -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.GONE
                likeThree.visibility = View.GONE
                ImageLoader.displayImage(activity, date.like_list_short[0].avatar, likeOne, 168, 168)
            }
            2 -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.VISIBLE
                likeThree.visibility = View.GONE
                ImageLoader.displayImage(activity, date.like_list_short[0].avatar, likeOne, 168, 168)
                ImageLoader.displayImage(activity, date.like_list_short[1].avatar, likeTwo, 168, 168)
            }
            else -> {
                likesLayout.visibility = View.VISIBLE
                likeOne.visibility = View.VISIBLE
                likeTwo.visibility = View.VISIBLE
                likeThree.visibility = View.VISIBLE
                ImageLoader.displayImage(activity, date.like_list_short[0].avatar, likeOne, 168, 168)
                ImageLoader.displayImage(activity, date.like_list_short[1].avatar, likeTwo, 168, 168)
                ImageLoader.displayImage(activity, date.like_list_short[2].avatar, likeThree, 168, 168)
            }
        }
        // like_at above 0 marks the viewer's own like, shown with the pressed icon and pink text.
        itemDateLikeText.text = date.like_count
        if (date.like_at.toLong() > 0) {
            itemDateLikeText.setCompoundDrawables(likeDrawable, null, null, null)
            itemDateLikeText.setTextColor(ContextCompat.getColor(activity, R.color.pink_1))
        } else {
            itemDateLikeText.setCompoundDrawables(unLikeDrawable, null, null, null)
            itemDateLikeText.setTextColor(ContextCompat.getColor(activity, R.color.mediumTextColor))
        }
    }

    /**
     * Rebuilds the grid from scratch each bind, so no views from a previous record remain.
     */
    private fun loadImage(date: Dynamic, itemDynamicPhoto: GridLayout) {
        itemDynamicPhoto.removeAllViews()
        val mParams = itemDynamicPhoto.layoutParams as ConstraintLayout.LayoutParams
        val photos = ArrayList<String>()
        // Splits the comma list, skipping empty entries and repeats while keeping first-seen
        // order. For example, "a,,b,a" gives [a, b].
        for (p in date.photos.split(",")) {
            if (p.isNotEmpty()) {
                if (!photos.contains(p)) {
                    photos.add(p)
                }
            }
        }
        // Every entry was empty, so the grid takes no height.
        if (photos.size == 0) {
            //图片全部移除
            mParams.height = 0
        } else {
            // Rows are the photo count divided by three, rounded up. Four photos give 2 rows and a
            // height of (81·2 + 1)·scale = 163·scale dp, counting a 1dp gap between rows.
            val row = if (photos.size % 3 > 0) photos.size / 3 + 1 else photos.size / 3
            mParams.height = ScreenUtil.dp2pxByScale((81 * row + 1 * (row - 1)) * scale)
            // Six grid rows, with each photo spanning two rows and two columns. Bands start at
            // rows 0, 2 and 4, so index 4 lands at row 2, column 2. Photos from the tenth on are
            // not added.
            itemDynamicPhoto.rowCount = 6
            for (index in photos.indices) {
                if (index < 3) {
                    //第一排
                    addImage(index, photos, GridLayout.spec(0, 2), GridLayout.spec(2 * index, 2),
                            ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)

                } else if (index < 6) {
                    addImage(index, photos, GridLayout.spec(2, 2), GridLayout.spec(2 * (index - 3), 2),
                            ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)
                } else if (index < 9) {
                    addImage(index, photos, GridLayout.spec(4, 2), GridLayout.spec(2 * (index - 6), 2),
                            ScreenUtil.dp2px(81), ScreenUtil.dp2px(81), itemDynamicPhoto)
                }
            }
        }
        // Reassigning the params makes the new height take effect.
        itemDynamicPhoto.layoutParams = mParams
    }

    /**
     * The position is also the child index in the grid, because children are added in photo order
     * after removeAllViews. The return transition relies on this.
     */
    private fun addImage(position: Int, images: ArrayList<String>, rawSpec: GridLayout.Spec, columnSpec: GridLayout.Spec,
                         width: Int, height: Int, itemDynamicPhoto: GridLayout) {
        // Pooled views may carry state from an earlier row, so the image, transition name and tag
        // are cleared. The tag then holds this photo's URL.
        val imageView = ImageViewPool.getImageView(activity)
        imageView.setImageDrawable(null)
        imageView.transitionName = null
        imageView.tag = images[position]
        // Params are created only for a fresh view; a reused view keeps its params object, and
        // every field is overwritten below.
        if (imageView.layoutParams == null) {
            imageView.layoutParams = GridLayout.LayoutParams(rawSpec, columnSpec)
        }
        val imgParam = (imageView.layoutParams as GridLayout.LayoutParams)
        imgParam.rowSpec = rawSpec
        imgParam.columnSpec = columnSpec
        // Cell size is the nominal size times scale360 times the row scale, truncated to whole
        // pixels.
        imgParam.width = (width * ScreenUtil.scale360 * scale).toInt()
        imgParam.height = (height * ScreenUtil.scale360 * scale).toInt()
        imgParam.setMargins(ScreenUtil.dp2pxByScale(0.5f * scale), ScreenUtil.dp2pxByScale(0.5f * scale),
                ScreenUtil.dp2pxByScale(0.5f * scale), ScreenUtil.dp2pxByScale(0.5f * scale))
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.isFocusable = true
        imageView.isClickable = true
        // The transition name is set only on the tapped view, so the viewer's shared element
        // matches this cell.
        imageView.onClick {
            imageView.transitionName = "dynamicPhotoViewer"
            PhotoViewerActivity.to(activity, imageView, images, position, imageView.layoutParams.width, imageView.layoutParams.height) { _, _, data, _ ->
                if (data != null) {
                    // The viewer reports the photo it ended on. If that differs, the enter
                    // transition is held while the shared name moves to the matching child, so the
                    // return animation lands on the photo now shown.
                    val mPosition = data.getIntExtra("position", 0)
                    if (mPosition != position) {
                        //下一个页面已经滑动到另一个图片上
                        activity.postponeEnterTransition()
                        //将其他位置的transitionName置为null
                        for (n in 0 until itemDynamicPhoto.childCount) {
                            itemDynamicPhoto.getChildAt(n).transitionName = null
                        }
                        //将共享transitionName移动到新的位置
                        itemDynamicPhoto.getChildAt(mPosition).transitionName = "dynamicPhotoViewer"
                        activity.startPostponedEnterTransition()
                    }
                }
            }
        }

        // Grid cells are square-cornered, whatever radius the pooled view had before.
        imageView.setCornerRadius(0)
        // Loads at the cell's computed pixel size rather than the view's measured size.
        ImageLoader.displayImage(activity, images[position], imageView, (imageView.layoutParams as GridLayout.LayoutParams).width, (imageView.layoutParams as GridLayout.LayoutParams).height)
        itemDynamicPhoto.addView(imageView)
    }

    /**
     * The author gets item 0 to toggle comments and, unless the date is already closed, item 2 to
     * close it. Anyone else gets only item 1, report.
     */
    private fun more() {
        val builder = BSheetDialog.Builder(activity)
        if (date.created_by_user.uid == PreferencesManager.uid) {
            //是自己
            builder.addItem(0, if (date.comment_permission == "0") R.string.close_comment else R.string.open_comment)
            if (date.date_state != "1") {
                builder.addItem(2, R.string.close_date)
            }
        } else {
            builder.addItem(1, activity.getString(R.string.report))
        }
        builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(id: Int) {
                when (id) {
                    0 -> {
                        //评论权限设置
                        activity.post("date/store")
                                .addParam("id", date.id)
                                .addParam("comment_permission", if (date.comment_permission == "1") 0 else 1)
                                .start { response ->
                                    if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                        DateManager.updateDynamic(activity, date.id)
                                        DynamicManager.updateDynamic(activity, date.id)
                                    }
                                }
                    }
                    1 -> {
                        //举报
                        ReportActivity.to(activity, "dynamic", date.id, date.created_by_user.uid)
                    }
                    2 -> {
                        //关闭约会
                        SelectDialog.Builder(activity)
                                .setMessage(R.string.close_date_hint)
                                .setListener { position, keyValues ->
                                    if (position == 0) {
                                        // This item exists only while date_state is not "1", so
                                        // this request sends 1 to close the date.
                                        activity.post("date/store")
                                                .addParam("id", date.id)
                                                .addParam("date_state", if (date.date_state != "1") 1 else 0)
                                                .start {
                                                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                        DateManager.updateDynamic(activity, date.id)
                                                        DynamicManager.updateDynamic(activity, date.id)
                                                    }
                                                }
                                    }
                                }.build().show()
                    }
                }
            }
        }).build().show()
    }

    /**
     * action is null for a plain open or "comment" to go to comments. The record travels as JSON
     * together with its id and the transition name the detail page must use to match the scene
     * animation; the result callback ignores what it gets.
     */
    fun toDateDetail(action: String?) {
        itemView.transitionName = "dateDetail"
        val options = ActivityOptions.makeSceneTransitionAnimation(activity,
                itemView, itemView.transitionName)
        activity.sceneTransitionAnimationStartActivity(Intent(activity, DateDetailActivity::class.java)
                .putExtra("id", date.id)
                .putExtra("date", JSONUtil.toJSON(date))
                .putExtra("action", action)
                .putExtra("transitionName", itemView.transitionName), options.toBundle()) { _, _, _, _ -> }
    }
}

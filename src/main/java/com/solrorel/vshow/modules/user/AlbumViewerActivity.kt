package com.solrorel.vshow.modules.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.VShowPhotoView

class AlbumViewerActivity : RootActivity() {
	/**
	 * Tracks the full-size image load: 0 while pending, 1 once loaded, -1 after a failed load.
	 */
	private var photoId = 0
	private var isMyAlbum = false
	private var photoPrivate = 0
	private var photo: String? = null
	private var gender = 2
	private var loadStatus = 0
	/**
	 * Set once the viewer may reveal the photo, either on the free path or after coin/use-service
	 * succeeds.
	 */
	private var permissionSuccess = false

	companion object {
		fun to(
			activity: RootActivity,
			transitionView: View,
			id: Int,
			photo: String,
			isMyAlbum: Boolean,
			thumbWidth: Int,
			thumbHeight: Int,
			params: String,
			photoPrivate: Int,
			gender: Int
		) {
			// Nothing opens unless the identity check reports success, and the launch uses request
			// code 29 with a result callback that ignores its arguments.
			UserHelper.checkIdentity(activity) { success ->
				if (success) {
					val options = ActivityOptions.makeSceneTransitionAnimation(
						activity, transitionView, transitionView.transitionName
					)
					val intent =
						Intent(activity, AlbumViewerActivity::class.java).putExtra("id", id)
							.putExtra("photo", photo)
							.putExtra("transitionName", transitionView.transitionName)
							.putExtra("isMyAlbum", isMyAlbum)
							.putExtra("thumbWidth", thumbWidth)
							.putExtra("thumbHeight", thumbHeight)
							.putExtra("params", params)
							.putExtra("photoPrivate", photoPrivate)
							.putExtra("gender", gender)
					activity.sceneTransitionAnimationStartActivityForResult(
						intent,
						29,
						options.toBundle()
					) { _, _, _, _ -> }
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
		// The shared-element transition waits for the thumbnail, so every path below must call
		// startPostponedEnterTransition or the enter animation stays frozen.
		postponeEnterTransition()
		setContentView(R.layout.activity_album_viewer)
		val contentLayout: ConstraintLayout = findViewById(R.id.contentLayout)
		contentLayout.transitionName = intent.getStringExtra("transitionName")

		photoId = intent.getIntExtra("id", 0)
		photo = intent.getStringExtra("photo")
		val thumbWidth = intent.getIntExtra("thumbWidth", 0)
		val thumbHeight = intent.getIntExtra("thumbHeight", 0)
		val params = intent.getStringExtra("params")

		// Any missing or non-positive extra closes the screen at once, and the transition is
		// released first so finishAfterTransition can run.
		if (photoId <= 0 || photo == null || params == null || thumbWidth <= 0 || thumbHeight <= 0) {
			startPostponedEnterTransition()
			finishAfterTransition()
			return
		}
		isMyAlbum = intent.getBooleanExtra("isMyAlbum", false)
		photoPrivate = intent.getIntExtra("photoPrivate", 0)
		// A missing gender extra reads as 0, which is not 2 and so takes the free path in every
		// check.
		gender = intent.getIntExtra("gender", 0)
		// The thumbnail is requested with an empty params string when the photo is viewed freely,
		// and with the caller's params otherwise.
		ImageLoader.loadImage(
			this, photo!!, thumbWidth, thumbHeight,
			if (isMyAlbum || photoPrivate == 1 || gender != 2) "" else params
		) { bitmap ->
			if (bitmap != null) {
				val thumbView: VShowPhotoView = findViewById(R.id.thumbView)
				thumbView.setImageDrawable(BitmapDrawable(resources, bitmap))
			}
			// Runs even when the bitmap is null, so a failed thumbnail does not block the
			// transition.
			startPostponedEnterTransition()
		}
		val photoView: VShowPhotoView = findViewById(R.id.photoView)
		// The full photo stays invisible until showPhoto, so only the thumbnail shows at first.
		photoView.alpha = 0.0f
		findViewById<View>(R.id.closeView).onClick {
			finishAfterTransition()
		}
		photoView.onClick {
			finishAfterTransition()
		}
		findViewById<LinearLayout>(R.id.vipHintLayout).onClick {
			findViewById<LinearLayout>(R.id.vipHintLayout).visibility = View.GONE
			finishAfterTransition()
		}
		findViewById<TextView>(R.id.vipOpen).onClick {
			startActivityForResult(Intent(this, VIPActivity::class.java), 28)
		}
		findViewById<TextView>(R.id.vipClose).onClick {
			seePhoto()
		}
		// The photo load and the permission check run at the same time, and whichever finishes
		// second reveals the photo through permissionSuccess and loadStatus.
		loadPhoto()
		checkPermissions()
		PressEffectUtil.addPressEffect(
			findViewById<TextView>(R.id.vipOpen),
			findViewById<TextView>(R.id.vipClose)
		)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 28) {
			// Only a RESULT_OK reply whose "action" extra is 2 repeats the check, while a cancel,
			// a null intent or any other action closes the viewer.
			if (resultCode == Activity.RESULT_OK && 2 == (data?.getIntExtra("action", -1) ?: -1)) {
				checkPermissions()
			} else {
				finishAfterTransition()
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		PressEffectUtil.removePressEffect(
			findViewById<TextView>(R.id.vipOpen),
			findViewById<TextView>(R.id.vipClose)
		)
	}

	private fun checkPermissions() {
		// The free path is the same test used for the thumbnail params and in showPhoto.
		if (isMyAlbum || photoPrivate == 1 || gender != 2) {
			permissionSuccess = true
			checkPermissionSuccess()
			return
		}
		// 检查用户是否已解锁
		val startTime = SystemClock.elapsedRealtime()
		post("user/info")
			.addParam("infos", Apis.getApiUserInfo("vip_data"))
			.start { _: BaseResponseEntity ->
				post("coin/check-service")
					.addParam("type", "see_photo")
					.start(CheckService::class.java) { data ->
						if (data.requestErrorCode == ErrorCode.NO_ERROR) {
							// Each handled type returns early, so an error code or an unknown type
							// falls through and closes the viewer.
							when (data.data.type) {
								"no_process" -> {
									findViewById<LinearLayout>(R.id.vipHintLayout).visibility =
										View.GONE
									seePhoto()
									return@start
								}
								"tips" -> {
									ToastUtils.showToast(data.data.intro)
									findViewById<LinearLayout>(R.id.vipHintLayout).visibility =
										View.GONE
									seePhoto()
									return@start
								}
								"modal" -> {
									// Keeps the hint from appearing sooner than 400 ms after the
									// check began: a 150 ms round trip gives a 250 ms delay, while
									// 500 ms gives -100, which is clamped to 1.
									var delayTime =
										400L - (SystemClock.elapsedRealtime() - startTime)
									if (delayTime <= 0) {
										delayTime = 1
									}
									findViewById<VShowPhotoView>(R.id.thumbView).postDelayed({
										findViewById<LinearLayout>(R.id.vipHintLayout).visibility =
											View.VISIBLE
										findViewById<TextView>(R.id.vipTitle).text =
											data.data.unlockText
										findViewById<TextView>(R.id.vipHint).text = data.data.intro
										findViewById<TextView>(R.id.vipOpen).text =
											data.data.openVipButton
										findViewById<TextView>(R.id.vipClose).text =
											data.data.buttonText
									}, delayTime)
									return@start
								}
								else -> { // 未知类型
								}
							}
						}
						finishAfterTransition()
					}
			}
	}

	/**
	 * With loadStatus still 0 nothing happens here, and loadPhoto's callback reveals the photo
	 * later because permissionSuccess is already set; -1 retries the load.
	 */
	private fun checkPermissionSuccess() {
		if (loadStatus == 1) {
			showPhoto()
		} else if (loadStatus == -1) {
			loadPhoto()
		}
	}

	private fun seePhoto() {
		// This both spends the service and grants access; a failed request leaves the screen as it
		// is.
		post("coin/use-service")
			.addParam("photo_id", photoId)
			.addParam("type", "see_photo")
			.start { result ->
				if (result.requestErrorCode == ErrorCode.NO_ERROR) {
					permissionSuccess = true
					checkPermissionSuccess()
				}
			}
	}

	private fun loadPhoto() {
		ImageLoader.loadImage(this, photo!!) { bitmap ->
			if (bitmap != null) {
				val photoView: VShowPhotoView = findViewById(R.id.photoView)
				photoView.setImageDrawable(BitmapDrawable(resources, bitmap))
				if (permissionSuccess) {
					showPhoto()
				}
			}
			// This is set after the permission test above, so a grant that arrives between the two
			// steps is caught here or by checkPermissionSuccess on its next call.
			loadStatus = if (bitmap != null) 1 else -1
		}
	}

	private fun showPhoto() {
		// Free views switch at once, while paid views cross-fade the thumbnail out and the photo
		// in over 400 ms and hide the VIP hint when the fade ends.
		if (isMyAlbum || photoPrivate == 1 || gender != 2) {
			val photoView: VShowPhotoView = findViewById(R.id.photoView)
			photoView.alpha = 1.0f
			findViewById<ConstraintLayout>(R.id.thumbLayout).visibility = View.GONE
			return
		}
		findViewById<ConstraintLayout>(R.id.thumbLayout).animate().alpha(0.0f)
			.setDuration(400L)
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					findViewById<ConstraintLayout>(R.id.thumbLayout).visibility =
						View.GONE
					findViewById<LinearLayout>(R.id.vipHintLayout).visibility =
						View.GONE
				}
			}).start()
		findViewById<VShowPhotoView>(R.id.photoView).animate().alpha(1.0f)
			.setDuration(400L).start()
	}
}

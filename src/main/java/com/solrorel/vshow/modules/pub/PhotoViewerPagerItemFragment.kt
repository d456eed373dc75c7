/*
 * Shows one photo on a pager page. It first loads a thumbnail at thumbWidth by thumbHeight, then
 * loads the full image once two things have both happened: the thumbnail callback has run and the
 * page has been lazily loaded. Either can come first, and the flags onThumbLoaded and isLazyLoaded
 * let whichever comes second start loadSourceImage. A long press offers a save item. Saving passes
 * an identity check, a storage permission request and a "coin/check-service" response, then calls
 * "coin/use-service" and writes the shown bitmap as a JPEG. initView reads the URL and sizes that
 * setData stored.
 */
package com.solrorel.vshow.modules.pub

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.model.CheckService
import com.solrorel.vshow.modules.user.SVIPDialog
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.VShowPhotoView
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * <p>Class: PhotoViewerPagerItemFragment </p>
 * <p>Package: com.solrorel.vshow.modules.pub </p>
 */

class PhotoViewerPagerItemFragment : BaseFragment() {
    private var photoUrl: String = ""
    private var thumbWidth: Int = 0
    private var thumbHeight: Int = 0
    
    /**
     * The no-op defaults let callers skip either setter.
     */
    private var onThumbLoadedListener: (url: String) -> Unit = {}
    private var onClickListener: View.OnClickListener = View.OnClickListener {}
    /**
     * This is set after the thumbnail callback even when its bitmap is null, so a later onLazyLoad
     * knows it may load the source image.
     */
    private var onThumbLoaded: Boolean = false
    /**
     * This and lazyLoadTime are compared in loadSourceImage to decide whether to delay the
     * full-size image.
     */
    private var initTime: Long = 0
    private var lazyLoadTime: Long = 0
    
    override val layoutId: Int get() {
        return R.layout.fragment_photo_viewer
    }
    
    override fun initView() {
        // A page restored by the pager gets its data back from the arguments set in setData.
        arguments?.let {
            photoUrl = it.getString("photo", photoUrl)
            thumbWidth = it.getInt("thumbWidth", thumbWidth)
            thumbHeight = it.getInt("thumbHeight", thumbHeight)
        }
        // The root view is later cast to VShowPhotoView, so the layout root must be one.
        view!!.let {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.isClickable = true
            // The listener is looked up when the click happens, so one set after initView still
            // takes effect.
            it.setOnClickListener { v -> onClickListener.onClick(v) }
            it.setOnLongClickListener {
                val bsheetDialog = BSheetDialog.Builder(context!!)
                    .addItem(1, R.string.save)
                    .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                        override fun onItemClick(id: Int) {
                            if (id == 1) {
                                // Only a true result from the identity check leads to savePic.
                                UserHelper.checkIdentity(context!!) {
                                    if (it) {
                                        savePic()
                                    }
                                }
                            }
                        }
                    })
                    .build()
                bsheetDialog.show()
                // Returning true marks the long press as handled, so no click follows it.
                true
            }
            initTime = System.currentTimeMillis()
            ImageLoader.loadImage(this, photoUrl, thumbWidth, thumbHeight) { bitmap ->
                if (bitmap != null) {
                    (view as VShowPhotoView).setImageBitmap(bitmap)
                }
                onThumbLoadedListener.invoke(photoUrl)
                onThumbLoaded = true
                // If the page was lazily loaded before the thumbnail arrived, the source image
                // load starts here.
                if (isLazyLoaded) {
                    loadSourceImage()
                }
            }
        }
    }
    
    override fun onLazyLoad() {
        lazyLoadTime = System.currentTimeMillis()
        // If the thumbnail has not arrived yet, the thumbnail callback starts the load later
        // instead.
        if (onThumbLoaded) {
            loadSourceImage()
        }
    }

    private fun loadSourceImage() {
        val photoView = view as VShowPhotoView
        // The scale type is switched before the full image replaces the thumbnail.
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        ImageLoader.loadImage(this, photoUrl) { bitmap ->
            if (bitmap != null) {
                // For example, with init at 1000 ms and lazy load at 1500 ms the gap is 500, so
                // the image is posted 800 ms later; a lazy load at 2000 ms gives 1000 and shows it
                // at once.
                if (lazyLoadTime - initTime > 800) {
                    photoView.setImageDrawable(BitmapDrawable(resources, bitmap))
                } else {
                    // 懒加载紧跟初始化时, 延迟显示原图
                    photoView.postDelayed({
                        // The delayed post may run after the fragment is detached, and resources
                        // needs an attached fragment.
                        if (isAdded) {
                            photoView.setImageDrawable(BitmapDrawable(resources, bitmap))
                        }
                    }, 800)
                }
            }
        }
    }
    
    fun setData(photo: String, thumbWidth: Int, thumbHeight: Int) {
        photoUrl = photo
        this.thumbWidth = thumbWidth
        this.thumbHeight = thumbHeight
        // These keys are the same ones initView reads back.
        arguments = Bundle().apply {
            putString("photo", photo)
            putInt("thumbWidth", thumbWidth)
            putInt("thumbHeight", thumbHeight)
        }
    }
    
    fun setOnThumbLoadedListener(onThumbLoadedListener: (url: String) -> Unit) {
        this.onThumbLoadedListener = onThumbLoadedListener
    }
    
    fun setOnClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }
    
    /**
     * Every page may receive this call, but only the page whose URL matches saves.
     */
    fun onVIPOpened(photo: String) {
        if (photo == photoUrl) {
            savePic()
        }
    }
    
    private fun savePic() {
        val pv = (view as VShowPhotoView)
        val sourceDrawable = pv.drawable
        // Nothing is saved unless the view currently holds a BitmapDrawable.
        if (sourceDrawable is BitmapDrawable) {
            PermissionUtil.requestPermissions(
                R.string.save_pic_permission_denied_hint,
                ActivityPermissionRequest.SAVE_PIC
            ) {
                if (!it) return@requestPermissions
                post(this, "coin/check-service").addParam("type", "save_photo")
                    .start(CheckService::class.java) { resp ->
                        if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                            val response = resp.data
                            // "no_process" saves quietly, "tips" shows intro and then saves, and
                            // "modal" saves when the dialog returns 1 or 0; any other type, or a
                            // request error, saves nothing.
                            when (response.type) {
                                "no_process" -> {
                                    savePicToSDCard(sourceDrawable)
                                }
                                "tips" -> {
                                    ToastUtils.showToast(response.intro)
                                    savePicToSDCard(sourceDrawable)
                                }
                                "modal" -> {
                                    SVIPDialog.show(activity!!, response.selectedPrivilege, response.intro, response.buttonText) { result ->
                                        if (result == 1 || result == 0) {
                                            savePicToSDCard(sourceDrawable)
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
            }
        }
    }

    private fun savePicToSDCard(pv: BitmapDrawable) {
        // The file is written only after use-service returns without error.
        post(this, "coin/use-service").addParam("type", "save_photo")
            .start { resp ->
                if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                    var fos: FileOutputStream? = null
                    try {
                        val dir = FileDirs.savePicDir
                        // A plain file at the directory path is removed so that mkdirs can create
                        // the directory.
                        if (dir.exists() && dir.isFile) {
                            dir.delete()
                        }
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        // A random UUID name keeps each save from overwriting an earlier one.
                        val imgFile = File(dir, "image_" + UUID.randomUUID().toString() + ".jpg")
                        fos = FileOutputStream(imgFile)
                        // The stream is closed before the scan so the scanner sees a complete
                        // file; the finally block closes it if an exception comes first.
                        pv.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        // Scanning the file makes it visible to gallery apps.
                        MediaScannerConnection.scanFile(context, arrayOf(imgFile.absolutePath),
                            null, null)
                        ToastUtils.showToast(R.string.save_success)
                    } catch (e: Throwable) {
                        ToastUtils.showToast(R.string.save_failure)
                    } finally {
                        try {
                            fos?.close()
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
    }
}

package com.solrorel.vshow.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.webp.WebpGlideLibraryModule
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Shows images in views and loads them as bitmaps, through Glide.
 *
 * The first argument of every call is the owner whose lifetime the load follows: an Activity, a
 * Fragment, a View, a view holder (its item view) or any Context. A load for an owner that is
 * gone (a destroyed activity, a detached fragment, null) is skipped, and so is a load into a
 * null view.
 *
 * Addresses go through [FileUtil.getFileUrl], so an object name from the server loads from the
 * asset host, and local paths and full URLs load as they are. Animated WebP (drawables or
 * addresses) animates through the Glide WebP integration.
 */
object ImageLoader {

    /** Set once the WebP decoders have been added to Glide's registry. */
    @Volatile
    private var webpRegistered = false

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Shows the image at [url] in [imageView]; a null or empty url clears the view.
     *
     * @param fade whether the image fades in over what the view showed before
     * @param width with [height], the size to decode to (0 takes the view's size)
     * @param params image processing steps for the file server (e.g. a blur), asked for as a
     * processed variant of the same file, so the unprocessed file never reaches the view
     */
    fun displayImage(
        owner: Any?, url: String?, imageView: ImageView?, fade: Boolean = true,
        width: Int = 0, height: Int = 0, params: String = ""
    ) {
        if (imageView == null) {
            return
        }
        val requests = requests(owner) ?: return
        var request = requests.load(address(url, width, height, params))
        if (width > 0 && height > 0) {
            request = request.override(width, height)
        }
        request = if (fade) request.transition(DrawableTransitionOptions.withCrossFade()) else request.dontAnimate()
        request.into(imageView)
    }

    fun displayImage(owner: Any?, url: String?, imageView: ImageView?, width: Int, height: Int) {
        displayImage(owner, url, imageView, true, width, height)
    }

    /**
     * Shows a drawable resource, replacing whatever load the view had running.
     */
    fun displayImage(owner: Any?, @DrawableRes resId: Int, imageView: ImageView?) {
        imageView ?: return
        requests(owner)?.load(resId)?.dontAnimate()?.into(imageView)
    }

    /**
     * Shows an animated WebP drawable, playing in a loop as the file says; any other drawable is
     * shown as it is.
     */
    fun displayAnimatedWebp(owner: Any?, @DrawableRes resId: Int, imageView: ImageView?) {
        imageView ?: return
        requests(owner)?.load(resId)?.dontAnimate()?.into(imageView)
    }

    /**
     * Shows an animated WebP from an address, like [displayAnimatedWebp] for a drawable.
     */
    fun displayAnimatedWebp(owner: Any?, url: String?, imageView: ImageView?) {
        imageView ?: return
        requests(owner)?.load(address(url, 0, 0, ""))?.dontAnimate()?.into(imageView)
    }

    /**
     * Loads the image at [url] as a bitmap; [callback] gets it on the main thread, or null when
     * the load fails. [width], [height] and [params] mean what they do for [displayImage].
     */
    fun loadImage(
        owner: Any?, url: String, width: Int = 0, height: Int = 0, params: String = "",
        callback: (bitmap: Bitmap?) -> Unit
    ) {
        onMainThread {
            val requests = requests(owner) ?: return@onMainThread
            var request = requests.asBitmap().load(address(url, width, height, params))
            if (width > 0 && height > 0) {
                request = request.override(width, height)
            }
            deliver(request, callback)
        }
    }

    /**
     * Loads an animated WebP drawable, not yet started, for the caller to place and start;
     * [callback] gets null when the resource is not an animated WebP or can't be loaded.
     */
    fun loadAnimatedWebp(owner: Any?, @DrawableRes resId: Int, callback: (drawable: WebpDrawable?) -> Unit) {
        onMainThread {
            val requests = requests(owner) ?: return@onMainThread
            deliver(requests.`as`(WebpDrawable::class.java).load(resId), callback)
        }
    }

    private fun <T : Any> deliver(request: RequestBuilder<T>, callback: (T?) -> Unit) {
        request.into(object : CustomTarget<T>() {
            override fun onResourceReady(resource: T, transition: Transition<in T>?) {
                callback(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback(null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    /**
     * The address to load: the file's URL, with the server-side processing steps appended when
     * [params] names any, after a resize to [width] x [height].
     */
    private fun address(url: String?, width: Int, height: Int, params: String): String? {
        if (url.isNullOrEmpty()) {
            return null
        }
        val address = FileUtil.getFileUrl(url)
        if (params.isEmpty() || !address.startsWith("http")) {
            return address
        }
        val process = StringBuilder("x-oss-process=image")
        if (width > 0 && height > 0) {
            process.append("/resize,m_fill,w_").append(width).append(",h_").append(height)
        }
        process.append('/').append(params)
        return address + (if (address.contains('?')) "&" else "?") + process
    }

    /**
     * The Glide requests for an owner, or null when the owner is gone.
     */
    private fun requests(owner: Any?): RequestManager? {
        val context = when (owner) {
            is Fragment -> owner.context
            is View -> owner.context
            is RecyclerView.ViewHolder -> owner.itemView.context
            is Context -> owner
            else -> null
        } ?: return null
        val activity = findActivity(context)
        if (activity != null && activity.isDestroyed) {
            return null
        }
        registerWebp(context)
        return when (owner) {
            is Fragment -> Glide.with(owner)
            is View -> Glide.with(owner)
            is RecyclerView.ViewHolder -> Glide.with(owner.itemView)
            else -> Glide.with(context)
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    private fun registerWebp(context: Context) {
        if (webpRegistered) {
            return
        }
        synchronized(this) {
            if (!webpRegistered) {
                val glide = Glide.get(context)
                WebpGlideLibraryModule().registerComponents(context.applicationContext, glide, glide.registry)
                webpRegistered = true
            }
        }
    }

    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}

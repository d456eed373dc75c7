/*
 * Shows a web page in a WebView under the app bar, started through loadUrl with a url and an
 * optional title in the Intent. onCreate builds the address with getFullUrl, loads it and stores
 * it in the refresh layout's tag for pull-to-refresh. The WebView client callbacks drive the
 * refresh spinner, and each received page title replaces the screen title.
 */
package com.solrorel.vshow.modules.pub

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.util.LocaleUtil
import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity : AppBarActivity() {

    companion object {
        /**
         * An empty title is still put in the Intent, so onCreate sets a blank title until the page
         * reports its own.
         */
        fun loadUrl(context: Context, url: String, title: String = "") {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("url", url).putExtra("title", title))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url") ?: ""
        // With no url the screen closes before setContentView, so no layout, listeners or load are
        // set up.
        if (url.isEmpty()) {
            onBackPressed()
            return
        }

        setContentView(R.layout.activity_webview)

        refreshLayout.setOnRefreshListener {
            // Reloads the full address saved in the tag at the end of onCreate, not the current
            // page.
            webView.loadUrl(refreshLayout.tag as String)
        }
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                refreshLayout.isRefreshing = false
                // The WebView is made visible only once a page has finished.
                webView.visibility = View.VISIBLE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                refreshLayout.isRefreshing = true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Stops the spinner on a load error, since onPageStarted turned it on.
                refreshLayout.isRefreshing = false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (title != null) {
                    // Overrides the Intent title set below whenever the page supplies one.
                    setTitle(title)
                }
            }

        }

        val fullUrl = getFullUrl(url)
        val title = intent.getStringExtra("title") ?: ""
        setTitle(title)
        webView.loadUrl(fullUrl)
        // Kept so pull-to-refresh reloads the original page
        refreshLayout.tag = fullUrl

    }


    private fun getFullUrl(url: String): String {
        val fullUrl = StringBuilder()

        // The case-insensitive check treats both "http" and "https" addresses as absolute; any
        // other address is appended to Apis.apiHost.
        if (!url.startsWith("http", true)) {
            fullUrl.append(Apis.apiHost)
        }
        fullUrl.append(url)

        // Turns a system language like "zh_CN_#Hans" into "CN_zh-Hans"
        val lang = StringBuilder()
        val langInfos = LocaleUtil.getSystemLanguage().split("_")
        if (langInfos.size > 1) {
            lang.append(langInfos[1])
            lang.append("_")
            lang.append(langInfos[0])
            if (langInfos.size > 2) {
                lang.append("-")
                lang.append(langInfos[2].replace("#", ""))
            }
        } else {
            // A language with no underscore, such as "en", is passed through unchanged.
            lang.append(langInfos[0])
        }
        // Only the passed url is searched for "?", to choose whether _lang starts or extends the
        // query string.
        if (url.indexOf("?") == -1) {
            fullUrl.append("?_lang=$lang")
        } else {
            fullUrl.append("&_lang=$lang")
        }

        // The channel is added as a fragment after the query, so it stays on the client and is not
        // part of the HTTP request.
        fullUrl.append("#c=" + VShowApplication.getInstance().channel)

        return fullUrl.toString()
    }

}

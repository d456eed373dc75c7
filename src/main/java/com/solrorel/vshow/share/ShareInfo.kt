package com.solrorel.vshow.share

/**
 * What to share, as the server describes it in "share_info": a web link with its title, intro
 * and image, or a mini program (appid and path).
 */
class ShareInfo(val share_info: ShareData = ShareData()) {

    data class ShareData(
        val link: String = "",
        val title: String = "",
        val intro: String = "",
        val image: String = "",
        val appid: String = "",
        val mini_program_path: String = ""
    )
}

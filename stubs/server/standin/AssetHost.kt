/*
 * Stand-in for the asset host and media CDN (not the real ones, which can't be had here), reached
 * through the same proxy as the API (see ApiServer): serves by path, ignoring the query string
 * (x-oss-process image options),
 * - the files the app uploaded (the object store's bucket of the app's files, by object name),
 * - the named asset bundles assets/android/<name>.zip the app fetches: lang_check_res holds the
 *   language profiles of the langdetect library; give_away_coins the images its dialog shows;
 *   match_effect and share_object_<abi> hold no files (their videos and ARM libraries have no use
 *   on this host, and the app falls back as it does without them); tx_beauty_assets_<abi> holds,
 *   at its root, the beauty SDK's native libraries by the names the app loads them (empty files:
 *   ARM code can't be had or run here, and the app only copies them and points the SDK at them),
 * - the APK of the latest release (State.release) at the address soft_version names, when it has one,
 * - any other image of the assets/ folder the API names (gift icons, stickers, covers): a plain
 *   placeholder, one solid shape in a colour made from its name.
 * Also the web pages the app opens on the API host (user/agreement), see Pages.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class AssetHost(private val objects: ObjectStore?, private val state: State? = null) {

    fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val found: Pair<String, ByteArray>? = when {
            path.startsWith("assets/android/") && path.endsWith(".apk") -> releaseApk(path)?.let { "application/vnd.android.package-archive" to it }
            path.startsWith("assets/android/") && path.endsWith(".zip") -> bundle(path.removePrefix("assets/android/").removeSuffix(".zip"))?.let { "application/zip" to it }
            else -> objects?.get(FileEndpoints.BUCKET, path)?.let { it.contentType to it.bytes }
                ?: if (path.startsWith("assets/") && IMAGE.containsMatchIn(path)) "image/png" to placeholder(path, 120, 120) else null
        }
        if (found == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", found.first)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", found.second.size.toString())
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, found.second.size.toLong())
            exchange.responseBody.write(found.second)
        }
    }

    private fun releaseApk(path: String): ByteArray? =
        state?.let { synchronized(it) { it.release.takeIf { release -> release.filename.endsWith("/$path") }?.apk } }

    private fun bundle(name: String): ByteArray? {
        val files: Map<String, ByteArray> = when {
            name == "lang_check_res" -> LANGUAGE_PROFILES.associateWith {
                AssetHost::class.java.getResourceAsStream("/profiles/$it")?.use { s -> s.readBytes() } ?: return null
            }
            name == "give_away_coins" -> listOf("title_bg", "pic_bg_light", "pic_coins", "star", "star_2").associate { "$it.png" to placeholder(it, 200, 200) }
            name.startsWith("tx_beauty_assets_") -> TX_BEAUTY_LIBRARIES.associate { "lib$it.so" to ByteArray(0) }
            name == "match_effect" || name.startsWith("share_object_") -> emptyMap()
            else -> return null
        }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (file, bytes) ->
                zip.putNextEntry(ZipEntry(file))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A filled circle on a transparent square, its colour from the name. */
    private fun placeholder(name: String, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.6f, 0.9f)
        g.fillOval(0, 0, width, height)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        val HOSTS = setOf("asset.app.example", "asset.media-cdn.example")
        private val IMAGE = Regex("\\.(png|jpe?g|webp|gif)$", RegexOption.IGNORE_CASE)
        /** The beauty SDK's libraries, as the app's BeautyObjectInstaller loads them (lib<name>.so). */
        private val TX_BEAUTY_LIBRARIES = listOf("YTCommon", "opencv_world", "CameraFaceJNI")
        /** The profiles the langdetect library ships. */
        private val LANGUAGE_PROFILES = ("af ar bg bn cs da de el en es et fa fi fr gu he hi hr hu id it ja kn ko lt lv mk ml mr ne nl no " +
            "pa pl pt ro ru sk sl so sq sv sw ta te th tl tr uk ur vi zh-cn zh-tw").split(' ')
    }
}

/**
 * The web pages the app opens in its WebView on the API host: user/agreement?type=service, privacy
 * and pay, in English whatever _lang asks.
 */
object Pages {

    private val agreements = mapOf(
        "service" to ("Terms of service" to listOf("You must be 18 or older to use the service.",
            "Be respectful. Harassment, fraud and explicit content lead to a ban.", "Coins bought are not refundable.")),
        "privacy" to ("Privacy policy" to listOf("We keep your profile, photos and messages to run the service.",
            "Your position is shown to others only as a distance, and not at all if you hide it.", "You can close your account at any time in the settings.")),
        "pay" to ("Recharge agreement" to listOf("Coins and VIP are delivered once the payment is confirmed.",
            "VIP renews only when you buy it again.", "Income from gifts and calls is paid out to your bound bank card.")),
    )

    fun agreement(type: String): String {
        val (title, lines) = agreements[type] ?: ("No such page" to listOf("The page $type does not exist."))
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body><h1>$title</h1>" +
            lines.joinToString("") { "<p>$it</p>" } + "</body></html>"
    }
}

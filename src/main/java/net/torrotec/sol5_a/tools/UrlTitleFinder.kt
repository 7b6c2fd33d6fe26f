/*
 * Builds a url and title pair from the clipboard, trying a YouTube video first and any other
 * http(s) link second. The three private fields carry state between the steps.
 * findYouTubeUrlAndVideoId fills url and videoId, and findYouTubeTitle fills or clears title. An
 * empty title is what sends getUrlAndTitle down the generic path, which overwrites url with the
 * first link in the text and fetches that page's title. All network calls run on the calling
 * thread.
 */
package net.torrotec.sol5_a.tools

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

class UrlTitleFinder {
    private var url = ""
    private var title = ""
    private var videoId = ""

    fun getUrlAndTitle(mainActivity: AppCompatActivity) : Map<String, Any> {
        val clipboardText = Util.getClipboardText(mainActivity)

        // YouTube
        this.findYouTubeUrlAndVideoId(clipboardText)
        if (this.videoId != "") {
            this.findYouTubeTitle()
        }

        // other URL
        if (this.title == "") {
            this.url = this.getUrl(clipboardText)
            if (this.url != "") {
                this.title = this.getTitleOfUrlPage(this.url)
            }
        }

        val results: MutableMap<String, Any> = mutableMapOf()
        results["url"] = this.url
        // The title's quotes are escaped once, here, for both the YouTube and the page title.
        results["title"] = Util.escapeDoubleQuote(title)
        return results
    }

    private fun findYouTubeUrlAndVideoId(text : String) {
        val match = Regex("(http|https)://(www\\.|)(youtu\\.be|youtube\\.com)/(shorts/|embed/|watch.*?v=|)([a-z_A-Z0-9\\-]{11})", RegexOption.IGNORE_CASE).find(text)
        if (match != null && match.groups.size >= 6) {
            val protocol = match.groups[1]!!.value
            val www = match.groups[2]!!.value
            val host = match.groups[3]!!.value
            val path = match.groups[4]!!.value
            val id = match.groups[5]!!.value
            this.url = protocol+"://"+www+host+"/"+path+id
            this.videoId = id
        }
    }

    @SuppressLint("NewApi")
    private fun findYouTubeTitle() {
        // Asks the YouTube Data API videos endpoint for the snippet part of this one id.
        val url = URL("https://www.googleapis.com/youtube/v3/videos?id=" + this.videoId + "&key=" + "YOUR_API_KEY" + "&part=snippet")
        try {
            val con = url.openConnection() as HttpURLConnection
            con.apply {
                connectTimeout = 20000
                readTimeout = 20000
                requestMethod = "GET"

                con.connect()
                val text: String
                try {
                    text = con.inputStream.bufferedReader().use {
                        it.readLines().joinToString(separator = "")
                    }
                }
                finally {
                    // The connection is disconnected even when reading fails. The body is read
                    // completely first, so JSON parsing runs after the connection is closed.
                    con.disconnect()
                }

                val mapper = jacksonObjectMapper()
                val json: MutableMap<String, Any> = mapper.readValue(text)
                // Only the first entry of "items" is used. An empty list, a missing key or a
                // different JSON shape throws and lands in the catch below, which leaves title
                // empty so the generic lookup runs.
                val items = json["items"] as ArrayList<*>
                val snippet = (items[0] as MutableMap<*, *>)["snippet"] as MutableMap<*, *>
                this@UrlTitleFinder.title = snippet["title"] as String + " - YouTube"
            }
        }
        catch (e: Exception) {
            this.title = ""
        }
    }

    private fun getUrl(text : String) : String {
        if (text == "") {
            return ""
        }

        val pattern = Pattern.compile("https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+")
        val matcher = pattern.matcher(text)
        return if (matcher.find()) {
            matcher.group()
        }
        else ""
    }

    /**
     * Uses a 10-second timeout and a body cap of 1,000,000 bytes. Only IOException is caught. It
     * returns a fixed non-empty message, so the caller keeps that message as the title and does
     * not retry.
     */
    private fun getTitleOfUrlPage(urlText : String) : String  {
        val doc: Document
        val title: String

        try {
            // Jsoupを使って指定したURLにアクセスdocオブジェクトに取得したHTMLが返ってくる
            doc = Jsoup.connect(urlText).timeout(10000).maxBodySize(1000000).get()
            // titleの値に<title>タグの中身を格納
            title = doc.title()
        } catch (e: IOException) {
            return "タイトルを取得できませんでした"
        }

        return title
    }
}

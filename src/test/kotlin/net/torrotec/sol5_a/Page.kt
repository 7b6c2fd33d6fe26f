package net.torrotec.sol5_a

import android.os.Looper
import android.webkit.WebView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.URLDecoder
import java.util.Base64
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page's part for MainActivity: hands requests to the registered "android" interface
 * as the page's script does, and decodes the scripts the app loads into the WebView in reply.
 */
class Page(val activity: MainActivity) {
    val webView: WebView = activity.findViewById(R.id.webView)
    /**
     * Starts at the page's own URL, so the initial load is never taken for a reply.
     */
    private var lastScript: String? = shadowOf(webView).lastLoadedUrl
    /**
     * Request ids start at 1 and rise by one per request.
     */
    private var nextId = 1

    fun request(cmd: String, vararg fields: Pair<String, Any?>): List<Reply> {
        // Fields are added after cmd and _id, so a field of the same name replaces them.
        return send(mapper.writeValueAsString(mapOf("cmd" to cmd, "_id" to nextId++) + fields))
    }

    /** Hands a JSON request to the registered "android" interface, as the page's script does. */
    fun send(json: String): List<Reply> {
        (shadowOf(webView).getJavascriptInterface("android") as JsCommunicator).receiveRequest(json)
        return replies()
    }

    /** One reply, as most requests get: fails when there are none or more. */
    fun ask(cmd: String, vararg fields: Pair<String, Any?>): Reply = request(cmd, *fields).single()

    /** Runs the main looper's tasks one by one and collects every script loaded meanwhile. */
    fun replies(): List<Reply> {
        val replies = mutableListOf<Reply>()
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            // One task at a time, so each loaded script is seen before the next one replaces
            // lastLoadedUrl.
            looper.runOneTask()
            val script = shadowOf(webView).lastLoadedUrl
            // Compared by identity, so an equal script loaded again as a new string still counts;
            // only javascript: loads are replies.
            if (script !== lastScript && script != null && script.startsWith("javascript:")) {
                replies += Reply.parse(script)
            }
            lastScript = script
        }
        return replies
    }

    /** A script such as sol.atcOnSuccess("{'_id':1}","JTNE"); decoded; raw is its Base64 payload. */
    data class Reply(val callback: String, val argument: String, val raw: String) {
        /**
         * Lazy, since some arguments, such as a notice's, are not JSON.
         */
        val json: Map<String, Any?> by lazy { mapper.readValue<Map<String, Any?>>(argument) }
        val payload: String get() = decode(raw)

        companion object {
            fun parse(script: String): Reply {
                val callback = script.substringAfter("javascript:sol.").substringBefore("(\"")
                val args = script.substringAfter("(\"").substringBeforeLast("\");").split("\",\"")
                // The argument is JSON in single quotes with "%" and the line separators escaped;
                // this reverses both before Jackson reads it.
                val argument = args[0].replace("'", "\"").replace("\\u0025", "%")
                    .replace("\\u2028", "\u2028").replace("\\u2029", "\u2029")
                // A script without a second argument has the empty payload "".
                return Reply(callback, argument, args.getOrElse(1) { "" })
            }

            /** Base64 of URI-encoded text, as JsCommunicator sends it, back to the text. */
            fun decode(raw: String): String =
                URLDecoder.decode(String(Base64.getDecoder().decode(raw)), "UTF-8")
        }
    }

    companion object {
        private val mapper = jacksonObjectMapper()
    }
}

/*
 * Bridges a WebView page and the native side. The page calls receiveRequest with a JSON string,
 * which is parsed into a map and handed to the Dispatcher. Replies go back as a script calling
 * sol.atcOnSuccess, sol.atcOnError or sol.atcOnCancel with the response JSON and a payload string.
 * A "data_text" payload is URI-component encoded and then Base64 encoded. If it is longer than
 * maxMsgSize, only the first chunk is sent, and the rest waits in messagePool under the response's
 * "_id" until the page requests each following chunk.
 */
package net.torrotec.sol5_a

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.util.Base64
import kotlin.math.ceil
import net.torrotec.sol5_a.tools.Util

class JsCommunicator(mainActivity: MainActivity, private val webView: WebView) {
    /**
     * Keyed by the original response's "_id"; an entry is dropped once its last chunk is sent.
     */
    private var messagePool = mutableMapOf<Int, PooledMessage>()
    /**
     * Chunk size in characters of Base64 text, 10240.
     */
    private val maxMsgSize = 10 * 1024
    private val dsp = Dispatcher(mainActivity)
    private val mapper = jacksonObjectMapper()

    @JavascriptInterface
    @Throws(JsonProcessingException::class)
    fun receiveRequest(requestText: String) {
        // A parse failure throws out of here before dispatch, so no error response is sent for it.
        val obj = mapper.readValue<MutableMap<String, Any?>>(requestText)
        dsp.dispatch(obj)
    }

    fun sendResponse(response: MutableMap<String, Any?>) {
        var transferText = ""
        if (response["data_text"] != null) {
            val text =  response["data_text"] as String
            val urlText = Util.encodeURIComponent(text)
            transferText = Base64.getEncoder().encodeToString(urlText.toByteArray())
            response.remove("data_text")
        }
        // Oversized payloads are sent in chunks; the remainder waits in the pool for follow-up requests
        if (transferText.length > maxMsgSize) {
            // The response must carry an Int "_id", or this cast throws.
            val messageId = response["_id"] as Int
            // For 25000 characters, ceil(25000/10240) = 3 chunks, so 2 remain: 10240 characters go
            // now and 14760 go to the pool.
            val remainCounts = ceil(transferText.length / maxMsgSize.toDouble()).toInt() - 1
            val text = transferText.substring(0, maxMsgSize)
            val transferData = transferText.substring(maxMsgSize)
            response["_remain_counts"] = remainCounts
            messagePool[messageId] = PooledMessage(transferData, remainCounts)
            transferText = text
        }
        sendResponseInternal("OnSuccess", response, transferText)
    }

    fun sendSubsequentResponse(request: Map<String, Any?>) {
        val originalMessageId = request["_original_id"] as Int
        // Throws if the page asks for an id that is not pooled, such as one whose chunks are all
        // sent.
        val pooledMessage =  messagePool[originalMessageId]!!
        var transferText = pooledMessage.transferData
        val transferResponse = mutableMapOf<String, Any?>()
        var remainText = ""
        // Continuing the example, 14760 is more than 10240, so 10240 go now and 4520 stay.
        if (transferText.length > maxMsgSize) {
            transferText = transferText.substring(0, maxMsgSize)
            remainText = pooledMessage.transferData.substring(maxMsgSize)
        }
        var remainCounts = pooledMessage.remainCounts
        // When nothing is left, this forces the count to 1, so the page sees 0 and the entry is
        // removed whatever count was stored.
        if (remainText.isEmpty()) remainCounts = 1

        transferResponse["_id"] = request["_id"]
        transferResponse["_original_id"] = request["_original_id"]
        // In the example, the first follow-up reports 1 and the second reports 0.
        transferResponse["_remain_counts"] = remainCounts - 1

        if (remainCounts == 1) messagePool.remove(originalMessageId)
        else {
            pooledMessage.remainCounts = remainCounts - 1
            pooledMessage.transferData = remainText
        }
        sendResponseInternal("OnSuccess", transferResponse, transferText)
    }

    private fun sendResponseInternal(mode: String, response: Map<String, Any?>, message: String = ""){
        val responseString = mapper.writeValueAsString(response)
        // The payload goes in without escaping, since Base64 text contains no quotes or
        // backslashes.
        sendScript("sol.atc"+mode+"(\""+  toScriptStringContent(responseString) +  "\",\""+message+"\");")
    }

    private fun toScriptStringContent(text: String): String {
        return text.replace("\"", "'")
            .replace("%", "\\u0025")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    fun sendScript(script: String) {
        // WebView methods must run on the main thread, so the call is posted there from whatever
        // thread sends.
        Handler(Looper.getMainLooper()).post { webView.loadUrl("javascript:" + script) }
    }

    fun sendError(eMessage: String = "", request: Map<String, Any?>? = null, message: String = "", funcName: String = "") {
        sendResponseInternal("OnError", getErrorResponse(eMessage, request, message, funcName))
    }

    private fun getErrorResponse(eMessage: String, request: Map<String, Any?>?, message: String, funcName: String): MutableMap<String, Any?> {
        val response = mutableMapOf<String, Any?>()
        // The page gets -1 when no request id is known.
        response["_id"] = -1
        if (request != null && request.containsKey("_id") && request["_id"] != null)
            response["_id"] =  request["_id"] as Int

        // Exception("msg:Not found") gives "java.lang.Exception: msg:Not found", which reduces to
        // "Not found"; a message starting with "msg:" wins over the exception text.
        var rtnMsg = getNormalMsg(eMessage, message)
        if (rtnMsg.isEmpty()) {
            var title = "Error ("
            if (request != null && request.containsKey("context")) title = "Error ("+ request["context"] as String
            title += "/" + funcName

            // An unknown command with context "edit" gives "Error (edit/dispatch):
            // java.lang.Exception: Error command: x"; without a context it gives "Error
            // (/dispatch)".
            rtnMsg = "$title):$message $eMessage"
        }
        response["message"] =  rtnMsg
        return response
    }

    private fun getNormalMsg(eMessage: String ,message: String): String {
        val objectName = "msg:"
        var normalMsg = findNormalMsg(message, objectName)
        if (normalMsg.isNotEmpty()) return normalMsg
        normalMsg = findNormalMsg(eMessage, "java.lang.Exception: $objectName")
        if (normalMsg.isNotEmpty()) return normalMsg
        return ""
    }

    private fun findNormalMsg(message: String, objectName: String): String {
        // Input shorter than the prefix returns early, so substring cannot throw.
        if (message.length < objectName.length) return ""
        if (message.substring(0, objectName.length) == objectName) {
            return message.substring(objectName.length)
        }
        return ""
    }

    fun sendCancel(message: String = "", request: MutableMap<String, Any?>) {
        // This changes the caller's map, and the whole request is echoed back with the added
        // message.
        request["message"] =  message
        sendResponseInternal("OnCancel", request)
    }

    /**
     * Both fields are updated in place as chunks are sent.
     */
    data class PooledMessage (var transferData: String, var remainCounts: Int)
}

/*
 * Base for requests from the page. setup stores the request map, then doAction runs doPreAction
 * and doActionInternal. Any exception becomes an error reply through the activity's
 * jsCommunicator. setup must run first, because request is lateinit and the send methods read it.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import java.net.MalformedURLException

abstract class Action(protected val mainActivity: MainActivity) {
    protected lateinit var request:MutableMap<String, Any?>

    fun setup(request: MutableMap<String, Any?>) {
        this.request = request
    }

    @Throws(MalformedURLException::class)
    abstract fun doActionInternal()

    open fun doAction() {
        try {
            doPreAction()
            doActionInternal()
        } catch (e: Exception) {
            // e.toString() carries the exception class and message, so subclasses report failures
            // simply by throwing.
            sendError(e.toString(), funcName = "doActionInternal")
        }
    }

    fun doPreAction() {}

    fun sendResponse(response: MutableMap<String, Any?>) {
        mainActivity.jsCommunicator.sendResponse(response)
    }

    fun sendError(
        eMessage:String = "",
        message:String = "",
        funcName:String = ""
    ) {
        // Writes sol_text into the caller's own map, so the request passed on always has one.
        if( request["sol_text"] == null ) {
            request["sol_text"] = "????"
        }
        mainActivity.jsCommunicator.sendError(
            eMessage,
            request,
            message,
            funcName
        )
    }

    fun sendCancel(message:String) {
        if( request["sol_text"] != null ) {
            request["sol_text"] = "????"
        }
        mainActivity.jsCommunicator.sendCancel(
            message,
            request
        )
    }
}

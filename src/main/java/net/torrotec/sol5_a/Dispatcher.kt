/*
 * Routes each request map from the web page by its "cmd" string, either to an action object that
 * gets the request through setup and then runs through doAction, or to a few commands handled
 * inline. Three actions are built once and reused for every matching request, while the others are
 * made fresh per call. Any exception thrown during routing or by an action is sent back through
 * the activity's jsCommunicator as an error tied to the request.
 */
package net.torrotec.sol5_a

import net.torrotec.sol5_a.actions.Action
import net.torrotec.sol5_a.actions.GetInitialSolFileInfoAction
import net.torrotec.sol5_a.actions.GetSolFileInfoViaFilePickerAction
import net.torrotec.sol5_a.actions.LoadHelpFileAction
import net.torrotec.sol5_a.actions.LoadSolFileByPathAction
import net.torrotec.sol5_a.actions.SaveSolFileByPathAction
import net.torrotec.sol5_a.actions.SaveSolFileViaFilePickerAction
import net.torrotec.sol5_a.actions.SimpleAction
import net.torrotec.sol5_a.tools.Util

class Dispatcher(private val mainActivity: MainActivity) {

    /**
     * Made once per Dispatcher, so whatever these actions hold carries over between calls, unlike
     * the actions built anew per request.
     */
    private val getSolFileInfoViaFilePickerAction = GetSolFileInfoViaFilePickerAction(mainActivity)
    private val getInitialSolFileInfoAction = GetInitialSolFileInfoAction(mainActivity)
    private val saveSolFileViaFilePickerAction = SaveSolFileViaFilePickerAction(mainActivity)

    fun dispatch(request: MutableMap<String, Any?>) {
        try {
            // The cast throws if "cmd" is missing or not a string, and an unknown command throws
            // too; both end in the catch below.
            val action: Action? = when (request["cmd"] as String) {
                "saveSolFileViaFilePicker" -> saveSolFileViaFilePickerAction
                "requestSubsequentResponse" -> {
                    // Sends the next pooled chunk of an earlier oversized response; no action
                    // runs.
                    mainActivity.jsCommunicator.sendSubsequentResponse(request)
                    null
                }
                "getClipboardText" -> SimpleAction(mainActivity, "getClipboardText")
                "getUrlAndTitle" -> SimpleAction(mainActivity, "getUrlAndTitle")
                "openLinkedHref" -> {
                    // The nullable cast lets a request without "href" through as null.
                    val href = request["href"] as String?
                    Util.showHpByBrowser(href, mainActivity)
                    null
                }
                "loadHelpBodyText" -> LoadHelpFileAction(mainActivity)

                "getSolFileInfoViaFilePicker" -> getSolFileInfoViaFilePickerAction
                "loadSolFileByPath" -> LoadSolFileByPathAction(mainActivity)
                "setClipboardText" -> SimpleAction(mainActivity, "setClipboardText")

                "getInitialSolFileInfo" -> getInitialSolFileInfoAction
                "askIsInit" -> SimpleAction(mainActivity, "askIsInit")
                "saveSolFileByPath" -> SaveSolFileByPathAction(mainActivity)

                else -> throw Exception("Error command: " + request["cmd"])
            }
            // Null means the command was already handled inline above.
            if (action != null) {
                // setup gets the request before doAction runs.
                action.setup(request)
                action.doAction()
            }
        } catch (e: Exception) {
            // The error's function name is fixed as "dispatch".
            mainActivity.jsCommunicator.sendError(e.toString(), request, "", "dispatch")
        }
    }

}

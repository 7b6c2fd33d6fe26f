/*
 * Serves small requests chosen by actionName: clipboard URL and title, clipboard read or write,
 * and the activity's init state. A handled name either throws or builds a map, which gets the
 * request _id before jsCommunicator sends it. An unknown name throws.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.UrlTitleFinder
import net.torrotec.sol5_a.tools.Util

class SimpleAction(mainActivity: MainActivity, private val actionName: String) : Action(mainActivity)
{
	override fun doActionInternal()
	{
		val response: MutableMap<String, Any?>

		when (actionName)
		{
			"getUrlAndTitle" ->
			{
				val urlTitle = UrlTitleFinder().getUrlAndTitle(this.mainActivity)
				// No URL in the clipboard (the finder then gives an empty url) is turned into an
				// error with a "msg:" prefix instead of being sent back.
				response =
					if (urlTitle["url"] == "")
					{
						throw Exception("msg:クリップボードでURLは見つかりませんでした。")
					}
					else
					{
						urlTitle.toMutableMap()
					}
			}
			"getClipboardText" ->
			{
				response = mutableMapOf("data_text" to Util.getClipboardTextSanitized(this.mainActivity))
			}
			"setClipboardText" ->
			{
				// A missing or null text throws before the clipboard is written.
				val text = request["text"] as String?
					?: throw Exception("コピーするテキストがありません。")
				Util.setClipboardText(this.mainActivity, text)
				response = mutableMapOf("result" to "OK")
			}
			"askIsInit" ->
			{
				response = mutableMapOf("isInit" to mainActivity.isInitState())
			}
			else ->
			{
				throw Exception("Illegal action name: $actionName")
			}
		}

		// Only getUrlAndTitle can give an empty map here, when the finder returns no "url" key;
		// the reply is then skipped.
		if (! response.isEmpty())
		{
			response["_id"] = request["_id"]
			mainActivity.jsCommunicator.sendResponse(response)
		}
	}
}

/*
 * Writes solText to uriString through UriFileHandler and replies with the request _id and file
 * info. Subclasses set both fields before calling saveSolFileByPath. A failed write is retried
 * once after mainActivity.grantUriReadPermission.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.file_handlers.UriFileHandler

abstract class SaveSolFileAction(mainActivity: MainActivity) : FileAction(mainActivity)
{
	var solText: String = ""

	fun saveSolFileByPath()
	{

		try
		{
			UriFileHandler(mainActivity).saveDocument(uriString, solText)
		}
		catch (e: Exception)
		{
			try
			{
				mainActivity.grantUriReadPermission(uriString)
				UriFileHandler(mainActivity).saveDocument(uriString, solText)
			}
			catch (e: Exception)
			{
				// Blank solText also ends here, since saveDocument throws on blank text both
				// times.
				sendError("この書類は上書き保存できません。別名を付けて保存してください。")
				return
			}
		}


		val responseJSONObject = mutableMapOf(
			"_id" to request["_id"],
			"file" to getFileInfo()
		)
		sendResponse(responseJSONObject)
	}
}

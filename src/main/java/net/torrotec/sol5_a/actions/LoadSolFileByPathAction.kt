/*
 * Loads a document from the request's uriString, passed through Util.resumePercent first, and
 * throws at once when uriString is absent.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.Util

class LoadSolFileByPathAction(mainActivity: MainActivity) : LoadSolFileAction(mainActivity)
{
	override fun doActionInternal()
	{
		if (request["uriString"] == null)
		{
			throw Exception("request[uriString] is null.")
		}

		uriString = Util.resumePercent(request["uriString"] as String)
		loadFileByUri(uriString)
	}
}

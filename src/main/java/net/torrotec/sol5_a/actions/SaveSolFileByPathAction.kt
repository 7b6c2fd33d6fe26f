/*
 * Saves the request's sol_text to its uriString, decoded by Util.resumePercent, through
 * saveSolFileByPath.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.Util

class SaveSolFileByPathAction(mainActivity: MainActivity) : SaveSolFileAction(mainActivity)
{
	override fun doActionInternal()
	{
		uriString = Util.resumePercent(request["uriString"] as String)
		solText = request["sol_text"] as String

		saveSolFileByPath()
	}
}

/*
 * Saves the request's sol_text where the user chooses. doActionInternal stores the text and opens
 * a create-document screen with a suggested name. The receiver callbacks then save to the returned
 * URI, or reply with an error or a cancel.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.file_handlers.UriFileChooser
import net.torrotec.sol5_a.file_handlers.UriFileCreator
import net.torrotec.sol5_a.file_handlers.UriFileResultReceiver

class SaveSolFileViaFilePickerAction(mainActivity: MainActivity)
	: SaveSolFileAction(mainActivity), UriFileResultReceiver
{
	// Built with the action, since the base class registers its activity-result launcher in its
	// constructor.
	private val fileCreator = UriFileCreator(mainActivity, this)

	override fun doActionInternal()
	{
		val fileNameCandidate = request["fileNameCandidate"] as String
		solText = request["sol_text"] as String

		fileCreator.setFileNameCandidate(fileNameCandidate)
		fileCreator.open()
	}

	override fun onGettingFileUri(uriString: String, sender: UriFileChooser?)
	{
		this.uriString = uriString
		saveSolFileByPath()
	}

	override fun onFailToGetFileUri(message: String, sender: UriFileChooser?)
	{
		sendError(message, "", "FilePicker.open")
	}

	override fun onCancelToGetFileUri(sender: UriFileChooser?)
	{
		sendCancel("")
	}
}

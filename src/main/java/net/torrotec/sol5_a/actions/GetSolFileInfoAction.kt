/*
 * Turns file-chooser callbacks into replies. A URI becomes file info with "-" as text, and no
 * content is read. A failure becomes an error tagged FilePicker.open, and a cancel becomes a
 * cancel reply.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.file_handlers.UriFileChooser
import net.torrotec.sol5_a.file_handlers.UriFileResultReceiver

abstract class GetSolFileInfoAction(mainActivity: MainActivity):
    FileAction(mainActivity), UriFileResultReceiver {

    override fun onGettingFileUri(uriString: String, sender: UriFileChooser?) {
        this.uriString = uriString
        sendFileData("-")
    }

    override fun onFailToGetFileUri(message: String, sender: UriFileChooser?) {
        sendError(message, "", "FilePicker.open")
    }

    override fun onCancelToGetFileUri(sender: UriFileChooser?) {
        sendCancel("")
    }


}

/*
 * Gives subclasses loadFileByUri, which reads a document through a new UriFileHandler and passes
 * it to onFileLoaded.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.file_handlers.UriFileHandler

abstract class LoadSolFileAction(mainActivity: MainActivity):
    LoadFileAction(mainActivity) {

    @Throws(Exception::class)
    fun loadFileByUri(uriString: String) {
        val uriFileHandler = UriFileHandler(mainActivity)
        // Set before loading, so both the empty-text error and the reply take the file name from
        // this URI.
        this.uriString = uriString
        onFileLoaded(uriFileHandler.loadDocument(uriString))
    }
}

/*
 * Adds file bookkeeping to Action. Subclasses set uriString, path and storageType, and
 * sendFileData wraps them with the text into a reply. The reply echoes the request _id so the page
 * can match it to its request.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.FileUtil
import net.torrotec.sol5_a.tools.Util

abstract class FileAction(mainActivity: MainActivity): Action(mainActivity) {
    protected var uriString: String = ""
    protected var path: String = ""
    protected var storageType: String = "uri"

    /**
     * Open, so actions without a URI, such as help files, can take the name from path instead.
     */
    protected open fun getFileName(): String{
        return FileUtil.getFileNameFromUriString(mainActivity, uriString)
    }

    protected fun getFileInfo():Map<String,Any?> {
        val uriStringEscaped = Util.escapePercent(uriString)
        // lastModified is always empty and isNew always false, and the URI is sent after
        // Util.escapePercent.
        val fileInfo = mapOf<String,Any?>(
            "path" to path,
            "uriString" to uriStringEscaped,
            "name" to getFileName(),
            "lastModified" to "",
            "isNew" to false,
            "storage" to storageType
        )
        return fileInfo
    }

    protected fun sendFileData(solText:String) {
        val fileInfo = getFileInfo()
        sendResponse(
            mutableMapOf<String,Any?>(
            "_id" to request["_id"],
            "file" to fileInfo,
            "data_text" to solText
            ))
    }

}

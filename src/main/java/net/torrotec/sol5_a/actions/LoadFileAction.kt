/*
 * Checks loaded text before sending it. Null or empty text throws an exception whose message
 * starts with msg: and names the file, and doAction turns it into an error reply. Other text is
 * sanitized by SolText and sent.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.SolText

abstract class LoadFileAction(mainActivity: MainActivity):
    FileAction(mainActivity) {

    @Throws(Exception::class)
    fun onFileLoaded(solText: String?) {
        if (solText == null || solText.isEmpty()) {
            val fileName = getFileName()
            throw Exception("msg:Sol File を読み込めませんでした：" + fileName)
        }
        sendFileData(SolText.getSanitizedText(solText))
    }

}

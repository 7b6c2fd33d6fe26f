/*
 * Reads a help page from the app's assets under html/helps-a/, named by the fileName request
 * field, and sends it with storage type help.
 */
package net.torrotec.sol5_a.actions

import net.torrotec.sol5_a.MainActivity
import net.torrotec.sol5_a.tools.FileUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets

class LoadHelpFileAction(mainActivity: MainActivity):
    LoadFileAction(mainActivity) {

    override fun doActionInternal() {
        storageType = "help"
        // A missing or non-string fileName throws here, outside the try, so doAction reports that
        // exception unchanged.
        val fileName = request["fileName"] as String
        path = "html/helps-a/" + fileName
        try {
            val inputStream = mainActivity.assets.open(path)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val text = bufferedReader.use { it.readText() }
            onFileLoaded(text)
        } catch (e: Exception) {
            // Every failure inside the try, including the empty-text exception from onFileLoaded,
            // is reported as a missing file at path.
            throw Exception("msg:ファイルが存在しません： " + path)
        }
    }

    override fun getFileName(): String {
        return FileUtil.getFileName(path)
    }

}

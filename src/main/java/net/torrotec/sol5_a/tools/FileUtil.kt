/*
 * Helpers that split plain path strings on '/' and '.', plus a file-name lookup for content and
 * file Uris. isSol5FileUri feeds the name from getFileNameFromUriString into getFileExtension to
 * decide whether a picked document is an .sl5 file.
 */
package net.torrotec.sol5_a.tools

import android.net.Uri
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity

import java.io.File

object FileUtil {
    fun createTempFile(text: String): File {
        // Created in the JVM temp directory and deleted only when the VM exits normally.
        val cacheFile = File.createTempFile("sol5da", ".tmp")
        cacheFile.deleteOnExit()
        cacheFile.writeText(text)
        return cacheFile
    }

    fun getFolderPath(filePath: String):String{
        val fi = filePath.lastIndexOf('/')
        if(fi>0) return filePath.substring(0, fi)
        return ""
    }

    fun getFileName(filePath: String):String{
        val fi = filePath.lastIndexOf('/')
        return if (fi >= 0) filePath.substring(fi + 1) else filePath
    }

    fun getFileExtension(filePath: String):String{
        // Searches the whole path, not just the name, so "dir.v2/file" gives ".v2/file" and
        // "a.tar.sl5" gives ".sl5". The dot is included.
        val i = filePath.lastIndexOf('.')
        return if (i >= 0) filePath.substring(i) else ""
    }

    fun getFileNameFromUriString(baseActivity: AppCompatActivity, uriString: String):String{
        val uri = Uri.parse(uriString)
        return when (uri.scheme) {
            "content" -> {
                val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
                baseActivity.contentResolver.query(uri, projection, null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // This return leaves getFileNameFromUriString from inside use, which
                            // still closes the cursor. A null query result or an empty cursor
                            // falls through to "".
                            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                        }
                    }
                ""
            }
            "file" -> {
                uri.path?.let { path->
                    File(path).name
                } ?: ""
            }
            else -> ""
        }

    }

    fun isSol5FileUri(baseActivity: AppCompatActivity, uri: Uri):Boolean{
        val fileName = getFileNameFromUriString(baseActivity, uri.toString())
        val ext = getFileExtension(fileName)
        // The comparison is case-sensitive, so ".SL5" is rejected.
        return ext == ".sl5"
    }

}

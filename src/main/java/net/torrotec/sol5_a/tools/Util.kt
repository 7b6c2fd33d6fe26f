/*
 * Collects stateless helpers called from an activity: opening a link in another app, reading and
 * writing the system clipboard, turning clipboard content into sanitized text, and small string
 * codecs for URI components, percent signs, double quotes and timestamps. The clipboard readers
 * look only at the first clip item and return an empty string rather than null when nothing usable
 * is there. getClipboardTextSanitized chains getClipboardContent into one of three converters
 * chosen by the content's format.
 */
package net.torrotec.sol5_a.tools

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription.MIMETYPE_TEXT_HTML
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Date

/**
 * SOL5 for Android : Util.kt
 */
object Util {
    /**
     * A null urlText does nothing. A launch failure is turned into a thrown Exception that names
     * the uri, so callers must catch it.
     */
    fun showHpByBrowser(urlText : String?, mainActivity : AppCompatActivity) {
        urlText?.let {
            val uri = Uri.parse(urlText)
            val result = launchUrl(uri, mainActivity)
            if (! result) {
                throw Exception("Could not launch "+uri)
            }
        }
    }

    private fun launchUrl(url: Uri, mainActivity : AppCompatActivity): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, url)
        // NEW_TASK lets the view intent start outside the activity's task. Any exception from
        // startActivity, such as no app being able to handle the uri, is reported as false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            mainActivity.startActivity(intent)
            true
        } catch (e: Exception) {

            false
        }
    }

    fun getClipboardHtmlText(mainActivity : AppCompatActivity) : String {
        val manager = mainActivity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (manager.hasPrimaryClip()) {
            val description = manager.primaryClipDescription
            // HTML is returned only when the clip description declares text/html, so a plain-text
            // clip gives "".
            if (description != null && description.hasMimeType(MIMETYPE_TEXT_HTML)) {
                val clipData = manager.primaryClip
                if (clipData != null && clipData.itemCount > 0) {
                    return clipData.getItemAt(0).htmlText
                }
                else {
                    return ""
                }
            }
            else {
                return ""
            }
        }
        else {
            return ""
        }
    }

    fun getClipboardText(mainActivity : AppCompatActivity) : String {
        val clm = mainActivity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clm.primaryClip?.let {
            if (it.itemCount < 1) return ""

            return it.getItemAt(0).text.toString()
        } ?: ""
    }

    fun setClipboardText(mainActivity : AppCompatActivity, text: String) {
        val clm = mainActivity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clm.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun getClipboardContent(mainActivity : AppCompatActivity) : String {
        var content = ""
        val clm = mainActivity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clm.primaryClip
        clipData?.let {
            val numItems = clipData.itemCount
            if (numItems >= 1) {
                val item = clipData.getItemAt(0)
                // HTML is preferred over plain text, so a clip carrying both yields its markup. If
                // both values are empty or absent, the result is "".
                if (!item.htmlText.isNullOrEmpty()) {
                    content = item.htmlText.toString()
                }
                else if (!item.text.isNullOrEmpty()) {
                    content = item.text.toString()
                }
            }
        }
        return content
    }

    fun escapeDoubleQuote(text: String?) : String {
        if (text == null) {
            return ""
        }
        // Each double quote gets a backslash, so say "x" becomes say \"x\". No other characters
        // are touched.
        return text.replace("\"", "\\\"")
    }

    fun getClipboardTextSanitized(mainActivity : AppCompatActivity) : String {
        val clipboardText = getClipboardContent(mainActivity)
        var result : String
        // The checks run in this order and the first match wins. Anything both checks reject,
        // including "", goes to the HTML converter.
        if (SolText.isSolText(clipboardText)) {
            result = SolText.getSanitizedText(clipboardText)
        }
        else if (OpmlText.isOpmlText(clipboardText)) {
            result = OpmlText.getSanitizedText(clipboardText)
        }
        else {
            result = getSanitizedHtmlText(clipboardText)
        }
        return result
    }

    fun getSanitizedHtmlText(text : String) : String
    {
        val htmlToSolText = HtmlToSolText(text)
        return htmlToSolText.getSolText(2)
    }

    fun decodeURIComponent(encoded: String?): String {
        if (encoded == null) {
            return ""
        }
        // URLDecoder also turns "+" into a space, as form decoding does.
        return URLDecoder.decode(encoded, "UTF-8")
    }

    fun encodeURIComponent(text: String?) : String {
        // URLEncoder uses form encoding, and the replacements below undo the places where it
        // differs from JavaScript's encodeURIComponent. For "a b!(c)" it gives "a+b%21%28c%29",
        // which becomes "a%20b!(c)". A literal "+" in the input is encoded as %2B first, so only
        // spaces turn into %20.
        var converted = URLEncoder.encode(text, "UTF-8")
        var regex = "\\+".toRegex()
        converted = converted.replace(regex, "%20")
        regex = "\\%21".toRegex()
        converted = converted.replace(regex, "!")
        regex = "\\%27".toRegex()
        converted = converted.replace(regex, "'")
        regex = "\\%28".toRegex()
        converted = converted.replace(regex, "(")
        regex = "\\%29".toRegex()
        converted = converted.replace(regex, ")")
        regex = "\\%7E".toRegex()
        converted = converted.replace(regex, "~")
        return converted
    }

    fun escapePercent(text: String?) : String {
        if (text.isNullOrEmpty()) return ""
        // resumePercent is the inverse: "50%" becomes "50%#" and then "50%" again. Both functions
        // map null and "" to "".
        return text.replace("%", "%#")
    }

    fun resumePercent(text: String?) : String {
        if (text.isNullOrEmpty()) return ""
        return text.replace("%#", "%")
    }

    @SuppressLint("SimpleDateFormat")
    fun dateToString(date: Date) : String {
        // Formats with the default locale and time zone, using a 24-hour clock.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return simpleDateFormat.format(date)
    }
}

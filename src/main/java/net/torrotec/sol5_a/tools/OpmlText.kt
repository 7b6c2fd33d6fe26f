/*
 * Detects OPML text with a regex and cleans it with jsoup. Only simple text tags, the OPML
 * structure tags and the outline text and _note attributes are allowed through.
 */
package net.torrotec.sol5_a.tools

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

object OpmlText {
    fun isOpmlText(xmlText: String):Boolean{
        val opmlRx = Regex("<opml version=[\\s\\S]*<body>([\\s\\S]*)</body>", RegexOption.MULTILINE)
        val mc = opmlRx.find(xmlText)
        return mc != null && mc.groupValues.size > 1
    }
    fun getSanitizedText(xmlText: String):String{
        return Safelist.simpleText().let {sl->
            val opmlText = xmlText.substring(xmlText.indexOf('\n')+1)
            sl.addTags("opml", "head", "owneremail", "body", "outline")
            sl.addAttributes("opml", "version")
            sl.addAttributes("outline", "text", "_note")
            Jsoup.clean(opmlText, sl)
        }
    }
}

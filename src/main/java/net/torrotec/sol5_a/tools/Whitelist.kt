/*
 * Filters HTML against a whitelist that maps each allowed tag name to its allowed attribute names
 * in whTags. clean walks the input one text-and-tag match at a time and escapes the text with
 * sanitizeSimpleText. It passes each tag to sanitizeTagText, which drops unlisted tags and
 * rebuilds the others from what parseAttrs finds, skipping unlisted attributes and script URLs.
 * Call addTags before addAttributes, because addTags replaces a tag's attribute list with an empty
 * one.
 */
package net.torrotec.sol5_a.tools

class Whitelist {
    /**
     * Lookups use the lower-cased tag name, and attribute names only match when stored in lower
     * case, since each attribute key is lower-cased before the contains check.
     */
    private val whTags = mutableMapOf<String, MutableList<String>>()

    fun addTags(tagNames: List<String>) {
        tagNames.forEach { whTags[it] = mutableListOf() }
    }

    fun addAttributes(tagName: String, attributeNames: List<String>) {
        // Does nothing if the tag was not added first.
        whTags[tagName.lowercase()]?.addAll(attributeNames)
    }

    fun clean(html: String): String {
        val rxIt = Regex("([^<]*)<(/?)([a-zA-Z0-9]+)(>|/>| [^>]*>)", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))
        var whDirty = html
        var whClean = ""
        // Each pass consumes one match, and removed tags keep their inner text. For "a<x>b<i>c"
        // with only i listed, the result is "ab<i>c".
        while (whDirty.isNotEmpty()) {
            val mIt = rxIt.find(whDirty)
            if (mIt == null || mIt.groupValues.size <= 1)
                break
            val mAll = mIt.groupValues[0]
            val mTxt = mIt.groupValues[1]
            val slashq = mIt.groupValues[2]
            val tag = mIt.groupValues[3]
            // everything after the tag name, without the closing '>'
            val attrs = mAll.substring(mTxt.length + slashq.length + tag.length + 1, mAll.length - 1)
            // The match may start later, after a '<' that begins no tag; that text is kept too.
            val mPre = whDirty.substring(0, mIt.range.first)

            // Cutting after the match makes the next find start on the rest of the input; text
            // after the last tag leaves the loop and is escaped on return.
            whDirty = whDirty.substring(mIt.range.last + 1)

            whClean += sanitizeSimpleText(mPre + mTxt)
            whClean += sanitizeTagText(slashq, tag, attrs)
        }
        return "$whClean${sanitizeSimpleText(whDirty)}"
    }

    private fun sanitizeTagText(slashq: String, tag: String, attrs: String): String {
        var nval = ""
        var nattrs = attrs
        // Unlisted tags, opening or closing, are removed entirely.
        if (whTags[tag.lowercase()] == null)
            return nval
        if (slashq == "/")
            // Closing tags are rebuilt bare, dropping anything after the name.
            nval += "</$tag>"
        else {
            if (attrs.isEmpty())
                nval += "<$tag>"
            else {
                // keep a self-closing marker and strip it before parsing the attributes
                val endTag = nattrs.takeLast(2)
                var selfClosing = ""
                // For "<br />" attrs is " /", and for "<br/>" it is "/"; the marker is stripped
                // and then restored before the final '>', so both spellings survive.
                if (endTag == " /") {
                    selfClosing = endTag
                    nattrs = nattrs.substring(0, nattrs.length - 2)
                } else {
                    val lastChar = nattrs.substring(nattrs.length - 1)
                    if (lastChar == "/") {
                        selfClosing = lastChar
                        nattrs = nattrs.substring(0, nattrs.length - 1)
                    }
                }
                val atr = parseAttrs(nattrs)

                nval += "<$tag"
                atr.forEach { kv ->
                    val k = kv.key.lowercase()
                    // Values are written as captured, quotes included.
                    if (whTags[tag.lowercase()]?.contains(k) == true && !isScriptUrl(kv.value))
                        nval += " ${kv.key}=${kv.value}"
                }
                nval += "$selfClosing>"
            }
        }
        return nval
    }

    private fun isScriptUrl(value: String): Boolean {
        // Decodes decimal and hex character references so that an encoded scheme is still
        // detected; codes that fail to parse or exceed 0xFFFF are dropped.
        val decoded = Regex("&#(x?)([0-9a-f]+);?", RegexOption.IGNORE_CASE).replace(value) { m ->
            val code = m.groupValues[2].toIntOrNull(if (m.groupValues[1].isEmpty()) 10 else 16)
            if (code != null && code in 0..0xFFFF) code.toChar().toString() else ""
        }
            .replace("&colon;", ":", ignoreCase = true)
            .replace("&tab;", "", ignoreCase = true)
            .replace("&newline;", "", ignoreCase = true)
        // Whitespace, control characters and quotes are removed first, so "java&#9;script:x"
        // normalizes to javascript:x and is rejected.
        val normalized = decoded.filter { it > ' ' && it != '"' && it != '\'' }.lowercase()
        return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:")
    }

    private fun parseAttrs(attrs: String): Map<String, String> {
        // Unquoted values may only contain digits and ".+-". Parts that don't match, such as a bare
        // name, are skipped.
        val rxAt = Regex(" *([_a-zA-Z0-9-]+) *= *(\".*?\"|'.*?'|[0-9.+-]*)", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))
        val attrMap = mutableMapOf<String, String>()
        var wAt = attrs
        while (wAt.isNotEmpty()) {
            val atm = rxAt.find(wAt)
            if (atm == null || atm.groupValues.size <= 2)
                break
            wAt = wAt.substring(atm.range.last + 1)
            // mutableMapOf keeps insertion order, so attributes come out in the order first seen,
            // and a repeated name replaces the earlier value.
            attrMap[atm.groupValues[1]] = atm.groupValues[2]
        }

        return attrMap
    }

    companion object {

        fun sanitizeSimpleText(text: String): String {
            var nval = ""
            if (text.isEmpty())
                return nval
            // Only angle brackets are escaped; '&' and quotes pass through unchanged.
            nval = text.replace("<", "&lt;")
            return nval.replace(">", "&gt;")
        }

    }
}

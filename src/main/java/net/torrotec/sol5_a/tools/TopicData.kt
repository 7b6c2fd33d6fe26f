/*
 * Holds a topic body with its HTML flag and string options, balancing div tags as soon as the body
 * is set and later filtering it through a jsoup allow-list. Construction runs correctDivs on the
 * given text and replaces a null options map with an empty mutable one. sanitize picks one of two
 * allow-lists by isHtml. Both first insert an image label and then rebuild bodyText with
 * Jsoup.clean, so callers read bodyText after sanitize to get the filtered markup.
 */
package net.torrotec.sol5_a.tools

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

class TopicData(bodyText: String = "", var isHtml: Boolean = false, options: MutableMap<String, String>? = null) {
    var bodyText = ""
    var options: MutableMap<String, String>?

    init {
        // The constructor parameter shadows the property here, so the raw argument is balanced
        // before it is stored.
        this.bodyText = correctDivs(bodyText)
        this.options = options ?: mutableMapOf<String, String>()
    }

    fun correctDivs(text : String) : String {
        // Only the counts are compared, not nesting order. For "<div><div>a</div>", two opens and
        // one close give one "</div>" appended, while "a</div>" gets one "<div>" prepended.
        val openDivCount = countTags(text, "div")
        val closeDivCount = countTags(text, "/div")
        var tagStr : String
        if (openDivCount > closeDivCount) {
            tagStr = ""
            repeat(openDivCount - closeDivCount) {
                tagStr += "</div>"
            }
            return text + tagStr
        }
        else if (openDivCount < closeDivCount) {
            tagStr = ""
            repeat(closeDivCount - openDivCount) {
                tagStr += "<div>"
            }
            return tagStr + text
        }
        else {
            return text
        }
    }

    fun countTags(text : String, tagName: String) : Int {
        // The name must be followed by whitespace or ">", so "<div>" and "<div class=x>" count but
        // "<divider>" does not. "<div" never matches inside "</div" because the slash follows the
        // bracket.
        return Regex("<"+tagName+"[\\s>]", RegexOption.IGNORE_CASE).findAll(text).count()
    }

    fun sanitize() {
        if (this.isHtml) {
            this.sanitizeForHtmlToSol()
        } else {
            this.sanitizeNormal()
        }
    }

    fun sanitizeNormal() {
        val safelist = Safelist.simpleText()
        // Unlike sanitizeForHtmlToSol, this list keeps span and the style attribute on div, p and
        // br, and allows no heading tags.
        safelist.addTags("br", "div", "p", "span", "table", "thead", "tbody", "th", "tr", "td", "colgroup", "col", "ul", "ol", "li")
        safelist.addAttributes("div", "style")
        safelist.addAttributes("span", "id", "class", "style")
        safelist.addAttributes("p", "style")
        safelist.addAttributes("br", "style")
        safelist.addAttributes("table", "style", "cellspacing", "width", "border", "cellpadding")
        safelist.addAttributes("thead", "style")
        safelist.addAttributes("tbody", "style")
        safelist.addAttributes("tr", "style")
        safelist.addAttributes("th", "style", "colspan", "rowspan")
        safelist.addAttributes("td", "style", "colspan", "rowspan")
        safelist.addAttributes("col", "style")
        safelist.addAttributes("ol", "type")

        // This runs before cleaning. img is not allowed, so the tag itself is stripped while the
        // inserted "[image data]" paragraph stays as a visible marker.
        putLabelOnImgTag()
        this.bodyText = Jsoup.clean(this.bodyText, safelist)
    }

    fun sanitizeForHtmlToSol() {
        val safelist = Safelist.simpleText()
        safelist.addTags("h1", "h2", "h3", "h4", "h5", "h6")
        safelist.addTags("br", "div", "p", "table", "thead", "tbody", "th", "tr", "td", "colgroup", "col", "ul", "ol", "li")
        safelist.addAttributes("table", "style", "cellspacing", "width", "border", "cellpadding")
        safelist.addAttributes("thead", "style")
        safelist.addAttributes("tbody", "style")
        safelist.addAttributes("tr", "style")
        safelist.addAttributes("th", "style", "colspan", "rowspan")
        safelist.addAttributes("td", "style", "colspan", "rowspan")
        safelist.addAttributes("col", "style")
        safelist.addAttributes("ol", "type")

        putLabelOnImgTag()
        this.bodyText = Jsoup.clean(this.bodyText, safelist)
    }

    private fun putLabelOnImgTag() {
        this.bodyText = this.bodyText.replace(Regex("<img\\s", RegexOption.MULTILINE), "<p>[image data]</p><img ")
    }
}

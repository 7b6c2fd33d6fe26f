/*
 * Calls the paste conversion classes directly. The tests check how HtmlToSolText turns titles,
 * headings, loose text and pre blocks into topic levels and rewrites links, which markup Whitelist
 * keeps, and what OpmlText requires. solOf strips the sol5 wrapper so that each topic reads as
 * "level body".
 */
package net.torrotec.sol5_a

import net.torrotec.sol5_a.tools.HtmlToSolText
import net.torrotec.sol5_a.tools.OpmlText
import net.torrotec.sol5_a.tools.Whitelist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules paste rests on: HtmlToSolText's levels and rewrites, OpmlText's check, and Whitelist. */
class HtmlToSolTextTest {
    private fun solOf(html: String) = HtmlToSolText(html).getSolText(1)
        .removePrefix("{%sol5-text%}\n{%topics%}\n").removeSuffix("{%/topics%}\n{%/sol5-text%}\n")
        .split("{%topic%}\n{%topicOptions%}\nlevel=").filter { it.isNotEmpty() }
        .map { it.replace("\n{%/topicOptions%}\n{%topicBody%}\n", " ").removeSuffix("\n{%/topicBody%}\n{%/topic%}\n") }

    @Test
    fun headingsBecomeLevels() {
        assertEquals(listOf("1 T", "2 A"), solOf("<html><head><title>T</title></head><body><h1>A</h1></body></html>"))
        assertEquals(listOf("1 標題", "2 A", "2 B"), solOf("<h2>A</h2><h2>B</h2>"))
        // Text before the first heading goes to level 3, under the 標題 topic that is added when
        // there is no title, and the h1 that follows lands at level 2.
        assertEquals(listOf("1 標題", "3 <p>x</p>", "2 A"), solOf("<p>x</p><h1>A</h1>"))
        // An h3 directly after an h1 still goes only one level deeper, to 2.
        assertEquals(listOf("1 A", "2 C"), solOf("<h1>A</h1><h3>C</h3>"))
        // A title inside svg is not taken as the document's title.
        assertEquals("1 T", solOf("<title>T</title><body><svg><title>i</title></svg></body>").first())
    }

    @Test
    fun preBlocksGoOneLevelDeeperAndLinksAreRewritten() {
        assertEquals(listOf("1 A", "2 t", "3 a&nbsp;b"), solOf("<h1>A</h1>t<pre>a b</pre>"))
        // A link whose text differs from its href becomes 「text」(href), and one whose text is the
        // href becomes the bare URL.
        assertEquals(listOf("1 A", "2 <p>「X」(http://x/) and http://y/</p>"),
            solOf("<h1>A</h1><p><a href=\"http://x/\">X</a> and <a href='http://y/'>http://y/</a></p>"))
    }

    @Test
    fun whitelistKeepsTextAndOnlyTheAllowedAttributesWhole() {
        val list = Whitelist().apply { addTags(listOf("a", "i")); addAttributes("a", listOf("href", "title")) }
        assertEquals("a &lt; b <i>x</i>", list.clean("a < b <i>x</i>"))
        assertEquals("<a title=\"\" href=\"x\">t</a>", list.clean("<a title=\"\" href=\"x\">t</a>"))
        // The valueless attribute is dropped, and the href=5 inside a quoted value is not read as
        // an attribute.
        assertEquals("<a title=\"a href=5\">t</a>", list.clean("<a bareone title=\"a href=5\">t</a>"))
    }

    @Test
    fun opmlNeedsAVersionAndABody() {
        assertTrue(OpmlText.isOpmlText("<?xml version=\"1.0\"?>\n<opml version=\"2.0\"><body></body></opml>"))
        assertFalse(OpmlText.isOpmlText("<opml><body><outline text=\"a\"/></body></opml>"))
        assertFalse(OpmlText.isOpmlText("<opml version=\"2.0\"><head></head></opml>"))
    }
}

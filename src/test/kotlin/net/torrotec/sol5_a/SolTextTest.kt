/*
 * Calls SolText, TopicData and Util directly to check the parse errors SolText reports, what
 * sanitizing changes in a sol5 text, how div tags are balanced, and the percent encodings the file
 * jobs rely on.
 */
package net.torrotec.sol5_a

import net.torrotec.sol5_a.FileJobsTest.Companion.sol
import net.torrotec.sol5_a.tools.SolText
import net.torrotec.sol5_a.tools.TopicData
import net.torrotec.sol5_a.tools.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the file jobs rest on: SolText, TopicData and Util's encodings. */
class SolTextTest {
    /**
     * Runs getSanitizedText expecting it to throw and returns the message; every message checked
     * here starts with "msg:".
     */
    private fun errorOf(text: String) = assertThrows(Exception::class.java) { SolText.getSanitizedText(text) }.message

    @Test
    fun parseErrorsNameWhatIsWrong() {
        // The text must begin with the sol5-text tag, and a single leading newline is enough to
        // get it refused.
        assertEquals("msg:sol5ファイルではありません。", errorOf("\n{%sol5-text%}\n"))
        assertEquals("msg:sol5-text タグが閉じていません。", errorOf("{%sol5-text%}\n"))
        assertEquals("msg:sol-textデータが不正です。", errorOf("{%sol5-text%}\n{%unknown%}\n"))
        assertEquals("msg:options の構文に誤りがあります。", errorOf("{%sol5-text%}\n{%options%}\nnoequals\n"))
        assertEquals("msg:topics タグの構成に誤りがあります。", errorOf("{%sol5-text%}\n{%topics%}\n{%x%}\n"))
        assertEquals("msg:topic タグが閉じていません。", errorOf("{%sol5-text%}\n{%topics%}\n{%topic%}\n"))
        assertEquals("msg:style タグが閉じていません。", errorOf("{%sol5-text%}\n{%style%}\n"))
        // A lone "-" passes through unchanged instead of failing.
        assertEquals("-", SolText.getSanitizedText("-"))
    }

    @Test
    fun sanitizingEscapesOptionsRefusesBadKeysAndMarksImagesReadOnly() {
        val text = "{%sol5-text%}\n{%options%}\ntitle=<b>a=b</b>\n{%/options%}\n{%images%}\n{%image%}\n" +
            "data\n{%/image%}\n{%/images%}\n{%topics%}\n{%topic%}\n{%topicOptions%}\nlevel=1\n" +
            "{%/topicOptions%}\n{%topicBody%}\n<div><script>x</script>b\n{%/topicBody%}\n{%/topic%}\n{%/topics%}\n{%/sol5-text%}\n"
        val sanitized = SolText.getSanitizedText(text)
        // The option value is HTML-escaped and readOnly=true is added. The images block is gone,
        // an empty style block appears, and the script is removed.
        assertEquals("{%sol5-text%}\n{%options%}\ntitle=&lt;b&gt;a=b&lt;/b&gt;\nreadOnly=true\n{%/options%}\n" +
            "{%style%}\n{%/style%}\n{%topics%}\n{%topic%}\n{%topicOptions%}\nlevel=1\n{%/topicOptions%}\n" +
            "{%topicBody%}\n<div>\n b\n</div>\n{%/topicBody%}\n{%/topic%}\n{%/topics%}\n{%/sol5-text%}\n", sanitized)
        // Sanitizing the sanitized output changes nothing.
        assertEquals(sanitized, SolText.getSanitizedText(sanitized))
        assertEquals("msg:a b=1： 設定キーとして認められない文字列です。",
            errorOf("{%sol5-text%}\n{%options%}\na b=1\n{%/options%}\n{%/sol5-text%}\n"))
        assertEquals(sol("<p>[image data]</p>"), SolText.getSanitizedText(sol("<img src=\"x.png\">")))
    }

    @Test
    fun correctDivsBalancesDivTags() {
        val topic = TopicData()
        // Unclosed div openings get closing tags appended, stray closings get openings put in
        // front, and <divider> is not treated as a div.
        assertEquals("<div><div>a</div></div>", topic.correctDivs("<div><div>a"))
        assertEquals("<div><div>a</div></div>", topic.correctDivs("a</div></div>"))
        assertEquals("<divider>a", topic.correctDivs("<divider>a"))
        // The constructor applies the same balancing to the body.
        assertEquals("<div>a</div>", TopicData("<div>a").bodyText)
    }

    @Test
    fun encodingsMatchJavaScriptAndRoundTrip() {
        // encodeURIComponent("a b!'()~*-_.é/?&=+%") in JavaScript
        assertEquals("a%20b!'()~*-_.%C3%A9%2F%3F%26%3D%2B%25", Util.encodeURIComponent("a b!'()~*-_.é/?&=+%"))
        // escapePercent puts a # after every % sign and resumePercent undoes it; null becomes an
        // empty string.
        assertEquals("file:///a%#20b%##.sl5", Util.escapePercent("file:///a%20b%#.sl5"))
        assertEquals("file:///a%20b%#.sl5", Util.resumePercent(Util.escapePercent("file:///a%20b%#.sl5")))
        assertEquals("", Util.escapePercent(null))
    }
}

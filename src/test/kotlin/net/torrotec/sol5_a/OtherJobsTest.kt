/*
 * Drives the commands that are not file jobs through Page: paste from the clipboard as HTML, sol5
 * text or OPML, copy, a page title for the first URL on the clipboard, opening a link, bundled
 * help, the notice sent on pause, and errors for bad requests. Each test gets its own activity and
 * clipboard through the instance fields. clip sets the clipboard before the command reads it.
 */
package net.torrotec.sol5_a

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.torrotec.sol5_a.FileJobsTest.Companion.sol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9-15: clipboard, URL title, link, help, save notice and bad requests. */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    /**
     * JUnit builds a new instance for every test, so each test starts a fresh activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val page = Page(controller.get())
    private val clipboard = page.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun clip(text: String, html: String? = null) = clipboard.setPrimaryClip(
        if (html == null) ClipData.newPlainText("t", text) else ClipData.newHtmlText("t", text, html))

    private fun topic(level: Int, body: String) =
        "{%topic%}\n{%topicOptions%}\nlevel=$level\n{%/topicOptions%}\n{%topicBody%}\n$body\n{%/topicBody%}\n{%/topic%}\n"

    @Test
    fun pasteTurnsHtmlSol5TextAndOpmlIntoSol5Text() {
        clip("A x B y", "<h1>A</h1><p>x</p><h2>B</h2><p>y</p>")
        // Pasted HTML comes out without a style block: the h1 lands at level 2, the h2 at 3, and
        // both paragraphs at 4.
        assertEquals("{%sol5-text%}\n{%topics%}\n" + topic(2, "A") + topic(4, "<p>x</p>") + topic(3, "B") +
            topic(4, "<p>y</p>") + "{%/topics%}\n{%/sol5-text%}\n", page.ask("getClipboardText").payload)

        // Sol5 text on the clipboard is sanitized the same way as a loaded file, so it loses its
        // onclick.
        clip(sol("<p onclick=\"x()\">s</p>"))
        assertEquals(sol("<p>s</p>"), page.ask("getClipboardText").payload)

        clip("<?xml version=\"1.0\"?>\n<opml version=\"2.0\"><head><title>t</title></head><body>" +
            "<outline text=\"A\" type=\"x\" _note=\"n\"><outline text=\"B\"/></outline></body></opml>")
        val opml = page.ask("getClipboardText").payload
        assertTrue(opml, opml.contains("<outline text=\"A\" _note=\"n\">"))
        assertTrue(opml, opml.contains("<outline text=\"B\""))
        // The outline's type attribute and the head's title are dropped, while text and _note
        // stay.
        assertFalse(opml, opml.contains("type=") || opml.contains("title"))
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        assertEquals("OK", page.ask("setClipboardText", "text" to "コピー").json["result"])
        assertEquals("コピー", clipboard.primaryClip!!.getItemAt(0).text)
        // A copy request without a text field is refused.
        assertEquals("atcOnError", page.ask("setClipboardText").callback)
    }

    @Test
    fun urlAndTitleComeFromTheFirstUrlInTheClipboard() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/page") { exchange ->
            val body = "<html><head><title>ページ</title></head><body>p</body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/page"
            clip("see $url now")
            val reply = page.ask("getUrlAndTitle")
            assertEquals(url, reply.json["url"])
            // The non-ASCII title, served as UTF-8, arrives intact.
            assertEquals("ページ", reply.json["title"])
        } finally {
            server.stop(0)
        }
        // Clipboard text without any URL gets an error instead of a title.
        clip("no link here")
        val error = page.ask("getUrlAndTitle")
        assertEquals("atcOnError", error.callback)
        assertEquals("クリップボードでURLは見つかりませんでした。", error.json["message"])
    }

    @Test
    fun openLinkedHrefStartsAViewIntent() {
        page.request("openLinkedHref", "href" to "https://example.org/a")
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a", started.dataString)
    }

    @Test
    fun helpIsTheShippedSol5TextOrAnError() {
        val reply = page.ask("loadHelpBodyText", "fileName" to "help.sl5")
        // Help replies carry "help" as their storage, and the payload is the shipped asset after
        // the same sanitizing a loaded file gets.
        assertEquals("help", (reply.json["file"] as Map<*, *>)["storage"])
        val shipped = page.activity.assets.open("html/helps-a/help.sl5").bufferedReader().readText()
        assertEquals(net.torrotec.sol5_a.tools.SolText.getSanitizedText(shipped), reply.payload)
        assertTrue(reply.payload.contains("ヘルプ"))

        val error = page.ask("loadHelpBodyText", "fileName" to "nope.sl5")
        // The message names the asset path, html/helps-a/ followed by the requested name.
        assertEquals("ファイルが存在しません： html/helps-a/nope.sl5", error.json["message"])
    }

    @Test
    fun pausingAsksThePageToKeepItsWork() {
        controller.pause()
        // Pausing yields exactly one reply: an atcNotice whose argument is the plain string
        // onSaveInstanceState, not JSON.
        val notice = page.replies().single()
        assertEquals("atcNotice", notice.callback)
        assertEquals("onSaveInstanceState", notice.argument)
    }

    @Test
    fun badRequestsGetAnErrorWithTheirId() {
        val error = page.send("{\"cmd\":\"nope\",\"_id\":7,\"context\":\"edit\"}").single()
        assertEquals("atcOnError", error.callback)
        assertEquals(7, error.json["_id"])
        // The message carries the request's context and the dispatch stage before the exception
        // text.
        assertEquals("Error (edit/dispatch): java.lang.Exception: Error command: nope", error.json["message"])
        val noCmd = page.send("{\"_id\":8}").single()
        // Even a request with no cmd is answered with its _id.
        assertEquals(listOf("atcOnError", 8), listOf(noCmd.callback, noCmd.json["_id"]))
    }
}

/*
 * Drives MainActivity under Robolectric through Page to check the file commands: a file handed in
 * by another app, the document pickers, loading, chunked replies, saving and the .sl5 name rules.
 * Each test starts its own activity and writes its files to a TemporaryFolder. Picker requests get
 * no reply until pick answers the started document screen. Replies are read as a callback name, a
 * JSON argument and a Base64 payload, and payloads are compared with the exact text that sol
 * builds.
 */
package net.torrotec.sol5_a

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import net.torrotec.sol5_a.tools.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2-8: the file jobs, asked for as the page asks for them. */
@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    /**
     * A new folder for each test, so files from one test never show up in another.
     */
    @get:Rule val tmp = TemporaryFolder()

    private fun start(intent: Intent? = null) =
        Page(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())

    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }

    /**
     * The "file" entry of a reply's JSON, which holds name, storage and uriString.
     */
    private fun fileInfo(reply: Page.Reply) = reply.json["file"] as Map<*, *>

    /** Answers the document screen the last request started, with a file or (null) dismissed. */
    private fun pick(page: Page, action: String, chosen: File?): List<Page.Reply> {
        // Robolectric hands out each started-for-result intent only once, so every pick needs a
        // fresh request.
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // A dismissed screen sends RESULT_CANCELED with no data intent; a choice sends RESULT_OK
        // with the file's file: URI.
        val result = chosen?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(page.activity).receiveResult(started.intent,
            if (chosen == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return page.replies()
    }

    @Test
    fun fileHandedInIsAnsweredOnceAfterTheRelaunch() {
        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(file("x.sl5", sol("<p>a</p>"))))
        val first = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        // An ACTION_VIEW start does not open the file in place: the activity starts a copy of
        // itself with the "restarted" extra and the same data.
        val restart = shadowOf(first).nextStartedActivity
        assertTrue(restart.getBooleanExtra("restarted", false))
        assertEquals(view.data, restart.data)
        assertFalse(first.isFinishing)
        // The first activity stays open until the main looper's clock moves on; two seconds is
        // enough for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(first.isFinishing)

        val page = start(restart)
        val reply = page.ask("getInitialSolFileInfo")
        assertEquals("atcOnSuccess", reply.callback)
        assertEquals("x.sl5", fileInfo(reply)["name"])
        assertEquals("uri", fileInfo(reply)["storage"])
        // The initial file info carries "-" as its payload, and SolText passes that through
        // unchanged.
        assertEquals("-", reply.payload)
        // The handed-in file is answered once; a second ask gets a cancel.
        assertEquals("atcOnCancel", page.ask("getInitialSolFileInfo").callback)
    }

    @Test
    fun fileThatIsNotSol5GetsTheAlertAndACancel() {
        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(file("x.txt", "text")))
        // The extra makes this the relaunched activity, so the non-.sl5 file is refused at once
        // with an alert dialog.
        val page = start(view.putExtra("restarted", true))
        assertNotNull(ShadowDialog.getLatestDialog())
        assertEquals("atcOnCancel", page.ask("getInitialSolFileInfo").callback)
    }

    @Test
    fun askIsInitIsTrueOnceThenFalse() {
        val page = start()
        assertEquals(true, page.ask("askIsInit").json["isInit"])
        assertEquals(false, page.ask("askIsInit").json["isInit"])
    }

    @Test
    fun pickRepliesWithTheChosenFileOrACancel() {
        val page = start()
        val chosen = file("p.sl5", sol("<p>p</p>"))
        // The picker request gives no reply of its own; the answer comes only when the document
        // screen returns.
        assertTrue(page.request("getSolFileInfoViaFilePicker").isEmpty())
        val reply = pick(page, Intent.ACTION_OPEN_DOCUMENT, chosen).single()
        assertEquals(Uri.fromFile(chosen).toString(), fileInfo(reply)["uriString"])
        assertEquals("p.sl5", fileInfo(reply)["name"])

        page.request("getSolFileInfoViaFilePicker")
        assertEquals("atcOnCancel", pick(page, Intent.ACTION_OPEN_DOCUMENT, null).single().callback)
    }

    @Test
    fun loadRepliesWithTheSanitizedTextOrAnError() {
        val page = start()
        val named = file("my doc.sl5", sol("<p onclick=\"x()\">a</p>"))
        page.request("getSolFileInfoViaFilePicker")
        val uriString = fileInfo(pick(page, Intent.ACTION_OPEN_DOCUMENT, named).single())["uriString"] as String
        // Every percent sign in the returned uriString is followed by #, the form
        // Util.escapePercent produces, so a space's %20 shows as %#20; loadSolFileByPath accepts
        // that form back.
        assertTrue(uriString.endsWith("my%#20doc.sl5"))

        val reply = page.ask("loadSolFileByPath", "uriString" to uriString)
        assertEquals("my doc.sl5", fileInfo(reply)["name"])
        assertEquals(sol("<p>a</p>"), reply.payload)

        val plain = Uri.fromFile(file("plain.sl5", "plain text")).toString()
        val error = page.ask("loadSolFileByPath", "uriString" to plain)
        assertEquals("atcOnError", error.callback)
        assertEquals("sol5ファイルではありません。", error.json["message"])
        // A request with no uriString at all also gets an error.
        assertEquals("atcOnError", page.ask("loadSolFileByPath").callback)
    }

    @Test
    fun longRepliesComeInChunks() {
        val page = start()
        // Each of the 3000 kana URI-encodes to nine characters, so the encoded text passes 27000
        // characters before Base64, which the test expects to span more than one chunk.
        val text = sol("<p>" + "あいう".repeat(1000) + "</p>")
        val uriString = Uri.fromFile(file("long.sl5", text)).toString()
        val first = page.ask("loadSolFileByPath", "uriString" to uriString)
        var remain = first.json["_remain_counts"] as Int
        assertTrue(remain > 1)
        // The raw Base64 pieces are joined and decoded only once, so decoding works wherever the
        // chunk boundaries fall.
        val chunks = StringBuilder(first.raw)
        while (remain > 0) {
            // Each follow-up names the first reply's _id, and each reply's _remain_counts is one
            // less than the last, down to zero.
            val next = page.ask("requestSubsequentResponse", "_original_id" to first.json["_id"])
            assertEquals(remain - 1, next.json["_remain_counts"])
            remain = next.json["_remain_counts"] as Int
            chunks.append(next.raw)
        }
        assertEquals(text, Page.Reply.decode(chunks.toString()))
        // Once all chunks have been taken, the same _original_id gets an error.
        assertEquals("atcOnError", page.ask("requestSubsequentResponse", "_original_id" to first.json["_id"]).callback)
    }

    @Test
    fun saveOverwritesTheWholeFileAndRefusesBlankText() {
        val page = start()
        // The old text is over 4000 characters, far longer than the new one, so the read-back
        // proves that no tail of the old content survives.
        val target = file("s.sl5", sol("<p>" + "old ".repeat(1000) + "</p>"))
        val uriString = Uri.fromFile(target).toString()
        val reply = page.ask("saveSolFileByPath", "uriString" to uriString, "sol_text" to sol("<p>new</p>"))
        assertEquals("s.sl5", fileInfo(reply)["name"])
        assertEquals(sol("<p>new</p>"), target.readText())

        // Whitespace-only text is refused, and the file keeps its previous content.
        val error = page.ask("saveSolFileByPath", "uriString" to uriString, "sol_text" to " ")
        assertEquals("atcOnError", error.callback)
        assertTrue((error.json["message"] as String).contains("この書類は上書き保存できません。別名を付けて保存してください。"))
        assertEquals(sol("<p>new</p>"), target.readText())
    }

    @Test
    fun saveAsWritesTheChosenFileOrCancels() {
        val page = start()
        page.request("saveSolFileViaFilePicker", "fileNameCandidate" to "c.sl5", "sol_text" to sol("<p>c</p>"))
        // Peeking leaves the started intent in place for pick; the fileNameCandidate becomes the
        // create screen's EXTRA_TITLE.
        assertEquals("c.sl5", shadowOf(page.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        // This file does not exist yet; the save creates it under the chosen name, not the
        // candidate.
        val chosen = File(tmp.root, "chosen.sl5")
        val reply = pick(page, Intent.ACTION_CREATE_DOCUMENT, chosen).single()
        assertEquals("chosen.sl5", fileInfo(reply)["name"])
        assertEquals(sol("<p>c</p>"), chosen.readText())

        page.request("saveSolFileViaFilePicker", "fileNameCandidate" to "d.sl5", "sol_text" to sol("<p>d</p>"))
        assertEquals("atcOnCancel", pick(page, Intent.ACTION_CREATE_DOCUMENT, null).single().callback)
    }

    @Test
    fun onlyFilesNamedDotSl5AreSol5Files() {
        val activity = start().activity
        assertTrue(FileUtil.isSol5FileUri(activity, Uri.fromFile(File(tmp.root, "a.sl5"))))
        // Only a file: URI whose name ends in lowercase .sl5 passes, so .SL5 and an http URI are
        // both refused.
        assertFalse(FileUtil.isSol5FileUri(activity, Uri.fromFile(File(tmp.root, "a.SL5"))))
        assertFalse(FileUtil.isSol5FileUri(activity, Uri.parse("http://host/a.sl5")))
        // Only the part after the last slash counts, so the dot in the folder name is ignored.
        assertEquals("b.sl5", FileUtil.getFileName("dir.v2/b.sl5"))
        assertEquals(".sl5", FileUtil.getFileExtension("b.sl5"))
        assertEquals("", FileUtil.getFileExtension("noext"))
        // A file at the root yields an empty folder path rather than "/".
        assertEquals("", FileUtil.getFolderPath("/a.txt"))
        assertEquals("/x/y", FileUtil.getFolderPath("/x/y/a.txt"))
    }

    /**
     * sol gives the exact text SolText writes back for one topic, empty style block included;
     * SolTextTest and OtherJobsTest reuse it.
     */
    companion object {
        /** A sol5-text with one topic, as SolText writes it back. */
        fun sol(body: String) = "{%sol5-text%}\n{%style%}\n{%/style%}\n{%topics%}\n{%topic%}\n" +
            "{%topicBody%}\n$body\n{%/topicBody%}\n{%/topic%}\n{%/topics%}\n{%/sol5-text%}\n"
    }
}

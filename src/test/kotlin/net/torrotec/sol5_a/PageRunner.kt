package net.torrotec.sol5_a

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): runs MainActivity under Robolectric, optionally handed the file
 * -Dfile=PATH as another app would, and plays the page's part from the lines file -Dlines=PATH.
 * After the last line it pauses MainActivity, as a user leaving the app does.
 * Not part of the normal test run: its name ends in neither Test nor Tests.
 */
@RunWith(RobolectricTestRunner::class)
class PageRunner {
    /** The raw payloads of a chunked reply, joined and decoded once its last chunk comes, as the page does;
     *  other replies show their own payload meanwhile. */
    private val chunks = StringBuilder()

    @Test
    fun run() {
        // Without -Dlines the test ends at once and passes.
        val lines = File(System.getProperty("lines") ?: return).readLines()
        // Made absolute, since Uri.fromFile needs a full path.
        val file = System.getProperty("file")?.let { File(it).absoluteFile }
        var intent = Intent(Intent.ACTION_MAIN)
        if (file != null) intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        var controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        if (file != null) {
            // The app relaunches itself for the file; start that activity as Android would.
            val restart = shadowOf(controller.get()).nextStartedActivity
            controller = Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        }
        val activity = controller.get()
        val page = Page(activity)
        // Shows any replies produced while starting, before the first line is sent.
        show(page.replies())
        // Blank lines and lines starting with "#" are skipped.
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // "pick PATH" or "pick cancel" answers the open document screen; any other line is
            // sent as JSON.
            if (line.startsWith("pick ")) show(pick(activity, page, line.removePrefix("pick ")))
            else page.send(line).also { showStarted(activity) }.let(::show)
        }
        // Pausing after the last line shows the save notice the page gets when the user leaves.
        controller.pause()
        show(page.replies())
    }

    /** Prints the activities the app started that are no document screen, such as a link's viewer. */
    private fun showStarted(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != Intent.ACTION_OPEN_DOCUMENT && it.action != Intent.ACTION_CREATE_DOCUMENT }
        .forEach { println("(started: ${it.action} ${it.dataString ?: ""})") }

    /** Answers the document screen that the app started: a chosen file, or "cancel". */
    private fun pick(activity: Activity, page: Page, answer: String): List<Page.Reply> {
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: return emptyList<Page.Reply>().also { println("(no document screen is open)") }
        println("(document screen: ${started.intent.action} ${started.intent.getStringExtra(Intent.EXTRA_TITLE) ?: ""})")
        if (answer == "cancel") shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        else shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(answer).absoluteFile)))
        return page.replies()
    }

    private fun show(replies: List<Page.Reply>) = replies.forEach {
        println("< ${it.callback} ${it.argument}")
        // Only success replies can carry _remain_counts; everything else is printed whole.
        val remain = if (it.callback == "atcOnSuccess") it.json["_remain_counts"] as Int? else null
        if (remain == null) return@forEach showText(it.payload)
        chunks.append(it.raw)
        // The last chunk has 0 left; the joined text is decoded, and the buffer cleared for the
        // next chunked reply.
        if (remain == 0) showText(Page.Reply.decode(chunks.toString()).also { chunks.clear() })
    }

    private fun showText(text: String) {
        if (text.isNotEmpty()) println(text.trimEnd().prependIndent("  "))
    }
}

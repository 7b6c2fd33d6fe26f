/*
 * Checks that starting MainActivity shows its main view, registers a JsCommunicator as the
 * "android" interface, and loads the bundled index.html into the WebView.
 */
package net.torrotec.sol5_a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsThePageAndRegistersTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = Page(activity)
        assertTrue(activity.findViewById<android.view.View>(R.id.main) != null)
        assertTrue(shadowOf(page.webView).getJavascriptInterface("android") is JsCommunicator)
        assertEquals("file:///android_asset/html/index.html", shadowOf(page.webView).lastLoadedUrl)
    }
}

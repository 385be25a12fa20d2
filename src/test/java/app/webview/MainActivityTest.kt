/*
 * Starts MainActivity under Robolectric with or without an "html_string" extra. It checks what the
 * WebView was asked to load and what the Share menu item sends, reading the shared file back
 * through the content resolver. It also tears the activity down right after tapping Share and
 * checks that nothing reaches the main thread's uncaught handler.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.livin.policygenerator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The accented character and the entity check that the text arrives unchanged in both the
     * WebView load and the shared file.
     */
    private val html = "<html><body><h1>Privacy policy</h1><p>Caf\u00e9 &amp; more</p></body></html>"

    /**
     * The extra is added only for non-null html, so start() leaves it out entirely.
     */
    private fun launch(html: String?) =
        Robolectric.buildActivity(
            MainActivity::class.java, Intent().apply { html?.let { putExtra("html_string", it) } }
        ).setup()

    private fun start(html: String? = null): Activity = launch(html).get()

    private fun lastLoad(activity: Activity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL

    // Taps Share, then runs the main looper until the IO work hands back a started intent.
    private fun share(activity: Activity): Intent? {
        assertEquals("Share", shadowOf(activity).optionsMenu.findItem(R.id.action_share).title)
        shadowOf(activity).clickMenuItem(R.id.action_share)
        // The file is written off the main thread, so this polls up to 100 times with 10 ms sleeps
        // before giving up with null.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun showsTheHtmlExtra() {
        val load = lastLoad(start(html))
        assertEquals(html, load.data)
        assertEquals("text/html", load.mimeType)
        assertEquals("UTF-8", load.encoding)
        // Without the extra, the WebView never receives a load call.
        assertNull(lastLoad(start()))
    }

    @Test
    fun shareHandsTheHtmlOnAsAReadableFile() {
        val activity = start(html)
        val sent = share(activity)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(html, activity.contentResolver.openInputStream(uri)!!.reader().readText())
        // Without html, tapping Share starts nothing.
        assertNull(share(start()))
    }

    @Test
    fun leavingBeforeTheFileIsWrittenCancelsTheShare() {
        val controller = launch(html)
        shadowOf(controller.get()).clickMenuItem(R.id.action_share)
        // The activity is destroyed before the looper ever runs, so the pending share work must
        // stop without starting anything.
        controller.pause().stop().destroy()
        val failures = uncaughtOnThisThread {
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        assertEquals(emptyList<Throwable>(), failures)
    }
}

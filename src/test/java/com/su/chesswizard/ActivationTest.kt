/*
 * Robolectric tests of activation and membership checks against the local server from
 * StubServerProcess. Each test drives a real activity, then checks toasts, stored Settings and the
 * server's request log. Since the request log collects every test's requests, the tests compare
 * counts or search it for a request prefix.
 */
package com.su.chesswizard

import android.content.ClipboardManager
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.su.chesswizard.tools.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test's network calls go to the local server; reading url starts the server once for
     * the whole run.
     */
    @Before
    fun pointAtStubServer() {
        Settings.setBaseUrl(app, StubServerProcess.url)
    }

    /**
     * Runs the main looper and polls up to 200 times, 50 ms apart, so it gives up after about ten
     * seconds.
     */
    private fun waitFor(done: () -> Boolean): Boolean {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /**
     * Collects every view under root whose text or content description contains text.
     */
    private fun views(root: View, text: String) = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun emptyCodeIsRejectedWithoutARequest() {
        val activity = Robolectric.buildActivity(RegisterCodeActivity::class.java).setup().get()
        // The request count before the click; after a pause it must be unchanged, proving nothing
        // was sent.
        val requests = StubServerProcess.requests.size
        views(activity.window.decorView, "开始验证").first().performClick()
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        assertEquals(requests, StubServerProcess.requests.size)
    }

    @Test
    fun refusedCodeShowsTheServerMessageAndSavesNothing() {
        val activity = Robolectric.buildActivity(RegisterCodeActivity::class.java).setup().get()
        val root = activity.window.decorView
        (root.touchables.first { it is EditText } as EditText).setText("AB/12")
        views(root, "开始验证").first().performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "激活码无效，请联系客服" })
        // The slash in the code must be percent-encoded in the path, and the device's OAID must
        // follow it.
        assertTrue(StubServerProcess.requests.any { it.startsWith("GET /activate/AB%2F12/" + Settings.getOaid(app)) })
        assertFalse(activity.isFinishing)
        // A refused code must leave the stored code empty and the screen open.
        assertEquals("", Settings.getActivationCode(app))
    }

    @Test
    fun refusedCheckLeavesThePlansUnmarked() {
        Settings.setActivationCode(app, "CODE7")
        val activity = Robolectric.buildActivity(MoreSettingsActivity::class.java).setup().get()
        assertTrue(waitFor { StubServerProcess.requests.any { it.startsWith("GET /check/CODE7/") } })
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // Views 100 and 104 must keep their plain plan names after the refused check.
        assertEquals(listOf("一周会员", "永久会员"), listOf(100, 104).map { activity.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun contactRowAndSpansReachQqAndCopyTheIds() {
        val activity = Robolectric.buildActivity(MoreSettingsActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The click goes to the row that holds the title, not to the title view itself.
        views(root, "联系客服").first { (it as TextView).text == "联系客服" }.let { it.parent as View }.performClick()
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345678", shadowOf(activity).nextStartedActivity.dataString)

        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        for (id in listOf("demo_support", "12345678")) {
            val tip = views(root, id).first { (it as TextView).text.toString().endsWith(id) } as TextView
            (tip.text as Spanned).getSpans(0, tip.text.length, ClickableSpan::class.java).single().onClick(tip)
            assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text)
        }
    }
}

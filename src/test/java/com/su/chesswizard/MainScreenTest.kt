/*
 * Robolectric tests drive the main screen through its setting rows, finding each row by its
 * visible title. They check that a row both stores its value in Settings and redraws its subtitle,
 * and that start shows the floating window in the chosen style while stop removes it. Two more
 * tests follow an intent into another activity: a drop-book pick made in MoreSettingsActivity must
 * reach MainActivity, and the usage notice must show its headings and close from its toolbar. Each
 * test has its own Host, closed after it, so settings changed in one test start from their first
 * values in the next.
 */
package com.su.chesswizard

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.su.chesswizard.tools.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets a fresh Host, and
     * tearDown closes it.
     */
    private val host = Host()

    @After
    fun tearDown() = host.close()

    /**
     * Takes the first touchable whose item_title text equals the title. Touchables without that
     * view give null and are skipped. If no row matches, first throws, so a renamed title fails
     * the test here.
     */
    private fun row(activity: android.app.Activity, title: String): View =
        activity.window.decorView.touchables.first { it.findViewById<TextView>(R.id.item_title)?.text == title }

    private fun subtitle(title: String) = row(host.activity, title).findViewById<TextView>(R.id.item_subtitle).text.toString()

    /**
     * Calls the newest popup's click listener directly with the item found by id, so it must
     * follow the click that opened that popup. The id is the value itself: picking 5 for thinking
     * time stores 5 and shows 5秒.
     */
    private fun pickInLatestPopup(itemId: Int) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    @Test
    fun settingRowsWriteTheirValueAndShowIt() {
        // The thinking time reads 1秒 before any change, which is the value a fresh Host starts
        // with.
        assertEquals("1秒", subtitle("思考时间"))
        row(host.activity, "思考时间").performClick()
        pickInLatestPopup(5)
        assertEquals(5, Settings.getThinkingTime(host.app))
        assertEquals("5秒", subtitle("思考时间"))

        assertEquals("开", subtitle("语音提示"))
        // The voice row opens no popup: one click flips it from 开 (on) to 关 (off) and stores
        // false.
        row(host.activity, "语音提示").performClick()
        assertEquals(false, Settings.getVoiceTipOn(host.app))
        assertEquals("关", subtitle("语音提示"))

        assertEquals("棋盘", subtitle("悬浮窗样式"))
        // One click also switches the style row, from 棋盘 (board) to style 1, shown as 仅文字 (text
        // only).
        row(host.activity, "悬浮窗样式").performClick()
        assertEquals(1, Settings.getFloatingStyle(host.app))
        assertEquals("仅文字", subtitle("悬浮窗样式"))
    }

    @Test
    fun startShowsTheFloatingWindowInItsStyleAndStopRemovesIt() {
        host.start()
        // With the first style, the floating view holds a chess_board.
        assertNotNull(host.floatingView?.findViewById(R.id.chess_board))
        assertEquals("停止", (host.button("停止") as TextView).text)
        host.button("停止").performClick()
        assertNull(host.floatingView)

        // The same single click as above switches to text only, so the second start shows
        // tip_label and no chess_board.
        row(host.activity, "悬浮窗样式").performClick()
        host.start()
        assertNotNull(host.floatingView?.findViewById(R.id.tip_label))
        assertNull(host.floatingView?.findViewById(R.id.chess_board))
    }

    @Test
    fun dropStepPickedInMoreSettingsReachesMainActivity() {
        row(host.activity, "更多设置").performClick()
        // Robolectric only records started activities, so the test builds MoreSettingsActivity
        // itself from the recorded intent.
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(MoreSettingsActivity::class.java.name, intent.component?.className)
        val more = Robolectric.buildActivity(MoreSettingsActivity::class.java, intent).setup().get()
        host.leave()
        row(more, "脱库回合").performClick()
        pickInLatestPopup(3)
        // The pick is made after host.leave(), and both MainActivity's field and the stored
        // setting must hold 3.
        assertEquals(3, host.activity.dropBookStep)
        assertEquals(3, Settings.getDropBookStep(host.app))
    }

    @Test
    fun usageNoticeRowOpensTheNoticeWhichGoesBack() {
        row(host.activity, "使用说明").performClick()
        val intent: Intent = shadowOf(host.activity).nextStartedActivity
        val notice = Robolectric.buildActivity(UsageNoticeActivity::class.java, intent).setup().get()
        // Collects the views whose text contains each heading (如何使用, 注意事项); every list must be
        // non-empty.
        val texts = notice.window.decorView.let { root ->
            listOf("如何使用", "注意事项").map { title -> ArrayList<View>().also { root.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) } }
        }
        assertTrue(texts.all { it.isNotEmpty() })
        // The first touchable ImageButton is the toolbar's button, and clicking it must finish the
        // notice.
        val toolbar = notice.window.decorView.touchables.filterIsInstance<android.widget.ImageButton>().first()
        toolbar.performClick()
        assertTrue(notice.isFinishing)
    }
}

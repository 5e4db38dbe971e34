package com.su.chesswizard

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class UsageNoticeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //标题
        val toolbar = Toolbar(this)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val rootLayout = LinearLayout(this)
        rootLayout.orientation = LinearLayout.VERTICAL

        rootLayout.addView(toolbar)

        val howToUseTextView = TextView(this)
        howToUseTextView.text = "如何使用"
        howToUseTextView.textSize = 22f
        howToUseTextView.setTypeface(null, android.graphics.Typeface.BOLD)
        val noticeTitleTextView = TextView(this)
        noticeTitleTextView.text = "注意事项"
        noticeTitleTextView.textSize = 22f
        noticeTitleTextView.setTypeface(null, android.graphics.Typeface.BOLD)

        val useNoticeTextView = TextView(this)
        useNoticeTextView.text = "1. 点击启动。\n2. 根据系统提示，授权允许显示浮窗、允许录制整个屏幕。\n3. 进入游戏，着法提示将显示在悬浮窗内。\n4. 部分手机需要关闭\"电闸防护/屏幕共享防护\"，可在系统设置中搜索。"
        useNoticeTextView.textSize = 18f

        val introductionTextView = TextView(this)
        introductionTextView.text =
            "0. 由于身边的测试设备有限，在某些机型上可能存在适配问题，在确认应用运行良好之前，请不要购买正式会员。如果遇到问题，欢迎向我反馈，感谢您的支持与理解。\n" +
                    "1. 请尽量使用常见样式的棋子、简单干净的棋盘。\n" +
                    "2. 为保证识别准确，请稍微放慢走棋速度，尽量不要在游戏动效期间走棋。\n" +
                    "3. 关闭吃子、将军等动画效果，有助于提升识别速度和准确性。\n" +
                    "4. 如果进入游戏后小棋盘中没有显示棋子，可能是开启了屏幕共享防护。\n" +
                    "5. 切换不同的游戏或不同的游戏场景后，请重新启动或重新打开本应用。\n" +
                    "6. 遮挡棋盘将导致识别错误。小屏幕手机建议使用“仅文字”样式的悬浮窗。\n" +
                    "7. 思考时间越长，棋力越强，手机发热也会更明显。\n" +
                    "8. 本应用只能用于娱乐、学习，不得用于赌博、竞赛等非法场景，否则造成的一切损失和后果由您自己承担。\n" +
                    "9. 本应用不会干扰游戏客户端的正常运行，不属于外挂软件。"

        introductionTextView.textSize = 18f

        val contentLayout = LinearLayout(this)
        contentLayout.orientation = LinearLayout.VERTICAL

        val titleLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        titleLayoutParams.setMargins(40, 0, 40, 20)
        val contentLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        contentLayoutParams.setMargins(40, 0, 40, 40)

        contentLayout.addView(howToUseTextView, titleLayoutParams)
        contentLayout.addView(useNoticeTextView, contentLayoutParams)
        contentLayout.addView(noticeTitleTextView, titleLayoutParams)
        contentLayout.addView(introductionTextView, contentLayoutParams)

        val scrollView = ScrollView(this)
        scrollView.addView(contentLayout)

        rootLayout.addView(scrollView)

        setContentView(rootLayout)
    }
}

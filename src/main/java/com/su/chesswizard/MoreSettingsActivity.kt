/*
 * Builds in code, not XML, a settings screen with membership cards, copyable contact IDs and a
 * picker for the opening-book step, and marks which membership is active. onCreate stores the
 * running instance in the companion so that setCallback can attach a listener. It then builds the
 * view tree with setupUI and calls queryVipStatus to ask the server about the saved activation
 * code. The network reply and the JSON returned by RegisterCodeActivity are both parsed as
 * ReqResult and end in the same step: strip "（订阅中）" from every title whose id is 100 plus a
 * VipType value, then append it to the title matching the returned type. Picking a step in the
 * popup saves it through Settings and then notifies the callback.
 */
package com.su.chesswizard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.su.chesswizard.tools.ApiService
import com.su.chesswizard.tools.Settings

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class MoreSettingsActivity : AppCompatActivity()  {

    /**
     * Listener for changes to the drop step, set only through the companion's setCallback. While
     * it is null, step changes are still saved but no one is notified.
     */
    private var callback: MoreSettingsCallback? = null

    companion object {
        /**
         * Has effect only while an instance exists, between onCreate and onDestroy. A call made
         * before the activity is created does nothing because instance is still null.
         */
        fun setCallback(callback: MoreSettingsCallback) {
            instance?.callback = callback
        }

        /**
         * Lets onActivityResult recognise the result coming back from RegisterCodeActivity.
         */
        private const val REGISTER_CODE_REQUEST_CODE = 1001
        /**
         * The most recently created instance, set in onCreate, and the only route setCallback has
         * to reach an activity.
         */
        private var instance: MoreSettingsActivity? = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older instance that is destroyed late from clearing a
        // reference that a newer instance has already set.
        if (instance == this) {
            instance = null
        }
    }

    /**
     * Each item becomes one card, shown in this order. Its VipType value also fixes the id of its
     * title view as 100 plus that value, which is how the status code finds the title to mark.
     */
    private val subscriptionItems = listOf(
        SubscriptionItem("一周会员", "￥8", "尝鲜体验，随用随附", VipType.Trail, Color.parseColor("#eeeeee"), Color.parseColor("#555555"), Color.parseColor("#555555"), Color.parseColor("#555555")),
        SubscriptionItem("永久会员", "¥38", "一次付费，永久使用", VipType.Lifetime, Color.parseColor("#66c971"), Color.WHITE, Color.WHITE, Color.WHITE)
    )

    /**
     * Kept so the popup can anchor to this card and the selection handler can update its subtitle.
     */
    private var openBookSettingCard: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so that setCallback can reach this instance as soon as it
        // exists.
        instance = this
        setupUI()
        // Runs after setupUI because the reply handler looks up title views by id, and those views
        // exist only once the cards are built.
        queryVipStatus()
    }

    /**
     * Asks the server whether the saved activation code is active for this device. Returns at
     * once, with no request, when no code is stored. The full path is base URL, /check/, the code
     * and the oaid, and the scalars converter hands back the raw body as text, which Gson then
     * parses here.
     */
    private fun queryVipStatus() {
        val activationCode = Settings.getActivationCode(this)
        val oaid = Settings.getOaid(this)
        if (activationCode.isNullOrEmpty()) return

        val baseUrl = Settings.getBaseUrl(this)
        val mRetrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create()) // String 转换器
            .build()

        val mApi = mRetrofit.create(ApiService::class.java)
        val fullUrl = "$baseUrl/check/$activationCode/$oaid"
        // 激活码不写入日志
        Log.d("register vip", "$baseUrl/check/***/$oaid")
        val call = mApi.activateWithFullUrl(fullUrl)

        // 异步执行
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // An error response still has its body read, so an error JSON from the server goes
                // through the same parsing as a success body.
                val responseBody = if (response.isSuccessful) {
                    response.body()
                } else {
                    response.errorBody()?.string()
                }
                Log.d("check vip", "响应码: ${response.code()}")
                Log.d("check vip", "响应体: $responseBody")

                val gson = Gson()
                val resultData = try {
                    // Gson returns null for a null or empty body, which falls through to the
                    // request-failed toast below. The HTTP status is copied into the result's code
                    // field.
                    val req =  gson.fromJson(responseBody, ReqResult::class.java)
                    req?.code = response.code()
                    req
                } catch (e: JsonSyntaxException) {
                    Toast.makeText(this@MoreSettingsActivity, "服务器响应格式错误", Toast.LENGTH_SHORT).show()
                    // Leaves only onResponse and keeps the titles untouched after the format-error
                    // toast.
                    return
                }
                resultData?.let {
                    // Only a 200 status changes titles; any other status with a parseable body
                    // changes nothing and shows nothing.
                    if (response.code() == 200) {

                        val types = listOf("trail", "monthly", "quarterly", "yearly", "lifetime")
                        // First clears any earlier mark from every title in the Trail..Lifetime
                        // value range, so at most one title carries the suffix afterwards. Ids
                        // with no view found are skipped.
                        for (index in VipType.Trail.value..VipType.Lifetime.value) {
                            val updateView = findViewById<TextView>(100 + index)
                            updateView?.let { view ->
                                view.text?.let {
                                    if (it.endsWith("（订阅中）")) {
                                        view.text = view.text.toString().substringBefore("（订阅中）")
                                    }
                                }
                            }
                        }
                        // A type's position in this list must equal its VipType value to hit the
                        // right card. For example, "lifetime" at position 4 looks up id 104, which
                        // matches only if VipType.Lifetime.value is 4. An unlisted type gives -1
                        // and id 99, which no card title here uses.
                        val index = types.indexOf(resultData.data.type)
                        val updateView = findViewById<TextView>(100+index)
                        updateView?.let { view ->
                            view.text = "${view.text}（订阅中）"
                        }
                    }

                } ?: run {
                    // Reached when parsing gave null, for example with an empty body.
                    Toast.makeText(this@MoreSettingsActivity, "请求失败 (${response.code()})", Toast.LENGTH_LONG).show()

                }
            }

            // Covers a network failure or a failure to convert the body. The titles keep whatever
            // text they already had.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("check vip", "网络请求失败", t)
                Toast.makeText(this@MoreSettingsActivity, "请求失败", Toast.LENGTH_SHORT).show()
            }

        })

    }

    /**
     * Builds the whole screen. A toolbar whose back icon finishes the activity sits above a
     * ScrollView holding the membership header, notice, cards, footer, the settings section and
     * the contact line. Paddings and margins are raw pixel values, not dp.
     */
    private fun setupUI() {
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Toolbar
        val toolbar = Toolbar(this).apply {
            setNavigationIcon(android.R.drawable.ic_menu_revert)
            setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            setNavigationOnClickListener {
                finish()
            }
        }
        mainLayout.addView(toolbar)

        // Content Layout
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

        }

        // Membership Section
        val membershipHeader = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            addView(TextView(context).apply {
                text = "会员订阅"
                textSize = 22f
                setTypeface(null, Typeface.BOLD)
                // Zero width with weight 1 gives the title all the space left of the button,
                // pushing the button to the right edge.
                layoutParams =  LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { setMargins(
                    60,
                    0,
                    0,
                    0
                ) }
            })

            addView(Button(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setPadding(0,0,60,0) }
                text = "激活码"
                textSize = 17f
                setTextColor(Color.BLUE)
                setBackgroundColor(Color.TRANSPARENT)
                // Opens the code entry screen. Its outcome returns through onActivityResult.
                setOnClickListener { handleRegisterCode() }
            })
        }
        contentLayout.addView(membershipHeader)


        val membershipNotice = TextView(this).apply {
            text = "会员有效期内可无限制使用所有功能"
            textSize = 15f
            setTextColor(Color.parseColor("#999999"))
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.START
            // The negative top padding pulls the notice up toward the header.
            setPadding(60, -10, 60, 30)
        }
        contentLayout.addView(membershipNotice)

        // 微信联系方式（可点击复制）
        val wechatMessage = "购买激活码请添加微信：demo_support"
        val spannable = SpannableString(wechatMessage)
        // The span covers only the ID part of the message. If indexOf returns -1, no span is set
        // and the text stays plain.
        val wechatIdStart = wechatMessage.indexOf("demo_support")
        val wechatIdEnd = wechatIdStart + "demo_support".length
        if (wechatIdStart != -1) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val wxId = "demo_support"
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("微信号", wxId)
                    // Copies the ID to the clipboard rather than opening another app.
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@MoreSettingsActivity, "微信号已复制到剪贴板", Toast.LENGTH_SHORT).show()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Forces an underline and blue colour so the ID reads as a link whatever the
                    // theme's link colour is.
                    ds.isUnderlineText = true
                    ds.color = Color.BLUE
                }
            }, wechatIdStart, wechatIdEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        membershipNotice.text = spannable
        // Without LinkMovementMethod, ClickableSpan clicks never fire. The transparent highlight
        // hides the tap flash.
        membershipNotice.movementMethod = LinkMovementMethod.getInstance()
        membershipNotice.highlightColor = Color.TRANSPARENT

        subscriptionItems.forEach { item ->
            contentLayout.addView(createSubscriptionCard(item))
        }

        val footerNotice = TextView(this).apply {
            text = "支付成功后请妥善保存激活码。激活码为一机一码，卸载重装或更换设备使用时，请联系客服为您重新激活。"
            textSize = 15f
            setTextColor(Color.parseColor("#999999"))
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.START
            setPadding(92, 10, 92, 20)
        }
        contentLayout.addView(footerNotice)


        val settingCardHeader = TextView(this).apply {
            text = "其他设置"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.START
            setPadding(60, 60, 60, 30)
        }
        contentLayout.addView(settingCardHeader)

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(60, 0, 60, 20)
        }
        // The subtitle shows the step saved at build time; setupDropBookStep updates it after each
        // change.
        val currentSteps = Settings.getDropBookStep(this)
        openBookSettingCard = createSettingCard(
            icon = R.drawable.book_2_24px,
            title = "脱库回合",
            subtitle = "$currentSteps",
            color = Color.parseColor("#9D8563")
        ) {
            setupDropBookStep()
        }
        contentLayout.addView(openBookSettingCard, layoutParams)

        val openTitleTip = TextView(this).apply {
            text = "设置为0表示不使用开局库，否则将在指定回合数内查询开局库，超出指定回合数后转为调用引擎。"
            textSize = 15f
            setTextColor(Color.parseColor("#999999"))
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.START
            setPadding(60, 0, 60, 20)
        }
        contentLayout.addView(openTitleTip, layoutParams)

        contentLayout.addView(createSettingCard(
            icon = R.drawable.forum_24px,
            title = "联系客服",
            subtitle = "",
            color = Color.parseColor("#65C466")
        ) {
            contactUs()
        }, layoutParams)


        // QQ 联系方式（可点击复制）
        val qqNumberTip = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#999999"))
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.START
            setPadding(60, 0, 60, 20)
        }
        contentLayout.addView(qqNumberTip, layoutParams)
        val qqMessage = "客服QQ：12345678"
        val qqSpannable = SpannableString(qqMessage)
        // Same pattern as the other contact ID: a clickable span over only the number, skipped
        // when indexOf finds nothing.
        val qqStart = qqMessage.indexOf("12345678")
        val qqEnd = qqStart + "12345678".length
        if (qqStart != -1) {
            qqSpannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val qqNumber = "12345678"
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("QQ Number", qqNumber)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@MoreSettingsActivity, "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show()
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    ds.color = Color.BLUE
                }
            }, qqStart, qqEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        qqNumberTip.text = qqSpannable
        qqNumberTip.movementMethod = LinkMovementMethod.getInstance()
        qqNumberTip.highlightColor = Color.TRANSPARENT

        // An empty 100-pixel-tall CardView used only as bottom spacing below the last line.
        val bottomSpace = CardView(this).apply {
            this.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                100
            )
        }
        contentLayout.addView(bottomSpace)


        // Only the content scrolls; the toolbar stays fixed above it.
        mainLayout.addView(ScrollView(this).apply {
            addView(contentLayout)
        })

        setContentView(mainLayout)
    }


    /**
     * Builds one card: a coloured outer box, and inside it a padded column holding a
     * title-and-price row above the description. The title TextView gets id 100 plus the type
     * value, which is what the status-marking code searches for. Two items with the same type
     * would share an id, and findViewById would return the first match.
     */
    private fun createSubscriptionCard(item: SubscriptionItem): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(60, 16,60, 16)
            }

            setBackgroundColor(item.backgroundColor)

            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 24, 32, 24)

                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        id = 100+item.type.value
                        text = item.title
                        textSize = 18f
                        setTextColor(item.titleColor)
                    })
                    // A weighted Space of zero size pushes the price to the right end of the row.
                    addView(Space(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            0,
                            1f
                        )
                    })
                    addView(TextView(context).apply {
                        text = item.price
                        textSize = 22f
                        setTextColor(item.priceColor)
                    })
                }.also { addView(it) }

                addView(TextView(context).apply {
                    text = item.description
                    textSize = 14f
                    setTextColor(item.descriptionColor)
                    setPadding(0, 8, 0, 0)
                })
            }.also { addView(it) }

            // A click anywhere on the card goes to handleSubscription, not just on the title or
            // price.
            setOnClickListener { handleSubscription(item) }
        }
    }

    /**
     * Display data for one card. The colours are packed ARGB ints from Color.parseColor, and type
     * decides the title view id.
     */
    data class SubscriptionItem(
        var title: String,
        val price: String,
        val description: String,
        var type: VipType,
        val backgroundColor: Int,
        val titleColor: Int,
        val descriptionColor: Int,
        val priceColor: Int
    )

    /**
     * Inflates list_item, fills its icon, title and subtitle views, and tints the icon with color.
     * The click handler defaults to doing nothing.
     */
    private fun createSettingCard(
        icon: Int,
        title: String,
        subtitle: String,
        color: Int,
        onClick: () -> Unit = {}
    ): View {
        val v = View.inflate(this, R.layout.list_item, null)
        val iconView = v.findViewById<ImageView>(R.id.item_icon)
        val titleView = v.findViewById<TextView>(R.id.item_title)
        val subtitleView = v.findViewById<TextView>(R.id.item_subtitle)
        v.setBackgroundColor(Color.parseColor("#f5f5f5"))
        iconView.setImageResource(icon)
        iconView.setColorFilter(color)
        titleView.text = title
        subtitleView.text = subtitle
        v.setOnClickListener {
            onClick()
        }
        return v
    }

    private fun handleRegisterCode() {
        // 启动激活码输入页面
        val intent = Intent(this, RegisterCodeActivity::class.java)
        // The request code is what lets onActivityResult tell this result apart from any other.
        startActivityForResult(intent, REGISTER_CODE_REQUEST_CODE)
    }
    private fun handleSubscription(item: SubscriptionItem) {
        // Every card shows the same toast, which points the user to the contact section at the
        // bottom of the page.
        Toast.makeText(this, "购买会员请联系客服（页面底部）", Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REGISTER_CODE_REQUEST_CODE && resultCode == RESULT_OK) {
            data?.getStringExtra("registerResultJson")?.let { json ->
                try {

                    val gson = Gson()
                    val resultData = gson.fromJson(json, ReqResult::class.java)

                    // 高亮激活的会员类型
                    for (index in VipType.Trail.value..VipType.Lifetime.value) {
                        val updateView = findViewById<TextView>(100 + index)
                        updateView?.let { view ->
                            if (view.text?.endsWith("（订阅中）") == true) {
                                view.text = view.text.toString().substringBefore("（订阅中）")
                            }
                        }
                    }
                    // Same list-position-to-id rule as in queryVipStatus: the index plus 100 must
                    // equal the title id of that type's card.
                    val types = listOf("trail", "monthly", "quarterly", "yearly", "lifetime")

                    val index = types.indexOf(resultData.data.type)
                    val updateView = findViewById<TextView>(100+index)
                    updateView?.let { view ->
                        view.text = "${view.text}（订阅中）"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "处理激活结果失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupDropBookStep() {
        // Offers steps 0 to 100. Menu item ids are the list indexes, so item id n maps back to
        // step n.
        val items = (0..100).map { it.toString() }.toTypedArray()
        val popupMenu = PopupMenu(this, openBookSettingCard)
        items.forEachIndexed { index, item ->
            popupMenu.menu.add(0, index, 0, item)
        }
        popupMenu.setOnMenuItemClickListener { menuItem ->
            val selectedStep = items[menuItem.itemId].toIntOrNull() ?: 0
            openBookSettingCard?.findViewById<TextView>(R.id.item_subtitle)?.text = selectedStep.toString()
            // Saved before the callback fires, so a listener that reads Settings sees the new
            // value.
            Settings.setDropBookStep(this, selectedStep)

            // 通过回调通知监听方
            callback?.onDropStepsChanged(selectedStep)

            true
        }
        // Aligns the popup to the end edge of the anchor card.
        popupMenu.gravity = Gravity.END
        popupMenu.show()
    }

    /**
     * Opens a QQ chat with the support account through the mqqwpa scheme. When no installed app
     * handles that scheme, startActivity throws, and the catch shows a toast asking the user to
     * check that QQ is installed.
     */
    private fun contactUs() {
       try {
           val intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=12345678")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        startActivity(intent)
       } catch (e: Exception) {
           e.printStackTrace()
           Toast.makeText(this, "未能打开QQ，请检查是否已安装QQ。", Toast.LENGTH_SHORT).show()
        }
    }
}

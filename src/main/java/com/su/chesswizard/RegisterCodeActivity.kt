/*
 * Builds an activation-code screen in code and sends the entered code to a server to be checked.
 * The button calls verifyRegisterCode only when the input is non-empty. verifyRegisterCode needs a
 * device id from Settings and sends an asynchronous request. The response is parsed with Gson into
 * ReqResult. On HTTP 200 it stores the returned code, returns the result as JSON with RESULT_OK
 * and finishes. Every other outcome only shows a toast.
 */
package com.su.chesswizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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

class RegisterCodeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUI()
    }

    private fun setupUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // 工具栏
        val toolbar = Toolbar(this).apply {
            setNavigationIcon(android.R.drawable.ic_menu_revert)
            setBackgroundColor(
                ContextCompat.getColor(
                    /* context = */ context,
                    /* id = */ R.color.white
                )
            )
            // The back arrow finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            setNavigationOnClickListener { finish() }
        }
        root.addView(toolbar)
        // 主要内容区域
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(40, 40, 40, 40)
        }
        // 标题
        val titleText = TextView(this).apply {
            text = "验证激活码"
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.START
            setPadding(0, 0, 0, 40)
        }
        mainLayout.addView(titleText)

        // A code stored by an earlier successful activation, if there is one, fills in the input.
        val savedCode = Settings.getActivationCode(this)
        // 1. 自定义输入框
        val editText = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = "请点击此处输入激活码" // 设置提示文字
            savedCode?.let { setText(it) }
            textSize = 20f
            setBackgroundResource(R.drawable.edittext_border) // 2. 添加边框背景
            setPadding(20, 20, 20, 20) // 内边距增加高度
        }
        mainLayout.addView(editText)

        // 开始验证按钮
        val button = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 40 }
            textSize = 17f
            text = "开始验证"
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // Only a truly empty field is blocked: a whitespace-only entry such as "  " is
                // sent on unchanged.
                if (editText.getText().toString().isEmpty()) {
                    Toast.makeText(
                        /* context = */ context,
                        /* text = */ "请输入激活码",
                        /* duration = */ Toast.LENGTH_SHORT
                    ).show()
                } else {
                    verifyRegisterCode(editText.getText().toString())
                }
            }
        }
        mainLayout.addView(button)
        root.addView(mainLayout)
        setContentView(root)
        // 屏幕触摸事件
        root.setOnTouchListener { v, event ->
            if (v !is EditText) {
                // 隐藏键盘并清除焦点
                hideKeyboard(this)
                currentFocus?.clearFocus()
            }
            false // 返回 false 让事件继续传播
        }
    }

    private fun verifyRegisterCode(vipcode: String) {
        hideKeyboard(this)
        val oaid = Settings.getOaid(this)

        // The device id forms the last path segment of the request URL, so the method stops before
        // any network setup.
        if (oaid.isEmpty()) {
            Toast.makeText(
                /* context = */ this,
                /* text = */ "获取设备标识失败，请稍后重试",
                /* duration = */ Toast.LENGTH_SHORT
            ).show()
            return
        }
        // 初始化：Retrofit 与 API 服务
        val baseUrl = Settings.getBaseUrl(this)
        // A new Retrofit instance is built on every check, and the scalars converter returns the
        // body as a raw String that Gson parses below.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        val apiService = retrofit.create(ApiService::class.java)

        // Uri.encode keeps the code inside one path segment, so "a/b" becomes "a%2Fb"; oaid goes
        // in without encoding.
        val fullUrl = "$baseUrl/activate/${Uri.encode(vipcode)}/${oaid}"

        // 激活码不写入日志
        Log.d("register vip", "$baseUrl/activate/***/${oaid}")
        // Retrofit on Android delivers onResponse and onFailure on the main thread, so the toasts
        // and finish below run directly.
        apiService.activateWithFullUrl(fullUrl).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Error statuses still have their body read through errorBody, so a JSON error
                // message from the server can be parsed the same way.
                val responseBody = if (response.isSuccessful) {
                    response.body()
                } else {
                    response.errorBody()?.string()
                }
                Log.d("register vip", "响应码: ${response.code()}")
                Log.d("register vip", "响应体: $responseBody")

                val gson = Gson()
                // Gson returns null for a null or empty body, which leads to the null check below;
                // malformed JSON throws instead.
                val registerResult: ReqResult? = try {
                    gson.fromJson(responseBody, ReqResult::class.java)?.apply {
                        // The code field parsed from the JSON is replaced with the HTTP status, so
                        // the 200 test checks the status and ignores any code in the body.
                        code = response.code()
                    }
                } catch (e: JsonSyntaxException) {
                    Toast.makeText(
                        this@RegisterCodeActivity,
                        "服务器响应格式错误",
                        Toast.LENGTH_SHORT
                    ).show()
                    return // 明确返回
                }

                if (registerResult == null) {
                    Toast.makeText(
                        /* context = */ this@RegisterCodeActivity,
                        /* text = */ "请求失败 (${response.code()})",
                        /* duration = */ Toast.LENGTH_LONG
                    ).show()
                    return
                }

                // For example, a 403 with a JSON body reaches the else branch and shows the
                // server's message field.
                if (registerResult.code == 200) {
                    // 激活码验证成功
                    Toast.makeText(
                        /* context = */ this@RegisterCodeActivity,
                        /* text = */ "激活成功",
                        /* duration = */ Toast.LENGTH_SHORT
                    ).show()
                    // The stored value comes from the server's data object, not from the typed
                    // text, so the next prefill shows the server's code.
                    Settings.setActivationCode(this@RegisterCodeActivity, registerResult.data.code)

                    // 把验证的结果返回给主界面
                    val resultIntent = Intent().apply {
                        // The serialized JSON carries the replaced code, so the receiving screen
                        // sees 200 in it.
                        putExtra("registerResultJson", gson.toJson(registerResult))
                    }
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } else {
                    Toast.makeText(
                        /* context = */ this@RegisterCodeActivity,
                        /* text = */ registerResult.message,
                        /* duration = */ Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Called for transport failures such as no connection or a timeout; HTTP error
            // statuses go to onResponse instead.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e("register vip", "网络请求失败", t)
                Toast.makeText(
                    /* context = */ this@RegisterCodeActivity,
                    /* text = */ "请求失败",
                    /* duration = */ Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Closes the soft keyboard through a window token; when nothing has focus it uses a new View
     * rather than dereferencing a null currentFocus.
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            (activity.currentFocus ?: View(activity)).windowToken, 0
        )
    }
}

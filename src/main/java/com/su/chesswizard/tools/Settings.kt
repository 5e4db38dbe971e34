/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and setter pair
 * for each key. Each getter returns a built-in default when its key has never been written.
 * Setters use apply(), so the value is visible to later reads in this process at once while the
 * disk write happens in the background. The object also builds random letter-and-digit strings,
 * and one of them is saved on first use as an identifier that stays the same from then on.
 */
package com.su.chesswizard.tools

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom

object Settings {

    /**
     * Used as the default for getBaseUrl.
     */
    const val baseUrl = "https://www.activation-host.example"
    /**
     * Used as the default for getBookUrl.
     */
    const val bookUrl = "http://www.chessdb.cn"

    private const val PREFS_NAME = "ChessBot_Settings"
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private const val KEY_DROP_BOOK_STEP = "drop_book_step"
    fun getDropBookStep(context: Context): Int {
        // Defaults to 10 when the value was never set.
        return getPrefs(context).getInt(KEY_DROP_BOOK_STEP, 10)
    }
    fun setDropBookStep(context: Context, value: Int) {
        getPrefs(context).edit().putInt(KEY_DROP_BOOK_STEP, value).apply()
    }

    private const val KEY_THINKING_TIME = "thinking_time"
    fun getThinkingTime(context: Context): Int {
        // Defaults to 1 when the value was never set.
        return getPrefs(context).getInt(KEY_THINKING_TIME, 1)
    }
    fun setThinkingTime(context: Context, value: Int) {
        getPrefs(context).edit().putInt(KEY_THINKING_TIME, value).apply()
    }

    private const val KEY_VOICE_TIP_ON = "voice_tip_on"
    fun getVoiceTipOn(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_VOICE_TIP_ON, true)
    }
    fun setVoiceTipOn(context: Context, value: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_VOICE_TIP_ON, value).apply()
    }

    private const val KEY_FLOATING_STYLE = "floating_style"
    fun getFloatingStyle(context: Context): Int {
        return getPrefs(context).getInt(KEY_FLOATING_STYLE, 0)
    }
    fun setFloatingStyle(context: Context, value: Int) {
        getPrefs(context).edit().putInt(KEY_FLOATING_STYLE, value).apply()
    }

    private const val KEY_BASE_URL = "base_url"
    fun getBaseUrl(context: Context): String {
        // getString is typed nullable even when given a default, so the elvis falls back to the
        // same constant.
        return getPrefs(context).getString(KEY_BASE_URL, baseUrl) ?: baseUrl
    }
    fun setBaseUrl(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_BASE_URL, value).apply()
    }

    private const val KEY_BOOK_URL = "book_url"
    fun getBookUrl(context: Context): String {
        return getPrefs(context).getString(KEY_BOOK_URL, bookUrl) ?: bookUrl
    }
    fun setBookUrl(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_BOOK_URL, value).apply()
    }

    private const val KEY_ACTIVATION_CODE = "activation_code"
    fun getActivationCode(context: Context): String? {
        // Gives back an empty string rather than null when no code was ever saved.
        return getPrefs(context).getString(KEY_ACTIVATION_CODE, "")
    }
    fun setActivationCode(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_ACTIVATION_CODE, value).apply()
    }

    /**
     * Picks each of the length characters independently from the 62 letters and digits using
     * SecureRandom. A length of 0 or less gives an empty string, because the range 1..length is
     * then empty.
     */
    fun generateRandomString(length: Int): String {
        val charPool: List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val random = SecureRandom()
        return (1..length)
            .map { charPool[random.nextInt(charPool.size)] }
            .joinToString("")
    }
    private const val KEY_LANDEMU = "landemu"
    /**
     * The first call finds no value and generates, saves and returns a 20-character string. Every
     * later call returns that saved value.
     */
    fun getOaid(context: Context): String {
        var savedoaid = getPrefs(context).getString(KEY_LANDEMU, null)
        if (null == savedoaid) {
            savedoaid = generateRandomString(20)
            getPrefs(context).edit().putString(KEY_LANDEMU, savedoaid).apply()
        }
        return savedoaid
    }

}

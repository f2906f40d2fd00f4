/*
 * Keeps the app's settings and login session in one private SharedPreferences file, and handles a
 * session the server has rejected. init must run first, because every other member reads or writes
 * through the lateinit prefs and appContext. saveLogin stores the tokens and user fields that the
 * getters read back, and logout removes them. handleSessionExpired calls logout, then shows a
 * notice and opens LoginActivity.
 */
package cn.sellator.mobile.config

import cn.sellator.mobile.data.model.LoginResponse

object AppConfig {

    const val DEFAULT_BASE_URL = "https://api.appserver.example/api/"

    private const val PREFS = "sellator_prefs"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_REAL_NAME = "real_name"
    private const val KEY_USERNAME = "username"
    private const val KEY_DEBUG_DIAGNOSTIC = "debug_diagnostic"
    /** Server address setting; unset means DEFAULT_BASE_URL. Tests and runs point it at the stub server. */
    private const val KEY_BASE_URL = "base_url"

    /**
     * Set only by init. Touching any member that reads these before init throws, because they are
     * lateinit.
     */
    private lateinit var appContext: android.content.Context
    private lateinit var prefs: android.content.SharedPreferences

    fun init(context: android.content.Context) {
        // Keeps the application context rather than the caller's, so later Toasts and activity
        // starts don't rely on a screen that may have closed.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
    }

    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
    /**
     * A missing token reads as an empty string, which isLoggedIn treats as logged out.
     */
    fun getAccessToken(): String = prefs.getString(KEY_ACCESS_TOKEN, "") ?: ""
    val realName: String get() = prefs.getString(KEY_REAL_NAME, "") ?: ""
    val username: String get() = prefs.getString(KEY_USERNAME, "") ?: ""
    /**
     * Returns 0L when no user is stored, or when the login response carried no user id.
     */
    fun getUserId(): Long = prefs.getLong(KEY_USER_ID, 0L)
    var debugDiagnostic: Boolean
        get() = prefs.getBoolean(KEY_DEBUG_DIAGNOSTIC, false)
        set(value) {
            prefs.edit().putBoolean(KEY_DEBUG_DIAGNOSTIC, value).apply()
        }

    /**
     * True while getBaseUrl returns a non-blank address.
     */
    fun isConfigured(): Boolean = getBaseUrl().isNotBlank()
    fun isLoggedIn(): Boolean = getAccessToken().isNotBlank()

    fun saveLogin(resp: LoginResponse) {
        // Clears the throttle, so an expiry right after a fresh login is handled at once instead
        // of being swallowed by the 3-second window.
        sessionExpiredNotifiedAt = 0L
        // Null response fields are stored as empty strings or 0L. apply updates the in-memory
        // values at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, resp.accessToken ?: "")
            .putString(KEY_REFRESH_TOKEN, resp.refreshToken ?: "")
            .putLong(KEY_USER_ID, resp.userId ?: 0L)
            .putString(KEY_REAL_NAME, resp.realName ?: "")
            .putString(KEY_USERNAME, resp.username ?: "")
            .apply()
    }

    /**
     * Removes only the session keys. The base URL and the debug flag stay.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_REAL_NAME)
            .remove(KEY_USERNAME)
            .apply()
    }

    /** 上次处理会话过期的时间，用于短时间内去重，避免多次弹 Toast */
    @Volatile
    private var sessionExpiredNotifiedAt: Long = 0L

    fun handleSessionExpired() {
        // Example: a first call at 10000 ms passes and stores 10000. A call at 11500 returns early
        // because 1500 < 3000. A call at 13000 passes, because 3000 is not less than 3000.
        val now = System.currentTimeMillis()
        // 3 秒内只处理一次; the check and the update are one step, so concurrent callers can't both pass.
        synchronized(this) {
            if (now - sessionExpiredNotifiedAt < 3000) return
            sessionExpiredNotifiedAt = now
        }

        logout()
        // Posted to the main looper, so callers on network threads can still show the Toast and
        // start the activity.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            android.widget.Toast.makeText(
                appContext, "登录已过期，请重新登录",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            val intent = android.content.Intent(appContext, cn.sellator.mobile.ui.LoginActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }
    }
}

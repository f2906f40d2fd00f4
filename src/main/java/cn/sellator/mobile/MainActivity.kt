/*
 * Main control screen for a floating helper service. Before FloatingService starts, it checks that
 * the user is logged in and that overlay permission is granted. It then either asks for
 * screen-capture consent and passes the result to the service, or starts the service in host mode
 * without capture data. The login and permission text is refreshed in onResume and whenever the
 * login or overlay launchers return. An update check also runs silently on every onCreate.
 */
package cn.sellator.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.ui.LoginActivity
import cn.sellator.mobile.update.AppUpdater
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var projectionManager: MediaProjectionManager
    private lateinit var statusText: TextView
    private lateinit var loginStateText: TextView

    /**
     * The settings screen returns no useful result code, so the callback ignores the result and
     * re-reads the permission through updateStatus. Every launcher is a property because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    private val overlayLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateStatus()
        }

    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateStatus()
        }

    /**
     * The result is ignored, so capture goes ahead whether or not notification permission is
     * granted.
     */
    private val notificationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* 忽略结果 */ }

    private val projectionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Only RESULT_OK with non-null data reaches this call. The consent Intent is
                // handed to the service as an extra, and the activity then moves to the background
                // so the user can switch apps.
                startFloatingService(result.resultCode, result.data!!)
                Toast.makeText(this, "悬浮助手已启动，切到微信点击悬浮按钮识别", Toast.LENGTH_LONG).show()
                // 自动退回后台
                moveTaskToBack(true)
            } else {
                Toast.makeText(this, "未授权录屏，无法截图识别", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // These lateinit fields are assigned here before any listener or onResume can call
        // updateStatus, which reads statusText and loginStateText.
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        statusText = findViewById(R.id.statusText)
        loginStateText = findViewById(R.id.loginStateText)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
        }
        findViewById<Button>(R.id.btnOverlay).setOnClickListener { requestOverlay() }
        findViewById<Button>(R.id.btnStart).setOnClickListener { startCapture() }
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            stopService(Intent(this, FloatingService::class.java))
            Toast.makeText(this, "已停止悬浮助手", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnManual).setOnClickListener { startHostMode() }
        findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener { checkUpdate(false) }

        val cbDebug = findViewById<CheckBox>(R.id.cbDebug)
        // The saved value is set before the listener is attached, so restoring it does not write
        // AppConfig again or show the toast.
        cbDebug.isChecked = AppConfig.debugDiagnostic
        cbDebug.setOnCheckedChangeListener { _, checked ->
            AppConfig.debugDiagnostic = checked
            Toast.makeText(
                this,
                if (checked) "诊断模式已开启：点识别只看截图/OCR，不查后端" else "诊断模式已关闭：恢复正常查询",
                Toast.LENGTH_SHORT
            ).show()
        }

        // 未登录时直接弹出登录页
        if (!AppConfig.isLoggedIn()) {
            // When the user is logged out, the login screen opens straight away. Its return goes
            // through loginLauncher, which refreshes the status lines.
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
        }
        // 静默检查更新
        checkUpdate(silent = true)
    }

    /** 检查更新：silent=true 仅在有更新时提示；false 则无更新或失败也提示 */
    private fun checkUpdate(silent: Boolean) {
        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        // A null result from AppUpdater means there is no update.
        lifecycleScope.launch {
            try {
                val info = AppUpdater.checkUpdate(this@MainActivity)
                if (info != null) {
                    AppUpdater.showUpdateDialog(this@MainActivity, info)
                } else if (!silent) {
                    Toast.makeText(this@MainActivity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // In silent mode, failures are swallowed and nothing is shown to the user.
                if (!silent) {
                    Toast.makeText(this@MainActivity, "检查更新失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
    }

    private fun updateStatus() {
        val hasOverlay = Settings.canDrawOverlays(this)
        statusText.text = if (hasOverlay) {
            "悬浮窗权限：已授权 ✓"
        } else {
            "悬浮窗权限：未授权 ✗（请先点【1. 授权悬浮窗权限】）"
        }
        statusText.setTextColor(if (hasOverlay) COLOR_OK else COLOR_FAIL)

        val loggedIn = AppConfig.isLoggedIn()
        loginStateText.text = if (loggedIn) {
            "登录状态：已登录 ✓（${AppConfig.realName.ifBlank { AppConfig.username }}）"
        } else {
            "登录状态：未登录 ✗（请先登录）"
        }
        loginStateText.setTextColor(if (loggedIn) COLOR_OK else COLOR_FAIL)
    }

    private fun requestOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayLauncher.launch(intent)
        } else {
            Toast.makeText(this, "悬浮窗权限已授权", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The checks run in order: login, then overlay permission. Each failed check opens the
     * matching screen and returns, so the user has to press start again afterwards. On API 33 and
     * above, the notification request and the capture consent are launched one right after the
     * other.
     */
    private fun startCapture() {
        if (!AppConfig.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show()
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授权悬浮窗权限", Toast.LENGTH_LONG).show()
            requestOverlay()
            return
        }
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // 向用户申请录屏授权
        projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
    }

    /**
     * This uses the same login and overlay gates as startCapture. It calls plain startService with
     * host_mode set to true and no projection extras, so the service must tell the two modes apart
     * by these extras.
     */
    private fun startHostMode() {
        if (!AppConfig.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show()
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授权悬浮窗权限", Toast.LENGTH_LONG).show()
            requestOverlay()
            return
        }
        // 手动模式无需录屏授权，直接启动服务（不带投影数据）
        val intent = Intent(this, FloatingService::class.java).apply {
            putExtra("host_mode", true)
        }
        startService(intent)
        Toast.makeText(this, "已启动手动模式：点黄色“搜”悬浮球手动搜索", Toast.LENGTH_LONG).show()
        moveTaskToBack(true)
    }

    private fun startFloatingService(resultCode: Int, data: Intent) {
        val intent = Intent(this, FloatingService::class.java).apply {
            putExtra("result_code", resultCode)
            putExtra("result_data", data)
        }
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or the system stops the app.
        startForegroundService(intent)
    }

    private companion object {
        /**
         * Hex literals with the top byte set exceed Int range and are typed as Long. toInt keeps
         * the low 32 bits, which is the ARGB value setTextColor expects.
         */
        const val COLOR_OK = 0xFF2E7D32.toInt()
        const val COLOR_FAIL = 0xFFD32F2F.toInt()
    }
}

/*
 * Robolectric tests of the main screen and login. They cover the login and overlay-permission
 * status lines, the login flow and its refusals, and the diagnostic-mode checkbox. They also check
 * that the start buttons require login, overlay permission and screen-capture consent before the
 * floating service starts. Activity results are fed back by hand through the shadow activity, so
 * no real settings or consent screens run.
 */
package cn.sellator.mobile

import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.ui.LoginActivity
import cn.sellator.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var stub: StubServer

    /**
     * Tests that need a logged-in user call login themselves; starting the stub alone leaves the
     * app logged out.
     */
    @Before fun setUp() { stub = startStub() }
    @After fun tearDown() = stub.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test fun startLoggedOutOpensLoginAndLoginShowsName() {
        val main = launch()
        assertEquals("悬浮窗权限：未授权 ✗（请先点【1. 授权悬浮窗权限】）", main.window.decorView.text(R.id.statusText))
        // The login line's text color differs between logged out and logged in, and is compared as
        // ARGB ints.
        assertEquals(0xFFD32F2F.toInt(), main.findViewById<TextView>(R.id.loginStateText).currentTextColor)
        // Launching while logged out starts LoginActivity for a result right away.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, request.intent.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("sales01")
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        waitUntil { login.isFinishing }
        assertEquals("登录成功，欢迎 王销售", toast())
        // Feeding the login result back makes the main screen refresh its login line with the
        // user's display name.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("登录状态：已登录 ✓（王销售）", main.window.decorView.text(R.id.loginStateText))
        assertEquals(0xFF2E7D32.toInt(), main.findViewById<TextView>(R.id.loginStateText).currentTextColor)
    }

    @Test fun loginRefusesEmptyAndWrongCredentials() {
        // A saved username prefills the login field even though no session exists.
        AppConfig.saveLogin(cn.sellator.mobile.data.model.LoginResponse(username = "sales01"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("sales01", login.window.decorView.text(R.id.etUsername))
        // An empty password is refused with a toast; a wrong one fails at the stub, leaving the
        // user logged out and the button enabled.
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("请输入用户名和密码", toast())
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        waitUntil { toast()!!.startsWith("登录失败") }
        assertEquals("登录失败：用户名或密码错误", toast())
        assertFalse(AppConfig.isLoggedIn())
        assertTrue(login.findViewById<TextView>(R.id.btnLogin).isEnabled)
    }

    @Test fun overlayButtonOpensSettingsThenTellsGranted() {
        login()
        val main = launch()
        // The first tap, without permission, opens the overlay settings screen for a result.
        main.click(R.id.btnOverlay)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Returning from settings rechecks the permission and updates the status line; the second
        // tap toasts that it is granted.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("悬浮窗权限：已授权 ✓", main.window.decorView.text(R.id.statusText))
        main.click(R.id.btnOverlay)
        assertEquals("悬浮窗权限已授权", toast())
    }

    @Test fun diagnosticModeIsSavedAndRestored() {
        // The checkbox stores the setting in AppConfig, and a fresh launch reads it back into the
        // checkbox.
        launch().click(R.id.cbDebug)
        assertTrue(AppConfig.debugDiagnostic)
        assertEquals("诊断模式已开启：点识别只看截图/OCR，不查后端", toast())
        assertTrue(launch().findViewById<CheckBox>(R.id.cbDebug).isChecked)
    }

    @Test fun startAndManualNeedLoginThenOverlay() {
        val main = launch()
        // Takes the login request started on launch, so the next one read comes from the button.
        shadowOf(main).nextStartedActivityForResult
        // Start while logged out toasts and opens login again; manual while logged in without
        // overlay permission opens settings, and no service starts.
        main.click(R.id.btnStart)
        assertEquals("请先登录", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        login()
        main.click(R.id.btnManual)
        assertEquals("请先授权悬浮窗权限", toast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivityForResult.intent.action)
        assertEquals(null, shadowOf(app()).nextStartedService)
    }

    @Test fun startCaptureHandsConsentToForegroundService() {
        login()
        ShadowSettings.setCanDrawOverlays(true)
        val main = launch()
        main.click(R.id.btnStart)
        // With both checks passed, Start asks for screen-capture consent.
        val consent = shadowOf(main).nextStartedActivityForResult
        val granted = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder()) })
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, granted)
        val service = shadowOf(app()).nextStartedService
        assertEquals(FloatingService::class.java.name, service.component?.className)
        // The consent result code and data are forwarded to the service as intent extras.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("result_code", 0))
        assertTrue(service.hasExtra("result_data"))
        assertEquals("悬浮助手已启动，切到微信点击悬浮按钮识别", toast())

        main.click(R.id.btnStart)
        // A cancelled consent ends in a toast saying capture cannot run.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("未授权录屏，无法截图识别", toast())
    }

    @Test fun manualModeStartsServiceAndStopStopsIt() {
        login()
        ShadowSettings.setCanDrawOverlays(true)
        val main = launch()
        main.click(R.id.btnManual)
        val service = shadowOf(app()).nextStartedService
        assertEquals(FloatingService::class.java.name, service.component?.className)
        // Manual mode starts the same service with the host_mode flag set.
        assertTrue(service.getBooleanExtra("host_mode", false))
        assertEquals("已启动手动模式：点黄色“搜”悬浮球手动搜索", toast())
        main.click(R.id.btnStop)
        assertEquals(FloatingService::class.java.name, shadowOf(app()).nextStoppedService.component?.className)
        assertEquals("已停止悬浮助手", toast())
    }
}

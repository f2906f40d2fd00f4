/*
 * Robolectric tests of how the repository and AppConfig react to server answers. The first test
 * logs in with a token the stub server never issued, so its 401 must end the session, show a toast
 * and open LoginActivity, while a second expiry right after opens nothing. The second test serves
 * a reply body that it swaps between calls, and checks the Result of each envelope and the Bearer
 * header.
 */
package cn.sellator.mobile

import android.content.Intent
import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.data.model.LoginResponse
import cn.sellator.mobile.data.repository.SellatorRepository
import cn.sellator.mobile.ui.LoginActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /**
     * The stub only knows tokens it issued at login, so "expired" finds no user and every request
     * gets HTTP 401 with code 401.
     */
    @Test fun unauthorizedAnswerEndsSessionOncePerThreeSeconds() = startStub().use { stub ->
        AppConfig.saveLogin(LoginResponse(accessToken = "expired", username = "sales01"))
        assertTrue(runBlocking { SellatorRepository.getTodoList() }.isFailure)
        // Runs what the expiry handling queued on the main looper, so the checks below see its
        // effects.
        ShadowLooper.idleMainLooper()
        assertFalse(AppConfig.isLoggedIn())
        assertEquals("", AppConfig.username)
        assertEquals("登录已过期，请重新登录", toast())
        // nextStartedActivity takes the intent off the queue, so the later null means no second
        // start.
        val started = shadowOf(app()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        AppConfig.handleSessionExpired()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    /** Envelope codes, null data and thrown errors map to Result; the token goes out as a Bearer header. */
    @Test fun repositoryMapsEnvelopesAndErrors() {
        var body = ""
        var auth: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                auth = ex.requestHeaders.getFirst("Authorization")
                val bytes = body.toByteArray()
                // The status is always HTTP 200, so only the envelope's code decides the Result.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        app().getSharedPreferences("sellator_prefs", 0).edit()
            .putString("base_url", "http://127.0.0.1:${server.address.port}/api").commit()
        try {
            body = """{"code":200,"message":"ok"}"""
            // Code 200 without data fails with the empty-data message; no token is saved yet, so
            // no Authorization header is sent.
            assertEquals("响应数据为空", runBlocking { SellatorRepository.getTalentDetail(1) }.exceptionOrNull()?.message)
            assertNull(auth)
            AppConfig.saveLogin(LoginResponse(accessToken = "t0k"))
            // The same reply without data counts as success here, unlike getTalentDetail above.
            assertTrue(runBlocking { SellatorRepository.confirmFollow(1, true) }.isSuccess)
            assertEquals("Bearer t0k", auth)
            body = """{"code":500}"""
            // Without a message, the error text is built from the code: 500 gives 请求失败(500).
            assertEquals("请求失败(500)", runBlocking { SellatorRepository.useScript(1) }.exceptionOrNull()?.message)
            body = """{"code":403,"message":"无权限"}"""
            assertEquals("无权限", runBlocking { SellatorRepository.getTodoList() }.exceptionOrNull()?.message)
        } finally {
            server.stop(0)
        }
        // With the server stopped, the request cannot connect; that failure leaves the login in
        // place, unlike the 401 above.
        assertTrue(runBlocking { SellatorRepository.getTodoList() }.isFailure)
        assertTrue(AppConfig.isLoggedIn())
    }
}

/*
 * Helpers shared by the Robolectric tests and the device run. They point the app at a stub server
 * through the base_url setting, log in through the repository, drive the main looper until
 * background work ends, and read toasts and screen texts. Call startStub before login, which sends
 * its request to that setting.
 */
package cn.sellator.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.data.repository.SellatorRepository
import cn.sellator.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun app() = RuntimeEnvironment.getApplication()

/** Starts the stub app server and points the app's server setting at it. */
fun startStub(): StubServer = StubServer().also {
    app().getSharedPreferences("sellator_prefs", 0).edit().putString("base_url", it.url).commit()
}

/**
 * Throws if the stub rejects the credentials; sales01 / 123456 is one of its users.
 */
fun login() = AppConfig.saveLogin(runBlocking { SellatorRepository.login("sales01", "123456") }.getOrThrow())

/** Runs the main looper until [done] holds (requests and OCR finish on other threads). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idles the main looper so callbacks posted from other threads run; the sleep gives those
        // threads time, up to 20 seconds in all.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Every text shown in a view tree, one line each. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

// Stand-in for the device that runs the app: Robolectric hosts it through JUnit. `mvn -B test -Dtest=AppHost`
// starts the stub app server, launches MainActivity as the launcher does, logs in on the login screen that it
// opens, and prints what the screens show. Surefire's default run leaves it out (its name is no test's).
package cn.sellator.device

import android.app.Activity
import android.widget.EditText
import cn.sellator.mobile.MainActivity
import cn.sellator.mobile.R
import cn.sellator.mobile.startStub
import cn.sellator.mobile.texts
import cn.sellator.mobile.toast
import cn.sellator.mobile.ui.LoginActivity
import cn.sellator.mobile.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test fun run() = startStub().use {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("MainActivity", main)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
            .setup().get()
        show("LoginActivity", login)
        login.findViewById<EditText>(R.id.etUsername).setText("sales01")
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitUntil { login.isFinishing }
        println("toast: ${toast()}")
        show("MainActivity after login", Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    private fun show(title: String, screen: Activity) {
        println("== $title")
        screen.window.decorView.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}

/*
 * Shows a login form and checks that username and password are filled in. It then runs the
 * repository login in the activity's lifecycle scope. While the call runs, setLoading shows the
 * progress bar and disables the button so it can't be pressed again. On success the returned user
 * is saved to AppConfig and the activity finishes with RESULT_OK; on failure the error message is
 * shown and the form stays open.
 */
package cn.sellator.mobile.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import cn.sellator.mobile.R
import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.data.repository.SellatorRepository
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etTenantCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etTenantCode = findViewById(R.id.etTenantCode)
        btnLogin = findViewById(R.id.btnLogin)
        progress = findViewById(R.id.progress)

        // Prefills only the username from AppConfig when one is stored.
        if (AppConfig.username.isNotBlank()) etUsername.setText(AppConfig.username)
        btnLogin.setOnClickListener { doLogin() }
    }

    private fun doLogin() {
        val u = etUsername.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces count as part of it.
        val p = etPassword.text.toString()
        // The tenant code may be empty; it is passed on unchecked.
        val tc = etTenantCode.text.toString().trim()
        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show(); return
        }
        setLoading(true)
        lifecycleScope.launch {
            val result = SellatorRepository.login(u, p, tc)
            // Loading is cleared before the result is checked, so the button is re-enabled after
            // both success and failure.
            setLoading(false)
            result
                .onSuccess {
                    AppConfig.saveLogin(it)
                    // Greets with realName, falling back to username, then an empty string.
                    Toast.makeText(this@LoginActivity, "登录成功，欢迎 ${it.realName ?: it.username ?: ""}", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK); finish()
                }
                .onFailure { Toast.makeText(this@LoginActivity, "登录失败：${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    fun setLoading(b: Boolean) { progress.isVisible = b; btnLogin.isEnabled = !b }
}

/*
 * Hands out one cached ApiService and rebuilds it whenever the configured base URL changes, so a
 * new server address takes effect on the next api() call. The OkHttp client runs AuthInterceptor
 * before the BASIC logging interceptor.
 */
package cn.sellator.mobile.data.api

import cn.sellator.mobile.config.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    @Volatile
    private var service: ApiService? = null

    @Volatile
    private var cachedBaseUrl: String = ""

    private fun buildClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(logging)
            .build()
    }

    @Synchronized
    fun api(): ApiService {
        val trimmed = AppConfig.getBaseUrl().trim()
        require(trimmed.isNotBlank()) { "服务器地址未配置，请先在登录页填写" }
        // Example: a stored address without a trailing slash gains one, so it matches the cached
        // form of the same address written with a slash.
        val url = if (trimmed.endsWith("/")) trimmed else "$trimmed/"

        val cached = service
        // Holding the lock makes the check and the rebuild one step, so two threads can't each
        // build a service.
        if (cached != null && url == cachedBaseUrl) {
            return cached
        }

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .client(buildClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        service = retrofit.create(ApiService::class.java)
        cachedBaseUrl = url
        return service!!
    }
}

/*
 * Adds a bearer Authorization header to each outgoing request while a token is stored.
 */
package cn.sellator.mobile.data.api

import cn.sellator.mobile.config.AppConfig
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = AppConfig.getAccessToken()
        val builder = chain.request().newBuilder()
        // A blank token, as after logout, sends the request unchanged.
        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(builder.build())
    }
}

/*
 * Holds login credentials: username, password and an optional tenant code that defaults to null.
 */
package cn.sellator.mobile.data.model

data class LoginRequest(
    val username: String,
    val password: String,
    val tenantCode: String? = null
)

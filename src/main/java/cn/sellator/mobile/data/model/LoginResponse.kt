/*
 * Groups the tokens, expiresIn, user identity, role and tenant; every field is nullable and
 * defaults to null.
 */
package cn.sellator.mobile.data.model

data class LoginResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val userId: Long? = null,
    val username: String? = null,
    val realName: String? = null,
    val role: Int? = null,
    val tenantId: Long? = null,
    val tenantName: String? = null
)

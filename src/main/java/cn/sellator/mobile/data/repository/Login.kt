package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.LoginRequest

// Repository — 直接调接口的轻量封装
suspend fun login(
    username: String, password: String, tenantCode: String?
) = RetrofitClient.api().login(LoginRequest(username, password, tenantCode?.ifBlank { null }))

/*
 * Passes the id straight to the shared API client's lockWechatCopy request.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

suspend fun lockWechatCopy(id: Long) =
    RetrofitClient.api().lockWechatCopy(id)

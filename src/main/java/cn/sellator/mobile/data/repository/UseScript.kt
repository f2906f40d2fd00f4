/*
 * Marks a script as used through the API, returning any failure inside a Result.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

suspend fun useScript(id: Long) =
    runCatching { RetrofitClient.api().useScript(id) }

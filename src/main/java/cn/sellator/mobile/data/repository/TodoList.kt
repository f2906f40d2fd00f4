package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

/**
 * No paging or filters; the result type follows the API method.
 */
suspend fun getTodoList() =
    RetrofitClient.api().getTodoList()

/*
 * Passes the nullable category id and keyword unchanged to the client's getScripts.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

suspend fun getScripts(categoryId: Long?, keyword: String?) =
    RetrofitClient.api().getScripts(categoryId, keyword)

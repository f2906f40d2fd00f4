/*
 * Fetches script categories through the shared client, taking no arguments.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

suspend fun getScriptCategories() = RetrofitClient.api().getScriptCategories()

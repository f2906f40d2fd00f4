package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

// 搜索达人
suspend fun searchTalents(keyword: String) =
    RetrofitClient.api().listTalents(
        mapOf(
            "keyword" to keyword,
            "page" to "1",
            "pageSize" to "20",
            "showAll" to "true"
        )
    )

/*
 * Searches talents by keyword and renders the page's list, treating a null list as empty; errors
 * set the status line.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.doSearch(keyword: String) {
    SellatorRepository.searchTalents(keyword)
        .onSuccess { page ->
            clearStatus()
            renderSearch(page.list ?: emptyList())
        }
        .onFailure { setStatus("搜索失败：${it.message}") }
}

/*
 * Gives the search list an exact-id path through the talent detail call.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

/**
 * 按 ID 精确查询一个达人，并把它作为唯一的搜索结果渲染；查询失败时显示空结果。
 */
internal suspend fun FloatingPanel.doSearchById(id: Long) {
    SellatorRepository.getTalentDetail(id)
        .onSuccess {
            clearStatus()
            renderSearch(listOf(it))
        }
        .onFailure {
            // The error is discarded and the status line is left unchanged.
            renderSearch(emptyList())
        }
}

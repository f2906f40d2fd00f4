/*
 * Loads a talent's detail, then its follow-ups, and renders both together.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.openTalentDetail(id: Long) {
    SellatorRepository.getTalentDetail(id).onSuccess { t ->
        val follows = SellatorRepository.getFollows(id).getOrNull() ?: emptyList()
        renderTalent(t, follows)
    }.onFailure { showTalentMessage("详情加载失败：${it.message}") }
}

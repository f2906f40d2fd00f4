package cn.sellator.mobile

import cn.sellator.mobile.data.model.FollowCreateRequest
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.submitNewFollow(
    talentId: Long,
    content: String,
    nextTime: String
) {
    val createResult = SellatorRepository.createFollow(
        FollowCreateRequest(
            talentInfoId = talentId,
            followContent = content,
            nextFollowTime = nextTime
        )
    )
    // A failed create leaves the cached follows and the view unchanged; only the status line
    // reports the error.
    if (createResult.isFailure) {
        setStatus("提交失败：${createResult.exceptionOrNull()?.message}")
        return
    }
    // Fall back to the cached follows when the refresh fails
    val refreshedFollows = SellatorRepository.getFollows(talentId).getOrNull() ?: currentFollows
    clearStatus()
    // Cache and re-render only while the panel still holds this same talent.
    if (currentTalent?.id == talentId) {
        currentFollows = refreshedFollows
        if (currentTab == FloatingPanel.Tab.TALENT) currentTalent?.let { renderTalent(it, refreshedFollows) }
    }
    toast("跟进记录已添加")
}

package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.submitUpdate(
    request: TalentUpdateRequest,
    talentId: Long,
    successMessage: String
) {
    val result = SellatorRepository.updateTalent(request)
    if (result.isSuccess) {
        val detailResult = SellatorRepository.getTalentDetail(talentId)
        if (detailResult.isSuccess && currentTalent?.id == talentId) {
            val detailTalent = detailResult.getOrThrow()
            clearStatus()
            currentTalent = detailTalent
            updateCurrentTalentTag()
            // Tabs other than talent and coop are not redrawn here.
            when (currentTab) {
                FloatingPanel.Tab.TALENT -> renderTalent(detailTalent, currentFollows)
                FloatingPanel.Tab.COOP -> renderCoop()
                else -> Unit
            }
            toast(successMessage)
            return
        }
        // The update already succeeded, so a failed detail reload, or another talent opened
        // meanwhile, still reports success and keeps the talent now shown.
        clearStatus()
        toast(successMessage)
        return
    }
    setStatus("更新失败：${result.exceptionOrNull()?.message}")
}

/*
 * Saves the contact status and owner WeChat chosen on an add-talent card. On success it clears the
 * status line, toasts a confirmation and reloads the need-WeChat list. On failure the status line
 * shows the error message.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.saveAddTalentCard(
    state: FloatingPanel.AddTalentCardState,
    id: Long,
    t: Talent
) {
    // Sends only contact status and owner WeChat. Other talent fields are left out of the request.
    SellatorRepository.updateTalent(
        TalentUpdateRequest(
            id = id,
            contactStatus = state.contactStatus,
            ownerWechat = state.ownerWechat
        )
    )
        .onSuccess {
            // Clearing first means an earlier failure message does not linger after a successful
            // save.
            clearStatus()
            // Falls back to a generic label when the talent has no name.
            toast("${t.talentName ?: "达人"} 归属微信及建联状态已保存")
            // Reload so the need-WeChat list reflects the saved values.
            loadNeedWechatTalents()
        }
        .onFailure { setStatus("保存失败：${it.message}") }
}

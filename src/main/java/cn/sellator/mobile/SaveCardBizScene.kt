/*
 * Saves the business scene picked for a talent card, and on success updates the card's state, its
 * label and toasts; a failure toasts the error instead.
 */
package cn.sellator.mobile

import android.widget.TextView
import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.saveCardBizScene(
    id: Long,
    scene: String,
    state: FloatingPanel.AddTalentCardState,
    view: TextView,
    t: Talent
) {
    // Local state and label change only after the server accepts the scene. On failure both keep
    // the old value.
    SellatorRepository.updateTalent(TalentUpdateRequest(id = id, bizScene = scene)).onSuccess {
        state.bizScene = scene
        view.text = scene
        toast("${t.talentName ?: "达人"} 业务场景已保存")
    }.onFailure {
        // A null message is inserted into the template as the text null.
        toast("保存业务场景失败：${it.message}")
    }
}

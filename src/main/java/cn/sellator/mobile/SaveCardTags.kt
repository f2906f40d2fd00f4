/*
 * Replaces a talent's whole tag set on the server, then mirrors it into the card state, refreshes
 * the tag label and toasts success or the failure message.
 */
package cn.sellator.mobile

import android.widget.TextView
import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.saveCardTags(
    id: Long,
    newIds: List<Long>,
    state: FloatingPanel.AddTalentCardState,
    view: TextView,
    t: Talent
) {
    // Sends the full tag list. State updates only on success.
    SellatorRepository.setTalentTags(id, newIds).onSuccess {
        // Store a separate mutable copy so later edits don't touch newIds.
        state.tagIds = newIds.toMutableList()
        // The state is updated before it is passed here, so this call sees the new tag ids.
        updateCardTagsLabel(view, t, state)
        toast("${t.talentName ?: "达人"} 标签已保存")
    }.onFailure {
        toast("保存标签失败：${it.message}")
    }
}

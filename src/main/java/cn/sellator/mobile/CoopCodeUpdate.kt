/*
 * Callback for the cooperate-code editor: it submits the edited text for talent id through the
 * panel's submitUpdate.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest

internal class CoopCodeUpdate(private val panel: FloatingPanel, private val id: Long) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only cooperateCode is set alongside the id; the text is unchanged.
        panel.submitUpdate(TalentUpdateRequest(id = id, cooperateCode = v), "合作码已更新")
    }
}

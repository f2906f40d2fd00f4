/*
 * Callback for the cooperate-fee editor: it parses the text as a Double and submits it for talent
 * id through the panel.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest

internal class CoopFeeUpdate(private val panel: FloatingPanel, private val id: Long) : (String) -> Unit {
    override fun invoke(v: String) {
        // Non-numeric or blank input, e.g. "abc", is submitted as 0.0.
        panel.submitUpdate(TalentUpdateRequest(id = id, cooperateFee = v.toDoubleOrNull() ?: 0.0), "合作费用已更新")
    }
}

/*
 * Callback for the settlement editor: it parses the text to a Double and submits it as
 * settleAmount through the panel.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest

internal class CoopSettlementUpdate(private val panel: FloatingPanel, private val id: Long) : (String) -> Unit {
    override fun invoke(v: String) {
        // Unparseable input such as "12,5" is submitted as 0.0, not rejected.
        panel.submitUpdate(TalentUpdateRequest(id = id, settleAmount = v.toDoubleOrNull() ?: 0.0), "结算额已更新")
    }
}

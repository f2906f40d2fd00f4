/*
 * A callback that submits an edited remark for one talent through the panel's submitUpdate, with a
 * fixed success message.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest

internal class RemarkUpdate(private val panel: FloatingPanel, private val id: Long) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only id and remark are set; other request fields stay at their defaults.
        panel.submitUpdate(TalentUpdateRequest(id = id, remark = v), "备注已更新")
    }
}

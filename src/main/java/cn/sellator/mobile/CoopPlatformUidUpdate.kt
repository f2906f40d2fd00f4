/*
 * Callback for the platform-UID editor: it submits the edited text as platformUid for talent id
 * through the panel.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.model.TalentUpdateRequest

internal class CoopPlatformUidUpdate(private val panel: FloatingPanel, private val id: Long) : (String) -> Unit {
    override fun invoke(v: String) {
        // The entered text is sent unchanged, with no trimming or validation.
        panel.submitUpdate(TalentUpdateRequest(id = id, platformUid = v), "平台UID已更新")
    }
}

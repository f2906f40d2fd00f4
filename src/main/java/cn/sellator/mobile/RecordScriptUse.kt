/*
 * Suspends until the repository call for this script id returns; its result is dropped.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

/**
 * Only records use of the script. Nothing on the panel changes here.
 */
internal suspend fun FloatingPanel.recordScriptUse(id: Long) {
    SellatorRepository.useScript(id)
}

/*
 * Marks one follow-up as confirmed, then reloads the open talent's follow list and clears the
 * status. A failed confirm only shows the error in the panel status.
 */
package cn.sellator.mobile

import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.confirmFollow(followId: Long) {
    SellatorRepository.confirmFollow(followId, true)
        .onSuccess {
            toast("跟进已确认")
            // The id is read before the suspending reload, so the check after it can tell whether
            // the user switched talents meanwhile.
            val tid = currentTalent?.id
            if (tid != null) {
                // If reloading follows fails, keep the cached list instead of dropping it.
                val follows = SellatorRepository.getFollows(tid).getOrNull() ?: currentFollows
                clearStatus()
                // Another talent opened meanwhile keeps its own follows.
                if (currentTalent?.id != tid) return@onSuccess
                currentFollows = follows
                // Redraw only while the talent tab is showing. Otherwise only the cache changes.
                if (currentTab == FloatingPanel.Tab.TALENT) currentTalent?.let { renderTalent(it, follows) }
            } else {
                clearStatus()
            }
        }
        .onFailure { setStatus("确认失败：${it.message}") }
}

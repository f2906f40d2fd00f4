/*
 * Asks the repository for the WeChat copy lock, then redraws the card's WeChat row from the card
 * state after any lock answer.
 */
package cn.sellator.mobile

import android.widget.TextView

import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.repository.SellatorRepository

/**
 * 先锁定该达人的微信号，锁定成功后把微信号本身复制到剪贴板；被锁定或已认领时记录锁定状态。
 */
internal suspend fun FloatingPanel.copyWechatWithLock(
    id: Long, t: Talent, state: FloatingPanel.AddTalentCardState, wechatRow: TextView,
) {
    SellatorRepository.lockWechatCopy(id)
        .onSuccess { lockResult ->
            when (lockResult.status) {
                "success" -> {
                    // A null wechatId copies an empty string.
                    copyToClipboard(t.wechatId.orEmpty(), "微信号 ${t.wechatId} 已复制")
                }
                "locked", "claimed" -> {
                    // Kept on the card state so renderWechatRow can show the lock; the success
                    // branch never resets it.
                    state.wechatLockStatus = lockResult.status
                    toast(lockResult.message ?: "该达人正被其他人处理")
                }
                else -> toast(lockResult.message ?: "锁定失败，请重试")
            }
            // Runs for every lock status, but not when the lock request itself fails.
            renderWechatRow(wechatRow, t, state)
        }
        .onFailure { toast("锁定微信号失败：${it.message}") }
}

/*
 * Pairs a status with a message; both may be null.
 */
package cn.sellator.mobile.data.model

data class WechatCopyLockResult(
    val status: String? = null,
    val message: String? = null,
)

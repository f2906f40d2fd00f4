/*
 * Pairs an optional id with an optional wechatName; both default to null.
 */
package cn.sellator.mobile.data.model

data class OwnerWechatOption(
    val id: Long? = null,
    val wechatName: String? = null
)

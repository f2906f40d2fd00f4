/*
 * Only talentInfoId is required; content, next time and status default to null when omitted.
 */
package cn.sellator.mobile.data.model

data class FollowCreateRequest(
    val talentInfoId: Long,
    val followContent: String? = null,
    val nextFollowTime: String? = null,
    val followStatus: String? = null
)

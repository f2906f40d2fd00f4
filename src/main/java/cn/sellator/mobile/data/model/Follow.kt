/*
 * Every field of a Follow is nullable and defaults to null, so a Follow can be built from any
 * subset of its fields, including none at all.
 */
package cn.sellator.mobile.data.model

data class Follow(
    val id: Long? = null,
    val talentInfoId: Long? = null,
    val talentId: String? = null,
    val talentName: String? = null,
    val followUserName: String? = null,
    val followTime: String? = null,
    val followContent: String? = null,
    val nextFollowTime: String? = null,
    val followStatus: String? = null,
    val followUpStatus: String? = null,
    val followStageLabel: String? = null,
    val hoursRemaining: Long? = null,
    val confirmTime: String? = null,
    val type: String? = null
)

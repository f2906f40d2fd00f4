/*
 * Holds the fields of an update for one talent record, which the required id identifies.
 */
package cn.sellator.mobile.data.model

/**
 * Every field except id defaults to null, so named arguments can set just some fields.
 */
data class TalentUpdateRequest(
    val id: Long,
    val contactStatus: String? = null,
    val cooperateStatus: Int? = null,
    val cooperateCode: String? = null,
    val platformUid: String? = null,
    val cooperateFee: Double? = null,
    val settleAmount: Double? = null,
    val sampleStatus: Int? = null,
    val expressNo: String? = null,
    val address: String? = null,
    val sampleProduct: String? = null,
    val remark: String? = null,
    val ownerWechat: String? = null,
    val bizScene: String? = null,
)

/*
 * Holds one talent record as a plain value; every property is nullable and defaults to null, so an
 * instance can be built from any subset of fields.
 */
package cn.sellator.mobile.data.model

/**
 * Equality, hashing and copy cover all listed properties, including the tags list; a null tags
 * value is not equal to an empty list.
 */
data class Talent(
    val id: Long? = null,
    val talentId: String? = null,
    val platformUid: String? = null,
    val talentName: String? = null,
    val douyinId: String? = null,
    val wechatId: String? = null,
    val fanCount: Int? = null,
    val talentLevel: String? = null,
    val talentType: String? = null,
    val cooperateStatus: Int? = null,
    val cooperateCode: String? = null,
    val cooperateFee: Double? = null,
    val settleAmount: Double? = null,
    val addCount: Int? = null,
    val sampleStatus: Int? = null,
    val expressNo: String? = null,
    val address: String? = null,
    val sampleProduct: String? = null,
    val ownerName: String? = null,
    val ownerWechat: String? = null,
    val remark: String? = null,
    val bizScene: String? = null,
    val contactStatus: String? = null,
    val talentSource: String? = null,
    val tags: List<TalentTag>? = null
)

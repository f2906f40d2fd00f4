/*
 * Describes one tag in a Talent's tags list; every field may be null.
 */
package cn.sellator.mobile.data.model

data class TalentTag(
    val id: Long? = null,
    val tagName: String? = null,
    val color: String? = null
)

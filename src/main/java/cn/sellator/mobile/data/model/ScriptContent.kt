package cn.sellator.mobile.data.model

/**
 * 话术内容
 */
data class ScriptContent(
    val id: Long? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val title: String? = null,
    val content: String? = null,
    val usageCount: Int? = null,
    val favorite: Boolean? = null
)

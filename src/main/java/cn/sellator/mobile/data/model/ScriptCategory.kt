package cn.sellator.mobile.data.model

/**
 * 话术分类
 */
data class ScriptCategory(
    val id: Long? = null,
    val name: String? = null,
    val sortOrder: Int? = null,
    val status: Int? = null
)

package cn.sellator.mobile.data.model

/**
 * 通用分页结果
 */
data class PageResult<T>(
    val list: List<T>? = null,
    val total: Long = 0,
    val page: Int = 0,
    val pageSize: Int = 0
)

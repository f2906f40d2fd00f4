package cn.sellator.mobile.data.model

/**
 * 平台配置项
 */
data class PlatformConfigItem(
    val configItem: String? = null,
    val configValue: String? = null
)

/*
 * Gathers optional filters into a parameter map and hands it to the shared API client's
 * getNeedWechatTalents.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.Talent

suspend fun getNeedWechatTalents(
    talentType: String? = null,
    talentLevel: String? = null,
    bizScene: String? = null
): ApiResponse<List<Talent>> {
    // Null or blank filters get no key at all, so with no arguments the map is empty.
    val params = mutableMapOf<String, String>().apply {
        if (!talentType.isNullOrBlank()) put("talentType", talentType)
        if (!talentLevel.isNullOrBlank()) put("talentLevel", talentLevel)
        if (!bizScene.isNullOrBlank()) put("bizScene", bizScene)
    }
    return RetrofitClient.api().getNeedWechatTalents(params)
}

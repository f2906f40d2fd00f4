/*
 * Wraps the API's talent update call in runCatching, so failures come back as a Result.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.TalentUpdateRequest

suspend fun updateTalent(req: TalentUpdateRequest) =
    runCatching { RetrofitClient.api().updateTalent(req) }

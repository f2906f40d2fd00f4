/*
 * Sends a talent info id and its list of tag ids to the shared client.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient

suspend fun setTalentTags(talentInfoId: Long, tagIds: List<Long>) =
    RetrofitClient.api().setTalentTags(talentInfoId, tagIds)

package cn.sellator.mobile.data.repository

import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.data.api.ApiClient
import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.Follow
import cn.sellator.mobile.data.model.FollowCreateRequest
import cn.sellator.mobile.data.model.LoginResponse
import cn.sellator.mobile.data.model.OwnerWechatOption
import cn.sellator.mobile.data.model.PageResult
import cn.sellator.mobile.data.model.ScriptCategory
import cn.sellator.mobile.data.model.ScriptContent
import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.model.TalentTag
import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.model.WechatCopyLockResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Stateless facade over ApiClient.api. Every method returns a Result, so an Exception from a
 * request reaches callers as a failure, not a throw.
 */
object SellatorRepository {

    /**
     * tenantCode defaults to null and is passed through unchanged.
     */
    suspend fun login(username: String, password: String, tenantCode: String? = null): Result<LoginResponse> =
        call { ApiClient.api.login(username, password, tenantCode) }

    suspend fun getTalentDetail(id: Long): Result<Talent> =
        call { ApiClient.api.getTalentDetail(id) }

    suspend fun updateTalent(req: TalentUpdateRequest): Result<Unit> =
        callVoid { ApiClient.api.updateTalent(req) }

    suspend fun getFollows(talentInfoId: Long): Result<List<Follow>> =
        call { ApiClient.api.getFollows(talentInfoId) }

    suspend fun getTodoList(): Result<List<Follow>> =
        call { ApiClient.api.getTodoList() }

    suspend fun createFollow(req: FollowCreateRequest): Result<Long> =
        call { ApiClient.api.createFollow(req) }

    suspend fun confirmFollow(id: Long, done: Boolean): Result<Unit> =
        callVoid { ApiClient.api.confirmFollow(id, done) }

    suspend fun searchTalents(keyword: String): Result<PageResult<Talent>> =
        call { ApiClient.api.searchTalents(keyword) }

    suspend fun getScriptCategories(): Result<List<ScriptCategory>> =
        call { ApiClient.api.getScriptCategories() }

    suspend fun getScripts(categoryId: Long?, keyword: String?): Result<List<ScriptContent>> =
        call { ApiClient.api.getScripts(categoryId, keyword) }

    suspend fun useScript(id: Long): Result<Unit> =
        callVoid { ApiClient.api.useScript(id) }

    suspend fun getEnabledSampleProducts(): Result<List<String>> =
        call { ApiClient.api.getEnabledSampleProducts() }

    suspend fun getNeedWechatTalents(talentType: String?, talentLevel: String?, bizScene: String?): Result<List<Talent>> =
        call { ApiClient.api.getNeedWechatTalents(talentType, talentLevel, bizScene) }

    suspend fun lockWechatCopy(id: Long): Result<WechatCopyLockResult> =
        call { ApiClient.api.lockWechatCopy(id) }

    suspend fun getEnabledBizScenes(): Result<List<String>> =
        call { ApiClient.api.getEnabledBizScenes() }

    suspend fun getEnabledOwnerWechats(): Result<List<OwnerWechatOption>> =
        call { ApiClient.api.getEnabledOwnerWechats() }

    suspend fun getEnabledTags(): Result<List<TalentTag>> =
        call { ApiClient.api.getEnabledTags() }

    suspend fun setTalentTags(talentInfoId: Long, tagIds: List<Long>): Result<Unit> =
        callVoid { ApiClient.api.setTalentTags(talentInfoId, tagIds) }

    private fun handleIfUnauthorized(e: Exception) {
        // Only a transport-level 401 (HttpException) ends the session. A 401 in the envelope's
        // code field goes to the plain failure branch instead.
        if (e is HttpException && e.code() == 401) {
            AppConfig.handleSessionExpired()
        }
    }

    // Runs the request on the IO dispatcher and wraps its data; a 401 ends the session.
    private suspend fun <T> call(block: suspend () -> ApiResponse<T>): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                val response = block()
                // Copied to a local so the null check below smart-casts it to T.
                val data = response.data
                // Both must hold. A 200 envelope with null data is still a failure carrying
                // response.msg.
                if (response.code == 200 && data != null) {
                    Result.success(data)
                } else {
                    Result.failure(Exception(response.msg))
                }
            } catch (e: Exception) {
                // The session hook runs before the failure is returned, so callers see the expired
                // state already applied.
                handleIfUnauthorized(e)
                Result.failure(e)
            }
        }

    // Like call, for requests whose response carries no data.
    private suspend fun callVoid(block: suspend () -> ApiResponse<*>): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val response = block()
                // Data is ignored here, so a 200 envelope with null data counts as success, unlike
                // call.
                if (response.code == 200) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(response.msg))
                }
            } catch (e: Exception) {
                handleIfUnauthorized(e)
                Result.failure(e)
            }
        }
}

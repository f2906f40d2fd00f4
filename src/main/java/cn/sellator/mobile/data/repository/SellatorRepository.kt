/*
 * Runs each API request on the IO dispatcher and turns its outcome into a Result. Public members
 * either delegate to same-named top-level functions of this package or call RetrofitClient.api()
 * directly. Their responses pass through call, which requires non-null data, or callVoid, which
 * ignores data. Both helpers catch exceptions, and an HTTP 401 triggers
 * AppConfig.handleSessionExpired before the failure is returned. No state is kept between calls.
 */
package cn.sellator.mobile.data.repository

import cn.sellator.mobile.config.AppConfig
import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.ConfirmRequest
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
 * Stateless facade over the API. Every method returns a Result, so an Exception from a
 * request reaches callers as a failure, not a throw.
 */
object SellatorRepository {

    // The top-level request functions of this package are named like the members here, so they
    // are called by their full name.

    suspend fun login(username: String, password: String, tenantCode: String? = null): Result<LoginResponse> =
        call { cn.sellator.mobile.data.repository.login(username, password, tenantCode) }

    suspend fun getTalentDetail(id: Long): Result<Talent> =
        call { cn.sellator.mobile.data.repository.getTalentDetail(id) }

    /**
     * Uses callVoid, so only the envelope's success flag matters and any returned payload is
     * dropped.
     */
    suspend fun updateTalent(req: TalentUpdateRequest): Result<Unit> =
        callVoid { RetrofitClient.api().updateTalent(req) }

    suspend fun getTodoList(): Result<List<Follow>> =
        call { cn.sellator.mobile.data.repository.getTodoList() }

    suspend fun searchTalents(keyword: String): Result<PageResult<Talent>> =
        call { cn.sellator.mobile.data.repository.searchTalents(keyword) }

    suspend fun getScriptCategories(): Result<List<ScriptCategory>> =
        call { cn.sellator.mobile.data.repository.getScriptCategories() }

    suspend fun getScripts(categoryId: Long?, keyword: String?): Result<List<ScriptContent>> =
        call { cn.sellator.mobile.data.repository.getScripts(categoryId, keyword) }

    suspend fun useScript(id: Long): Result<Unit> =
        callVoid { RetrofitClient.api().useScript(id) }

    suspend fun getNeedWechatTalents(talentType: String?, talentLevel: String?, bizScene: String?): Result<List<Talent>> =
        call { cn.sellator.mobile.data.repository.getNeedWechatTalents(talentType, talentLevel, bizScene) }

    suspend fun lockWechatCopy(id: Long): Result<WechatCopyLockResult> =
        call { cn.sellator.mobile.data.repository.lockWechatCopy(id) }

    /**
     * Goes through callVoid like updateTalent, even though it delegates to a top-level function
     * rather than calling the API directly.
     */
    suspend fun setTalentTags(talentInfoId: Long, tagIds: List<Long>): Result<Unit> =
        callVoid { cn.sellator.mobile.data.repository.setTalentTags(talentInfoId, tagIds) }

    /**
     * Only an HttpException with status 401 counts as a lost session; other statuses and non-HTTP
     * errors such as network failures are returned without side effects.
     */
    private fun handleIfUnauthorized(e: Exception) {
        if (e is HttpException && e.code() == 401) {
            AppConfig.handleSessionExpired()
        }
    }

    // Runs the request and maps the API envelope to a Result; thrown exceptions are checked for auth loss.
    private suspend fun <T> call(block: suspend () -> ApiResponse<T>): Result<T> = withContext(Dispatchers.IO) {
        try {
            val r = block()
            // A successful envelope must also carry data, so callers of call never receive a null
            // value inside a success.
            if (r.isSuccess && r.data != null) {
                Result.success(r.data)
            } else if (r.isSuccess) {
                // Here isSuccess is true but data is null, which is reported as a failure with a
                // fixed message rather than a success.
                Result.failure(Exception("响应数据为空"))
            } else {
                // When the server sends no message, the text falls back to one built from the
                // code; for example, code 500 yields a message ending in "(500)".
                Result.failure(Exception(r.message ?: "请求失败(${r.code})"))
            }
        } catch (e: Exception) {
            // Runs before wrapping, so session expiry is handled even though the caller only sees
            // a failed Result.
            handleIfUnauthorized(e)
            Result.failure(e)
        }
    }

    /**
     * Success depends only on isSuccess, so a null data field is accepted here, unlike in call.
     */
    private suspend fun callVoid(block: suspend () -> ApiResponse<*>): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val r = block()
            if (r.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(r.message ?: "请求失败(${r.code})"))
            }
        } catch (e: Exception) {
            handleIfUnauthorized(e)
            Result.failure(e)
        }
    }

    /**
     * These option lists go through call, so an empty list is a success but a missing list is a
     * failure.
     */
    suspend fun getEnabledTags(): Result<List<TalentTag>> =
        call { RetrofitClient.api().getEnabledTags() }

    suspend fun getEnabledBizScenes(): Result<List<String>> =
        call { RetrofitClient.api().getEnabledBizScenes() }

    suspend fun getEnabledSampleProducts(): Result<List<String>> =
        call { RetrofitClient.api().getEnabledSampleProducts() }

    suspend fun getEnabledOwnerWechats(): Result<List<OwnerWechatOption>> =
        call { RetrofitClient.api().getEnabledOwnerWechats() }

    /**
     * Because call requires data, a successful response without the new id is reported as a
     * failure.
     */
    suspend fun createFollow(req: FollowCreateRequest): Result<Long> =
        call { RetrofitClient.api().createFollow(req) }

    /**
     * The done flag is sent wrapped in a ConfirmRequest body.
     */
    suspend fun confirmFollow(id: Long, done: Boolean): Result<Unit> =
        callVoid { RetrofitClient.api().confirmFollow(id, ConfirmRequest(done)) }

    /**
     * Calls the getFollowsByTalent endpoint with the talent info id.
     */
    suspend fun getFollows(talentInfoId: Long): Result<List<Follow>> =
        call { RetrofitClient.api().getFollowsByTalent(talentInfoId) }
}

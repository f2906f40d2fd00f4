package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.ConfirmRequest
import cn.sellator.mobile.data.model.Follow
import cn.sellator.mobile.data.model.FollowCreateRequest
import cn.sellator.mobile.data.model.OwnerWechatOption
import cn.sellator.mobile.data.model.TalentTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SellatorRepository {

    // Runs the request and maps the API envelope to a Result; thrown exceptions are checked for auth loss.
    private suspend fun <T> call(block: suspend () -> ApiResponse<T>): Result<T> = withContext(Dispatchers.IO) {
        try {
            val r = block()
            // A success flag with null data is still a failure, because callers are promised a
            // non-null T.
            if (r.isSuccess && r.data != null) {
                Result.success(r.data)
            } else if (r.isSuccess) {
                Result.failure(Exception("响应数据为空"))
            } else {
                // Without a server message the code is shown instead, so code 500 yields
                // 请求失败(500).
                Result.failure(Exception(r.message ?: "请求失败(${r.code})"))
            }
        } catch (e: Exception) {
            // The original exception is still returned as the failure after this check.
            handleIfUnauthorized(e)
            Result.failure(e)
        }
    }

    /**
     * Unlike call, a successful envelope counts as success even when data is null, so endpoints
     * with no payload, such as confirmFollow, go through here.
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

    suspend fun getEnabledTags(): Result<List<TalentTag>> =
        call { RetrofitClient.api().getEnabledTags() }

    suspend fun getEnabledBizScenes(): Result<List<String>> =
        call { RetrofitClient.api().getEnabledBizScenes() }

    suspend fun getEnabledSampleProducts(): Result<List<String>> =
        call { RetrofitClient.api().getEnabledSampleProducts() }

    suspend fun getEnabledOwnerWechats(): Result<List<OwnerWechatOption>> =
        call { RetrofitClient.api().getEnabledOwnerWechats() }

    suspend fun createFollow(req: FollowCreateRequest): Result<Long> =
        call { RetrofitClient.api().createFollow(req) }

    suspend fun confirmFollow(id: Long, done: Boolean): Result<Unit> =
        callVoid { RetrofitClient.api().confirmFollow(id, ConfirmRequest(done)) }

    suspend fun getFollows(talentInfoId: Long): Result<List<Follow>> =
        call { RetrofitClient.api().getFollowsByTalent(talentInfoId) }
}

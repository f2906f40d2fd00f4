/*
 * Declares the server's REST endpoints as Retrofit suspend functions, each returning the server's
 * ApiResponse wrapper around its payload. The paths have no leading slash, so Retrofit resolves
 * them under the base URL, which RetrofitClient normalizes to end with a slash.
 * RetrofitClient.api() builds the implementation, and its OkHttp client adds the bearer token to
 * each call.
 */
package cn.sellator.mobile.data.api

import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.ConfirmRequest
import cn.sellator.mobile.data.model.Follow
import cn.sellator.mobile.data.model.FollowCreateRequest
import cn.sellator.mobile.data.model.LoginRequest
import cn.sellator.mobile.data.model.LoginResponse
import cn.sellator.mobile.data.model.OwnerWechatOption
import cn.sellator.mobile.data.model.PageResult
import cn.sellator.mobile.data.model.PlatformConfigItem
import cn.sellator.mobile.data.model.ScriptCategory
import cn.sellator.mobile.data.model.ScriptContent
import cn.sellator.mobile.data.model.Talent
import cn.sellator.mobile.data.model.TalentTag
import cn.sellator.mobile.data.model.TalentUpdateRequest
import cn.sellator.mobile.data.model.WechatCopyLockResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    // ── Auth ─────────────────────────────────────────────────────────────────

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<LoginResponse>

    // ── Talent ───────────────────────────────────────────────────────────────

    @GET("talent/list")
    suspend fun listTalents(
        @QueryMap params: Map<String, @JvmSuppressWildcards String>
    ): ApiResponse<PageResult<Talent>>

    @GET("talent/{id}")
    suspend fun getTalentDetail(@Path("id") id: Long): ApiResponse<Talent>

    /**
     * The talent to change is identified by the request body, not by the path.
     */
    @PUT("talent")
    suspend fun updateTalent(@Body body: TalentUpdateRequest): ApiResponse<Unit>

    @GET("talent/need-wechat")
    suspend fun getNeedWechatTalents(
        @QueryMap params: Map<String, @JvmSuppressWildcards String>
    ): ApiResponse<List<Talent>>

    /**
     * A POST with no body. The outcome of the lock comes back as a WechatCopyLockResult.
     */
    @POST("talent/lock-wechat-copy/{id}")
    suspend fun lockWechatCopy(@Path("id") id: Long): ApiResponse<WechatCopyLockResult>

    // ── Follow ───────────────────────────────────────────────────────────────

    @GET("follow/todo")
    suspend fun getTodoList(): ApiResponse<List<Follow>>

    /**
     * Returns a Long payload on success.
     */
    @POST("follow")
    suspend fun createFollow(@Body body: FollowCreateRequest): ApiResponse<Long>

    @GET("follow/talent/{talentInfoId}")
    suspend fun getFollowsByTalent(@Path("talentInfoId") talentInfoId: Long): ApiResponse<List<Follow>>

    /**
     * Sends both a path id and a JSON body built from ConfirmRequest.
     */
    @PUT("follow/{id}/confirm")
    suspend fun confirmFollow(
        @Path("id") id: Long,
        @Body body: ConfirmRequest
    ): ApiResponse<Unit>

    // ── Config ───────────────────────────────────────────────────────────────

    @GET("owner-wechat/enabled")
    suspend fun getEnabledOwnerWechats(): ApiResponse<List<OwnerWechatOption>>

    @GET("sample-product/enabled")
    suspend fun getEnabledSampleProducts(): ApiResponse<List<String>>

    @GET("biz-scene/enabled")
    suspend fun getEnabledBizScenes(): ApiResponse<List<String>>

    @GET("talent-tag/enabled")
    suspend fun getEnabledTags(): ApiResponse<List<TalentTag>>

    /**
     * The body is the bare list of tag ids, serialized as a JSON array.
     */
    @POST("talent-tag/talent/{talentInfoId}/set-tags")
    suspend fun setTalentTags(
        @Path("talentInfoId") talentInfoId: Long,
        @Body tagIds: List<Long>
    ): ApiResponse<Unit>

    /**
     * The config key is fixed in the path, so this call takes no arguments.
     */
    @GET("sys-config/enabled/mobile_app_update")
    suspend fun getMobileAppUpdateConfig(): ApiResponse<List<PlatformConfigItem>>

    // ── Script ───────────────────────────────────────────────────────────────

    @GET("script/category/all")
    suspend fun getScriptCategories(): ApiResponse<List<ScriptCategory>>

    /**
     * Retrofit leaves out any query parameter whose argument is null, so passing null for both
     * arguments sends neither parameter.
     */
    @GET("script/content/scripts")
    suspend fun getScripts(
        @Query("categoryId") categoryId: Long?,
        @Query("keyword") keyword: String?
    ): ApiResponse<List<ScriptContent>>

    /**
     * A POST with an id in the path and no body.
     */
    @POST("script/content/{id}/use")
    suspend fun useScript(@Path("id") id: Long): ApiResponse<Unit>
}

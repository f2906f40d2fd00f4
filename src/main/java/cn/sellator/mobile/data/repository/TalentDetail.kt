package cn.sellator.mobile.data.repository

import cn.sellator.mobile.data.api.RetrofitClient
import cn.sellator.mobile.data.model.ApiResponse
import cn.sellator.mobile.data.model.Talent

// 单个达人详情
suspend fun getTalentDetail(id: Long): ApiResponse<Talent> =
    RetrofitClient.api().getTalentDetail(id)

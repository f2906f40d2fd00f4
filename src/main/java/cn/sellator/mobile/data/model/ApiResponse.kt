package cn.sellator.mobile.data.model

/** Response wrapper. code==200 means success. */
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null
) {
    /**
     * Only an exact 200 counts; a missing code defaults to 0 and reads as failure. Data may still
     * be null.
     */
    val isSuccess: Boolean get() = code == 200
}

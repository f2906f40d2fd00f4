/*
 * Carries one Boolean, done, as the whole content of this request.
 */
package cn.sellator.mobile.data.model

data class ConfirmRequest(val done: Boolean)

/*
 * Error payload with a status code and message, under fixed Gson field names.
 */
package ir.melderel.billingclient.network.models

import com.google.gson.annotations.SerializedName

data class ErrorDto(
    @SerializedName("httpStatusCode") val httpStatusCode: Int,
    @SerializedName("message") val message: String,
)

/*
 * JSON body of one error report. Gson leaves host and diagnostics out of the body when they are
 * null, because by default it drops null fields.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

internal data class ReportSdkErrorRequest(
    @SerializedName("sdkVersion") val sdkVersion: Int,
    @SerializedName("scenario") val scenario: Scenario,
    @SerializedName("method") val method: Method,
    @SerializedName("errorCode") val errorCode: Int,
    @SerializedName("message") val message: String,
    @SerializedName("sdkSessionId") val sdkSessionId: String,
    @SerializedName("host") val host: String?,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo,
    @SerializedName("diagnostics") val diagnostics: String?,
)

/*
 * Device details sent inside each error report; only googleAdId may be null.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

internal data class DeviceInfo(
    @SerializedName("googleAdId") val googleAdId: String?,
    @SerializedName("androidId") val androidId: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("androidVersion") val androidVersion: Int,
)

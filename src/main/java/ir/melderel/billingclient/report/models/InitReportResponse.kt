package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

/**
 * The report config. reportSampleRate is the share of reports sent, in percent.
 */
internal data class InitReportResponse(
    @SerializedName("reportEnabled") val reportEnabled: Boolean,
    @SerializedName("reportUrl") val reportUrl: String,
    @SerializedName("reportSampleRate") val reportSampleRate: Int,
    @SerializedName("reportLogLevel") val reportLogLevel: LogLevel,
    @SerializedName("includeStackTrace") val includeStackTrace: Boolean,
) {
    companion object {
        /** Sends nothing until a config is fetched. */
        val DEFAULT = InitReportResponse(false, "", 0, LogLevel.ERROR, false)
    }
}

/*
 * Implements ReportServices on JsonHttpService. The config is fetched with a GET from an address
 * that a system property can override, and each error report is POSTed as JSON with the install
 * and session id headers.
 */
package ir.melderel.billingclient.report.service

import ir.melderel.billingclient.network.JsonHttpService
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest

/**
 * The setting that holds the report server's config address.
 */
internal const val CONFIG_URL_PROPERTY = "melderel.report.configUrl"
/**
 * Used when CONFIG_URL_PROPERTY is unset. The property is read on every initReport call, so tests
 * can point it at a local server.
 */
private const val DEFAULT_CONFIG_URL = "https://report.melderel.ir/sdk/config"

/**
 * The package, version code and SDK version headers are fixed per instance and go on every
 * request.
 */
internal class ReportServicesImpl(
    appPackage: String,
    appVersionCode: String,
    sdkVersion: String,
) : JsonHttpService(appPackage, appVersionCode, sdkVersion), ReportServices {

    /**
     * installId is null here, so the config request has no install-id header; with no body it is a
     * GET.
     */
    override fun initReport(onSuccess: (InitReportResponse) -> Unit, onError: (ErrorDto) -> Unit) =
        call(System.getProperty(CONFIG_URL_PROPERTY, DEFAULT_CONFIG_URL), installId = null)
            .enqueue(InitReportResponse::class.java, onSuccess, onError)

    /** Any JSON answer counts as received. */
    override fun reportSdkError(
        url: String,
        installId: String,
        webSessionId: String?,
        request: ReportSdkErrorRequest,
        onSuccess: () -> Unit,
        onError: (ErrorDto) -> Unit,
    ) = call(url, installId, webSessionId, request).enqueue(Any::class.java, { onSuccess() }, onError)
}

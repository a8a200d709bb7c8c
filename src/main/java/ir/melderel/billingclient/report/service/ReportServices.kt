/*
 * Two asynchronous calls to the report server: fetch its config, and post one error report to a
 * given url. Each call answers through one of its two callbacks.
 */
package ir.melderel.billingclient.report.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest

internal interface ReportServices {
    fun initReport(onSuccess: (InitReportResponse) -> Unit, onError: (ErrorDto) -> Unit)

    fun reportSdkError(
        url: String,
        installId: String,
        webSessionId: String?,
        request: ReportSdkErrorRequest,
        onSuccess: () -> Unit,
        onError: (ErrorDto) -> Unit,
    )
}

/*
 * Sends SDK error reports to a remote report service, gated by a config fetched at startup. init
 * must run first: it builds the service, stores the version code looked up for marketId, and
 * replaces the default config when the fetch succeeds. reportErrorIfNeeded drops calls made before
 * init and error codes 0 and -1005. It then checks the config before building a request with
 * device data and optional diagnostics. Until the fetch succeeds, every check reads
 * InitReportResponse.DEFAULT.
 */
package ir.melderel.billingclient.report

import android.content.Context
import android.os.Build
import ir.melderel.billingclient.report.models.DeviceInfo
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.report.service.ReportServices
import ir.melderel.billingclient.report.service.ReportServicesImpl
import ir.melderel.billingclient.utils.GoogleAdIdUtil
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Central manager for SDK error reporting via report service.
 *
 * Behavior summary:
 * - [init]: creates the report service, resolves the market version and fetches the report config.
 * - [reportErrorIfNeeded]: skips error codes that need no report, then evaluates config:
 *   enabled/valid URL, sample rate, and log-level threshold.
 * - Diagnostics are attached only when config has [InitReportResponse.includeStackTrace] = true.
 */
object ReportManager {
    /**
     * Reading a lateinit property before init throws, which is why reportErrorIfNeeded checks
     * isInitialized first.
     */
    private lateinit var reportService: ReportServices

    @Volatile
    private var reportConfig: InitReportResponse = InitReportResponse.DEFAULT
    /**
     * Stays -1 until init runs, then is sent as sdkVersion in each report.
     */
    private var marketVersion: Int = -1

    @JvmStatic
    fun init(
        context: Context,
        marketId: String,
    ) {
        GoogleAdIdUtil.initAdId(context)
        val appPackage = context.packageName
        val appVersionCode = context.getAppVersionCodeSafe().toString()
        // A second init replaces the service, and the previous config stays in force until the new
        // fetch succeeds.
        reportService =
            ReportServicesImpl(
                appPackage,
                appVersionCode,
                "202",
            )

        marketVersion = context.getAppVersionCodeSafe(marketId)

        Logger.i { "reportService initialization started" }
        // On error, reportConfig is left as it was, so later reports are gated by the default or
        // the last fetched config.
        reportService.initReport(
            onSuccess = {
                Logger.i { "reportService is initialized" }
                reportConfig = it
            },
            onError = {
                Logger.e { "reportService initializing failed: $it" }
            },
        )
    }

    @JvmStatic
    @JvmOverloads
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        message: String,
        sessionId: String? = null,
        baseUrlIfInitialized: String? = null,
        logLevel: LogLevel = LogLevel.ERROR,
    ) {
        if (!::reportService.isInitialized) {
            Logger.e { "reportError() called before init()." }
            return
        }
        if (errorCode == 0 || errorCode == -1005) {
            Logger.v { "reportError() called with errorCode=$errorCode, no need to report" }
            // Codes 0 and -1005 are not reported
            return
        }

        Logger.i { "reporting an error to SPIX..." }
        Logger.v { "reportError() called with scenario=$scenario, method=$method, errorCode=$errorCode, message=$message" }

        if (!shouldProceedReport(logLevel)) {
            Logger.i { "reportError() skipped" }
            return
        }

        val deviceInfo =
            DeviceInfo(
                googleAdId = GoogleAdIdUtil.getAdId(),
                androidId = "android_id",
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidVersion = Build.VERSION.SDK_INT,
            )

        val sdkSessionId = IdManager.getSdkSessionId()
        val diagnostics =
            if (reportConfig.includeStackTrace) {
                Logger.getDiagnostics()
            } else {
                null
            }

        val req =
            ReportSdkErrorRequest(
                sdkVersion = marketVersion,
                scenario = scenario,
                method = method,
                errorCode = errorCode,
                message = message,
                sdkSessionId = sdkSessionId,
                host = baseUrlIfInitialized,
                deviceInfo = deviceInfo,
                diagnostics = diagnostics,
            )
        // reportConfig is read again here, so a config swap after shouldProceedReport can change
        // the URL that is used.
        reportService.reportSdkError(
            url = reportConfig.reportUrl,
            installId = IdManager.getInstallId(),
            webSessionId = sessionId,
            request = req,
            onSuccess = { Logger.i { "reportError success" } },
            onError = { Logger.e { "reportError failed: $it" } },
        )
    }

    /**
     * Random.nextInt(0, 99) yields 0 to 98. With a sample rate of 30, draws 0 to 29 pass, which is
     * about 30 in 99; a rate of 99 or more always passes, and 0 never does. Levels are compared by
     * enum declaration order, so a level passes when it is declared at or after the configured
     * threshold.
     */
    private fun shouldProceedReport(logLevel: LogLevel): Boolean =
        reportConfig.reportEnabled &&
            reportConfig.reportUrl.toHttpUrlOrNull() != null &&
            (Random.nextInt(0, 99) < reportConfig.reportSampleRate) &&
            logLevel.ordinal >= reportConfig.reportLogLevel.ordinal
}

/*
 * Runs an in-app purchase through a web payment page in a Custom Tab, with one singleton holding
 * all state. init registers with the backend once and keeps the returned base URL. startWebPayment
 * then fetches a payment URL and opens it, and paymentCallback receives the result, persists it
 * and fetches a signed invoice. consumeSync and getSkusSync are blocking calls that use the same
 * services. Every entry point after init throws IllegalStateException until init has succeeded.
 * Each purchase listener has a single slot, so a new startWebPayment replaces the listeners of any
 * earlier flow.
 */
package ir.melderel.billingclient.web

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import ir.melderel.billingclient.network.errorDataFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melderel.billingclient.web.helpers.IntentHelper
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PurchaseData
import ir.melderel.billingclient.web.service.OkHttpServices
import ir.melderel.billingclient.web.service.Services
import java.util.UUID

object MelderelWebPayment {

    private val gson = Gson()

    /**
     * Listener slots for the active purchase flow. Terminal paths null them after invoking, so a
     * stale flow's listeners are not called by a later event.
     */
    private var onPurchaseCallback: ((PurchaseData) -> Unit)? = null
    private var onPurchaseLoadingCallback: (() -> Unit)? = null
    private var onPurchaseErrorCallback: ((ErrorDto) -> Unit)? = null
    /**
     * Set from outside through registerCloseCustomTabCallback. paymentCallback invokes it to close
     * the tab before the invoice request starts.
     */
    private var closeCustomTabCallback: (() -> Unit)? = null
    private var onPaymentDismissCallback: (() -> Unit)? = null
    /**
     * Makes paymentDismissCallback a no-op once a result has arrived. Without it, closing the tab
     * after payment would report a dismissal and clear the listeners the invoice request still
     * needs.
     */
    private var paymentCallbackReceived = false

    private var baseUrl: String? = null
    private var initialized = false
    /**
     * Lets concurrent init calls share one network request instead of starting several.
     */
    private var initInProgress = false
    private lateinit var services: Services
    private lateinit var appContext: Context

    /**
     * These two queues always grow and clear together. Each init call made before initialization
     * finishes adds one entry to each.
     */
    private val pendingOnSuccess = mutableListOf<(Boolean) -> Unit>()
    private val pendingOnFailure = mutableListOf<(ErrorDto) -> Unit>()

    /**
     * Lazy because appContext is only set inside init. Every access happens after the init guards,
     * so the lateinit property is assigned by then.
     */
    private val sharedPreferencesHelper by lazy { SharedPreferencesHelper(appContext) }

    /**
     * Runs under the object's monitor. The value handed to onSuccess is whether a Custom Tabs
     * handler exists, not a server verdict. That check is recomputed on every call.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        context: Context,
        sdkVersion: Int,
        onSuccess: (isValidClient: Boolean) -> Unit = {},
        onFailure: (error: ErrorDto) -> Unit = {}
    ) {
        Logger.i { "MelderelPayment.init() called" }
        appContext = context.applicationContext

        Logger.i { "MelderelPayment installId=${IdManager.getInstallId()} sdkVersion=$sdkVersion" }

        // Check for Custom Tabs provider before any async work
        val canHandleCustomTabs = context.packageManager
            .queryIntentActivities(
                IntentHelper.customTabIntent("https://melderel.ir"),
                PackageManager.MATCH_DEFAULT_ONLY
            )
            .isNotEmpty()

        // Once initialized, a repeat call does no network work and reports only the current Custom
        // Tabs check.
        if (initialized) {
            onSuccess(canHandleCustomTabs)
            return
        }

        pendingOnSuccess.add(onSuccess)
        pendingOnFailure.add(onFailure)

        // Example: two init calls arrive before the response. Both callbacks are queued and one
        // request is made. On success, both run with the first call's canHandleCustomTabs value,
        // because the response lambda captured it.
        if (initInProgress) {
            Logger.i { "MelderelPayment.init() — request already in-flight, queued callback" }
            return
        }
        initInProgress = true

        // Built only by the call that starts a request. A retry after a failed init builds a fresh
        // instance.
        services = OkHttpServices(
            packageName = appContext.packageName,
            versionCode = appContext.getAppVersionCodeSafe().toString(),
            sdkVersion = sdkVersion.toString(),
        )

        services.initSdk(
            installId = IdManager.getInstallId(),
            onSuccess = { response ->
                Logger.i { "SDK initialized: ${response.baseUrl}" }
                val successCallbacks: List<(Boolean) -> Unit>
                synchronized(this) {
                    baseUrl = response.baseUrl
                    initialized = true
                    initInProgress = false
                    successCallbacks = pendingOnSuccess.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                }
                successCallbacks.forEach { it(canHandleCustomTabs) }
            },
            onError = { error ->
                Logger.e { "SDK init failed: $error" }
                ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONNECT, error.httpStatusCode, "Web SDK init failed: ${error.message}", baseUrlIfInitialized = baseUrl, logLevel = LogLevel.DEBUG)
                val failureCallbacks: List<(ErrorDto) -> Unit>
                synchronized(this) {
                    // initialized stays false here, so a later init call starts a new request.
                    initInProgress = false
                    failureCallbacks = pendingOnFailure.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                }
                failureCallbacks.forEach { it(error) }
            }
        )
    }

    /**
     * Installs this flow's listeners, replacing any earlier ones. It also wipes the stored
     * purchase and tags the request with a fresh random session id. On success the payment page
     * opens through CustomTabLauncherActivity, started from the application context.
     */
    @JvmStatic
    fun startWebPayment(
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onPurchaseFinished: ((PurchaseData) -> Unit),
        onPurchaseLoading: (() -> Unit) = {},
        onPurchaseError: ((ErrorDto) -> Unit) = {},
        onPaymentDismissed: (() -> Unit) = {}
    ) {
        Logger.i { "startWebPayment() called with packageName=$packageName, skuId=$skuId, developerPayload=$developerPayload" }
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        onPurchaseCallback = onPurchaseFinished
        onPurchaseLoadingCallback = onPurchaseLoading
        onPurchaseErrorCallback = onPurchaseError
        onPaymentDismissCallback = onPaymentDismissed
        // Reset so that a dismissal of the tab opened here is reported.
        paymentCallbackReceived = false

        // Clear any previously saved purchase data so a fresh payment session starts clean
        sharedPreferencesHelper.remove()
        Logger.v { "SharedPreferencesHelper: Saved purchase data cleared" }

        // Built from packageName and passed to the backend along with the session id.
        val intentUrl = IntentHelper.callbackIntentUri(packageName)
        val sessionId = UUID.randomUUID().toString()
        services.getPaymentUrl(
            baseUrl = baseUrl!!,
            installId = IdManager.getInstallId(),
            sessionId = sessionId,
            intentUrl = intentUrl,
            packageName = packageName,
            skuId = skuId,
            developerPayload = developerPayload,
            onSuccess = { response ->
                Logger.i { "Payment URL received: $response" }
                val launchIntent = CustomTabLauncherActivity.createIntent(
                    context = appContext,
                    url = response.url
                )
                appContext.startActivity(launchIntent)
            },
            onError = { error ->
                Logger.e { "Payment URL fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.PURCHASE, error.httpStatusCode, "Payment URL fetch failed: ${error.message}", sessionId = sessionId, baseUrlIfInitialized = baseUrl, logLevel = LogLevel.DEBUG)
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
            }
        )
    }

    /**
     * Sets paymentCallbackReceived first, so the dismissal caused by closing the tab is ignored.
     * The ids are saved before the invoice request, so consumeSync can use them even if that
     * request fails. The loading listener fires before the network call starts.
     */
    fun paymentCallback(paymentId: String, sessionId: String, skuId: String) {
        Logger.i { "paymentCallback() called with paymentId=$paymentId, sessionId=$sessionId, skuId=$skuId" }
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        paymentCallbackReceived = true
        sharedPreferencesHelper.save(skuId, sessionId, paymentId)
        Logger.v { "SharedPreferencesHelper: Saved purchase data" }
        closeCustomTabCallback?.invoke()
        closeCustomTabCallback = null
        onPurchaseLoadingCallback?.invoke()
        services.getInvoice(
            baseUrl = baseUrl!!,
            installId = IdManager.getInstallId(),
            sessionId = sessionId,
            paymentId = paymentId,
            onSuccess = { response ->
                Logger.i { "Invoice received: $response" }
                val purchaseData = gson.fromJson(response.invoice, PurchaseData::class.java)
                purchaseData.invoiceResponse = InvoiceResponse(response.invoice, response.signature)
                onPurchaseCallback?.invoke(purchaseData)
                onPurchaseCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseErrorCallback = null
                onPaymentDismissCallback = null
            },
            onError = { error ->
                Logger.e { "Invoice fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.GET_INVOICE, error.httpStatusCode, "Invoice fetch failed: ${error.message}", sessionId = sessionId, baseUrlIfInitialized = baseUrl, logLevel = LogLevel.DEBUG)
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseCallback = null
                onPaymentDismissCallback = null
            }
        )
    }

    /**
     * Replaces any earlier close listener. paymentCallback and paymentDismissCallback both null
     * it.
     */
    fun registerCloseCustomTabCallback(callback: () -> Unit) {
        closeCustomTabCallback = callback
    }

    fun unregisterCloseCustomTabCallback() {
        closeCustomTabCallback = null
    }

    /**
     * On a dismissal before any result, the dismiss listener fires and the flow's listeners and
     * close callback are cleared.
     */
    fun paymentDismissCallback() {
        if (paymentCallbackReceived) return
        Logger.i { "paymentDismissCallback() called — user dismissed Custom Tab" }
        closeCustomTabCallback = null
        onPaymentDismissCallback?.invoke()
        onPaymentDismissCallback = null
        onPurchaseCallback = null
        onPurchaseLoadingCallback = null
        onPurchaseErrorCallback = null
    }

    /**
     * Synchronously consumes the purchase using the session data persisted by the most
     * recent [paymentCallback] invocation.
     *
     * Throws [IllegalArgumentException] if [skuId] does not match the stored skuId.
     * Any network error throws the originating [Throwable].
     *
     * Must call [init] before this method.
     */
    @JvmStatic
    fun consumeSync(
        packageName: String,
        token: String,
        skuId: String
    ): ConsumeResponse {
        Logger.i { "consumeSync() called with packageName=$packageName, token=$token, skuId=$skuId" }
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        // Only the latest paymentCallback's ids are stored. Example: buy sku A, then sku B, and a
        // call to consume A now throws, because the stored skuId is B.
        val saved = sharedPreferencesHelper.load()
        Logger.v { "SharedPreferencesHelper: Loaded purchase data: $saved" }
        if (saved.skuId != skuId) {
            Logger.e { "consumeSync failed: skuId mismatch" }
            throw IllegalArgumentException("skuId not equal to last purchase")
        }

        val paymentId = saved.paymentId
        val sessionId = saved.sessionId

        // runCatching lets the failure be logged and reported. getOrThrow then rethrows the
        // original Throwable to the caller.
        return runCatching {
            services.consumeSync(
                baseUrl = baseUrl!!,
                installId = IdManager.getInstallId(),
                sessionId = sessionId,
                paymentId = paymentId,
                packageName = packageName,
                subscriberId = token,
                skuId = skuId
            ).also {
                Logger.i { "consumeSync success: $it" }
            }
        }.onFailure { error ->
            Logger.e { "consumeSync failed: $error" }
            // The failure is turned into a status code and message for the report.
            val (code, msg) = errorDataFromThrowable(error)
            ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, code, "consumeSync() failed: $msg", sessionId = sessionId, baseUrlIfInitialized = baseUrl, logLevel = LogLevel.DEBUG)
        }.getOrThrow()
    }

    /**
     * Synchronously fetches SKU details.
     *
     * Any network error throws the originating [Throwable].
     *
     * Must call [init] before this method.
     */
    @JvmStatic
    fun getSkusSync(
        packageName: String,
        skus: List<String>,
        type: String = "",
        allSkus: Boolean? = null
    ): GetSkusResponse {
        Logger.v { "getSkusSync() called with packageName=$packageName, skus=$skus, type=$type, allSkus=$allSkus" }
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        // Same pattern as consumeSync. A failure is reported without a session id, since no
        // purchase session is involved.
        return runCatching {
            services.getSkusSync(
                baseUrl = baseUrl!!,
                installId = IdManager.getInstallId(),
                packageName = packageName,
                skus = skus,
                type = type,
                allSkus = allSkus
            ).also {
                Logger.i { "getSkusSync success: $it" }
            }
        }.onFailure { error ->
            Logger.e { "getSkusSync failed: $error" }
            val (code, msg) = errorDataFromThrowable(error)
            ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.GET_SKUS, code, "getSkusSync() failed: $msg", baseUrlIfInitialized = baseUrl, logLevel = LogLevel.DEBUG)
        }.getOrThrow()
    }
}
